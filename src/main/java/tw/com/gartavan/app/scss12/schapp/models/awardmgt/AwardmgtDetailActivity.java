/*
 * Shows one scholarship's details from the award-management web API, and lets a student open the
 * recommendation screen or a parent submit an application. onCreate inflates the layout, then
 * initData reads the launch arguments, builds the navigation bar, binds and styles the views, and
 * sends the requests; for parents it asks for the child's uuid before the detail. The four
 * requests go through ApiRequest2 with this activity as callback, and onApiSuccess routes the
 * detail, child and apply results to handleApiData, which fills the text fields, the link list and
 * the attachment list. Tapping an attachment requests a download token, which FileDownloader turns
 * into a file that onFileDownloaded opens. One shared progress dialog is shown by each request and
 * dismissed by the next response that arrives.
 */
package tw.com.gartavan.app.scss12.schapp.models.awardmgt;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import download.DownloadListener;
import download.FileDownloader;
import files.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import callback.ApiCallback2;

import request.ApiRequest2;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.AppLog;
import app.core.GlobalConfig;

import base.BaseActivity;

import app.util.ViewStyler;
import app.util.ViewUtils;

/**
 * Implements ApiCallback2 to receive the results of its own ApiRequest2 calls, and
 * DownloadListener to learn when a file fetched through FileDownloader is ready.
 */
public class AwardmgtDetailActivity extends BaseActivity implements ApiCallback2, DownloadListener {

    private final String logTag = "AwardmgtDetailActivity";

    /**
     * Set from the launch arguments in loadIntentArgs, and "" when the key is missing; used for
     * the detail request and in the apply body.
     */
    private String awardUuid = "";
    /**
     * Filled only for parents, when the StdUuid response is handled; until then it stays "", and
     * that is the value sendScholarshipApply receives if the user confirms earlier.
     */
    private String stdUuid = "";
    /**
     * Set when the activity is launched with requestCode "isRead"; together with isExpired it
     * makes updateApplyButtons center the title and show no action button.
     */
    private Boolean isRead = false;
    private Boolean isExpired = false;
    /**
     * Index 0 labels both buttons in the student (recommend) branch of updateApplyButtons, index 1
     * in the parent (apply) branch.
     */
    private String[] buttonLabels = {"我要推薦", "我要申請"};
    /**
     * Holds JSONObjects with attachment_name and attachment_uuid built from the detail response;
     * rebuilt on each detail response and reused by the registration-complete dialog.
     */
    private ArrayList attachments = new ArrayList();
    /**
     * Name of the attachment whose download was requested last; it is read when the getDownload
     * token arrives, so a second tap before that response replaces it.
     */
    private String pendingFileName = "";

    /**
     * Singleton that supplies the screen width, the API base URL, the access token and the
     * rapid-click check used throughout.
     */
    private GlobalConfig sessionInfo;
    /**
     * Shared by all requests: each request shows it if it is not already showing, and both
     * callbacks dismiss it.
     */
    private ProgressDialog progressDialog;
    private ViewStyler displayHelper;
    private LayoutInflater layoutInflater;
    /**
     * Pixel sizes read from dimension resources in initData; passed to ViewStyler as corner and
     * spacing values.
     */
    private float marginQuarter;
    private float marginHalf;
    private float margin;
    private float marginDouble;
    private float marginPlusHalf;

    // Views
    private LinearLayout detailLayout;
    private RelativeLayout titleLayout;
    private AlleTextView titleText;
    private LinearLayout topActionBtnLayout;
    private AlleTextView topApplyBtn;
    private LinearLayout schoolYearLayout;
    private AlleTextView schoolYearText;
    private LinearLayout scholarshipNameLayout;
    private AlleTextView scholarshipNameText;
    private LinearLayout organizerLayout;
    private AlleTextView organizerText;
    private LinearLayout applicationDateTimeLayout;
    private AlleTextView applicationDateTimeText;
    private LinearLayout identityLayout;
    private AlleTextView identityText;
    private LinearLayout qualifyLayout;
    private AlleTextView qualifyText;
    private LinearLayout quotaLayout;
    private AlleTextView quotaText;
    private LinearLayout moneyLayout;
    private AlleTextView moneyText;
    private LinearLayout referenceUrlLayout;
    private LinearLayout referenceUrlListLayout;
    private AlleTextView referenceUrlTitleText;
    private LinearLayout applyMethodLayout;
    private AlleTextView applyMethodText;
    private LinearLayout attachmentLayout;
    private LinearLayout attachmentListLayout;
    private LinearLayout applyIllustrateLayout;
    private AlleTextView applyIllustrateText;
    private LinearLayout bottomActionBtnLayout;
    private AlleTextView bottomApplyBtn;

