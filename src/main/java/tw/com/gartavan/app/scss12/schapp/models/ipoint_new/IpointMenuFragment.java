package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONObject;

import account.AccountManager;
import app.core.GlobalConfig;
import callback.ApiCallback2;
import model.UserProfile;
import request.ApiRequest2;
import tw.com.ischool.ntpc.R;

/**
 * The points screens' drawer (R.id.menulist): the user's activities, the one they work in marked,
 * and the module's screens their part in it allows. Picking an activity makes it RoleHelper's and
 * opens the screen again for it; with none picked yet, the first of the list is taken.
 */
public class IpointMenuFragment extends Fragment implements ApiCallback2 {

    private Activity host;
    private GlobalConfig config;
    private LinearLayout activityList;
    private LinearLayout menuList;

    public IpointMenuFragment() {
    }

    public IpointMenuFragment(Activity host, GlobalConfig config) {
        this.host = host;
        this.config = config;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (host == null) {
            host = requireActivity();
            config = GlobalConfig.getInstance();
        }
        View view = inflater.inflate(R.layout.fragment_ipoint_menu, container, false);
        activityList = view.findViewById(R.id.layout_activity_list);
        menuList = view.findViewById(R.id.layout_menu_list);
        buildMenu();
        loadActivities();
        return view;
    }

    private void loadActivities() {
        try {
            UserProfile user = AccountManager.getInstance().getUserProfile();
            JSONObject params = new JSONObject().put("method", "getActivityList");
            new ApiRequest2(this).send("getActivityList", config.getTargetUrlBase(),
                    "web-ipoint/service/oauth_data/ipoint/select", params, user == null ? "" : user.getAuthInfo());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onApiSuccess(String apiName, String tag, JSONObject extra, JSONArray result) {
        if (!isAdded() || !"getActivityList".equals(apiName)) {
            return;
        }
        String current = RoleHelper.getActivityData().optString("uuid");
        if (current.isEmpty() && result.length() > 0) {
            choose(result.optJSONObject(0));
            return;
        }
        activityList.removeAllViews();
        for (int i = 0; i < result.length(); i++) {
            JSONObject activity = result.optJSONObject(i);
            boolean chosen = activity.optString("uuid").equals(current);
            addRow(activityList, (chosen ? "● " : "") + activity.optString("activity_name"), v -> choose(activity));
        }
    }

    /** Makes the activity the one the screens work in and opens the host screen again for it. */
    private void choose(JSONObject activity) {
        RoleHelper.setActivityData(activity);
        closeDrawer();
        host.startActivity(new Intent(host.getIntent()));
        host.finish();
    }

    private void buildMenu() {
        menuList.removeAllViews();
        boolean staff = RoleHelper.isTeacherMode();
        if (!RoleHelper.isViewOnly()) {
            addScreen("我要給點", IpointReasonActivity.class, new Intent().putExtra("function", "give"));
        }
        if (staff) {
            addScreen("給點歷程", IpointReasonActivity.class, new Intent().putExtra("function", "give_record"));
        }
        addScreen("兌換管理", IpointAwdActivity.class, new Intent());
        addScreen("查看排名", IpointRankActivity.class, new Intent());
        if (RoleHelper.isAdmin()) {
            addScreen("積點公告", IpointAnnNewActivity.class, new Intent());
            addScreen("班級列表", IpointClassListActivity.class, new Intent().putExtra("isRank", true));
            addScreen("活動設定", IpointCreateActivity.class, new Intent().putExtra("function", "setting"));
            addScreen("建立活動", IpointCreateActivity.class, new Intent().putExtra("function", "create"));
        }
    }

    private void addScreen(String name, Class<?> screen, Intent intent) {
        addRow(menuList, name, v -> {
            closeDrawer();
            intent.setClass(host, screen).putExtra("data", RoleHelper.getActivityData().toString());
            host.startActivity(intent);
        });
    }

    private void addRow(LinearLayout list, String text, View.OnClickListener listener) {
        TextView row = (TextView) LayoutInflater.from(host).inflate(R.layout.item_ipoint_menu, list, false);
        row.setText(text);
        row.setOnClickListener(listener);
        list.addView(row);
    }

    private void closeDrawer() {
        View drawer = host.findViewById(R.id.drawer_layout);
        if (drawer instanceof DrawerLayout) {
            ((DrawerLayout) drawer).closeDrawer(Gravity.END);
        }
    }
}
