/*
 * Lists after-school authorization applications that wait for the signed-in reviewer, and lets the
 * reviewer pass or reject each one. onCreate inflates the binding, and initData then stores the
 * session, builds the navigation bar and requests the pending list. normalizePendingList turns the
 * server rows into objects keyed uuid, centerName, applicantName, phone and applyTime, and
 * bindReviewItem reads those keys. Pass and reject clicks are checked against
 * session.isActionBlocked and confirmed in a dialog before a POST is sent. A successful POST
 * removes the row by uuid and refreshes the count text, while every failure shows the server's
 * message in a dialog.
 */
package tw.com.gartavan.app.scss12.schapp.models.hmbook.after_school;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;

import dialog.RejectDialog;

import model.ChatManager;

import databinding.ActivityBinding;

import base.BaseActivity;

import widget.DialogBuilder;
import widget.ShapeBuilder;

import adapter.ChatListAdapter;
import adapter.ChatViewHolder;

import util.DateUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import network.ApiRequest;

import app.AppContext;

import config.ApiConfig;

import app.core.AppLog;
import core.AppSession;

public class AfterSchoolReviewListActivity extends BaseActivity {

    /**
     * Holds the simple class name of the runtime class, which tags every log line. For example,
     * "a.b.AfterSchoolReviewListActivity" becomes "AfterSchoolReviewListActivity", because
     * everything up to and including the last dot is cut off.
     */
    private final String logTag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private AppSession session;

    private ChatManager accountManager;
    private ActivityBinding binding;

    private ChatListAdapter reviewAdapter;

    /**
     * Null or empty input gives "". Otherwise every non-digit is stripped first, so separators
     * such as dashes, spaces and colons vanish. At least 8 remaining digits are formatted by
     * DateUtil as "yyyy/MM/dd HH:mm". With fewer digits the raw text is shown unchanged.
     */
    private String formatApplyTime(String raw) {
        if (raw == null || raw.isEmpty()) return "";
        String digits = raw.replaceAll("\\D", "");
        if (digits.length() >= 8) {
            return DateUtil.format(digits, "yyyy/MM/dd HH:mm");
        }
        return raw;
    }

    /**
     * The session must be assigned before loadPendingList runs, because the request reads the
     * server URL and token from it.
     */
    private void initData() {
        session = AppSession.current();
        accountManager = AppContext.getInstance().getChatManager();
        setupNavigationBar();
        loadPendingList();
    }

    // region Actions / Handlers

    private void onApproveClick(JSONObject item, View view) {
        approve(item);
    }

    /**
     * Receives the memo typed into RejectDialog, which becomes the "memo" field of the reject
     * request body.
     */
    private void onRejectConfirm(JSONObject item, String memo) {
        reject(item, memo);
    }

    private void onBackClick(View v) {
        finish();
    }

    private void onPassClick(JSONObject item, View view) {
        // While the session reports a blocked action, a pass click does nothing: no dialog opens
        // and no request is sent. Reject clicks follow the same rule.
        if (session.isActionBlocked()) return;
        showApproveDialog(item);
    }

    private void onRejectClick(JSONObject item, View view) {
        if (session.isActionBlocked()) return;
        showRejectDialog(item);
    }

    /**
     * Renames server fields to the keys the rest of this class reads, for example recommend_uuid
     * to uuid and sight_name to centerName. optString turns missing fields into "", and entries
     * that are not objects are skipped. Null input gives an empty array. An exception part-way
     * through is logged, and the items built so far are still returned.
     */
    private JSONArray normalizePendingList(JSONArray rawArray) {
        JSONArray out = new JSONArray();
        if (rawArray == null) return out;
        try {
            for (int i = 0; i < rawArray.length(); i++) {
                JSONObject raw = rawArray.optJSONObject(i);
                if (raw == null) continue;

                JSONObject item = new JSONObject();
                item.put("uuid", raw.optString("recommend_uuid"));
                item.put("centerName", raw.optString("sight_name"));
                item.put("applicantName", raw.optString("apply_name"));
                item.put("phone", raw.optString("apply_mobile"));
                item.put("applyTime", raw.optString("apply_time"));
                out.put(item);
            }
        } catch (Exception e) {
            AppLog.exception(logTag, "normalizePendingList error", e);
        }
        return out;
    }

    // endregion

