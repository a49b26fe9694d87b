/*
 * Shows a student's health-check records as a list, adding a row of student tabs for parent
 * accounts. The account role picks the path: a parent account first fetches per-student record
 * counts, builds a tab only for each student with at least one record, selects the first such tab
 * and fetches its list; other roles fetch one list directly from the school number and the "stdid"
 * intent extra (0 when absent). Separately, when the "web-edumap" entrance value is positive, a
 * location lookup fills sightMap through the ApiCallback2 callbacks, and the location button of
 * each row later reads it by lib_name. Tapping a row opens its result page in a web view, using an
 * encrypted parameter; rows can also open a map or a QR dialog. A dismissable ad overlay blocks
 * result pages while visible, and its "don't show again" choice is kept in default shared
 * preferences.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdhealth.clinic;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.AlbumAdapter;
import adapter.ItemViewHolder;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import callback.ApiCallback2;

import setting.NavStyle;
import common.QrCodeDialog;

import request.ApiRequest2;

import network.ApiRequest;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.models.edumap.EduMapActivity;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.CustomWebview;

import app.core.AppLog;
import app.core.GlobalConfig;

import account.AccountManager;
import data.RoleRepository;

import model.RoleInfo;
import model.UserProfile;

import base.BaseActivity;

import health.HealthEntrance;

import util.DateUtil;

import crypto.CryptoHelper;

import app.util.ViewStyler;
import app.util.AlertDialogBuilder;

/**
 * 門診紀錄清單 (ClinicListActivity)
 * <p>
 * 用途：顯示學生在校期間的各種健康檢查記錄列表（如量身、視力、蛀牙等），
 * 支援依學生切換（親子帳號），並需顯示查看地點與 QR 碼。
 */
public class ClinicListActivity extends BaseActivity implements ApiCallback2 {
    /**
     * Class name without its package, taken from the runtime class and used as the log tag.
     */
    private final String simpleName = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private GlobalConfig session;
    /**
     * Read once in initData; its role decides between parent-tab mode and single-student mode.
     */
    private UserProfile student;        // 目前登入的帳號

    private ProgressDialog progressDialog;

    // UI 元件
    private ImageView adImage, adCloseImage;
    private CheckBox adConfirmCheckBox;
    private RecyclerView tabRecycler, clinicRecycler;
    private AlbumAdapter tabAdapter, clinicAdapter;
    private ConstraintLayout adLayout;

