/*
 * Fetches a list of early-warning records from SecurityApi, reshapes each raw record into a flat
 * display JSONObject, and shows them as cards in a RecyclerView. loadWarnings calls parseWarnings,
 * which rebuilds the shared items list and hands it to the adapter. The adapter then calls
 * bindItem for each row, which splits into text, tag, condition-row and personnel-toggle binders.
 * Each of these chooses its layout from the mode field. The per-row expand state lives inside the
 * item JSON itself, so a rebind always reflects it. Marking a record read posts to the server and,
 * on success, reloads the whole list.
 */
package tw.com.gartavan.app.scss12.schapp.models.c_security;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import base.BaseActivity;

import widget.ShapeBuilder;
import widget.DialogBuilder;

import adapter.ChatViewHolder;
import adapter.ChatListAdapter;

import model.ChatManager;

import util.DateUtil;

import network.ApiRequest;

import app.AppContext;

import app.core.AppLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.pub.SchTabLayout;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import yh.SecurityApi;

/**
 * Screen that lists early-warning records and lets the user expand the read list, open related
 * cases and confirm reading.
 */
public class CSecurityMainActivity extends BaseActivity {

    /**
     * Selects which of two card layouts and parse shapes are used; every binder and parseWarnings
     * branch on it.
     */
    public enum ListMode { schoolSecurity, earlyWarning }

    /**
     * Supplies the current teacher id, which parseWarnings uses to pick the user's own entry out
     * of each record's notify list.
     */
    private ChatManager account;
    private ProgressDialog progressDialog;

    private SchTabLayout tabLayout;
    private RecyclerView recyclerView;
    private AlleTextView noDataView;

    private ChatListAdapter adapter;
    private NavigationBar navigationBar;

    /**
     * Display rows built by parseWarnings; the list is cleared and refilled on every load, then
     * passed to the adapter.
     */
    private List<JSONObject> items = new ArrayList<>();
    /**
     * Read by parseWarnings and all binders, so records parsed in one mode must be bound in the
     * same mode.
     */
    private ListMode mode = ListMode.earlyWarning;

