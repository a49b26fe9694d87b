package tw.com.gartavan.app.scss12.schapp.models.ems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import account.AccountManager;
import gi.EmsDataCache;
import network.SchoolServerRule;
import server.SchoolServerStub;
import tw.com.ischool.ntpc.R;

/**
 * The campus energy module as the homepage opens it (EmsSchMainActivity with prog_name_en
 * "web-ems"), the screens its cards open and the group control sheet, with the stand-in answering.
 * Tests that change an answer write it into a copy of stubs/server/data.
 */
@RunWith(RobolectricTestRunner.class)
public class EmsScreensTest {

    private static final Path DATA = SchoolServerRule.copyOfData("ems-data");

    static {
        System.setProperty("ntpc.server.data", DATA.toString());
    }

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    @AfterClass
    public static void forgetData() {
        System.clearProperty("ntpc.server.data");
    }

    private String dashboard;

    @Before
    public void signIn() throws Exception {
        dashboard = new String(Files.readAllBytes(new java.io.File("stubs/server/data/get_dashboard.json").toPath()),
                StandardCharsets.UTF_8);
        answer("get_dashboard.json", dashboard);
        signInWithProgType("4");
        EmsGroupSheetDialog.instance = null;
    }

    private static void signInWithProgType(String progType) throws Exception {
        AccountManager.getInstance().setUser(new JSONObject().put("usertype", "sch").put("idno", "A100000001")
                .put("name", "陳老師").put("schno", "014601").put("target_url", "https://school.example/")
                .put("access_token", "token-1")
                .put("modules", new JSONArray().put(new JSONObject().put("prog_name_en", "web-ems")
                        .put("prog_name", "校園能源管理").put("prog_type", progType))));
    }

    private static void answer(String name, String json) throws Exception {
        Files.write(DATA.resolve(name), json.getBytes(StandardCharsets.UTF_8));
    }

    private static Intent fromHomepage() {
        return new Intent().putExtra("prog_name_en", "web-ems").putExtra("prog_name", "校園能源管理");
    }

