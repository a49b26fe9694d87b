/*
 * Builds and runs the settings menu of the home page: which entries appear depends on the
 * signed-in user's type, feature permissions and the app package, and tapping an entry opens a
 * screen, a dialog or a server request. onAttach stores the context and config, then onCreateView
 * loads the user profile and margins and calls setupSettingList. That method fills settingItems,
 * which buildItemList filters into the list the inner SettingAdapter binds. Server results come
 * back through the ApiCallback methods: a confirmed account deletion leads to a role lookup, which
 * switches to a school role or logs out, and logout clears stored state and restarts the app.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v1;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentResultListener;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import listener.ActivityEventListener;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import helper.HeadShotHelper;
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

import app.core.AppLog;
import app.core.GlobalConfig;

import role.RoleChecker;

import account.AccountManager;
import data.RoleRepository;

import model.RoleInfo;
import model.UserProfile;

import common.ActivityUtils;

import app.util.ViewStyler;
import app.util.ViewUtils;

public class HomepageSettingFragmentV1 extends Fragment implements ApiCallback {

    /**
     * Keeps only the simple class name for log lines, e.g. "a.b.HomepageSettingFragmentV1" becomes
     * "HomepageSettingFragmentV1", because lastIndexOf(".") + 1 starts just after the last dot.
     */
    private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private RecyclerView recyclerView;
    private UserProfile userProfile;
    private GlobalConfig session;
    private Context context;
    /**
     * Raw list of JSONObjects, each with "name", "icon" (a drawable id) and "type" keys. It holds
     * the full menu, and buildItemList derives the shown list from it.
     */
    private List settingItems = new ArrayList();
    private boolean attached = false;
    private SettingAdapter settingAdapter;
    /**
     * Created only by requestDeleteAccount, so both API callbacks check it for null before
     * dismissing.
     */
    private ProgressDialog progressDialog;
    private int selectedIndex = 0;
    /**
     * Filled by the fragment result listener and read by the "關於" dialog; both stay null until a
     * result arrives.
     */
    private String versionTitle, versionContent;
    private boolean showProgress;

    private ViewStyler dimens;
    private float quarterMargin, halfMargin, normalMargin, plusHalfMargin, doubleMargin;

    private ActivityEventListener frameLayoutListener;

    public static HomepageSettingFragmentV1 newInstance() {
        HomepageSettingFragmentV1 mainFrag = new HomepageSettingFragmentV1();
        return mainFrag;
    }

    /**
     * Rebuilds the menu from scratch and attaches a new adapter. It reads userProfile, context and
     * recyclerView, so it must run after onAttach and after onCreateView has set those. Returns
     * this so calls can be chained.
     */
    public HomepageSettingFragmentV1 setupSettingList(){
        // Clearing first lets this method run again without duplicating entries.
        settingItems.clear();
        // A failure part-way keeps the entries added so far; the adapter below is still rebuilt
        // from whatever the list holds.
        try {
            if(GlobalConfig.getInstance().getPermissionMap().containsKey("par_reg")) {
                // The add-child entry needs both the "par_reg" permission and a user type of
                // "sch", "par" or "sol".
                if (userProfile.getUserType().equals("sch") || userProfile.getUserType().equals("par") || userProfile.getUserType().equals("sol")) {
                    addSettingItem("common", "新增子女", R.drawable.icon_addchild_v1);
                }
            }
            if(HeadShotHelper.isEnabled()){
                addSettingItem("common", "更換大頭照", R.drawable.icon_headshot_v1);
            }
            addSettingItem("common", "裝置管理", R.drawable.icon_device_manage_v1);
            // "std" and "sch" users get no cancel-account entry, and the label differs for "crd"
            // users; handleItemAction has a case for each label.
            if(!userProfile.getUserType().equals("std")&&!userProfile.getUserType().equals("sch")) {
                addSettingItem("common", userProfile.getUserType().equals("crd")?"註銷民眾帳號":"註銷家長帳號", R.drawable.icon_cancel_account_v1);
            }
            if(!userProfile.getUserType().equals("crd")) {
                addSettingItem("common", "自訂首頁卡片", R.drawable.icon_custom_card_v1);
            }
            addSettingItem("common", getString(R.string.system_announce), R.drawable.icon_ann_v1);
            // This entry appears only when the running package name matches this exact value.
            if(context.getPackageName().equals("tw.com.ischool.ntpc")){
                addSettingItem("common", "新北智能客服", R.drawable.icon_customer_service);
            }
            addSettingItem("guide", "操作說明", R.drawable.icon_guide_v1);
            addSettingItem("about", "關於", R.drawable.icon_about_v1);
            if(userProfile.getUserType().equals("par")) {
                addSettingItem("common", "手機條碼載具", R.drawable.icon_barcode_v1);

                addSettingItem("common", "家長簽章密碼", R.drawable.icon_signature_password_v1);
            }
            if(GlobalConfig.getInstance().getPermissionMap().containsKey("screen_saver")) {
                addSettingItem("common", "密碼鎖定", R.drawable.icon_password_lock_v1);
            }
            if(!userProfile.getUserType().equals("tourist")){
                addSettingItem("logout", "登出", R.drawable.icon_logout_v1);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        AppLog.debug(tag, "setting list = "+settingItems);
        // Passing false drops every entry of type "prog" from the shown list.
        settingAdapter = new SettingAdapter(context, buildItemList(false));
        // A new layout manager and adapter are set on every call, so the RecyclerView must already
        // be found by initRecyclerView.
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(settingAdapter);
        return this;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        AppLog.debug(tag, "onAttach");
        this.context = context;
        this.session = GlobalConfig.getInstance();
        attached = true;

        try{
            // The host activity must implement ActivityEventListener; otherwise attach fails with
            // a ClassCastException that names the host.
            frameLayoutListener = (ActivityEventListener) context;
        }catch(ClassCastException e){
            throw new ClassCastException(context.toString()+" must implement OnFrameLayoutListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_homepage_setting_v1, container, false);
        // Loaded here rather than in onAttach; setupSettingList and every later request read this
        // profile, so they depend on this line running first.
        userProfile = AccountManager.getInstance(context).getUserProfile();


        // The margins read here are used by styleItemView when rows are bound, so they must be set
        // before the adapter exists.
        dimens = ViewStyler.from(this.context);
        quarterMargin = dimens.getDimen(R.dimen.margin_quarter);
        halfMargin = dimens.getDimen(R.dimen.margin_half);
        normalMargin = dimens.getDimen(R.dimen.margin);
        plusHalfMargin = dimens.getDimen(R.dimen.margin_plus_half);
        doubleMargin = dimens.getDimen(R.dimen.margin_double);

        // Registers before the list is built, so a version result delivered later still updates
        // the text shown by the "關於" dialog.
        registerResultListener();
        initRecyclerView(v);
        initViews();
        // Must come after initRecyclerView, which sets the recyclerView this call uses.
        setupSettingList();
        return v;
    }
    /**
     * A JSONException is only printed, and the object is added anyway, possibly missing keys;
     * readers use optString and optInt, so they get defaults.
     */
    private void addSettingItem(String type, String name, int drawable){
        JSONObject jso = new JSONObject();
        try {
            jso.put("name", name);
            jso.put("icon", drawable);
            jso.put("type", type);
        } catch (JSONException e){
            e.printStackTrace();
        }
        settingItems.add(jso);
    }

    private void showCancelAccountDialog() {
        // "crd" users get the public-account wording; everyone else gets the parent wording, which
        // also says a teacher account is unaffected.
        String msg = "";
        if(userProfile.getUserType().equals("crd")){
            msg = "確定要註銷民眾帳號嗎？\n\n"+"民眾帳號註銷後，經重新註冊後可使用";
        }else{
            msg = "確定要註銷家長帳號嗎？\n\n"
                    + "1-家長帳號註銷後，經重新註冊後可使用\n"
                    + "2-若您同時是擁有教師身份，此功能僅會註銷家長帳號，教師帳號不受影響";
        }
        new AlertDialog.Builder(context)
                .setTitle(R.string.notice)
                .setMessage(msg)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        // Deletion runs only on the positive button; the neutral button passes a
                        // null listener and just closes the dialog.
                        requestDeleteAccount();
                    }
                })
                .setNeutralButton(R.string.cancel, null).show();
    }

    private void initRecyclerView(View v){
        recyclerView = v.findViewById(R.id.recyclerView);
    }

    private void initViews(){
    }

    @Override
    public void onApiSuccess(JSONArray para, String apiName, JSONObject extra) throws JSONException {
        AppLog.debug(tag, "ApiName = "+apiName + " para = "+para + " extra = "+extra);
        // Every response closes the progress dialog first, whether or not this request opened it.
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
        switch (apiName){
            case "getProgauth_web":
                // An empty role response means there is no usable account, so the app logs out.
                if(para.length()<1){
                    logout();
                    return;
                }
                JSONObject jso = para.getJSONObject(0);
                JSONArray ja = jso.getJSONArray("roles");
                // Roles are filtered and saved for the current account and id number before they
                // are read back, so the loop below sees only the filtered set.
                ja = RoleChecker.filterRoles(context, ja);
                RoleRepository.getInstance(context).save(ja, userProfile.getAccount(), userProfile.getIdno());

                // Switch to the first "sch" or "sol" role; log out when there is none
                List<RoleInfo> roleInfoList = RoleRepository.getInstance(context).getRoles();
                boolean needLogout = true;
                RoleInfo tarRole = null;
                // Picks the first role in stored order whose type is "sch" or "sol". For example,
                // with roles [par, sol, sch], index 1 ("sol") is chosen and the loop stops.
                for(int i = 0; i<roleInfoList.size(); i++){
                    final RoleInfo role = roleInfoList.get(i);
                    if(role.getRoleType().equals("sch") || role.getRoleType().equals("sol")){
                        needLogout = false;
                        tarRole = role;
                        break;
                    }
                }

                if(needLogout){
                    logout();
                }else{
                    startChangeRole(tarRole);
                }
                break;
            case "delAccount":
                // Success means a first element whose "value" is at least 1; an empty array or a
                // missing key (optInt gives 0) falls to the error dialog.
                if(para.length()>0&&para.getJSONObject(0).optInt("value")>=1){
                    queryCaAccounts();
                }else{
                    new AlertDialog.Builder(context)
                            .setTitle(R.string.error)
                            .setMessage("帳號註銷失敗")
                            .setPositiveButton(R.string.confirm, null).show();
                }
                break;
        }
    }
    @Override
    public void onApiError(JSONObject error, String apiName){
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
        try {
            String msg = "";
            // Without a "message" key, a generic unknown-error string is shown.
            if (error.has("message")) {
                msg = error.getString("message");
            } else {
                msg = getString(R.string.unkoown_error);
            }
            // Removes any prefix up to the first colon. For "E01:Token expired", indexOf gives 3
            // and the result is "Token expired"; with no colon, indexOf gives -1, so substring(0)
            // keeps the whole text.
            msg = msg.substring(msg.indexOf(":")+1);
            new AlertDialog.Builder(context)
                    .setTitle(R.string.error)
                    .setMessage(msg)
                    .setPositiveButton(R.string.confirm, null).show();
        } catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Starts the role switch for the chosen role; callers must pass a non-null role, as only the
     * else branch above does.
     */
    private void startChangeRole(RoleInfo role){
        final Intent it = new Intent(context, ChangeRoleActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("targetUrl", userProfile.getTargetUrl());
        bundle.putString("ca_index", role.getCaIndex());
        bundle.putString("school_type", role.getSchoolType());
        // This flag marks the launch as a role change for ChangeRoleActivity.
        bundle.putBoolean("changeRole", true);
        it.putExtras(bundle);
        startActivity(it);
    }
    /**
     * Keeps every entry except "prog" ones, which are kept only when showProgress is true, and
     * records the flag in the field. The result is a new list, so the adapter never shares
     * settingItems.
     */
    private List buildItemList(boolean showProgress){
        this.showProgress = showProgress;
        List tmp = new ArrayList();
        for(int i = 0; i<settingItems.size(); i++){
            JSONObject jso = (JSONObject) settingItems.get(i);
            final String type = jso.optString("type");
            if(type.equals("prog")){
                if(showProgress){
                    tmp.add(jso);
                }
            }else {
                tmp.add(jso);
            }
        }
        AppLog.debug(tag, "refresh list = "+tmp);
        return tmp;
    }

    public class SettingAdapter extends RecyclerView.Adapter{

        private List items;
        private final LayoutInflater inflater;

        /**
         * The adapter keeps the list it is given; changing settingItems later has no effect until
         * setupSettingList builds a new adapter.
         */
        public SettingAdapter(Context context, List items){
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_settinglist_v1, parent, false);
            return new ItemViewHolder(view);
        }

        /**
         * Sets a white rounded background and equal padding on each row, sized from doubleMargin
         * read in onCreateView.
         */
        private void styleItemView(ItemViewHolder holder){
            dimens.builder()
                    .background("#ffffff")
                    .cornerRadius(doubleMargin)
                    .padding(doubleMargin, doubleMargin, doubleMargin, doubleMargin)
                    .into(holder.layout);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            try {
                // Any cast or lookup failure during binding is caught below, leaving that row as
                // last bound.
                final JSONObject jso = (JSONObject) items.get(position);
                ItemViewHolder h = (ItemViewHolder) holder;
                String type = jso.optString("type");
                styleItemView(h);
                RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) h.layout.getLayoutParams();
                // Only the last row gets a bottom margin. With 10 items, position 9 gets
                // doubleMargin converted from dp to pixels, and positions 0 to 8 are reset to 0,
                // because recycled views can carry the last row's margin.
                if(items.size()-1 == position){
                    layoutParams.bottomMargin = Math.round(ViewUtils.dpToPx(doubleMargin, context));
                } else{
                    layoutParams.bottomMargin = 0;
                }
                final String name = jso.optString("name");
                final int drawable = jso.optInt("icon");
                // The logout row is shown in red; every other row is reset to black because
                // holders are reused.
                if("登出".equals(name)){
                    h.title.setTextColor(Color.parseColor("#e33333"));
                }else{
                    h.title.setTextColor(Color.parseColor("#000000"));
                }
                h.icon.setImageResource(drawable);
                h.title.setText(name);
                h.layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Actions are picked by the shown label, so a label here must match its
                        // case text exactly.
                        handleItemAction(name);
                    }
                });

            } catch(Exception e){e.printStackTrace();}
        }

        private void handleItemAction(String name) {
            // Labels with no case and no match below do nothing.
            switch (name) {
                case "自訂首頁卡片":
                    Intent cardManager = new Intent(context, CardManagerActivity.class);
                    // Launches card management with request code 912.
                    startActivityForResult(cardManager, 912);
                    break;
                case "切換身分":
                    startActivity(new Intent(context, RoleManagerActivity.class));
                    break;
                case "關於":
                    AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                    // A blank or missing title from the fragment result falls back to the app's
                    // version name; a blank content falls back to a fixed "no version info" text.
                    dialog.setTitle(StringUtil.isBlank(versionTitle) ? session.getVersionName()
                            : versionTitle);

                    String content= "尚無此版本資訊";
                    if(StringUtil.isBlank(versionContent) == false){
                        content = versionContent;
                    }

                    dialog.setMessage(content);
                    dialog.setPositiveButton("確定", null);
                    AlertDialog alertDialog = dialog.create();
                    alertDialog.show();
                    break;
                case "登出":
                    new AlertDialog.Builder(context)
                            .setTitle(R.string.notice)
                            .setMessage("確認登出?")
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    // Logout runs only after the user confirms; cancel just closes
                                    // the dialog.
                                    logout();
                                }
                            })
                            .setNeutralButton(R.string.cancel, null)
                            .show();
                    break;
                case "操作說明":
                    startActivity(new Intent(context, GuideActivity.class));
                    break;
                case "註銷家長帳號":
                case "註銷民眾帳號":
                    showCancelAccountDialog();
                    break;
                case "新增子女":
                    startAccountParentNewRel();
                    break;
                case "裝置管理":
                    startActivity(new Intent(context, DeviceManagerActivity.class));
                    break;
                case "更換大頭照":
                    HeadShotHelper.getInstance().changePhoto();
                    break;
                case "QRCode驗證":
                    // The QR check screen opens only when the permission check passes; this cast
                    // needs the context to be an Activity.
                    if (PermissionUtil.checkPermission((Activity) context)) {
                        startActivity(new Intent(context, QrcodeCheckActivity.class));
                    }
                    break;
                case "新北智能客服":
                    // Opens the service page in whatever app handles a VIEW intent for that
                    // address.
                    startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://webchat.example:12822/chat/index.html")));
                    break;
                case "密碼鎖定":
                    startActivity(new Intent(context, ScreenSaveSettingActivity.class));
                    break;
                case "家長簽章密碼":
                    startActivity(new Intent(context, StdLeaveSettingActivity.class));
                    break;
                case "手機條碼載具":
                    startActivity(new Intent(context, PayeasySettingActivity.class));
                    break;
                default:
                    // The system-announcement label comes from a string resource, not a constant,
                    // so it can't be a case label and is compared here.
                    if(name.equals(inflater.getContext().getString(R.string.system_announce))){
                        startActivity(new Intent(context, MaintainAnnounceActivity.class));
                    }
                    break;
            }
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            AlleTextView title;
            LinearLayout layout;
            ImageView icon;
            public ItemViewHolder(View v) {
                super(v);
                layout = v.findViewById(R.id.layout);
                icon = v.findViewById(R.id.iconImg);
                // The title view is looked up with an id from the banner library's R class, not
                // the app's.
                title = v.findViewById(com.youth.banner.R.id.text);
            }
        }

    }


    private void registerResultListener() {
        // Listens on the parent fragment manager for the "result" key, tied to this fragment's
        // lifecycle; each result replaces both version strings, so a missing key sets that field
        // to null.
        getParentFragmentManager().setFragmentResultListener("result", this, new FragmentResultListener() {
            @Override
            public void onFragmentResult(@androidx.annotation.NonNull String s, @androidx.annotation.NonNull Bundle bundle) {
                versionTitle = bundle.getString("versionTitle");
                versionContent = bundle.getString("versionContent");
            }
        });


    }

    private void logout() {
        // Both requests are sent before local state is cleared, so they still use the current
        // access token and profile values.
        requestDisableAccessToken();

        requestVersionInfo();

        ActivityUtils.clearCache(context);

        // Drop the stored key and the agency/cookie state before restarting
        try{
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The Android keystore must be loaded with null before an entry can be deleted.
            keyStore.load(null);
            keyStore.deleteEntry("ALLE");


            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

            SharedPreferences.Editor editor = sharedPrefs.edit();

            editor.putBoolean("is_agency",false);
            editor.putString("agency_time","");
            editor.remove("webview_cookies");

            // apply writes in the background, so the restart below does not wait for the disk
            // write.
            editor.apply();
        }catch(Exception e){
            e.printStackTrace();
        }

        // Resets app-wide state, then restarts, so the relaunched activity starts from the reset
        // state.
        App.getInstance().reset();
        restartApp();
    }

    public void restartApp() {
        Intent mStartActivity = context.getApplicationContext().getPackageManager().getLaunchIntentForPackage(context.getApplicationContext().getPackageName());
        if (mStartActivity != null) {
            // CLEAR_TOP is added only when a launch intent exists.
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        startActivity(mStartActivity);
        // Closes every tracked activity after the fresh launch is requested, leaving only the new
        // launcher activity.
        session.finishAllActivities();
    }

    private void startAccountParentNewRel(){
        Intent it = new Intent(context, AccountParentNewRelActivity.class);
        // Passes the current school number and name so the add-child screen starts with that
        // school.
        it.putExtra("schno", userProfile.getSchoolNo());
        it.putExtra("schname", userProfile.getSchoolName());
        startActivity(it);
    }

    private void requestVersionInfo() {
        JSONObject job = new JSONObject();
        try {
            job.put("appid", session.getAppId());
            job.put("deviceid", session.getDeviceId());
            job.put("domain", session.getTargetUrlBase());
            job.put("access_token", userProfile.getAccessToken());
            job.put("idno", userProfile.getIdno());
            // The version id comes from a string resource; the domain field uses the target URL
            // base while the request goes to the fixed base.
            job.put("version_id", getString(R.string.maintain_version_id));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new CityListApi(this).getVersionInfo(session.getFixedTargetUrlBase(), job);
    }

    private void requestDeleteAccount(){
        // The progress dialog stays until onApiSuccess or onApiError dismisses it.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("資料處理中");

        progressDialog.show();
        final JSONObject job = new JSONObject();
        // The request is sent with an empty body; the account is identified only by the access
        // token.
        new CityListApi(this).deleteAccount(session.getTargetUrlBase(), job, session.getAccessToken());
    }

    private void requestDisableAccessToken(){
        final JSONObject job = new JSONObject();
        try {
            job.put("method", "disableAccessToken");
            // The token is sent both in the body and as the request's token argument.
            job.put("access_token", session.getAccessToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ApiClient2(this).disableAccessToken(session.getTargetUrlBase(), job, session.getAccessToken());
    }

    private void queryCaAccounts(){
        final JSONObject job = new JSONObject();
        try {
            // Asks the server for accounts by CA using the current token from the global config.
            job.put("method", "getByCa");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ApiClient2(this).queryAccounts(GlobalConfig.getInstance().getTargetUrlBase(), job, GlobalConfig.getInstance().getAccessToken());
    }
}
