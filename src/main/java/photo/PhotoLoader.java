package photo;

import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import account.AccountManager;
import app.core.GlobalConfig;
import model.UserProfile;
import network.ServerAddress;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import tw.com.ischool.ntpc.R;

/**
 * Loads people's photos from the school server into ImageViews (Glide, with the default account
 * icon until the photo arrives or when there is none). A photo's address is
 * server/central/SCHOOL/photoes/std/ID.jpg for students and .../photoes/people/ID.jpg for staff
 * and teachers; the server is the signed-in school's unless a role names its own, the school is
 * the signed-in user's unless given. Instances find out whether a photo exists and hand its
 * address (or "" when there is none) to a callback; updatePhotoCache makes a newly uploaded
 * photo load again instead of its cached copy.
 */
public class PhotoLoader {

    /** Gets a photo's address, "" when the person has no photo; on the main thread. */
    public interface Callback {
        void onPhotoUrl(String url);
    }

    static final String STUDENTS = "std";
    static final String PEOPLE = "people";

    private static final OkHttpClient CLIENT = new OkHttpClient();
    /** Upload count of each photo address, the Glide signature that drops a replaced photo's cache. */
    private static final Map<String, Integer> VERSIONS = new ConcurrentHashMap<>();

    // ---- addresses ----

    /** server/central/school/photoes/folder/id.jpg; a null server or school is the signed-in user's. */
    static String photoUrl(String server, String school, String folder, Object id) {
        String base = isBlank(server) ? GlobalConfig.getInstance().getTargetUrlBase() : server;
        if (!base.matches("(?i)^https?://.*")) {
            base = "https://" + base;
        }
        String schoolNo = school == null ? profile().optString("schno") : school;
        return ServerAddress.resolve(base.replaceAll("/+$", "") + "/central/" + schoolNo + "/photoes/" + folder + "/" + id + ".jpg");
    }

    /**
     * A student's photo (id: the student's id) or a picture the caller already knows: a full
     * address, or a path on the server (school is then the server's address, or null; with the
     * server's address, id is always such a path).
     */
    static String studentUrl(String school, Object id) {
        String value = String.valueOf(id);
        if (value.matches("(?i)^https?://.*")) {
            return ServerAddress.resolve(value);
        }
        boolean onServer = school != null && school.matches("(?i)^https?://.*");
        if (value.startsWith("/") || onServer) {
            String base = onServer ? school : GlobalConfig.getInstance().getTargetUrlBase();
            return ServerAddress.resolve(base.replaceAll("/+$", "") + "/" + value.replaceAll("^/+", ""));
        }
        return photoUrl(null, school, STUDENTS, value);
    }

    /** The signed-in user's own photo: a student's among the students, anyone else's among the staff. */
    static String ownUrl() {
        JSONObject user = profile();
        String folder = "std".equals(user.optString("usertype")) ? STUDENTS : PEOPLE;
        return photoUrl(null, null, folder, user.optString("userid"));
    }

    private static JSONObject profile() {
        UserProfile user = AccountManager.getInstance().getUserProfile();
        return user == null ? new JSONObject() : user.getJson();
    }

    // ---- loading into views ----

    static void show(ImageView view, String url) {
        Integer version = VERSIONS.get(url);
        Glide.with(view).load(url)
                .signature(new ObjectKey(version == null ? 0 : version))
                .placeholder(R.drawable.icon_account_default)
                .error(R.drawable.icon_account_default)
                .into(view);
    }

    /** A student's photo, at the given school (null: the signed-in user's); see studentUrl for id. */
    public static void loadStudentPhoto(ImageView view, String school, Object id) {
        if (id == null || String.valueOf(id).isEmpty()) {
            loadIcon(view);
        } else {
            show(view, studentUrl(school, id));
        }
    }

    public static void load(ImageView view, String school, Object id) { loadStudentPhoto(view, school, id); }
    public static void loadPhoto(ImageView view, String school, Object id) { loadStudentPhoto(view, school, id); }
    public static void loadPic(ImageView view, String school, Object id) { loadStudentPhoto(view, school, id); }

    /** A student's photo on a role's server (domain) and school. */
    public static void loadStudentPhoto(ImageView view, String domain, String school, Integer id) {
        load(view, domain, school, STUDENTS, id);
    }

    public static void loadStudentPic(ImageView view, String domain, String school, Integer id) { loadStudentPhoto(view, domain, school, id); }

    /** A teacher's or staff member's photo on a role's server (domain) and school. */
    public static void loadTeacherPhoto(ImageView view, String domain, String school, Integer id) {
        load(view, domain, school, PEOPLE, id);
    }

    public static void loadTeacherPic(ImageView view, String domain, String school, Integer id) { loadTeacherPhoto(view, domain, school, id); }
    public static void loadStaffPic(ImageView view, String domain, String school, Integer id) { loadTeacherPhoto(view, domain, school, id); }
    public static void loadStaffPhoto(ImageView view, String domain, String school, Integer id) { loadTeacherPhoto(view, domain, school, id); }
    public static void loadSolPhoto(ImageView view, String domain, String school, Integer id) { loadTeacherPhoto(view, domain, school, id); }

    private static void load(ImageView view, String domain, String school, String folder, Integer id) {
        if (id == null) {
            loadIcon(view);
        } else {
            show(view, photoUrl(domain, school, folder, id));
        }
    }

    /** The signed-in user's own photo. */
    public static void loadUserPhoto(ImageView view) {
        show(view, ownUrl());
    }

    public static void loadOwnPhoto(ImageView view) { loadUserPhoto(view); }
    public static void loadPhoto(ImageView view) { loadUserPhoto(view); }
    public static void loadTeacherPhoto(ImageView view) { loadUserPhoto(view); }

    /** The signed-in user's photo as the default one (the default account icon until it arrives or when there is none). */
    public static void loadDefault(ImageView view) {
        loadUserPhoto(view);
    }

    /** The default account icon. */
    static void loadIcon(ImageView view) {
        Glide.with(view).clear(view);
        view.setImageResource(R.drawable.icon_account_default);
    }

    // ---- addresses of existing photos ----

    /** Hands a student's photo address to the callback, or "" when the student has none. */
    public void loadPhoto(String school, int studentId, Callback callback) {
        find(photoUrl(null, school, STUDENTS, studentId), callback);
    }

    public void load(String school, int studentId, Callback callback) { loadPhoto(school, studentId, callback); }

    /** Hands the signed-in user's photo address to the callback, or "" when there is none. */
    public void loadSelfPhoto(Callback callback) {
        find(ownUrl(), callback);
    }

    private static void find(String url, Callback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            boolean found;
            try (Response response = CLIENT.newCall(new Request.Builder().url(url).build()).execute()) {
                found = response.isSuccessful();
            } catch (Exception e) {
                found = false;
            }
            String answer = found ? url : "";
            main.post(() -> callback.onPhotoUrl(answer));
        }, "PhotoLoader").start();
    }

    /**
     * After a photo upload (role: the uploader's role, id: whose photo): the next loads of that
     * photo fetch it again. A parent or student uploads a student's photo, others their own.
     */
    public void updatePhotoCache(String role, String token, String id) {
        String folder = "par".equals(role) || "std".equals(role) ? STUDENTS : PEOPLE;
        VERSIONS.merge(photoUrl(null, null, folder, id), 1, Integer::sum);
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
