package tw.com.gartavan.app.scss12.schapp.models.absent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.gartavan.app.scss12.schapp.models.absent.AbsentScreens.awaitRequest;
import static tw.com.gartavan.app.scss12.schapp.models.absent.AbsentScreens.joined;
import static tw.com.gartavan.app.scss12.schapp.models.absent.AbsentScreens.settle;

import android.content.Intent;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import account.AccountManager;
import network.SchoolServerRule;
import tw.com.gartavan.app.scss12.schapp.models.morning_absent.MorningAbsentClassActivity;
import tw.com.ischool.ntpc.R;

/** Another class's lesson roll call: the roll call list's button, the grade, the lessons. */
@RunWith(RobolectricTestRunner.class)
public class AbsentAnotherClassRollCallTest {

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    @Before
    public void signIn() throws Exception {
        AbsentTestUsers.signInTeacher();
        app.core.GlobalConfig.getInstance().isRapidClick();
    }

    @Test
    public void aTeacherWithoutAClassOfTheirOwnGetsTheOtherClassesRollCall() throws Exception {
        AccountManager.getInstance().setUser(AbsentTestUsers.base("sch").put("modules", new JSONArray()
                .put(new JSONObject().put("prog_name_en", "web-absent").put("value", "3"))));
        AbsentMainActivity main = Robolectric.buildActivity(AbsentMainActivity.class, new Intent()).setup().get();
        awaitRequest(server, "oauth_data/lsnadm/select", null);
        settle();
        RecyclerViewScroll.toText(main, R.id.recyclerView, "其他班級點名");
        AbsentScreens.tap(main.getWindow().getDecorView(), "其他班級點名");
        assertEquals(AbsentAnotherClassRollCallSelectActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aGradeOpensItsLessonsAndALessonItsRollCall() throws Exception {
        AbsentAnotherClassRollCallSelectActivity select = Robolectric.buildActivity(AbsentAnotherClassRollCallSelectActivity.class,
                new Intent().putExtra("selectDate", "20261216")).setup().get();
        AbsentScreens.tap(select.getWindow().getDecorView(), "二年級");
        Intent listIntent = shadowOf(select).getNextStartedActivity();
        assertEquals(AbsentAnotherClassRollCallListActivity.class.getName(), listIntent.getComponent().getClassName());

        AbsentAnotherClassRollCallListActivity list = Robolectric.buildActivity(AbsentAnotherClassRollCallListActivity.class, listIntent).setup().get();
        JSONObject body = new JSONObject(awaitRequest(server, "oauth_data/lsnadm/select", "getalllsnadm").body);
        assertEquals("20261216", body.getString("date"));
        assertEquals("2", body.getString("year"));
        assertEquals("1", body.getString("lesson"));
        settle();
        View root = list.getWindow().getDecorView();
        String shown = joined(root);
        assertTrue(shown, shown.contains("二年級"));
        assertTrue(shown, shown.contains("第一節"));
        RecyclerViewScroll.toText(list, R.id.recyclerView, "三年六班 英語");
        // The second lesson has no clsno: its roll call takes clsno_new.
        View row = AbsentScreens.withText(root, "三年六班 英語");
        while (!(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) row = (View) row.getParent();
        row.findViewById(R.id.rollcallBtn).performClick();
        Intent rollcall = shadowOf(list).getNextStartedActivity();
        assertEquals(MorningAbsentClassActivity.class.getName(), rollcall.getComponent().getClassName());
        assertEquals("306", rollcall.getStringExtra("classid"));
        assertEquals(1, rollcall.getIntExtra("absorder", 0));
    }

    @Test
    public void withoutADayItAsksForOneAndSendsNothing() throws Exception {
        Robolectric.buildActivity(AbsentAnotherClassRollCallListActivity.class, new Intent()).setup().get();
        settle();
        assertTrue(joined(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("無已選日期。"));
        assertNull(AbsentScreens.request(server, "oauth_data/lsnadm/select"));
    }
}
