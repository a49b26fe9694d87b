/*
 * Shows attendance records that are not normal as a list with a header row; tapping a row opens a
 * detail panel for that record. initPage wires the views and navigation bar and then calls
 * requestDashboard. Its reply reaches onApiSuccess, which hands the JSON to showDashboard to fill
 * the shared records list that RecordAdapter draws. Errors go to onApiError, which closes the
 * progress dialog and shows an alert. The back button and the on-screen back arrow both close the
 * detail panel first, and only finish the activity when the panel is already hidden.
 */
package tw.com.gartavan.app.scss12.schapp.models.leave_agent;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import callback.ApiCallback;
import network.ApiClient;
import tw.com.ischool.ntpc.R;
import app.core.AppLog;
import app.core.GlobalConfig;
import account.AccountManager;
import model.UserProfile;
import base.BaseActivity;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class LeaveAgentRecordActivity extends BaseActivity implements ApiCallback {
    /**
     * Simple class name used as the log tag: the text after the last dot of the full class name.
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    /**
     * Shared by the activity and RecordAdapter. It holds only the records showDashboard kept, and
     * its indexes match list positions minus one because of the header row.
     */
    ArrayList<JSONObject> records = new ArrayList<JSONObject>();

    // ----------------------------view
    private ListView listView;
    private AlleTextView noDataText;
    // today view page
    private AlleTextView deptText, nameText, statusText;
    private AlleTextView morningOnText, morningOffText, noonOnText, noonOffText;

    /**
     * Detail panel filled by showRecord; whether it is visible decides what back does.
     */
    private LinearLayout todayLayout;
    private ProgressDialog progressDialog;

    private RecordAdapter adapter;
    private GlobalConfig userSession;
    private UserProfile userProfile;

    /**
     * Back handling in two steps: a visible detail panel is hidden; otherwise the activity closes.
     */
    private void hideOrFinish() {
        if (todayLayout.getVisibility() == View.VISIBLE) {
            todayLayout.setVisibility(View.GONE);
        } else {
            finish();
        }
    }

    // -------------------component events
    private void onBackClicked(View v) {
        hideOrFinish();
    }

    /**
     * 初始化
     */
    private void initPage() {
        // The loading dialog is shown before the request is sent and is dismissed only in
        // showDashboard or onApiError.
        userProfile = AccountManager.getInstance(this).getUserProfile();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        // Views must be bound before requestDashboard, because the reply writes into listView, the
        // adapter and noDataText.
        bindViews();
        setListeners();
        setupNavigationBar();

        requestDashboard();
    }

    private void bindViews() {
        listView = findViewById(R.id.listView);
        adapter = new RecordAdapter(this);
        listView.setAdapter(adapter);
        noDataText = findViewById(R.id.noData);
        // today page
        deptText = findViewById(R.id.leave_dept);
        nameText = findViewById(R.id.leave_name);
        statusText = findViewById(R.id.leave_status);
        morningOnText = findViewById(R.id.leave_time_morning_on);
        morningOffText = findViewById(R.id.leave_time_morning_off);
        noonOnText = findViewById(R.id.leave_time_noon_on);
        noonOffText = findViewById(R.id.leave_time_noon_off);
        // -------------------------
        todayLayout = findViewById(R.id.today_layout);
    }

    private void setListeners() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int i, long arg3) {
                // listview第一個item是標題表格
                if (i < 1)
                    return;
                showRecord(i - 1);
            }
        });
    }

    private void setupNavigationBar() {
        // 建立Navigation bar
        NavigationBar topNavigationBar = NavigationBar.createDefault();
        // 建立左側
        topNavigationBar.addLeftView(NavigationBar
                .createImageView(
                        this,
                        R.drawable.icon_chevron_left,
                        null,
                        null,
                        -1,
                        (v) -> {
                            onBackClicked(v);
                        }));

        // 建立中間
        topNavigationBar.setTitleText(this.getString(R.string.leave_agent_record_error));

        // 把navigationbar加到fragment中
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // Adds the navigation bar the first time, and replaces the fragment already in the
        // container when there is one.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            transaction.add(R.id.modeltopLayout,
                    topNavigationBar);
            transaction.commit();
        } else {
            transaction.replace(R.id.modeltopLayout,
                    topNavigationBar);
            transaction.commit();
        }
    }

    /**
     * -----------------------------------data
     */
    private void showDashboard(JSONArray para, JSONObject jsObject) throws JSONException {
        JSONArray array;
        // A reply without signlog_list is treated as an empty list, so the screen still gets its
        // header and the dialog is still dismissed.
        if (jsObject.has("signlog_list")) {
            array = jsObject.getJSONArray("signlog_list");
        } else {
            array = new JSONArray();
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject record = array.getJSONObject(i);

            String statusStr = "";
            // A record without is_normal_str gets an empty status, which is not equal to "正常", so
            // the record is kept.
            if (record.has("is_normal_str")) {
                statusStr = record.getString("is_normal_str");
            }
            // 正常是不需要的
            if (!statusStr.equals("正常")) {
                records.add(record);
            }
        }
        // The adapter reads records directly, so the list only redraws after this notification.
        adapter.notifyDataSetChanged();
        // 加入标题表格
        View firstRow = getLayoutInflater().inflate(
                R.layout.models_leave_agent_record_list_item, null);
        ((AlleTextView) firstRow.findViewById(R.id.name))
                .setText(R.string.leave_agent_dept);
        ((AlleTextView) firstRow.findViewById(R.id.count9))
                .setText(R.string.leave_agent_name);
        ((AlleTextView) firstRow.findViewById(R.id.count1))
                .setText(R.string.leave_agent_record_status);
        listView.addHeaderView(firstRow);
        progressDialog.dismiss();

        // noDataText is hidden only when at least one record was kept; otherwise it keeps its
        // layout visibility.
        if (records.size() > 0) {
            noDataText.setVisibility(View.GONE);
        }
    }

    // 显示当日面板
    private void showRecord(int index) {
        // index has already had the header offset removed by the click listener.
        JSONObject record = records.get(index);
        try {
            String dept = "", status = "", name = "";
            String morningOn = "", morningOff = "";
            String noonOn = "", noonOff = "";
            if (record.has("pos_name")) {
                dept = record.getString("pos_name");
            }
            if (record.has("is_normal_str")) {
                status = record.getString("is_normal_str");
            }
            if (record.has("teaname")) {
                name = record.getString("teaname");
            }
            String leaveDesc = "";
            if (record.has("status_str")) {
                leaveDesc = record.getString("status_str");
            }
            // Status is shown as "status(description)". For example, is_normal_str "A" with
            // status_str "B" gives "A(B)", and a missing status_str gives "A()".
            status = status + "(" + leaveDesc + ")";
            if (record.has("arrive_desc")) {
                morningOn = record.getString("arrive_desc");
            }
            if (record.has("am_leave_desc")) {
                morningOff = record.getString("am_leave_desc");
            }
            if (record.has("pm_arrive_desc")) {
                noonOn = record.getString("pm_arrive_desc");
            }
            if (record.has("leave_desc")) {
                noonOff = record.getString("leave_desc");
            }
            deptText.setText(dept);
            statusText.setText(status);
            nameText.setText(name);
            morningOnText.setText(morningOn);
            morningOffText.setText(morningOff);
            noonOnText.setText(noonOn);
            noonOffText.setText(noonOff);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The panel is made visible even if reading the JSON failed, in which case it shows
        // whatever text the fields held before.
        todayLayout.setVisibility(View.VISIBLE);
    }

    /**
     * 处理api回传的资料
     */
    @Override
    public void onApiSuccess(JSONArray para, String method, JSONObject jsObject)
            throws JSONException {
        AppLog.log(tag, "ApiName = " + method + " para = " + para);
        // Only the getDashboard reply is handled; replies for any other method name are logged and
        // ignored.
        if (method.equals("getDashboard")) {
            showDashboard(para, jsObject);
        }
    }

    @Override
    public void onApiError(JSONObject error, String method) {
        try {
            progressDialog.dismiss();
            String message;
            if (error.has("message")) {
                message = error.getString("message");
            } else {
                message = getString(R.string.unkoown_error);
            }
            // 截掉冒號之前的部分
            message = message.substring((message.indexOf(":") + 1));
            // 显示提示框
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .setNeutralButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        // The button needs no action, because an AlertDialog button dismisses the
                        // dialog after its listener runs.
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    })
                    .show();
        } catch (Exception ee) {
            ee.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this activity with the GlobalConfig singleton before the page is built.
        GlobalConfig.getInstance().addActivity(this);
        setContentView(R.layout.models_leave_agent_record);

        // userSession must be set before initPage, since requestDashboard reads the base URL and
        // access token from it.
        userSession = GlobalConfig.getInstance();
        try {
            initPage();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 对返回键进行监听
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            hideOrFinish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    protected void requestDashboard() {
        // The request body is an empty JSON object; the server URL and token come from the
        // session.
        JSONObject data = new JSONObject();
        try {
            // The activity itself is given to the client.
            ApiClient client = new ApiClient(this);
            client.getDashboard(userSession.getTargetUrlBase(), data, userSession.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws one row per kept record from the shared records list, without the header, which the
     * ListView adds on its own.
     */
    class RecordAdapter extends BaseAdapter {

        private final LayoutInflater inflater;

        public RecordAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public Object getItem(int i) {
            // Rows are never looked up through the adapter; clicks read records directly in
            // showRecord.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        /**
         * Caches the three text views of an inflated row, so recycled rows skip findViewById.
         */
        public final class ViewHolder {
            private AlleTextView statusView;
            private AlleTextView nameView;
            private AlleTextView deptView;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(
                        R.layout.models_leave_agent_record_list_item, viewGroup,
                        false);
                // The ids are crossed over: name holds the department, count9 the teacher name and
                // count1 the status, matching the header row's column titles.
                holder.deptView = convertView.findViewById(R.id.name);
                holder.statusView = convertView.findViewById(R.id.count1);
                holder.nameView = convertView.findViewById(R.id.count9);
                convertView.setTag(holder);
            } else {
                // A recycled row reuses the holder stored on it in setTag when it was first
                // inflated.
                holder = (ViewHolder) convertView.getTag();
            }
            JSONObject record = records.get(i);
            try {
                String dept = "", status = "", name = "";
                if (record.has("pos_name")) {
                    dept = record.getString("pos_name");
                }
                if (record.has("is_normal_str")) {
                    status = record.getString("is_normal_str");
                }
                if (record.has("teaname")) {
                    name = record.getString("teaname");
                }
                String leaveDesc = "";
                if (record.has("status_str")) {
                    leaveDesc = record.getString("status_str");
                }
                // Same "status(description)" format as in showRecord, so the list and the panel
                // show identical text.
                status = status + "(" + leaveDesc + ")";
                holder.deptView.setText(dept);
                holder.nameView.setText(name);
                holder.statusView.setText(status);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }

}
