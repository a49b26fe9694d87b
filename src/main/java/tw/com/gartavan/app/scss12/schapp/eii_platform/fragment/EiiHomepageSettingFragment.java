/*
 * Shows a settings page with a version notice and a vertical list of three fixed entries, with the
 * logout entry drawn in red. onAttach keeps the host and requires it to be a SettingListener, and
 * onViewCreated binds the views. Each onResume calls loadSettings, which creates a new adapter and
 * fills it through buildSettingItems. Tapping an entry passes its action string to onSettingClick,
 * which forwards logout to the host.
 */
package tw.com.gartavan.app.scss12.schapp.eii_platform.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.AlbumAdapter;
import adapter.ItemViewHolder;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.AppLog;
import core.AppSettings;

import account.AccountManager;

import model.UserProfile;

public class EiiHomepageSettingFragment extends Fragment {
    private final String tag = "EiiHomepageSettingFragment";
    private Context context;
    private UserProfile userProfile;
    private AppSettings session;
    private AlbumAdapter settingsAdapter;
    private LayoutInflater inflater;

    // view
    private AlleTextView versionText;
    private AlleTextView phoneText;
    private AlleTextView telSubText;
    private RecyclerView settingsList;

    private SettingListener settingListener;
    /**
     * Holds JSONObjects with title and action keys, rebuilt on each resume.
     */
    private ArrayList settingItems = new ArrayList<>();

    public static EiiHomepageSettingFragment newInstance() {
        return new EiiHomepageSettingFragment();
    }

    private void bindViews(View v) {
        versionText = v.findViewById(R.id.tv_version);
        phoneText = v.findViewById(R.id.tv_phone);
        telSubText = v.findViewById(R.id.tv_tel_sub);
        settingsList = v.findViewById(R.id.recycler_setting);
    }

    private void loadSettings() {
        session = AppSettings.getInstance();
        userProfile = AccountManager.getInstance(context).getUserProfile();
        inflater = LayoutInflater.from(context);

        // Created again on every resume; it must exist before buildSettingItems hands it the list.
        settingsAdapter = new AlbumAdapter(
                context,
                R.layout.settings_group_item,
                (vh, item, pos) -> bindSettingItem(vh, item, pos)
        );

        settingsList.setLayoutManager(new LinearLayoutManager(context));
        settingsList.setAdapter(settingsAdapter);

        // The version shown comes from the session and is read again on each resume.
        versionText.setText(String.format(
                "目前版本 %s\n為提供順暢的使用體驗，敬請使用Android 7.0版以上版本",
                session.getVersionName()
        ));

        // Must run after the adapter above is set up, since it calls setItems on it.
        buildSettingItems();
    }

    private void bindSettingItem(ItemViewHolder vh, JSONObject item, int pos) {
        AlleTextView titleText = (AlleTextView)vh.getView(R.id.titleText);
        RelativeLayout wrapLayout = (RelativeLayout)vh.getView(R.id.layout);
        String title = item.optString("title");
        String action = item.optString("action");

        titleText.setText(title);
        // Only the logout entry is drawn in red; all others use the grey text colour.
        titleText.setTextColor(Color.parseColor(action.equals("logout") ? "#EF3D3D" : "#666666"));
        wrapLayout.setOnClickListener(v -> onSettingClick(action, v));
    }

    private void onSettingClick(String action, View v) {
        // Only "logout" has a case, so taps on the other entries run no code here.
        switch (action) {
            case "logout":
                settingListener.onLogout();
                break;
        }
    }

    private void addSettingItem(String title, String action) {
        JSONObject item = new JSONObject();
        // If put throws, the stack trace is printed and the item is still added, possibly without
        // some fields.
        try {
            item.put("title", title);
            item.put("action", action);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        settingItems.add(item);
    }

    private void buildSettingItems() {
        // Clearing first keeps repeated resumes from duplicating entries.
        settingItems.clear();

        addSettingItem("客服諮詢", "consult");
        addSettingItem("教育實習平臺公告", "appann");
        addSettingItem("登出", "logout");

        settingsAdapter.setItems(settingItems);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_eii_homepage_setting, container, false);
        AppLog.debug(tag, "onCreateView");
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppLog.debug(tag, "onViewCreated");

        // 初始化 view
        bindViews(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.debug(tag, "onResume");

        loadSettings();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        AppLog.debug(tag, "onAttach");
        this.context = context;

        // 初始化 listeners
        if (context instanceof SettingListener) {
            settingListener = (SettingListener)context;
        } else {
            // A host that is not a SettingListener fails at attach time, so onSettingClick can
            // rely on settingListener being set.
            throw new ClassCastException(context.toString() + " must implement SettingListener");
        }
    }

    /**
     * Implemented by the host activity; onLogout is called when the logout entry is tapped.
     */
    public interface SettingListener {
        void onLogout();
    }
}
