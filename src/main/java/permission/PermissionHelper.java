package permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Asks for runtime permissions and hands the user's answer to the caller. request returns false
 * when every permission is already held (nothing is asked) and true when a request was started;
 * the answer (granted = all of them granted) then reaches the callback on the main thread.
 */
public final class PermissionHelper {

    /** The user's answer to a request. */
    public interface Callback {
        void onResult(boolean granted);
    }

    public interface PermissionCallback extends Callback {
    }

    public interface PermissionResultCallback extends Callback {
    }

    /** Request code of requests from activities that can't take a result callback. */
    static final int REQUEST_CODE = 9960;

    private static final AtomicInteger KEYS = new AtomicInteger();

    private PermissionHelper() {
    }

    /**
     * Asks for the permissions of the list that the app doesn't hold. rationale, when not null, is
     * shown as a toast if the user denies. The answer goes to callback (may be null); an activity
     * that isn't a ComponentActivity gets it in its own onRequestPermissionsResult.
     */
    public static boolean request(Activity activity, String rationale, String[] permissions, Callback callback) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return false;
        }
        String[] asked = missing.toArray(new String[0]);
        if (!(activity instanceof ComponentActivity)) {
            ActivityCompat.requestPermissions(activity, asked, REQUEST_CODE);
            return true;
        }
        // A launcher registered for this one request, unregistered once the answer is in.
        ActivityResultLauncher<?>[] launcher = new ActivityResultLauncher<?>[1];
        ActivityResultLauncher<String[]> registered = ((ComponentActivity) activity).getActivityResultRegistry().register(
                "permission.PermissionHelper#" + KEYS.incrementAndGet(),
                new ActivityResultContracts.RequestMultiplePermissions(),
                answers -> {
                    launcher[0].unregister();
                    boolean granted = !answers.isEmpty() && !answers.containsValue(false);
                    if (!granted && rationale != null) {
                        Toast.makeText(activity, rationale, Toast.LENGTH_LONG).show();
                    }
                    if (callback != null) {
                        callback.onResult(granted);
                    }
                });
        launcher[0] = registered;
        registered.launch(asked);
        return true;
    }

    public static boolean requestIfNeeded(Activity activity, String rationale, String[] permissions, Callback callback) {
        return request(activity, rationale, permissions, callback);
    }

    public static boolean requestIfMissing(Activity activity, String rationale, String[] permissions, Callback callback) {
        return request(activity, rationale, permissions, callback);
    }

    public static boolean requestPermissions(Activity activity, String rationale, String[] permissions, Callback callback) {
        return request(activity, rationale, permissions, callback);
    }
}
