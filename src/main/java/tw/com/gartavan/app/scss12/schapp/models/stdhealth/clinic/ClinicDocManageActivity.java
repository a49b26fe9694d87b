/*
 * Shows and edits a clinic's own record on one tab, and lists, adds, edits and deletes the
 * clinic's staff on a second tab. Setup parses the clinic JSON from the intent, wires the views,
 * and starts background lookups for the county/district table and the staff position names. It
 * then clicks the clinic tab, which fetches the clinic record. Every request goes through
 * ApiRequest2 with this activity as callback, and onApiSuccess switches on the request name to
 * bind data into the form or redraw the staff list. The areaMap and posnameList fields are filled
 * by those responses and read later by the pickers, and the alertDialog field holds the newest
 * staff dialog so result dialogs can close it.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdhealth.clinic;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import callback.ApiCallback2;

import rj.ClinicLoginRecordDialog;
import setting.NavStyle;

import request.ApiRequest2;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.AppLog;
import core.AppSettings;

import account.AccountManager;

import model.UserProfile;

import base.BaseActivity;

import app.util.AlertDialogBuilder;
import app.util.ViewStyler;

/**
 * Implements ApiCallback2 so that each ApiRequest2 built with this activity reports back through
 * onApiSuccess or onApiFailure. The request name given as the first argument of request is the key
 * both methods see.
 */
public class ClinicDocManageActivity extends BaseActivity implements ApiCallback2 {
    //畫面元件
    //setting tab
    private AlleTextView tvClinicName, tvDocName, tvClinicSetting, tvPersonSetting;
    private LinearLayout btnClinicSetting, btnPersonSetting;
    private ImageView imgClinicSetting, imgPersonSetting;
    //clinic setting
    private LinearLayout layoutClinicSetting;
    private LinearLayout linearArea;
    private LinearLayout linearMapWarning;
    private AlleTextView tvType, tvCity, tvArea, btnSave;
    private EditText editName, editAddr, editPhone, editOpentime, editDesc, editWebsite;
    private ImageView imgMap;
    //person setting
    private ConstraintLayout layoutPersonSetting;
    private LinearLayout btnLoginRecord, layoutPersonList;
    private LinearLayout btnAddPerson;
    private AlleTextView tvPersonCount;

