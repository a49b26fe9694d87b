package tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.apps;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import account.AccountManager;
import adapter.AlbumAdapter;
import adapter.ItemViewHolder;
import app.core.AppLog;
import app.core.GlobalConfig;
import app.util.AnalyticsTracker;
import model.UserProfile;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.ischool.ntpc.R;

/**
 * The homepage's 應用 tab: the modules of the signed-in role (the homepage loads them from the
 * school server, see BaseHomepageActivity.setModules) as a grid of icons. A tap opens the module's
 * screen: its "model_class" (the screen's Class, or its name when the screen is not in this build,
 * which then only shows a notice), with the extras "prog_name_en", "prog_name" and the module's own
 * "extras" (JSON booleans and numbers as boolean, int, long or double extras, the rest as strings).
 */
public class HomepageAppsFragment extends Fragment {

    protected final String logTag = getClass().getSimpleName();

    protected List<JSONObject> moduleList = new ArrayList<>();
    protected RecyclerView recyclerView;
    protected AlleTextView noDataText;

    public static HomepageAppsFragment newInstance() {
        return new HomepageAppsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_homepage_apps, container, false);
        recyclerView = view.findViewById(R.id.recyclerView);
        noDataText = view.findViewById(R.id.tv_no_data);
        showModules();
        return view;
    }

    /** The role's modules, as the homepage has loaded them. */
    public void setModuleList(List<JSONObject> modules) {
        moduleList = modules == null ? new ArrayList<>() : modules;
        showModules();
    }

    public List<JSONObject> getModuleList() {
        return moduleList;
    }

    protected void showModules() {
        if (recyclerView == null || getContext() == null) {
            return;
        }
        noDataText.setVisibility(moduleList.isEmpty() ? View.VISIBLE : View.GONE);
        AlbumAdapter adapter = new AlbumAdapter(getContext(), R.layout.laucher_item, this::bindModule);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 4));
        recyclerView.setAdapter(adapter);
        adapter.setData(moduleList);
    }

    private void bindModule(ItemViewHolder holder, JSONObject module, int position) {
        AlleTextView name = (AlleTextView) holder.getView(R.id.name);
        ImageView icon = (ImageView) holder.getView(R.id.modelImg);
        holder.getView(R.id.unreadText).setVisibility(View.GONE);
        name.setText(module.optString("prog_name"));
        showIcon(module.optInt("icon"), icon);
        holder.itemView.setOnClickListener(v -> {
            if (!GlobalConfig.getInstance().isRapidClick()) {
                openModule(module, null);
            }
        });
    }

    /** Shows a module's icon; the custom homepages draw their own variant of it. */
    protected void showIcon(int icon, ImageView view) {
        view.setImageResource(icon);
    }

    /** Opens the module's screen from host (the homepage; null: this tab's own). */
    public void openModule(JSONObject module, Context host) {
        Context context = host != null ? host : requireContext();
        Object screen = module.opt("model_class");
        if (screen instanceof String) {
            try {
                screen = Class.forName(((String) screen).replace("class ", ""));
            } catch (ClassNotFoundException e) {
                AppLog.d(logTag, "not in this build: " + screen);
            }
        }
        if (!(screen instanceof Class)) {
            Toast.makeText(context, "此功能尚未開放", Toast.LENGTH_SHORT).show();
            return;
        }
        AnalyticsTracker.getInstance().trackProgram(module.optString("prog_name_en"), module.optString("prog_name"));
        Intent intent = new Intent(context, (Class<?>) screen);
        intent.putExtra("prog_name_en", module.optString("prog_name_en"));
        intent.putExtra("prog_name", module.optString("prog_name"));
        putExtras(intent, module.optJSONObject("extras"));
        // A parent's or student's health entrance (MsgHubActivity's "health_custom_entrance")
        // opens the record of the signed-in profile's child.
        UserProfile user = AccountManager.getInstance().getUserProfile();
        if ("health_custom_entrance".equals(module.optString("prog_name_en")) && user != null) {
            intent.putExtra("stdid", user.getStudentId());
        }
        context.startActivity(intent);
    }

    private static void putExtras(Intent intent, JSONObject extras) {
        if (extras == null) {
            return;
        }
        for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = extras.opt(key);
            if (value instanceof Boolean) {
                intent.putExtra(key, (boolean) (Boolean) value);
            } else if (value instanceof Integer) {
                intent.putExtra(key, (int) (Integer) value);
            } else if (value instanceof Long) {
                intent.putExtra(key, (long) (Long) value);
            } else if (value instanceof Double) {
                intent.putExtra(key, (double) (Double) value);
            } else {
                intent.putExtra(key, extras.optString(key));
            }
        }
    }

    // The homepages' names for openModule.
    public void openProg(JSONObject module, Context host) {
        openModule(module, host);
    }

    public void openProgram(JSONObject module, Context host) {
        openModule(module, host);
    }

    /** The homepages hand the screen's touches on; the grid needs none of them. */
    public void handleTouchEvent(MotionEvent event) {
    }
}
