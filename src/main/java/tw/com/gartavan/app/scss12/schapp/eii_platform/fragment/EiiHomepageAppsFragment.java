/*
 * Builds a home screen that shows the signed-in user's name, role, school and date, plus a grid of
 * app tiles built from the CaService.getCa response. Tapping a tile fetches a login secret for
 * that app and opens it in a full-screen CustomWebview. onAttach keeps the host context and
 * requires it to be a SwitchRoleListener; onViewCreated binds views and click listeners; every
 * onResume calls loadHeader, which refreshes the header and starts loadMenus. When loadMenus
 * succeeds it rebuilds moduleList and calls setupAppGrid, and both the tiles and the sign-engine
 * panel lead to openProgram. Failed requests end in an error dialog.
 */
package tw.com.gartavan.app.scss12.schapp.eii_platform.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.AlbumAdapter;
import adapter.ItemViewHolder;

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;

import service.CaService;

import util.DateUtil;

import app.core.AppLog;
import core.AppSettings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import network.ApiRequest;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.CustomWebview;

import account.AccountManager;

import model.UserProfile;

import school.SchoolYearManager;

import app.util.ViewStyler;
import app.util.ViewUtils;

public class EiiHomepageAppsFragment extends Fragment {
    private final String tag = "EiiHomepageAppsFragment";
    private Context context;
    private AlbumAdapter appAdapter;
    private LayoutInflater inflater;
    private AppSettings session;
    private UserProfile userProfile;

    // view
    private ImageView switchRoleImg;
    private RoundedImageView picImg;
    private AlleTextView nameText, roleText, dateText, posNameText;
    private ConstraintLayout signEngineLayout;
    private AlleTextView signEngineTitleText, signEngineCountText;
    private RecyclerView appGrid;
    private AlleTextView noDataText;

    private SwitchRoleListener switchRoleListener;
    /**
     * Drives the sign-engine panel in updateSignEngine; a value of zero or below selects the
     * greyed empty state.
     */
    private int signEngineCount = 0;
    /**
     * Raw list of module JSONObjects, cleared and refilled on each successful loadMenus and handed
     * to the adapter by setupAppGrid.
     */
    private List moduleList = new ArrayList<>();

    public static EiiHomepageAppsFragment newInstance() {
        return new EiiHomepageAppsFragment();
    }


    private void bindViews(View v) {
        switchRoleImg = v.findViewById(R.id.img_switch_role);
        picImg = v.findViewById(R.id.img_pic);
        nameText = v.findViewById(R.id.tv_name);
        roleText = v.findViewById(R.id.tv_role);
        dateText = v.findViewById(R.id.tv_date);
        posNameText = v.findViewById(R.id.tv_posname);
        signEngineLayout = v.findViewById(R.id.constraint_sign_engine);
        signEngineTitleText = v.findViewById(R.id.tv_sign_engine_title);
        signEngineCountText = v.findViewById(R.id.tv_sign_engine_count);
        appGrid = v.findViewById(R.id.recycler_app_grid);
        noDataText = v.findViewById(R.id.tv_no_data);
    }

    /**
     * Runs on every M1 call and expects bindViews to have run. It also sets session and
     * userProfile, which openProgram reads later.
     */
    private void loadHeader() {
        session = AppSettings.getInstance();
        userProfile = AccountManager.getInstance(context).getUserProfile();
        inflater = LayoutInflater.from(context);

        String date = DateUtil.getDateString(14);
        dateText.setText(DateUtil.formatDate(
                date, "MM月dd日 星期E"
        ));

        // The avatar is always the same bundled icon, loaded again through Glide on each resume.
        Glide.with(context)
                .load(R.drawable.icon_account_u13)
                .into(picImg);

        loadMenus();
        // The sign-engine panel is only for user type "sch"; any other type hides it, so
        // updateSignEngine runs only in this branch.
        if (userProfile.getUserType().equals("sch")) {
            signEngineLayout.setVisibility(View.VISIBLE);
            updateSignEngine();
        } else {
            signEngineLayout.setVisibility(View.GONE);
        }
    }

    private void setListeners() {
        switchRoleImg.setOnClickListener(this::onSwitchRoleClick);
        picImg.setOnClickListener(EiiHomepageAppsFragment::onPicClick);
        signEngineLayout.setOnClickListener(this::onSignEngineClick);
    }

    private void onSwitchRoleClick(View v) {
        switchRoleListener.onSwitchRole();
    }

    private static void onPicClick(View v) {

    }

    private void onSignEngineClick(View v) {
        openProgram("sign-engine");
    }

