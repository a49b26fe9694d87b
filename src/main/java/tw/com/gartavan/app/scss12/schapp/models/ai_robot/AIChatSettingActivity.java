/*
 * Runs the AI chat settings screen. On create, the stored enable flags are loaded into five check
 * boxes and the voice list is fetched from the server. Toggles and voice picks only collect into
 * selectedSettings, and nothing is persisted until Save. Save writes each collected entry through
 * AIChatUtils.putSetting and then shows a notice whose confirm button closes the screen. When the
 * voice was changed, the closing screen hands back RESULT_OK with the new voice name.
 */
package tw.com.gartavan.app.scss12.schapp.models.ai_robot;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.AppLog;
import app.core.GlobalConfig;

import base.BaseActivity;

import network.ApiRequest;

import app.util.ViewStyler;
import app.util.AlertDialogBuilder;

public class AIChatSettingActivity extends BaseActivity {
    private final String className = getClass().getName()
            .substring(getClass().getName().lastIndexOf(".") + 1);
    private GlobalConfig userSession;

    private LinearLayout voiceLayout;
    private AlleTextView voiceNameView;
    private AlleTextView saveView;
    private CheckBox taiwaneseBox;
    private CheckBox teaLeaveBox;
    private CheckBox stdLeaveBox;
    private CheckBox injuriesBox;
    private CheckBox hmbookMsgBox;
    /**
     * Voices returned by the server. Each item gets a "text" copy of its "name". Only
     * loadVoiceList fills this list, and the voice picker offers its items.
     */
    private JSONArray voiceList = new JSONArray();
    /**
     * The current voice: the stored one if present, else the first listed voice, else an empty
     * object. The picker compares its "id" to ignore re-picking the same voice.
     */
    private JSONObject selectedVoice = new JSONObject();
    /**
     * Set only when the picker chooses a voice with a different id, and read by returnResult to
     * decide whether to send the name back.
     */
    private boolean voiceChanged = false;

    /**
     * Pending changes keyed by AiVoiceType, holding only the types touched on this screen. A later
     * change to the same type replaces the earlier entry, and onSaveClick persists exactly these
     * entries.
     */
    private Map selectedSettings = new HashMap<AiVoiceType, JSONObject>();

    private void onBackClicked(View v) {
        finish();
    }

    private void applyStyles() {
        ViewStyler.with(this)
                .setBackgroundColor("#FFFFFF")
                .setStroke(1.0F, "#D1D1D1")
                .setCornerRadius(10.0F)
                .applyTo(voiceLayout);

        ViewStyler.with(this)
                .setBackgroundColor("#4688CF")
                .setCornerRadius(10.0F)
                .setCornerRadii(12.0F, 12.0F, 0.0F, 0.0F)
                .applyTo(saveView);
    }

    /**
     * Stores the flag as the string "1" or "0", because bindViews and
     * AIChatUtils.getEnabledSettingKeys test for "1" exactly. A JSON failure still records an
     * entry without the flag.
     */
    private void putSetting(AiVoiceType type, boolean isEnable) {
        JSONObject settings = new JSONObject();
        try {
            settings.put("isEnable", isEnable ? "1" : "0");
        } catch (JSONException e) {
            AppLog.error(tag, e.toString());
        }
        selectedSettings.put(type, settings);
    }

