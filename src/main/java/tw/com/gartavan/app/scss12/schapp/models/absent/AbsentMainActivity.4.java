package tw.com.gartavan.app.scss12.schapp.models.absent;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import account.AccountManager;
import callback.ApiCallback2;
import base.BaseActivity;
import callback.ApiCallback;
import app.core.AppLog;
import app.core.GlobalConfig;
import app.core.RefreshListener;
import app.core.TabSelectListener;
import model.AbsentPresenter;
import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.TabFragment;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import util.DateUtil;

public class AbsentMainActivity extends BaseActivity
        implements ApiCallback2, ApiCallback, RefreshListener, TabSelectListener {
    /**
     * Text after the last dot of the class name, used as the log tag. For example
     * "a.b.AbsentMainActivity" gives "AbsentMainActivity".
     */
    private final String simpleClassName = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    private AlleTextView titleText;
    private AlleTextView countText;

    private AlleTextView emptyText;
    private AlleTextView statusText;
    private LinearLayout noticeLayout;
    private LinearLayout absentListLayout;
    private LinearLayout contentLayout;

    private TabFragment tabFragment;
    private RecyclerView recyclerView;
    private RecyclerView otherRecyclerView;

    private ProgressDialog progressDialog;

    float scaleValue;

    private String classId;

    /**
     * Used as the date of the placeholder header row.
     */
    private String randomId = DateUtil.currentDate(8);

    private ArrayList absentList = new ArrayList();

    /**
     * "1" turns on header rows. The flags below are also compared as the string "1".
     */
    String headerEnabled = "0";

    String nullOrderFilter = "0";

    String absentFlag = "0";

    private ArrayList earlyRecords = new ArrayList();

    private ArrayList displayList = new ArrayList();

    /**
     * Only "0" makes the placeholder header carry classid.
     */
    private String classMode = "2";

    private String approveFlag = "";

    private int itemIndex = 0;

    private int doneCount = 0;

    private List itemList = new ArrayList();

    private String rollcallType = "1";

    private String absOrderList = "";

    private AbsentPresenter presenter;

    private HeaderAdapter adapter;

    private MainItemAdapter rollcallAdapter;

    private RecordAdapter recordAdapter;

    private ArrayList absenceRecords = new ArrayList();
    private ArrayList leaveRecords = new ArrayList();

    private ArrayList smsList = new ArrayList();

    private ArrayList selectedItems;

    private JSONObject pendingJson;

    /**
     * Compared by the multi_auditleave handlers to tell when the last batch response has arrived.
     */
    int auditTotal = 0;
    int auditedCount = 0;

    @Override
    public void onApiError(String apiName, String returnCode, JSONObject para) {
        AppLog.log(simpleClassName, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + para);
        try {
            // A failed getsmscalc still goes through showSmsCalc, with no rows.
            if (apiName.equals("getsmscalc")) {
                showSmsCalc(new JSONArray());
            } else if (apiName.equals("multi_auditleave")) {
                // The error path counts toward auditTotal as well. Without this a failed batch
                // item would leave the progress dialog up for good. When the count is reached, the
                // data reloads at once and the error alert below still shows.
                auditedCount++;
                if (auditedCount >= auditTotal) {
                    progressDialog.dismiss();
                    reloadData();
                }
            }else if(apiName.equals("updateAbs")){
                // updateAbs errors reload right away and also show the error alert.
                reloadData();
            }
            String msg;
            if (para.has("message")) {
                msg = para.getString("message");
            } else {
                msg = getString(R.string.unkoown_error);
            }
            // Only the text after the first colon is kept, so "E01:no data" shows as "no data".
            // With no colon, indexOf gives -1 and the whole message stays.
            msg = msg.substring(msg.indexOf(":") + 1);
            new AlertDialog
                    .Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(msg)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
            // The progress dialog may already be gone, as in the audit branch above, so it is
            // dismissed only if still showing.
            if (progressDialog.isShowing())
                progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onApiSuccess(String apiName, String returnCode, JSONObject para, JSONArray extra) throws JSONException {
        AppLog.log(simpleClassName, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + extra + " extra = " + para);
        JSONArray jsonArray;
        switch (apiName) {
            case "getManagerRollcallLesson":
                loadStatistics(extra, para);
                break;
            case "rfidattendgroup":
                loadHeaders(extra);
                break;
            case "getTeaRollcallLesson":
                loadTeacherLessons(extra, para);
                break;
            case "normal":
                showLeaveList(extra);
                break;
            case "getNoti":
                // The list is replaced, not appended to, so each response shows only its own rows.
                smsList = new ArrayList();
                for (int i = 0; i < extra.length(); i++) {
                    JSONObject jsonObject = extra.getJSONObject(i);
                    smsList.add(jsonObject);
                }
                adapter.notifyDataSetChanged();
                break;
            case "unapproved":
                showAbsentRecords(extra);
                break;
            case "getoption":
                applyRollcallConfig(para);
                break;
            case "getstats":
                // A missing is_class reads as false, so the count text shows and loadByMode is not
                // called.
                if (para.optBoolean("is_class")) {
                    recyclerView.setVisibility(View.VISIBLE);
                    countText.setVisibility(View.GONE);
                    loadByMode();
                } else {
                    recyclerView.setVisibility(View.GONE);
                    countText.setVisibility(View.VISIBLE);
                }
                break;
            case "getSetnyearlsn":
                jsonArray = para.optJSONArray("nyearlsns");
                absOrderList = "";
                for (int i = 0; i < jsonArray.length(); i++) {
                    String absOrder = jsonArray.getJSONObject(i).optString("absorder");
                    // Builds a comma list without a leading comma. Absorders 1, 3 and 5 give
                    // "1,3,5". A missing absorder adds an empty entry.
                    if (absOrderList.equals("")) {
                        absOrderList = absOrder;
                    } else {
                        absOrderList = String.format("%s,%s", absOrderList, absOrder);
                    }
                }
                break;
            case "getsmscalc":
                showSmsCalc(extra);
                break;
            case "updateAbs":
                progressDialog.dismiss();
                // Only approveFlag "1" picks the first text. Any other value, including the
                // initial "", picks the second.
                String msg = approveFlag.equals("1") ? "核准成功" : "退回成功";
                // A positive value shows the fixed success text chosen by approveFlag. Otherwise
                // the server's message is shown. Either dialog reloads the data when dismissed.
                if (extra.getJSONObject(0).getInt("value") > 0) {
                    new AlertDialog
                            .Builder(this)
                            .setTitle(R.string.notice)
                            .setMessage(msg)
                            .setPositiveButton(R.string.confirm, null)
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    reloadData();
                                }
                            })
                            .show();
                } else {
                    msg = para.optString("message");
                    new AlertDialog
                            .Builder(this)
                            .setTitle(R.string.notice)
                            .setMessage(msg)
                            .setPositiveButton(R.string.confirm, null)
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    reloadData();
                                }
                            })
                            .show();
                }
                break;
            case "multi_auditleave":
                auditedCount++;
                // Every multi_auditleave response, success or error, counts toward auditTotal.
                // Until the last one arrives this returns without touching the dialog, so only the
                // final response dismisses the progress dialog and reports a result.
                if (auditedCount < auditTotal)
                    return;
                progressDialog.dismiss();
                if (extra.getJSONObject(0).getInt("value") > 0) {
                    new AlertDialog
                            .Builder(this)
                            .setTitle(R.string.notice)
                            .setMessage("核准成功")
                            .setPositiveButton(R.string.confirm, null)
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    reloadData();
                                }
                            })
                            .show();
                } else {
                    msg = para.optString("message");
                    new AlertDialog
                            .Builder(this)
                            .setTitle(R.string.notice)
                            .setMessage(msg)
                            .setPositiveButton(R.string.confirm, null)
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    reloadData();
                                }
                            })
                            .show();
                }
                break;
            case "getAbsentList": {
                JSONObject tmp;
                // Without "stds" the list becomes empty and the absent-list panel is hidden.
                if (para.has("stds")) {
                    tmp = para;
                    jsonArray = tmp.getJSONArray("stds");
                } else {
                    jsonArray = new JSONArray();
                }
                absentList = new ArrayList();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    absentList.add(jsonObject);
                }
                int total = jsonArray.length();
                if (total > 0) {
                    absentListLayout.setVisibility(View.VISIBLE);
                    String tmpL = String.format("今日有 %d 名學生缺曠", total);
                    titleText.setText(tmpL);
                } else {
                    absentListLayout.setVisibility(View.GONE);
                }
                break;
            }
            case "deleteAbs":
                Toast.makeText(this, "註銷成功", Toast.LENGTH_LONG).show();
                reloadAll();
                break;
            case "getSignRollCallDatas":
                if (extra.length() > 0) {
                    noticeLayout.setVisibility(View.VISIBLE);
                    String tmpL = String.format("您有 %d 筆 課堂點名待核可", extra.length());
                    emptyText.setText(tmpL);
                } else {
                    noticeLayout.setVisibility(View.GONE);
                }
                break;
            case "insertNoti":
                // A missing or non-numeric value also reads as 0 and counts as a failure. The
                // progress dialog is dismissed on both outcomes.
                if (extra.getJSONObject(0).optInt("value") == 0) {
                    Toast.makeText(this, "發送失敗", Toast.LENGTH_LONG).show();
                } else {
                    // pendingJson is whatever was stored before the send. It is handed on only
                    // after a nonzero value.
                    onNotificationSent(pendingJson);
                }
                progressDialog.dismiss();
                break;
            case "updateStabsentlsn":
                progressDialog.dismiss();
                refreshRollcall();
                break;
            case "ntpc_highschool_login":
                String url = "";
                // optString returns "" for a missing url, and isBlank treats empty and
                // whitespace-only as failure. The error dialog can only be closed with its button.
                if (para.length() > 0) {
                    url = para.optString("url");
                }
                if (!StringUtil.isBlank(url)) {
                    Intent intent1 = new Intent(Intent.ACTION_VIEW);
                    intent1.setData(Uri.parse(url));
                    startActivity(intent1);
                } else {
                    new AlertDialog.Builder(this)
                            .setCancelable(false)
                            .setTitle(R.string.error)
                            .setMessage("網頁開啟失敗！")
                            .setPositiveButton(R.string.confirm, null)
                            .show();
                }
                break;
            case "get_stop_lsn":
                if (extra.length() > 0) {
                    // A missing status reads as "", so it falls to the default text, the same as
                    // an empty result.
                    String status = extra.getJSONObject(0).optString("status");
                    switch (status) {
                        case "1":
                            statusText.setText("暫停實體課問卷調查(填寫完成)");
                            break;
                        case "2":
                            statusText.setText("暫停實體課問卷調查(無需填寫)");
                            break;
                        default:
                            statusText.setText("暫停實體課問卷調查(尚未填寫)");
                            break;
                    }
                } else {
                    statusText.setText("暫停實體課問卷調查(尚未填寫)");
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each request code picks the refresh that follows the returning screen. 11022 is the code
        // openAnotherClassSelect starts with.
        if (requestCode == 23837)
            selectTab(1);
        else if (requestCode == 11022)
            refreshRollcall();
        else if (requestCode == 1002) {
            reloadAll();
        } else if (requestCode == 777) {
            // Selection is cleared before the roll call refreshes.
            clearSelection();
            refreshRollcall();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalConfig.getInstance().addActivity(this);
        setContentView(R.layout.models_absent_main);
        // Runs after setContentView, so the views from models_absent_main exist by then.
        initComponents();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event is handled, so holding the key runs handleBack once. Returning
        // true skips super, so the default back handling does not run.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            handleBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    class MainItemAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;

        public MainItemAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every view type gets an empty plain View.
            return new RecyclerView.ViewHolder(new View(parent.getContext())) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        private void openAnotherClassSelect(View v) {
            // No blank selected date means nothing opens.
            if (StringUtil.isBlank(getSelectedDate(AbsentMainActivity.this)))
                return;
            Intent intent = new Intent(AbsentMainActivity.this, AbsentAnotherClassRollCallSelectActivity.class);
            intent.putExtra("selectDate", getSelectedDate(AbsentMainActivity.this));
            startActivityForResult(intent, 11022);
        }

        @Override
        public int getItemCount() {
            return getMainItems(AbsentMainActivity.this).size();
        }

        @Override
        public int getItemViewType(int position) {
            // "isHeader" is checked first, so an item flagged both ways is type 1. Anything
            // unflagged is type 0.
            if (((JSONObject) getMainItems(AbsentMainActivity.this).get(position)).optBoolean("isHeader"))
                return 1;
            if (((JSONObject) getMainItems(AbsentMainActivity.this).get(position)).optBoolean("isRollCallHeader"))
                return 2;
            return 0;
        }

    }

    class HeaderAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        private final Context context;

        public HeaderAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView;
            itemView = inflater.inflate(R.layout.models_morning_absent_dialog_msg_list_item, parent, false);
            return new PushHistoryViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            PushHistoryViewHolder vh = (PushHistoryViewHolder) holder;
            JSONObject obj = (JSONObject) getSmsList(AbsentMainActivity.this).get(position);
            String title = String.format("%s 發送推播", DateUtil.formatDate(obj.optString("sms_factsnd"), false, "8"));
            String rawData = obj.optString("rawdata");
            String readTime = obj.optString("read_time");

            // Relation labels are set on every bind, whatever parent type the item has.
            vh.fatherRelation.setText(GlobalConfig.getInstance().parentTypeToCode("1"));
            vh.motherRelation.setText(GlobalConfig.getInstance().parentTypeToCode("2"));

            try {
                JSONObject rawObj = new JSONObject(rawData);
                String politenessTitle = rawObj.optString("history_name");
                String parentType = rawObj.optString("parlibno");
                // Both parent rows are hidden first so a recycled holder does not keep the
                // previous item's parent. A parlibno other than "1" or "2" shows neither row.
                vh.fatherLayout.setVisibility(View.GONE);
                vh.motherLayout.setVisibility(View.GONE);
                if (parentType.equals("1")) {
                    vh.fatherLayout.setVisibility(View.VISIBLE);
                    vh.fatherName.setText(politenessTitle);
                    // An empty read_time marks the notice as unread.
                    if (readTime.isEmpty()) {
                        vh.fatherStatus.setText("未讀");
                        vh.fatherStatus.setTextColor(Color.parseColor("#888888"));
                    } else {
                        vh.fatherStatus.setText("已讀");
                        vh.fatherStatus.setTextColor(Color.parseColor("#4a8343"));
                    }
                } else if (parentType.equals("2")) {
                    vh.motherLayout.setVisibility(View.VISIBLE);
                    vh.motherName.setText(politenessTitle);
                    if (readTime.isEmpty()) {
                        vh.motherStatus.setText("未讀");
                        vh.motherStatus.setTextColor(Color.parseColor("#888888"));
                    } else {
                        vh.motherStatus.setText("已讀");
                        vh.motherStatus.setTextColor(Color.parseColor("#4a8343"));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Set outside the try, so the time line shows even when rawdata fails to parse.
            vh.timeText.setText(title);

        }

        @Override
        public int getItemCount() {
            return getSmsList(AbsentMainActivity.this).size();
        }

        class PushHistoryViewHolder extends RecyclerView.ViewHolder {

            AlleTextView timeText;
            AlleTextView fatherName;
            AlleTextView fatherStatus;
            AlleTextView motherName;
            AlleTextView motherStatus;
            LinearLayout fatherLayout;
            LinearLayout motherLayout;
            AlleTextView fatherRelation;
            AlleTextView motherRelation;

            PushHistoryViewHolder(View itemView) {
                super(itemView);
                timeText = itemView.findViewById(R.id.timeText);
                fatherName = itemView.findViewById(R.id.fnameText);
                fatherStatus = itemView.findViewById(R.id.fstatusText);

                motherName = itemView.findViewById(R.id.mnameText);
                motherStatus = itemView.findViewById(R.id.mstatusText);
                fatherLayout = itemView.findViewById(R.id.flayout);
                motherLayout = itemView.findViewById(R.id.mlayout);

                fatherRelation = itemView.findViewById(R.id.frelation);
                motherRelation = itemView.findViewById(R.id.mrelation);
            }
        }
    }


    /**
     * Replaces leaveRecords and tags each row with itemtype "nablsn_stat" before the counts
     * refresh.
     */
    public void loadStatistics(JSONArray data, JSONObject para) throws JSONException {
        leaveRecords = new ArrayList();
        for (int j = 0; j < data.length(); j++) {
            JSONObject obj = data.getJSONObject(j);
            obj.put("itemtype", "nablsn_stat");
            leaveRecords.add(obj);
        }
        refreshCounts();
    }

    /**
     * Replaces absenceRecords, then rebuilds the display list so the new headers show.
     */
    public void loadHeaders(JSONArray data) throws JSONException {
        absenceRecords = new ArrayList();
        for (int i = 0; i < data.length(); i++) {
            JSONObject obj = data.getJSONObject(i);
            absenceRecords.add(obj);
        }
        refreshDisplayList();
    }

    /**
     * Rebuilds the list from scratch in a fixed order: header rows, then the filtered leave
     * records, then earlyRecords. Header objects are the stored records themselves, so "isHeader"
     * is written into absenceRecords too.
     */
    public void refreshDisplayList() throws JSONException {
        displayList = new ArrayList();
        // rollcallType "4" shows headers without asking AccountManager, but headerEnabled must be
        // "1" in both cases.
        if (headerEnabled.equals("1") && (rollcallType.equals("4") || AccountManager.getInstance(this).isHeaderAllowed())) {
            if (absenceRecords.size() > 0) {
                for (int i = 0; i < absenceRecords.size(); i++) {
                    JSONObject obj = (JSONObject) absenceRecords.get(i);
                    obj.put("isHeader", true);
                    displayList.add(obj);
                }
            } else {
                // With no header records, one placeholder header is still shown, dated with
                // randomId. It carries classid only when classMode is "0".
                JSONObject obj = new JSONObject();
                obj.put("isHeader", true);
                obj.put("date", randomId);
                if (classMode.equals("0")) {
                    obj.put("classid", classId);
                }
                displayList.add(obj);
            }
        }
        // Records without an absorder follow nullOrderFilter, the others follow absentFlag
        for (int i = 0; i < leaveRecords.size(); i++) {
            JSONObject tmpObj = (JSONObject) leaveRecords.get(i);
            // null only when the key is absent. A present but non-numeric absorder gives optInt's
            // 0, so that record follows absentFlag, not nullOrderFilter.
            Integer absOrder = tmpObj.has("absorder") ? tmpObj.optInt("absorder") : null;
            if (absOrder == null) {
                if (nullOrderFilter.equals("1"))
                    displayList.add(tmpObj);
            } else {
                if (absentFlag.equals("1"))
                    displayList.add(tmpObj);
            }
        }
        for (int i = 0; i < earlyRecords.size(); i++) {
            JSONObject tmpObj = (JSONObject) earlyRecords.get(i);
            displayList.add(tmpObj);
        }
        // The count text shows only when nothing at all is listed.
        if (displayList.size() < 1) {
            countText.setVisibility(View.VISIBLE);
        } else {
            countText.setVisibility(View.GONE);
        }
        rollcallAdapter.notifyDataSetChanged();
    }

    public void setupTabs() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.n();
        Fragment fr = fm.j0(R.id.switchTabLayout);
        // Fills selectedItems before the tab strings are built from it.
        collectSelections();

        String[] tabs = new String[selectedItems.size()];
        for (int i = 0; i < selectedItems.size(); i++) {
            JSONObject item = (JSONObject) selectedItems.get(i);
            tabs[i] = item.toString();
        }
        // All selections are still passed as tabs; only the count argument is capped. With 7
        // selections, 7 tab strings go in with length 5.
        int length = tabs.length;
        if (length >= 5) {
            length = 5;
        }
        TabFragment newTM = TabFragment.newInstance(
                tabs,
                doneCount,
                length,
                13);
        tabFragment = newTM;
        // The branch depends on whether switchTabLayout already holds a fragment.
        if (fr == null) {
            ft.c(R.id.switchTabLayout, newTM);
            ft.j();
        } else {
            ft.r(R.id.switchTabLayout, newTM);
            ft.j();
        }
    }
}