    private void setupAppGrid() {
        // The empty-state text follows the list as it stands when the grid is built, so it is
        // updated on each reload.
        if (moduleList.size() < 1) {
            noDataText.setVisibility(View.VISIBLE);
        } else {
            noDataText.setVisibility(View.GONE);
        }

        // A throwaway tile is inflated with sample text only to measure its width; it is never
        // added to the screen.
        View menuItem = LayoutInflater.from(context).inflate(R.layout.laucher_item, null, false);
        AlleTextView nameText = menuItem.findViewById(R.id.name);
        nameText.setText("新公告管理");
        int itemViewWidth = ViewUtils.measureViewWidth(context, menuItem);
        int marginRight = (int)ViewUtils.dpToPx(16.0F, context);
        int gridWidth = AppSettings.getInstance().getScreenWidth();
        // Integer division gives how many tiles plus a 16dp gap fit across the screen. For
        // example, a 1080px screen with 200px tiles and 48px gaps gives 1080 / 248 = 4 columns.
        // GridLayoutManager needs this to be at least 1.
        int spanCount = gridWidth / (itemViewWidth + marginRight);

        // A new adapter is created on every call, so each reload replaces the earlier grid
        // contents instead of adding to them.
        appAdapter = new AlbumAdapter(
                context,
                R.layout.laucher_item,
                this::bindAppItem
        );

        appGrid.setLayoutManager(new GridLayoutManager(context, spanCount));
        appGrid.setAdapter(appAdapter);
        appAdapter.setItems(moduleList);
    }

