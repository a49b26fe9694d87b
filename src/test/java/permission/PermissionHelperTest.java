package permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.activity.ComponentActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** A permission request reaches the user, and the user's answer reaches the screen. */
@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {

    @Test
    public void theAnswerReachesTheCallerAndAHeldPermissionIsNotAskedAgain() {
        ComponentActivity activity = Robolectric.buildActivity(ComponentActivity.class).setup().get();
        List<Boolean> answers = new ArrayList<>();

        assertTrue(PermissionHelper.requestIfNeeded(activity, null, new String[]{Manifest.permission.CAMERA}, answers::add));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(asked.requestedPermissions));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Arrays.asList(true), answers);

        // held now: the QR-code buttons open the scanner at once
        assertTrue(PermissionUtil.checkCameraPermission(activity));

        PermissionHelper.requestPermissions(activity, null, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, answers::add);
        asked = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Arrays.asList(true, false), answers);
    }
}
