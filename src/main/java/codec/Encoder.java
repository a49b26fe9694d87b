package codec;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/** Encodes a value for an address's query (UTF-8, form encoding). */
public final class Encoder {

    private Encoder() {
    }

    public static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
