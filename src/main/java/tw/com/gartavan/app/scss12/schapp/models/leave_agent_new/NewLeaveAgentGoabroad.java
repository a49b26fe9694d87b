/*
 * Shows a searchable list of overseas-travel report records, lets the user filter them, download
 * their attachments, edit them and revoke them. Setup builds the views, sets the default date
 * range, then requests the school's departments and the first list page. Every server call reports
 * back through onApiSuccess or onApiFailure, which pick their branch by API name. Attachment files
 * arrive through onDownloadFinished. Filter state (dates, department, positions, teacher, the
 * revoked checkbox) lives in fields and is read only when loadGoabroadList builds its request.
 */
package tw.com.gartavan.app.scss12.schapp.models.leave_agent_new;

import model.ChatManager;
import al.TeacherPosition;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import base.BaseActivity;

import widget.DialogBuilder;
import widget.ShapeBuilder;

import adapter.ChatListAdapter;
import adapter.ChatViewHolder;

import util.DateUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import files.DownloadCallback;
import download.FileDownloader;
import picker.PhotoPicker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import callback.ApiCallback;

import vl.GoabroadApi;
import webapi.SchoolApi;

import app.AppContext;
import core.TeacherDao;

import app.core.AppLog;
import core.AppSession;

/**
 * 出國報備註記列表：依處室／人員與日期查詢、下載附件、註銷。
 */
public class NewLeaveAgentGoabroad extends BaseActivity implements ApiCallback, DownloadCallback {

    /**
     * Keeps only the simple class name for log lines by cutting everything up to the last dot of
     * the full name.
     */
    private final String tag = getClass().getName()
            .substring(getClass().getName().lastIndexOf(".") + 1);

    // ── 資料 ─────────────────────────────────────────────────────────
    private AppSession session;
    /**
     * Used only to supply the school id for the local teacher lookup in buildTeacherList.
     */
    private ChatManager chatManager;
    /**
     * One dialog shared by every request. Its showing state also stops a second download from
     * starting while one is pending.
     */
    private ProgressDialog progressDialog;

    /**
     * Holds the department rows from getSchposition. It stays empty until that reply arrives, and
     * the department chooser does nothing while it is empty.
     */
    private JSONArray deptList = new JSONArray();
    private ChatListAdapter adapter;

    // 查詢條件
    private String startDate;
    private String endDate;
    /**
     * Null means no department filter. A non-null value always comes with the matching
     * selectedPositions.
     */
    private String selectedDept = null;

    /**
     * When set, this single teacher overrides the department filter in buildTeacherIds.
     */
    private String selectedTeacherId = null;
    /**
     * The position rows of the chosen department, expanded into teachers on demand.
     */
    private JSONArray selectedPositions = new JSONArray();

    // Intent request code
    private static final int CODE_EDIT = 3301;

    /* ===================================================
        onCreate
       =================================================== */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The session is attached before any request, because every call reads its server URL and
        // access token.
        super.onCreate(savedInstanceState);

        session = AppSession.getInstance();
        session.attach(this);

