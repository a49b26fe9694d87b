package tw.com.gartavan.app.scss12.schapp.models.classmgt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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

import java.time.Duration;

import account.AccountManager;
import network.SchoolServerRule;
import tw.com.ischool.ntpc.R;

/** Class management as the homepage opens it (ClassmgtActivity, no extras), the stand-in answering (stubs/server/data/web-classmgt). */
@RunWith(RobolectricTestRunner.class)
public class ClassmgtTest {

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    private static int tests;

    @Before
    public void laterThanTheLastTap() {
        ShadowSystemClock.advanceBy(Duration.ofDays(++tests));
    }

    private static void signIn(String role) throws Exception {
        AccountManager.getInstance().setUser(new JSONObject().put("usertype", role).put("idno", "T123456789")
                .put("name", "林老師").put("schname", "新北國小").put("schno", "014569")
                .put("target_url", "https://school.example/").put("access_token", "token-1"));
    }

    private static void settle() {
        for (int i = 0; i < 5; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static RecyclerView open() throws Exception {
        ClassmgtActivity activity = Robolectric.buildActivity(ClassmgtActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ClassmgtActivity.class)).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        SchoolServerRule.awaitMain(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 3000);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void staffOpensADoorAndSeesWhoPassed() throws Exception {
        signIn("sch");
        RecyclerView list = open();
        assertEquals("電腦教室(一)", text(list.getChildAt(0), R.id.administration_classroom));
        assertEquals("管理人：無", text(list.getChildAt(1), R.id.administration_people));
        // A room without door equipment has no open button.
        assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.administration_openDoor).getVisibility());

        list.getChildAt(0).findViewById(R.id.administration_openDoor).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SchoolServerRule.awaitMain(() -> ShadowAlertDialog.getLatestAlertDialog().getListView() != null
                && ShadowAlertDialog.getLatestAlertDialog().getListView().getCount() == 3);

        JSONObject body = new JSONObject(server.requests().get(1).body);
        assertEquals("101", body.getString("lsnsub_id"));
        assertEquals("D02", body.getJSONArray("eqips").getJSONObject(1).getString("eqip_id"));
        AlertDialog log = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("林老師: \r\n2024-09-12 07:55:10", log.getListView().getItemAtPosition(0).toString());
        // No name: the card number stands in.
        assertEquals("0098765432: \r\n2024-09-12 08:02:41", log.getListView().getItemAtPosition(1).toString());
    }

    @Test
    public void passRecordOpensForTheRoom() throws Exception {
        signIn("sch");
        RecyclerView list = open();
        list.getChildAt(1).findViewById(R.id.administration_passRecord).performClick();

        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ClassmgtUseRecordActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(102, next.getIntExtra("lsnsub_id", 0));
    }

    @Test
    public void onlyStaffMayOpenDoors() throws Exception {
        signIn("par");
        RecyclerView list = open();
        for (int i = 0; i < list.getChildCount(); i++) {
            assertEquals(View.GONE, list.getChildAt(i).findViewById(R.id.administration_openDoor).getVisibility());
        }
    }
}
