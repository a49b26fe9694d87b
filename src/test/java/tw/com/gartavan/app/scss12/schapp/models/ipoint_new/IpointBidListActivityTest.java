package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import account.AccountManager;
import network.SchoolServerRule;
import server.SchoolServerStub;
import tw.com.ischool.ntpc.R;

/** A commodity's bids and its end-bid button, opened with the activity and commodity it shows. */
@RunWith(RobolectricTestRunner.class)
public class IpointBidListActivityTest {

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    @Before
    public void signIn() throws Exception {
        AccountManager.getInstance().setUser(new JSONObject().put("usertype", "sch").put("idno", "A123456789")
                .put("name", "陳老師").put("schno", "014601").put("access_token", "token-ipoint")
                .put("target_url", "https://demo-es.ntpc.example/")
                .put("classes", new JSONArray()
                        .put(new JSONObject().put("clsno", "305").put("clsname", "三年五班").put("grade", "3")))
                .put("students", new JSONArray()
                        .put(new JSONObject().put("stdid", "11").put("idno", "F223456781").put("name", "王小明")
                                .put("year", "3").put("clsno", "05").put("seatno", "12").put("stdno", "113001"))
                        .put(new JSONObject().put("stdid", "12").put("idno", "F223456782").put("name", "林小美")
                                .put("year", "3").put("clsno", "05").put("seatno", "13").put("stdno", "113002"))));
    }

    private IpointBidListActivity open(String activityUuid, String commodityUuid, String status) throws Exception {
        Intent intent = new Intent().putExtra("data", new JSONObject().put("activity_name", "期末兌換").toString())
                .putExtra("object", new JSONObject().put("activity_uuid", activityUuid).put("uuid", commodityUuid)
                        .put("status", status).toString());
        return Robolectric.buildActivity(IpointBidListActivity.class, intent).setup().get();
    }

    private SchoolServerStub.Request awaitRequest(String apiName) throws InterruptedException {
        SchoolServerRule.awaitMain(() -> server.requests().stream().anyMatch(r -> apiName.equals(r.apiName)));
        return server.requests().stream().filter(r -> apiName.equals(r.apiName)).findFirst().get();
    }

    private static void texts(View view, StringBuilder out) {
        if (view instanceof TextView && view.isShown()) {
            out.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static String shown(IpointBidListActivity activity) {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        StringBuilder out = new StringBuilder();
        texts(root, out);
        return out.toString();
    }

    @Test
    public void showsTheBidsAndEndsTheBidding() throws Exception {
        IpointBidListActivity activity = open("ACT001", "COM001", "0");
        JSONObject sent = new JSONObject(awaitRequest("getBidRecordList").body);
        assertEquals("ACT001", sent.getString("activity_uuid"));
        assertEquals("COM001", sent.getString("commodity_uuid"));
        SchoolServerRule.awaitMain(() -> shown(activity).contains("12號"));
        String text = shown(activity);
        assertTrue(text, text.contains("期末兌換"));
        assertTrue(text, text.contains("三年五班 12號1O3001"));
        assertTrue(text, text.contains("120"));
        assertTrue(text, text.contains("三年五班 13號"));

        activity.findViewById(R.id.btn_endBid).performClick();
        JSONObject end = new JSONObject(awaitRequest("endBid").body);
        assertEquals("COM001", end.getString("commodity_uuid"));
        SchoolServerRule.awaitMain(activity::isFinishing);
    }

    @Test
    public void theServersRefusalIsShownAndTheScreenStays() throws Exception {
        IpointBidListActivity activity = open("ACT001", "COM002", "0");
        awaitRequest("getBidRecordList");
        activity.findViewById(R.id.btn_endBid).performClick();
        awaitRequest("endBid");
        SchoolServerRule.awaitMain(() -> ShadowToast.getLatestToast() != null);
        assertEquals("此商品已有人兌換，無法結標", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aClosedCommodityIsMarkedAndItsButtonSendsNothing() throws Exception {
        IpointBidListActivity activity = open("ACT002", "COM001", "1");
        awaitRequest("getBidRecordList");
        SchoolServerRule.awaitMain(() -> shown(activity).contains("目前無資料"));
        String text = shown(activity);
        assertTrue(text, text.contains("已結標"));
        assertTrue(text, text.contains("目前無資料"));
        activity.findViewById(R.id.btn_endBid).performClick();
        shown(activity);
        assertTrue(server.requests().stream().noneMatch(r -> "endBid".equals(r.apiName)));
    }
}