    /**
     * Picks the navigation title: 0 gives the first title string, any other value the second.
     */
    private int titleIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_csecurity_main);
        initialize();
    }

    /**
     * The order matters: the views must exist before the adapter is attached, and the adapter must
     * exist before loadWarnings, because parseWarnings calls adapter.setItems.
     */
    private void initialize() {
        account = AppContext.getInstance().getChatManager();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));

        initViews();
        setupNavigationBar();
        setupRecyclerView();
        loadWarnings();
    }

    private void initViews() {
        tabLayout = findViewById(R.id.layout_tab);
        recyclerView = findViewById(R.id.recyclerView);
        noDataView = findViewById(R.id.tv_no_data);
        // The empty-state view stays hidden until parseWarnings finds no results.
        noDataView.setVisibility(View.GONE);
    }

    private void setupNavigationBar() {
        navigationBar = NavigationBar.newInstance();

        ImageView btnClose = NavigationBar.createImageButton(this, R.drawable.icon_chevron_left, null, null, Color.WHITE,
                this::closePage);
        navigationBar.setLeftButton(btnClose);

        // The title is chosen once here and is not updated later.
        String title = titleIndex == 0
                ? "校安通知"
                : "預警通知";
        navigationBar.setTitle(title);

        // The NavigationBar fragment replaces whatever occupies the frame container, so calling
        // this again swaps the bar rather than stacking a second one.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.frame_navigation_bar, navigationBar);
        ft.commit();
    }

    private void setupRecyclerView() {
        // The adapter is given bindItem as its row binder, so every row on screen is filled by the
        // methods below.
        adapter = new ChatListAdapter(this, R.layout.item_c_security_main, this::bindItem);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Because holders are recycled, each sub-binder must set every view it touches on each call,
     * including the visibility it hides.
     */
    private void bindItem(ChatViewHolder holder, JSONObject item, int position) {
        bindItemText(holder, item);
        bindItemTag(holder, item);
        bindConditionRows(holder, item);
        bindPersonnelToggle(holder, item, position);
    }

    private void bindItemText(ChatViewHolder holder, JSONObject item) {
        TextView tvId = (AlleTextView) holder.getView(R.id.tv_id);
        TextView tvSchoolName = (AlleTextView) holder.getView(R.id.tv_school_name);
        TextView tvPushContent = (AlleTextView) holder.getView(R.id.tv_push_content);
        View tvViewContent = (AlleTextView) holder.getView(R.id.tv_view_content);

        tvId.setText(item.optString("id_text"));
        tvSchoolName.setText(item.optString("school_name"));
        tvPushContent.setText(item.optString("push_content"));
        // The view-content link only appears in schoolSecurity mode; its click passes the row's
        // case_no to the detail screen.
        tvViewContent.setVisibility(mode == ListMode.schoolSecurity ? View.VISIBLE : View.GONE);
        tvViewContent.setOnClickListener(v -> openDetail(item, v));
    }

    /**
     * Read state changes the tag colours only in schoolSecurity mode; in the other mode every tag
     * gets the unread-style colours regardless of is_read.
     */
    private void bindItemTag(ChatViewHolder holder, JSONObject item) {
        LinearLayout llIdTag = (LinearLayout) holder.getView(R.id.ll_id_tag);
        TextView tvId = (AlleTextView) holder.getView(R.id.tv_id);
        boolean isRead = item.optBoolean("is_read", false);
        ShapeBuilder builder = ShapeBuilder.of(this);

        if (mode == ListMode.schoolSecurity) {
            if (isRead) {
                tvId.setTextColor(Color.parseColor("#333333"));
                builder.radius(15.0f).fillColor("#E8E8E8").apply(llIdTag);
            } else {
                tvId.setTextColor(Color.parseColor("#2564BA"));
                builder.radius(15.0f).fillColor("#E8F5FC").apply(llIdTag);
            }
        } else {
            tvId.setTextColor(Color.parseColor("#2564BA"));
            builder.radius(15.0f).fillColor("#E8F5FC").apply(llIdTag);
        }
    }

    /**
     * Shows one set of label/value rows per mode and explicitly hides the other set, so a recycled
     * holder never keeps rows from a different mode.
     */
    private void bindConditionRows(ChatViewHolder holder, JSONObject item) {
        LinearLayout llReportCondition = (LinearLayout) holder.getView(R.id.ll_report_condition);
        AlleTextView tvReportConditionValue = (AlleTextView) holder.getView(R.id.tv_report_condition_value);

        LinearLayout llWarningCondition = (LinearLayout) holder.getView(R.id.ll_warning_condition);
        LinearLayout llWarningConditionValue = (LinearLayout) holder.getView(R.id.ll_warning_condition_value);

        LinearLayout llCaseReview = (LinearLayout) holder.getView(R.id.ll_case_review);
        AlleTextView tvCaseReviewValue = (AlleTextView) holder.getView(R.id.tv_case_review_value);

        LinearLayout llSchoolReportTime = (LinearLayout) holder.getView(R.id.ll_school_report_time);
        TextView tvSchoolReportTimeValue = (AlleTextView) holder.getView(R.id.tv_school_report_time_value);

        LinearLayout llWarningNotifyTime = (LinearLayout) holder.getView(R.id.ll_warning_notify_time);
        TextView tvWarningNotifyTimeValue = (AlleTextView) holder.getView(R.id.tv_warning_notify_time_value);

        LinearLayout llPushTime = (LinearLayout) holder.getView(R.id.ll_push_time);
        TextView tvPushTimeValue = (AlleTextView) holder.getView(R.id.tv_push_time_value);

        LinearLayout llReadTime = (LinearLayout) holder.getView(R.id.ll_read_time);
        AlleTextView tvReadTimeValue = (AlleTextView) holder.getView(R.id.tv_read_time_value);
        AlleTextView tvConfirmRead = (AlleTextView) holder.getView(R.id.tv_confirm_read);

        // schoolSecurity shows report conditions as inline links plus report and push times. The
        // other mode shows warning-condition rows, the notify time, case-review links and the
        // user's own read state.
        if (mode == ListMode.schoolSecurity) {
            llReportCondition.setVisibility(View.VISIBLE);
            bindConditionLinks(tvReportConditionValue, item.optJSONArray("conditions"), false);

            llWarningCondition.setVisibility(View.GONE);

            llSchoolReportTime.setVisibility(View.VISIBLE);
            tvSchoolReportTimeValue.setText(item.optString("notify_time"));

            llWarningNotifyTime.setVisibility(View.GONE);

            llPushTime.setVisibility(View.VISIBLE);
            tvPushTimeValue.setText(item.optString("push_time"));

            llCaseReview.setVisibility(View.GONE);
            llReadTime.setVisibility(View.GONE);
        } else {
            llReportCondition.setVisibility(View.GONE);
            llWarningCondition.setVisibility(View.VISIBLE);
            bindWarningConditions(llWarningConditionValue, item.optJSONArray("conditions"));

            llSchoolReportTime.setVisibility(View.GONE);

            llWarningNotifyTime.setVisibility(View.VISIBLE);
            tvWarningNotifyTimeValue.setText(item.optString("notify_time"));

            llPushTime.setVisibility(View.GONE);

            llCaseReview.setVisibility(View.VISIBLE);
            bindCaseReviewLinks(tvCaseReviewValue, item.optJSONArray("case_review_list"));

            llReadTime.setVisibility(View.VISIBLE);
            boolean userHasRead = item.optBoolean("user_has_read", false);
            // user_has_read comes from the current user's careNotifyPeos entry. If it is false,
            // the confirm button replaces the read time.
            if (userHasRead) {
                tvReadTimeValue.setVisibility(View.VISIBLE);
                tvConfirmRead.setVisibility(View.GONE);
                tvReadTimeValue.setText(item.optString("user_read_time"));
            } else {
                tvReadTimeValue.setVisibility(View.GONE);
                tvConfirmRead.setVisibility(View.VISIBLE);
            }
        }

        // The confirm button's shape and click handler are set on every bind, even when the button
        // is hidden, so the listener always captures this row's item.
        ShapeBuilder.of(this)
                .fillColor("#4F9B49")
                .cornerRadii(0f, 0f, 8f, 8f)
                .radius(5.0f)
                .apply(tvConfirmRead);
        tvConfirmRead.setOnClickListener(v -> markAsRead(item, v));
    }

    /**
     * Expand state is kept as an "isExpanded" flag in the item JSON, not in the holder. Scrolling
     * a row away and back therefore keeps it open, while a reload, which rebuilds items, closes
     * every row.
     */
    private void bindPersonnelToggle(ChatViewHolder holder, JSONObject item, int position) {
        AlleTextView tvQueryList = (AlleTextView) holder.getView(R.id.tv_query_read_list);

        View viewDivider = holder.getView(R.id.view_divider);
        LinearLayout llRelatedPersonnel = (LinearLayout) holder.getView(R.id.ll_related_personnel);
        LinearLayout llPersonnelList = (LinearLayout) holder.getView(R.id.ll_personnel_list);

        boolean isExpanded = item.optBoolean("isExpanded", false);
        viewDivider.setVisibility(isExpanded ? View.VISIBLE : View.GONE);
        llRelatedPersonnel.setVisibility(isExpanded ? View.VISIBLE : View.GONE);
        tvQueryList.setText(isExpanded ? "收合讀取列表" : "查詢讀取列表");

        // The captured isExpanded is the value at bind time. togglePersonnel stores its negation
        // and rebinds the row, so the next bind captures the new value.
        tvQueryList.setOnClickListener(v -> togglePersonnel(item, isExpanded, position, v));

        // The personnel rows are only inflated while the row is expanded; collapsed rows skip that
        // work.
        if (isExpanded) {
            bindPersonnelList(llPersonnelList, item.optJSONArray("personnel_list"));
        }
    }

    private void openDetail(JSONObject item, View view) {
        String caseNo = item.optString("case_no");
        Intent intent = new Intent(this, CSecurityDetailActivity.class);
        intent.putExtra("case_no", caseNo);
        startActivity(intent);
    }

    /**
     * Sends the userUuid stored from the current user's careNotifyPeos entry; that entry's uuid,
     * not the record's uuid, identifies what is marked read.
     */
    private void markAsRead(JSONObject item, View view) {
        String userUuid = item.optString("userUuid");
        markWarningRead(userUuid);
    }

    private void togglePersonnel(JSONObject item, boolean isExpanded, int position, View view) {
        try {
            item.put("isExpanded", !isExpanded);
            // Rebinding just this position runs bindPersonnelToggle again, which reads the flag
            // written above.
            adapter.notifyItemChanged(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void closePage(View view) {
        finish();
    }

    /**
     * Turns each raw record into a display item with keys the binders read (case_no, id_text,
     * conditions, personnel_list and so on), then hands the list to the adapter.
     */
    private void parseWarnings(JSONArray results) {
        items.clear();

        // A null or empty result still clears the adapter through setItems, so rows from a
        // previous load disappear and the empty-state view shows.
        if (results == null || results.length() == 0) {
            noDataView.setVisibility(View.VISIBLE);
            adapter.setItems(items);
            return;
        }

        noDataView.setVisibility(View.GONE);

        for (int i = 0; i < results.length(); i++) {
            JSONObject obj = results.optJSONObject(i);
            JSONObject item = new JSONObject();

            // A JSONException stops filling this item, but the item is still added below, so a row
            // can show with only the keys set before the failure.
            try {
                String uuid = obj.optString("uuid");
                String caseNo = obj.optString("basno");

                item.put("case_no", caseNo);
                item.put("school_name", obj.optString("schname"));
                item.put("push_content", obj.optString("notifyContent"));

                String notifyDate = obj.optString("notifyDate");
                // All server dates are converted to the same "yyyy/MM/dd HH:mm" pattern by
                // DateUtil.format.
                item.put("notify_time", DateUtil.format(notifyDate, "yyyy/MM/dd HH:mm"));

                String pushDate = obj.optString("pushDate");
                // Empty text and the literal text "null" are both treated as absent, so a missing
                // push date shows as "無" rather than going through DateUtil.
                if (pushDate != null && !pushDate.isEmpty() && !"null".equals(pushDate)) {
                    item.put("push_time", DateUtil.format(pushDate, "yyyy/MM/dd HH:mm"));
                } else {
                    item.put("push_time", "無");
                }

                String readDate = obj.optString("readDate");
                // The text "未讀" acts as the unread marker. For example, readDate "" gives
                // read_time_value "未讀", and the next line then sets is_read false.
                if (readDate == null || readDate.isEmpty() || "null".equals(readDate)) item.put("read_time_value", "未讀");
                else item.put("read_time_value", DateUtil.format(readDate, "yyyy/MM/dd HH:mm"));
                item.put("is_read", !"未讀".equals(item.optString("read_time_value")));

                // Both branches copy warnTypeList into "conditions", but with different keys:
                // name/desc for the inline-link binder, or warnType/mlibname/slibname/freqStr for
                // the row binder. The keys must match the binder used in the same mode.
                if (mode == ListMode.schoolSecurity) {
                    item.put("id_text", String.format("事件編號 %s", caseNo));

                    JSONArray warnTypeList = obj.optJSONArray("warnTypeList");
                    if (warnTypeList != null && warnTypeList.length() > 0) {
                        JSONArray conditions = new JSONArray();
                        for (int j = 0; j < warnTypeList.length(); j++) {
                            JSONObject wt = warnTypeList.optJSONObject(j);
                            JSONObject c = new JSONObject();
                            c.put("name", wt.optString("warnType"));
                            c.put("desc", wt.optString("warnTypeStr"));
                            conditions.put(c);
                        }
                        item.put("conditions", conditions);
                    }
                } else {
                    item.put("id_text", "校安事件預警通知");

                    JSONArray warnTypeList = obj.optJSONArray("warnTypeList");
                    if (warnTypeList != null && warnTypeList.length() > 0) {
                        JSONArray conditions = new JSONArray();
                        for (int j = 0; j < warnTypeList.length(); j++) {
                            JSONObject wt = warnTypeList.optJSONObject(j);
                            JSONObject c = new JSONObject();
                            c.put("warnType", wt.optString("warnType"));
                            c.put("mlibname", wt.optString("mlibname"));
                            c.put("slibname", wt.optString("slibname"));
                            c.put("freqStr", wt.optString("freqStr"));
                            conditions.put(c);
                        }
                        item.put("conditions", conditions);
                    }

                    // Each custom2 entry's basno serves as both the link text and the case number
                    // opened on click.
                    JSONArray custom2 = obj.optJSONArray("custom2");
                    if (custom2 != null) {
                        JSONArray caseReviewList = new JSONArray();
                        for (int j = 0; j < custom2.length(); j++) {
                            JSONObject custom = custom2.optJSONObject(j);
                            JSONObject cr = new JSONObject();
                            cr.put("name", custom.optString("basno"));
                            cr.put("case_no", custom.optString("basno"));
                            caseReviewList.put(cr);
                        }
                        item.put("case_review_list", caseReviewList);
                    }
                }

                // personnel_list is always put, even when empty, so bindPersonnelList receives an
                // array for every parsed row.
                JSONArray careNotifyPeos = obj.optJSONArray("careNotifyPeos");
                JSONArray personnel_list = new JSONArray();
                // Entries are matched by string equality on teaId, so the current user is found
                // only if the server's teaId matches getTeacherId exactly.
                String currentTeacherId = account.getTeacherId();

                if (careNotifyPeos != null) {
                    for (int j = 0; j < careNotifyPeos.length(); j++) {
                        JSONObject peo = careNotifyPeos.optJSONObject(j);
                        String teaId = peo.optString("teaId");

                        // The current user's entry only sets the read state and is left out of the personnel list
                        if (teaId != null && teaId.equals(currentTeacherId)) {
                            item.put("userUuid", peo.optString("uuid"));

                            String personalReadTime = peo.optString("readTime");
                            if (personalReadTime != null && !personalReadTime.isEmpty() && !"null".equals(personalReadTime)) {
                                item.put("user_has_read", true);
                                item.put("user_read_time", DateUtil.format(personalReadTime, "yyyy/MM/dd HH:mm"));
                            } else {
                                item.put("user_has_read", false);
                            }
                        } else {
                            JSONObject person = new JSONObject();

                            String teaname = peo.optString("teaname");
                            String postName = peo.optString("posName");
                            // The display name falls back as follows: teaname "A" with posName "B"
                            // gives "A(B)"; an empty or "null" teaname gives just "B"; an empty
                            // posName gives just "A".
                            String fullName = teaname;
                            if (teaname == null || teaname.isEmpty() || "null".equals(teaname)) {
                                fullName = postName;
                            } else if (postName != null && !postName.isEmpty() && !"null".equals(postName)) {
                                fullName = teaname + "(" + postName + ")";
                            }
                            person.put("name", fullName);

                            String readTime = peo.optString("readTime");
                            // The same "未讀" marker is used per person; bindPersonnelList compares
                            // against it to colour unread entries red.
                            if (readTime == null || readTime.isEmpty() || "null".equals(readTime)) person.put("time", "未讀");
                            else person.put("time", DateUtil.format(readTime, "yyyy/MM/dd HH:mm"));

                            personnel_list.put(person);
                        }
                    }
                }
                item.put("personnel_list", personnel_list);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            items.add(item);
        }

        adapter.setItems(items);
    }

    /**
     * An empty list gives blank text here, whereas bindConditionLinks shows "無".
     */
    private void bindCaseReviewLinks(AlleTextView textView, JSONArray array) {
        if (array == null || array.length() == 0) {
            textView.setText("");
            return;
        }

        SpannableStringBuilder builder = new SpannableStringBuilder();

        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.optJSONObject(i);
            String name = obj.optString("name");
            String caseNo = obj.optString("case_no");

            int start = builder.length();
            builder.append(name);
            int end = builder.length();

            // Only the name range gets the clickable span. With SPAN_EXCLUSIVE_EXCLUSIVE,
            // separators appended afterwards do not extend the link.
            builder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Intent intent = new Intent(CSecurityMainActivity.this, CSecurityDetailActivity.class);
                    intent.putExtra("case_no", caseNo);
                    startActivity(intent);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(true);
                    ds.setColor(Color.parseColor("#007BA1"));
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // A separator is added only between entries. For three names it gives "A、B、C", with
            // each "、" forced black so it does not look like a link.
            if (i < array.length() - 1) {
                builder.append("、");
                builder.setSpan(new ForegroundColorSpan(Color.BLACK), builder.length() - 1, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        textView.setText(builder);
        // ClickableSpan only receives taps when the TextView uses LinkMovementMethod, so this call
        // is what makes the names tappable.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * With multiline false, as it is called here, two conditions A and B render as "A 、 B", and
     * tapping either opens a dialog with its desc. With multiline true, each would be followed by
     * " ， desc" on its own line.
     */
    private void bindConditionLinks(AlleTextView textView, JSONArray array, boolean multiline) {
        if (array == null || array.length() == 0) {
            textView.setText("無");
            return;
        }

        SpannableStringBuilder builder = new SpannableStringBuilder();

        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.optJSONObject(i);
            String name = obj.optString("name");
            String desc = obj.optString("desc");

            int start = builder.length();
            builder.append(name);
            int end = builder.length();

            builder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    DialogBuilder.with(CSecurityMainActivity.this)
                            .title("編號：" + name)
                            .message(desc)
                            .show();
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(true);
                    ds.setColor(Color.parseColor("#007BA1"));
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // desc is appended as plain text after the span has been set, so only the name stays
            // clickable.
            if (multiline && !desc.isEmpty()) {
                builder.append(" ， ").append(desc);
            }

            if (i < array.length() - 1) {
                builder.append(multiline ? "\n" : " 、 ");
            }
        }

        textView.setText(builder);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Clearing the container first is required because recycled holders would otherwise pile up
     * rows from earlier binds.
     */
    private void bindWarningConditions(LinearLayout container, JSONArray array) {
        container.removeAllViews();
        if (array == null) return;

        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.optJSONObject(i);
            String warnType = obj.optString("warnType");
            String mlibname = obj.optString("mlibname");
            String slibname = obj.optString("slibname");
            String freqStr = obj.optString("freqStr");

            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);

            AlleTextView tvType = new AlleTextView(this);
            tvType.setText(warnType);
            tvType.setTextColor(Color.parseColor("#007BA1"));
            tvType.setPaintFlags(tvType.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            // Each row's click shows the category names for that warnType in a dialog; the values
            // are captured per row, so each row opens its own data.
            tvType.setOnClickListener(v -> showInfoDialog(mlibname, slibname, warnType, v));

            AlleTextView tvFreq = new AlleTextView(this);
            // freqStr is drawn in a separate red view, so only the warnType part is underlined and
            // clickable.
            tvFreq.setText(String.format("，%s", freqStr));
            tvFreq.setTextColor(Color.parseColor("#FF0000"));

            row.addView(tvType);
            row.addView(tvFreq);
            container.addView(row);
        }
    }

    /**
     * Inflates one personnel row per entry into the container after clearing it, for the same
     * recycling reason as bindWarningConditions.
     */
    private void bindPersonnelList(LinearLayout container, JSONArray array) {
        container.removeAllViews();
        if (array == null) return;

        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.optJSONObject(i);
            View view = getLayoutInflater().inflate(R.layout.item_c_security_personnel, container, false);

            TextView tvName = view.findViewById(R.id.tv_name);
            AlleTextView tvTime = view.findViewById(R.id.tv_time);

            tvName.setText(obj.optString("name"));

            String time = obj.optString("time");
            tvTime.setText(time);

            // This relies on parseWarnings writing exactly "未讀" for unread people; any other time
            // text is shown in grey.
            if ("未讀".equals(time)) tvTime.setTextColor(Color.RED);
            else tvTime.setTextColor(Color.parseColor("#666666"));

            container.addView(view);
        }
    }

    /**
     * Dismisses the loading dialog before showing the error, so it is used as the error path of
     * both server calls.
     */
    private void showError(String message) {
        progressDialog.dismiss();
        DialogBuilder.with(this)
                .title(getString(R.string.error))
                .message(message)
                .show();
    }

    /**
     * The dialog message is mlibname, followed by "（slibname）" only when slibname is present. For
     * example, "X" and "Y" give "X（Y）", while "X" and "null" give "X".
     */
    private void showInfoDialog(String mlibname, String slibname, String title, View view) {
        String content = mlibname;
        if (slibname != null && !slibname.isEmpty() && !"null".equals(slibname)) {
            content += "（" + slibname + "）";
        }
        DialogBuilder.with(this)
                .title(title)
                .message(content)
                .show();
    }

    /**
     * Shows the loading dialog, which the success path closes before parsing and showError closes
     * on failure. Each call replaces all rows.
     */
    private void loadWarnings() {
        progressDialog.show();

        SecurityApi.getEarlyWarningList(new ApiRequest.ApiCallback() {

            @Override
            public void onSuccess(JSONArray results, JSONObject extra) {
                AppLog.log(tag, String.format("%s: extra = %s, results = %s", "getEarlyWarningList", extra, results));
                progressDialog.dismiss();
                parseWarnings(results);
            }

            @Override
            public void onError(String result) {
                AppLog.log(tag, String.format("%s: result = %s", "getEarlyWarningList", result));
                showError(result);
            }
        });
    }

    /**
     * Success here does not close the loading dialog. It calls loadWarnings, which shows it again
     * and closes it when the list comes back.
     */
    private void markWarningRead(String uuid) {
        progressDialog.show();

        SecurityApi.readEarlyWarning(uuid, new ApiRequest.ApiCallback() {

            @Override
            public void onSuccess(JSONArray results, JSONObject extra) {
                AppLog.log(tag, String.format("%s: extra = %s, results = %s", "readEarlyWarning", extra, results));
                // Only the "result" field of the first array element decides success; any other
                // value shows a failure notice instead of reloading.
                String result = results.optJSONObject(0).optString("result");

                if ("success".equals(result)) {
                    // Reloading rebuilds every item from the server, so the confirm button turns
                    // into the read time through fresh data rather than a local edit.
                    loadWarnings();
                } else {
                    progressDialog.dismiss();
                    DialogBuilder.with(CSecurityMainActivity.this)
                            .title(getString(R.string.notice))
                            .message("讀取失敗")
                            .show();
                }
            }

            @Override
            public void onError(String result) {
                AppLog.log(tag, String.format("%s: result = %s", "readEarlyWarning", result));
                showError(result);
            }
        });
    }
}