    private static EmsSchMainActivity open() throws InterruptedException {
        ActivityController<EmsSchMainActivity> controller = Robolectric.buildActivity(EmsSchMainActivity.class,
                fromHomepage().setClass(org.robolectric.RuntimeEnvironment.getApplication(), EmsSchMainActivity.class));
        EmsSchMainActivity activity = controller.setup().get();
        SchoolServerRule.awaitMain(() -> !text(activity, R.id.allCountText).isEmpty()
                && !text(activity, R.id.workingText).isEmpty());
        return activity;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private List<String> apiNames() {
        return server.requests().stream().map(r -> r.apiName).collect(Collectors.toList());
    }

    @Test
    public void theDashboardShowsTheSchoolsPowerAndRunningClassrooms() throws Exception {
        EmsSchMainActivity activity = open();

        assertEquals("183", text(activity, R.id.allCountText));
        assertEquals("96.20", text(activity, R.id.airCountText));
        assertEquals("12.80", text(activity, R.id.renewCountText));
        // room-101 runs two units and counts once; the unit without a classroom is not counted
        assertEquals("2", text(activity, R.id.workingText));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.normalText).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.warningCardView).getVisibility());
        SchoolServerRule.awaitMain(() -> apiNames().containsAll(List.of("get_dashboard", "getConditioner", "getEmsGroup", "getEschno")));
        SchoolServerStub.Request dashboardCall = server.requests().stream()
                .filter(r -> "get_dashboard".equals(r.apiName)).findFirst().get();
        assertEquals("token-1", dashboardCall.token);
        assertEquals("get_dashboard", new JSONObject(dashboardCall.body).getString("method"));
    }

    @Test
    public void overTheContractTheDashboardWarnsAndTinyLoadsShowAsOneHundredth() throws Exception {
        answer("get_dashboard.json", new JSONObject(dashboard).put("result", new JSONArray().put(
                new JSONObject(dashboard).getJSONArray("result").getJSONObject(0)
                        .put("over_contract_notify", "1").put("power_aircon", 0.004).put("power_green_power", 0)
                        .put("demand_notify", "1").put("demand_content", "需量已達警戒"))).toString());

        EmsSchMainActivity activity = open();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.warningCardView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.normalText).getVisibility());
        assertEquals(0xFFFF5A60, ((TextView) activity.findViewById(R.id.allCountText)).getCurrentTextColor());
        assertEquals("0.01", text(activity, R.id.airCountText));
        assertEquals("0", text(activity, R.id.renewCountText));
        assertEquals("需量已達警戒", text(activity, R.id.notifyText));
    }

    @Test
    public void anotherProgramTypeOpensTheClassViewInstead() throws Exception {
        signInWithProgType("1");
        EmsSchMainActivity activity = Robolectric.buildActivity(EmsSchMainActivity.class,
                fromHomepage().setClass(org.robolectric.RuntimeEnvironment.getApplication(), EmsSchMainActivity.class))
                .setup().get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(EmsClsMainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void theMapCardOpensTheFloorPlanOfTheSchoolsEnergyNumber() throws Exception {
        EmsSchMainActivity activity = open();
        Intent[] next = new Intent[1];

        // once the school's number (getEschno) has come, the card passes it on
        SchoolServerRule.awaitMain(() -> {
            activity.findViewById(R.id.mapCardView).performClick();
            next[0] = shadowOf(activity).getNextStartedActivity();
            return "E014569".equals(next[0].getStringExtra("eschno"));
        });
        assertEquals(EmsMapActivity.class.getName(), next[0].getComponent().getClassName());
        EmsMapActivity map = Robolectric.buildActivity(EmsMapActivity.class, next[0]).setup().get();
        WebView web = map.findViewById(R.id.webViewSub);
        assertEquals(System.getProperty("ntpc.server") + "web-ems/plan.jsp?eschno=E014569&sat=token-1",
                shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void aFailedDashboardShowsTheServersMessage() throws Exception {
        answer("get_dashboard.json", "{\"http_status\": 500, \"message\": \"E01:用電資料暫時無法取得\"}");
        Robolectric.buildActivity(EmsSchMainActivity.class,
                fromHomepage().setClass(org.robolectric.RuntimeEnvironment.getApplication(), EmsSchMainActivity.class))
                .setup();

        // the progress dialog is an AlertDialog too: wait for the error's own
        SchoolServerRule.awaitMain(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        assertEquals("用電資料暫時無法取得",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aGroupsSheetSendsTheChosenCommandForTheGroup() throws Exception {
        open();
        SchoolServerRule.awaitMain(() -> EmsDataCache.getInstance().getGroups().length() == 3);
        EmsGroupMainActivity groups = Robolectric.buildActivity(EmsGroupMainActivity.class).setup().get();
        LinearLayout rows = groups.findViewById(R.id.ems_list);
        assertEquals("一年級", ((TextView) rows.getChildAt(0)).getText().toString());
        rows.getChildAt(0).performClick();
        Intent toGroup = shadowOf(groups).getNextStartedActivity();
        assertEquals("g-001", toGroup.getStringExtra("uuid"));

        EmsGroupListActivity group = Robolectric.buildActivity(EmsGroupListActivity.class, toGroup).setup().get();
        ((LinearLayout) group.findViewById(R.id.ems_list)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment sheet = group.getSupportFragmentManager().findFragmentByTag("EmsGroupSheetDialog");
        assertNotNull(sheet);
        View view = sheet.requireView();
        assertEquals("一年級組冷氣控制", ((TextView) view.findViewById(R.id.titleText)).getText().toString());
        view.findViewById(R.id.openBtn).performClick();
        view.findViewById(R.id.coolBtn).performClick();
        view.findViewById(R.id.turnUpBtn).performClick();
        view.findViewById(R.id.highBtn).performClick();
        view.findViewById(R.id.sendCardView).performClick();

        SchoolServerRule.awaitMain(() -> apiNames().contains("setGroupControl"));
        JSONObject sent = new JSONObject(server.requests().stream()
                .filter(r -> "setGroupControl".equals(r.apiName)).findFirst().get().body);
        assertEquals("COOL", sent.getString("mode"));
        assertEquals(29, sent.getInt("temperature_set"));
        assertEquals("1", sent.getString("power_state"));
        assertEquals("3", sent.getString("fan_speed"));
        assertEquals("g-001", sent.getString("group_uuid"));
    }

    @Test
    public void inFanModeTheTemperatureStaysAndPowerOffHidesTheSettings() throws Exception {
        EmsGroupListActivity group = Robolectric.buildActivity(EmsGroupListActivity.class,
                new Intent().putExtra("uuid", "g-002").putExtra("name", "二年級")).setup().get();
        ((LinearLayout) group.findViewById(R.id.ems_list)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View view = group.getSupportFragmentManager().findFragmentByTag("EmsGroupSheetDialog").requireView();

        // the defaults: power off (settings hidden), fan mode, 28°C
        assertEquals(View.GONE, view.findViewById(R.id.modeLayout).getVisibility());
        view.findViewById(R.id.openBtn).performClick();
        assertEquals(View.VISIBLE, view.findViewById(R.id.tempLayout).getVisibility());
        view.findViewById(R.id.turnUpBtn).performClick();
        assertEquals("28°C", ((TextView) view.findViewById(R.id.tempText)).getText().toString());
        view.findViewById(R.id.heatBtn).performClick();
        for (int i = 0; i < 5; i++) {
            view.findViewById(R.id.turnUpBtn).performClick();
        }
        assertEquals("30°C", ((TextView) view.findViewById(R.id.tempText)).getText().toString());
    }
}
