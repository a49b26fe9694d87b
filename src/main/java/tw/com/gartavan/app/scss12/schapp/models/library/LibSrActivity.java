/*
 * Shows SR book categories with their counts: on creation it sends one "getBookSr" request, then
 * appends one row per returned category into linearGrade. It also fills the book and SR totals
 * from the reply's extra object. Tapping a row opens LibSrListActivity with that category's JSON
 * as a string extra. The navigation bar offers a back button and an info button that opens
 * AppConfig's info dialog.
 */
package tw.com.gartavan.app.scss12.schapp.models.library;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import callback.ApiCallback;

import config.AppConfig;

import network.ApiRequest;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.AppLog;
import app.core.GlobalConfig;

import account.AccountManager;

import model.UserProfile;

import base.BaseActivity;

public class LibSrActivity extends BaseActivity implements ApiCallback {

    private final String simpleName = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private GlobalConfig session;
    private UserProfile userProfile;
    private ProgressDialog progressDialog;
    private LayoutInflater inflater;
    private ScrollView scrollView;
    private AlleTextView tvTotal;
    private AlleTextView tvSr;
    private LinearLayout linearGrade;


    private void finishActivity() {
        finish();
    }

    private void showInfo() {
        AppConfig.showInfoDialog(this);
    }

    /**
     * Must run after setContentView, since bindViews looks up views in the layout. The request is
     * sent last, so the reply always finds linearGrade and the total labels bound.
     */
    private void setUp() {
        session = GlobalConfig.getInstance();
        userProfile = AccountManager.getInstance(this).getUserProfile();
        progressDialog = new ProgressDialog(this);
        inflater = LayoutInflater.from(this);

        bindViews();
        setupNavBar();

        loadBookSr();
    }

    private void onBackClick(View v) {
        finishActivity();
    }

    private void onInfoClick(View v) {
        showInfo();
    }

    private void bindViews() {
        scrollView = findViewById(R.id.scrollView);
        tvTotal = findViewById(R.id.tv_total);
        tvSr = findViewById(R.id.tv_sr);
        linearGrade = findViewById(R.id.linear_grade);
    }

    /**
     * The back button closes the screen, and the text button on the right opens the info dialog.
     * The bar is added once and replaced on later calls, so the container holds a single bar.
     */
    private void setupNavBar() {
        NavigationBar nav = NavigationBar.createDefault();
        View.OnClickListener leftButtonAction = v -> onBackClick(v);
        View.OnClickListener rightButtonAction = v -> onInfoClick(v);

        float textSize = getResources().getDimension(R.dimen.text_size_title);
        float margin = getResources().getDimension(R.dimen.margin_plus_half);
        {
            nav.addLeftView(NavigationBar.createImageView(this, R.drawable.icon_chevron_left, null, null, Color.WHITE, leftButtonAction));
            nav.addRightViewWithMargin(NavigationBar.createTextView(this, "說明", textSize, Color.WHITE, rightButtonAction), margin);
        }
        nav.setTitleText("SR書目");

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTx = fragmentManager.beginTransaction();
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            fragmentTx.add(R.id.modeltopLayout, nav);
            fragmentTx.commit();
        } else {
            fragmentTx.replace(R.id.modeltopLayout, nav);
            fragmentTx.commit();
        }
    }

    private void showAlert(String errorTitle, String errorMessage) {
        new AlertDialog.Builder(this)
                .setTitle(errorTitle)
                .setMessage(errorMessage)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null).show();
    }

    @Override
    public void onApiSuccess(JSONArray obj, String method, JSONObject para) {

        AppLog.log(simpleName, "ApiName = " + method + ", para = " + obj + ", extra = " + para);

        switch (method) {
            case "getBookSr": // 下方渲染出書目
                // Each row has its own try/catch. A row that throws is skipped, and the rest are
                // still added. Rows are appended after any views already in linearGrade.
                for (int i = 0; i < obj.length(); i++) {
                    try {
                        final JSONObject item = obj.optJSONObject(i);
                        String book_sr = item.optString("book_sr");
                        int count = item.optInt("count");
                        View view = inflater.inflate(R.layout.item_lib_sr, null);
                        LinearLayout layout = view.findViewById(R.id.layout);
                        AlleTextView tv_fit = view.findViewById(R.id.tv_fit);
                        AlleTextView tv_count = view.findViewById(R.id.tv_count);

                        // book_sr is a numeric string used as an index into AppConfig.fitLabels.
                        // For example, "2" shows fitLabels[2].
                        tv_fit.setText(AppConfig.fitLabels[Integer.parseInt(book_sr)]);
                        tv_count.setText(String.valueOf(count));
                        layout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(LibSrActivity.this, LibSrListActivity.class);
                                // The whole category object is passed as a JSON string, which the
                                // list screen receives under the "obj" extra.
                                intent.putExtra("obj", item.toString());
                                startActivity(intent);
                            }
                        });
                        linearGrade.addView(view);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // optInt returns 0 for a missing or non-numeric total, so both labels always show
                // a number.
                tvTotal.setText(String.valueOf(para.optInt("book_total")));
                tvSr.setText(String.valueOf(para.optInt("sr_total")));
                break;
        }
    }

    @Override
    public void onApiError(JSONObject obj, String method) {
        try {
            progressDialog.dismiss();
            // Shows only the text after the first colon. For example, "E02:Timeout" becomes
            // "Timeout". With no colon, the whole message is kept.
            String errMsg = obj.has("message") ? obj.getString("message") : getString(R.string.unkoown_error);
            errMsg = errMsg.substring(errMsg.indexOf(":") + 1);
            showAlert(getString(R.string.error), errMsg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lib_sr);
        GlobalConfig.getInstance().addActivity(this);
        setUp();
    }

    /**
     * Sends the SR catalogue request with the "book_sr" method. A JSON build failure is only
     * printed, and the request is still sent. The reply reaches onApiSuccess under the "getBookSr"
     * tag.
     */
    protected void loadBookSr() { // 取得 SR書目資料
        JSONObject in = new JSONObject();    // request json
        try {
            in.put("path", "web-national_lib/service/oauth_data/book_sr/select");
            in.put("method", "book_sr");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new ApiRequest(this).request(
                "getBookSr",
                session.getTargetUrlBase(),
                in,
                session.getAccessToken()
        );

    }

}
