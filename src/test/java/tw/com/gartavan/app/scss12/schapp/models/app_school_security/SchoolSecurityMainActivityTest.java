package tw.com.gartavan.app.scss12.schapp.models.app_school_security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import account.AccountManager;
import network.SchoolServerRule;
import tw.com.gartavan.app.scss12.schapp.models.app_school_security.main.SchoolSecurityMainActivity;
import tw.com.gartavan.app.scss12.schapp.models.app_school_security.settings.SchoolSecuritySettingActivity;
import tw.com.ischool.ntpc.R;

/**
 * The kindergarten security module as the homepage opens it (no extras): a school user picks
 * classes, a parent sees the children; the pick-up settings decide who may use it.
 */
@RunWith(RobolectricTestRunner.class)
public class SchoolSecurityMainActivityTest {

    private static final String SETTINGS = "web-pickup/res/pickup_v2/get_pickup_settings.json";
    private static final Path DATA = SchoolServerRule.copyOfData("school-security-data");

    static {
        System.setProperty("ntpc.server.data", DATA.toString());
    }

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    private static int tests;

    @AfterClass
    public static void forgetData() {
        System.clearProperty("ntpc.server.data");
    }

    @Before
    public void restoreAnswers() throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofDays(++tests));
        Files.copy(new File("stubs/server/data", SETTINGS).toPath(), DATA.resolve(SETTINGS), StandardCopyOption.REPLACE_EXISTING);
    }

    /** The stand-in's sign-in answer's user, as the given user type. */
    static void signIn(String usertype) throws Exception {
        String answer = new String(Files.readAllBytes(new File("stubs/server/data/login.json").toPath()), StandardCharsets.UTF_8);
        JSONObject user = new JSONObject(answer).getJSONObject("user").put("usertype", usertype);
        AccountManager.getInstance().setUser(user);
    }

    private static void setting(String key, String value) throws Exception {
        JSONObject answer = new JSONObject(new String(Files.readAllBytes(DATA.resolve(SETTINGS)), StandardCharsets.UTF_8));
        answer.getJSONArray("result").getJSONObject(0).put(key, value);
        Files.write(DATA.resolve(SETTINGS), answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static SchoolSecurityMainActivity open() {
        return Robolectric.buildActivity(SchoolSecurityMainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SchoolSecurityMainActivity.class)).setup().get();
    }

    static RecyclerView list(Activity activity, int id) throws InterruptedException {
        // the list comes with the content fragment, which the pick-up settings' answer adds
        SchoolServerRule.awaitMain(() -> {
            RecyclerView shown = activity.findViewById(id);
            return shown != null && shown.getAdapter() != null && shown.getAdapter().getItemCount() > 0;
        });
        RecyclerView list = activity.findViewById(id);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
        return list;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void schoolUserPicksClassesAndOpensTheirPickUpState() throws Exception {
        signIn("sch");
        SchoolSecurityMainActivity activity = open();
        RecyclerView classes = list(activity, R.id.classListRecyclerView);
        assertEquals(4, classes.getAdapter().getItemCount());
        assertEquals("新北市示範國小", text(activity.findViewById(android.R.id.content), R.id.schoolNameText));

        classes.getLayoutManager().findViewByPosition(0).performClick();
        list(activity, R.id.classListRecyclerView).getLayoutManager().findViewByPosition(2).performClick();
        assertEquals("已選2班 進入", text(activity.findViewById(android.R.id.content), R.id.gotoCheckPickUpStatusBtn));
        activity.findViewById(R.id.gotoCheckPickUpStatusBtn).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SchoolSecuritySchoolPickUpStatusActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("K01,K03", started.getStringExtra("classids"));
        assertEquals("幼幼班/中班", started.getStringExtra("classnames"));
    }

    @Test
    public void selectAllPicksEveryClass() throws Exception {
        signIn("sch");
        SchoolSecurityMainActivity activity = open();
        list(activity, R.id.classListRecyclerView);
        activity.findViewById(R.id.selectAllBtn).performClick();
        activity.findViewById(R.id.gotoCheckPickUpStatusBtn).performClick();
        assertEquals("K01,K02,K03,K04", shadowOf(activity).getNextStartedActivity().getStringExtra("classids"));
    }

    @Test
    public void noClassPickedShowsTheCodesMessage() throws Exception {
        signIn("sch");
        SchoolSecurityMainActivity activity = open();
        list(activity, R.id.classListRecyclerView);
        activity.findViewById(R.id.gotoCheckPickUpStatusBtn).performClick();

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("請選擇班級。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void settingsButtonOpensTheSettingsForAllowedStaff() throws Exception {
        signIn("sch");
        SchoolSecurityMainActivity activity = open();
        list(activity, R.id.classListRecyclerView);
        TextView settings = findText(activity.findViewById(R.id.modeltopLayout), "設定");
        assertEquals(View.VISIBLE, settings.getVisibility());
        settings.performClick();
        assertEquals(SchoolSecuritySettingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedSchoolUserIsStoppedWithTheNotice() throws Exception {
        setting("allow_user", "0");
        signIn("sch");
        SchoolSecurityMainActivity activity = open();
        SchoolServerRule.awaitMain(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("本功能為幼兒園專屬功能"));
        assertNull(activity.findViewById(R.id.classListRecyclerView));

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void parentSeesTheChildrenAndOpensTheirRecords() throws Exception {
        signIn("par");
        SchoolSecurityMainActivity activity = open();
        RecyclerView children = list(activity, R.id.studentListRecyclerView);
        assertEquals(3, children.getAdapter().getItemCount());
        View first = children.getLayoutManager().findViewByPosition(0);
        assertEquals("王小明", text(first, R.id.studentNameText));
        // only school users get the settings button
        assertEquals(View.GONE, findText(activity.findViewById(R.id.modeltopLayout), "設定").getVisibility());

        first.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SchoolSecurityStudentPickUpRecordListActivity.class.getName(), started.getComponent().getClassName());
        JSONObject student = new JSONObject(started.getStringExtra("studentData"));
        assertEquals(1130001, student.getInt("id"));
        assertEquals("305", student.getString("classname"));

        activity.findViewById(R.id.behalfPickUpApplyBtn).performClick();
        assertEquals(SchoolSecurityBehalfPickUpApplyActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    static TextView findText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
