package tw.com.gartavan.app.scss12.schapp.models.app_lovemeal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.gartavan.app.scss12.schapp.models.app_lovemeal.LovemealTesting.*;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import network.SchoolServerRule;
import server.SchoolServerStub;
import tw.com.ischool.ntpc.R;

/** A student's milk card, opened from the milk-card list with the row as "stdInfo". */
@RunWith(RobolectricTestRunner.class)
public class LovemealMilkCardDetailTest {

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    private LovemealMilkCardDetailActivity open() throws Exception {
        signIn("sch", "014569", "4");
        JSONObject row = new JSONObject().put("stdname", "王小明").put("setatno", "5").put("schname", "新北國小")
                .put("stdid", "1001").put("className", "三年一班").put("cardEntityUuid", "card-001");
        return Robolectric.buildActivity(LovemealMilkCardDetailActivity.class,
                new Intent().putExtra("stdInfo", row.toString())).setup().get();
    }

    @Test
    public void showsTheStudentsCard() throws Exception {
        LovemealMilkCardDetailActivity screen = open();
        View root = screen.getWindow().getDecorView();
        SchoolServerRule.awaitMain(() -> !text(root, R.id.tv_card_no).isEmpty());

        assertEquals("王小明", text(root, R.id.tv_name));
        assertEquals("新北國小 三年一班 5號", text(root, R.id.tv_info));
        assertEquals("S1001", text(root, R.id.tv_user_id));
        assertEquals("0412345678", text(root, R.id.tv_card_no));
        assertNotNull(((ImageView) root.findViewById(R.id.img_card)).getDrawable());
        SchoolServerStub.Request sent = server.requests().stream()
                .filter(r -> r.path.equals("oauth_data/service/web-card_new/card_entity/select")).findFirst().get();
        assertEquals("POST", sent.method);
        JSONObject body = new JSONObject(sent.body);
        assertEquals("searchEntityCardInfo", body.getString("method"));
        assertEquals("card-001", body.getString("entity_uuid"));
    }

    @Test
    public void helpOpensTheGuideOfTheChosenVoucher() throws Exception {
        LovemealMilkCardDetailActivity screen = open();
        settle();

        click(screen.getWindow().getDecorView(), "兌換說明");
        shadowOf(dialog()).clickOnItem(1);
        assertEquals(LovemealVideoTutorial.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        click(screen.getWindow().getDecorView(), "兌換說明");
        shadowOf(dialog()).clickOnItem(0);
        assertEquals(LovemealMilkCardQuestionActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
