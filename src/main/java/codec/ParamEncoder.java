package codec;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The value after "_b_" in a query parameter of the school server (the album's "o=_b_..."): the
 * parameters' JSON text as Base64 (UTF-8), escaped for an address's query.
 */
public final class ParamEncoder {

    private ParamEncoder() {
    }

    public static String encode(String text) {
        String base64 = Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        try {
            return URLEncoder.encode(base64, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