    private void showApproveDialog(JSONObject item) {
        // The message names the row's centerName. The cancel button has no handler, so closing the
        // dialog leaves the item untouched.
        DialogBuilder.create(this).setMessage(String.format("確定通過「%s」的授權申請？", item.optString("centerName")))
                .setPositiveButton("確定", view -> onApproveClick(item, view)).setNegativeButton("取消", null).show();
    }

    private void showRejectDialog(JSONObject item) {
        String centerName = item.optString("centerName");
        String applicantName = item.optString("applicantName");

        // The dialog is given both names to show, plus a callback that receives the memo on
        // confirm.
        new RejectDialog(this, centerName, applicantName, (memo) -> onRejectConfirm(item, memo)).show();
    }

    /**
     * Finds the first adapter item whose uuid matches, removes it, and pushes the list back
     * through setItems. The count then becomes the new size, for example 5 rows drop to 4. If
     * nothing matches, the list is still pushed back and the count is recomputed unchanged. If the
     * list was never built, the method returns at once.
     */
    private void removeReviewItem(JSONObject item) {
        try {
            if (reviewAdapter == null) return;

            String uuid = item.optString("uuid");
            List<JSONObject> list = reviewAdapter.getItems();
            for (int i = 0; i < list.size(); i++) {
                // The comparison can't fail on null here, because optString returns a string for a
                // missing key.
                if (uuid.equals(list.get(i).optString("uuid"))) {
                    list.remove(i);
                    break;
                }
            }
            reviewAdapter.setItems(list);
            updatePendingCount(list.size());
        } catch (Exception e) {
            AppLog.exception(logTag, "removeReviewItem error", e);
        }
    }

    private void updatePendingCount(int count) {
        binding.pendingCountText.setText(String.format("共 %d 筆待您審核", count));
    }

    private void setupNavigationBar() {
        NavigationBar navBar = NavigationBar.newInstance();
        navBar.setBarColor("#0A6E87");
        navBar.setLeftButton(NavigationBar.createButton(this, R.drawable.icon_chevron_left, null, null, -1, this::onBackClick));
        navBar.setTitleText("授權審核");

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction manager_hmbookList = manager.beginTransaction();
        // The fragment is added when the container is empty and replaced otherwise, so repeated
        // setup leaves exactly one navigation bar in modeltopLayout.
        if (manager.findFragmentById(R.id.modeltopLayout) == null) {
            manager_hmbookList.add(R.id.modeltopLayout, navBar);
        } else {
            manager_hmbookList.replace(R.id.modeltopLayout, navBar);
        }
        manager_hmbookList.commit();
    }

    private void setupRecyclerView(JSONArray originalData) {
        try {
            // The count is taken from the data before the adapter is built, so an empty array
            // shows 0 pending items.
            updatePendingCount(originalData.length());
            binding.reviewList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

            // Every call creates a new adapter with this row layout, which drops any previous
            // list.
            reviewAdapter = new ChatListAdapter(this, R.layout.item_after_school_review, this::bindReviewItem);
            binding.reviewList.setAdapter(reviewAdapter);
            reviewAdapter.setJsonItems(originalData);
        } catch (Exception e) {
            AppLog.exception(logTag, "setRecyclerView error", e);
        }
    }

    /**
     * Each row gets its card and button shapes, its four text values, and click listeners that
     * capture this row's item. Pass and reject therefore always act on the object bound at that
     * position.
     */
    private void bindReviewItem(ChatViewHolder holder, JSONObject item, int position) {
        try {
            View reviewCard = holder.getView(R.id.reviewCard);
            AlleTextView afterSchoolNameText = (AlleTextView) holder.getView(R.id.afterSchoolNameText);
            AlleTextView applicantValueText = (AlleTextView) holder.getView(R.id.applicantValueText);
            AlleTextView phoneValueText = (AlleTextView) holder.getView(R.id.phoneValueText);
            AlleTextView applyTimeValueText = (AlleTextView) holder.getView(R.id.applyTimeValueText);
            AlleTextView rejectBtn = (AlleTextView) holder.getView(R.id.rejectBtn);
            AlleTextView passBtn = (AlleTextView) holder.getView(R.id.passBtn);

            ShapeBuilder.of(this).fillColor("#FFFFFF")
                    .cornerRadius(16).stroke(1, "#E7ECED")
                    .applyTo(reviewCard);

            ShapeBuilder.of(this).fillColor("#FFFFFF")
                    .cornerRadius(11).stroke(1.5f, "#E0C2BD")
                    .applyTo(rejectBtn);

            ShapeBuilder.of(this).fillColor("#0A6E87")
                    .cornerRadius(11)
                    .applyTo(passBtn);

            String centerName = item.optString("centerName");
            String applicantName = item.optString("applicantName");
            String phone = item.optString("phone");
            String applyTime = formatApplyTime(item.optString("applyTime"));

            afterSchoolNameText.setText(centerName);
            applicantValueText.setText(applicantName);
            phoneValueText.setText(phone);
            applyTimeValueText.setText(applyTime);

            // The listeners are set again on every bind, so a recycled view never keeps the
            // previous row's item.
            passBtn.setOnClickListener(v -> onPassClick(item, v));
            rejectBtn.setOnClickListener(v -> onRejectClick(item, v));
        } catch (Exception e) {
            AppLog.exception(logTag, "setReviewItemVisit error", e);
        }
    }