    /**
     * Supplies the base URL and access token for every request, and the isRapidClick guard used by
     * several click handlers.
     */
    private AppSettings session;
    private UserProfile userProfile;
    /**
     * Clinic record taken from the intent extra named clinic. Its uuid scopes every clinic and
     * staff request, and its staff_auth decides whether the signed-in user may edit or delete
     * staff rows. Without the extra it stays an empty object, so every optString lookup on it
     * yields an empty string.
     */
    private JSONObject clinicInfo = new JSONObject();
    private ProgressDialog progressDialog;
    /**
     * Latest add/edit staff dialog built by showStaffEditDialog. It is replaced on each open, and
     * dismissed by the close and cancel icons and by the OK buttons of the insert, update and
     * delete result dialogs.
     */
    private AlertDialog alertDialog;
    /**
     * County id (countryid_new from getPortalLib) mapped to that county's JSONArray of districts.
     * It stays empty until that response arrives.
     */
    private final Map areaMap = new HashMap();
    /**
     * Position entries from getClinicStaffPosname, where k is the id sent as staff_posid and v is
     * the shown label. It stays empty until that response arrives.
     */
    private JSONArray posnameList = new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clinic_doc_manage);
        initialize();
    }

    private void initialize() {
        try {
            session = AppSettings.getInstance();
            userProfile = AccountManager.getInstance(this).getCurrentUser();
            // Parsed before findViews, because findViews reads the clinic name and staff_posname
            // from it.
            clinicInfo = new JSONObject(this.getIntent().hasExtra("clinic") ? this.getIntent().getStringExtra("clinic") : "{}");

            findViews();
            initNavigationBar();

            // Neither lookup shows a loading dialog. They only fill areaMap and posnameList for
            // the pickers used later.
            requestPortalLib();
            requestStaffPosnames();

            // Runs last, after findViews has attached the tab listeners, so this click selects the
            // clinic tab and fetches the clinic record.
            btnClinicSetting.performClick();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void findViews() {
        //setting tab
        tvClinicName = findViewById(R.id.tv_clinicname);
        tvDocName = findViewById(R.id.tv_docname);
        tvClinicSetting = findViewById(R.id.tv_clinic_setting);
        tvPersonSetting = findViewById(R.id.tv_person_setting);
        btnClinicSetting = findViewById(R.id.btn_clinic_setting);
        btnPersonSetting = findViewById(R.id.btn_person_setting);
        imgClinicSetting = findViewById(R.id.img_clinic_setting);
        imgPersonSetting = findViewById(R.id.img_person_setting);
        //clinic setting
        layoutClinicSetting = findViewById(R.id.layout_clinic_setting);
        linearArea = findViewById(R.id.linear_area);
        linearMapWarning = findViewById(R.id.linear_map_warning);
        tvType = findViewById(R.id.tv_type);
        tvCity = findViewById(R.id.tv_city);
        tvArea = findViewById(R.id.tv_area);
        btnSave = findViewById(R.id.btn_save);
        editName = findViewById(R.id.edit_name);
        editAddr = findViewById(R.id.edit_addr);
        editPhone = findViewById(R.id.edit_phone);
        editOpentime = findViewById(R.id.edit_opentime);
        editDesc = findViewById(R.id.edit_desc);
        editWebsite = findViewById(R.id.edit_website);
        imgMap = findViewById(R.id.img_map);
        //person setting
        layoutPersonSetting = findViewById(R.id.layout_person_setting);
        btnLoginRecord = findViewById(R.id.btn_login_record);
        layoutPersonList = findViewById(R.id.layout_person_list);
        btnAddPerson = findViewById(R.id.btn_add_person);
        tvPersonCount = findViewById(R.id.tv_person_count);

        //clinic setting style
        ViewStyler.with(this)
                .backgroundColors("#FFFFFF", "#E8E8E8")
                .cornerRadius(8)
                .stroke(1, "#F1F1F1")
                .pressedStroke(1, "#F1F1F1")
                .padding(4, 4, 8, 8)
                .applyToAll(new View[]{editName, linearArea, editAddr, editPhone, editOpentime, editDesc, editWebsite});
        //save button style
        ViewStyler.with(this)
                .backgroundColors("#007BA0", "#005B80")
                .cornerRadius(8)
                .paddingAll(8)
                .applyTo(btnSave);
        //login record button style
        ViewStyler.with(this)
                .backgroundColors("#FFFFFF", "#E8E8E8")
                .cornerRadius(8)
                .stroke(1, "#379898")
                .pressedStroke(1, "#379898")
                .padding(4, 4, 8, 8)
                .applyTo(btnLoginRecord);
        //add person button style
        ViewStyler.with(this)
                .gradientType(1)
                .backgroundColors("#1EAA64", "#0E8A44")
                .paddingAll(8)
                .applyTo(btnAddPerson);

        tvClinicName.setText(clinicInfo.optString("name"));
        // Joins the user's name with the clinic's staff_posname, or with a fixed default label
        // when that key is missing.
        tvDocName.setText(String.format("%s%s", userProfile.getName(), clinicInfo.optString("staff_posname", "醫師")));

        // Keeps the map warning visible while the address is blank. The setText in bindClinicInfo
        // also fires this watcher, so the warning matches the loaded address right away.
        editAddr.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                linearMapWarning.setVisibility(StringUtil.isBlank(charSequence.toString()) ? View.VISIBLE : View.GONE);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // 切換tab
        btnClinicSetting.setOnClickListener(this::onClinicSettingClick);
        btnPersonSetting.setOnClickListener(this::onPersonSettingClick);
    }

    /**
     * Each tab click switches the visible panel and also re-fetches that panel's data from the
     * server, so returning to a tab reloads it.
     */
    private void onClinicSettingClick(View view) {
        switchSettingTab("clinic_setting");
        requestClinicSightList(clinicInfo.optString("uuid"));
    }

    private void onPersonSettingClick(View view) {
        switchSettingTab("person_setting");
        requestStaffList(clinicInfo.optString("uuid"));
    }

    /**
     * First resets both tab buttons to the unselected colours and style, then restyles only the
     * chosen one, so exactly one button looks selected after any call. Any name other than
     * person_setting falls into the clinic case through default.
     */
    private void switchSettingTab(String tabname) {
        ColorStateList selectColor = ColorStateList.valueOf(Color.parseColor("#007BA0"));
        tvClinicSetting.setTextColor(selectColor);
        tvPersonSetting.setTextColor(selectColor);
        imgClinicSetting.setImageTintList(selectColor);
        imgPersonSetting.setImageTintList(selectColor);
        //button style--unselected
        ViewStyler.with(this)
                .backgroundColors("#F5F5F5", "#D5D5D5")
                .cornerRadius(100)
                .paddingAll(6)
                .applyToAll(new View[]{btnClinicSetting, btnPersonSetting});

        switch (tabname) {
            case "clinic_setting":
            default:
                layoutClinicSetting.setVisibility(View.VISIBLE);
                layoutPersonSetting.setVisibility(View.GONE);
                //button style--selected
                ViewStyler.with(this)
                        .backgroundColors("#007BA0", "#005B80")
                        .cornerRadius(100)
                        .paddingAll(6)
                        .applyTo(btnClinicSetting);
                imgClinicSetting.setImageTintList(ColorStateList.valueOf(Color.WHITE));
                tvClinicSetting.setTextColor(Color.WHITE);
                break;
            case "person_setting":
                layoutClinicSetting.setVisibility(View.GONE);
                layoutPersonSetting.setVisibility(View.VISIBLE);
                //button style--selected
                ViewStyler.with(this)
                        .backgroundColors("#007BA0", "#005B80")
                        .cornerRadius(100)
                        .paddingAll(6)
                        .applyTo(btnPersonSetting);
                imgPersonSetting.setImageTintList(ColorStateList.valueOf(Color.WHITE));
                tvPersonSetting.setTextColor(Color.WHITE);
                break;
        }
    }

    private void initNavigationBar() {
        final NavigationBar navbar = NavigationBar.createDefault();

        View.OnClickListener leftBtn = this::onBackClick;

        navbar.addLeftView(NavigationBar.createImageView(this, R.drawable.icon_chevron_left, null, null, -1, leftBtn));
        navbar.setTitleText(NavStyle.DEFAULT);

        final FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragTransaction = fm.beginTransaction();
        // Adds the bar when the container is empty and otherwise replaces what is there, so the
        // container ends with one bar either way.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            fragTransaction.add(R.id.modeltopLayout, navbar);
            fragTransaction.commit();
        } else {
            fragTransaction.replace(R.id.modeltopLayout, navbar);
            fragTransaction.commit();
        }
    }

    private void onBackClick(View view) {
        finish();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View view = getCurrentFocus();
            if (view instanceof EditText) {
                Rect rect = new Rect();
                view.getGlobalVisibleRect(rect);
                if (!rect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    view.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onApiFailure(String apiName, String returnCode, JSONObject para) {
        AppLog.debug(logTag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + para);
        // Every failure closes the loading dialog, whichever request it came from.
        dismissProgress();
        try {
            String errorMsg = para.has("message") ? para.getString("message") : getString(R.string.unkoown_error);
            // Keeps the text after the first colon. With no colon, indexOf returns -1, the start
            // becomes 0 and the whole message shows. Example: E01:timeout shows timeout.
            String shortMsg = errorMsg.substring(errorMsg.indexOf(":") + 1);
            AlertDialogBuilder.with(this)
                    .setTitle(getString(R.string.error))
                    .setMessage(shortMsg)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onApiSuccess(String apiName, String returnCode, JSONObject para, JSONArray list) throws JSONException {
        AppLog.debug(logTag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + list + " extra = " + para);
        // Runs on every response, including the silent portal and position lookups, so any reply
        // ends whatever loading dialog is up.
        dismissProgress();
        switch (apiName) {
            case "updateClinicPortalSight": {
                JSONObject result = list.optJSONObject(0);
                int successCount = result.optInt("value");

                AlertDialogBuilder.with(this)
                        .setTitle(getString(R.string.notice))
                        .setMessage(successCount > 0 ? "編輯成功" : "編輯失敗")
                        .show();
                break;
            }
            case "updateStaff": {
                JSONObject result = list.optJSONObject(0);
                int successCount = result.optInt("value");

                AlertDialogBuilder.with(this)
                        .setTitle(getString(R.string.notice))
                        .setMessage(successCount > 0 ? "編輯成功" : "編輯失敗")
                        .setPositiveButton("確定", this::onEditSuccessOk)
                        .show();

                requestStaffList(clinicInfo.optString("uuid"));
                break;
            }
            case "insertStaff": {
                JSONObject result = list.optJSONObject(0);
                int successCount = result.optInt("value");

                AlertDialogBuilder.with(this)
                        .setTitle(getString(R.string.notice))
                        .setMessage(successCount > 0 ? "新增成功" : "新增失敗")
                        .setPositiveButton("確定", this::onDismissTargetDialog)
                        .show();

                requestStaffList(clinicInfo.optString("uuid"));
                break;
            }
            case "deleteStaff": {
                JSONObject result = list.optJSONObject(0);
                int successCount = result.optInt("value");

                AlertDialogBuilder.with(this)
                        .setTitle(getString(R.string.notice))
                        .setMessage(successCount > 0 ? "刪除成功" : "刪除失敗")
                        .setPositiveButton("確定", this::onDeleteSuccessOk)
                        .show();

                requestStaffList(clinicInfo.optString("uuid"));
                break;
            }
            case "getClinicSightList":
                // With an empty result the form stays unbound, and the save button gets no
                // listener, since only bindClinicInfo attaches one.
                if (list.length() > 0) {
                    bindClinicInfo(list.optJSONObject(0));
                }
                break;
            case "getClinicStaffPosname":
                for (int i = 0; i < list.length(); i++) {
                    JSONObject obj = list.optJSONObject(i);
                    // Copies the label v into a text key on each entry, next to k and v.
                    // posnameList is then handed as is to the position picker.
                    obj.put("text", obj.optString("v"));
                }
                posnameList = list;
                break;
            case "getStaffList":
                // An empty result leaves the rows and the count text from the previous draw in
                // place.
                if (list.length() > 0) {
                    showStaffList(list);
                }
                break;
            case "getPortalLib":
                if (list.length() > 0) {
                    // Walks addr_gencity_list. Each county's city_list is stored under its
                    // countryid_new after city is copied into a text key on every district. A
                    // missing array at either level counts as empty.
                    JSONArray genCityList = list.optJSONObject(0).optJSONArray("addr_gencity_list");
                    if (genCityList == null) genCityList = new JSONArray();
                    for (int i = 0; i < genCityList.length(); i++) {
                        JSONObject genCity = genCityList.optJSONObject(i);
                        JSONArray cityList = genCity.optJSONArray("city_list");
                        if (cityList == null) cityList = new JSONArray();
                        for (int j = 0; j < cityList.length(); j++) {
                            JSONObject city = cityList.optJSONObject(j);
                            city.put("text", city.optString("city"));
                        }
                        areaMap.put(genCity.optString("countryid_new"), cityList);
                    }
                }
                break;
        }

    }

    /**
     * Fetches one clinic record by uuid. The reply arrives as getClinicSightList and is passed to
     * bindClinicInfo.
     */
    private void requestClinicSightList(String uuid) {
        try {
            showLoading("資料讀取中...");
            JSONObject para = new JSONObject();
            para.put("method", "getClinicSightList");
            para.put("sight_uuid", uuid);

            new ApiRequest2(this).request(
                    "getClinicSightList",
                    session.getTargetUrlBase(),
                    "web-schsearch/service/oauth_data/sight/select",
                    para,
                    session.getAccessToken(),
                    1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the form and attaches the area, map and save listeners. The district id lives in an
     * AtomicReference shared by the picker and save lambdas, so a district picked in the list
     * dialog is what save sends. The county id stays fixed at the loaded value.
     */
    private void bindClinicInfo(JSONObject info) {
        try {
            String ccountry_id = info.optString("ccountry_id");
            AtomicReference<String> ccity_id = new AtomicReference<>(info.optString("ccity_id"));

            editName.setText(info.optString("name"));
            // Type, county and district are text views, not inputs. Only the district can change,
            // and only through the picker.
            tvType.setText(info.optString("libno_sub_desc"));
            tvCity.setText(info.optString("ccountry_desc"));
            tvArea.setText(info.optString("ccity_desc"));
            editAddr.setText(info.optString("croad"));
            editPhone.setText(info.optString("contact_tel"));
            editOpentime.setText(info.optString("open_memo"));
            editDesc.setText(info.optString("description"));
            editWebsite.setText(info.optString("main_url"));

            linearArea.setOnClickListener(v -> showAreaPicker(ccountry_id, ccity_id, v));
            imgMap.setOnClickListener(this::onOpenMap);
            btnSave.setOnClickListener(v -> onSaveClinic(info, ccountry_id, ccity_id, v));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Offers the districts stored under the loaded county id. Before getPortalLib answers, or for
     * an unknown county, the list is empty. A pick sets both the shared district id and the shown
     * district name.
     */
    private void showAreaPicker(String ccountry_id, AtomicReference<String> ccity_id, View v) {
        JSONArray cityList = (JSONArray) areaMap.get(ccountry_id);
        if (cityList == null) cityList = new JSONArray();

        AlertDialogBuilder.with(this)
                .setTitle("請選擇地區")
                .setItems(cityList, (di, which, data) -> {
                    ccity_id.set(data.optString("city_id"));
                    tvArea.setText(data.optString("city"));
                })
                .showList();
    }

    private void onOpenMap(View view) {
        if (session.isRapidClick()) return;

        // Joins county, district and address with no separators and URL-encodes the result as the
        // map query. Example: county A, district B and road C give q=ABC.
        Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + Uri.encode(String.format("%s%s%s", tvCity.getText().toString(), tvArea.getText().toString(), editAddr.getText().toString())));
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        // Pinned to the Maps package, so when that app is missing the user sees a toast and no
        // other app opens.
        mapIntent.setPackage("com.google.android.apps.maps");
        if (mapIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(mapIntent);
        } else {
            Toast.makeText(this, "請安裝 Google Maps 應用程式", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Checks name, address and phone in that order and stops with a toast at the first blank one.
     * The payload takes uuid and type from the loaded record, the fixed county id and the current
     * district id, and the remaining fields from the form. Hours, description and website may be
     * blank.
     */
    private void onSaveClinic(JSONObject info, String ccountry_id, AtomicReference<String> ccity_id, View v) {
        if (session.isRapidClick()) return;

        try {
            if (StringUtil.isBlank(editName.getText().toString())) {
                Toast.makeText(this, "請輸入診所名稱", Toast.LENGTH_SHORT).show();
                return;
            }
            if (StringUtil.isBlank(editAddr.getText().toString())) {
                Toast.makeText(this, "請輸入診所地址", Toast.LENGTH_SHORT).show();
                return;
            }
            if (StringUtil.isBlank(editPhone.getText().toString())) {
                Toast.makeText(this, "請輸入診所市話", Toast.LENGTH_SHORT).show();
                return;
            }
            JSONObject para = new JSONObject();
            para.put("uuid", info.optString("uuid"));
            para.put("libno_sub_desc", info.optString("libno_sub_desc"));
            para.put("name", editName.getText());
            para.put("contact_tel", editPhone.getText());
            para.put("ccountry_id", ccountry_id);
            para.put("ccity_id", ccity_id.get());
            para.put("croad", editAddr.getText());
            para.put("description", editDesc.getText());
            para.put("open_memo", editOpentime.getText());
            para.put("main_url", editWebsite.getText());

            requestUpdateClinic(para);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same staff/select path as requestStaffPosnames. The method field and the request
     * name tell the two apart.
     */
    private void requestStaffList(String clinicUuid) {
        try {
            showLoading("資料讀取中...");
            JSONObject para = new JSONObject();
            para.put("method", "getStaffList");
            para.put("sight_uuid", clinicUuid);

            new ApiRequest2(this).request(
                    "getStaffList",
                    session.getTargetUrlBase(),
                    "web-schsearch/service/oauth_data/staff/select",
                    para,
                    session.getAccessToken(),
                    1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the staff panel from scratch: clears the old rows, inflates one row per entry,
     * collects each mobile number in list order for the login-record dialog, and counts the rows
     * flagged is_reg.
     */
    private void showStaffList(JSONArray list) {
        try {
            layoutPersonList.removeAllViews();
            JSONArray phoneArray = new JSONArray();
            int regCount = 0;
            for (int i = 0; i < list.length(); i++) {
                //item view
                ConstraintLayout layout_person_item = (ConstraintLayout) LayoutInflater.from(this).inflate(R.layout.item_clinic_person_setting, null);
                ImageView img_head = layout_person_item.findViewById(R.id.img_head);
                AlleTextView tv_name = layout_person_item.findViewById(R.id.tv_name);
                AlleTextView tv_posname = layout_person_item.findViewById(R.id.tv_posname);
                ImageView img_setting = layout_person_item.findViewById(R.id.img_setting);
                AlleTextView tv_phone = layout_person_item.findViewById(R.id.tv_phone);
                AlleTextView tv_reg = layout_person_item.findViewById(R.id.tv_reg);
                LinearLayout btn_delete = layout_person_item.findViewById(R.id.btn_delete);
                LinearLayout btn_edit = layout_person_item.findViewById(R.id.btn_edit);
                //style
                ViewStyler.with(this)
                        .backgroundColor("#007BA0")
                        .cornerRadius(5)
                        .padding(0, 0, 4, 4)
                        .applyTo(tv_posname);
                //get person data
                JSONObject person = list.optJSONObject(i);
                String uuid = person.optString("uuid");
                String name = person.optString("staff_name");
                String posname = person.optString("staff_posname");
                String phone = person.optString("staff_mobile");
                String auth = person.optString("staff_auth");
                boolean isReg = person.optBoolean("is_reg");
                phoneArray.put(phone);
                //set person data
                tv_name.setText(name);
                tv_posname.setText(posname);
                tv_phone.setText(phone);
                tv_reg.setText(isReg ? "(已註冊)" : "");
                regCount = isReg ? regCount + 1 : regCount;
                //權限為4的人員以主色顯示頭像並顯示設定圖示
                if ("4".equals(auth)) {
                    img_head.setColorFilter(Color.parseColor("#007BA0"));
                    img_setting.setVisibility(View.VISIBLE);
                } else {
                    img_head.setColorFilter(Color.parseColor("#BEBEBE"));
                    img_setting.setVisibility(View.GONE);
                }
                //登入者權限為4且該人員權限非4時顯示(刪除/編輯)
                if ("4".equals(clinicInfo.optString("staff_auth")) && !"4".equals(auth)) {
                    btn_delete.setVisibility(View.VISIBLE);
                    btn_edit.setVisibility(View.VISIBLE);
                    // Puts a red notice before an editable row whose previous row has auth 4.
                    // Example: auths 4,4,2,3 get one notice before index 2, while 4,2,4,3 get
                    // notices before index 1 and index 3.
                    if (i > 0 && "4".equals(list.optJSONObject(i - 1).optString("staff_auth"))) {
                        TextView tv = new TextView(this);
                        tv.setText("    如人員有異動，請立即更新以下人員資訊");
                        tv.setTextSize(14);
                        tv.setTextColor(Color.RED);
                        layoutPersonList.addView(tv);
                    }
                } else {
                    btn_delete.setVisibility(View.GONE);
                    btn_edit.setVisibility(View.GONE);
                }
                //clicked
                btn_delete.setOnClickListener(v -> onDeleteStaffClick(name, uuid, v));
                btn_edit.setOnClickListener(v -> onEditStaffClick(person, v));

                layoutPersonList.addView(layout_person_item);
            }
            //人員數量設定文字
            String s = String.format("總計 %s人 / 已註冊 %s人", list.length(), regCount);
            SpannableString ss = new SpannableString(s);
            // Colours each count through the unit character after it. Example: with 5 staff and 3
            // registered, the first span runs from the first 5 to just past the first unit
            // character, and the second from the last 3 to just past the last one. The second span
            // searches from the end because the registered count is the later number.
            ss.setSpan(new ForegroundColorSpan(Color.parseColor("#4E82E6")), s.indexOf(String.valueOf(list.length())), s.indexOf("人") + 1, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new ForegroundColorSpan(Color.parseColor("#4E82E6")), s.lastIndexOf(String.valueOf(regCount)), s.lastIndexOf("人") + 1, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvPersonCount.setText(ss);
            //按鈕觸發
            btnLoginRecord.setOnClickListener(v -> onLoginRecordClick(phoneArray, v));
            btnAddPerson.setOnClickListener(v -> onAddPersonClick(v));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onEditStaffClick(JSONObject person, View v) {
        showStaffEditDialog(person);
    }

    /**
     * After the rapid-click guard, opens the login-record dialog for the phones gathered by
     * showStaffList.
     */
    private void onLoginRecordClick(JSONArray array, View v) {
        if (session.isRapidClick()) return;

        new ClinicLoginRecordDialog(this, array).show();
    }

    private void onAddPersonClick(View v) {
        if (session.isRapidClick()) return;

        showStaffEditDialog(new JSONObject());
    }

    /**
     * Asks for confirmation first. Only the confirm button sends the delete, and cancel just
     * closes the prompt.
     */
    private void onDeleteStaffClick(String name, String uuid, View v) {
        AlertDialogBuilder.with(this)
                .setTitle(getString(R.string.notice))
                .setMessage(String.format("確定刪除人員 %s ?", name))
                .setPositiveButton("確定刪除", (v1) -> onDeleteConfirmed(uuid, v1))
                .setNegativeButton("取消", null)
                .show();
    }

    private void onDeleteConfirmed(String uuid, View v) {
        requestDeleteStaff(uuid);
    }

    /**
     * One dialog serves both add and edit, and an empty person object means add. The dialog is
     * stored in alertDialog so the close icon, cancel and the later result dialogs can dismiss it.
     * The chosen position id sits in an AtomicReference shared by the picker and the confirm
     * handler.
     */
    private void showStaffEditDialog(JSONObject person) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_clinic_staff_edit, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(view);
        alertDialog = builder.create();

        AlleTextView tv_title = view.findViewById(R.id.tv_title);
        ImageView img_close = view.findViewById(R.id.img_close);
        LinearLayout linear_edit_posname = view.findViewById(R.id.linear_edit_posname);
        AlleTextView tv_edit_posname = view.findViewById(R.id.tv_edit_posname);
        EditText edit_name = view.findViewById(R.id.edit_name);
        EditText edit_phone = view.findViewById(R.id.edit_phone);
        AlleTextView tv_phone_remind = view.findViewById(R.id.tv_phone_remind);
        AlleTextView tv_cancel = view.findViewById(R.id.tv_cancel);
        AlleTextView tv_confirm = view.findViewById(R.id.tv_confirm);
        //add style
        ViewStyler.with(this)
                .stroke(1, "#F1F1F1")
                .cornerRadius(8)
                .padding(4, 4, 8, 8)
                .applyToAll(new View[]{linear_edit_posname, edit_name, edit_phone});
        ViewStyler.with(this)
                .backgroundColors("#BEBEBE", "#AEAEAE")
                .cornerRadius(4)
                .padding(4, 4, 8, 8)
                .applyTo(tv_cancel);
        ViewStyler.with(this)
                .backgroundColors("#30445E", "#20344E")
                .cornerRadius(4)
                .padding(4, 4, 8, 8)
                .applyTo(tv_confirm);

        boolean isNew = person.length() == 0;
        String uuid = person.optString("uuid");
        String name = person.optString("staff_name");
        String posname = person.optString("staff_posname");
        String phone = person.optString("staff_mobile");
        JSONObject firstPos = posnameList.optJSONObject(0);
        // For a new entry the id starts at the first position's k when one exists. For an edit it
        // is the person's staff_posid. The picker can overwrite either.
        AtomicReference<String> posid = new AtomicReference<>(isNew && firstPos != null ? firstPos.optString("k") : person.optString("staff_posid"));

        tv_title.setText(isNew ? "新增診所人員" : "編輯診所人員");
        // For a new entry the label and posid start at the first position, or stay blank when the
        // position list is empty.
        tv_edit_posname.setText(isNew ? (firstPos != null ? firstPos.optString("v") : "") : posname);
        edit_name.setText(name);
        edit_phone.setText(phone);
        edit_phone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Valid means exactly 10 characters starting with 09. Example: 0912345678 hides
                // the reminder, while 091234567 shows it with a red stroke. The watcher is added
                // after the initial setText, so a loaded number is checked only once edited, and
                // confirm itself checks only that the field is not blank.
                boolean isValidPhone = s.toString().startsWith("09") && s.length() == 10;
                tv_phone_remind.setVisibility(isValidPhone ? View.GONE : View.VISIBLE);
                //edit_phone style
                ViewStyler.with(ClinicDocManageActivity.this)
                        .stroke(1, isValidPhone ? "#F1F1F1" : "#FF0000")
                        .cornerRadius(8)
                        .padding(4, 4, 8, 8)
                        .applyToAll(new View[]{edit_phone});
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        img_close.setOnClickListener(this::onCloseIconClick);
        // Passes the shared id holder and the label view, so a pick updates both what is shown and
        // what confirm sends.
        linear_edit_posname.setOnClickListener(v -> showPosnamePicker(posid, tv_edit_posname, v));
        tv_cancel.setOnClickListener(this::onCancelClick);
        tv_confirm.setOnClickListener(v -> onConfirmStaff(tv_edit_posname, edit_name, edit_phone, posid, isNew, uuid, v));
        alertDialog.show();
    }

    /**
     * Lists posnameList. Picking an entry stores its k as the id and shows its v, which is the
     * label onConfirmStaff checks.
     */
    private void showPosnamePicker(AtomicReference<String> posid, AlleTextView tv_edit_posname, View v) {
        AlertDialogBuilder.with(this)
                .setTitle("請選擇職務")
                .setItems(posnameList, (di, which, data) -> {
                    posid.set(data.optString("k"));
                    tv_edit_posname.setText(data.optString("v"));
                })
                .showList();
    }

    private void onCloseIconClick(View v) {
        alertDialog.dismiss();
    }

    private void onCancelClick(View v) {
        alertDialog.dismiss();
    }

    /**
     * Requires a position label, a name and a phone, in that order. When isPost is true it sends
     * insertStaff scoped by the clinic uuid, otherwise updateStaff keyed by the person's uuid. The
     * dialog stays open here, and the result dialog's OK button closes it.
     */
    private void onConfirmStaff(AlleTextView tvPosname, EditText editName, EditText editPhone, AtomicReference<String> posid, boolean isPost, String uuid, View v) {
        if (StringUtil.isBlank(tvPosname.getText().toString())) {
            Toast.makeText(this, "請選擇診所人員職務", Toast.LENGTH_SHORT).show();
            return;
        }
        if (StringUtil.isBlank(editName.getText().toString())) {
            Toast.makeText(this, "請輸入診所人員姓名", Toast.LENGTH_SHORT).show();
            return;
        }
        if (StringUtil.isBlank(editPhone.getText().toString())) {
            Toast.makeText(this, "請輸入診所人員電話", Toast.LENGTH_SHORT).show();
            return;
        }
        JSONObject para = new JSONObject();
        try {
            para.put("staff_name", editName.getText().toString());
            para.put("staff_mobile", editPhone.getText().toString());
            para.put("staff_posid", posid.get());
            if (isPost) {
                para.put("method", "insertStaff");
                para.put("sight_uuid", clinicInfo.optString("uuid"));
                requestInsertStaff(para);
            } else {
                para.put("method", "updateStaff");
                para.put("uuid", uuid);
                requestUpdateStaff(para);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the county/district table with an empty body and no loading dialog. The result fills
     * areaMap.
     */
    private void requestPortalLib() {
        try {
            new ApiRequest2(this).request(
                    "getPortalLib",
                    session.getTargetUrlBase(),
                    "web-schsearch/rest/service/getPortalLib",
                    new JSONObject(),
                    session.getAccessToken(),
                    1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs once at startup. Until it returns, the add/edit dialog starts with a blank position and
     * the picker shows an empty list.
     */
    private void requestStaffPosnames() {
        try {
            JSONObject para = new JSONObject();
            para.put("method", "getClinicStaffPosname");

            new ApiRequest2(this).request(
                    "getClinicStaffPosname",
                    session.getTargetUrlBase(),
                    "web-schsearch/service/oauth_data/staff/select",
                    para,
                    session.getAccessToken(),
                    1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes by staff uuid. The success branch in onApiSuccess then reloads the list.
     */
    private void requestDeleteStaff(String uuid) {
        try {
            showLoading(getString(R.string.loading));
            JSONObject para = new JSONObject();
            para.put("method", "deleteStaff");
            para.put("uuid", uuid);

            new ApiRequest2(this).request(
                    "deleteStaff",
                    session.getTargetUrlBase(),
                    "web-schsearch/service/oauth_data/staff/delete",
                    para,
                    session.getAccessToken(),
                    1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void requestInsertStaff(JSONObject para) {
        try {
            showLoading(getString(R.string.loading));
            new ApiRequest2(this).request(
                    "insertStaff",
                    session.getTargetUrlBase(),
                    "web-schsearch/service/oauth_data/staff/insert",
                    para,
                    session.getAccessToken(),
                    1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void requestUpdateStaff(JSONObject para) {
        try {
            showLoading(getString(R.string.loading));
            new ApiRequest2(this).request(
                    "updateStaff",
                    session.getTargetUrlBase(),
                    "web-schsearch/service/oauth_data/staff/update",
                    para,
                    session.getAccessToken(),
                    1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void requestUpdateClinic(JSONObject para) {
        try {
            showLoading(getString(R.string.loading));
            // The method field is added here rather than in onSaveClinic, and it matches the
            // request name used for dispatch.
            para.put("method", "updateClinicPortalSight");
            new ApiRequest2(this).request(
                    "updateClinicPortalSight",
                    session.getTargetUrlBase(),
                    "web-schsearch/service/oauth_data/sight/update",
                    para,
                    session.getAccessToken(),
                    1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates and shows a non-cancelable dialog only when none is showing. A call while one is up
     * keeps that dialog and its earlier message. The dialog lasts until dismissProgress runs on
     * the next response.
     */
    private void showLoading(String message) {
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(message);
            progressDialog.show();
        }
    }

    /**
     * Closes the staff dialog once the update result is acknowledged.
     */
    private void onEditSuccessOk(View view) {
        alertDialog.dismiss();
    }

    private void onDeleteSuccessOk(View view) {
        // the staff edit dialog may never have been opened before a delete
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
    }

    /**
     * Closes the add dialog once the insert result is acknowledged.
     */
    private void onDismissTargetDialog(View view) {
        alertDialog.dismiss();
    }

    /**
     * Does nothing when no dialog was ever created or when it is already closed.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
