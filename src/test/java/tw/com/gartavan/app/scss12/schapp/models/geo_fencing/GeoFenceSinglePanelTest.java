package tw.com.gartavan.app.scss12.schapp.models.geo_fencing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import account.AccountManager;
import media.StreamParser;
import network.SchoolServerRule;
import tw.com.ischool.ntpc.R;

/**
 * The geo-fencing live panel as the module list opens it (its extras: school, domain, device and
 * broadcast ids), with the stand-in's websocket peers answering (data/websocket/video and audio).
 */
@RunWith(RobolectricTestRunner.class)
public class GeoFenceSinglePanelTest {

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    private ActivityController<GeoFenceSinglePanelActivity> controller;

    @Before
    public void signIn() throws Exception {
        AccountManager.getInstance().setUser(new JSONObject().put("usertype", "par").put("idno", "A200000002")
                .put("schno", "014601").put("target_url", "https://school.example/").put("access_token", "token-2"));
    }

    @After
    public void leave() {
        if (controller != null) controller.pause().stop().destroy();
    }

    private GeoFenceSinglePanelActivity open(String broadcastId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GeoFenceSinglePanelActivity.class)
                .putExtra("schno", "014601").putExtra("school_domain", "demo-es.ntpc.example")
                .putExtra("deviceid", "cam-01").putExtra("device_name", "校門口").putExtra("broadcastid", broadcastId);
        controller = Robolectric.buildActivity(GeoFenceSinglePanelActivity.class, intent).setup();
        return controller.get();
    }

    private static String text(GeoFenceSinglePanelActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theVideoPlaysOnOpeningAndStopsOnRequest() throws Exception {
        GeoFenceSinglePanelActivity activity = open("12");
        assertEquals("校門口", text(activity, R.id.location));
        assertEquals("廣播(12)", text(activity, R.id.audioBroadcastTitle));

        SchoolServerRule.awaitMain(() -> text(activity, R.id.videoStatusLabel).equals("影像播放中"));

        activity.findViewById(R.id.stopVideoButton).performClick();
        SchoolServerRule.awaitMain(() -> server.requests().stream().anyMatch(r -> "STOP_LIVE".equals(r.apiName)));
        assertEquals("影像已停止", text(activity, R.id.videoStatusLabel));
        assertEquals("websocket/video/014601/cam-01", server.requests().stream()
                .filter(r -> "STOP_LIVE".equals(r.apiName)).findFirst().get().path);
        assertEquals("token-2", server.requests().get(0).token);
    }

    @Test
    public void theBroadcastStartsWhenThePeerIsReady() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        GeoFenceSinglePanelActivity activity = open("12");
        assertEquals("未廣播", text(activity, R.id.statusLabel));

        activity.findViewById(R.id.startAudioButton).performClick();
        SchoolServerRule.awaitMain(() -> text(activity, R.id.statusLabel).equals("廣播中"));

        activity.findViewById(R.id.stopAudioButton).performClick();
        assertEquals("未廣播", text(activity, R.id.statusLabel));
    }

    @Test
    public void withoutABroadcastIdTheBroadcastDoesNotStart() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        GeoFenceSinglePanelActivity activity = open("");

        activity.findViewById(R.id.startAudioButton).performClick();
        Thread.sleep(300);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();

        assertEquals("未廣播", text(activity, R.id.statusLabel));
        assertTrue(server.requests().stream().noneMatch(r -> r.path.startsWith("websocket/audio")));
    }

    @Test
    public void theStreamIsSplitIntoCodecConfigAndFrames() {
        byte[] sps = {0, 0, 0, 1, 0x67, 1, 2};
        byte[] pps = {0, 0, 0, 1, 0x68, 3};
        byte[] frame = {0, 0, 1, 0x65, 9, 9, 9};
        byte[] message = new byte[sps.length + pps.length + frame.length];
        System.arraycopy(sps, 0, message, 0, sps.length);
        System.arraycopy(pps, 0, message, sps.length, pps.length);
        System.arraycopy(frame, 0, message, sps.length + pps.length, frame.length);
        List<String> heard = new ArrayList<>();

        StreamParser parser = new StreamParser();
        StreamParser.StreamCallback callback = new StreamParser.StreamCallback() {
            @Override
            public void onFrame(byte[] data, int offset) {
                heard.add("frame " + data.length + "@" + offset);
            }

            @Override
            public void onCodecConfig(byte[] s, byte[] p) {
                heard.add("config " + s.length + "+" + p.length);
            }
        };
        parser.parse(message, callback);
        parser.parse(new byte[]{5, 6, 7}, callback);

        assertEquals(List.of("config 7+6", "frame 7@13", "frame 3@0"), heard);
    }
}