        setContentView(R.layout.activity_new_leave_agent_goabroad);
        // Binding views must come first: the default dates, the checked state of the checkbox and
        // the adapter all have to exist before loadGoabroadList reads them.
        initView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Reloads only when the editor reports RESULT_OK, so a cancelled edit leaves the list as
        // it was.
        if (requestCode == CODE_EDIT && resultCode == RESULT_OK) {
            loadGoabroadList();
        }
    }

    @Override
    public void onApiSuccess(JSONArray jsonArray, String s, JSONObject jsonObject) {
        // Every reply closes the shared progress dialog first, whatever API it belongs to.
        if (progressDialog.isShowing()) progressDialog.dismiss();
        AppLog.info(tag, "ApiName=" + s + " para=" + jsonArray + " extra=" + jsonObject);

        switch (s) {
            case "getSchposition":
                // Only stored here. The chooser reads it later, so there is nothing to refresh.
                deptList = jsonArray;
                return;
            case "goabroad_list":
                renderList(jsonArray);
                return;
            case "goabroad_download":
                // The reply carries only a uuid. The display name comes from pendingFileName,
                // which downloadFile set before the request.
                String uuid = jsonObject.has("uuid") ? jsonObject.optString("uuid") : "";
                String fullUrl = session.getServerUrl() + "/oauth_download/service/binary/" + uuid;
                openFileViewer(fullUrl, pendingFileName);
                return;
            case "goabroad_revoke":
                // A missing is_success is treated as success, so the list reloads. Only an
                // explicit false shows the server message.
                if (jsonObject.optBoolean("is_success", true)) loadGoabroadList();
                else DialogBuilder.with(this).setMessage(jsonObject.optString("message")).setPositiveButton("確定", null).show();
                return;
        }
    }

    @Override
    public void onDownloadFinished(JSONObject jsonObject, String s) {
        // The Toast and the opening of the file are posted to the UI thread, whatever thread
        // delivers this callback.
        runOnUiThread(() -> onDownloadComplete(s));
    }

    @Override
    public void onApiFailure(JSONObject jsonObject, String s) {
        // Failures only close the dialog and log. The user sees no message, and the list keeps its
        // old data.
        if (progressDialog.isShowing()) progressDialog.dismiss();
        AppLog.warn(tag, "fail ApiName=" + s + " para=" + jsonObject);
    }

    private void initView() {
        chatManager = AppContext.get(this).getChatManager();

        progressDialog = new ProgressDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);

        bindViews();
        applyShapes();
        initNavigationBar();
        initList();

        // ── 查詢列 events ────────────────────────────

        deptText.setOnClickListener(this::onDeptClick);
        personText.setOnClickListener(this::onTeacherClick);

        // 預設日期：當月1號 ~ 月底
        String today = DateUtil.today(8);
        // Expects the date as yyyyMMdd: the first six characters are year and month, and the day
        // part is rebuilt. For example, a month with 30 days gives yyyyMM01 to yyyyMM30.
        String yearMonth = today.substring(0, 6);
        int year = Integer.parseInt(today.substring(0, 4));
        int month = Integer.parseInt(today.substring(4, 6));
        startDate = yearMonth + "01";
        // The day count is padded to two digits, so endDate keeps the same eight-character form
        // that showDatePicker slices.
        endDate = yearMonth + String.format(Locale.TAIWAN, "%02d", DateUtil.daysInMonth(year, month));
        startDateText.setText(DateUtil.format(startDate, "YYY-MM-dd"));
        endDateText.setText(DateUtil.format(endDate, "YYY-MM-dd"));

        // Checked by default, so the first load excludes revoked records.
        excludeRevokeCheck.setChecked(true);
        excludeRevokeLayout.setOnClickListener(this::onExcludeRevokeClick);
        startDateLayout.setOnClickListener(this::onStartDateClick);
        endDateLayout.setOnClickListener(this::onEndDateClick);
        queryButton.setOnClickListener(this::onQueryClick);

        // ── 前置：抓取處室職位與報備列表 ────────────────────
        loadSchoolPositions();
        // Both requests are sent at once. The list does not depend on the department reply,
        // because with no department chosen buildTeacherIds sends an empty array.
        loadGoabroadList();
    }

    /**
     * The reply is routed by the name getSchposition in onApiSuccess and fills deptList.
     */
    protected void loadSchoolPositions() {
        try {
            JSONObject para = new JSONObject();
            para.put("angular", "1");
            SchoolApi wa = new SchoolApi(this);
            wa.request("getSchposition", session.getServerUrl(), para, session.getAccessToken());
        } catch (Exception e) {
            AppLog.error(tag, "webapi_getSchposition failed", e);
        }
    }

    /* ===================================================
        API baseline
       =================================================== */

    protected void loadGoabroadList() {
        try {
            JSONArray teaids = buildTeacherIds();
            if (selectedDept != null && teaids.length() == 0) {
                renderList(new JSONArray());
                return;
            }
            // A failure while building the request is only logged. If it happens after show(), the
            // dialog stays open.
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.show();
            JSONObject para = new JSONObject();
            para.put("sdate", startDate);
            para.put("edate", endDate);
            para.put("excluderevoke", excludeRevokeCheck.isChecked() ? "1" : "0");
            // The teacher ids are resolved at request time from the current department or teacher
            // choice.
            para.put("teaids", teaids);

            GoabroadApi wa = new GoabroadApi(this);
            wa.getList(session.getServerUrl(), para, session.getAccessToken());
        } catch (Exception e) {
            AppLog.error(tag, "webapi_getGoabroadList failed", e);
        }
    }

    /**
     * A chosen teacher wins. Otherwise every teacher found for the department's positions is sent.
     * With neither chosen the array stays empty.
     */
    private JSONArray buildTeacherIds() {
        JSONArray ids = new JSONArray();
        if (selectedTeacherId != null && !selectedTeacherId.isEmpty()) {
            ids.put(selectedTeacherId);
        } else if (selectedDept != null) {
            JSONArray teachers = buildTeacherList(selectedPositions);
            for (int i = 0; i < teachers.length(); i++)
                ids.put(teachers.optJSONObject(i).optString("teaid"));
        }
        return ids;
    }

    /**
     * Called by the adapter for every row. Holders are reused, so every view state set here must
     * be set in both branches.
     */
    private void bindItem(ChatViewHolder holder, JSONObject jsonObject, int i) {
        AlleTextView tvSeq = (AlleTextView) holder.getView(R.id.tv_seq);
        AlleTextView tvPosTea = (AlleTextView) holder.getView(R.id.tv_posname_teaname);
        AlleTextView tvNationPlace = (AlleTextView) holder.getView(R.id.tv_nation_place);
        AlleTextView tvDate = (AlleTextView) holder.getView(R.id.tv_date);
        AlleTextView tvContact = (AlleTextView) holder.getView(R.id.tv_contactme);
        AlleTextView tvMemo = (AlleTextView) holder.getView(R.id.tv_memo);
        AlleTextView tvSubmit = (AlleTextView) holder.getView(R.id.tv_submit);
        AlleTextView tvStatus = (AlleTextView) holder.getView(R.id.tv_status);
        AlleTextView tvEdit = (AlleTextView) holder.getView(R.id.tv_edit);
        AlleTextView tvRevoke = (AlleTextView) holder.getView(R.id.tv_revoke);
        LinearLayout layoutDownload = (LinearLayout) holder.getView(R.id.layout_download);

        // Only the exact string "1" counts as revoked. A missing field reads as not revoked.
        boolean isRevoked = "1".equals(jsonObject.optString("revoked"));

        // 序列 badge
        tvSeq.setText(String.valueOf(i + 1));
        ShapeBuilder.with(this).setColor("#FFF6C8")
                .setRadii(8f, 0f, 0f, 12f)
                .applyTo(tvSeq);

        // 資訊列
        tvPosTea.setText(jsonObject.optString("posname") + " / " + jsonObject.optString("teaname"));
        tvNationPlace.setText(jsonObject.optString("nation") + jsonObject.optString("place"));
        tvDate.setText(
                DateUtil.format(jsonObject.optString("sdate"), "YYY-MM-dd (E)")
                        + " ~ "
                        + DateUtil.format(jsonObject.optString("edate"), "YYY-MM-dd (E)")
        );
        tvContact.setText(jsonObject.optString("contactme"));
        String memo = jsonObject.optString("memo");
        // An empty memo is shown as the placeholder instead of a blank line.
        tvMemo.setText(memo.isEmpty() ? "無" : memo);

        // 提交 / 狀態
        tvSubmit.setText(jsonObject.optString("submit_teaname") + " " + DateUtil.format(jsonObject.optString("submit_time"), "YYY-MM-dd HH:mm"));
        if (isRevoked) {
            tvStatus.setText(
                    jsonObject.optString("revoke_teaname") + " 註銷 " + DateUtil.format(jsonObject.optString("revoke_time"), "YYY-MM-dd HH:mm")
            );
        } else {
            tvStatus.setText("無");
        }

        // 已註銷：所有文字灰色
        int textColor = isRevoked ? Color.parseColor("#AAAAAA") : Color.parseColor("#000000");
        for (AlleTextView tv : new AlleTextView[]{tvSeq, tvPosTea, tvNationPlace, tvDate, tvContact, tvMemo, tvSubmit, tvStatus})
            tv.setTextColor(textColor);

        tvEdit.setVisibility(isRevoked ? View.GONE : View.VISIBLE);
        tvRevoke.setVisibility(isRevoked ? View.GONE : View.VISIBLE);
        // Listeners are attached only to visible buttons. Revoked rows hide the buttons, so no
        // edit or revoke can start from them.
        if (!isRevoked) {
            tvEdit.setOnClickListener(v -> onEditClick(jsonObject, v));
            tvRevoke.setOnClickListener(v -> onRevokeClick(jsonObject, v));
        }

        // 動態下載連結
        showFileLinks(layoutDownload, jsonObject);

    }

    /**
     * Clears old links first, because a reused holder would otherwise keep the links of the row it
     * showed before.
     */
    private void showFileLinks(LinearLayout container, JSONObject item) {
        container.removeAllViews();
        String eid = item.optString("eid");
        String nation = item.optString("nation");
        // The nation value decides which file fields apply. These two values expose two separate
        // attachments; every other nation exposes one.
        if ("大陸".equals(nation) || "港澳".equals(nation)) {
            addDownloadLink(container, eid, item, "reg_shot_file", "網站登錄完成畫面截圖");
            addDownloadLink(container, eid, item, "report_file", "通報表");
        } else {
            addDownloadLink(container, eid, item, "file", "相關文件");
        }
    }

    private void addDownloadLink(LinearLayout container, String eid, JSONObject item, String fileKey, String label) {
        String path = item.optString(fileKey);
        // A missing or empty field adds no link, so a row may show none at all.
        if (path == null || path.isEmpty()) return;

        // Keeps the text after the last slash as the file name, for example a/b/report.pdf gives
        // report.pdf. A path with no slash is kept whole.
        String filename = path.substring(path.lastIndexOf("/") + 1);

        AlleTextView tv = new AlleTextView(this);
        tv.setText("下載 " + label);
        tv.setTextColor(Color.parseColor("#007BA1"));
        tv.setPadding(8, 8, 16, 8);
        tv.setOnClickListener(v -> onFileLinkClick(eid, fileKey, filename, v));
        container.addView(tv);
    }

    /* ===================================================
        UI Helpers
       =================================================== */

    private void renderList(JSONArray jsonArray) {
        // The whole dataset is replaced on every list reply. Rows are not merged.
        adapter.setData(jsonArray);
    }

    private void onBackClick(View view) {
        finish();
    }

    private void onAddClick(View view) {
        // A null item opens the editor for a new record.
        openEditor(null);
    }

    private void onEditClick(JSONObject item, View view) {
        openEditor(item);
    }

    private void onFileLinkClick(String eid, String fileKey, String filename, View v) {
        downloadFile(eid, fileKey, filename);
    }

    protected void downloadFile(String eid, String fileKey, String filename) {
        // Ignores the tap while any request shows the dialog, so pendingFileName cannot be
        // overwritten before the download reply reads it.
        if (progressDialog.isShowing()) return;

        try {
            // Stored before the request because the reply only returns a uuid.
            pendingFileName = filename;
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.show();

            JSONObject para = new JSONObject();
            para.put("eid", eid);
            para.put("file_key", fileKey);
            new GoabroadApi(this)
                    .download(session.getServerUrl(), para, session.getAccessToken());
        } catch (Exception e) {
            AppLog.error(tag, "webapi_getGoabroadDownload failed", e);
        }
    }

    private void onRevokeClick(JSONObject item, View view) {
        // Revoking always goes through a confirmation dialog first.
        confirmRevoke(item);
    }

    private void onRevokeConfirm(JSONObject item, View view) {
        // Revocation is keyed by the row's id field, not by eid, which the downloads use.
        revokeAbroad(item.optString("id"));
    }

    protected void revokeAbroad(String id) {
        try {
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.show();

            JSONObject para = new JSONObject();
            // On success onApiSuccess reloads the list, and the revoked row then follows the
            // current exclude setting.
            para.put("id", id);

            GoabroadApi wa = new GoabroadApi(this);
            wa.revoke(session.getServerUrl(), para, session.getAccessToken());
        } catch (Exception e) {
            AppLog.error(tag, "webapi_revokeGoabroad failed", e);
        }
    }

    // ── 檔案下載 / 開啟 ──────────────────────────────────────────
    private String pendingFileName;

    /**
     * The same string is treated as a URI on Android Q and later and turned into a file path on
     * older versions, matching the storage model each version uses.
     */
    private void onDownloadComplete(String file) {
        Toast.makeText(this, "下載完成", Toast.LENGTH_LONG).show();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            PhotoPicker.openUri(this, Uri.parse(file));
        } else {
            try {
                PhotoPicker.openFile(this, PhotoPicker.toFile(file));
            } catch (Exception ignored) {
                // A file that cannot be opened is only logged. The completion Toast has already
                // been shown.
                AppLog.error(tag, "open downloaded file failed", ignored);
            }
        }
    }

    private void openFileViewer(String url, String fileName) {
        // The result comes back through onDownloadFinished, because this activity is the
        // DownloadCallback.
        FileDownloader.download(this, url, fileName);
    }

    // ── 處室選擇 ─────────────────────────────────────────────────
    private void showDeptChooser() {
        // Returns silently until getSchposition has answered, or when it returned no departments.
        if (deptList == null || deptList.length() == 0) return;
        JSONArray withAll = new JSONArray();
        try {
            // A synthetic first entry is marked by __all. Picking it clears the department filter
            // instead of naming a department.
            withAll.put(new JSONObject()
                    .put("dept_name", "全部處室")
                    .put("__all", true));
            for (int i = 0; i < deptList.length(); i++)
                withAll.put(deptList.optJSONObject(i));
        } catch (JSONException ignored) {
        }
        DialogBuilder.with(this)
                .setTitle("選擇處室")
                .setItems(withAll, "dept_name", this::onDeptSelected)
                .showList();
    }

    private void showTeacherChooser() {
        // The person list is built from department positions, so it needs a department first.
        if (selectedDept == null) {
            DialogBuilder.with(this).setMessage("請先選擇處室").setPositiveButton("確定", null).show();
            return;
        }
        // Built fresh from local data each time. It can be empty if no local teacher matches the
        // positions.
        JSONArray teachers = buildTeacherList(selectedPositions);
        DialogBuilder.with(this)
                .setTitle("選擇人員")
                .setItems(teachers, "teaname", this::onTeacherSelected)
                .showList();
    }

    private void onDeptSelected(DialogInterface dialog, int which, JSONObject picked) {
        if (picked.optBoolean("__all")) {
            selectedDept = null;
            selectedPositions = new JSONArray();
            deptText.setText("");
        } else {
            selectedDept = picked.optString("dept_name");
            // A department without positions gets an empty array, so buildTeacherList returns no
            // teachers.
            selectedPositions = picked.optJSONArray("positions") == null
                    ? new JSONArray() : picked.optJSONArray("positions");
            deptText.setText(selectedDept);
        }
        // Changing the department always clears the teacher, so the teacher choice cannot point
        // outside the new department.
        selectedTeacherId = null;
        personText.setText("");
    }

    private void onDeptClick(View v) {
        showDeptChooser();
    }

    private void onTeacherSelected(DialogInterface dialog, int which, JSONObject picked) {
        selectedTeacherId = picked.optString("teaid");
        personText.setText(picked.optString("teaname"));
    }

    private void onTeacherClick(View v) {
        showTeacherChooser();
    }

    /**
     * Accepts either key spelling for position id and name, ignores empty ids and skips
     * duplicates. Ids 12, 12 and 15 give the string '12','15'. The string goes to the local
     * teacher lookup, and each hit gets its position name from posMap.
     */
    private JSONArray buildTeacherList(JSONArray positions) {
        JSONArray out = new JSONArray();
        if (positions == null || positions.length() == 0) return out;

        HashMap<String, String> posMap = new HashMap<>();
        StringBuilder posIn = new StringBuilder();
        for (int i = 0; i < positions.length(); i++) {
            JSONObject p = positions.optJSONObject(i);
            String posId = p.has("pos_id") ? p.optString("pos_id") : p.optString("posid");
            String posName = p.has("pos_name") ? p.optString("pos_name") : p.optString("posname");
            if (!posId.isEmpty() && !posMap.containsKey(posId)) {
                posMap.put(posId, posName);
                posIn.append("'").append(posId).append("',");
            }
        }
        // When every position id was empty, nothing is queried.
        if (posIn.length() == 0) return out;
        // Removes the trailing comma left by the append loop.
        String posInStr = posIn.substring(0, posIn.length() - 1);

        String schoolId = chatManager.getSchoolId();
        List<TeacherPosition> items = TeacherDao.get(this).findByPositions(posInStr, schoolId);
        for (TeacherPosition item : items) {
            try {
                out.put(new JSONObject()
                        .put("teaid", String.valueOf(item.getTeacherId()))
                        .put("teaname", item.getTeacherName())
                        .put("posname", posMap.get(item.getPositionId())));
            } catch (JSONException ignored) {
            }
        }
        return out;
    }

    private void onExcludeRevokeClick(View v) {
        // Only changes the checkbox. The filter applies at the next query.
        excludeRevokeCheck.setChecked(!excludeRevokeCheck.isChecked());
    }

    private void onStartDateClick(View v) {
        showDatePicker(true);
    }

    private void onEndDateClick(View v) {
        showDatePicker(false);
    }

    private void onQueryClick(View v) {
        loadGoabroadList();
    }

    /**
     * Opens on the date already chosen. The month is lowered by one because DatePickerDialog
     * counts months from zero.
     */
    private void showDatePicker(boolean scelected) {
        String initYMD = scelected ? startDate : endDate;
        int y = Integer.parseInt(initYMD.substring(0, 4));
        int m = Integer.parseInt(initYMD.substring(4, 6)) - 1;
        int d = Integer.parseInt(initYMD.substring(6, 8));
        new DatePickerDialog(this, (datePicker, year, month, dayOfMonth) -> {
            onDatePicked(scelected, datePicker, year, month, dayOfMonth);
        }, y, m, d).show();
    }

    private void onDatePicked(boolean scelected, DatePicker datePicker, int year, int month, int dayOfMonth) {
        // Only updates the field and its label. Nothing is requested until the query button is
        // pressed.
        String picked = DateUtil.toDateString(year, month, dayOfMonth);
        if (scelected) {
            startDate = picked;
            startDateText.setText(DateUtil.format(picked, "YYY-MM-dd"));
        } else {
            endDate = picked;
            endDateText.setText(DateUtil.format(picked, "YYY-MM-dd"));
        }
    }

    private void openEditor(JSONObject item) {
        Intent intent = new Intent(this, NewLeaveAgentGoabroadEdit.class);
        // The record is passed as a JSON string under "data". No extra means a new record.
        if (item != null)
            intent.putExtra("data", item.toString());
        startActivityForResult(intent, CODE_EDIT);
    }

    private void confirmRevoke(JSONObject item) {
        DialogBuilder.with(this)
                .setTitle("提示")
                .setMessage("確定要註銷此筆出國報備?")
                .setPositiveButton("確定", (viewButton) -> onRevokeConfirm(item, viewButton))
                .setNegativeButton("取消", null)
                .show();
    }

    // ── Bindview or others ───────────────────────────────────────────────────
    private RecyclerView recyclerView;
    private AlleTextView deptText;
    private AlleTextView personText;
    private AlleTextView startDateText;
    private AlleTextView endDateText;
    private AlleTextView queryButton;
    private CheckBox excludeRevokeCheck;
    private LinearLayout excludeRevokeLayout;
    private LinearLayout startDateLayout;
    private LinearLayout endDateLayout;

    /**
     * Must run before any listener or shape code touches these fields.
     */
    private void bindViews() {
        recyclerView = findViewById(R.id.recyclerView);
        deptText = findViewById(R.id.tv_dept);
        personText = findViewById(R.id.tv_person);
        startDateText = findViewById(R.id.tv_sdate);
        endDateText = findViewById(R.id.tv_edate);
        queryButton = findViewById(R.id.btn_query);
        excludeRevokeCheck = findViewById(R.id.chk_exclude_revoke);
        excludeRevokeLayout = findViewById(R.id.layout_exclude_revoke);
        startDateLayout = findViewById(R.id.linear_sdate);
        endDateLayout = findViewById(R.id.linear_edate);
    }

    private void applyShapes() {
        ShapeBuilder.with(this)
                .setColor("#FFFFFF")
                .setStroke(1f, "#CCCCCC")
                .setRadius(6f)
                .applyToAll(new View[]{deptText, personText});

        ShapeBuilder.with(this)
                .setColor("#007BA1")
                .setRadius(6f)
                .applyTo(queryButton);

    }

    private void initList() {
        // Each row is bound through bindItem with the item_goabroad layout.
        adapter = new ChatListAdapter(this, R.layout.item_goabroad, this::bindItem);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    private void initNavigationBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        navigationBar.setLeftButton(
                NavigationBar.createImageButton(this, R.drawable.icon_chevron_left, null, null, Color.WHITE, this::onBackClick)
        );
        navigationBar.setTitle("出國報備註記");
        navigationBar.addRightButton(
                NavigationBar.createTextButton(this, "新增", null, Color.WHITE, this::onAddClick),
                getResources().getDimension(R.dimen.margin)
        );

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The bar is placed differently depending on whether the container already holds a
        // fragment, so re-running setup does not stack two bars.
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            transaction.add(R.id.modeltopLayout, navigationBar);
        } else {
            transaction.replace(R.id.modeltopLayout, navigationBar);
        }
        transaction.commit();
    }

}
