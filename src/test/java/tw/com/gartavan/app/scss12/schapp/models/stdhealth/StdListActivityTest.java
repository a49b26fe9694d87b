package tw.com.gartavan.app.scss12.schapp.models.stdhealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import account.AccountManager;
import network.SchoolServerRule;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.apps.HomepageAppsFragment;

/** The class list of the student-health module: its students, and a tap opening one's record. */
@RunWith(RobolectricTestRunner.class)
public class StdListActivityTest {

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    @Before
    public void signIn() throws Exception {
        String answer = new String(Files.readAllBytes(Paths.get("stubs/server/data/login.json")), StandardCharsets.UTF_8);
        AccountManager.getInstance().setUser(new JSONObject(answer).getJSONObject("user"));
    }

    @Test
    public void listsTheClassAndATapOpensTheStudentsRecord() {
        StdListActivity list = Robolectric.buildActivity(StdListActivity.class, new Intent()).setup().get();
        ShadowLooper.idleMainLooper();
        View row = withText(list.getWindow().getDecorView(), "12號 王小明 男");
        assertNotNull(row);
        assertNotNull(withText(list.getWindow().getDecorView(), "13號 林小美 女"));
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        row.findViewById(tw.com.ischool.ntpc.R.id.layout).performClick();

        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(StdRecordActivity.class.getName(), opened.getComponent().getClassName());
        assertFalse(opened.getBooleanExtra("showWebHealth", true));

        StdRecordActivity record = Robolectric.buildActivity(StdRecordActivity.class, opened).setup().get();
        ShadowLooper.idleMainLooper();
        assertNotNull(withText(record.getWindow().getDecorView(), "12號 王小明"));
        record.findViewById(tw.com.ischool.ntpc.R.id.tv_health_record).performClick();
        Intent health = shadowOf(record).getNextStartedActivity();
        assertEquals(HealthRecordActivity.class.getName(), health.getComponent().getClassName());
        assertEquals(opened.getStringExtra("pid"), health.getStringExtra("pid"));
    }

    @Test
    public void theOldModuleOpensTheOldRecordScreen() throws Exception {
        StdListActivity list = Robolectric.buildActivity(StdListActivity.class, openedFromHomepage("sch", "舊版健康紀錄")).setup().get();
        ShadowLooper.idleMainLooper();
        View row = withText(list.getWindow().getDecorView(), "13號 林小美 女");
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        row.findViewById(tw.com.ischool.ntpc.R.id.layout).performClick();
        assertEquals(tw.com.gartavan.app.scss12.schapp.models.stdhealth_old.StdRecordActivity.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    private static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The Intent that the homepage's row named progName (module list of usertype) starts. */
    static Intent openedFromHomepage(String usertype, String progName) throws Exception {
        JSONArray rows = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data/web-app_program/rest/service/app_module/" + usertype + ".json")),
                StandardCharsets.UTF_8)).getJSONArray("result");
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        for (int i = 0; i < rows.length(); i++) {
            if (progName.equals(rows.getJSONObject(i).getString("prog_name"))) new HomepageAppsFragment().openModule(rows.getJSONObject(i), home);
        }
        return shadowOf(home).getNextStartedActivity();
    }
}