    private void showMessage(String message) {
        DialogBuilder.create(this).setMessage(message).setPositiveButton("確定", null).show();
    }

    // begin: API calls
    private void loadPendingList() {
        try {
            // A GET request signed with the session token, built on the session's server URL and
            // the configured base path.
            new ApiRequest(session.getServerUrl(), String.format("%s/afterSchoolAuth/r/getPendingList", ApiConfig.getBaseUrl()))
                    .setToken(session.getToken()).send("GET", new ApiRequest.ApiCallback() {
                        @Override
                        public void onSuccess(JSONArray arr, JSONObject ext) {
                            AppLog.debug(
                                    logTag,
                                    String.format("getPendingList = %s", arr.toString()));
                            // The raw array is logged in full and then normalized before it fills
                            // the list.
                            setupRecyclerView(normalizePendingList(arr));
                        }

                        @Override
                        public void onFailure(String s) {
                            AppLog.error(logTag, String.format("getPendingList fail = %s", s));
                            // On failure an empty list is built first, which resets the count to
                            // 0, and then the error message is shown.
                            setupRecyclerView(new JSONArray());
                            showMessage(s);
                        }
                    });
        } catch (Exception e) {
            AppLog.exception(logTag, "webapi_getReviewList error", e);
        }
    }

    /**
     * Only the uuid is posted. On success the row is removed before the confirmation dialog opens,
     * so the list is already updated behind it.
     */
    private void approve(JSONObject item) {
        try {
            JSONObject body = new JSONObject();
            body.put("uuid", item.optString("uuid"));
            new ApiRequest(session.getServerUrl(), String.format("%s/afterSchoolAuth/u/approve", ApiConfig.getBaseUrl()))
                    .setBody(body)
                    .setToken(session.getToken()).send("POST", new ApiRequest.ApiCallback() {
                        @Override
                        public void onSuccess(JSONArray arr, JSONObject ext) {
                            AppLog.debug(logTag, "pass success");
                            removeReviewItem(item);
                            DialogBuilder.create(AfterSchoolReviewListActivity.this).setMessage("已通過審核").setPositiveButton("確定", null).show();
                        }

                        @Override
                        public void onFailure(String s) {
                            AppLog.error(logTag, String.format("pass fail = %s", s));
                            showMessage(s);
                        }
                    });
        } catch (Exception e) {
            AppLog.exception(logTag, "webapi_pass error", e);
        }
    }

    /**
     * The reject body carries the uuid and the memo from RejectDialog. Success removes the row in
     * the same way approve does.
     */
    private void reject(JSONObject item, String memo) {
        try {
            JSONObject body = new JSONObject();
            body.put("uuid", item.optString("uuid"));
            body.put("memo", memo);

            new ApiRequest(
                    session.getServerUrl(),
                    String.format("%s/afterSchoolAuth/u/reject", ApiConfig.getBaseUrl()))
                    .setBody(body)
                    .setToken(session.getToken())
                    .send("POST", new ApiRequest.ApiCallback() {
                        @Override
                        public void onSuccess(JSONArray arr, JSONObject ext) {
                            AppLog.debug(logTag, "reject success");
                            removeReviewItem(item);
                            DialogBuilder.create(AfterSchoolReviewListActivity.this).setMessage("已退回申請").setPositiveButton("確定", null).show();
                        }

                        @Override
                        public void onFailure(String s) {
                            AppLog.error(logTag, String.format("reject fail = %s", s));
                            showMessage(s);
                        }
                    });
        } catch (Exception e) {
            AppLog.exception(logTag, "webapi_reject error", e);
        }
    }

    // end

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The binding must be inflated and set as the content view before initData runs, because
        // updatePendingCount and setupRecyclerView write into its views.
        binding = ActivityBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        initData();
    }
}
