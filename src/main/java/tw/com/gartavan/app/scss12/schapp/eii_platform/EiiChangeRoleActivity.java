/*
 * Runs a CA login and then a CA choice, shown as a loading screen when a role change is asked for.
 * onCreate binds the views, creates the CaService and reads the launch extras, which starts
 * caLogin. A good login stores the access token and role in the shared GlobalConfig and calls
 * requestCa, whose results feed a CaSelector. A picked entry is saved and applied to
 * AccountManager before finishing. A failed call finishes with RESULT_CANCELED and an
 * "errorMessage" extra, while an unsuccessful login response opens AccountServerActivity instead.
 */
package tw.com.gartavan.app.scss12.schapp.eii_platform;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import account.AccountManager;

import network.ApiRequest;

import base.BaseActivity;

import ca.CaSelector;
import service.CaService;

import app.core.ActivityHost;
import app.core.GlobalConfig;
import core.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.account.AccountServerActivity;

public class EiiChangeRoleActivity extends BaseActivity implements ActivityHost {
    /**
     * Keeps only the simple class name, so the tag is "EiiChangeRoleActivity".
     */
    private final String logTag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private RelativeLayout loadLayout;
    private LinearLayout background;
    private GlobalConfig session;
    private boolean isChangingRole;
    private CaService caService;

    /**
     * Sent to caLogin unchanged unless the extras ask for a role change, which replaces it with
     * the "ca_index" extra.
     */
    private String caIndex = "0";

    private void readIntentExtras() {
        Bundle extras = getIntent().getExtras();
        // getBoolean gives false when "changeRole" is missing, so only role-change callers swap in
        // the loading layout and their own index. This needs the views bound first, and caLogin
        // runs in both cases.
        if ((isChangingRole = extras.getBoolean("changeRole")) == true) {
            caIndex = extras.getString("ca_index");
            this.background.setVisibility(View.GONE);
            this.loadLayout.setVisibility(View.VISIBLE);
        }

        caLogin();
    }

    private void bindViews() {
        this.loadLayout = this.findViewById(R.id.loadLayout);
        this.background = findViewById(R.id.background);
    }

    /**
     * A non-null result Intent is what EiiHomepageActivity.onActivityResult needs to show its
     * notice.
     */
    private void finishWithError(String errorMessage) {
        final Intent intent = new Intent();
        intent.putExtra("errorMessage", errorMessage);
        this.setResult(RESULT_CANCELED, intent);
        closePage();
    }


    private void caLogin() {

        this.caService.caLogin(caIndex, new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(JSONArray results, JSONObject extra) {
                // The results carry the issued tokens, so they are not logged
                Logger.debug(logTag, String.format("%s: extra = %s", "caLogin", extra));

                // Only the first result element is read, and its "success" flag picks the token
                // path or the redirect.
                JSONObject data = results.optJSONObject(0);

                if (!data.optBoolean("success")) {
                    startActivity(new Intent(EiiChangeRoleActivity.this, AccountServerActivity.class));
                    closePage();
                    return;
                }

                JSONObject resultData = data.optJSONObject("data");
                String access_token = resultData.optString("access_token");
                String role = resultData.optString("preauth_token");

                // If either value is blank, nothing is saved or requested and the activity stays
                // open.
                if (!StringUtil.isBlank(access_token) && !StringUtil.isBlank(role)) {
                    session.setAccessToken(access_token);
                    session.setUserRole(role);


                    requestCa();
                }
            }

            @Override
            public void onFailure(String result) {
                Logger.debug(logTag, String.format("%s: result = %s", "caLogin", result));
                // Keeps the text after the first colon, so "Error: timeout" becomes " timeout".
                // With no colon, indexOf gives -1 and the whole string is kept.
                String errorMessage = result.substring(result.indexOf(":") + 1);
                finishWithError(errorMessage);
            }
        });
    }

    private void requestCa() {
        this.caService.getCa(new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(JSONArray results, JSONObject extra) {
                Logger.debug(logTag, String.format("%s: extra = %s, results = %s", "getCa", extra, results));
                JSONObject data = results.optJSONObject(0);

                // An unsuccessful response goes through this callback's own onFailure, so its
                // "message" gets the same colon trimming and a canceled finish.
                if (!data.optBoolean("success")) {
                    String errorMessage = data.optString("message");
                    onFailure(errorMessage);
                    return;
                }

                final CaSelector caSelector = new CaSelector(EiiChangeRoleActivity.this);
                caSelector.show(results, isChangingRole, caIndex, new CaSelector.SelectCallback() {
                    @Override
                    public void onSelected(JSONObject selectedCa) {
                        try {
                            // A selection arriving while the activity is closing is ignored.
                            // Finishing here sets no result, so the caller gets RESULT_CANCELED
                            // with null data. If saving, applying or dismissing throws, the error
                            // is only logged and finish is skipped.
                            if (!isFinishing()) {
                                caService.saveCa(selectedCa);
                                AccountManager.getInstance().applyCa(selectedCa);
                                caSelector.dismiss();
                                finish();
                            }

                        } catch (Exception e) {
                            Logger.error(logTag, e.toString());
                        }
                    }
                });
            }

            @Override
            public void onFailure(String result) {
                Logger.debug(logTag, String.format("%s: result = %s", "getCa", result));
                String errorMessage = result.substring(result.indexOf(":") + 1);
                finishWithError(errorMessage);
            }
        });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Build.VERSION.SDK_INT > 26) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_account_change_role);
        GlobalConfig.getInstance().addActivity(this);
        this.session = GlobalConfig.getInstance();

        // readIntentExtras must come last: it uses the bound views, and caLogin needs caService.
        this.caService = new CaService(EiiChangeRoleActivity.this);
        this.bindViews();
        this.readIntentExtras();
    }


    @Override
    public void refreshPage() {

    }

    @Override
    public void reloadPage() {

    }

    @Override
    public void closePage() {
        this.finish();
    }
}