    /**
     * Runs after bindViews, so restoring the saved check states does not fire these listeners and
     * does not mark unchanged types as pending.
     */
    private void bindListeners() {
        voiceLayout.setOnClickListener(this::showVoicePicker);
        taiwaneseBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AIChatSettingActivity.this.putSetting(AiVoiceType.TAIWANESE, isChecked);
            }
        });
        teaLeaveBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AIChatSettingActivity.this.putSetting(AiVoiceType.TEALEAVE, isChecked);
            }
        });
        stdLeaveBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AIChatSettingActivity.this.putSetting(AiVoiceType.STDLEAVE, isChecked);
            }
        });

        injuriesBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AIChatSettingActivity.this.putSetting(AiVoiceType.HEALTH_ACC, isChecked);
            }
        });

        hmbookMsgBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AIChatSettingActivity.this.putSetting(AiVoiceType.PARMSG, isChecked);
            }
        });


        saveView.setOnClickListener(this::onSaveClick);
    }

    /**
     * Builds the top bar with a white back chevron that just finishes the screen. The bar's lower
     * corners are rounded with the margin dimension resource.
     */
    private void setupNavigationBar() {
        NavigationBar navBar = NavigationBar.createDefault();
        Resources resources = this.getResources();
        float spacing = resources.getDimension(R.dimen.margin_double);
        navBar.setContentMargins(spacing, null);

        Integer spacingR = R.dimen.margin;

        navBar.setCornerRadiiRes(null, null, spacingR, spacingR);

        View.OnClickListener backAction = this::onBackClicked;
        View backView = NavigationBar.createImageView(this, R.drawable.icon_chevron_left, null, null, Color.WHITE, backAction);
        navBar.addLeftView(backView);


        String title = "智慧AI設定";
        navBar.setTitleText(title);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // Adds the bar the first time; otherwise swaps it for whatever fragment already occupies
        // the frame. State-loss commits let this run even after state was saved.
        if (fragmentManager.findFragmentById(R.id.frame_navigation_bar) == null) {
            transaction.add(R.id.frame_navigation_bar, navBar);
            transaction.commitAllowingStateLoss();
        } else {
            transaction.replace(R.id.frame_navigation_bar, navBar);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Requests the voice list with an empty parameter object. On success it fills voiceList and
     * resolves selectedVoice. On failure it shows the server message in an error dialog.
     */
    private void loadVoiceList() {
        JSONObject payload = new JSONObject();

        ApiRequest.ApiCallback callback = new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(JSONArray results, JSONObject extra) {
                AppLog.debug(tag, String.format("%s: extra = %s, results = %s",
                        "getVoiceList",
                        extra,
                        results));
                try {
                    for (int i = 0; i < results.length(); i++) {
                        JSONObject item = results.optJSONObject(i);
                        // Each server item keeps its own fields and additionally carries its name
                        // under "text".
                        item.put("text", item.optString("name"));
                        voiceList.put(item);
                    }
                    String settings = AIChatUtils.getSetting(
                            AIChatSettingActivity.this, AiVoiceType.VOICE);
                    // With nothing stored, the first voice is shown but neither marked changed nor
                    // queued, so Save does not persist it. Two voices, no stored value: the first
                    // voice's name appears and VOICE stays absent from selectedSettings.
                    if (StringUtil.isBlank(settings)) {
                        selectedVoice = voiceList.length() > 0
                                ? voiceList.optJSONObject(0) : new JSONObject();
                    } else {
                        // A saved voice is the whole picked item serialized by onSaveClick, so its
                        // "name" can be shown without matching it against the fetched list.
                        selectedVoice = new JSONObject(settings);
                    }
                    voiceNameView.setText(selectedVoice.optString("name"));
                } catch (JSONException e) {
                    AppLog.error(tag, e.toString());
                }
            }

            @Override
            public void onFailure(String message) {
                AppLog.debug(tag, String.format("%s: message = %s", "getVoiceList", message));
                AlertDialogBuilder.create(AIChatSettingActivity.this)
                        .setTitle(getString(R.string.error))
                        .setMessage(message)
                        .setPositiveButton(getString(R.string.confirm), null)
                        .show();
            }
        };

        new ApiRequest(userSession.getTargetUrlBase(), "web-ai-robot/res/ai_robot/get_voice_list")
                .setToken(userSession.getAccessToken())
                .setParams(payload)
                .send("GET", callback);
    }

    /**
     * Without a voice change no result is set, so the caller receives the default canceled result.
     */
    private void returnResult() {
        if (voiceChanged) {
            Intent intent = new Intent();
            intent.putExtra("voiceName", selectedVoice.optString("name"));
            setResult(Activity.RESULT_OK, intent);
        }
        finish();
    }

    private void bindViews() {
        voiceLayout = this.findViewById(R.id.linear_voice);
        voiceNameView = this.findViewById(R.id.tv_voice);
        saveView = this.findViewById(R.id.tv_save);
        taiwaneseBox = this.findViewById(R.id.check_box_taiwanese);
        teaLeaveBox = this.findViewById(R.id.check_box_tea_leave);
        stdLeaveBox = this.findViewById(R.id.check_box_std_leave);
        injuriesBox = this.findViewById(R.id.check_box_injuries);
        hmbookMsgBox = this.findViewById(R.id.check_box_hmbook_msg);
        CheckBox[] checkBoxes = new CheckBox[]{
                taiwaneseBox, teaLeaveBox, stdLeaveBox, injuriesBox, hmbookMsgBox
        };

        // VOICE has no check box; the other types map to the boxes one position below their ordinal
        for (AiVoiceType type : AiVoiceType.getAll()) {
            int index = type.ordinal();
            String settings = AIChatUtils.getSetting(this, type);
            try {
                if (type != AiVoiceType.VOICE) {
                    if (StringUtil.isBlank(settings)) {
                        // A type that was never saved reads as "" and shows unchecked.
                        checkBoxes[index - 1].setChecked(false);
                    } else {
                        JSONObject item = new JSONObject(settings);
                        // Anything other than the exact string "1", including a missing key,
                        // leaves the box unchecked.
                        boolean isEnable = "1".equals(item.optString("isEnable"));
                        checkBoxes[index - 1].setChecked(isEnable);
                    }
                }
            } catch (JSONException e) {
                AppLog.error(tag, e.toString());
            }
        }
    }

    /**
     * Views must be bound before styling and listeners, which dereference them. The voice request
     * goes last because its callback writes to voiceNameView.
     */
    private void initialize() {
        userSession = GlobalConfig.getInstance();
        bindViews();
        applyStyles();
        bindListeners();
        setupNavigationBar();
        loadVoiceList();
    }

    private void showVoicePicker(View v) {

        // Rapid repeated taps are ignored, so a second dialog is not stacked on the first.
        if (userSession.isRapidClick()) {
            return;
        }

        AlertDialogBuilder
                .create(this)
                .setTitle("請選擇")
                .setCancelable(false)
                .setItems(voiceList, (dialog, whichButton, selectedItem) -> {
                    String selectedId = selectedItem.optString("id");
                    String selectedName = selectedItem.optString("name");

                    // Choosing the voice that is already selected changes nothing and leaves
                    // voiceChanged as it was.
                    if (selectedId.equals(this.selectedVoice.optString("id"))) {
                        return;
                    }
                    this.voiceChanged = true;
                    this.selectedVoice = selectedItem;
                    // The full picked item, including its "text" copy, is what gets persisted for
                    // VOICE on save.
                    this.selectedSettings.put(AiVoiceType.VOICE, selectedItem);
                    voiceNameView.setText(selectedName);
                }).showList();
    }

    private void onConfirmClick(View v) {
        returnResult();
    }

    private void onSaveClick(View v) {
        AppLog.debug(tag, "selectedSet = " + selectedSettings);
        // Only types present in the map are written; every other type keeps its previously stored
        // value. An empty map still reaches the success notice.
        for (AiVoiceType type : (Set<AiVoiceType>) this.selectedSettings.keySet()) {
            AIChatUtils.putSetting(this, type,
                    (JSONObject) this.selectedSettings.get(type));
        }
        // Closing happens only through this dialog's confirm button, which calls returnResult.
        AlertDialogBuilder
                .create(this)
                .setTitle(getString(R.string.notice))
                .setMessage("設定成功")
                .setPositiveButton(getString(R.string.confirm), this::onConfirmClick)
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aichat_setting);
        this.initialize();
    }

}
