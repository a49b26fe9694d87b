/*
 * Shows the bid records for one commodity of a points activity and lets the user close its
 * bidding. onCreate sets the layout and calls setupContent, which reads the activity and commodity
 * JSON from the Intent extras "data" and "object", binds the views, wires the end-bid button and
 * sends a getBidRecordList request. Both requests go through ApiRequest2 with this activity as
 * callback, and onApiResult dispatches on the API name. Bid records fill the inner BidListAdapter
 * or show the no-data view, while an endBid reply either toasts its msg or closes the screen. One
 * shared ProgressDialog is shown before each request and dismissed in either callback.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import callback.ApiCallback2;

import request.ApiRequest2;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.AppLog;
import app.core.GlobalConfig;

import data.StudentRepository;

import model.StudentInfo;

import base.BaseActivity;

import account.AccountManager;
import data.ClassNameLookup;
import util.DateUtil;
import model.UserProfile;
import model.AbsentPresenter;

public class IpointBidListActivity
        extends BaseActivity
        implements ApiCallback2 {

    /**
     * Simple class name used as the log tag: for a.b.IpointBidListActivity, lastIndexOf(".") + 1
     * points just past the final dot, leaving IpointBidListActivity.
     */
    private final String TAG = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    private GlobalConfig session;
    private UserProfile userProfile;
    /**
     * Activity JSON from the "data" extra; only its activity_name is read, as the title text.
     */
    private JSONObject activityData;
    /**
     * Commodity JSON from the "object" extra; its status, activity_uuid and uuid drive the end-bid
     * button and both request bodies.
     */
    private JSONObject commodityData;

    /**
     * Shared by both requests: shown when each one starts and dismissed in onApiFinished or
     * onApiResult.
     */
    private ProgressDialog progressDialog;

    private RecyclerView recyclerView;
    private AlleTextView noDataView;
    private LinearLayout endBidButton;
    private BidListAdapter adapter;

    private void closeActivity() {
        finish();
    }

    private void onNavBackClick(View v) {
        closeActivity();
    }

    // ==================== 資料解析 ====================
    private void parseIntentData() {
        // A missing or blank extra becomes an empty JSONObject, so later optString calls return an
        // empty string instead of throwing; malformed JSON is only printed.
        Intent intent = getIntent();
        String strData = intent.getStringExtra("data");
        String strObject = intent.getStringExtra("object");
        try {
            if (StringUtil.isBlank(strData)) {
                activityData = new JSONObject();
            }
            else {
                activityData = new JSONObject(strData);
            }
            if (StringUtil.isBlank(strObject)) {
                commodityData = new JSONObject();
            }
            else {
                commodityData = new JSONObject(strObject);
            }

        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Order matters here: parseIntentData must fill commodityData before the status check and the
     * request, and bindViews must run before setListeners and the adapter setup touch the views.
     */
    private void setupContent() {
        session = GlobalConfig.getInstance();
        userProfile = AccountManager.getInstance(this).getUserProfile();
        progressDialog = new ProgressDialog(this);

        parseIntentData();

        // 綁定 View
        bindViews();

        setListeners();

        // 結標按鈕 UI
        String status = commodityData.optString("status");
        // Status "1" marks a commodity whose bidding is already closed; the button's first child
        // is greyed and relabelled, and the click listener checks the same value so no second
        // endBid is sent.
        if ("1".equals(status)) {
            endBidButton.getChildAt(0).setBackgroundColor(Color.GRAY);
            ((AlleTextView) endBidButton.getChildAt(0)).setText("已結標");
        }

        // Starts with an empty list so getItemCount is 0 until the bid records arrive and
        // updateItems swaps in the real list.
        adapter = new BidListAdapter(this, new ArrayList<>());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        requestBidRecords(commodityData);
    }

    private void bindViews() {
        recyclerView = this.findViewById(R.id.recyclerView);
        noDataView = this.findViewById(R.id.noData);
        endBidButton = this.findViewById(R.id.btn_endBid);
    }

    private void setListeners() {
        endBidButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The status is read at click time; any value other than "1", including the empty
                // string from missing data, sends the endBid request.
                if (!"1".equals(commodityData.optString("status"))) {
                     callEndBid();
                }
            }
        });
    }

    /**
     * Posts method endBid with the commodity's activity_uuid and its own uuid as commodity_uuid to
     * the exch/update service; the reply comes back to onApiResult under the name "endBid".
     */
    private void callEndBid() {
        progressDialog.setMessage(this.getString(R.string.loading));
        progressDialog.show();

        try {
            JSONObject para = new JSONObject();
            para.put("method", "endBid");
            para.put("activity_uuid", commodityData.optString("activity_uuid"));
            para.put("commodity_uuid", commodityData.optString("uuid"));
            String targetUrl = "web-ipoint/service/oauth_data/exch/update";
            String apiName = "endBid";

            ApiRequest2 apiRequest = new ApiRequest2(this);
            apiRequest.execute(apiName,
                    session.getTargetUrlBase(),
                    targetUrl,
                    para,
                    session.getAccessToken());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same request shape as callEndBid but with method getBidRecordList against the exch/select
     * service; son is the commodity JSON, whose uuid becomes commodity_uuid.
     */
    private void requestBidRecords(JSONObject son) {
        progressDialog.setMessage(this.getString(R.string.loading));
        progressDialog.show();

        try {
            JSONObject para = new JSONObject();
            para.put("method", "getBidRecordList");
            para.put("activity_uuid", son.optString("activity_uuid"));
            para.put("commodity_uuid", son.optString("uuid"));
            String targetUrl = "web-ipoint/service/oauth_data/exch/select";
            String apiName = "getBidRecordList";

            ApiRequest2 apiRequest = new ApiRequest2(this);
            apiRequest.execute(apiName,
                    session.getTargetUrlBase(),
                    targetUrl,
                    para,
                    session.getAccessToken());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Callback path that carries no result array: it only logs and hides the progress dialog,
     * leaving the list and views untouched.
     */
    @Override
    public void onApiFinished(String apiName, String returnCode, JSONObject extraInfo) {
        AppLog.log(TAG, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + extraInfo);
        progressDialog.dismiss();
    }

    @Override
    protected void setupTitleBar() {
        // Builds a white back chevron that closes this screen, with the activity name as the
        // title.
        NavigationBar navigationBar = NavigationBar.createDefault();
        navigationBar.addLeftView(
                NavigationBar.createImageView(
                        this,
                        R.drawable.icon_chevron_left,
                        null,
                        null,
                        0xFFFFFFFF,
                        v -> onNavBackClick(v)
                )
        );

        // 設定標題文字
        navigationBar.setTitleText(activityData.optString("activity_name"));

        androidx.fragment.app.FragmentManager fragmentManager = getSupportFragmentManager();
        androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // Adds the bar the first time and replaces whatever fragment sits in modeltopLayout
        // afterwards, so repeated calls keep a single title bar.
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            fragmentTransaction.add(R.id.modeltopLayout, navigationBar);
            fragmentTransaction.commit();
        }
        else {
            fragmentTransaction.replace(R.id.modeltopLayout, navigationBar);
            fragmentTransaction.commit();
        }
    }
    @Override
    public void onApiResult(String apiName, String returnCode, JSONObject para, JSONArray extra) {
        AppLog.log(TAG, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + extra + " extra = " + para);

        progressDialog.dismiss();

        // Dispatches on the name passed to ApiRequest2.execute; any other name only logs and
        // dismisses the dialog.
        switch (apiName) {
            case "getBidRecordList": {
                // extra holds the bid records; a non-empty array swaps the no-data view for the
                // list, e.g. three objects become a three-item list handed to updateItems.
                if (extra.length() > 0) {
                    recyclerView.setVisibility(View.VISIBLE);
                    noDataView.setVisibility(View.GONE);

                    // 手動將 JSONArray 轉換為 List
                    List<JSONObject> dataList = new ArrayList<>();
                    for (int i = 0; i < extra.length(); i++) {
                        // 從 JSONArray 中獲取每個物件並新增到 List
                        dataList.add(extra.optJSONObject(i));
                    }
                    // 將已解析的 List 傳遞給 Adapter 進行更新
                    adapter.updateItems(dataList);
                }
                else {
                    recyclerView.setVisibility(View.GONE);
                    noDataView.setVisibility(View.VISIBLE);
                }
                break;
            }
            case "endBid": {
                // A non-null msg in para is shown as a toast and the screen stays open; with no
                // msg the end bid is taken as done and the activity finishes.
                if ( !para.isNull("msg")) {
                    Toast.makeText(this, para.optString("msg"), Toast.LENGTH_SHORT).show();
                }
                else {
                    finish();
                }
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ipoint_bid_list);

        // Registers this activity with the shared GlobalConfig before any content is set up.
        GlobalConfig.getInstance().addActivity(this);
        setupContent();
    }

    /**
     * Inner, non-static adapter so onBindViewHolder can pass the enclosing activity to
     * StudentRepository and ClassNameLookup; each item is a raw JSONObject for one bid record.
     */
    public class BidListAdapter  extends RecyclerView.Adapter{

        private final LayoutInflater inflater;

        private List items;

        // 建構子：接收一個 Context 和初始資料列表
        public BidListAdapter(Context context, List initialItems) {
            this.inflater = LayoutInflater.from(context);
            this.items = initialItems;
        }

        // 更新資料
        public void updateItems(List newItems) {
            // Keeps the given list itself, then redraws every row.
            this.items = newItems;
            notifyDataSetChanged(); // 通知 Adapter 資料已更新
        }


        /* ViewHolder：持有項目中的各個視圖 */
        class BidViewHolder extends RecyclerView.ViewHolder {
            AlleTextView pointView;
            AlleTextView nameView;
            AlleTextView dateView;

            BidViewHolder(@NonNull View itemView) {
                super(itemView);
                pointView = itemView.findViewById(R.id.tv_point);
                nameView = itemView.findViewById(R.id.tv_name);
                dateView = itemView.findViewById(R.id.tv_date);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            JSONObject obj = (JSONObject) items.get(position);
            BidViewHolder vh = (BidViewHolder) holder;
            // Rows are recycled, so every text is cleared first; a bind that throws part-way then
            // leaves blanks instead of an earlier row's data.
            vh.nameView.setText("");
            vh.pointView.setText("");
            vh.dateView.setText("");
            try {
                String exchange_date = obj.optString("exchange_date");
                String exchange_idno = obj.optString("exchange_idno");
                // optInt yields 0 when bid_point is missing or not convertible to a number.
                int bid_point = obj.optInt("bid_point");

                // The bidder's exchange_idno selects the student whose class, seat and number make
                // up the display name.
                StudentInfo studentInfo = StudentRepository.getInstance(IpointBidListActivity.this)
                        .findStudent(exchange_idno);

                String classcode = studentInfo.getClassCode();
                String schoolyear = studentInfo.getSchoolYear();
                String seatNo = studentInfo.getSeatNo();
                String studentNo = studentInfo.getStudentNo();

                ClassNameLookup classNameLookup = ClassNameLookup.getInstance(IpointBidListActivity.this);
                // The lookup key is school year followed by class code, e.g. "112" and "301" give
                // "112301".
                AbsentPresenter absentPresenter = classNameLookup.lookup(schoolyear.concat(classcode));

                if (absentPresenter != null) {
                    String className = absentPresenter.getClassName();
                    String displayName = String.format("%s %s號", className, seatNo);

                    // Only the character at position 1 is masked: "112233" becomes "1O2233". A
                    // student number shorter than 2 characters throws here.
                    vh.nameView.setText(displayName + studentNo.substring(0, 1) + "O" + studentNo.substring(2));
                }
                else {
                    // Without a class-name match the raw year and class code are shown instead,
                    // e.g. "112年301班 5號 1O2233".
                    vh.nameView.setText(String.format("%s年%s班 %s號 %s", schoolyear, classcode, seatNo, studentNo.substring(0, 1) + "O" + studentNo.substring(2)));
                }

                vh.pointView.setText(String.valueOf(bid_point));
                // exchange_date needs at least 12 characters; only the first 12 go to formatDate.
                // Any exception in this block is only logged, and views not yet set stay empty.
                vh.dateView.setText(DateUtil.formatDate(exchange_date.substring(0, 12)));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches the row itself, while parent
            // still supplies the layout params.
            View view = inflater.inflate(R.layout.item_ipoint_bid_new, parent, false);
            return new BidViewHolder(view);
        }
    }
}
