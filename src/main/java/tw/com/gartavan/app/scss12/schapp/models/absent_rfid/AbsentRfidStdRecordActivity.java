/*
 * Shows one student's attendance records for a month in a list under a fixed column header row,
 * marking late arrival and early leaving in red. onCreate picks how to find the student from the
 * login type: a "std" login resolves itself from the local StudentRepository, a "sch" login reads
 * class, name, seat and month from a JSON string in the intent extras, and any other login first
 * sends SchoolRecordRequest. Replies come back through onSuccess and are routed by API name: a
 * "getParrel" reply resolves the student by id and then asks for records, and a
 * "rfid_attend_student" reply fills the records list. Records are requested with the month and a
 * search key made of grade, class number and seat number, and both must be set before
 * requestStudentRecords runs. RecordAdapter reads the activity's records list directly.
 */
package tw.com.gartavan.app.scss12.schapp.models.absent_rfid;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.DateUtil;

import tw.com.gartavan.app.scss12.schapp.models.absent_rfid.CertSettingsStore;
import requests.SchoolRecordRequest;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.AppLog;
import app.core.GlobalConfig;

import callback.ApiCallback;

import account.AccountManager;
import data.ClassNameLookup;
import data.StudentRepository;

import model.AbsentPresenter;
import model.StudentInfo;
import model.UserProfile;

import base.BaseActivity;

public class AbsentRfidStdRecordActivity extends BaseActivity implements ApiCallback {
    //依照Class來決定要顯示的訊息
    private final String simpleClassName = getClass().getName().substring(getClass().getName().lastIndexOf(".")+1);
    //config
    private GlobalConfig session;
    private UserProfile userInfo;

    private ProgressDialog loadingDialog;
    // 儲存所有記錄資訊的集合
    List records = new ArrayList<>();


    /**
     * Holds the current time when the activity is built; onCreate reads it once to set the
     * starting month.
     */
    private final Calendar calendar = Calendar.getInstance();

    private ListView listView;
    private AlleTextView noDataText;   // 無資料
    private AlleTextView dateText;     // 日期文字部分
    private LinearLayout addButtonLayout;

    /**
     * Grade, class number and seat number joined with no separator, e.g. "3", "05" and "12" give
     * "30512".
     */
    private String searchKey; // 年級班級座號
    /**
     * Six digits, year then month; onCreate overwrites this value with the "yyyyMM" format of the
     * calendar time, and a "sch" login overwrites it again from its data.
     */
    private String month = DateUtil.currentTimestamp(6);     // 日期

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 將Activity加入管理清單內 (可利用後續程式管理)
        GlobalConfig.getInstance().addActivity(this);
        setContentView(R.layout.models_absent_rfid_std_record);

        // 取得各參數值
        session = GlobalConfig.getInstance();
        // 等待提示畫面
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage(getString(R.string.loading));
        // Shown before the branches. It is dismissed in showRecords, on an empty lookup reply, in
        // onFailure or when a student login finds no local record.
        loadingDialog.show();


        // 取得登入者資訊
        userInfo = AccountManager.getInstance(this).getCurrentUser();

        initViews();
        bindListeners();
        Date date = calendar.getTime();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM", Locale.TAIWAN);
        SimpleDateFormat sdfShow = new SimpleDateFormat("yyyy-MM", Locale.TAIWAN);
        // month is kept as year and month digits for the request, while the label shows the same
        // month with a hyphen between year and month.
        month = sdf.format(date);
        dateText.setText(sdfShow.format(date));

