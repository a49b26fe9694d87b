/*
 * Builds the settings page of the custom homepage: a list of entries, each a JSONObject with a
 * name, an icon resource id and a type, shown in a RecyclerView whose taps are dispatched by the
 * entry's visible name. Account cancellation is a chain: a confirm dialog leads to deleteAccount,
 * the delAccount reply reaches onApiResponse, success triggers checkRoleByCa, and the role reply
 * either opens a role switch or logs out. Logout disables the token, sends a maintain-version
 * request, wipes a key store entry and some preferences, resets the App singleton and restarts the
 * app. onAttach must run before onCreateView, which reads the context and config it stores.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v4;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentResultListener;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.AppLog;
import app.core.GlobalConfig;
import app.util.AlertDialogBuilder;
import app.util.ViewStyler;
import app.util.ViewUtils;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import listener.TabClickProvider;

import permission.PermissionUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import callback.ApiCallback;

import api.ApiClient2;
import api.CityListApi;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.account.AccountParentNewRelActivity;
import tw.com.gartavan.app.scss12.schapp.account.ChangeRoleActivity;
import tw.com.gartavan.app.scss12.schapp.account.QrcodeCheckActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.guide.GuideActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.setting.CardManagerActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.setting.DeviceManagerActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.setting.MaintainAnnounceActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.setting.RoleManagerActivity;
import tw.com.gartavan.app.scss12.schapp.models.absent.StdLeaveSettingActivity;
import tw.com.gartavan.app.scss12.schapp.models.payeasy.PayeasySettingActivity;
import tw.com.gartavan.app.scss12.schapp.pub.App;
import tw.com.gartavan.app.scss12.schapp.screen_save.ScreenSaveSettingActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import role.RoleChecker;

import account.AccountManager;
import data.RoleRepository;

import model.RoleInfo;
import model.UserProfile;

import common.ActivityUtils;

public class HomepageSettingFragmentV4 extends Fragment implements ApiCallback {

    private ProgressDialog progressDialog;
    private ViewStyler screenDimens;
    private TabClickProvider listener;
    /**
     * Keeps only the simple class name: "a.b.HomepageSettingFragmentV4" becomes
     * "HomepageSettingFragmentV4"; with no dot, lastIndexOf gives -1 and the whole name is kept.
     */
    private final String logTag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private GlobalConfig appConfig;
    private RecyclerView recyclerView;
    /**
     * Raw list of JSONObject entries, rebuilt from scratch by buildSettingList; the adapter
     * receives a filtered copy from filterItems, not this list itself.
     */
    private List settingItems = new ArrayList<>();
    private UserProfile account;
    private SettingAdapter settingAdapter;
    private Context context;
    /**
     * The five margins are read in onCreateView and then used by the adapter's card styling and
     * last-row spacing.
     */
    private float marginQuarter;
    private float marginHalf;
    private float margin;
    private float marginPlusHalf;
    private float marginDouble;
    /**
     * Filled by the fragment result listener and null until a result arrives; the about dialog
     * falls back to other text when they are blank.
     */
    private String versionTitle, versionContent;
    private boolean showProgress;
    private boolean attached = false;
    private int listIndex = 0;

    private void bindViews(View view) {
        recyclerView = view.findViewById(R.id.recyclerView);
    }

    private void initPlaceholder() { }

    /**
     * Two message texts: one for user type "crd", one for every other type. Nothing is sent until
     * the positive button is pressed.
     */
    private void confirmCancelAccount() {
        String content = "";
        if (account.getUserType().equals("crd")) {
            content = "確定要註銷民眾帳號嗎？" +
                    "\n\n" +
                    "民眾帳號註銷後，經重新註冊後可使用";
        } else {
            content = "確定要註銷家長帳號嗎？" +
                    "\n\n" +
                    "1-家長帳號註銷後，經重新註冊後可使用" +
                    "\n" +
                    "2-若您同時是擁有教師身份，此功能僅會註銷家長帳號，教師帳號不受影響";
        }

        AlertDialogBuilder.with(context)
                .setCancelable(false)
                .setMessage(content)
                .setMessageGravity(3)
                .setNegativeButton(getString(R.string.cancel), null)
                .setPositiveButton(getString(R.string.confirm), this::onCancelAccountConfirmed)
                .show();
    }

    /**
     * Positive-button callback of the cancel dialog; deleteAccount shows a progress dialog and
     * sends the request.
     */
    private void onCancelAccountConfirmed(View view) {
        deleteAccount();
    }

    /**
     * The two requests go out first, while the account and config still hold the current token,
     * before App.getInstance().reset() clears state. The key store deletion and the preference
     * edits share one try block, so an exception from the key store also skips the preference
     * edits, yet reset and restart still run.
     */
    private void logout() {
        disableAccessToken();
        requestMaintainVersion();
        ActivityUtils.clear(context);
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            String alias = "ALLE";
            keyStore.deleteEntry(alias);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("is_agency", false);
            editor.putString("agency_time", "");
            editor.remove("webview_cookies");
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
        App.getInstance().reset();
        restartApp();

    }

    /**
     * Takes no arguments; everything the fragment needs comes from onAttach and onCreateView.
     */
    public static HomepageSettingFragmentV4 newInstance() {
        HomepageSettingFragmentV4 homepageSettingFragment = new HomepageSettingFragmentV4();
        return homepageSettingFragment;
    }
    /**
     * Copies the entries, dropping those typed "prog" unless showProgress is true, and records the
     * flag. Example: types [common, prog, logout] with false give [common, logout]. optString
     * returns "" for a missing type, so such entries are kept.
     */
    private List filterItems(boolean showProgress){
        this.showProgress = showProgress;
        List temp = new ArrayList() ;

        for(int i=0 ; i < settingItems.size(); i++){
            JSONObject item = (JSONObject)settingItems.get(i);
            String type = item.optString("type");
            if(type.equals("prog") ) {
                if(showProgress){
                    temp.add(item);
                }
            } else {
                temp.add(item);
            }
        }
        AppLog.debug(logTag, "refresh list = " + temp);
        return temp;
    }

    /**
     * The icon is stored as an int resource id that the adapter later reads with optInt; if a put
     * fails, the partly filled object is still added.
     */
    private void addSettingItem(String type, String name, int id){
        JSONObject temp =new JSONObject();
        try {
            temp.put("name", name);
            temp.put("icon", id);
            temp.put("type", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        settingItems.add(temp);
    }

    // Receives the version info shown in the about dialog
    private void registerResultListener() {
        // Bound to this fragment's lifecycle under the key "result"; a bundle lacking either key
        // leaves that field null.
        getParentFragmentManager().setFragmentResultListener("result", this, new FragmentResultListener() {
            @Override
            public void onFragmentResult(String requestKey, Bundle result) {
                versionTitle = result.getString("versionTitle");
                versionContent = result.getString("versionContent");
            }
        });
    }


    /**
     * Passes the account's target URL and the chosen role's ca_index and school_type, with
     * changeRole set to true.
     */
    private void openChangeRole(RoleInfo roleInfo){
        Intent intent = new Intent(context, ChangeRoleActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("targetUrl", account.getTargetUrl());
        bundle.putString("ca_index", roleInfo.getCaIndex());
        bundle.putString("school_type", roleInfo.getSchoolType()) ;

        bundle.putBoolean("changeRole", true);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * An empty reply logs out. Otherwise the roles of the first object are filtered, saved under
     * the user number and idno, and read back from the repository, so the search runs over the
     * stored list. The first role of type "sch" or "sol" is opened: for stored types [par, sol,
     * sch] the "sol" role wins. With neither type present, the user is logged out. A missing
     * "roles" key throws JSONException to the caller.
     */
    private void handleRolesResult(JSONArray param) throws JSONException {
        if(param.length() < 1) {
            logout();
            return;
        }
        JSONObject object = param.getJSONObject(0);
        JSONArray roles = object.getJSONArray("roles");

        roles = RoleChecker.filterRoles(context, roles) ;
        RoleRepository.getInstance(context).saveRoles(roles,
                account.getUserNo(),
                account.getIdno());

        boolean hasSchOrSol = false;
        List<RoleInfo> userRoles = RoleRepository.getInstance(context).getRoles() ;
        RoleInfo studentRole = null ;
        for (int i = 0; i < userRoles.size(); i++) {
            RoleInfo role = userRoles.get(i) ;
            if (role.getRoleType().equals("sch") ||
                    role.getRoleType().equals("sol")) {
                hasSchOrSol = true;
                studentRole = role ;
                break;
            }
        }

        if (hasSchOrSol) {
            openChangeRole(studentRole);
        } else {
            logout();
        }
    }

    /**
     * Hands the account's school number and school name to the relation screen.
     */
    private void openParentRelation(){
        Intent intentNextPage = new Intent(context, AccountParentNewRelActivity.class);
        intentNextPage.putExtra("schno", account.getSchoolNo()) ;

        intentNextPage.putExtra("schname", account.getSchoolName());
        startActivity(intentNextPage);
    }

    /**
     * The progress dialog is dismissed in onApiResponse or onApiError. The body is empty; the
     * token goes as a separate argument.
     */
    private void deleteAccount(){
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();

        JSONObject para = new JSONObject();
        CityListApi cityListApi = new CityListApi(this);
        cityListApi.delAccount(appConfig.getTargetUrlBase(), para, appConfig.getAccessToken());
    }

    /**
     * Success needs "value" of at least 1 in the first object. optInt gives 0 when the key is
     * missing, so a reply like {} counts as failure, and an empty array shows the same error
     * dialog.
     */
    private void onDeleteAccountResult(JSONArray param, JSONObject extra) throws JSONException {
        if (param.length() > 0) {
            JSONObject object = param.getJSONObject(0);
            int result = object.optInt("value");
            if (result >= 1) {
                checkRoleByCa();
            } else {
                AlertDialogBuilder.with(context)
                        .setCancelable(false)
                        .setTitle(getString(R.string.error))
                        .setMessage("帳號註銷失敗！")
                        .setPositiveButton(getString(R.string.confirm), null)
                        .show();
            }
        } else {
            AlertDialogBuilder.with(context)
                    .setCancelable(false)
                    .setTitle(getString(R.string.error))
                    .setMessage("帳號註銷失敗！")
                    .setPositiveButton(getString(R.string.confirm), null)
                    .show();
        }

    }

    /**
     * Uses the fixed base URL, not the target base. onApiResponse has no case for this reply, so
     * it is only logged.
     */
    private void requestMaintainVersion(){
        JSONObject para = new JSONObject();
        try {
            para.put("appid", appConfig.getAppId());
            para.put("deviceid", appConfig.getDeviceId());
            para.put("domain", appConfig.getTargetUrlBase());
            para.put("access_token", account.getAccessToken());
            para.put("idno", account.getIdno());
            para.put("version_id", getString(R.string.maintain_version_id));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CityListApi cityListApi = new CityListApi(this);
        cityListApi.getMaintainVersion(appConfig.getFixedTargetUrlBase(), para);
    }

    /**
     * GlobalConfig.getInstance() is the same singleton stored in appConfig by onAttach.
     */
    private void checkRoleByCa(){
        JSONObject para = new JSONObject();
        try {
            para.put("method", "getByCa");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient2 apiClient2 = new ApiClient2(this);
        apiClient2.getProgauth(GlobalConfig.getInstance().getTargetUrlBase(), para, GlobalConfig.getInstance().getAccessToken());
    }

    /**
     * The token goes both in the body and as the call's token argument.
     */
    private void disableAccessToken(){
        JSONObject para = new JSONObject();
        try {
            para.put("method", "disableAccessToken");
            para.put("access_token", appConfig.getAccessToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient2 apiClient2 = new ApiClient2(this);
        apiClient2.disableAccessToken(appConfig.getTargetUrlBase(), para, appConfig.getAccessToken());
    }

    /**
     * The progress dialog is dismissed for every reply, then routed by API name; names without a
     * case are only logged. JSONException from either handler propagates to the caller.
     */
    @Override
    public void onApiResponse(JSONArray param, String apiName, JSONObject extra) throws JSONException {
        AppLog.debug(logTag, "ApiName = " + apiName + " para = " + param + " extra = " + extra);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        switch (apiName){
            case "getProgauth_web":
                handleRolesResult(param);
            break;
            case "delAccount":
                onDeleteAccountResult(param, extra);
            break;
        }
    }

    @Override
    public void onApiError(JSONObject param, String apiName) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        try {
            String message;
            if (param.has("message")) {
                message = param.getString("message");
            } else {
                message = getString(R.string.unkoown_error);
            }
            int startIndex = message.indexOf(":");
            message = message.substring(startIndex + 1);
            new AlertDialog.Builder(context)
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        AppLog.debug(logTag, "onAttach");
        this.context = context;
        appConfig = GlobalConfig.getInstance();
        attached = true;
        try {
            listener = (TabClickProvider) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement OnFrameLayoutListener");
        }

    }

    /**
     * Starts this package's launch intent with CLEAR_TOP, then asks the config to finish all
     * tracked activities.
     */
    public void restartApp(){
        Context con = context.getApplicationContext();
        PackageManager pm = con.getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(context.getApplicationContext().getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        startActivity(intent);
        appConfig.finishAllActivities();
    }

    /**
     * The three one-line wrappers are the fragment methods that adapter taps call.
     */
    private void logoutAction(){
        logout();
    }

    private void openParentRelationAction(){
        openParentRelation();
    }

    private void requestCancelAccount(){
        confirmCancelAccount();
    }

    /**
     * Entries depend on permission-map keys and user type. Example: type "par" with "par_reg" and
     * no "screen_saver" gives add child, device management, custom cards, signature password,
     * cancel parent account, system announce, guide, about and logout. An exception stops the
     * build there, keeping the entries added so far. It needs recyclerView bound and context set
     * first. It returns this for chaining.
     */
    public HomepageSettingFragmentV4 buildSettingList(){
        settingItems.clear();

        try{
            if(GlobalConfig.getInstance().getPermissionMap().containsKey("par_reg") &&
                    (this.account.getUserType().equals("sch") ||
                            this.account.getUserType().equals("par") ||
                            this.account.getUserType().equals("sol"))) {
                addSettingItem("common", "新增子女", R.drawable.icon_addchild_v1);
            }
            addSettingItem("common", "裝置管理", R.drawable.icon_device_manage_v1);
            if(!this.account.getUserType().equals("crd")) {
                addSettingItem("common", "自訂卡片", R.drawable.icon_custom_card_v1);
            }
            if(this.account.getUserType().equals("par")) {
                addSettingItem("common", "家長簽章密碼", R.drawable.icon_signature_password_v1);
            }
            if (!this.account.getUserType().equals("std") && !this.account.getUserType().equals("sch")) {
                addSettingItem("common", this.account.getUserType().equals("crd")?"註銷民眾帳號":"註銷家長帳號", R.drawable.icon_cancel_account_v1);
            }
            addSettingItem("common", getString(R.string.system_announce), R.drawable.icon_ann_v1);
            addSettingItem("guide", "操作說明", R.drawable.icon_guide_v1);
            addSettingItem("about", "關於", R.drawable.icon_about_v1);
            if(GlobalConfig.getInstance().getPermissionMap().containsKey("screen_saver")) {
                addSettingItem("common", "密碼鎖定", R.drawable.icon_password_lock_v1);
            }
            if (!this.account.getUserType().equals("tourist")) {
                addSettingItem("logout", "登出", R.drawable.icon_logout_v1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        AppLog.debug(logTag, "setting list = " + settingItems) ;

        // The adapter always starts with "prog" entries filtered out.
        settingAdapter = new SettingAdapter(context, filterItems(false));
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(settingAdapter);

        return this;
    }

    @Override
    public View onCreateView(@NonNull  LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_homepage_setting_v4, container, false);
        account = AccountManager.getInstance(context).getAccount();
        screenDimens = ViewStyler.getInstance(context);
        marginQuarter = screenDimens.getDimension(R.dimen.margin_quarter);
        marginHalf = screenDimens.getDimension(R.dimen.margin_half);
        margin = screenDimens.getDimension(R.dimen.margin);
        marginPlusHalf = screenDimens.getDimension(R.dimen.margin_plus_half);
        marginDouble = screenDimens.getDimension(R.dimen.margin_double);

        registerResultListener() ;

        bindViews(view);
        initPlaceholder() ;

        buildSettingList();

        return view;
    }

    /**
     * Non-static inner class that reads the fragment's context, styler and margins and calls back
     * into its methods, so it only works inside a live fragment.
     */
    public class SettingAdapter extends RecyclerView.Adapter {

        private List items;
        private final LayoutInflater inflater;

        public SettingAdapter(Context context, List items) {
            inflater = LayoutInflater.from(context);
            this.items = items;
        }

        /**
         * The title view id comes from the banner library's R class rather than the app's.
         */
        class SettingViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            ImageView iconView;
            AlleTextView titleView;

            SettingViewHolder(View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                iconView = itemView.findViewById(R.id.iconImg);
                titleView = itemView.findViewById(com.youth.banner.R.id.text);
            }
        }

        /**
         * Rebuilt on every bind, so recycled rows keep consistent background, corner radius and
         * padding.
         */
        private void applyCardStyle(SettingViewHolder holder) {
            screenDimens.newStyle()
                    .setBackgroundColors("#ffffff", "#e8e8e8")
                    .setCornerRadius(marginPlusHalf)
                    .setPadding(marginPlusHalf, marginPlusHalf, marginDouble, marginDouble)
                    .applyTo(holder.layout);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            try {
                JSONObject item = (JSONObject) items.get(position);
                final SettingViewHolder h = (SettingViewHolder) holder;
                final String type = item.optString("type");
                applyCardStyle(h);
                int lastPosition = items.size() - 1;
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) h.layout.getLayoutParams();
                if (lastPosition == position) {
                    int marginPlus = Math.round(ViewUtils.dpToPx(marginDouble, context));
                    params.bottomMargin = marginPlus;
                } else {
                    params.bottomMargin = 0;
                }
                switch (type) {
                    case "prog":
                        break;
                }
                final String name = item.optString("name");
                final int icon = item.optInt("icon");
                if ("登出".equals(name)) {
                    h.titleView.setTextColor(android.graphics.Color.parseColor("#e33333"));
                } else {
                    h.iconView.setImageTintList(android.content.res.ColorStateList.valueOf(
                            android.graphics.Color.parseColor(HomepageResources.getAccentColor())));
                    h.titleView.setTextColor(android.graphics.Color.parseColor("#000000"));
                }
                h.iconView.setImageResource(icon);
                h.titleView.setText(name);
                // The listener captures the entry's name, and handleAction dispatches on that
                // text.
                h.layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SettingAdapter.this.handleAction(name);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Dispatch matches the exact labels written in buildSettingList, so renaming a label there
         * requires the same change here. The system announcement entry uses a string resource, so
         * it is compared in the default branch. The QR entry casts the context to Activity for the
         * permission check. Custom cards start for a result with request code 912.
         */
        private void handleAction(String name) {
            switch (name) {
                case "登出":
                    AlertDialogBuilder.with(context)
                            .setCancelable(false)
                            .setMessage("確認登出?")
                            .setNegativeButton(getString(R.string.cancel), null)
                            .setPositiveButton(getString(R.string.confirm), this::onLogoutConfirmed)
                            .show();
                    break;
                case "切換身分":
                    Intent intent = new Intent(context, RoleManagerActivity.class);
                    startActivity(intent);
                    break;
                case "操作說明":
                    startActivity(new Intent(context, GuideActivity.class));
                    break;
                case "密碼鎖定":
                    startActivity(new Intent(context, ScreenSaveSettingActivity.class));
                    break;
                case "註銷家長帳號":
                case "註銷民眾帳號":
                    requestCancelAccount();
                    break;
                case "QRCode驗證":
                    if (PermissionUtil.checkPermission((Activity) context)) {
                        startActivity(new Intent(context, QrcodeCheckActivity.class));
                    }
                    break;
                case "手機條碼載具":
                    startActivity(new Intent(context, PayeasySettingActivity.class));
                    break;
                case "新增子女":
                    openParentRelationAction();
                    break;
                case "裝置管理":
                    startActivity(new Intent(context, DeviceManagerActivity.class));
                    break;
                case "自訂卡片":
                    startActivityForResult(new Intent(context, CardManagerActivity.class), 912);
                    break;
                case "家長簽章密碼":
                    Intent intent2 = new Intent(context, StdLeaveSettingActivity.class);
                    startActivity(intent2);
                    break;
                case "關於":
                    // A blank or null title falls back to the app version name, and blank content
                    // falls back to a fixed notice.
                    AlertDialogBuilder.with(context)
                            .setCancelable(false)
                            .setTitle(StringUtil.isBlank(versionTitle) ? appConfig.getVersionName() : versionTitle)
                            .setMessage(StringUtil.isBlank(versionContent) ? "尚無此版本資訊" : versionContent)
                            .setPositiveButton(getString(R.string.confirm), null)
                            .show();
                    break;
                default:
                    if (name.equals(inflater.getContext().getString(R.string.system_announce))) {
                        startActivity(new Intent(context, MaintainAnnounceActivity.class));
                    }
            }
        }

        /**
         * Positive button of the logout confirmation; it runs the full logout and restart.
         */
        private void onLogoutConfirmed(View dialog) {
            logoutAction();
        }

        /**
         * There is only one view type, so every row inflates the same layout.
         */
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_settinglist_v4, parent, false);
            return new HomepageSettingFragmentV4.SettingAdapter.SettingViewHolder(view);
        }
    }

}
