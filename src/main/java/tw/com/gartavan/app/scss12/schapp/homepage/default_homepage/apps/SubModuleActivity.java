/*
 * Shows a grid of learning-resource modules and routes each tap to an in-app web view, a confirm
 * dialog or a link request. initialize builds the grid from the session's program list, filtered
 * through ModuleManager status, and sizes the columns from a measured sample cell. A tap sets
 * clickBlocked and passes the module JSON to launchProgram. For known names, launchProgram either
 * opens CustomWebview on an SSO URL, shows a dialog, or calls an API client with this activity as
 * its callback. onApiSuccess and onApiError clear the block and then open the returned URL or show
 * the error.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.apps;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import api.ApiClient2;
import rk.LinkApiClient;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.Modeltop;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.gartavan.app.scss12.schapp.tools.CustomWebview;

import app.core.AppLog;
import app.core.ActivityHost;
import app.core.GlobalConfig;

import data.ModuleManager;
import account.AccountManager;

import model.UserProfile;
import model.ModuleInfo;

import base.BaseActivity;

import feature.FeatureFlags;

import app.util.AnalyticsTracker;
import app.util.ViewStyler;
import app.util.ViewUtils;

import dialogs.PreviewDialog;

import callback.ApiCallback;

public class SubModuleActivity extends BaseActivity implements ApiCallback, ActivityHost {

    /**
     * Simple class name used as the log tag, taken from after the last dot of the full name:
     * "a.b.SubModuleActivity" gives "SubModuleActivity". With no dot, lastIndexOf returns -1 and
     * the whole name is kept.
     */
    private final String className = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private GlobalConfig session;
    private ProgressDialog loadingDialog;
    private GridView gridView;
    private UserProfile userProfile;
    private ModuleManager moduleCache;
    /**
     * Static, so it is shared by all instances, and initialize reassigns it on every creation. It
     * is a raw list whose entries are cast back to JSONObject in the filter loop.
     */
    private static ArrayList subModuleList = new ArrayList();
    /**
     * Filtered modules in display order. Its indexes match adapter positions, so a grid tap index
     * fetches the module directly.
     */
    private JSONArray visibleModules;
    /**
     * Set on each accepted tap and cleared by the paths that finish handling it: web view result,
     * dialog cancel or lesson, and API success or error. A second tap while a request is pending
     * or a dialog is open is dropped.
     */
    private boolean clickBlocked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sub_module);
        GlobalConfig.getInstance().addActivity(this);
        initialize();
    }

    private void findGridView() {
        gridView = findViewById(R.id.gridView);
    }

    private void setGridClickListener() {
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {

                try {
                    // The session-wide block is checked first and drops the tap without touching
                    // clickBlocked.
                    if (session.isClickBlocked()) {
                        return;
                    }
                    // Ignore further taps until the current module has been handled
                    if (clickBlocked) {
                        return;
                    }
                    // Set before the lookup, so whatever launchProgram starts must clear it.
                    clickBlocked = true;
                    JSONObject module = visibleModules.getJSONObject(index);
                    SubModuleActivity.this.launchProgram(module);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void showModeltopFragment() {

        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment modeltop = fragmentManager.findFragmentById(R.id.modeltopLayout);
        // Adds the header when the container is empty, otherwise replaces it, so only one header
        // fragment occupies the container.
        if (modeltop == null) {
            fragmentTransaction.add(R.id.modeltopLayout, Modeltop.newInstanceWithIcon("學習資源", 4));
            fragmentTransaction.commit();
        } else {
            fragmentTransaction.replace(R.id.modeltopLayout, Modeltop.newInstanceWithIcon("學習資源", 4));
            fragmentTransaction.commit();
        }
    }

    public void launchProgram(JSONObject module) {

        try {
            String program = null;
            // prog_name_en selects the handler, and prog_name is the title used for analytics and
            // the web view. optString gives "" when the key is absent, which falls to the default
            // case.
            String progName = module.optString("prog_name_en");

            String prog_name = module.optString("prog_name");
            // Tracked for every tap that reaches here, including names no case handles.
            AnalyticsTracker.getInstance().trackProgram(progName, prog_name);

            // The cases are of two kinds. Keyword requests and dialogs finish through callbacks;
            // the SSO cases only set program for the web view below.
            switch (progName) {
                case "knowledge_video":
                    requestByKeyword("knowledge");
                    break;
                case "ntpc_art":
                    requestByKeyword("art");
                    break;
                case "ntpc_junyi":
                    showRedirectDialog("即將前往均一教育平台", R.drawable.ntpc_junyi, "junyi");
                    break;
                case "ntpc_learn":
                    showRedirectDialog("即將前往學習吧", R.drawable.ntpc_learn, "learn");
                    break;
                case "ntpc_pagamo":
                    showRedirectDialog("即將前往pagamo", R.drawable.ntpc_pagamo, "pagamo");
                    break;
                case "ntpc_adl":
                    requestByKeyword("adl");
                    break;
                case "ntpc_google":
                    showRedirectDialog("即將前往Google", R.drawable.ntpc_google, "google");
                    break;

                case "ntpc_uniigym_login":
                    SpannableString emphsisToGo = new SpannableString("同意前往");
                    // Colors characters 0 to 4 blue, which is the whole four-character label.
                    emphsisToGo.setSpan(new ForegroundColorSpan(Color.parseColor("#0000FF")), 0, 4, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                    // Not cancelable, so a button must be chosen. Declining clears the block
                    // directly; consenting clears it in the API callback.
                    new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.notice))
                            .setMessage("您是否同意離開新北校園通APP，並授權Uniigym使用您的新北校園通之帳號登入Uniigym健身APP?" + "\n\n*若您尚未下載Uniigym健身APP，請於下載完成後再回此處點擊Uniigym圖示前往。")
                            .setCancelable(false)
                            .setPositiveButton(emphsisToGo, (dialog, which) -> SubModuleActivity.this.onUniigymConfirm(dialog, which))
                            .setNeutralButton("不同意-取消前往", (dialog, which) -> SubModuleActivity.this.onUniigymDeclined(dialog, which))
                            .show();

                    break;

                case "coolenglish":
                    program = getSsoBaseUrl() + "coolenglish";
                    break;
                case "adl":
                    program = getSsoBaseUrl() + "adaptivelearning";
                    break;
                case "learn":
                    program = getSsoBaseUrl() + "learnmode";
                    break;
                case "oidcebook":
                    program = getSsoBaseUrl() + "oidcebook";
                    break;
                default:
                    break;
            }

            // SSO-backed programs open in an in-app web view
            if (program != null) {
                CustomWebview.newInstance().setTitle(prog_name).
                        setThemeColor("#C4E1E1").
                        setFullScreen(true).
                        setCookieName("OIDCCookies").
                        setUrl(program).
                        setOnResultListener(new CustomWebview.OnResultListener() {
                            @Override
                            public void onResult(JSONObject result) {
                                // Any result unblocks taps; the result contents are ignored.
                                clickBlocked = false;
                            }
                        }).show(this.getSupportFragmentManager(), "oidc_login");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onUniigymConfirm(DialogInterface dialog, int which) {
        // The reply returns through onApiSuccess under this same name, where the url in extraInfo
        // is opened.
        requestByMethod("ntpc_uniigym_login");
    }

    private void onUniigymDeclined(DialogInterface dialog, int which) {
        clickBlocked = false;
    }

    /**
     * Not cancelable, so back press cannot leave the block set. Proceed sends the keyword through
     * requestByKeyword, and the API reply clears the block. The lesson button shows a preview of
     * resId, and cancel clears the block.
     */
    private void showRedirectDialog(String message, int resId, String keyword) {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.notice))
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("直接前往", (dialog, which) -> SubModuleActivity.this.onRedirectConfirm(keyword, dialog, which))
                .setNegativeButton("觀看教學", (dialog, which) -> SubModuleActivity.this.onWatchLesson(resId, dialog, which))
                .setNeutralButton("取消", (dialog, which) -> SubModuleActivity.this.onDialogCancel(dialog, which))
                .show();
    }

    private void onRedirectConfirm(String keyword, DialogInterface dialog, int which) {
        requestByKeyword(keyword);
    }

    private void onWatchLesson(int iconId, DialogInterface dialog, int which) {
        PreviewDialog previewDialog = new PreviewDialog(this, iconId);
        previewDialog.show();
        clickBlocked = false;
    }

    private void onDialogCancel(DialogInterface dialog, int which) {
        clickBlocked = false;
    }

    private String getSsoBaseUrl() {
        // Region code 17 selects the second SSO host and any other code the first. Both end in
        // "service=", so launchProgram appends the service name, e.g. "coolenglish", as the query
        // value.
        String timeStamp = FeatureFlags.getRegionCode() != 17 ?
                "https://oidc.tanet.edu.tw/a/cy.sso.edu.tw/ServiceLogin?service="
                : "https://oidc.tanet.edu.tw/a/hcc.sso.edu.tw/ServiceLogin?service=";
        return timeStamp;
    }

    private void requestByKeyword(String keyword) {
        // This dialog is dismissed in onApiSuccess or onApiError.
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        JSONObject para = new JSONObject();
        try {
            para.put("keyword", keyword);
        } catch (Exception e) {
            e.printStackTrace();
        }
        LinkApiClient apiClient = new LinkApiClient(this);
        // Uses the Alle base URL with the session token. requestByMethod uses the target base URL
        // instead.
        apiClient.requestLink(session.getAlleTargetUrlBase(), para, session.getAccessToken());
    }

    private void requestByMethod(String methodName) {
        // No loading dialog is shown here, though the callbacks still call dismiss on it.
        ApiClient2 apiClient2 = new ApiClient2(this);
        JSONObject para = new JSONObject();
        try {
            para.put("method", methodName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // methodName both names the call and fills the "method" field of the body.
        apiClient2.callMethod(methodName, session.getTargetUrlBase(), para, GlobalConfig.getInstance().getAccessToken());
    }

    private void initialize() {

        // session and loadingDialog must exist before any tap can reach the listener. findGridView
        // must run before the listener and adapter are set.
        session = GlobalConfig.getInstance();
        this.loadingDialog = new ProgressDialog(this);
        userProfile = AccountManager.getInstance(SubModuleActivity.this).getUserProfile();
        moduleCache = ModuleManager.getInstance(this);

        findGridView();
        setGridClickListener();
        showModeltopFragment();

        // Measure a sample cell to size the grid columns
        LayoutInflater inflater = LayoutInflater.from(this);
        View gridCellView = inflater.inflate(R.layout.laucher_item, null, false);
        AlleTextView textView = gridCellView.findViewById(R.id.name);
        // A fixed sample label sets the measured width, so every column shares one width
        // regardless of module titles.
        textView.setText("新公告管理");
        int width = ViewUtils.measureViewWidth(this, gridCellView);

        session.initExtraPrograms();
        subModuleList = session.getProgramList();
        AppLog.debug(className, "subModuleList = " + subModuleList);
        visibleModules = new JSONArray();

        for (int i = 0; i < subModuleList.size(); i++) {

            JSONObject module = (JSONObject) subModuleList.get(i);
            ModuleInfo moduleInfo = moduleCache.getModule(module.optString("prog_name_en"));
            // Keeps a module only when ModuleManager knows its prog_name_en and its status is not
            // "0"; unknown modules are hidden. For statuses "1", "0" and missing, only the first
            // is shown.
            if (moduleInfo != null && !moduleInfo.getStatus().equals("0")) {
                visibleModules.put(module);
            }
        }
        ModuleAdapter moduleAdapter = new ModuleAdapter(this, visibleModules);
        gridView.setColumnWidth(width);
        gridView.setAdapter(moduleAdapter);
    }

    @Override
    public void onApiSuccess(JSONArray responses, String apiName, JSONObject extraInfo) {

        // Single dispatcher for both API clients, branching on apiName.
        AppLog.debug(className, "ApiName = " + apiName + " para = " + responses + " extra = " + extraInfo);
        loadingDialog.dismiss();

        switch (apiName) {
            case "ntpc_uniigym_login":
                // The login method reply carries its target URL in extraInfo rather than in
                // responses.
                String url = extraInfo.optString("url");
                clickBlocked = false;
                openVideoUrl(url);
                break;
            case "getLink":
                // For the link reply, the URL is the first element's path. A blank path still
                // clears the block but opens nothing.
                JSONObject videoObject = responses.optJSONObject(0);
                String videoPath = videoObject.optString("path");

                clickBlocked = false;
                if (!StringUtil.isBlank(videoPath)) {
                    openVideoUrl(videoPath);
                }
                break;
            default:
                break;
        }
    }

    // Prefers the YouTube app and falls back to any viewer
    private void openVideoUrl(String videoPath) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Pinning the package makes startActivity throw when that app is not installed, which
            // triggers the fallback below.
            intent.setPackage("com.google.android.youtube");
            intent.setData(Uri.parse(videoPath));
            startActivity(intent);
        } catch (Exception e) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(videoPath));
            try {
                startActivity(intent);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onApiError(JSONObject repInfo, String apiName) {
        String message;
        // Cleared first, so the grid unblocks even if building the dialog throws.
        clickBlocked = false;
        try {
            loadingDialog.dismiss();

            if (repInfo.has("message")) {
                message = repInfo.getString("message");
            } else {
                message = getString(R.string.unkoown_error);
            }
            // Keeps the text after the first colon, so "E01: Token expired" gives " Token
            // expired". With no colon, indexOf is -1 and substring(0) keeps the whole message.
            message = message.substring(message.indexOf(":") + 1);

            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, null)
                    .show();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onCloseRequest() {
        closePage();
    }

    @Override
    public void closePage() {
        finish();
    }

    /**
     * getItem and getItemId return placeholders because the click listener reads visibleModules by
     * index instead.
     */
    public class ModuleAdapter extends BaseAdapter {

        private final LayoutInflater inflater;
        private final JSONArray modules;

        public ModuleAdapter(Context context, JSONArray modules) {
            this.inflater = LayoutInflater.from(context);
            this.modules = modules;
        }

        @Override
        public int getCount() {
            return modules.length();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View cell = null;
            ViewHolder viewHolder = null;

            // Child views are looked up once per fresh cell and cached in a ViewHolder tag;
            // recycled cells reuse that tag.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                cell = this.inflater.inflate(R.layout.laucher_item, parent, false);

                viewHolder.titleView = cell.findViewById(R.id.name);
                viewHolder.iconView = cell.findViewById(R.id.modelImg);
                viewHolder.unreadView = cell.findViewById(R.id.unreadText);
                cell.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder) convertView.getTag();
                cell = convertView;
            }

            // The unread badge is restyled on every bind, whether the cell is fresh or recycled.
            ViewStyler.with(SubModuleActivity.this)
                    .setCornerRadius(1)
                    .setBackgroundColor("#ff0000")
                    .applyTo(viewHolder.unreadView);

            try {

                JSONObject object = modules.getJSONObject(position);
                String title = object.getString("prog_name");
                // icon holds a drawable resource id stored in the module JSON.
                int icon = object.getInt("icon");

                // The _module_v1 substitution applies only when the running package name equals
                // this exact id.
                if (SubModuleActivity.this.getPackageName().equals("tw.com.ischool.ntpc")) {
                    icon = getModuleIcon(SubModuleActivity.this, icon);
                }
                viewHolder.titleView.setText(title);
                viewHolder.iconView.setImageResource(icon);


            } catch (Exception ex) {
                // If prog_name or icon is missing, setText is skipped. A recycled cell then keeps
                // the title and icon it last showed.
                ex.printStackTrace();
            }

            return cell;
        }

        public class ViewHolder {
            AlleTextView titleView;
            ImageView iconView;
            AlleTextView unreadView;
        }
    }


    /**
     * Package-level entry point that delegates to findModuleDrawable.
     */
    static int getModuleIcon(Context ctx, int innerIcon) {
        return findModuleDrawable(ctx, innerIcon);
    }

    // Uses the "<name>_module_v1" drawable when present, else the given icon
    private static int findModuleDrawable(Context ctx, int inner) {
        // For an icon named "ntpc_learn", this looks up "ntpc_learn_module_v1". getIdentifier
        // returns 0 when no such drawable exists, which keeps the original id.
        String entryName = ctx.getResources().getResourceEntryName(inner);
        String fileId = entryName.concat("_module_v1");
        int id = ctx.getResources().getIdentifier(fileId, "drawable", ctx.getPackageName());
        return id == 0 ? inner : id;
    }
}
