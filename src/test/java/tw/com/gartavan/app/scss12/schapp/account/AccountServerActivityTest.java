package tw.com.gartavan.app.scss12.schapp.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.gartavan.app.scss12.schapp.account.AccountTests.click;
import static tw.com.gartavan.app.scss12.schapp.account.AccountTests.sent;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.core.GlobalConfig;
import network.SchoolServerRule;
import tw.com.ischool.ntpc.R;

@RunWith(RobolectricTestRunner.class)
public class AccountServerActivityTest {

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    private static String row(ListView list, int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.text)).getText().toString();
    }

    @Test
    public void aSchoolChosenInItsCityBecomesTheServerToSignInTo() throws Exception {
        AccountServerActivity activity = Robolectric.buildActivity(AccountServerActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listView);
        SchoolServerRule.awaitMain(() -> list.getChildCount() > 0);
        assertEquals("板橋區", row(list, 0));

        click(list.getChildAt(0));
        assertEquals("220", sent(server, "getSchoolList").getString("city_id"));
        SchoolServerRule.awaitMain(() -> list.getChildCount() == 2);
        assertEquals("新北市示範國小", row(list, 0));
        assertEquals("新北市板橋區示範國民中學", row(list, 1));

        click(list.getChildAt(0));
        assertEquals("014601", AccountLoginActivity.getSchool(activity).getString("schno"));
        assertEquals("https://demo-es.ntpc.example/", GlobalConfig.getInstance().getTargetUrlBase());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AccountLoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
