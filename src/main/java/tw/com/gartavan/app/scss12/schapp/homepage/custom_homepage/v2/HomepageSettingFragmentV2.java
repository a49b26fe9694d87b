/*
 * Builds the settings screen of the V2 homepage as a list of JSON rows, one per action, and runs
 * the action behind each row. onCreateView loads the current user and margin sizes, then
 * buildSettings picks rows by user type, permission keys and stored roles and hands them to the
 * inner SettingAdapter, whose click handler routes on the row's displayed name. Account deletion
 * and logout go through server calls whose replies come back through onApiSuccess or onApiError,
 * which close the shared progress dialog. Logout clears tokens, stored keys, preferences and
 * pages, then relaunches the app.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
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
import app.util.ViewStyler;
import app.util.ViewUtils;

import listener.ClickListenerProvider;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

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
import tw.com.gartavan.app.scss12.schapp.account.ThirdPartyAccountActivity;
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

public class HomepageSettingFragmentV2 extends Fragment implements ApiCallback {
    /**
     * Keeps only the text after the last dot of the class name, so a.b.HomepageSettingFragmentV2
     * yields HomepageSettingFragmentV2; with no dot, lastIndexOf gives -1, plus one is 0, and the
     * whole name is kept.
     */
    private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private ClickListenerProvider listener;
    /**
     * Holds every row built by buildSettings, each a JSONObject with name, icon and type;
     * filterItems copies from it to feed the adapter.
     */
    private List settingItems = new ArrayList();
    private boolean attached = false;
    private int counter = 0;
    private RecyclerView recyclerView;
    private Context context;
    private UserProfile account;
    private GlobalConfig session;
    private boolean showProgress;
    private ProgressDialog progressDialog;
    /**
     * Filled by the fragment result listener and read by the About dialog; stays null until a
     * result with key result arrives.
     */
    private String versionTitle, versionContent;
    private ViewStyler sizeHelper;
    /**
     * Resolved once in onCreateView from dimension resources; styleItem and the last-row bottom
     * margin read them, so they must be set before the adapter binds.
     */
    private float marginQuarter,
            marginHalf,
            margin,
            marginPlusHalf,
            marginDouble;
    private SettingAdapter adapter;

    public static HomepageSettingFragmentV2 newInstance() {

        HomepageSettingFragmentV2 fragment = new HomepageSettingFragmentV2();

        return fragment;
    }

    public HomepageSettingFragmentV2() {
    }

    /**
     * Keeps the host context and global session for later calls, and requires the host to
     * implement ClickListenerProvider, turning a failed cast into a ClassCastException that names
     * the host.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        AppLog.debug(tag, "onAttach");
        this.context = context;
        this.session = GlobalConfig.getInstance();
        this.attached = true;

        try {
            listener = (ClickListenerProvider) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnFrameLayoutListener");
        }
    }

    /**
     * Closes the progress dialog opened by deleteAccount before dispatching on the API name;
     * replies with any other name are only logged.
     */
    @Override
    public void onApiSuccess(JSONArray para, String apiName, JSONObject extra) throws JSONException {
        AppLog.debug(tag, "ApiName = " + apiName + " para = " + para + " extra = " + extra);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        switch (apiName) {
            case "getProgauth_web":
                handleProgAuthResponse(para);
                break;

            case "delAccount":
                handleDeleteAccountResult(para, extra);
                break;
        }
    }

    /**
     * Expects the first array element to carry a roles array, which RoleChecker filters before the
     * repository stores it under the user's id and idno. The list is then read back from the
     * repository, and the first role of type sch or sol becomes the target. An empty reply, or a
     * stored list with no sch or sol role, logs out. Example: stored types par, sol, sch select
     * the sol role.
     */
    private void handleProgAuthResponse(JSONArray para) throws JSONException {
        List rolesList;
        RoleInfo selectedRole = null;
        boolean isAllRoleParent = true;

        if (para.length() < 1) {
            logout();
            return;
        }

        JSONArray roles = para.getJSONObject(0).getJSONArray("roles");
        JSONArray checkedRoles = RoleChecker.checkRoles(context, roles);
        RoleRepository.getInstance(context).saveRoles(checkedRoles, account.getUserId(), account.getIdno());
        rolesList = RoleRepository.getInstance(context).getRoles();
        for (int i = 0; i < rolesList.size(); i++) {
            RoleInfo role = (RoleInfo) rolesList.get(i);
            if (role.getRoleType().equals("sch") || role.getRoleType().equals("sol")) {
                isAllRoleParent = false;
                selectedRole = role;
                break;
            }
        }

        if (isAllRoleParent) {
            logout();
            return;
        }

        openChangeRole(selectedRole);
    }


    /**
     * Passes the account's target URL plus the chosen role's ca index and school type to
     * ChangeRoleActivity, with changeRole set to true.
     */
    private void openChangeRole(RoleInfo role) {
        Intent intent = new Intent(context, ChangeRoleActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("targetUrl", account.getTargetUrl());
        bundle.putString("ca_index", role.getCaIndex());
        bundle.putString("school_type", role.getSchoolType());
        bundle.putBoolean("changeRole", true);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Success needs a first element whose value is at least 1; a missing value reads as 0 through
     * optInt and shows the failure dialog, as does an empty array. On success, queryAccountByCa
     * asks the server for the account again.
     */
    private void handleDeleteAccountResult(JSONArray para, JSONObject extra) throws JSONException {
        if (para.length() > 0 && para.getJSONObject(0).optInt("value") >= 1) {
            queryAccountByCa();
        } else {
            new AlertDialog.Builder(context).setTitle(R.string.error)
                    .setMessage("帳號註銷失敗")
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        }

    }

    /**
     * Shows only the text after the first colon of the server message, so "E01:bad token" shows
     * "bad token"; with no colon, indexOf gives -1 and the whole message shows. Any exception
     * here, such as reading a string resource when detached, is printed and no dialog appears.
     */
    @Override
    public void onApiError(JSONObject response, String apiName) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        try {
            String msg;
            if (response.has("message")) {
                msg = response.getString("message");
            } else {
                msg = getString(R.string.unkoown_error);
            }
            msg = msg.substring(msg.indexOf(":") + 1);
            new AlertDialog.Builder(context).setTitle(R.string.error)
                    .setMessage(msg)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The order matters: account must be loaded and the margins read before buildSettings and
     * binding use them, and findViews must run before buildSettings sets the RecyclerView's
     * adapter.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_homepage_setting_v2, container, false);

        account = AccountManager.getInstance(context)
                .getCurrentUser();

        // bind
        sizeHelper = ViewStyler.getInstance(context);
        marginQuarter = sizeHelper.getDimension(R.dimen.margin_quarter);
        marginHalf = sizeHelper.getDimension(R.dimen.margin_half);
        margin = sizeHelper.getDimension(R.dimen.margin);
        marginPlusHalf = sizeHelper.getDimension(R.dimen.margin_plus_half);
        marginDouble = sizeHelper.getDimension(R.dimen.margin_double);

        registerResultListener();

        // find view
        findViews(rootView);

        // init view
        initViews();

        // adapter
        buildSettings();

        return rootView;

    }

    /**
     * Registers on the parent fragment manager with this fragment as lifecycle owner, so results
     * under key result only reach it while it is active; each result replaces both version
     * strings, null if a key is absent.
     */
    private void registerResultListener() {
        getParentFragmentManager().setFragmentResultListener("result", this, new FragmentResultListener() {
            @Override
            public void onFragmentResult(String requestKey, Bundle bundle) {
                versionTitle = bundle.getString("versionTitle");
                versionContent = bundle.getString("versionContent");
            }
        });

    }

    private void findViews(View rootView) {
        recyclerView = rootView.findViewById(R.id.recyclerView);
    }

    private void initViews() {
    }


    /**
     * Rebuilds the list from scratch on each call, so calling it again does not duplicate rows.
     * The order of the calls below is the on-screen order. An exception in any check, such as a
     * null user type, stops adding further rows, but the rows added so far are still shown.
     * Returns this so calls can be chained.
     */
    public HomepageSettingFragmentV2 buildSettings() {

        settingItems.clear();
        try {
            // 新增子女
            if (GlobalConfig.getInstance().getPermissionMap().containsKey("par_reg")) {
                // Needs both the par_reg permission key and a user type of sch, par or sol.
                if (account.getUserType()
                        .equals("sch") || account.getUserType()
                        .equals("par") || account.getUserType()
                        .equals("sol")) {
                    addSettingItem("common", "新增子女", R.drawable.icon_addchild_v1);
                }
            }

            // 裝置管理
            addSettingItem("common", "裝置管理", R.drawable.icon_device_manage_v1);


            // 家長簽章密碼
            if (account.getUserType().equals("par")) {
                addSettingItem("common", "家長簽章密碼", R.drawable.icon_signature_password_v1);
            }

            // 註銷帳號
            if (!account.getUserType().equals("std") && !account.getUserType().equals("sch")) {
                // Shown for every user type except std and sch; crd users get the citizen wording
                // and all others the parent wording, and both labels must match the cases in
                // handleItemClick.
                addSettingItem("common", account.getUserType().equals("crd") ? "註銷民眾帳號" : "註銷家長帳號", R.drawable.icon_cancel_account_v1);
            }


            // 系統公告
            addSettingItem("common", getString(R.string.system_announce), R.drawable.icon_ann_v1);


            // 第三方綁定: only when every role is a parent role
            boolean check_is_teacher = false;
            // Any role whose type is not par sets the flag and stops the scan. An empty role list
            // leaves it false, so the third-party binding row is shown then too.
            List roles = RoleRepository.getInstance(context).getRoles();
            for (int i = 0; i < roles.size(); i++) {
                RoleInfo role = (RoleInfo) roles.get(i);
                if ("par".equals(role.getRoleType())) {
                    continue;
                } else {
                    check_is_teacher = true;
                    break;
                }
            }

            if (!check_is_teacher) {
                addSettingItem("third_party_account", "綁定第三方登入", R.drawable.icon_link2);
            }

            // 操作說明
            addSettingItem("guide", "操作說明", R.drawable.icon_guide_v1); //操作說明

            // 關於
            addSettingItem("about", "關於", R.drawable.icon_about_v1); //關於

            // 螢幕休眠
            if (GlobalConfig.getInstance().getPermissionMap().containsKey("screen_saver")) {
                addSettingItem("common", "密碼鎖定", R.drawable.icon_password_lock_v1); //螢幕休眠
            }

            //訪客
            if (!account.getUserType().equals("tourist")) {
                addSettingItem("logout", "登出", R.drawable.icon_logout_v1); //登出
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        AppLog.debug(tag, "setting list = " + settingItems);

        // Passing false drops rows of type prog; buildSettings adds none of that type, so every
        // row built above is kept.
        adapter = new SettingAdapter(context, filterItems(false));

        // A new layout manager and adapter are set on each rebuild instead of notifying the old
        // adapter.
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);

        return this;
    }

    /**
     * Also records the flag in the showProgress field. Rows keep their order; only prog rows
     * depend on the flag.
     */
    private List filterItems(boolean showProgress) {
        this.showProgress = showProgress;
        List items = new ArrayList();
        //若showProgress 為true顯示所有,若為false只顯示非prog類型
        for (int i = 0; i < settingItems.size(); i++) {
            JSONObject item = (JSONObject) settingItems.get(i);
            if (item.optString("type").equals("prog")) {
                if (showProgress) {
                    items.add(item);
                }
            } else {
                items.add(item);
            }
        }
        AppLog.debug(tag, "refresh list = " + items);
        return items;
    }

    /**
     * JSONException is printed and the row is still appended, holding whichever keys were set
     * before the failure.
     */
    private void addSettingItem(String type, String name, int icon) {
        JSONObject item = new JSONObject();
        try {
            item.put("name", name);
            item.put("icon", icon);
            item.put("type", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        settingItems.add(item);
    }

    /**
     * Binds the filtered rows to item_settinglist_v2 views; it keeps the given list reference, so
     * it reflects only the rows passed in when it was built.
     */
    public class SettingAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        private List items;

        public SettingAdapter(Context context, List items) {
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            try {

                JSONObject item = (JSONObject) items.get(position);
                final SettingViewHolder viewHolder = (SettingViewHolder) holder;
                String type = item.optString("type");
                styleItem(viewHolder);

                RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) viewHolder.layout.getLayoutParams();
                // Holders are recycled, so the margin is set on every bind: the last row gets
                // marginDouble dp converted to pixels, and every other row resets to 0 so a holder
                // reused from the last position loses its extra space.
                if (items.size() - 1 == position) {
                    ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) layoutParams;
                    marginParams.bottomMargin = Math.round(ViewUtils.dpToPx(marginDouble, context));

                } else {
                    ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
                    marginLayoutParams.bottomMargin = 0;
                }

                switch (type) {
                    case "logout":
                    case "common":
                    default:
                        final String name = item.optString("name");
                        int icon = item.optInt("icon");

                        // The logout row is matched by its displayed text and gets red text; all
                        // other rows get a green icon tint and black text.
                        if ("登出".equals(name)) {
                            viewHolder.titleView.setTextColor(Color.parseColor("#e33333"));
                        } else {
                            viewHolder.iconView.setImageTintList(ColorStateList.valueOf(Color.parseColor("#0fa054")));
                            viewHolder.titleView.setTextColor(Color.parseColor("#000000"));
                        }
                        viewHolder.iconView.setImageResource(icon);
                        viewHolder.titleView.setText(name);

                        // The click captures the row's name, so the label text is also the routing
                        // key in handleItemClick.
                        viewHolder.layout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                handleItemClick(name);
                            }
                        });
                        break;
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Gives each row a white-to-light-grey background with corner radius marginPlusHalf and
         * padding from the fields read in onCreateView.
         */
        private void styleItem(SettingViewHolder holder) {
            sizeHelper.background().colors("#ffffff", "#e8e8e8")
                    .radius(marginPlusHalf)
                    .padding(marginPlusHalf, marginPlusHalf, marginDouble, marginDouble)
                    .applyTo(holder.layout);
        }

        /**
         * Routes purely on the label string, so a label changed in buildSettings must be changed
         * here too or its click does nothing. The system announcement label is a resource string,
         * so it is checked before the literal cases.
         */
        private void handleItemClick(String name) {
            switch (name) {
                case "新增子女":
                    openAddChild();
                    break;

                case "家長簽章密碼":
                    startActivity(new Intent(context, StdLeaveSettingActivity.class));
                    break;

                case "操作說明":
                    startActivity(new Intent(context, GuideActivity.class));
                    break;

                case "註銷家長帳號":
                case "註銷民眾帳號":
                    showUnbindConfirm();
                    break;

                default:
                    if (name.equals(inflater.getContext().getString(R.string.system_announce))) {
                        startActivity(new Intent(context, MaintainAnnounceActivity.class));
                    } else
                        switch (name) {
                            case "自訂首頁卡片":
                                startActivityForResult(new Intent(context, CardManagerActivity.class), 912);
                                break;
                            case "手機條碼載具":
                                startActivity(new Intent(context, PayeasySettingActivity.class));
                                break;
                            case "關於":
                                AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                                // Falls back to the session's version name when no title was
                                // delivered, and to fixed text when no content was delivered;
                                // StringUtil.isBlank treats null, empty and whitespace-only
                                // strings as blank.
                                dialog.setTitle(StringUtil.isBlank(versionTitle) ? session.getVersionName() : versionTitle);
                                dialog.setMessage(StringUtil.isBlank(versionContent) ? "尚無此版本資訊" : versionContent);
                                dialog.setPositiveButton("確定", null);
                                dialog.create()
                                        .show();
                                break;

                            case "切換身分":
                                startActivity(new Intent(context, RoleManagerActivity.class));
                                break;

                            case "裝置管理":
                                startActivity(new Intent(context, DeviceManagerActivity.class));
                                break;

                            case "密碼鎖定":
                                startActivity(new Intent(context, ScreenSaveSettingActivity.class));
                                break;

                            case "登出":
                                // Logout runs only after the user confirms; the neutral button
                                // closes the dialog.
                                new AlertDialog.Builder(context).setTitle(R.string.notice)
                                        .setMessage("確認登出?")
                                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                logout();
                                            }
                                        })
                                        .setNeutralButton(R.string.cancel, null)
                                        .show();
                                break;
                            case "QRCode驗證":
                                // Opens the QR code screen only when the permission check returns
                                // true, and casts the context to Activity for that check.
                                if (PermissionUtil.checkCameraPermission((Activity) context)) {
                                    startActivity(new Intent(context, QrcodeCheckActivity.class));
                                }
                                break;

                            case "綁定第三方登入":
                                startActivity(new Intent(context, ThirdPartyAccountActivity.class));
                                break;
                        }
                    break;
            }

        }


        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_settinglist_v2, parent, false);
            return new SettingViewHolder(view);
        }


        /**
         * Looks up the row container, icon and title views once per inflated item view so binds
         * reuse them.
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
    }

    /**
     * Passes the current account's school number and name to the add-child screen.
     */
    private void openAddChild() {
        Intent intent = new Intent(context, AccountParentNewRelActivity.class);
        intent.putExtra("schno", account.getSchoolNo());
        intent.putExtra("schname", account.getSchoolName());
        startActivity(intent);
    }

    /**
     * The confirmation text depends on user type: crd users get the citizen wording, others the
     * parent wording, which also states that teacher accounts are not affected. Only the confirm
     * button calls deleteAccount.
     */
    private void showUnbindConfirm() {
        String message = account.getUserType().equals("crd") ? "確定要註銷民眾帳號嗎？\n\n民眾帳號註銷後，經重新註冊後可使用" : "確定要註銷家長帳號嗎？\n\n1-家長帳號註銷後，經重新註冊後可使用\n2-若您同時是擁有教師身份，此功能僅會註銷家長帳號，教師帳號不受影響";

        new AlertDialog.Builder(context).setTitle(R.string.notice)
                .setMessage(message)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteAccount();
                    }
                })
                .setNeutralButton(R.string.cancel, null)
                .show();
    }

    /**
     * Opens the progress dialog that onApiSuccess or onApiError later closes, then sends an empty
     * JSON body with the session access token to the session's target base URL.
     */
    private void deleteAccount() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("資料處理中");
        progressDialog.show();
        JSONObject para = new JSONObject();
        new CityListApi(this).delAccount(session.getTargetUrlBase(), para, session.getAccessToken());
    }

    /**
     * The token-disable and version-info requests are built first, while the session and account
     * still hold their values, before activities are cleared and the app state is reset. The key
     * store delete and the preference edits share one try block, so an exception from the key
     * store skips the preference edits. The context must be a HomepageActivityV2 so its pages can
     * be stopped and cleared before the relaunch.
     */
    private void logout() {
        disableAccessToken();
        requestVersionInfo();

        ActivityUtils.clear(context);

        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            keyStore.deleteEntry("ALLE");

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("is_agency", false);
            editor.putString("agency_time", "");
            editor.remove("webview_cookies");
            editor.apply();

        } catch (Exception e) {
            e.printStackTrace();
        }
        ((HomepageActivityV2) context).pageManager.stopAll();
        ((HomepageActivityV2) context).pageManager.clear();
        // restart app
        App.getInstance()
                .reset();
        restartApp();

    }

    /**
     * Sends app id, device id, domain, the account's access token, idno and a version id from
     * resources to the session's fixed base URL; a JSONException is printed and the body is sent
     * with the fields set so far.
     */
    private void requestVersionInfo() {
        JSONObject para = new JSONObject();
        try {
            para.put("appid", session.getAppId());
            para.put("deviceid", session.getDeviceId());
            para.put("domain", session.getTargetUrlBase());
            para.put("access_token", account.getAccessToken());
            para.put("idno", account.getIdno());
            para.put("version_id", getString(R.string.maintain_version_id));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        new CityListApi(this).sendVersionInfo(session.getFixedTargetUrlBase(), para);
    }

    /**
     * Sends a request with method getByCa to the session's target base URL using the session
     * token; it runs after a successful account deletion.
     */
    private void queryAccountByCa() {
        JSONObject para = new JSONObject();
        try {
            para.put("method", "getByCa");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new ApiClient2(this).getByCa(GlobalConfig.getInstance()
                .getTargetUrlBase(), para, GlobalConfig.getInstance()
                .getAccessToken());
    }

    /**
     * Sends the current session token both in the body and as the request's own token so the
     * server can disable it during logout.
     */
    private void disableAccessToken() {
        JSONObject para = new JSONObject();
        try {
            para.put("method", "disableAccessToken");
            para.put("access_token", session.getAccessToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ApiClient2(this).disableAccessToken(session.getTargetUrlBase(), para, session.getAccessToken());
    }

    /**
     * Relaunches the app through its own launcher intent with FLAG_ACTIVITY_CLEAR_TOP, then has
     * the session finish every open activity so only the new launch remains.
     */
    public void restartApp() {
        Intent mStartActivity = context.getApplicationContext()
                .getPackageManager()
                .getLaunchIntentForPackage(context.getApplicationContext()
                        .getPackageName());
        if (mStartActivity != null) {
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        startActivity(mStartActivity);
        session.finishAllActivities();
    }
}
