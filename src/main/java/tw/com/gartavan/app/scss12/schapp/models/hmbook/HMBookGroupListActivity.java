/*
 * Shows a list of groups for one date, with signed and total counts, when the mode is "4"; any
 * other mode forwards straight to HMBookListActivity and closes this screen. onCreate runs init,
 * which reads the date from the intent, adds the date bar, binds views and then routes. In mode
 * "4" it sends the "getHomeBook" and "getText" requests, and onApiSuccess handles the results by
 * those names. "getText" settings toggle the medicine and temperature links and rebuild the
 * navigation bar, while "getHomeBook" flattens every element's "cls" groups into the list. The
 * shared nowDate field feeds each request and every screen opened from here; a date-bar change or
 * a return from settings reloads the groups.
 */
package tw.com.gartavan.app.scss12.schapp.models.hmbook;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;

import config.ApiUrls;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import callback.ApiCallback;
import callback.ApiCallback2;

import request.ApiRequest2;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.models.download.DownloadListActivity;
import tw.com.gartavan.app.scss12.schapp.pub.ModelDatebar;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.AppLog;
import app.core.DateSelectListener;
import app.core.GlobalConfig;

import account.AccountManager;
import data.ModuleManager;

import model.UserProfile;

import base.BaseActivity;

import util.DateUtil;

/**
 * Serves as the callback for the API requests it starts and for date picks from the date bar.
 */
