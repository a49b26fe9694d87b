package helper;

import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import account.AccountManager;
import app.core.GlobalConfig;
import callback.ApiCallback2;
import files.FileUtils;
import model.UserProfile;
import network.FileUploadRequest;
import photo.PhotoLoader;

/**
 * Changes the head shot shown on the homepage: a parent's child's photo, or a teacher's own. The
 * homepage registers itself (in onCreate, for the photo picker) with the callback that reloads
 * its header; changeHeadShot opens the picker, uploads the chosen picture to the school server
 * and reports success or failure to that callback.
 */
public class HeadShotHelper {

    /** Told whether the new head shot was stored. */
    public interface HeadShotCallback {
        void onCompletion(boolean isSuccess);
    }

    static final String STUDENT_UPLOAD = "oauth_upload/service/web-stdbasicmgt/app_std_pic_upload/save";
    static final String TEACHER_UPLOAD = "oauth_upload/service/web-people/app_tea_pic_upload/save";

    private static HeadShotHelper instance;

    private Context context;
    private ActivityResultLauncher<PickVisualMediaRequest> picker;
    private HeadShotCallback callback;

    public static synchronized HeadShotHelper getInstance() {
        if (instance == null) {
            instance = new HeadShotHelper();
        }
        return instance;
    }

    /** True for the users whose head shot can be changed: parents (their child's) and teachers. */
    public static boolean isEnabled() {
        UserProfile user = AccountManager.getInstance().getUserProfile();
        return user != null && ("par".equals(user.getUserType()) || "sch".equals(user.getUserType()));
    }

    /** Called by the homepage in onCreate (before it starts); the last registered page gets the answers. */
    public void register(ComponentActivity activity, HeadShotCallback callback) {
        this.context = activity.getApplicationContext();
        this.callback = callback;
        ActivityResultLauncher<PickVisualMediaRequest> launcher =
                activity.registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), this::upload);
        this.picker = launcher;
        activity.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY && this.picker == launcher) {
                this.picker = null;
                this.callback = null;
            }
        });
    }

    /** Opens the photo picker; the chosen picture becomes the new head shot. */
    public void changeHeadShot() {
        if (picker != null) {
            picker.launch(new PickVisualMediaRequest.Builder()
                    .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).build());
        }
    }

    public void changePhoto() { changeHeadShot(); }

    private void upload(Uri uri) {
        UserProfile user = AccountManager.getInstance().getUserProfile();
        String path = uri == null ? "" : FileUtils.getPath(context, uri);
        if (user == null || path.isEmpty()) {
            return;
        }
        String role = user.getUserType();
        boolean student = "par".equals(role);
        String id = user.getJson().optString(student ? "stdid" : "userid");
        String token = GlobalConfig.getInstance().getAccessToken();
        JSONObject body = new JSONObject();
        try {
            body.put("db", "false").put("file", "true").put("scope", "private").put("overwrite", "false")
                    .put(student ? "stdid" : "teaid", id).put("auto_resize_disable", "false");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        HeadShotCallback answer = callback;
        new FileUploadRequest(new ApiCallback2() {
            @Override
            public void onApiSuccess(String apiName, String tag, JSONObject extra, JSONArray result) {
                new PhotoLoader().updatePhotoCache(role, token, id);
                Toast.makeText(context, "相片上傳成功", Toast.LENGTH_SHORT).show();
                answer.onCompletion(true);
            }

            @Override
            public void onApiError(String apiName, String tag, JSONObject error) {
                Toast.makeText(context, "大頭照上傳失敗", Toast.LENGTH_SHORT).show();
                answer.onCompletion(false);
            }
        }).upload("head_shot_upload", "", student ? STUDENT_UPLOAD : TEACHER_UPLOAD, body, token, path, id);
    }
}