    /**
     * Builds a one-off AlertDialog from dialog_awardmgt_detail and reveals one section chosen by
     * type: "confirm" asks a parent to confirm the application, and "registrationComplete" reports
     * success with the scholarship name and attachments. datas is read only for
     * "registrationComplete"; "confirm" is called with null. Any other type shows the dialog with
     * neither section made visible, and only the close button is wired.
     */
    private void showDialog(String type, JSONArray datas) {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_awardmgt_detail, null);
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        // Color 0 is fully transparent, so only the inflated layout's own background shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setView(dialogView);
        dialog.show();

        RelativeLayout topTitleLayout = dialogView.findViewById(R.id.topTitleLayout);
        AlleTextView dialogTitleText = dialogView.findViewById(R.id.titleText);
        ImageView closeBtn = dialogView.findViewById(R.id.closeBtn);

        // Both cases size the window after show(), with the width as a fraction of the screen and
        // the height wrapping the content.
        switch (type) {
            case "confirm":
                // Width is 65% of the screen width, in pixels. For example, 1000 gives (int)(1000
                // * 0.65) = 650.
                dialog.getWindow().setLayout((int) (sessionInfo.getScreenWidth() * 0.65), RelativeLayout.LayoutParams.WRAP_CONTENT);

                LinearLayout confirmLayout = dialogView.findViewById(R.id.confirmLayout);
                AlleTextView confirmApplyText = dialogView.findViewById(R.id.confirmApplyText);
                AlleTextView cancelBtn = dialogView.findViewById(R.id.cancelBtn);
                AlleTextView confirmApplyBtn = dialogView.findViewById(R.id.confirmApplyBtn);

                confirmLayout.setVisibility(View.VISIBLE);
                displayHelper.create().gradient("#adadad", "#8d8d8d").cornerRadius(50).corners(marginHalf, marginHalf, 0, 0).applyTo(cancelBtn);
                displayHelper.create().gradient("#1c7db9", "#0c5d99").cornerRadius(50).corners(marginHalf, marginHalf, 0, 0).applyTo(confirmApplyBtn);

                cancelBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // Dismisses first, then sends the awardUuid and stdUuid held at tap time; the
                // result comes back through onApiSuccess and onApiResponse.
                confirmApplyBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        sendScholarshipApply(awardUuid, stdUuid);
                    }
                });
                break;
            case "registrationComplete":
                // Here the width is 75%: a 1000 px screen gives (int)(1000 * 0.75) = 750.
                dialog.getWindow().setLayout((int) (sessionInfo.getScreenWidth() * 0.75), RelativeLayout.LayoutParams.WRAP_CONTENT);

                LinearLayout registrationCompleteLayout = dialogView.findViewById(R.id.registrationCompleteLayout);
                ImageView completePic = dialogView.findViewById(R.id.completePic);
                AlleTextView completeText = dialogView.findViewById(R.id.completeText);
                AlleTextView scholarshipNameText = dialogView.findViewById(R.id.scholarshipNameText);
                LinearLayout attachmentLayout = dialogView.findViewById(R.id.attachmentLayout);
                AlleTextView attachmentTitleText = dialogView.findViewById(R.id.attachmentTitleText);
                LinearLayout attachmentListLayout = dialogView.findViewById(R.id.attachmentListLayout);
                AlleTextView tipsText = dialogView.findViewById(R.id.tipsText);
                AlleTextView confirmBtn = dialogView.findViewById(R.id.confirmBtn);

                registrationCompleteLayout.setVisibility(View.VISIBLE);

                // The name is copied from titleText, which holds name_display from the detail
                // response, and the list comes from the attachments field filled then;
                // handleApiData calls this case only when datas has at least one element.
                try {
                    JSONObject item = datas.getJSONObject(0);
                    scholarshipNameText.setText(titleText.getText().toString());
                    populateFileList(attachments, attachmentListLayout, "attachment");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                displayHelper.create().gradient("#1c7db9", "#0c5d99").cornerRadius(50).corners(marginHalf, marginHalf, 0, 0).applyTo(confirmBtn);

                confirmBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                break;
        }

        // Wired for every type, so the close icon dismisses either section.
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Asks the server for a download token for one attachment uuid. The reply, tagged
     * "getDownload", is handled in onApiSuccess, which hands the token and pendingFileName to
     * openDownloadedFile. setCancelable(false) keeps the back key from dismissing the dialog
     * before a response comes.
     */
    private void requestDownload(String fileUuid) {
        if (!progressDialog.isShowing()) {
            progressDialog.setCancelable(false);
            progressDialog.setMessage("資料處理中");
            progressDialog.show();
        }
        try {
            String para = "web-awardmgt/res/oauth_data/gen/award/download/" + fileUuid;
            ApiRequest2 apiRequest2 = new ApiRequest2(this);
            apiRequest2.request("getDownload", sessionInfo.getTargetUrlBase(), para, new JSONObject(), sessionInfo.getAccessToken(), "getDownload", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the award by appending its uuid to the path, so a uuid "abc" gives
     * ".../award/uuid/abc". The sixth argument, "ScholarshipDetail", is the string handleApiData
     * switches on, because onApiSuccess passes returnCode to it.
     */
    private void fetchScholarshipDetail(String uuid) {
        if (!progressDialog.isShowing()) {
            progressDialog.setCancelable(false);
            progressDialog.setMessage("資料處理中");
            progressDialog.show();
        }
        try {
            String para = "web-awardmgt/res/oauth_data/gen/award/uuid/" + uuid;
            ApiRequest2 apiRequest2 = new ApiRequest2(this);
            apiRequest2.request("getScholarshipDetail", sessionInfo.getTargetUrlBase(), para, new JSONObject(), sessionInfo.getAccessToken(), "ScholarshipDetail", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called only for parents; handleApiData stores the first element's uuid in stdUuid.
     */
    private void fetchStdUuid() {
        if (!progressDialog.isShowing()) {
            progressDialog.setCancelable(false);
            progressDialog.setMessage("資料處理中");
            progressDialog.show();
        }
        try {
            String para = "web-awardmgt/res/oauth_data/gen/parent/getchildinfo";
            ApiRequest2 apiRequest2 = new ApiRequest2(this);
            apiRequest2.request("getStdUuid", sessionInfo.getTargetUrlBase(), para, new JSONObject(), sessionInfo.getAccessToken(), "StdUuid", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the other requests, this one sends a body with award_uuid and std_uuid and passes 1
     * as the last argument instead of 0. On success handleApiData opens the registration dialog;
     * onApiResponse shows the server's message as a toast.
     */
    private void sendScholarshipApply(String award_uuid, String std_uuid) {
        if (!progressDialog.isShowing()) {
            progressDialog.setCancelable(false);
            progressDialog.setMessage("資料處理中");
            progressDialog.show();
        }
        JSONObject hash = new JSONObject();
        try {
            hash.put("award_uuid", award_uuid);
            hash.put("std_uuid", std_uuid);

            ApiRequest2 apiRequest2 = new ApiRequest2(this);
            apiRequest2.request("sendScholarshipApply", sessionInfo.getTargetUrlBase(), "web-awardmgt/res/oauth_data/gen/apply/apply_modify", hash, sessionInfo.getAccessToken(), "sendScholarshipApply", 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes this activity to FileDownloader with the token and file name; onFileDownloaded is
     * then called with the saved path.
     */
    private void openDownloadedFile(String fileToken, String filename) {
        AppLog.log(logTag, "file token received");
        FileDownloader.download(AwardmgtDetailActivity.this, fileToken, filename);
    }

    /**
     * The launch arguments come from AppRole.getLaunchArgs(), and the "requestCode" extra decides
     * which keys to read. For example, extra "isRead" with args {"award_uuid":"x"} gives awardUuid
     * "x", isRead true and isExpired false. Any other or missing extra reads "uuid" and
     * "isExpired", which defaults to false.
     */
    private void loadIntentArgs() {
        JSONObject args = AppRole.getLaunchArgs();
        String source = getIntent().getStringExtra("requestCode");
        if ("isRead".equals(source)) {
            awardUuid = args.optString("award_uuid", "");
            isRead = true;
        } else {
            awardUuid = args.optString("uuid", "");
            isExpired = args.optBoolean("isExpired", false);
        }
    }

    /**
     * Order matters: the margins must be read before styleButtons uses them, loadIntentArgs must
     * set awardUuid before the detail request, and bindViews must run before styleButtons and
     * setupClickListeners touch the view fields. The two requests are sent back to back without
     * waiting for each other.
     */
    private void initData() {
        sessionInfo = GlobalConfig.getInstance();
        progressDialog = new ProgressDialog(this);
        layoutInflater = LayoutInflater.from(this);
        displayHelper = ViewStyler.from(this);
        marginQuarter = displayHelper.dimension(R.dimen.margin_quarter);
        marginHalf = displayHelper.dimension(R.dimen.margin_half);
        margin = displayHelper.dimension(R.dimen.margin);
        marginDouble = displayHelper.dimension(R.dimen.margin_double);
        marginPlusHalf = displayHelper.dimension(R.dimen.margin_plus_half);
        loadIntentArgs();

        setupNavigationBar();
        bindViews();
        styleButtons();
        setupClickListeners();

        // Only parents need the child's uuid, which the apply request sends.
        if (AppRole.isParent()) {
            fetchStdUuid();
        }
        fetchScholarshipDetail(awardUuid);
    }

    private void onBackClicked(View view) {
        goBack();
    }

    /**
     * Rebuilds container from items, calling removeAllViews first so repeated calls replace the
     * rows rather than append. Each item must be a JSONObject; a failure on one item is caught, so
     * the remaining items are still added. type "url" or "attachment" selects the keys, icon and
     * click action; any other type adds the inflated row unstyled and with no listener.
     */
    private void populateFileList(ArrayList items, LinearLayout container, String type) {
        container.removeAllViews();

        for (int i = 0; i < items.size(); i++) {
            try {
                JSONObject fileInfo = (JSONObject) items.get(i);
                View fileView = layoutInflater.inflate(R.layout.models_annpush_file_item, null);

                LinearLayout layout = fileView.findViewById(R.id.layout);
                AlleTextView nameText = fileView.findViewById(R.id.nameText);
                ImageView iconImage = fileView.findViewById(R.id.iconImage);
                ImageView delBtn = fileView.findViewById(R.id.delBtn);
                // Rows here are read-only, so the delete control is hidden.
                delBtn.setVisibility(View.GONE);

                switch (type) {
                    case "url":
                        String urlName = fileInfo.optString("url_name");
                        String urlPath = fileInfo.optString("url_path");

                        displayHelper.create().cornerRadius(50).stroke(1, "#bdcde2").outline(1, "#bdcde2")
                                .corners(marginQuarter, marginQuarter, margin, margin)
                                .applyTo(layout);
                        iconImage.setImageResource(R.drawable.icon_file_blue2);
                        iconImage.setImageTintList(ColorStateList.valueOf(Color.parseColor("#3770be")));
                        nameText.getPaint().setUnderlineText(true);
                        nameText.getPaint().setAntiAlias(true);
                        nameText.getPaint().setDither(true);
                        nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, ViewUtils.pxToDp(getResources().getDimension(R.dimen.text_size_content2), this));
                        nameText.setTextColor(Color.parseColor("#3770be"));
                        nameText.setText(urlName);

                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        // Only rows after the first get a top margin of margin_quarter, so the
                        // first row sits flush and the following rows are spaced evenly.
                        if (i > 0)
                            layoutParams.setMargins(0, (int) getResources().getDimension(R.dimen.margin_quarter), 0, 0);
                        fileView.setLayoutParams(layoutParams);

                        layout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Drops the tap when isRapidClick reports true.
                                if (sessionInfo.isRapidClick()) return;
                                // Only "&amp;" is unescaped. For example, "a?x=1&amp;y=2" becomes
                                // "a?x=1&y=2". Other entities stay as they are.
                                String urlText = urlPath.replaceAll("&amp;", "&");
                                AppLog.log(logTag, "here_test = " + urlText);
                                // ACTION_VIEW lets whichever app handles the URI open the link.
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlText));
                                startActivity(intent);
                            }
                        });
                        break;

                    case "attachment":
                        String fileName = fileInfo.optString("attachment_name");
                        String fileUuid = fileInfo.optString("attachment_uuid");

                        displayHelper.create().cornerRadius(50).stroke(1, "#bdcde2").outline(1, "#bdcde2")
                                .corners(marginQuarter, marginQuarter, margin, margin)
                                .applyTo(layout);
                        iconImage.setImageResource(R.drawable.icon_file_blue);
                        iconImage.setImageTintList(ColorStateList.valueOf(Color.parseColor("#3770be")));
                        nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, ViewUtils.pxToDp(getResources().getDimension(R.dimen.text_size_content2), this));
                        nameText.setTextColor(Color.parseColor("#3770be"));
                        nameText.setText(fileName);

                        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        if (i > 0)
                            layoutParams2.setMargins(0, (int) getResources().getDimension(R.dimen.margin_quarter), 0, 0);
                        fileView.setLayoutParams(layoutParams2);

                        layout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (sessionInfo.isRapidClick()) return;
                                // The file name is stored before the request because the
                                // getDownload reply is only read for its token, and the download
                                // still needs a name.
                                pendingFileName = fileName;
                                requestDownload(fileUuid);
                                AppLog.log(logTag, "filename = " + fileName + "/fileuuid = " + fileUuid);
                            }
                        });
                        break;
                }
                container.addView(fileView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Gives detailLayout a white rounded card and applies one blue gradient to both apply buttons
     * through applyToAll, so the two look alike.
     */
    private void styleButtons() {
        displayHelper.create().solidColor("#ffffff").cornerRadius(margin).corners(marginPlusHalf, marginPlusHalf, 0, marginPlusHalf).applyTo(detailLayout);
        displayHelper.create().gradient("#1c7db9", "#0c5d99").cornerRadius(50).corners(marginHalf, marginHalf, marginDouble, marginDouble).applyToAll(new View[]{topApplyBtn, bottomApplyBtn});
    }

    /**
     * Dispatches on the tag that onApiSuccess passes as apiName. Any exception, including a
     * missing first element, is caught and logged, and processing stops at that point, so views
     * set earlier keep their new values.
     */
    private void handleApiData(JSONArray datas, String apiName) {
        try {
            switch (apiName) {
                case "ScholarshipDetail":
                    JSONObject item = datas.getJSONObject(0);

                    // optString returns "" for a missing key, so absent fields show as empty text
                    // rather than failing.
                    String nameDisplay = item.optString("name_display");
                    String name = item.optString("name");
                    String offerer = item.optString("offerer");
                    String seyearsemDisplay = item.optString("seyearsem_display");
                    String dateDisplay = item.optString("date_display");
                    // Commas become the ideographic comma: "A,B,C" is shown as "A、B、C".
                    String selStdregDisplay = item.optString("sel_stdreg_display").replace(",", "、");
                    String eligible = item.optString("eligible");
                    String peopleDisplay = item.optString("people_display");
                    String cash = item.optString("cash");
                    String apply = item.optString("apply");
                    String applyDisplay = item.optString("apply_display");
                    String memo = item.optString("memo");

                    titleText.setText(nameDisplay);
                    schoolYearText.setText(seyearsemDisplay);
                    scholarshipNameText.setText(name);
                    organizerText.setText(offerer);
                    applicationDateTimeText.setText(dateDisplay);
                    identityText.setText(selStdregDisplay);
                    qualifyText.setText(eligible);
                    quotaText.setText(peopleDisplay);
                    moneyText.setText(cash);
                    applyIllustrateText.setText(memo);
                    // The button branch depends on apply_display as well as on the role and the
                    // isRead and isExpired flags.
                    updateApplyButtons(applyDisplay);
                    applyMethodText.setText(applyDisplay);

                    ArrayList newitem = new ArrayList();
                    String[] data = {"a", "b", "c"};
                    for (int i = 0; i < 3; i++) {
                        String suffix = data[i];
                        JSONObject hash = new JSONObject();
                        if (item.has("url" + suffix) && !"".equals(item.optString("url" + suffix + "_name"))) {
                            hash.put("url_name", item.optString("url" + suffix + "_name"));
                            hash.put("url_path", item.optString("url" + suffix));
                            newitem.add(hash);
                        }
                    }
                    populateFileList(newitem, referenceUrlListLayout, "url");

                    // Cleared first so a repeated detail response does not duplicate entries. Up
                    // to two attachments are read, each kept only when both its _filename and
                    // _display values are non-empty, and the _display value is stored as the uuid
                    // that requestDownload sends.
                    attachments.clear();
                    for (int i = 1; i <= 2; i++) {
                        JSONObject hash = new JSONObject();
                        if (!"".equals(item.optString("attachment" + i + "_filename")) && !"".equals(item.optString("attachment" + i + "_display"))) {
                            hash.put("attachment_name", item.optString("attachment" + i + "_filename"));
                            hash.put("attachment_uuid", item.optString("attachment" + i + "_display"));
                            attachments.add(hash);
                        }
                    }
                    populateFileList(attachments, attachmentListLayout, "attachment");
                    break;
                // Only the first element's uuid is used; an empty array leaves stdUuid unchanged.
                case "StdUuid":
                    if (datas.length() > 0) {
                        JSONObject item2 = datas.getJSONObject(0);
                        stdUuid = item2.optString("uuid", "");
                    }
                    break;
                // The registration dialog opens only when the server returned at least one
                // element.
                case "sendScholarshipApply":
                    if (datas.length() > 0)
                        showDialog("registrationComplete", datas);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void bindViews() {
        detailLayout = findViewById(R.id.detailLayout);
        titleLayout = findViewById(R.id.titleLayout);
        titleText = findViewById(R.id.titleText);
        topActionBtnLayout = findViewById(R.id.topActionBtnLayout);
        topApplyBtn = findViewById(R.id.topApplyBtn);
        schoolYearLayout = findViewById(R.id.schoolYearLayout);
        schoolYearText = findViewById(R.id.schoolYearText);
        scholarshipNameLayout = findViewById(R.id.scholarshipNameLayout);
        scholarshipNameText = findViewById(R.id.scholarshipNameText);
        organizerLayout = findViewById(R.id.organizerLayout);
        organizerText = findViewById(R.id.organizerText);
        applicationDateTimeLayout = findViewById(R.id.applicationDateTimeLayout);
        applicationDateTimeText = findViewById(R.id.applicationDateTimeText);
        identityLayout = findViewById(R.id.identityLayout);
        identityText = findViewById(R.id.identityText);
        qualifyLayout = findViewById(R.id.qualifyLayout);
        qualifyText = findViewById(R.id.qualifyText);
        quotaLayout = findViewById(R.id.quotaLayout);
        quotaText = findViewById(R.id.quotaText);
        moneyLayout = findViewById(R.id.moneyLayout);
        moneyText = findViewById(R.id.moneyText);
        referenceUrlLayout = findViewById(R.id.referenceUrlLayout);
        referenceUrlListLayout = findViewById(R.id.referenceUrlListLayout);
        referenceUrlTitleText = findViewById(R.id.referenceUrlTitleText);
        applyMethodLayout = findViewById(R.id.applyMethodLayout);
        applyMethodText = findViewById(R.id.applyMethodText);
        attachmentLayout = findViewById(R.id.attachmentLayout);
        attachmentListLayout = findViewById(R.id.attachmentListLayout);
        applyIllustrateLayout = findViewById(R.id.applyIllustrateLayout);
        applyIllustrateText = findViewById(R.id.applyIllustrateText);
        bottomActionBtnLayout = findViewById(R.id.bottomActionBtnLayout);
        bottomApplyBtn = findViewById(R.id.bottomApplyBtn);
    }

    /**
     * Both buttons behave the same: a student opens AwardmgtRecommendActivity with no extras, a
     * parent gets the confirm dialog, and any other role gets no action.
     */
    private void setupClickListeners() {
        topApplyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sessionInfo.isRapidClick()) return;
                if (AppRole.isStudent()) {
                    Intent intent = new Intent(AwardmgtDetailActivity.this, AwardmgtRecommendActivity.class);
                    startActivity(intent);
                } else if (AppRole.isParent()) {
                    showDialog("confirm", null);
                }
            }
        });

        bottomApplyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (sessionInfo.isRapidClick()) return;
                if (AppRole.isStudent()) {
                    Intent intent = new Intent(AwardmgtDetailActivity.this, AwardmgtRecommendActivity.class);
                    startActivity(intent);
                } else if (AppRole.isParent()) {
                    showDialog("confirm", null);
                }
            }
        });
    }

    /**
     * Branches are checked in order: expired or read comes first whatever the role, then a student
     * for whom canRecommend holds, then a parent for whom canApply holds, and otherwise none. Only
     * the two middle branches make the buttons visible and label them; the first and last instead
     * center titleText by changing its RelativeLayout rules.
     */
    private void updateApplyButtons(String applyDisplay) {
        if (isExpired || isRead) {
            // No action button: center the title instead
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleText.getLayoutParams();
            params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            params.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.removeRule(RelativeLayout.LEFT_OF);
        } else if (AppRole.isStudent() && AppRole.canRecommend(applyDisplay)) {
            topApplyBtn.setVisibility(View.VISIBLE);
            bottomApplyBtn.setVisibility(View.VISIBLE);
            topApplyBtn.setText(buttonLabels[0]);
            bottomApplyBtn.setText(buttonLabels[0]);
        } else if (AppRole.isParent() && AppRole.canApply(applyDisplay)) {
            topApplyBtn.setVisibility(View.VISIBLE);
            bottomApplyBtn.setVisibility(View.VISIBLE);
            topApplyBtn.setText(buttonLabels[1]);
            bottomApplyBtn.setText(buttonLabels[1]);
        } else {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) titleText.getLayoutParams();
            params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            params.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.removeRule(RelativeLayout.LEFT_OF);
        }
    }

    /**
     * Adds the bar the first time; when a fragment already occupies modeltopLayout, for example
     * one restored after recreation, replace keeps only one bar attached. The back arrow leads
     * through onBackClicked to goBack, which finishes the activity.
     */
    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.createDefault();
        ImageView leftBtn = NavigationBar.createImageView(this, R.drawable.icon_chevron_left, null, null, -1, view -> onBackClicked(view));
        navigationBar.setTitleText("獎學金管理");
        navigationBar.addLeftView(leftBtn);

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        Fragment fragment = manager.findFragmentById(R.id.modeltopLayout);
        if (fragment == null) {
            transaction.add(R.id.modeltopLayout, navigationBar);
            transaction.commit();
        } else {
            transaction.replace(R.id.modeltopLayout, navigationBar);
            transaction.commit();
        }
    }

    /**
     * Ends the activity and returns to the previous screen.
     */
    public void goBack() {
        finish();
    }

    @Override
    public void onApiResponse(String apiName, String para, JSONObject status) {
        String p = "ApiName = " + apiName + " returnCode = " + para + " para = " + status;
        AppLog.log(logTag, p);
        if (progressDialog.isShowing())
            progressDialog.dismiss();

        switch (apiName) {
            case "sendScholarshipApply":
                String message = status.optString("message", "");
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public void onFileDownloaded(JSONObject fileInfo, String path) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AwardmgtDetailActivity.this, "下載完成", Toast.LENGTH_SHORT).show();

                try {
                    AppLog.log(logTag, "path = " + path);
                    // On API 29 and later the path string is parsed as a Uri and opened with
                    // openUri; older versions treat it as a filesystem path. An IOException while
                    // opening is caught and logged.
                    if (Build.VERSION.SDK_INT >= 29) {
                        Uri uri = Uri.parse(path);
                        FileUtils.openUri(AwardmgtDetailActivity.this, uri);
                    } else {
                        File file = FileUtils.toFile(path);
                        FileUtils.openFile(AwardmgtDetailActivity.this, file);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onApiSuccess(String apiName, String returnCode, JSONObject message, JSONArray datas) {
        String p = "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + datas + " extra = " + message;
        AppLog.log(logTag, p);
        if (progressDialog.isShowing())
            progressDialog.dismiss();

        switch (apiName) {
            case "getScholarshipDetail":
            case "getStdUuid":
            case "sendScholarshipApply":
                handleApiData(datas, returnCode);
                break;

            case "getDownload":
                if (datas.length() > 0) {
                    JSONObject item = datas.optJSONObject(0);
                    String fileToken = item.optString("token");
                    openDownloadedFile(fileToken, pendingFileName);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_awardmgt_detail);
        initData();
    }
}