public class HMBookGroupListActivity extends BaseActivity
        implements ApiCallback2, ApiCallback, DateSelectListener {
    private LayoutInflater layoutInflater;
    private RecyclerView listRecycle;
    /**
     * This start value is overwritten in loadNowDate by the intent's "nowDate" extra when the
     * caller passed one.
     */
    private String nowDate = DateUtil.getToday(8);
    /**
     * Stays false until a "getText" response sets it from "clm2_download_area_enable".
     * setupNavigation reads it, so the first bar, built in init, uses false.
     */
    boolean downloadAreaEnable;
    private AlleTextView medText, statText, tempText;
    private AlleTextView clsText;
    private AlleTextView countText;
    private UserProfile accountData;
    private LinearLayout clsLayout;
    private AlleTextView noDataText;
    private final Calendar calendar = Calendar.getInstance();

    /**
     * Defaults to "1"; routeByMode may replace it, and only the value "4" keeps this screen open.
     */
    private String clm2Mode = "1";
    /**
     * The text after the last dot of the runtime class name, for example
     * "HMBookGroupListActivity", used as the log tag.
     */
    private final String className =
            getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    /**
     * Set from "clm2_teacher_public" in a "getText" response and passed on to HMBookListActivity;
     * it stays false until that response arrives.
     */
    private boolean teacherPublic;

    private GlobalConfig session;

    /**
     * Sent as the "nowYear" extra when the statistics screen is opened.
     */
    private final String emptyString = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = GlobalConfig.getInstance();
        session.addActivity(this);
        // The layout must be set before init, because bindViews looks up its views in this layout.
        setContentView(R.layout.models_hm_book_group_list);
        init();
    }

    /**
     * The order matters: nowDate must be loaded before setupDateBar and routeByMode read it, and
     * views must be bound before routeByMode sends requests whose results write to them.
     */
    private void init() {

        //取得帳號資料
        accountData = AccountManager.getInstance(this).getAccountData();

        AppLog.d(className, "accountData = " + accountData);

        layoutInflater = LayoutInflater.from(this);

        loadNowDate();

        setupDateBar(); // 日期選單

        bindViews();
        setClickListeners();
        // This call may start HMBookListActivity and call finish(); setupNavigation below still
        // runs in that case.
        routeByMode();
        setupNavigation();
    }

    private void loadNowDate() {
        final String extraDate = getIntent().getStringExtra("nowDate");
        if (extraDate != null) {
            nowDate = extraDate;
        }
    }

    private void onBackClick(View v) {
        goBack();
    }

    private void onDownloadClick(View v) {
        openDownloadList();
    }

    private void onSettingsClick(View v) {
        openSettings();
    }

    private void routeByMode() {
        // A program config "app-clm2" takes priority, and its module value becomes the mode.
        // Without it, the mode becomes "4" only when ApiUrls.isDefaultGroupMode() is true;
        // otherwise it stays "1".
        if (session.hasProgramConfig("app-clm2")) {
            clm2Mode = ModuleManager.getInstance(this).getModuleValue("app-clm2");
        } else {
            if (ApiUrls.isDefaultGroupMode()) {
                clm2Mode = "4";
            }
        }

        // Any mode other than "4" forwards to the record list with the same date and finishes, so
        // pressing Back in that list does not return here.
        if (!clm2Mode.equals("4")) {
            Intent it = new Intent(HMBookGroupListActivity.this, HMBookListActivity.class);
            it.putExtra("clm2_teacher_public", teacherPublic);
            it.putExtra("nowDate", nowDate);
            startActivity(it);
            finish();
        } else {
            requestGroupList();
            requestTextData();
        }
    }

    /**
     * Sums "signcount" and "stdcount" over all groups for the header; for example, groups with 3
     * of 25 and 5 of 30 give "8/55". A missing field counts as 0, but a present non-numeric one
     * makes getInt throw a JSONException to the caller.
     */
    private void showGroups(JSONArray jsonArray) throws JSONException {
        final ArrayList datas = new ArrayList();
        int totalSignCount = 0, totalCount = 0;
        for (int i = 0; i < jsonArray.length(); i++) {
            final JSONObject object = jsonArray.getJSONObject(i);
            final int signCount = object.has("signcount") ? object.getInt("signcount") : 0,
                    count = object.has("stdcount") ? object.getInt("stdcount") : 0;
            totalSignCount += signCount;
            totalCount += count;
            datas.add(object);
        }
        countText.setText(totalSignCount + "/" + totalCount);

        // An empty array shows the no-data text, but a new empty adapter is still set below, so
        // rows from an earlier date are cleared.
        if (datas.size() < 1) {
            noDataText.setVisibility(View.VISIBLE);
        } else {
            noDataText.setVisibility(View.GONE);
        }

        // A new adapter is built on every call rather than updating the old one.
        final GroupAdapter adapter = new GroupAdapter(this, datas);
        listRecycle.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * 加入日期選單模組
     */
    private void setupDateBar() {
        // Adds the date bar the first time and replaces it when the container already holds a
        // fragment, so repeated calls never stack two bars.
        FragmentManager fragmentManager = getSupportFragmentManager();

        //        日期選單
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        if (fragmentManager.findFragmentById(R.id.modeldatebarLayout) == null) {
            // The bar receives this activity, which implements DateSelectListener, and the current
            // nowDate as its starting date.
            ModelDatebar modelDatebar = new ModelDatebar(this, nowDate);
            fragmentTransaction.add(R.id.modeldatebarLayout, modelDatebar);
            fragmentTransaction.commit();
        } else {
            ModelDatebar modelDatebar = new ModelDatebar(this, nowDate);
            fragmentTransaction.replace(R.id.modeldatebarLayout, modelDatebar);
            fragmentTransaction.commit();
        }
    }

    private void bindViews() {
        clsLayout = findViewById(R.id.clsLayout);
        clsText = findViewById(R.id.clsText);
        noDataText = findViewById(R.id.nodata);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        listRecycle = findViewById(R.id.listRecycle);
        listRecycle.setLayoutManager(layoutManager);

        countText = findViewById(R.id.countText);
        medText = findViewById(R.id.medText);
        statText = findViewById(R.id.statText);
        tempText = findViewById(R.id.tempText);
    }

    /**
     * Each listener reads nowDate at click time, so the screen it opens gets the date currently
     * chosen in the date bar, not the date at startup.
     */
    private void setClickListeners() {
        medText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent it = new Intent(HMBookGroupListActivity.this, MedicineListActivity.class);
                it.putExtra("nowDate", nowDate);
                startActivity(it);
            }
        });

        statText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent it = new Intent(HMBookGroupListActivity.this, HMBookStatMainActivity.class);
                it.putExtra("nowDate", nowDate);
                // Opens the statistics screen in its "year" view with an empty "nowYear".
                it.putExtra("type", "year");
                it.putExtra("nowYear", emptyString);
                startActivity(it);
            }
        });

        tempText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent it = new Intent(HMBookGroupListActivity.this, TempGroupListActivity.class);
                it.putExtra("nowDate", nowDate);
                startActivity(it);
            }
        });
    }

    /**
     * Builds a fresh navigation bar on each call, and the add or replace at the end swaps it in.
     * This is how the second call, after "getText", refreshes the buttons and title.
     */
    private void setupNavigation() {
        NavigationBar navigationBar = NavigationBar.createDefault();
        final float iconSize = getResources().getDimension(R.dimen.pic_size);
        final float iconMargin = getResources().getDimension(R.dimen.margin_plus_half);

        // The back icon passes null sizes, while the download and settings icons below use the
        // pic_size dimension.
        ImageView backButton = NavigationBar.createImageView(
                this,
                R.drawable.icon_chevron_left,
                null,
                null,
                Color.WHITE,
                v -> onBackClick(v));

        ImageView downloadButton = NavigationBar.createImageView(
                this,
                R.drawable.icon_download_white,
                iconSize,
                iconSize,
                Color.WHITE,
                v -> onDownloadClick(v));

        ImageView settingsButton = NavigationBar.createImageView(
                this,
                R.drawable.icon_settings_w2,
                iconSize,
                iconSize,
                Color.WHITE,
                v -> onSettingsClick(v));

        navigationBar.addLeftView(backButton);

        // With the download area on and downloads on, the bar shows download, plus settings for
        // managers. With the area on and downloads off, it shows no right-hand buttons and the
        // shorter title. With the area off, it shows download when downloads are on, and settings
        // for managers in both cases.
        String title = "全校電子聯絡簿";
        if (downloadAreaEnable) {
            if (ApiUrls.isDownloadEnabled()) {
                navigationBar.addRightViewWithMargin(downloadButton, iconMargin);

                // Add settings only if user has permission
                if (accountData.hasManagePermission()) {
                    navigationBar.addRightViewWithMargin(settingsButton, iconMargin);
                }
            } else {
                title = "電子聯絡簿";
            }
        } else {
            // With the download area off and downloads off, settings is added only for users
            // with manage permission.
            if (ApiUrls.isDownloadEnabled()) {
                navigationBar.addRightViewWithMargin(downloadButton, iconMargin);
                if (accountData.hasManagePermission()) {
                    navigationBar.addRightViewWithMargin(settingsButton, iconMargin);
                }
            } else {
                if (accountData.hasManagePermission()) {
                    navigationBar.addRightViewWithMargin(settingsButton, iconMargin);
                }
            }
        }

        navigationBar.setTitleText(title);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // Uses the same add-or-replace step as setupDateBar, so only one navigation bar sits in
        // the top container.
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            fragmentTransaction.add(R.id.modeltopLayout, navigationBar);
            fragmentTransaction.commit();
        } else {
            fragmentTransaction.replace(R.id.modeltopLayout, navigationBar);
            fragmentTransaction.commit();
        }
    }


    /**
     * Sends an empty parameter object, since these settings do not depend on the date. The name
     * "getText" is the key that onApiSuccess and onApiError switch on. Any exception while sending
     * is only printed.
     */
    protected void requestTextData() {
        final JSONObject requestParam = new JSONObject();
        final String apiName = "getText";
        try {
            new ApiRequest2(this).request(
                    apiName,
                    session.getTargetUrlBase(),
                    "web-clm2/service/oauth_data/text/select",
                    requestParam,
                    session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onArrayResult(JSONArray array, String s, JSONObject jsonObject) {
        // Array results are only logged; the group list arrives through onApiSuccess instead.
        AppLog.d(className, "ApiName = " + s + " para = " + array);
    }

    public void goBack() {
        finish();
    }

    @Override
    public void onDateChanged(String nowDate) {
        this.nowDate = nowDate; // 更新日期
        requestGroupList();
    }

    @Override
    public void onApiError(String apiName, String ReturnCode, JSONObject jsonObject) {
        AppLog.d(className, "ApiName = " + apiName + " returnCode = " + ReturnCode + " para = " + jsonObject);
        try {
            String message = jsonObject.has("message") ? jsonObject.getString("message") : getString(R.string.unkoown_error);
            message = message.substring(message.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only a failed group-list request closes the screen once the
                                    // user confirms; a "getText" failure leaves it open.
                                    if (apiName.equals("getHomeBook")) {
                                        goBack();
                                    }
                                }
                            }).show();
        } catch (Exception e) {
            // Any failure while building the dialog, such as a null jsonObject making has() throw,
            // is only printed, and no dialog appears.
            e.printStackTrace();
        }
    }

    /**
     * Forwards this screen's own "prog_name_en" extra under the key "program_name"; the value is
     * null when the caller passed none.
     */
    public void openDownloadList() {
        final String programName = getIntent().getStringExtra("prog_name_en");
        final Intent intent = new Intent(this, DownloadListActivity.class);
        intent.putExtra("program_name", programName);
        startActivity(intent);
    }

    @Override
    public void onApiSuccess(String apiName, String ReturnCode, JSONObject jsonObject, JSONArray array) throws JSONException {
        AppLog.d(className, "ApiName = " + apiName + " returnCode = " + ReturnCode + " para = " + array + " extra = " + jsonObject);
        switch (apiName) {
            case "getText":
                // parseSettings turns the response into one settings object. optBoolean and
                // optString return false and empty for absent keys, so missing settings hide the
                // related links and buttons.
                JSONObject labels = HMBookListActivity.parseSettings(this, jsonObject);
                downloadAreaEnable = labels.optBoolean("clm2_download_area_enable");

                teacherPublic = labels.optBoolean("clm2_teacher_public");

                // Any non-empty "medicine_enable_grade" value counts as enabled, whatever its
                // content.
                final boolean Med = !labels.optString("medicine_enable_grade").isEmpty();
//            醫護單投藥，有才顯示，沒的話隱藏
                medText.setVisibility(Med ? View.VISIBLE : View.GONE);
//            體溫報表有沒有
                final boolean Temp = labels.optBoolean("clm2_temp_tea_enable");
//            是否有體溫
                if (GlobalConfig.getInstance().getPermissionMap().containsKey("clm2_temperature")) {
                    // This branch runs only when the permission map has "clm2_temperature"; here
                    // the "clm2_temp_tea_enable" flag decides. Without that permission the link is
                    // always hidden.
                    tempText.setVisibility(Temp ? View.VISIBLE : View.GONE);
                } else {
                    tempText.setVisibility(View.GONE);
                }

//            Update navigation bar with new download area setting
                setupNavigation();
                break;
            case "getHomeBook":
                // Each element's "cls" array is appended in order, so [{cls:[a,b]},{cls:[c]}]
                // gives [a,b,c]. An element without "cls" makes getJSONArray throw.
                JSONArray groups=new JSONArray();
                for (int i = 0; i < array.length(); i ++){
                    JSONObject object= array.getJSONObject(i);
                    JSONArray cls=object.getJSONArray("cls");
                    for (int j = 0; j < cls.length(); j ++){
                        groups.put(cls.getJSONObject(j));
                    }
                }
                clsText.setText("全校");
                showGroups(groups);
                break;
            default:
                break;
        }

    }

    @Override
    public void onObjectResult(JSONObject jsonObject, String s) {
    }

    public void openSettings() {
        final Intent intent = new Intent(this, HMBookSettingActivity.class);
        // Request code 1002 is matched in onActivityResult to reload this screen.
        startActivityForResult(intent, 1002);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reloads both the groups and the settings whenever the settings screen returns, whatever
        // its result code, so changes made there show up here.
        if (requestCode == 1002) {
            requestGroupList();
            requestTextData();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first Back event is handled, not repeats from a held key. It returns true,
        // which consumes the event so the default Back handling does not also run.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Asks "hmbook/select" for method "getGroupList" on the current nowDate; the reply is handled
     * as "getHomeBook" with the groups in its array. Errors while building or sending are only
     * printed.
     */
    protected void requestGroupList() {
        final JSONObject requestParam = new JSONObject();
        final String apiName = "getHomeBook";
        try {
            requestParam.put("method", "getGroupList");
            requestParam.put("date", nowDate);
            new ApiRequest2(this).request(
                    apiName,
                    session.getTargetUrlBase(),
                    "web-clm2/service/oauth_data/hmbook/select",
                    requestParam,
                    session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds the flattened group objects from showGroups to cards. It keeps the list it is given
     * directly and casts each entry to JSONObject.
     */
    class GroupAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        private final Context context;
        private final ArrayList items;

        public GroupAdapter(Context context, ArrayList data) {
            inflater = LayoutInflater.from(context);
            this.context = context;
            items = data;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // optInt, optString and optBoolean return 0, empty and false for missing fields, so a
            // missing count shows "0人", missing text is blank and a missing flag hides its icon.
            final JSONObject item = (JSONObject) items.get(position);
            final GroupViewHolder viewHolder = (GroupViewHolder) holder;

            final String rtype = item.optString("type");
            final int signcount = item.optInt("signcount"),
                    count = item.optInt("stdcount");
            final String classname = item.optString("classname"),
                    teaname = item.optString("teaname");
            final boolean has_photo = item.optBoolean("has_photo"),
                    has_attachment = item.optBoolean("has_attachment");
            final String hmbook = item.optString("hmbook");

            viewHolder.titleText.setText(classname);
            viewHolder.teacherText.setText(teaname);

            viewHolder.photoIcon.setVisibility(has_photo ? View.VISIBLE : View.GONE);
            viewHolder.fileIcon.setVisibility(has_attachment ? View.VISIBLE : View.GONE);

            viewHolder.contentText.setVisibility(View.VISIBLE);
            viewHolder.contentText.setText(hmbook);

            viewHolder.signCountText.setText(signcount + "人");
            viewHolder.totalText.setText(count + "人");

            // The listener is set again on each bind and captures this row's item. nowDate and
            // teacherPublic are read at click time, so a tap uses the current date and the latest
            // "getText" setting.
            viewHolder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final String progName = getIntent().getStringExtra("prog_name_en");
                    Intent it = new Intent(HMBookGroupListActivity.this, HMBookListActivity.class);
                    it.putExtra("nowDate", nowDate);
                    // Passes the tapped group to HMBookListActivity as its JSON text under "data".
                    it.putExtra("data", item.toString());
                    it.putExtra("clm2_teacher_public", teacherPublic);
                    it.putExtra("prog_name_en", progName);
                    startActivity(it);
                }
            });
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The row is inflated with attachToRoot false, because RecyclerView adds it to the
            // parent itself.
            View layout = inflater.inflate(R.layout.models_hm_book_group_list_item, parent, false);
            return new GroupViewHolder(layout);
        }

        /**
         * Looks up each row view once when the holder is created, so binding only has to set
         * values.
         */
        class GroupViewHolder extends RecyclerView.ViewHolder {
            CardView cardView;
            ImageView photoIcon, fileIcon;
            AlleTextView titleText, contentText, teacherText;
            AlleTextView totalText, signCountText;

            GroupViewHolder(@NonNull View itemView) {
                super(itemView);

                titleText = itemView.findViewById(R.id.titleText);
                teacherText = itemView.findViewById(R.id.teanameText);
                signCountText = itemView.findViewById(R.id.signcountText);
                totalText = itemView.findViewById(R.id.totalText);

                cardView = itemView.findViewById(R.id.cardview);
                contentText = itemView.findViewById(R.id.contentText);
                fileIcon = itemView.findViewById(R.id.filePic);
                photoIcon = itemView.findViewById(R.id.photoPic);
            }
        }
    }
}
