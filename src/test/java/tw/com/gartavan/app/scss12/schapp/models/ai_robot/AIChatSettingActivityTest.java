package tw.com.gartavan.app.scss12.schapp.models.ai_robot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import account.AccountManager;
import app.core.GlobalConfig;
import network.SchoolServerRule;
import tw.com.ischool.ntpc.R;

/** The AI assistant's settings: its voice and which notices it reads out. */
@RunWith(RobolectricTestRunner.class)
public class AIChatSettingActivityTest {

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    @Before
    public void signIn() throws Exception {
        AccountManager.getInstance().setUser(new JSONObject().put("usertype", "par").put("idno", "A123456789")
                .put("schno", "014569").put("target_url", "https://school.example/").put("access_token", "token-1"));
        // AIChatUtils keeps the preferences of the first context it saw: this test's application is a new one
        ReflectionHelpers.setStaticField(AIChatUtils.class, "prefs", null);
        // no click accepted yet (the rapid-click guard's time outlives a test)
        ReflectionHelpers.setStaticField(GlobalConfig.class, "lastClickTime", -1000L);
    }

    private AIChatSettingActivity open() throws InterruptedException {
        AIChatSettingActivity screen = Robolectric.buildActivity(AIChatSettingActivity.class, new Intent()).setup().get();
        TextView voice = screen.findViewById(R.id.tv_voice);
        SchoolServerRule.awaitMain(() -> voice.getText().length() > 0);
        return screen;
    }

    private static AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        return dialog;
    }

    private static void settle() {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void picksAVoiceAndNoticesAndSavesThem() throws Exception {
        AIChatSettingActivity screen = open();
        assertEquals("web-ai-robot/res/ai_robot/get_voice_list", server.requests().get(0).path);
        assertEquals("曉臻（女聲）", ((TextView) screen.findViewById(R.id.tv_voice)).getText().toString());

        settle();
        screen.findViewById(R.id.linear_voice).performClick();
        shadowOf(dialog()).clickOnItem(1);
        settle();
        assertEquals("雲哲（男聲）", ((TextView) screen.findViewById(R.id.tv_voice)).getText().toString());
        ((CheckBox) screen.findViewById(R.id.check_box_tea_leave)).setChecked(true);
        ((CheckBox) screen.findViewById(R.id.check_box_hmbook_msg)).setChecked(true);
        screen.findViewById(R.id.tv_save).performClick();
        settle();

        assertEquals("設定成功", shadowOf(dialog()).getMessage().toString());
        assertEquals("tealeave,parmsg", AIChatUtils.getEnabledSettingKeys(screen));
        assertEquals("v2", new JSONObject(AIChatUtils.getSetting(screen, AiVoiceType.VOICE)).getString("id"));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("雲哲（男聲）", shadowOf(screen).getResultIntent().getStringExtra("voiceName"));
    }

    @Test
    public void storedSettingsComeBackAndAnUnchangedVoiceReturnsNoResult() throws Exception {
        AIChatUtils.putSetting(RuntimeEnvironment.getApplication(), AiVoiceType.VOICE,
                new JSONObject().put("id", "v3").put("name", "小安（童聲）").put("text", "小安（童聲）"));
        AIChatUtils.putSetting(RuntimeEnvironment.getApplication(), AiVoiceType.STDLEAVE, new JSONObject().put("isEnable", "1"));
        AIChatUtils.putSetting(RuntimeEnvironment.getApplication(), AiVoiceType.TAIWANESE, new JSONObject().put("isEnable", "0"));
        AIChatSettingActivity screen = open();

        assertEquals("小安（童聲）", ((TextView) screen.findViewById(R.id.tv_voice)).getText().toString());
        assertTrue(((CheckBox) screen.findViewById(R.id.check_box_std_leave)).isChecked());
        assertFalse(((CheckBox) screen.findViewById(R.id.check_box_taiwanese)).isChecked());
        assertEquals("stdleave", AIChatUtils.getActionModule(screen));

        screen.findViewById(R.id.tv_save).performClick();
        settle();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }
}
