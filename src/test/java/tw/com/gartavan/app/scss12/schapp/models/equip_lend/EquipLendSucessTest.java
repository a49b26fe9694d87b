package tw.com.gartavan.app.scss12.schapp.models.equip_lend;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import account.AccountManager;
import app.core.GlobalConfig;
import hi.StorageUnitCache;
import tw.com.ischool.ntpc.R;

/**
 * The equipment booking's success screen, as the booking leaves it: the booking in GlobalConfig's
 * user info, its storage unit in StorageUnitCache.
 */
@RunWith(RobolectricTestRunner.class)
public class EquipLendSucessTest {

    @Before
    public void signInAndKeepTheUnit() throws Exception {
        AccountManager.getInstance().setUser(new JSONObject().put("usertype", "sch").put("idno", "A100000001")
                .put("name", "陳老師").put("schno", "014601").put("target_url", "https://school.example/"));
        StorageUnitCache.units.put("unit-1", new JSONObject().put("storage_unit_name", "資訊組辦公室"));
    }

    private static EquipLendSucessActivity open(JSONObject booking) {
        GlobalConfig.getInstance().setUserInfo(booking);
        return Robolectric.buildActivity(EquipLendSucessActivity.class).setup().get();
    }

    private static String text(EquipLendSucessActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aBookedItemShowsWhereAndWhenToFetchIt() throws Exception {
        EquipLendSucessActivity activity = open(new JSONObject().put("type", "single").put("equip_name", "平板電腦 A01")
                .put("storage_loc", "二樓櫃子").put("e_lend_time", "2024-10-01 08:00:00")
                .put("equip_storage_unit_uuid", "unit-1"));

        assertEquals("平板電腦 A01", text(activity, R.id.nameText));
        assertEquals("在二樓櫃子", text(activity, R.id.noText));
        assertEquals("您可於" + util.DateUtil.formatDate("2024-10-01 08:00:00", false, "8") + " 至 資訊組辦公室 借用",
                text(activity, R.id.timeText));
    }

    @Test
    public void aBookedGroupShowsTheGroupAndAnUnknownUnitNoPlace() throws Exception {
        EquipLendSucessActivity activity = open(new JSONObject().put("type", "group").put("group_name", "行動教室一組")
                .put("equip_storage_unit_uuid", "unit-9"));

        assertEquals("行動教室一組", text(activity, R.id.nameText));
        assertEquals("", text(activity, R.id.noText));
        assertEquals("您可於 至  借用", text(activity, R.id.timeText));
    }

    @Test
    public void theButtonsLeadToTheModuleAndToTheUsersBookings() throws Exception {
        EquipLendSucessActivity activity = open(new JSONObject().put("type", "group").put("group_name", "行動教室一組"));

        activity.findViewById(R.id.homeBtn).performClick();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(EquipLendMainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);

        activity.findViewById(R.id.searchBtn).performClick();
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(EquipLendListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("0", list.getStringExtra("manage_mode"));
    }
}
