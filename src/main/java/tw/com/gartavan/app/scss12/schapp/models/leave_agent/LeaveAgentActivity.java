/*
 * Runs the home screen of the leave-agent module. It shows the signed-in user's position, name and
 * picture, red count badges on three tiles, and six tiles plus an apply button that each open a
 * sub-screen. onCreate calls initialize, which binds the views, styles the badges, installs the
 * navigation bar, wires the clicks, fills in the profile and sends the teacher-status request;
 * that reply in turn sends the status request. Each onResume sends the approve-count, overtime and
 * dashboard requests again. Every reply comes back through onApiResult, keyed by API name, and
 * fills the badges or the two JSON fields that the statistics tile needs.
 */
package tw.com.gartavan.app.scss12.schapp.models.leave_agent;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;

import util.DateUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import qi.RequestNotifier;

import callback.ApiCallback2;

import request.ApiRequest2;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.AppLog;
import app.core.GlobalConfig;

import account.AccountManager;
import data.ModuleManager;

import model.UserProfile;

import base.BaseActivity;

import app.util.ViewStyler;

public class LeaveAgentActivity extends BaseActivity implements ApiCallback2 {
    /**
     * Keeps only the simple class name for log tags: for "x.y.LeaveAgentActivity",
     * lastIndexOf(".") + 1 points just past the last dot, giving "LeaveAgentActivity".
     */
    private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    /**
     * Shared singleton that supplies the URL base and access token for every request below.
     */
    private GlobalConfig session;
    /**
     * One dialog is shared by all requests, and any result or error dismisses it.
     */
    private ProgressDialog loadingDialog;

    private RoundedImageView accountImage;
    private AlleTextView positionText;
    private AlleTextView nameText;
    private AlleTextView sexText;
    private AlleTextView approveCountText;
    private AlleTextView overtimeCountText;
    private AlleTextView dashboardCountText;

    private RelativeLayout signLogLayout;
    private RelativeLayout myListLayout; //我的假单
    private RelativeLayout statisticsLayout;
    private RelativeLayout approveLayout;
    private RelativeLayout compApproveLayout;
    private RelativeLayout todayLayout;
    private LinearLayout applyLayout; //申请请假

    private UserProfile userInfo;
    private String moduleUrl;

    /**
     * Set from the dashboard reply. optJSONObject leaves it null when the key is absent, and while
     * it is null the statistics tile ignores clicks.
     */
    private JSONObject dashboardStats;
    /**
     * Built from the getReqStatue reply and replaced on each one. It stays null until the
     * teacher-status reply has chained into that request.
     */
    private JSONObject reqStatus;

    private void goBack() {
        finish();
    }

    /**
     * The order matters: views must be bound before badges are styled and listeners attached, or
     * those calls would hit null fields.
     */
    private void initialize() {
        session = GlobalConfig.getInstance();
        userInfo = AccountManager.getInstance(this).getCurrentUser();
        moduleUrl = ModuleManager.getInstance(this).getModuleUrl("web-leave_agent");
        loadingDialog = new ProgressDialog(this);

        bindViews();
        styleCountBadges();
        setupNavigationBar();
        bindClickListeners();
        try {
            // Null position or name is shown as empty text rather than the string "null".
            positionText.setText(userInfo.getPosition() == null ? "" : userInfo.getPosition());
            nameText.setText(userInfo.getName() == null ? "" : userInfo.getName());
            String picPath = userInfo.getPicturePath();
            // The picture path is relative and is appended to the URL base; if Glide fails to load
            // it, the default account icon is shown.
            if (!"".equals(picPath)) {
                String picUrl = session.getTargetUrlBase() + picPath;
                AppLog.debug(tag, "picurl = " + picUrl);
                Glide.with(this).load(picUrl).error(R.drawable.icon_account_default).into(accountImage);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Sits outside the try, so the status request is still sent even if filling in the profile
        // threw.
        requestTeaStatus();
    }

    private void onNavigationClick(View v) {
        goBack();
    }

    private void styleCountBadges() {
        ViewStyler.with(this).setType(1).setColor("#ff0000").applyTo(approveCountText, overtimeCountText, dashboardCountText);
    }

    /**
     * Tiles 1 to 6 map to sign log, my list, statistics, approve, comp approve and today; only
     * tiles 4, 5 and 6 have count badges.
     */
    private void bindViews() {
        accountImage = findViewById(R.id.accountImg);
        positionText = findViewById(R.id.positionText);
        nameText = findViewById(R.id.nameText);
        sexText = findViewById(R.id.sexText);

        applyLayout = findViewById(R.id.applicationLinear);

        signLogLayout = findViewById(R.id.missionLayout_1);
        myListLayout = findViewById(R.id.missionLayout_2);
        statisticsLayout = findViewById(R.id.missionLayout_3);
        approveLayout = findViewById(R.id.missionLayout_4);
        approveCountText = findViewById(R.id.countText_4);
        compApproveLayout = findViewById(R.id.missionLayout_5);
        overtimeCountText = findViewById(R.id.countText_5);
        todayLayout = findViewById(R.id.missionLayout_6);
        dashboardCountText = findViewById(R.id.countText_6);

    }

    /**
     * Each tile simply starts its screen. Only the statistics tile passes data, and only once both
     * replies it depends on have arrived.
     */
    private void bindClickListeners() {

        applyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent(LeaveAgentActivity.this, LeaveAgentApply.class);
                startActivity(mIntent);
            }
        });

        signLogLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent(LeaveAgentActivity.this, LeaveAgentSignLog.class);
                startActivity(mIntent);
            }
        });
        myListLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent(LeaveAgentActivity.this, LeaveAgentMyList.class);
                startActivity(mIntent);
            }
        });
        statisticsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both replies must have arrived before the statistics screen can be opened.
                if (dashboardStats == null || reqStatus == null) {
                    return;
                }
                Intent mIntent = new Intent(LeaveAgentActivity.this, LeaveAgentStatistics.class);
                // The receiving screen must read these exact extra keys, "dashBoard" and
                // "reqStatue", as JSON strings.
                mIntent.putExtra("dashBoard", dashboardStats.toString());
                mIntent.putExtra("reqStatue", reqStatus.toString());
                startActivity(mIntent);
            }
        });
        approveLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent(LeaveAgentActivity.this, LeaveAgentApprove.class);
                startActivity(mIntent);
            }
        });
        compApproveLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent(LeaveAgentActivity.this, LeaveAgentCompApprove.class);
                startActivity(mIntent);
            }
        });
        todayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent(LeaveAgentActivity.this, LeaveAgentToday.class);
                startActivity(mIntent);
            }
        });
    }

    /**
     * Installs the bar as a fragment in modeltopLayout. It adds it when the container is empty and
     * replaces it otherwise, so two bars are never stacked.
     */
    private void setupNavigationBar() {
        NavigationBar nvbar = NavigationBar.createDefault();
        View.OnClickListener onIconClick = this::onNavigationClick;
        // The left chevron runs onNavigationClick, which finishes this activity.
        nvbar.addLeftView(NavigationBar.createImageView(this,tw.com.ischool.ntpc.R.drawable.icon_chevron_left, null, null, -1, onIconClick));
        nvbar.setTitleText(getString(R.string.leave_agent_title));
        FragmentManager fm = LeaveAgentActivity.this.getSupportFragmentManager();
        FragmentTransaction trx = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            trx.add(R.id.modeltopLayout, nvbar);
            trx.commit();
        } else {
            trx.replace(R.id.modeltopLayout, nvbar);
            trx.commit();
        }
    }

    @Override
    public void onApiError(String ApiName, String returnCode, JSONObject para) {
        AppLog.debug(tag, "ApiName = " + ApiName + " returnCode = " + returnCode + " para = " + para);
        try {
            loadingDialog.dismiss();
            // The message is trimmed at the first colon: "E01:Token expired" becomes "Token
            // expired". A message with no colon gives indexOf -1, so substring(0) keeps it whole.
            // Any exception here, including a null para, is printed instead of thrown.
            String errorMessage = "";
            if (para.has("message"))
                errorMessage = para.getString("message");
            else errorMessage = getString(R.string.unkoown_error);
            // show only the text after the first ':'
            errorMessage = errorMessage.substring(errorMessage.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(errorMessage)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onApiResult(String ApiName, String returnCode, JSONObject extra, JSONArray para) throws JSONException {
        AppLog.debug(tag, "ApiName = " + ApiName + " returnCode = " + returnCode + " para = " + para + " extra = " + extra);
        loadingDialog.dismiss();
        switch (ApiName) {
            case "getApproveCount":
                // The count is the "reqleave" field of the first array element; zero hides the
                // badge instead of showing "0".
                int approveCount = para.getJSONObject(0).getInt("reqleave");
                if (approveCount != 0) {
                    approveCountText.setVisibility(View.VISIBLE);
                    approveCountText.setText(String.valueOf(approveCount));
                } else {
                    approveCountText.setVisibility(View.GONE);
                }
                break;

            case "getDashboard":
                dashboardStats = extra.optJSONObject("reqleave_statistics_date");
                try {
                    int sum = 0;
                    // Adds the "count" of every dept across all infos, skipping null and zero
                    // counts. For example, counts 2, null, 0 and 3 sum to 5 and the badge shows
                    // "5". A missing array throws into the catch and leaves the badge unchanged.
                    JSONArray infos = extra.getJSONArray("reqleave_infos");
                    for (int i = 0; i < infos.length(); i++) {
                        JSONArray depts = infos.getJSONObject(i).getJSONArray("depts");
                        for (int j = 0; j < depts.length(); j++) {
                            JSONObject dept = depts.getJSONObject(j);
                            if (dept.isNull("count") || dept.getInt("count") == 0) {
                                continue;
                            } else
                                sum += dept.getInt("count");
                        }
                    }
                    if (sum != 0) {
                        dashboardCountText.setVisibility(View.VISIBLE);
                        dashboardCountText.setText(String.valueOf(sum));
                    } else
                        dashboardCountText.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case "getReqovertime":
                // The badge shows the number of list entries returned (the request filters on
                // status "0"), not a count field.
                if (para.length() != 0) {
                    overtimeCountText.setVisibility(View.VISIBLE);
                    overtimeCountText.setText(String.valueOf(para.length()));
                } else {
                    overtimeCountText.setVisibility(View.GONE);
                }
                break;

            case "getReqStatue":
                reqStatus = new JSONObject();
                // optString yields "" for absent keys, so both entries are always present as
                // strings.
                reqStatus.put("lib", extra.optString("lib"));
                reqStatus.put("lib2_annual_stats", extra.optString("lib2_annual_stats"));
                break;

            case "getTeaStatus":
                // The teacher-status reply chains into the status request, passing the first
                // element's "leavestatue". An empty list is reported through RequestNotifier, and
                // reqStatus stays null.
                if (para.length() > 0) {
                    String teaStatus = para.getJSONObject(0).optString("leavestatue");
                    requestReqStatus(teaStatus);
                } else {
                    RequestNotifier.notifyEmpty(LeaveAgentActivity.this, "getTeaStatus");
                }
                break;

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must come before initialize, because initialize looks views up by id.
        super.onCreate(savedInstanceState);
        GlobalConfig.getInstance().addActivity(this);
        setContentView(R.layout.activity_leave_agent);

        initialize();
    }

    @Override
    protected void onResume() {
        super.onResume();
        requestApproveCount();
        requestOvertimeList();
        requestDashboard();
        // opened from a message: go straight to the approval list
        if (getIntent().getBooleanExtra("fromMsg", false)) {
            approveLayout.callOnClick();
            // Removing the flag stops a later onResume, such as on returning from the approval
            // list, from opening it again.
            getIntent().removeExtra("fromMsg");
        }
    }

    /**
     * Sends the position id and the teacher id, parsed to an int. A non-numeric teacher id throws
     * NumberFormatException, which is caught, and the request is then not sent.
     */
    protected void requestApproveCount() {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        JSONObject extra = new JSONObject();
        try {
            extra.put("posid", userInfo.getPosId());
            extra.put("teaid", Integer.parseInt(userInfo.getTeacherId()));
            new ApiRequest2(this).request(
                    "getApproveCount",
                    session.getTargetUrlBase(),
                    "web-leave_agent/service/oauth_data/approve_count_unsigned/select",
                    extra,
                    session.getAccessToken()
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends an empty body; the dashboard endpoint needs no parameters here.
     */
    protected void requestDashboard() {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        JSONObject extra = new JSONObject();
        try {
            new ApiRequest2(this).request(
                    "getDashboard",
                    session.getTargetUrlBase(),
                    "web-leave_agent/service/oauth_data/dashboard/select",
                    extra,
                    session.getAccessToken()
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called only from the teacher-status reply. It shows no loading dialog of its own and sends
     * the "attdetbydate" method, the given status and the date from DateUtil.getDate(8).
     */
    protected void requestReqStatus(String teaStatus) {
        try {
            JSONObject extra = new JSONObject();
            extra.put("method", "attdetbydate");
            extra.put("leavestatue", teaStatus);
            extra.put("date", DateUtil.getDate(8));
            new ApiRequest2(this).request(
                    "getReqStatue",
                    session.getTargetUrlBase(),
                    "web-leave_agent/service/oauth_data/reqstatue/select",
                    extra,
                    session.getAccessToken()
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for overtime approvals filtered by status "0"; the reply's length becomes the
     * comp-approve badge.
     */
    protected void requestOvertimeList() {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        JSONObject extra = new JSONObject();
        try {
            extra.put("status", "0");
            new ApiRequest2(this).request(
                    "getReqovertime",
                    session.getTargetUrlBase(),
                    "web-leave_agent/service/oauth_data/reqovertime_approve_list/select",
                    extra,
                    session.getAccessToken()
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The flags go as the string "1" while teaid goes as an int. This request does not show the
     * loading dialog, and its reply drives requestReqStatus.
     */
    protected void requestTeaStatus() {
        JSONObject extra = new JSONObject();
        try {
            extra.put("atschool", "1");
            extra.put("getAltAndHoldInfo", "1");
            extra.put("teaid", Integer.parseInt(userInfo.getTeacherId()));
            extra.put("angular", "1");

            new ApiRequest2(this).request(
                    "getTeaStatus",
                    session.getTargetUrlBase(),
                    "web-leave_agent/service/oauth_data/tea_statue/select",
                    extra,
                    session.getAccessToken()
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
