package tw.com.gartavan.app.scss12.schapp.models.absent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import data.SemesterRepository;
import leave.ColorUtil;
import model.SemesterItem;

/** The rules the roll call screens rest on: semesters to pick, grades' names, which slips may be cancelled. */
@RunWith(RobolectricTestRunner.class)
public class AbsentRulesTest {

    @Test
    public void semestersGoBackFromTheCurrentOne() {
        List<String> labels = new ArrayList<>();
        for (SemesterItem item : SemesterRepository.getInstance(null).getSemesters("4", "113", "1")) {
            labels.add(item.getYear() + "-" + item.getSem());
        }
        assertEquals(List.of("113-1", "112-2", "112-1", "111-2"), labels);
    }

    @Test
    public void gradesAreNamedAndOtherCodesLeftOut() {
        assertEquals("三年級", ColorUtil.toGradeName("3"));
        assertEquals("十二年級", ColorUtil.toGradeName("12"));
        assertEquals("", ColorUtil.toGradeName("A"));
        assertEquals("", ColorUtil.toGradeName("13"));
    }

    @Test
    public void onlyASlipNeitherCancelledNorReturnedMayBeCancelled() throws Exception {
        assertTrue(ColorUtil.isCancelable(new JSONObject().put("sign_status", "1")));
        assertTrue(ColorUtil.isCancelable(new JSONObject().put("sign_status", "9")));
        assertFalse(ColorUtil.isCancelable(new JSONObject().put("sign_status", "9").put("del", "1")));
        assertFalse(ColorUtil.isCancelable(new JSONObject().put("sign_status", "2")));
    }

    @Test
    public void theMorningCheckAddsItsTag() {
        ColorUtil.setMorningCheck("3", false);
        assertArrayEquals(new String[]{"點名", "請假"}, ColorUtil.getTagNames());
        ColorUtil.setMorningCheck("3", true);
        assertEquals("晨間檢查", ColorUtil.getTagNames()[2]);
        ColorUtil.setMorningCheck("3", false);
    }
}
