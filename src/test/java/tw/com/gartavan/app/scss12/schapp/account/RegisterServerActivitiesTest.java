package tw.com.gartavan.app.scss12.schapp.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.gartavan.app.scss12.schapp.account.AccountTests.chooseDemoSchool;
import static tw.com.gartavan.app.scss12.schapp.account.AccountTests.click;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import network.SchoolServerRule;
import tw.com.gartavan.app.scss12.schapp.account.tea_regist.AccountTeacherRegisterActivity;
import tw.com.ischool.ntpc.R;

/** The two city-and-school pickers that lead to a registration. */
@RunWith(RobolectricTestRunner.class)
public class RegisterServerActivitiesTest {

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    private static void pick(AdapterView<?> view, int position) {
        AccountTests.forgetLastTap();
        view.performItemClick(view.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the first city and then the first school; the registration it opens is returned. */
    private static Intent pickSchool(Activity activity) throws Exception {
        GridView cities = activity.findViewById(R.id.gridView);
        SchoolServerRule.awaitMain(() -> cities.getChildCount() > 0);
        pick(cities, 0);
        ListView schools = activity.findViewById(R.id.listView);
        SchoolServerRule.awaitMain(() -> schools.getChildCount() > 0);
        pick(schools, 0);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void aTeacherPicksTheSchoolToRegisterAtAndTheAccountGoesBackToSignIn() throws Exception {
        chooseDemoSchool(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(AccountRegisterServerActivity.class,
                new Intent().putExtra("loginType", "sch")).setup().get();

        Intent register = pickSchool(activity);
        assertEquals(AccountTeacherRegisterActivity.class.getName(), register.getComponent().getClassName());
        JSONObject school = new JSONObject(register.getStringExtra("schObj"));
        assertEquals("014601", school.getString("schno"));
        assertEquals("https://demo-es.ntpc.example/", school.getString("url"));

        shadowOf(activity).receiveResult(register, 105,
                new Intent().putExtra("account", "newteacher").putExtra("password", "demo1234"));
        assertEquals(105, shadowOf(activity).getResultCode());
        assertEquals("demo1234", shadowOf(activity).getResultIntent().getStringExtra("password"));
    }

    @Test
    public void theRightButtonOpensNoRegistrationBeforeASchoolIsTapped() throws Exception {
        chooseDemoSchool(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(AccountRegisterServerActivity.class,
                new Intent().putExtra("loginType", "sch")).setup().get();
        GridView cities = activity.findViewById(R.id.gridView);
        SchoolServerRule.awaitMain(() -> cities.getChildCount() > 0);

        // No city tapped yet: the grid stays, and a second press still opens nothing.
        click(activity, R.id.rightBtn);
        click(activity, R.id.rightBtn);
        assertNull(shadowOf(activity).getNextStartedActivity());

        pick(cities, 0);
        ListView schools = activity.findViewById(R.id.listView);
        SchoolServerRule.awaitMain(() -> schools.getChildCount() > 0);
        click(activity, R.id.rightBtn);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aParentPicksTheChildsSchoolOnTheAppsServer() throws Exception {
        Activity activity = Robolectric.buildActivity(AccountParentRegisterServerActivity.class).setup().get();

        Intent register = pickSchool(activity);
        assertEquals(AccountParentRegisterActivity.class.getName(), register.getComponent().getClassName());
        assertEquals("新北市示範國小", new JSONObject(register.getStringExtra("schObj")).getString("name"));
    }
}
