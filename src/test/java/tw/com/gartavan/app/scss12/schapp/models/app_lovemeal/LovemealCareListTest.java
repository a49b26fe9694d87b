package tw.com.gartavan.app.scss12.schapp.models.app_lovemeal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tw.com.gartavan.app.scss12.schapp.models.app_lovemeal.LovemealTesting.*;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import network.SchoolServerRule;
import server.SchoolServerStub;
import tw.com.ischool.ntpc.R;

/** The pack's care list, opened from the statistics screen with the pack's uuid. */
@RunWith(RobolectricTestRunner.class)
public class LovemealCareListTest {

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    private RecyclerView open(String schno) throws Exception {
        signIn("sch", schno, "4");
        LovemealAccess.resolveRole(RuntimeEnvironment.getApplication());
        LovemealAccess.setMealPack(new JSONObject().put("uuid", "pack-001").put("pack_name", "113學年度上學期餐食券")
                .put("bgndate", "20240901").put("enddate", "20250119"));
        LovemealCareList screen = Robolectric.buildActivity(LovemealCareList.class,
                new Intent().putExtra("pack_uuid", "pack-001")).setup().get();
        RecyclerView list = screen.findViewById(R.id.careRecyclerView);
        SchoolServerRule.awaitMain(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        return list;
    }

    private JSONObject operator(SchoolServerStub.Request request) throws Exception {
        return new JSONObject(Uri.parse("/?" + request.query).getQueryParameter("operator"));
    }

    @Test
    public void listsTheStudentsAndMarksOneCaredFor() throws Exception {
        RecyclerView list = open("014569");

        SchoolServerStub.Request load = server.requests().get(0);
        assertEquals("web-lovemeal/res/oauth_data/gen/fd_stdpak/fd_stdpak_care", load.path);
        assertEquals("pack-001", operator(load).getString("pack_uuid"));
        assertEquals("014569", operator(load).getString("schno"));
        View first = row(list, 0);
        assertEquals("王小明", text(first, R.id.stdNameText));
        assertEquals("三年一班 5號", text(first, R.id.stdClassText));
        assertEquals(View.GONE, first.findViewById(R.id.caredHeader).getVisibility());
        // the header stands above the first student already cared for
        assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.caredHeader).getVisibility());
        assertFalse(row(list, 2).findViewById(R.id.caredBtn).isEnabled());

        first.findViewById(R.id.caredBtn).performClick();
        assertEquals("是否將該位學生設為已關心？", message());
        confirm();
        SchoolServerRule.awaitMain(() -> server.requests().size() >= 3);
        SchoolServerStub.Request care = server.requests().get(1);
        assertEquals("POST", care.method);
        assertEquals("web-lovemeal/res/oauth_data/gen/fd_stdpak/fd_stdpak_care/uuid/care-001", care.path);
        assertEquals("關心完成", ShadowToast.getTextOfLatestToast());
        assertEquals("GET", server.requests().get(2).method);
    }

    @Test
    public void bureauAdminSeesEachStudentsSchoolAndNoButtonOnPendingRows() throws Exception {
        RecyclerView list = open("3339999");

        assertFalse(operator(server.requests().get(0)).has("schno"));
        View first = row(list, 0);
        assertEquals("新北國小 三年一班 5號", text(first, R.id.stdClassText));
        assertEquals(View.GONE, first.findViewById(R.id.caredBtn).getVisibility());
        assertTrue(LovemealAccess.isBureauAdmin());
    }
}
