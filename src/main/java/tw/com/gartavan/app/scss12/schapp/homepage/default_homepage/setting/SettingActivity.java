/*
 * Shows a settings screen whose rows depend on the user's role, permissions and app package, and
 * sends each tap to another screen, an account-removal flow or logout. On creation it loads the
 * current user and global session, binds views, builds `items` as JSON objects keyed by "title",
 * and colours the header by role type. The adapter reads that list through the static accessor and
 * dispatches each tap by comparing the row's title text. Network replies come back through the
 * ApiCallback methods and are routed by apiName. Logout sends token-disable and progauth requests,
 * clears session, keystore and preference state, and relaunches the app.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.setting;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import permission.PermissionUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import service.CustomerServiceDialog;

import api.ApiClient2;
import api.CityListApi;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.account.AccountParentNewRelActivity;
import tw.com.gartavan.app.scss12.schapp.account.ChangeRoleActivity;
import tw.com.gartavan.app.scss12.schapp.account.QrcodeCheckActivity;
import tw.com.gartavan.app.scss12.schapp.models.absent.StdLeaveSettingActivity;
import tw.com.gartavan.app.scss12.schapp.models.payeasy.PayeasySettingActivity;
import tw.com.gartavan.app.scss12.schapp.pub.App;
import tw.com.gartavan.app.scss12.schapp.screen_save.ScreenSaveSettingActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.AppLog;
import app.core.GlobalConfig;
import core.RestrictionManager;

import account.AccountManager;
import data.RoleRepository;

import model.RoleInfo;
import model.UserProfile;

import common.ActivityUtils;
import base.BaseActivity;

import role.RoleChecker;

import callback.ApiCallback;

public class SettingActivity extends BaseActivity implements ApiCallback {
    /**
     * Keeps only the simple class name for log lines, e.g. "a.b.SettingActivity" gives
     * lastIndexOf(".") = 3, so substring(4) is "SettingActivity".
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private GlobalConfig session;
    private UserProfile user;
    private LayoutInflater layoutInflater;
    private RecyclerView recyclerView;
    private AlleTextView nameText, versionText, telText, phoneText;
    private ImageView lastPageImage;
    private RelativeLayout topLayout;
    /**
     * Raw list of JSONObject rows, each holding only a "title". The adapter reads it on every bind
     * and count, so `setupItems` must fill it before the adapter is attached.
     */
    private ArrayList items = new ArrayList();
    /**
     * Created only by `requestDeleteAccount` and stays null until then. Both callbacks dismiss it
     * inside try blocks, so a missing dialog does not crash them.
     */
    private ProgressDialog progressDialog;
    private String versionTitle, versionContent;
    /**
     * Read once in `initData` before `setupItems`. When true it hides the card-customisation row
     * and the two parent-only rows.
     */
    private boolean isRestricted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting2);
        // Registers this activity so `finishAllActivities` in `restartApp` can close it.
        GlobalConfig.getInstance().addActivity(this);

        initData();
    }


    /**
     * Asks the server to disable the current access token. The JSON is built here, so the token is
     * read before `logout` clears the session. A JSONException only prints and the call still goes
     * out with whatever fields were set.
     */
    private void disableAccessToken() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("method", "disableAccessToken");
            jsonObject.put("access_token", session.getAccessToken());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient2 apiClient = new ApiClient2(this);
        apiClient.call(this.session.getTargetUrlBase(), jsonObject, this.session.getAccessToken());

    }


    /**
     * Order matters here: `session` and `user` must be set before `setupItems` reads the role type
     * and version, and `bindViews` must run first so `recyclerView` and `versionText` are not
     * null.
     */
    private void initData() {
        session = GlobalConfig.getInstance();
        user = AccountManager.getInstance(this).getCurrentUser();
        layoutInflater = LayoutInflater.from(this);
        isRestricted = RestrictionManager.getInstance(this).isRestricted();
        bindViews();
        setBackClick();
        setupItems();
        nameText.setText(String.format("Hello %s", user.getName()));
        versionText.setText(String.format("目前版本 %s\n為提供順暢的使用體驗，敬請使用Android 7.0版以上版本", session.getVersionName()));
        // The "versionTitle" and "versionContent" extras are null when the launching intent did
        // not supply them.
        Intent intent = getIntent();
        versionTitle = intent.getStringExtra("versionTitle");
        versionContent = intent.getStringExtra("versionContent");

        // Maps role type to a theme colour index: "sch"/"sol" use 0, "par" 1, "std" 2, "crd" 3,
        // "tourist" 4, anything else 5. `themeColors` needs at least six parseable entries, and a
        // null role type throws NullPointerException in a String switch.
        switch (user.getRoleType()) {
            case "sch":
            case "sol":
                topLayout.setBackgroundColor(Color.parseColor(GlobalConfig.themeColors[0]));
                break;
            case "par":
                topLayout.setBackgroundColor(Color.parseColor(GlobalConfig.themeColors[1]));
                break;
            case "std":
                topLayout.setBackgroundColor(Color.parseColor(GlobalConfig.themeColors[2]));
                break;
            case "crd":
                topLayout.setBackgroundColor(Color.parseColor(GlobalConfig.themeColors[3]));
                break;
            case "tourist":
                topLayout.setBackgroundColor(Color.parseColor(GlobalConfig.themeColors[4]));
                break;
            default:
                topLayout.setBackgroundColor(Color.parseColor(GlobalConfig.themeColors[5]));
        }

        // ntpc 套件顯示客服電話
        if (getPackageName().equals("tw.com.ischool.ntpc")) {
            // Only the ntpc package fills the phone line; other packages leave `phoneText` with
            // its layout text.
            telText.setText("#552");
            phoneText.setText("客服電話 (02)5550-0100");
        } else {
            telText.setText("#60");
        }
    }

    /**
     * Both requests build their JSON before `clearSession` runs, so they still carry the current
     * token, user id and domain.
     */
    private void logout() {

        disableAccessToken();
        requestProgauth();

        ActivityUtils.clearSession(this);

        try {

            // 清除 Key Store
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The AndroidKeyStore must be loaded with a null parameter before entries can be
            // deleted. Any failure here skips the preference cleanup below but not `App.clear` or
            // the restart.
            keyStore.load(null);
            keyStore.deleteEntry("ALLE");

            // 清掉代理人設定與 cookies
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor oEditor = sharedPreferences.edit();
            // Resets the agency flag and its time and drops saved webview cookies. `apply` writes
            // asynchronously.
            oEditor.putBoolean("is_agency",false);
            oEditor.putString("agency_time","");
            oEditor.remove("webview_cookies");
            oEditor.apply();


        } catch (Exception e) {
            e.printStackTrace();
        }
        App.getInstance().clear();

        restartApp();

    }

    /**
     * Opens the role-change screen for the given role, passing the current user's target URL
     * together with the role's ca_index and school_type. The changeRole flag is set to true.
     */
    private void startChangeRole(RoleInfo roleInfo) {
        Intent intent = new Intent(this, ChangeRoleActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("targetUrl", user.getTargetUrl());
        bundle.putString("ca_index", roleInfo.getCaIndex());
        bundle.putString("school_type", roleInfo.getSchoolType());
        bundle.putBoolean("changeRole", true);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void bindViews() {
        recyclerView = findViewById(R.id.settingRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        nameText = findViewById(R.id.settingNameText);
        versionText = findViewById(R.id.versionText);
        lastPageImage = findViewById(R.id.img_lastpage);
        topLayout = findViewById(R.id.relative_top);
        telText = findViewById(R.id.tv_tel_sub);
        phoneText = findViewById(R.id.phoneText);
    }

    private void setBackClick() {
        lastPageImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * 處理 Progauth 回應
     */
    private void handleProgauthResult(JSONArray para) throws JSONException {
        // 角色檢查
        boolean roleError = true;

        // An empty progauth result means the server returned no account, so the user is logged out
        // without saving roles.
        if (para.length() < 1) {
            logout();
            return;
        } else {
            // Throws JSONException if the first element has no "roles" array. The exception
            // propagates out of `onApiResponse`.
            JSONArray roles = para.getJSONObject(0).getJSONArray("roles");
            JSONArray validRoles = RoleChecker.parseRoles(this, roles);
            RoleRepository.getInstance(this).saveRoles(validRoles, user.getName(), user.getIdNo());
        }

        // Reloads roles from the repository after saving and picks the first "sch" or "sol" role.
        // With none found, `roleError` stays true and the user is logged out.
        List<RoleInfo> roleInfolist = RoleRepository.getInstance(this).getRoles();
        RoleInfo sch = null;
        for (int i = 0; i < roleInfolist.size(); i++) {
            RoleInfo t = roleInfolist.get(i);
            if (t.getRoleType().equals("sch") || t.getRoleType().equals("sol")) {
                roleError = false;
                sch = t;
                break;
            }
        }
        if (roleError) {
            logout();

        } else {
            startChangeRole(sch);
        }
    }

    /**
     * Rebuilds `items` from scratch, so calling it again does not duplicate rows. Example: a "par"
     * user who is not restricted, holds "par_reg" but not "screen_saver", on a non-ntpc package
     * gets seven rows: 新增子女, 裝置管理, 自訂首頁卡片, 家長籤章密碼, 手機條碼載具, 註銷家長帳號 and the system announcement.
     */
    private void setupItems() {
        items = new ArrayList();

        // 新增 子女
        if (GlobalConfig.getInstance().getPermissionMap().containsKey("par_reg") && (user.getRoleType().equals("sch") || user.getRoleType().equals("par") || user.getRoleType().equals("sol"))) {
            addItem("新增子女");
        }

        addItem("裝置管理");

        // 自訂首頁卡片
        if (!user.getRoleType().equals("crd") && !isRestricted) {
            addItem("自訂首頁卡片");
        }

        // 客服
        if (getPackageName().equals("tw.com.ischool.ntpc")) {
            addItem("客服詢問");
        }

        // 密碼鎖定
        if (GlobalConfig.getInstance().getPermissionMap().containsKey("screen_saver")) {
            addItem("密碼鎖定");
        }

        // 新增 選單
        if (user.getRoleType().equals("par") && !isRestricted) {
            addItem("家長籤章密碼");
            addItem("手機條碼載具");
        }

        // "std" and "sch" get no removal row. "crd" gets the citizen-account row, and every other
        // role, including "sol", "par" and "tourist", gets the parent-account row.
        if (!user.getRoleType().equals("std") && !user.getRoleType().equals("sch")) {
            if (user.getRoleType().equals("crd")) {
                addItem("註銷民眾帳號");
            } else {
                addItem("註銷家長帳號");
            }
        }

        // This title comes from resources, so the click handler matches it in `default` rather
        // than as a case label.
        addItem(getString(R.string.system_announce));

        // A new adapter is attached on each call, so it always reads the freshly built `items`.
        SettingAdapter adapter = new SettingAdapter(this);
        recyclerView.setAdapter(adapter);

        versionText.setText(String.format("目前版本 %s\n為提供順暢的使用體驗，敬請使用Android 7.0版以上版本", session.getVersionName()));
    }

    /**
     * The title string is both the displayed text and the key the click handler switches on. A new
     * row only works if its title matches a case label exactly.
     */
    private void addItem(String title) {
        JSONObject item = new JSONObject();
        try {
            item.put("title", title);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        items.add(item);
    }


    /**
     * These static helpers let the inner adapter and dialog listeners reach the activity's private
     * list and methods.
     */
    static ArrayList getItems(SettingActivity activity) {
        return activity.items;
    }


    static void launchUnbindDialog(SettingActivity activity) {
        activity.showUnbindDialog();
    }

    private void showUnbindDialog() {
        String msg;
        if (user.getRoleType().equals("crd")) {
            msg = "確定要註銷民眾帳號嗎？\n\n民眾帳號註銷後，經重新註冊後可使用";

        } else {
            msg = "確定要註銷家長帳號嗎？\n\n" +
                    "1-家長帳號註銷後，經重新註冊後可使用\n" +
                    "2-若您同時是擁有教師身份，此功能僅會註銷家長帳號，教師帳號不受影響";
        }
        // The confirm button starts account deletion. The neutral button has a null listener, so
        // it just closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle(R.string.notice)
                .setMessage(msg)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        confirmUnbind(SettingActivity.this);
                    }
                })
                .setNeutralButton(R.string.cancel, null)
                .show();
    }

    static void confirmUnbind(SettingActivity activity) {
        activity.requestDeleteAccount();
    }

    private void handleUnbindResult(JSONArray para, JSONObject jsonObject) throws JSONException {
        // Counts as success only when the first element's "value" is at least 1, e.g.
        // [{"value":1}] goes on to `requestGetByCa`. `optInt` returns 0 when "value" is missing or
        // not numeric, so [{}] or [] shows the failure dialog.
        if (para.length() > 0 && para.getJSONObject(0).optInt("value") >= 1) {
            requestGetByCa();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage("帳號註銷失敗")
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        }
    }

    static void launchAccountBind(SettingActivity activity) {
        activity.startAccountBindActivity();
    }

    private void startAccountBindActivity() {
        Intent intent = new Intent(this, AccountParentNewRelActivity.class);
        intent.putExtra("schno", user.getSchoolNo());
        intent.putExtra("schname", user.getSchoolName());
        startActivity(intent);
    }

    /**
     * Shows the blocking progress dialog first so the callbacks have one to dismiss. The request
     * body is an empty JSON object, and authentication comes only from the access token argument.
     */
    private void requestDeleteAccount() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();
        JSONObject jsonObject = new JSONObject();
        CityListApi cityListApi = new CityListApi(this);
        cityListApi.deleteAccount(session.getTargetUrlBase(), jsonObject, session.getAccessToken());

    }


    /**
     * Sends app id, device id, domain, the user's token, id number and the maintenance version id.
     * The request goes to the fixed target base rather than the per-user base used by the other
     * requests.
     */
    private void requestProgauth() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("appid", session.getAppId());
            jsonObject.put("deviceid", session.getDeviceId());
            jsonObject.put("domain", session.getTargetUrlBase());
            jsonObject.put("access_token", user.getAccessToken());
            jsonObject.put("idno", user.getIdNo());
            jsonObject.put("version_id", getString(R.string.maintain_version_id));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CityListApi cityListApi = new CityListApi(this);
        cityListApi.getProgauth(session.getFixedTargetUrlBase(), jsonObject);
    }

    /**
     * Requests getByCa with the session token. The reply's apiName has no case in `onApiResponse`,
     * so it is only logged there.
     */
    private void requestGetByCa() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("method", "getByCa");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient2 apiClient = new ApiClient2(this);
        apiClient.getByCa(GlobalConfig.getInstance().getTargetUrlBase(), jsonObject, GlobalConfig.getInstance().getAccessToken());

    }

    @Override
    public void onApiResponse(JSONArray para, String apiName, JSONObject extra) throws JSONException {
        // Every reply is logged, including those with no case in the switch below.
        AppLog.log(tag, "ApiName = " + apiName + " para = " + para + " extra = " + extra);
        try {
            // The dialog is null unless account deletion was requested. The empty catch absorbs
            // the resulting exception so dispatch still runs.
            progressDialog.dismiss();
        } catch (Exception e) {
        }
        switch (apiName) {
            case "getProgauth_web":
                handleProgauthResult(para);
                break;
            case "delAccount":
                handleUnbindResult(para, extra);
                break;

        }
    }

    @Override
    public void onApiError(JSONObject error, String apiName) {


        try {

            // A failed progauth call forces logout. Any other failure shows the server message, or
            // the unknown-error string when "message" is absent.
            if (apiName.equals("getProgauth")) {
                logout();
            } else {
                String errorMsg = error.has("message") ? error.getString("message") : getString(R.string.unkoown_error);
                // Drops any prefix up to the first colon, e.g. "E01:Token expired" gives "Token
                // expired". With no colon, indexOf returns -1 and substring(0) keeps the whole
                // text.
                errorMsg = errorMsg.substring(errorMsg.indexOf(":") + 1);
                new AlertDialog.Builder(this)
                        .setTitle(R.string.error)
                        .setMessage(errorMsg)
                        .setPositiveButton(R.string.confirm, null)
                        .show();
            }

            // Runs after the alert is shown. If no progress dialog exists, the exception is caught
            // and printed below.
            progressDialog.dismiss();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 設定 Item 的 Adapter
     */
    public class SettingAdapter extends RecyclerView.Adapter {

        private final LayoutInflater inflater;

        public SettingAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.settings_group_item, parent, false);
            return new SettingViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            getItemViewType(position);
            // Reads the row from the activity's current list on each bind, so positions must stay
            // in range of `items` as counted by `getItemCount`.
            JSONObject item = (JSONObject) getItems(SettingActivity.this).get(position);
            SettingViewHolder newHolder = (SettingViewHolder) holder;
            String title = item.optString("title");
            newHolder.titleText.setText(title);
        }

        @Override
        public int getItemCount() {
            return getItems(SettingActivity.this).size();
        }

        class SettingViewHolder extends RecyclerView.ViewHolder {
            AlleTextView titleText;
            RelativeLayout layout;

            SettingViewHolder(View view) {
                super(view);
                titleText = view.findViewById(R.id.titleText);
                layout = view.findViewById(R.id.layout);
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The position is negative when the holder is no longer bound to a row.
                        // Returning here avoids get(-1) throwing.
                        if (getAdapterPosition() < 0) {
                            return;
                        }
                        try {
                            JSONObject item = (JSONObject) getItems(SettingActivity.this).get(getAdapterPosition());
                            String title = item.optString("title");

                            // Dispatches on the visible title text, so renaming a title in
                            // `setupItems` without renaming its case silently disables that row.
                            switch (title) {
                                case "註銷民眾帳號":
                                case "註銷家長帳號":
                                    launchUnbindDialog(SettingActivity.this);
                                    break;

                                case "新增子女":
                                    launchAccountBind(SettingActivity.this);
                                    break;

                                case "密碼鎖定":
                                    Intent nIntent = new Intent(SettingActivity.this, ScreenSaveSettingActivity.class);
                                    startActivity(nIntent);
                                    break;
                                case "手機條碼載具":
                                    Intent nIntent9 = new Intent(SettingActivity.this, PayeasySettingActivity.class);
                                    startActivity(nIntent9);
                                    break;

                                case "家長籤章密碼":
                                    Intent nIntent5 = new Intent(SettingActivity.this, StdLeaveSettingActivity.class);
                                    startActivity(nIntent5);
                                    break;
                                case "自訂首頁卡片":
                                    Intent intent = new Intent(SettingActivity.this, CardManagerActivity.class);
                                    // The card manager is opened for a result with request code
                                    // 912.
                                    startActivityForResult(intent, 912);
                                    break;
                                case "QRCode驗證":
                                    if (PermissionUtil.checkPermission(SettingActivity.this)) {
                                        startActivity(new Intent(SettingActivity.this, QrcodeCheckActivity.class));
                                    }
                                    break;
                                case "切換身分":
                                    startActivity(new Intent(SettingActivity.this, RoleManagerActivity.class));
                                    break;
                                case "客服詢問":
                                    CustomerServiceDialog dialog = new CustomerServiceDialog();
                                    dialog.showCustomerService(SettingActivity.this);
                                    break;
                                case "裝置管理":
                                    startActivity(new Intent(SettingActivity.this, DeviceManagerActivity.class));
                                    break;

                                default:
                                    // The `break` sits inside the if, so a title matching nothing
                                    // falls out of the switch with no action.
                                    if (title.equals(getString(R.string.system_announce))) {
                                        startActivity(new Intent(SettingActivity.this, MaintainAnnounceActivity.class));
                                        break;
                                    }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }


    /**
     * Starts the app's launch activity with CLEAR_TOP set when a launch intent exists, then closes
     * every activity registered in the global config, this one included.
     */
    public void restartApp() {
        Intent i = getApplicationContext().getPackageManager()
                .getLaunchIntentForPackage(getApplicationContext().getPackageName());
        if (i != null) {
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        startActivity(i);
        session.finishAllActivities();
    }


}