        // Every branch ends in a request, except a "std" login whose student is not found locally
        // and a "sch" login whose data cannot be read.
        switch (userInfo.getLoginType()){
            case "std":
                // 使用學生身分登入時的作法
                // Lookup student information
                StudentInfo studentInfo = StudentRepository.getInstance(AbsentRfidStdRecordActivity.this)
                        .findByStudentId(userInfo.getStudentId());
                // No matching local student: the loading dialog is closed and an error dialog is
                // shown whose confirm button closes the screen; return skips the request.
                if (null == studentInfo) {
                    loadingDialog.dismiss();
                    new androidx.appcompat.app.AlertDialog.Builder(this)
                            .setTitle(R.string.error)
                            .setMessage("找不到對應的學生資料")
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    onBack();
                                }
                            })
                            .show();
                    return;
                }
                searchKey = studentInfo.getGrade().concat(studentInfo.getClassNo().concat(studentInfo.getSeatNo()));
                AbsentPresenter ap = ClassNameLookup.getInstance(AbsentRfidStdRecordActivity.this).findByCode(studentInfo.getGrade() + studentInfo.getClassNo());
                // The title is the class name looked up from grade plus class number, a space and
                // the student name.
                showNavigationTitle(ap.getClassName() + " " + studentInfo.getName());
                // Lookup records
                requestStudentRecords();
                break;
            case "sch":
                // 使用老師身分
                // 資料資訊物件
                Bundle bundle = getIntent().getExtras();
                try {
                    // 顯示學生班級與姓名
                    JSONObject obj = new JSONObject(bundle.getString("data"));
                    String username = obj.getString("classname") + " " + obj.getString("name");
                    String date1 = obj.getString("date");
                    searchKey = obj.getString("year") + obj.getString("classno") + obj.getString("no");
                    // The first six characters of date become the month, and characters 0-3 and
                    // 4-5 are shown with a hyphen between them, so the list opens on the month
                    // passed in rather than the current one.
                    month = date1.substring(0, 6);
                    dateText.setText(String.format("%s-%s", date1.substring(0, 4), date1.substring(4, 6)));

                    String studentname = username; //用於顯示導覽列標題
                    // 設定畫面上方導覽列文字
                    showNavigationTitle(studentname);
                    // 發送API 請求查詢這位學生的紀錄
                    requestStudentRecords();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                break;
            default:
                // Any other login type sends an empty parameter object; the student is then
                // resolved in handleStudentLookup when a "getParrel" reply arrives.
                requestSchoolRecords();
                break;

        }

    }


    private void initViews() {
        listView = findViewById(R.id.listview);
        noDataText = findViewById(R.id.noData);
        dateText = findViewById(R.id.date);
        addButtonLayout = findViewById(R.id.addbtn);

        // The header row reuses the item layout with column titles in place of values, and its
        // background is the same colour as the odd rows.
        View top_Item = LayoutInflater.from(this).inflate(R.layout.models_absent_rfid_std_record_item, null);
        // top_Item時間右方方框文字
        ((AlleTextView) top_Item.findViewById(R.id.date))
                .setText(R.string.absent_date);
        ((AlleTextView) top_Item.findViewById(R.id.stime))
                .setText(R.string.absent_go_to_school);
        ((AlleTextView) top_Item.findViewById(R.id.etime))
                .setText(R.string.absent_out_of_school);
        ((AlleTextView) top_Item.findViewById(R.id.status))
                .setText(R.string.absent_status);
        //顏色
        top_Item.setBackgroundColor(Color.parseColor("#D5EED7"));

        // With a header view, the ListView passes the adapter positions that count records only,
        // so the striping in getView follows record indexes.
        listView.addHeaderView(top_Item);
    }
    private void bindListeners() {
        dateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks on the month label go to showDatePicker.
                showDatePicker();
            }
        });
    }
    @Override
    public void onSuccess(JSONArray response, String ApiName, JSONObject params) throws JSONException {
        AppLog.log(simpleClassName, "ApiName = " + ApiName + " para = " + response);
        // Replies are told apart only by API name; any other name is logged and dropped.
        switch (ApiName) {
            case "getParrel":
                handleStudentLookup(response);
                break;
            case "rfid_attend_student":
                showRecords(response);
                break;
        }
    }
    /**
     * Takes the id from the first entry of the reply, finds the local student with that id, sets
     * searchKey and asks for that student's records.
     */
    private void handleStudentLookup(JSONArray response) throws JSONException {
        // An empty reply closes the loading dialog and stops, so the list stays empty and no
        // records request is sent.
        if (response.length() < 1) {
            loadingDialog.dismiss();
            return;
        }

        // Only the first entry is read; any further entries are ignored.
        JSONObject stdInfo = response.getJSONObject(0);
        // 取得其pid
        int pid = stdInfo.getInt("id");
        // 取得使用者Pid對應的學生資訊
        StudentInfo studentInfo = StudentRepository.getInstance(AbsentRfidStdRecordActivity.this).findById(pid);

        if (null == studentInfo) {
            new androidx.appcompat.app.AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage("找不到對應的學生資料")
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 返回到上一個頁面
                            onBack();
                        }
                    })
                    .show();
            return;
        }

        searchKey = studentInfo.getGrade().concat(studentInfo.getClassNo().concat(studentInfo.getSeatNo()));
        // A failure while building the title is printed and skipped, so the records request below
        // is still sent.
        try {
            // 設定畫面上方文字
            showNavigationTitle(ClassNameLookup.getInstance(AbsentRfidStdRecordActivity.this).findByCode(studentInfo.getGrade() + studentInfo.getClassNo()).getClassName() + " " + studentInfo.getName());
        }catch (Exception e){
            e.printStackTrace();
        }
        // 發送API 請求查詢這位學生的紀錄
        requestStudentRecords();
    }

    private void showRecords(JSONArray response) throws JSONException {
        // Each reply replaces the whole list instead of adding to it, so only the latest month's
        // records are shown.
        records = new ArrayList();  // 定義物件集合
        loadingDialog.dismiss();
        // The "no data" text is shown only when the reply has no entries.
        if (response.length() > 0) {
            noDataText.setVisibility(View.GONE);
        } else {
            noDataText.setVisibility(View.VISIBLE);
        }
        for (int i = 0; i < response.length(); i++) {
            records.add(response.getJSONObject(i));
        }
        // A fresh adapter is set after the list is filled; since it reads records at every
        // getCount and getView call, the ListView redraws from the new list.
        AbsentRfidStdRecordActivity.RecordAdapter adapter = new AbsentRfidStdRecordActivity.RecordAdapter(this);
        listView.setAdapter(adapter);
    }


    /**
     * Closes the screen directly, with no confirmation.
     */
    public void onBack() {
        finish();
    }

    @Override
    public void onFailure(JSONObject response, String ApiName) {
        AppLog.log(simpleClassName, "ApiName = " + ApiName + " para = " + response);
        // 關閉loading提示畫面
        loadingDialog.dismiss();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event counts, and returning true replaces the default back handling
        // with onBack.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            onBack();
            return true;  // 中斷其他動作
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Sends a request with empty parameters using the base URL and access token kept in
     * GlobalConfig; exceptions are printed and not passed on.
     */
    protected void requestSchoolRecords() {
        loadingDialog.show();  // 顯示讀取中提示
        JSONObject params = new JSONObject();
        try {
            SchoolRecordRequest aR = new SchoolRecordRequest(this);
            aR.send(session.getTargetUrlBase(), params, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs month and searchKey to be set first; every caller sets searchKey just before calling.
     */
    protected void requestStudentRecords() {
        loadingDialog.show();
        JSONObject params = new JSONObject();
        try {
            // The request carries the month as six digits and the search key as grade, class and
            // seat joined together.
            params.put("month", month);
            params.put("search", searchKey);
            // The request is sent through CertSettingsStore with the same base URL and access
            // token as the school request.
            CertSettingsStore aR = new CertSettingsStore(this);
            aR.send(session.getTargetUrlBase(), params, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 設定畫面上方文字
     */
    private void showNavigationTitle(String name) {
        // Builds a bar with a back chevron and the given title; it adds the bar when the container
        // is empty and replaces the old one otherwise.
        NavigationBar nb = NavigationBar.createDefault();
        // 建立左邊按鈕
        nb.addLeftView(NavigationBar.createImageView(this, R.drawable.icon_chevron_left, null, null, -1, AbsentRfidStdRecordActivity.this::onNavigationBack));
        nb.setTitleText(name);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentById(R.id.modeltopLayout);

        if (fragment == null) {
            fragmentTransaction.add(R.id.modeltopLayout, nb);
            fragmentTransaction.commit();
        }
        else {
            fragmentTransaction.replace(R.id.modeltopLayout, nb);
            fragmentTransaction.commit();
        }
    }

    private void showDatePicker() {
    }

    private void onNavigationBack(View view) {
        onBack();
    }

    //內植Adapter
    public class RecordAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        public RecordAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return records.size();
        }


        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Reuses row views through a ViewHolder kept in the view's tag, so each recycled row has
         * every text and colour set again.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.models_absent_rfid_std_record_item,parent,false);
                holder.dateText = convertView.findViewById(R.id.date);
                holder.signInText = convertView.findViewById(R.id.stime);
                holder.signOutText = convertView.findViewById(R.id.etime);
                holder.statusText = convertView.findViewById(R.id.status);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The cast holds because showRecords only adds JSONObject entries.
            JSONObject obj = (JSONObject) records.get(position);  // 取得指定JsonObject
            try {
                String date = obj.getString("date");
                String weekDay = DateUtil.format(date,"(E)");
                String time1 = "";
                String time2 = "";
                String status = "";

                // A missing in or out time is replaced by the "not tagged" text, which is later
                // left unformatted.
                if ( obj.has("sign1_time") )  {
                    time1 = obj.getString("sign1_time");
                } else {
                    time1 = getString(R.string.absent_not_tag);
                }

                if ( obj.has("sign2_time") ) {
                    time2 = obj.getString("sign2_time");
                } else {
                    time2 = getString(R.string.absent_not_tag);
                }

                // A late flag of "1" adds the late text and turns the in time red; the else branch
                // turns it black again, because a recycled row may still be red.
                if( obj.has("sign1_late") && "1".equals(obj.getString("sign1_late")) ){
                    status += getString(R.string.absent_late);
                    holder.signInText.setTextColor(Color.parseColor("#FF0000"));
                } else {
                    holder.signInText.setTextColor(Color.parseColor("#000000"));
                }

                // An early flag of "1" adds the early text after any late text, so a row with both
                // flags shows the two texts joined.
                if( obj.has("sign2_early") && "1".equals(obj.getString("sign2_early")) ){
                    status += getString(R.string.absent_early);
                    holder.signOutText.setTextColor(Color.parseColor("#FF0000"));
                } else {
                    holder.signOutText.setTextColor(Color.parseColor("#000000"));
                }

                // Only real times are reformatted with the "4" pattern; the placeholder is
                // recognised by string equality and left as it is.
                if( !getString(R.string.absent_not_tag).equals(time1) )
                    time1 = DateUtil.formatDate(time1,false,"4");
                if( !getString(R.string.absent_not_tag).equals(time2) )
                    time2 = DateUtil.formatDate(time2,false,"4");
                holder.dateText.setText(String.format("%s%s", date , weekDay));
                holder.signInText.setText(time1);
                holder.signOutText.setText(time2);
                holder.statusText.setText(status);
                holder.statusText.setTextColor(Color.parseColor("#FF0000"));
                // Odd record indexes get the header's green and even ones white, e.g. records 0, 1
                // and 2 show white, green and white.
                if (position % 2 == 1) {
                    convertView.setBackgroundColor(Color.parseColor("#D5EED7"));
                } else {
                    convertView.setBackgroundColor(Color.parseColor("#FFFFFF"));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return convertView;
        }

        /**
         * Holds the four text views of one row so that getView skips findViewById on recycled
         * rows.
         */
        public final class ViewHolder {
            AlleTextView dateText;//日期
            AlleTextView signInText;//進校時間
            AlleTextView signOutText;//離校時間
            AlleTextView statusText;//狀態
        }

    }



}