    private void bindAppItem(ItemViewHolder vh, JSONObject item, int pos) {
        ConstraintLayout wrapLayout = (ConstraintLayout)vh.getView(R.id.layout);
        ImageView modelImg = (ImageView)vh.getView(R.id.modelImg);
        AlleTextView titleText = (AlleTextView)vh.getView(R.id.name);
        AlleTextView countText = (AlleTextView)vh.getView(R.id.unreadText);

        ViewStyler.of(context)
                .setShape(1)
                .setBackgroundColor("#ff0000")
                .apply(countText);

        titleText.setText(item.optString("program_name"));
        // img is read as an int drawable resource id, and optInt yields 0 when the key is absent.
        int img = item.optInt("img");
        Glide.with(modelImg)
                .load(img)
                .into(modelImg);

        // Each bind replaces the tile's listener with one that holds this row's item, so a
        // recycled view opens the module it currently shows.
        wrapLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLog.debug(tag, item.toString());
                openProgram(item.optString("prog_dir"));
            }
        });
    }

    private void updateSignEngine() {
        ViewStyler.of(context)
                .setBackgroundColor(signEngineCount <= 0 ? "#E8E8E8" : "#DEF5FF")
                .setRadius(10.0F)
                .apply(signEngineLayout);

        signEngineTitleText.setText(signEngineCount <= 0 ? "無待簽核項目" : "簽核中樞");
        signEngineTitleText.setTextColor(
                Color.parseColor(signEngineCount <= 0 ? "#8C8C8C" : "#0079D1")
        );
        signEngineCountText.setText(String.valueOf(signEngineCount));
        // The count text is hidden only at exactly 0, while the greyed style above applies to any
        // value of 0 or less.
        signEngineCountText.setVisibility(signEngineCount == 0 ? View.GONE : View.VISIBLE);
    }

    private void showErrorDialog(String msg) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.error)
                .setMessage(msg)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    private void loadMenus() {
        CaService caService = new CaService(context);
        caService.getCa(new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(JSONArray results, JSONObject extra) {
                AppLog.debug(tag, String.format("%s: extra = %s, results = %s", "getCa", extra, results));
                // Only the first element of results is read, and its success flag decides between
                // the error path and parsing.
                JSONObject result = results.optJSONObject(0);
                boolean success = result.optBoolean("success");

                if (!success) {
                    String message = result.optString("message");
                    // Failure reuses this callback's onError, so the message gets the same colon
                    // trimming and dialog.
                    onError(message);
                    return;
                }

                JSONObject data = result.optJSONObject("data");
                JSONObject ca = data.optJSONObject("ca");
                JSONObject active = ca.optJSONObject("active");
                JSONObject role = active.optJSONObject("role");
                // The active role's value is a shared index into the roles, menus and modules
                // arrays, so those arrays must line up by position. For example, value 1 picks
                // roles[1], menus[1][0].child and modules[1].menu.data.
                int roleValue = role.optInt("value");
                JSONObject info = ca.optJSONArray("roles").optJSONObject(roleValue);
                JSONArray child = ca.optJSONArray("menus").optJSONArray(roleValue)
                        .optJSONObject(0).optJSONArray("child");
                JSONObject moduleData = ca.optJSONArray("modules").optJSONObject(roleValue)
                        .optJSONObject("menu").optJSONObject("data");

                nameText.setText(ca.optString("name"));
                roleText.setVisibility(View.VISIBLE);
                roleText.setText(info.optString("posName"));
                posNameText.setText(info.optString("schName"));
                // Clearing first keeps repeated onResume calls from stacking duplicate tiles.
                moduleList.clear();
                for (int i = 0; i < child.length(); i++) {
                    JSONObject item = child.optJSONObject(i);
                    String key = item.optString("key");
                    // A menu key such as "news.index.jsp" becomes "news" for the app-info lookup,
                    // while the full key still indexes moduleData.
                    String appEngName = key.replace(".index.jsp", "");
                    JSONObject appInfo = getSchoolHelper().getAppInfo(userProfile.getUserType(), appEngName);
                    JSONObject module = moduleData.optJSONObject(key);
                    // Menu entries that lack either app info for this user type or module data are
                    // skipped and get no tile.
                    if (appInfo == null || module == null) continue;

                    // Every app-info field is copied onto the module object, overwriting module
                    // fields of the same name, so tiles can read values such as img from it.
                    Iterator<String> keys = appInfo.keys();
                    while (keys.hasNext()) {
                        String appKey = keys.next();
                        try {
                            module.put(appKey, appInfo.get(appKey));
                        } catch (JSONException e) {
                            AppLog.error(tag, e.toString());
                        }
                    }
                    AppLog.debug(tag, "moduleList = " + moduleList);
                    moduleList.add(module);
                }
                setupAppGrid();
            }

            @Override
            public void onError(String error) {
                AppLog.debug(tag, String.format("%s: result = %s", "getCa", error));
                // Keeps the text after the first colon. With no colon, indexOf gives -1, so the
                // whole message is shown. For example, "E01:Timeout" shows "Timeout".
                String errorMsgShort = error.substring(error.indexOf(":") + 1);
                showErrorDialog(errorMsgShort);
            }
        });
    }

    /**
     * Requires userProfile and session from loadHeader, plus a host that is a FragmentActivity for
     * the cast below.
     */
    public void openProgram(String progDir) {
        CaService caService = new CaService(context);
        // The user's token is sent with progDir to fetch a secret for that program.
        caService.getProgramSecret(progDir, userProfile.getToken(), new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(JSONArray results, JSONObject extra) {
                AppLog.debug(tag, String.format("%s: extra = %s", "getCa", extra));
                JSONObject result = results.optJSONObject(0);
                String secret = result.optString("secret");
                // The secret becomes the uuid query parameter of a login URL under the session's
                // target base.
                String url = String.format("%sb/app-program/p/1/login/r/angular/login/v1?uuid=%s", session.getTargetUrlBase(), secret);
                // the uuid is a login secret, so only the part before the query is logged
                AppLog.debug(tag, "url = " + url.substring(0, url.indexOf("?")));
                FragmentManager fm = ((FragmentActivity) context).getSupportFragmentManager();

                // The webview is shown on the host's support FragmentManager under the tag
                // "open_url", full screen with a white toolbar. Its JSON result callback ignores
                // what it receives.
                CustomWebview.newInstance()
                        .setUrl(url)
                        .setTitle("")
                        .setFullScreen(true)
                        .setSubTitle("")
                        .setToolbarColor("#FFFFFF")
                        .setJsonCallback(new CustomWebview.JsonCallback() {
                            @Override
                            public void onResult(JSONObject json) {

                            }
                        })
                        .show(fm, "open_url");
            }

            @Override
            public void onError(String error) {
                AppLog.debug(tag, String.format("%s: result = %s", "getCa", error));
                // Same trimming as in loadMenus: the text after the first colon, or the whole
                // message if there is none.
                String errorMsgShort = error.substring(error.indexOf(":") + 1);
                showErrorDialog(errorMsgShort);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_eii_homepage_app, container, false);
        AppLog.debug(tag, "onCreateView");
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppLog.debug(tag, "onViewCreated");

        // 初始化 view
        bindViews(view);

        // 初始化 listener
        setListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.debug(tag, "onResume");

        // Header and menus are reloaded on every resume, not only on first display, so returning
        // to the screen refreshes them.
        loadHeader();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        AppLog.debug(tag, "onAttach");
        this.context = context;

        // 初始化 listeners
        if (context instanceof SwitchRoleListener) {
            switchRoleListener = (SwitchRoleListener)context;
        } else {
            // Failing at attach time means onSwitchRoleClick never meets a null
            // switchRoleListener.
            throw new ClassCastException(context.toString() + " must implement SettingListener");
        }
    }

    private SchoolYearManager getSchoolHelper() {
        return SchoolYearManager.getInstance();
    }

    /**
     * Implemented by the host activity, which onAttach checks and keeps for the switch-role
     * button.
     */
    public interface SwitchRoleListener {
        void onChangeRole();

        /** The host's onChangeRole under the name this fragment calls. */
        default void onSwitchRole() {
            onChangeRole();
        }
    }
}
