/*
 * Shows the confirmation screen after an equipment reservation succeeds. onCreate registers the
 * activity with GlobalConfig, sets the layout and calls initialize, which reads the shared lend
 * record, builds the navigation bar, looks up views, wires the two buttons and fills the text
 * fields. Both the bar's back arrow and the hardware back key call goBack, which only finishes
 * this screen. Of the API callbacks, onApiCall only logs, and onApiError dismisses loadingDialog
 * if one is set and shows the server message in an alert.
 */
package tw.com.gartavan.app.scss12.schapp.models.equip_lend;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import util.DateUtil;

import hi.StorageUnitCache;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import callback.ApiCallback;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;

import app.core.AppLog;
import app.core.GlobalConfig;

import account.AccountManager;

import model.UserProfile;

import base.BaseActivity;

public class EquipLendSucessActivity extends BaseActivity implements ApiCallback {
    /**
     * Keeps the text after the last dot of the class name, e.g. "a.b.EquipLendSucessActivity"
     * gives "EquipLendSucessActivity"; with no dot, indexOf returns -1, so the whole name is kept.
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    private GlobalConfig session;
    private UserProfile userProfile;
    private LayoutInflater inflater;
    private ProgressDialog loadingDialog;

    TextView nameView, noView, timeView;
    CardView homeButton, searchButton;

    /**
     * Starts as an empty object and is replaced by loadLendData before bindData reads it.
     */
    private JSONObject lendData = new JSONObject();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalConfig.getInstance().addActivity(this);
        setContentView(R.layout.models_equip_lend_sucess);
        initialize();
    }

    //讀我選的資料來起始Activity
    private void loadLendData() {
        this.lendData = GlobalConfig.getInstance().getUserInfo();
    }

    private void initialize() {
        this.session = GlobalConfig.getInstance();
        this.userProfile = AccountManager.getInstance(this).getProfile();
        this.inflater = LayoutInflater.from(this);

        // Must run before bindData, which reads lendData; findViews must also run before bindData
        // and setButtonListeners because both use the view fields.
        loadLendData();

        setupNavigationBar();
        findViews();
        setButtonListeners();
        bindData(lendData);
    }

    private void onNavBackClick(View v) {
        this.goBack();
    }

    //顯示資料到畫面上
    private void bindData(JSONObject data) {
        String type = data.optString("type");
        String e_lend_time = data.optString("e_lend_time");
        String unit_uuid = data.optString("equip_storage_unit_uuid");
        // Resolves the storage unit by its uuid in StorageUnitCache; if there is no entry, the
        // unit name falls back to "".
        JSONObject unitObj = (JSONObject) StorageUnitCache.units.get(unit_uuid);
        String unitName = unitObj != null ? unitObj.optString("storage_unit_name") : "";

        // A blank e_lend_time leaves the date slot empty; the formatted date fills the first %s
        // and the unit name the second.
        String s = String.format("您可於%s 至 %s 借用",
                StringUtil.isBlank(e_lend_time) ? "" : DateUtil.formatDate(e_lend_time, false, "8"), unitName);
        timeView.setText(s);

        // optString returns "" for a missing key, so a record without "type" takes the equipment
        // branch; the group branch leaves noView untouched.
        if (type.equals("group")) {
            String group_name = data.optString("group_name");
            nameView.setText(group_name);
        } else {
            String equip_name = data.optString("equip_name");
            nameView.setText(equip_name);

            String storage_loc = "在" + data.optString("storage_loc");
            noView.setText(storage_loc);
        }
    }

    private void findViews() {
        nameView = findViewById(R.id.nameText);
        noView = findViewById(R.id.noText);
        timeView = findViewById(R.id.timeText);
        homeButton = findViewById(R.id.homeBtn);
        searchButton = findViewById(R.id.searchBtn);
    }

    private void setButtonListeners() {
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EquipLendSucessActivity.this, EquipLendMainActivity.class);
                // CLEAR_TOP finishes the activities above the target when the target is already in
                // the task, which includes this screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EquipLendSucessActivity.this, EquipLendListActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // manage_mode is sent as the string "0", not as an int.
                intent.putExtra("manage_mode", "0");
                startActivity(intent);
            }
        });
    }

    private void setupNavigationBar() {
        final NavigationBar nb = NavigationBar.createDefault();
        View.OnClickListener navBackBtnListener = this::onNavBackClick;
        nb.addLeftView(NavigationBar.createImageView(this, R.drawable.icon_chevron_left, null, null, -1, navBackBtnListener));
        nb.setTitleText("預約成功");
        nb.setBarColorFromString("#415072");

        FragmentManager fragManger = getSupportFragmentManager();
        FragmentTransaction transation = fragManger.beginTransaction();
        // Adds the bar when the container is empty and replaces the existing fragment otherwise,
        // so only one bar stays in modeltopLayout.
        if (fragManger.findFragmentById(R.id.modeltopLayout) == null) {
            transation.add(R.id.modeltopLayout, nb);
            transation.commit();
        } else {
            transation.replace(R.id.modeltopLayout, nb);
            transation.commit();
        }
    }

    //上一頁
    public void goBack() {
        this.finish();
    }

    @Override
    public void onApiCall(JSONArray para, String apiName, JSONObject resp) {
        AppLog.log(this.tag, "ApiName = " + apiName + " para = " + para);
        // Throws NullPointerException for a null apiName, and only after the log call has run.
        Objects.requireNonNull(apiName);
    }

    @Override
    public void onApiError(JSONObject resp, String apiName) {
        // The catch also covers a JSONException from getString and a null resp, so an error reply
        // never crashes the screen.
        try {
            if (this.loadingDialog != null) {
                this.loadingDialog.dismiss();
            }

            String msg;
            if (resp.has("message")) {
                msg = resp.getString("message");
            } else {
                msg = getString(R.string.unkoown_error);
            }

            // Drops everything up to and including the first colon, e.g. "Error: busy" gives "
            // busy"; without a colon, indexOf returns -1 and the message stays whole.
            msg = msg.substring(msg.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(msg)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 limits this to the first press, so holding the key does not call
        // finish again.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
