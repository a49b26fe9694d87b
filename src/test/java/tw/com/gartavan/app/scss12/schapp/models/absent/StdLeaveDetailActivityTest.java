package tw.com.gartavan.app.scss12.schapp.models.absent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tw.com.gartavan.app.scss12.schapp.models.absent.AbsentScreens.awaitRequest;
import static tw.com.gartavan.app.scss12.schapp.models.absent.AbsentScreens.joined;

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
import org.robolectric.shadows.ShadowToast;

import network.SchoolServerRule;

/** A leave slip as the leave list opens it (its JSON in "data", "editable" while it is being signed). */
@RunWith(RobolectricTestRunner.class)
public class StdLeaveDetailActivityTest {

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    @Before
    public void signIn() throws Exception {
        AbsentTestUsers.signInTeacher();
    }

    private static JSONObject slip(String stdid) throws Exception {
        return new JSONObject().put("id", 201).put("stdid", stdid).put("stdname", "王小明").put("abslib", "E")
                .put("abslibname", "病假").put("sign_status", "1").put("curr_sign_posname", "導師")
                .put("curr_sign_teaname", "陳老師").put("days", 1).put("lsns", 7).put("sdate", "20261216")
                .put("lsnmemo", "身體不適").put("con_pos_name", "家長").put("con_username", "王大明")
                .put("con_time", "20261215180000").put("op_env", "APP")
                .put("aldate_ary", new JSONArray().put(new JSONObject().put("date", "2026-12-16").put("daylsn", "全天").put("actlsn", "第1-7節")));
    }

    @Test
    public void showsTheSlipAndCancelsIt() throws Exception {
        StdLeaveDetailActivity activity = Robolectric.buildActivity(StdLeaveDetailActivity.class, new Intent()
                .putExtra("data", slip("1130001").toString()).putExtra("editable", true)).setup().get();
        View root = activity.getWindow().getDecorView();
        String shown = joined(root);
        assertTrue(shown, shown.contains("學生請假"));
        assertTrue(shown, shown.contains("王小明"));
        assertTrue(shown, shown.contains("12號"));
        assertTrue(shown, shown.contains("導師 陳老師簽核中"));
        assertTrue(shown, shown.contains("1日(合計7節)"));
        AbsentScreens.tap(root, "註銷假單");
        AbsentScreens.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "確定");
        JSONObject body = new JSONObject(awaitRequest(server, "oauth_data/stdleave/delete", null).body);
        assertEquals(201, body.getInt("id"));
        AbsentScreens.await(activity::isFinishing);
        assertEquals("註銷成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSlipOfAnUnknownStudentSaysSo() throws Exception {
        Robolectric.buildActivity(StdLeaveDetailActivity.class, new Intent()
                .putExtra("data", slip("99").toString())).setup().get();
        assertTrue(joined(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("找不到學生資料"));
    }
}
