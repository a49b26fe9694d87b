/*
 * Shows an AI conflict analysis for one chat over the last 3, 7 or 30 days as a bottom sheet. The
 * user can share the report as text or mark the flagged messages with a status. onCreate hides the
 * overlay and schedules the slide-in animation, and initData reads chat_id, binds and styles the
 * views, wires the listeners and loads the 3-day analysis. loadAnalysis stores the report text and
 * the server's sensitive_uuids in fields. Sharing reads the report and both status buttons read
 * the uuids, so all of them depend on the most recent load. Closing slides the sheet away and only
 * then finishes the activity.
 */
package tw.com.gartavan.app.scss12.schapp.models.hmbook.app_chat;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import base.BaseActivity;

import popup.ConfirmDialog;

import widget.DialogBuilder;
import widget.ShapeBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import network.ApiRequest;

import app.core.AppLog;
import core.AppSession;

public class AppChatAiAnalyzeSheetActivity extends BaseActivity {
    private AppSession session;
    private ProgressDialog progressDialog;

    /**
     * These fields start empty and are reset to "" when a load returns no results. In that state
     * sharing and status updates are refused.
     */
    private String chatId = "";
    private String analysisReport = "";
    private String sensitiveUuids = "";

    private LinearLayout bgLayout;
    private AlleTextView within3DaysText, within7DaysText, within30DaysText;
    private AlleTextView aiAnalyzeText, shareText, misjudgmentText;
    private AlleTextView resolvedConflictText;
    private ImageView closeImage;

    private void initViews() {
        bgLayout = findViewById(R.id.linear_bg);
        within3DaysText = findViewById(R.id.tv_within3Days);
        within7DaysText = findViewById(R.id.tv_within7Days);
        within30DaysText = findViewById(R.id.tv_within30Days);
        aiAnalyzeText = findViewById(R.id.tv_ai_analyze);
        shareText = findViewById(R.id.tv_share);
        misjudgmentText = findViewById(R.id.tv_misjudgment);
        resolvedConflictText = findViewById(R.id.tv_resolved_conflict);
        closeImage = findViewById(R.id.img_close);

        // Underlines the two text-only actions so they read as links.
        shareText.getPaint().setUnderlineText(true);
        misjudgmentText.getPaint().setUnderlineText(true);
    }

