package tw.com.gartavan.app.scss12.schapp.models.app_lovemeal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.gartavan.app.scss12.schapp.models.app_lovemeal.LovemealTesting.*;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import network.SchoolServerRule;
import tw.com.ischool.ntpc.R;

/** The lunch module's entry screen, opened from the homepage's module list. */
@RunWith(RobolectricTestRunner.class)
public class LovemealMainTest {

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    @After
    public void leaveEditorMode() {
        ReflectionHelpers.setStaticField(LovemealAccess.class, "isEditor", false);
        ReflectionHelpers.setStaticField(LovemealAccess.class, "flagReady", false);
    }

    private Intent open(LovemealMain main) throws InterruptedException {
        SchoolServerRule.awaitMain(() -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void schoolManagerGoesToThePackStatisticsAndItsCareList() throws Exception {
        signIn("sch", "014569", "4");
        LovemealMain main = Robolectric.buildActivity(LovemealMain.class, new Intent()).setup().get();

        Intent next = open(main);
        assertEquals(LovemealStatList.class.getName(), next.getComponent().getClassName());
        assertEquals("pack-001", next.getStringExtra("pack_uuid"));
        assertTrue(main.isFinishing());
        assertEquals("GET", server.requests().get(0).method);
        assertEquals("web-lovemeal/res/oauth_data/gen/fd_pack/fd_pack_list", server.requests().get(0).path);
        assertEquals("token-1", server.requests().get(0).token);

        LovemealStatList stat = Robolectric.buildActivity(LovemealStatList.class, next).setup().get();
        assertEquals("113學年度上學期餐食券", text(stat.getWindow().getDecorView(), R.id.titleText));
        click(stat.getWindow().getDecorView(), "待關心名單");
        Intent care = shadowOf(stat).getNextStartedActivity();
        assertEquals(LovemealCareList.class.getName(), care.getComponent().getClassName());
        assertEquals("pack-001", care.getStringExtra("pack_uuid"));
    }

    @Test
    public void parentGoesToTheStudentDetailAndItsPickUpHelp() throws Exception {
        signIn("par", "014569", "");
        LovemealMain main = Robolectric.buildActivity(LovemealMain.class, new Intent()).setup().get();

        Intent next = open(main);
        assertEquals(LovemealStdDetail.class.getName(), next.getComponent().getClassName());
        assertEquals("pack-001", next.getStringExtra("pack_uuid"));

        LovemealStdDetail detail = Robolectric.buildActivity(LovemealStdDetail.class, next).setup().get();
        assertEquals("2024/09/01 ~ 2025/01/19", text(detail.getWindow().getDecorView(), R.id.dateText));
        click(detail.getWindow().getDecorView(), "領取說明");
        assertEquals(LovemealTutorial.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aUserWithoutALunchRoleIsToldWhoMayUseIt() throws Exception {
        signIn("sch", "014569", "1");
        LovemealMain main = Robolectric.buildActivity(LovemealMain.class, new Intent()).setup().get();
        settle();

        assertEquals("本功能開放對象：局/校端之管理權、導師、家長、學生，謝謝！", message());
        assertTrue(server.requests().isEmpty());
        confirm();
        assertTrue(main.isFinishing());
    }

    @Test
    public void editorListsMilkCardsAndOpensOne() throws Exception {
        // Only build variant 3 makes an editor; resolveRole readies the flag before the bar and tabs.
        ReflectionHelpers.setStaticField(LovemealAccess.class, "isEditor", true);
        signIn("sch", "014569", "4");
        LovemealMain main = Robolectric.buildActivity(LovemealMain.class, new Intent()).setup().get();
        RecyclerView list = main.findViewById(R.id.recyclerView);
        SchoolServerRule.awaitMain(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);

        assertNotNull(main.getSupportFragmentManager().findFragmentById(R.id.frameLayout_tab));
        assertEquals("web-lovemeal/res/oauth_data/milk_data/stdpak_list", server.requests().get(0).path);
        View first = row(list, 0);
        assertEquals("王小明", text(first, R.id.tv_name));
        assertEquals("新北國小 三年一班 5號", text(first, R.id.tv_info));

        first.findViewById(R.id.constraint_bg).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(LovemealMilkCardDetailActivity.class.getName(), detail.getComponent().getClassName());
        JSONObject stdInfo = new JSONObject(detail.getStringExtra("stdInfo"));
        assertEquals("三年一班", stdInfo.getString("className"));
        assertEquals("card-001", stdInfo.getString("cardEntityUuid"));
    }
}
