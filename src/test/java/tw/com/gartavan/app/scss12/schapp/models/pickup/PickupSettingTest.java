package tw.com.gartavan.app.scss12.schapp.models.pickup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import account.AccountManager;
import network.SchoolServerRule;
import server.SchoolServerStub;
import tw.com.ischool.ntpc.R;

/**
 * The pick-up settings as the homepage opens them (PickupSetting) and their places screen
 * (PickupSettingPlace): list, switch on and off, add; the school-server stand-in answering.
 */
@RunWith(RobolectricTestRunner.class)
public class PickupSettingTest {

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    @Before
    public void signIn() throws Exception {
        AccountManager.getInstance().setUser(new JSONObject().put("usertype", "sch").put("idno", "T123456789")
                .put("target_url", "https://school.example/").put("access_token", "token-pickup"));
    }

    @Test
    public void eachRowOpensItsSettings() {
        PickupSetting activity = Robolectric.buildActivity(PickupSetting.class, new Intent()).setup().get();
        int[] rows = {R.id.placeLayout, R.id.onDutyLayout, R.id.schBusLayout};
        Class<?>[] screens = {PickupSettingPlace.class, PickupSettingOnDuty.class, PickupSettingSchBus.class};
        for (int i = 0; i < rows.length; i++) {
            activity.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    private PickupSettingPlace openPlaces() throws Exception {
        PickupSettingPlace activity = Robolectric.buildActivity(PickupSettingPlace.class, new Intent()).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        SchoolServerRule.awaitMain(() -> list.getAdapter().getItemCount() > 0);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return activity;
    }

    @Test
    public void placesShowTheirStateAndTheColoursOfTheActiveOnes() throws Exception {
        PickupSettingPlace activity = openPlaces();
        RecyclerView list = activity.findViewById(R.id.recyclerView);

        SchoolServerStub.Request sent = server.requests().get(0);
        assertEquals("GET", sent.method);
        assertEquals("method=getPlace", sent.query);
        assertEquals(3, list.getAdapter().getItemCount());
        View gate = list.getChildAt(0);
        assertEquals("校門口", ((TextView) gate.findViewById(R.id.nameText)).getText().toString());
        assertEquals("  門  ", ((TextView) gate.findViewById(R.id.tagText)).getText().toString());
        assertTrue(((CheckBox) gate.findViewById(R.id.checkBox)).isChecked());
        assertEquals(Color.parseColor("#428AC7"), ((TextView) gate.findViewById(R.id.tagText)).getCurrentTextColor());
        View side = list.getChildAt(1);
        assertFalse(((CheckBox) side.findViewById(R.id.checkBox)).isChecked());
        assertEquals("關閉", ((CheckBox) side.findViewById(R.id.checkBox)).getText().toString());
        assertEquals(Color.parseColor("#b5b5b5"), ((TextView) side.findViewById(R.id.tagText)).getCurrentTextColor());
        // the second active place takes the second colour
        assertEquals(Color.parseColor("#2BC193"), ((TextView) list.getChildAt(2).findViewById(R.id.tagText)).getCurrentTextColor());
    }

    @Test
    public void switchingAPlaceOffSendsItsNewStateAndReloads() throws Exception {
        PickupSettingPlace activity = openPlaces();
        RecyclerView list = activity.findViewById(R.id.recyclerView);

        list.getChildAt(0).findViewById(R.id.checkBox).performClick();
        SchoolServerRule.awaitMain(() -> server.requests().size() == 3);

        SchoolServerStub.Request sent = server.requests().get(1);
        assertEquals("PUT", sent.method);
        assertEquals("setPlace", sent.apiName);
        JSONObject body = new JSONObject(sent.body);
        assertEquals(1, body.getInt("id"));
        assertEquals("2", body.getString("status"));
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        assertEquals("getPlace", server.requests().get(2).apiName);
    }

    private static AlertDialog openAddDialog(PickupSettingPlace activity) {
        ViewGroup right = activity.findViewById(R.id.right_container);
        right.getChildAt(0).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void aNewPlaceIsSentWithItsNameAndShortName() throws Exception {
        PickupSettingPlace activity = openPlaces();
        AlertDialog dialog = openAddDialog(activity);
        ((EditText) dialog.findViewById(R.id.nameEdit)).setText("後門");
        ((EditText) dialog.findViewById(R.id.subnameEdit)).setText("後");

        dialog.findViewById(R.id.confirmText).performClick();
        SchoolServerRule.awaitMain(() -> server.requests().size() == 3);

        SchoolServerStub.Request sent = server.requests().get(1);
        assertEquals("POST", sent.method);
        JSONObject body = new JSONObject(sent.body);
        assertEquals("newPlace", body.getString("method"));
        assertEquals("後門", body.getString("name"));
        assertEquals("後", body.getString("subname"));
        assertEquals("新增成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPlaceWithoutAShortNameIsNotSent() throws Exception {
        PickupSettingPlace activity = openPlaces();
        AlertDialog dialog = openAddDialog(activity);
        ((EditText) dialog.findViewById(R.id.nameEdit)).setText("後門");

        dialog.findViewById(R.id.confirmText).performClick();

        assertFalse(dialog.isShowing());
        assertEquals(1, server.requests().size());
    }
}