    /**
     * Keys are boxed Integer student ids, and bindTabItem looks names up with an autoboxed int, so
     * keys must stay Integer for lookups to match.
     */
    private Map stdNames = new HashMap();   // <stdid, 學生姓名>
    /**
     * Filled only from the "clinic_count" response, and only with entries whose count is positive;
     * it stays empty when the edumap entrance is off, so the map then gets an empty list.
     */
    private Map sightMap = new HashMap();   // <lib_name, clinic_obj>
    /**
     * Rebuilt on every count response and handed to tabAdapter; onTabSelected later changes the
     * flags on the JSONObjects the adapter returns.
     */
    private List tabItems = new ArrayList(); // 存放親子模式下的 Tab 列表

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clinic_list);
        GlobalConfig.getInstance().addActivity(this);
        // Must run after setContentView, because bindViews looks up the views from this layout.
        initData();
    }

    /**
     * 初始化資料與設定
     */
    private void initData() {
        session = GlobalConfig.getInstance();
        student = AccountManager.getInstance(this).getCurrentUser();
        progressDialog = new ProgressDialog(this);
        
        // Views and adapters are bound before the role branch because the load callbacks and the
        // tab visibility change use them.
        bindViews();
        setupTopBar();
        
        // 依據角色載入不同內容
        if ("par".equals(student.getRole())) {
            // 親子模式：顯示 Tab，載入多人記錄
            tabRecycler.setVisibility(View.VISIBLE);
            // On this path the first list load happens inside the count response, for the first
            // student that has records, not here.
            loadStdClinicCounts();
        } else {
            // 其他角色：直接載入指定學生的清單
            loadStdClinicList(student.getSchno(), getIntent().getIntExtra("stdid", 0));
        }
        
        // 檢查是否需要載入校務地圖（地點用）
        String edumap_health = HealthEntrance.getValue(this, "web-edumap");
        // The blank check keeps parseInt off an empty value; for example "1" starts the location
        // lookup, while "0" or blank skips it.
        if (!StringUtil.isBlank(edumap_health) && Integer.parseInt(edumap_health) > 0) {
            loadClinicPortalCount();
        }
        
        // 檢查廣告預覽偏好設定
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to true, so the ad shows until the checkbox has been ticked once;
        // saveAdPreference stores the inverse of the checkbox.
        boolean show_clinic_ad = preferences.getBoolean("show_clinic_ad", true);
        adLayout.setVisibility(show_clinic_ad ? View.VISIBLE : View.GONE);
    }

    /**
     * 初始化圖片、條件、元件
     */
    private void bindViews() {
        adImage = findViewById(R.id.img_ad);
        adCloseImage = findViewById(R.id.img_ad_close);
        adConfirmCheckBox = findViewById(R.id.chkbox_ad_confirm);
        
        tabRecycler = findViewById(R.id.tabRecyclerView);
        clinicRecycler = findViewById(R.id.recyclerView);
        adLayout = findViewById(R.id.layout_ad);

        // Tab RecyclerView (水平)
        tabAdapter = new AlbumAdapter(this, R.layout.item_clinic_list_tab, (holder, item, position) -> bindTabItem(holder, item, position));
        // Tabs scroll sideways; the clinic list below uses the default vertical manager.
        tabRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        tabRecycler.setAdapter(tabAdapter);

        // Clinic RecyclerView (垂直)
        clinicAdapter = new AlbumAdapter(this, R.layout.item_clinic2, (holder, item, position) -> bindClinicItem(holder, item, position));
        clinicRecycler.setLayoutManager(new LinearLayoutManager(this));
        clinicRecycler.setAdapter(clinicAdapter);

        // 設置廣告資訊
        adImage.setImageResource(NavStyle.adImageRes);
        // Closing only hides the overlay for this screen; the checkbox is what persists the choice
        // across launches.
        adCloseImage.setOnClickListener(v -> hideAd(v));
        adConfirmCheckBox.setOnCheckedChangeListener((v, isChecked) -> saveAdPreference(v, isChecked));
    }

    /**
     * 初始化標題列
     */
    private void setupTopBar() {
        NavigationBar navigationBar = NavigationBar.createDefault();
        navigationBar.addLeftView(NavigationBar.createImageView(this, R.drawable.icon_chevron_left, null, null, -1, v -> onBackClicked(v)));
        navigationBar.setTitleText(NavStyle.title);
        
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Adds the bar when the container is empty and replaces it otherwise, so a recreated
        // activity whose fragments were restored does not stack two bars.
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            fragmentTransaction.add(R.id.modeltopLayout, navigationBar);
            fragmentTransaction.commit();
        } else {
            fragmentTransaction.replace(R.id.modeltopLayout, navigationBar);
            fragmentTransaction.commit();
        }
    }

    /**
     * 綁定 Tab 內容 (親子帳號切換功能)
     */
    private void bindTabItem(ItemViewHolder holder, JSONObject item, final int position) {
        try {
            LinearLayout layout = holder.getView(R.id.layout);
            AlleTextView tv_name = holder.getView(R.id.tv_name);
            AlleTextView tv_count = holder.getView(R.id.tv_count);
            // A tab without the flag counts as unselected; only onTabSelected and the first
            // non-empty count entry set it.
            boolean isSelect = item.optBoolean("isSelect", false);
            final String schno = item.optString("schno");
            final int stdid = item.optInt("stdid");
            JSONArray clinicUuids = item.optJSONArray("clinicUuids");
            String std_name = (String) stdNames.get(stdid);

            // 為第一個以後的 Tab 加入左邊距
            if (position > 0) {
                RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) layout.getLayoutParams();
                layoutParams.leftMargin = (int) getResources().getDimension(R.dimen.margin_plus_half);
                layout.setLayoutParams(layoutParams);
            }

            String main_color = "#14839B";
            String second_color = "#FFFFFF";
            String light_color = "#E8E8E8";
            String primary_color = "#04637B";
            // Selection swaps the colors pairwise: main with second and light with primary, so the
            // name text and count badge invert against the tab fill.
            if (isSelect) {
                main_color = "#FFFFFF";
                second_color = "#14839B";
                primary_color = "#E8E8E8";
                light_color = "#04637B";
            }
            // 設定圓角與顏色狀態
            ViewStyler.with(this).setColors(second_color, light_color).setRadius(4).setStroke(1, "#14839B").setPressedStroke(1, "#14839B").setCornerRadii(4, 4, 8, 8).apply(layout);
            ViewStyler.with(this).setShape(1).setColors(main_color, primary_color).apply(tv_count);
            
            tv_name.setTextColor(Color.parseColor(main_color));
            tv_count.setTextColor(Color.parseColor(second_color));

            tv_name.setText(std_name);
            // The badge is capped: 120 record ids show "99+", while 99 shows "99".
            tv_count.setText(clinicUuids.length() <= 99 ? String.valueOf(clinicUuids.length()) : "99+");
            // The position captured at bind time tells onTabSelected which tab to mark.
            layout.setOnClickListener(v -> onTabSelected(position, schno, stdid, v));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 切換 Tab (學生) 時的處理
     */
    private void onTabSelected(int position, String schno, int stdid, View v) {
        try {
            List tab_list = tabAdapter.getList();
            // Every tab's flag is rewritten, so exactly one tab stays selected after the loop.
            for (int i = 0; i < tab_list.size(); i++) {
                JSONObject jsonObject = (JSONObject) tab_list.get(i);
                if (i == position) {
                    jsonObject.put("isSelect", true); // 設定選取狀態
                } else {
                    jsonObject.put("isSelect", false);
                }
            }
            // The same list, now with changed flags, is passed back to the adapter so the tab
            // colors reflect the new choice.
            tabAdapter.setList(tab_list);
            // The clinic adapter is not cleared first; the previous student's rows remain until
            // this response replaces them.
            loadStdClinicList(schno, stdid); // 重新撈取該學生資料
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 綁定門診項目內容，包含檢查類別（視力、量身等）、狀態等
     */
    private void bindClinicItem(ItemViewHolder holder, JSONObject item, final int position) {
        ConstraintLayout layout = holder.getView(R.id.layout);
        LinearLayout linear_chk_type = holder.getView(R.id.linear_chk_type);
        ImageView img_chk_type = holder.getView(R.id.img_chk_type);
        AlleTextView tv_chk_type = holder.getView(R.id.tv_chk_type);
        AlleTextView tv_title = holder.getView(R.id.tv_title);
        AlleTextView tv_semester = holder.getView(R.id.tv_semester);
        AlleTextView tv_content = holder.getView(R.id.tv_content);
        LinearLayout btn_location = holder.getView(R.id.btn_location);
        LinearLayout btn_qrcode = holder.getView(R.id.btn_qrcode);

        String portal_sight_name = item.optString("portal_sight_name");
        String chk_type = item.optString("chk_type");
        String chk_type_str = item.optString("chk_type_str");
        String chk_type_noti_str = item.optString("chk_type_noti_str");
        // Keeps only the text before the first space; for example "A B" becomes "A".
        String state = item.optString("state").split(" ")[0];
        String seyear = item.optString("seyear");
        String sesem = item.optString("sesem");
        String status = item.optString("status");
        String fin_time = item.optString("fin_time");
        String deadline = item.optString("deadline");
        String uuid = item.optString("uuid");
        String re_exam = item.optString("re_exam");
        String lib_name = item.optString("lib_name");
        AppLog.debug(simpleName, "fin_time = " + fin_time);
        AppLog.debug(simpleName, "fin_time.isblank = " + StringUtil.isBlank(fin_time));

        SpannableString ss;
        // Status "2" or "4" is treated as finished, so the title has a single bold line; any other
        // status adds a deadline line below it.
        if ("2".equals(status) || "4".equals(status)) {
            String str = String.format("%s結果通知單", chk_type_noti_str);
            ss = new SpannableString(str);
            ss.setSpan(new StyleSpan(Typeface.BOLD), 0, str.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        } else {
            String str = String.format("%s結果通知單\n請於%s前完成", chk_type_noti_str, DateUtil.format(deadline, "YYY.MM.dd"));
            ss = new SpannableString(str);
            // Spans split at the first line break: the title before it is bold, and the deadline
            // after it is resized and recolored.
            ss.setSpan(new StyleSpan(Typeface.BOLD), 0, str.indexOf("\n"), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            ss.setSpan(new AbsoluteSizeSpan((int) getResources().getDimension(R.dimen.text_size_content)), str.indexOf("\n"), str.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            ss.setSpan(new ForegroundColorSpan(Color.parseColor("#FF5201")), str.indexOf("\n"), str.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        // 布局與元件樣式設定
        ViewStyler.with(this).setColors("#FFFFFF", "#E8E8E8").setRadius(4).setStroke(1, "#307CB6").setPressedStroke(1, "#307CB6").setElevation(5).applyAll(new View[]{btn_location, btn_qrcode});
        ViewStyler.with(this).setColor("#007BA0").setRadius(5).setCornerRadii(0, 0, 4, 4).apply(linear_chk_type);
        // Reset to visible on every bind because a bmi row hides it and row views are reused by
        // the RecyclerView.
        linear_chk_type.setVisibility(View.VISIBLE);

        // The checks run in order, so a type containing both "sight" and "bmi" gets the eye icon
        // and keeps its badge.
        if (chk_type.contains("sight")) {
            Glide.with(this).load(R.drawable.icon_eye_w2).into(img_chk_type);
        } else if (chk_type.contains("tee") ||
                chk_type.contains("check_tee")) {
            Glide.with(this).load(R.drawable.icon_tooth_w).into(img_chk_type);
        } else if (chk_type.contains("bmi")) {
            // The bmi icon is still loaded even though its badge container is hidden.
            linear_chk_type.setVisibility(View.GONE);
            Glide.with(this).load(R.drawable.icon_bmi_w).into(img_chk_type);
        }

        tv_chk_type.setText(lib_name);
        tv_title.setText(String.format("%s結果通知單", chk_type_noti_str));
        tv_semester.setText(String.format("%s-%s", seyear, sesem));
        // Re-exam "1" or "2" shows the follow-up section; any other value hides the location
        // button, QR button and content text together.
        if ("1".equals(re_exam) || "2".equals(re_exam)) {
            btn_location.setVisibility(View.VISIBLE);
            tv_content.setVisibility(View.VISIBLE);

            // Statuses 0, 1 and 3 are pending: the QR button shows and the deadline is red.
            // Statuses 2 and 4 are done: the QR button hides and the completion text is green.
            switch (status) {
                case "0":
                case "1":
                case "3":
                    btn_qrcode.setVisibility(View.VISIBLE);
                    tv_content.setText(String.format("請於%s前完成複檢", DateUtil.format(deadline, "YYY-MM-dd (E)")));
                    tv_content.setTextColor(Color.parseColor("#FF0000"));
                    break;
                case "2":
                case "4":
                    btn_qrcode.setVisibility(View.GONE);
                    // The formatted finish date fills the first placeholder and the site name
                    // fills the second.
                    tv_content.setText(String.format("%s於%s完成複檢", DateUtil.format(fin_time, "YYY-MM-dd"), portal_sight_name));
                    tv_content.setTextColor(Color.parseColor("#1A8D38"));
                    break;
            }
        } else {
            btn_location.setVisibility(View.GONE);
            btn_qrcode.setVisibility(View.GONE);
            tv_content.setVisibility(View.GONE);
        }

        // 各項目點擊事件
        layout.setOnClickListener(v -> openClinicResult(uuid, chk_type, ss, v));
        // 點擊地點按鈕，開啟地圖定位
        btn_location.setOnClickListener(v -> openLocationMap(lib_name, v));
        // 點擊 QR 碼按鈕，開啟 QR 碼，複檢工具
        btn_qrcode.setOnClickListener(v -> showQrCodeDialog(item, v));
    }

    /**
     * 開啟結果網頁
     */
    private void openClinicResult(String uuid, String chk_type, SpannableString ss, View v) {
        // Ignores rapid repeat taps using the shared click throttle.
        if (session.isFastClick()) return;
        // Row taps do nothing while the ad overlay is visible, so a result page cannot open under
        // it.
        if (adLayout.getVisibility() == View.VISIBLE) return;

        try {
            String urlStr = "";
            // The parameters are serialized as JSON, encrypted as a whole, and sent as the single
            // "param" query value.
            JSONObject parameters = new JSONObject();
            parameters.put("client_id", "love-clinic-checkresult");
            parameters.put("token", session.getToken());
            parameters.put("is_app", "1");
            parameters.put("clinic_uuid", uuid);
            parameters.put("chk_type", chk_type);
            String encode_data = CryptoHelper.getInstance().encrypt(parameters.toString());

            // The server URL is joined directly to the path with no slash inserted between them.
            urlStr = String.format("%sweb-root/angular/login/v1?param=%s", session.getServerUrl(), encode_data);
            // The web view title reuses the styled text built for this row in bindClinicItem.
            CustomWebview.newInstance()
                    .setUrl(urlStr)
                    .setTitle(ss).setHeaderColor("#FFFFFF").setDividerColor("#ACACAC")
                    .setOnResultListener(bundle -> onDetailCallback(bundle))
                    .show(getSupportFragmentManager(), "clinic_detail");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 地點定位 (配合校務地圖)
     */
    private void openLocationMap(String lib_name, View v) {
        if (session.isFastClick()) return;
        // The map always opens; the list holds one site when lib_name is found in sightMap, and
        // otherwise an empty array.
        JSONArray clinicLibList = new JSONArray();
        JSONObject jsonObject = null;
        if (sightMap.containsKey(lib_name)) {
            jsonObject = (JSONObject) sightMap.get(lib_name);
            clinicLibList.put(jsonObject);
        }
        Intent intent = new Intent(this, EduMapActivity.class);
        // Passed as a JSON string, because an Intent extra cannot carry a JSONArray.
        intent.putExtra("clinicLibList", clinicLibList.toString());
        startActivity(intent);
    }

    /**
     * 顯示 QR 碼對話框
     */
    private void showQrCodeDialog(JSONObject clinicData, View v) {
        if (session.isFastClick()) return;
        // The dialog receives the whole row object, not just its uuid.
        QrCodeDialog qrcodeDialog = new QrCodeDialog(this, clinicData);
        qrcodeDialog.show();
    }

    // --- 接收結果網頁的資料 ---
    private static void onDetailCallback(JSONObject bundle) {
    }

    // --- 介面上的事件 ---
    private void onBackClicked(View view) {
        finish();
    }

    private void hideAd(View view) {
        adLayout.setVisibility(View.GONE);
    }

    /**
     * 儲存廣告偏好（不再顯示）
     */
    private void saveAdPreference(CompoundButton compoundButton, boolean isChecked) {
        // Save the preference
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        // Stores the inverse: ticking the box saves false, so the ad is hidden from the next
        // launch on; it does not hide the ad now.
        editor.putBoolean("show_clinic_ad", !isChecked);
        editor.apply();
    }

    /**
     * 載入診所地點資料，供地點按鈕使用
     */
    private void loadClinicPortalCount() {
        try {
            JSONObject parameters = new JSONObject();
            parameters.put("method", "getClinicPortalLib");
            ApiRequest2 portalRequest = new ApiRequest2(this);
            // The reply comes back through ApiCallback2 under the name "clinic_count", which
            // onApiSuccess switches on, so both strings must stay the same.
            portalRequest.send("clinic_count", session.getServerUrl(), "web-schsearch/service/oauth_data/sight/select", parameters, session.getToken(), 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 載入各學生的檢查記錄摘要（Tab 上面的數字）
     */
    private void loadStdClinicCounts() {
        try {
            // Cleared so that names from an earlier load do not linger.
            stdNames.clear();
            String stdids = "", schnos = "";
            List<RoleInfo> roles = RoleRepository.getInstance().getRoles();
            for (RoleInfo role : roles) {
                // Only parent roles contribute ids, schools and names to the request.
                if ("par".equals(role.getRole())) {
                    // Builds comma lists with a trailing comma that is trimmed below; for example
                    // ids 11 and 12 give "11,12," and then "11,12".
                    stdids += role.getStdId() + ",";
                    schnos += role.getSchno() + ",";
                    stdNames.put(Integer.valueOf(role.getStdId()), role.getStdName());
                }
            }
            // With no parent roles both strings stay empty, and the request is sent with empty
            // lists.
            stdids = StringUtil.isBlank(stdids) ? "" : stdids.substring(0, stdids.length() - 1);
            schnos = StringUtil.isBlank(schnos) ? "" : schnos.substring(0, schnos.length() - 1);
            AppLog.debug(simpleName, "stdids = " + stdids);
            AppLog.debug(simpleName, "schnos = " + schnos);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("stdids", stdids);
            jsonObject.put("schnos", schnos);

            String urlStr = String.format("%s/list/r/std_clinic_count", NavStyle.getApiUrl());
            ApiRequest apiRequest = new ApiRequest(session.getServerUrl(), urlStr);
            apiRequest.setParams(jsonObject).setToken(session.getToken()).request("GET", new ApiRequest.ApiCallback() {
                @Override
                public void onSuccess(JSONArray response, JSONObject headers) {
                    AppLog.debug("API_SUCCESS", "std_clinic_form_count = " + response.toString());
                    try {
                        // Rebuilt from scratch on each response, so repeated loads do not add
                        // duplicate tabs.
                        tabItems.clear();
                        for (int i = 0; i < response.length(); i++) {
                            JSONObject item = response.optJSONObject(i);
                            JSONArray clinicUuids = item.optJSONArray("clinicUuids");
                            // Students with no record ids get no tab at all.
                            if (clinicUuids.length() > 0) {
                                // The emptiness check runs before the add, so only the first
                                // student with records is selected and loaded; if none have
                                // records, no list is loaded.
                                if (tabItems.isEmpty()) {
                                    item.put("isSelect", true);
                                    loadStdClinicList(item.optString("schno"), item.optInt("stdid"));
                                }
                                tabItems.add(item);
                            }
                        }
                        // Always called, even when empty, so an earlier tab row is replaced.
                        tabAdapter.setList(tabItems);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(String responseString) {
                    AppLog.debug("API_FAIL", "std_clinic_form_count = " + responseString);
                    // Shows the raw response text as the error message.
                    AlertDialogBuilder.create(ClinicListActivity.this)
                            .setTitle(ClinicListActivity.this.getString(R.string.error))
                            .setMessage(responseString)
                            .show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 載入某個學生的檢查記錄列表
     */
    private void loadStdClinicList(String schno, int stdid) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("schno", schno);
            jsonObject.put("stdid", stdid);

            String urlStr = String.format("%s/list/r/std_clinic_list", NavStyle.getApiUrl());
            ApiRequest apiRequest = new ApiRequest(session.getServerUrl(), urlStr);
            apiRequest.setParams(jsonObject).setToken(session.getToken()).request("GET", new ApiRequest.ApiCallback() {
                @Override
                public void onSuccess(JSONArray response, JSONObject headers) {
                    AppLog.debug("API_SUCCESS", "std_clinic_list = " + response.toString());
                    try {
                        // The response replaces the whole list rather than adding to it.
                        clinicAdapter.setJsonArray(response);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(String responseString) {
                    AppLog.debug("API_FAIL", "std_clinic_list = " + responseString);
                    AlertDialogBuilder.create(ClinicListActivity.this)
                            .setTitle(ClinicListActivity.this.getString(R.string.error))
                            .setMessage(responseString)
                            .show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onApiError(String apiName, String code, JSONObject para) {
        AppLog.debug(simpleName, "ApiName = " + apiName + " returnCode = " + code + " para = " + para);
        try {
            progressDialog.dismiss();
            // Falls back to a generic error string when the response has no message.
            String message = para.has("message") ? para.getString("message") : getString(R.string.unkoown_error);
            // Drops everything up to the first colon; for example "E01:Not found" becomes "Not
            // found". With no colon, indexOf gives -1 and the whole message is kept.
            message = message.substring(message.indexOf(":") + 1);
            AlertDialogBuilder.create(this)
                    .setTitle(getString(R.string.error))
                    .setMessage(message)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onApiSuccess(String apiName, String returnCode, JSONObject extra, JSONArray para) {
        AppLog.debug(simpleName, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + para + " extra = " + extra);
        // Only "clinic_count" is handled; replies under any other name are only logged.
        switch (apiName) {
            case "clinic_count":
                sightMap.clear();
                if (para.length() > 0) {
                    for (int i = 0; i < para.length(); i++) {
                        JSONObject item = para.optJSONObject(i);
                        String c = item.optString("c");
                        String v = item.optString("v");
                        // The count field is parsed as an int and only positive entries are kept,
                        // keyed by their "v" value; a later entry with the same key overwrites an
                        // earlier one.
                        if (Integer.parseInt(c) > 0) {
                            sightMap.put(v, item);
                        }
                    }
                }
                break;
        }
    }
}
