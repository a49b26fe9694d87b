package common;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import app.core.GlobalConfig;

/**
 * Small helpers of the school log's queries.
 */
public final class SchoolUtils {

    /** The permission that lets the account see every log, not only its own ("alllog"). */
    public static final String VIEW_ALL_PERMISSION = "schlog_alllog";

    private SchoolUtils() {
    }

    /** Whether the signed-in account may view all logs: its permissions name VIEW_ALL_PERMISSION. */
    public static boolean isViewAllEnabled() {
        return GlobalConfig.getInstance().getPermissionMap().containsKey(VIEW_ALL_PERMISSION);
    }

    /**
     * A query parameter for the "operator=_b_" filter: the text in Base64 (UTF-8, one line),
     * URL-encoded, e.g. {"kword":""} gives eyJrd29yZCI6IiJ9.
     */
    public static String encodeParam(String text) {
        String base64 = Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        try {
            return URLEncoder.encode(base64, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
