package tw.com.gartavan.app.scss12.schapp.models.absent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.gartavan.app.scss12.schapp.models.absent.AbsentScreens.awaitRequest;
import static tw.com.gartavan.app.scss12.schapp.models.absent.AbsentScreens.joined;
import static tw.com.gartavan.app.scss12.schapp.models.absent.AbsentScreens.settle;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import network.SchoolServerRule;
import tw.com.ischool.ntpc.R;

/** A student punching in by the school's Bluetooth beacons (Robolectric's Bluetooth LE shadows). */
@RunWith(RobolectricTestRunner.class)
public class BLESignActivityTest {

    private static final String UUID = "fda50693-a4e2-4fb1-afcf-c6eb07647825";

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    @Before
    public void deviceAndUser() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BeaconAdvertiser.adapter()).setEnabled(true);
        AbsentTestUsers.signInStudent();
    }

    private BLESignActivity open() throws Exception {
        BLESignActivity activity = Robolectric.buildActivity(BLESignActivity.class, new Intent()).setup().get();
        awaitRequest(server, "oauth_data/ibeacon/select", null);
        AbsentScreens.await(() -> !BeaconAdvertiser.scanning().isEmpty());
        settle();
        return activity;
    }

    @Test
    public void theNearestBeaconsAreaLetsTheStudentPunchIn() throws Exception {
        BLESignActivity activity = open();
        View root = activity.getWindow().getDecorView();
        assertTrue(joined(root), joined(root).contains("王小明 三年五班 12號"));
        assertTrue(joined(root).contains("07:35"));
        assertTrue(joined(root).contains("尚未偵測到區域"));
        assertFalse(root.findViewById(R.id.inBtn).isEnabled());

        BeaconAdvertiser.advertise(UUID, 10001, 2, -80);
        BeaconAdvertiser.advertise(UUID, 10001, 1, -60);
        assertTrue(joined(root), joined(root).contains("校門口"));
        assertTrue(root.findViewById(R.id.inBtn).isEnabled());

        root.findViewById(R.id.inBtn).performClick();
        JSONObject body = new JSONObject(awaitRequest(server, "signlog/update", "punchin").body);
        assertEquals("B1", body.getString("beacon_id"));
        AbsentScreens.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("王小明到校刷卡成功"));
    }

    @Test
    public void leavingTheAreaTurnsTheButtonsOff() throws Exception {
        BLESignActivity activity = open();
        View root = activity.getWindow().getDecorView();
        BeaconAdvertiser.advertise(UUID, 10001, 1, -60);
        assertTrue(root.findViewById(R.id.inBtn).isEnabled());
        // No signal of the beacon for longer than the scanner waits: its region is left.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
        settle();
        assertFalse(root.findViewById(R.id.inBtn).isEnabled());
        assertTrue(joined(root).contains("尚未偵測到區域"));
    }
}