    private void initData() {
        session = AppSession.current();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));

        // A missing extra leaves chatId null, because getStringExtra returns null when the key is
        // absent.
        chatId = getIntent().getStringExtra("chat_id");
        initViews();
        setupBackgrounds();
        setupListeners();
        loadAnalysis(3);
    }

    /**
     * Passing 0, 0 suppresses the system exit transition, because hideSheet has already animated
     * the sheet out.
     */
    private void closeSheet() {
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * The sheet starts shifted down by its own height and slides to 0 over 400 ms, slowing as it
     * arrives. At the same time the overlay fades from the 0 alpha set in onCreate up to 1.
     */
    private static void playEnterAnimation(View bgLayout, View backgroundOverlay) {
        bgLayout.setTranslationY(bgLayout.getHeight());
        bgLayout.animate()
                .translationY(0)
                .setDuration(400)
                .setInterpolator(new DecelerateInterpolator())
                .start();

        backgroundOverlay.animate()
                .alpha(1f)
                .setDuration(400)
                .start();
    }

    /**
     * Each range button reloads with its own day count, and the result replaces the previous
     * report and uuids.
     */
    private void onWithin3DaysClick(View v) {
        loadAnalysis(3);
    }

    private void onWithin7DaysClick(View v) {
        loadAnalysis(7);
    }

    private void onWithin30DaysClick(View v) {
        loadAnalysis(30);
    }

    private void onShareClick(View v) {
        // Sharing is refused while the report is blank, which covers both the time before the
        // first load finishes and an empty result.
        if (StringUtil.isBlank(analysisReport)) {
            Toast.makeText(this, "分析資料未載入完成", Toast.LENGTH_SHORT).show();
            return;
        }

        // Hands the plain-text report to any app that accepts ACTION_SEND, through the system
        // chooser.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, analysisReport);
        intent.setType("text/plain");
        startActivity(Intent.createChooser(intent, "AI分析報告"));
    }

    private void onMisjudgmentClick(View v) {
        // Sends sensitive_status "2" after confirmation, while the resolved-conflict action sends
        // "1".
        showConfirmDialog("誤判衝突",
                "確認此衝突為誤判？如確認，將會取消警示效果。",
                "2");
    }

    /**
     * The sheet slides down by its height over 300 ms, speeding up as it goes, while the overlay
     * fades to 0 alpha. closeSheet runs only in the end action, so the activity finishes after the
     * animation completes.
     */
    private void hideSheet() {
        View backgroundOverlay = findViewById(R.id.constraint_bg);
        View bgLayout = findViewById(R.id.linear_bg);

        bgLayout.animate()
                .translationY(bgLayout.getHeight())
                .setDuration(300)
                .setInterpolator(new AccelerateInterpolator())
                .withEndAction(this::closeSheet)
                .start();

        backgroundOverlay.animate()
                .alpha(0f)
                .setDuration(300)
                .start();
    }

    private void onResolvedConflictClick(View v) {
        showConfirmDialog("衝突已排除",
                "確認此衝突已排除？如確認，將會取消警示效果。",
                "1");
    }

    private void onCloseClick(View v) {
        hideSheet();
    }

    private void onBackgroundClick(View v) {
        hideSheet();
    }

    /**
     * Only the sheet's top corners are rounded. All three range buttons share one outlined style
     * through applyToAll, and the resolved button uses a filled style.
     */
    private void setupBackgrounds() {
        ShapeBuilder.of(this)
                .fillColor("#5F5F5F")
                .elevation(8)
                .cornerRadii(10, 10, 0, 0)
                .applyTo(bgLayout);

        ShapeBuilder.of(this).fillColor("#FFFFFF")
                .cornerRadius(10)
                .stroke(1, "#007BA0")
                .padding(4, 4, 8, 8)
                .applyToAll(new View[]{within3DaysText, within7DaysText, within30DaysText});

        ShapeBuilder.of(this).fillColor("#007BA0")
                .cornerRadius(10)
                .padding(4, 4, 8, 8)
                .applyTo(resolvedConflictText);
    }

    private void setupListeners() {
        within3DaysText.setOnClickListener(this::onWithin3DaysClick);
        within7DaysText.setOnClickListener(this::onWithin7DaysClick);
        within30DaysText.setOnClickListener(this::onWithin30DaysClick);
        shareText.setOnClickListener(this::onShareClick);
        misjudgmentText.setOnClickListener(this::onMisjudgmentClick);
        resolvedConflictText.setOnClickListener(this::onResolvedConflictClick);

        closeImage.setOnClickListener(this::onCloseClick);
        // Tapping the dimmed overlay closes the sheet in the same way as the close icon.
        findViewById(R.id.constraint_bg).setOnClickListener(this::onBackgroundClick);
    }

    /**
     * When the last load produced no sensitive uuids, a notice is shown and no request is made.
     * Otherwise confirming sends the given status for those uuids.
     */
    private void showConfirmDialog(String title, String message, String status) {
        if (StringUtil.isBlank(sensitiveUuids)) {
            DialogBuilder.create(this)
                    .setTitle(getString(R.string.notice))
                    .setMessage("該期間沒有衝突事件")
                    .show();
            return;
        }

        new ConfirmDialog(this, title, message, new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                updateSensitiveStatus(status);
            }
        }).show();
    }

    /**
     * Shows the progress dialog and then POSTs the method name, chat_id and day count. A
     * JSONException while building the body is only logged, so the request is still sent with
     * whatever fields were added.
     */
    private void loadAnalysis(int day) {
        progressDialog.show();
        JSONObject body = new JSONObject();
        try {
            body.put("method", "getAnalysisByAi");
            body.put("chat_id", chatId);
            body.put("days", day);

        } catch (JSONException e) {
            AppLog.error(tag, e.toString());
        }

        ApiRequest req = new ApiRequest(AppSession.current().getServerUrl(), "web-clm2/service/oauth_data/hmbook_manage/select");
        req.setToken(session.getToken()).setBody(body).execute("POST", new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(JSONArray results, JSONObject extra) {
                AppLog.debug(tag, String.format("%s: extra = %s, results = %s", "getAiAnalyze", extra, results));

                progressDialog.dismiss();
                // An empty result clears both fields, so sharing and the status actions are
                // refused until a later load returns data.
                if (results.length() == 0) {
                    sensitiveUuids = "";
                    analysisReport = "";
                    aiAnalyzeText.setText("該期間內沒有衝突事件");
                    return;
                }

                // Only the first result is read. Its four fields are joined under labels,
                // separated by blank lines. A missing field shows its label with an empty value,
                // because optString returns "".
                JSONObject result = results.optJSONObject(0);
                String suggestion = result.optString("suggestion");
                String description = result.optString("description");
                String conflictCore = result.optString("conflict_core");
                String conflictPeople = result.optString("conflict_people");

                analysisReport =
                        "事件概述：" + description + "\n\n"
                                + "事件主角：" + conflictPeople + "\n\n"
                                + "衝突核心：" + conflictCore + "\n\n"
                                + "建議：" + suggestion;
                aiAnalyzeText.setText(analysisReport);
                // The uuids come from the extra object rather than the results, and they are kept
                // as one string that updateSensitiveStatus later sends back unchanged.
                sensitiveUuids = extra.optString("sensitive_uuids");
            }

            @Override
            public void onFailure(String result) {
                AppLog.debug(tag, String.format("%s: result = %s", "getAiAnalyze", result));
                progressDialog.dismiss();
                DialogBuilder.create(AppChatAiAnalyzeSheetActivity.this)
                        .setTitle(getString(R.string.error))
                        .setMessage(result)
                        .show();
            }
        });
    }

    /**
     * Posts the uuids from the last load together with the chosen status. The confirm button of
     * the success dialog calls finish directly, so the sheet closes without the slide-out
     * animation.
     */
    private void updateSensitiveStatus(String status) {
        progressDialog.show();
        JSONObject body = new JSONObject();
        try {
            body.put("method", "setChatMessageSensitive");
            body.put("sensitive_uuids", sensitiveUuids);
            body.put("sensitive_status", status);
        } catch (JSONException e) {
            AppLog.error(tag, e.toString());
        }

        ApiRequest req = new ApiRequest(AppSession.current().getServerUrl(), "web-clm2/service/oauth_data/hmbook_manage/select");
        req.setToken(session.getToken()).setBody(body).execute("POST", new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(JSONArray results, JSONObject extra) {
                AppLog.debug(tag, String.format("%s: extra = %s, results = %s", "getAiAnalyze", extra, results));
                progressDialog.dismiss();
                DialogBuilder.create(AppChatAiAnalyzeSheetActivity.this)
                        .setTitle(getString(R.string.notice))
                        .setMessage("衝突訊息設定成功")
                        .setPositiveButton(getString(R.string.confirm), v -> finish())
                        .show();
            }

            @Override
            public void onFailure(String result) {
                AppLog.debug(tag, String.format("%s: result = %s", "getAiAnalyze", result));
                progressDialog.dismiss();
                DialogBuilder.create(AppChatAiAnalyzeSheetActivity.this)
                        .setTitle(getString(R.string.error))
                        .setMessage(result)
                        .show();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The overlay alpha is set to 0 right away so that the fade-in starts from invisible. The
        // animation is posted to the sheet's queue because getHeight still returns 0 while
        // onCreate runs.
        setContentView(R.layout.activity_app_chat_ai_analyze);
        View backgroundOverlay = findViewById(R.id.constraint_bg);
        View bgLayout = findViewById(R.id.linear_bg);
        backgroundOverlay.setAlpha(0f);
        bgLayout.post(() -> playEnterAnimation(bgLayout, backgroundOverlay));

        initData();
    }
}
