package gk;

/** StringEncoder under the name the scholarship application list uses. */
public final class PayloadEncoder {

    private PayloadEncoder() {
    }

    public static String encode(String text) { return StringEncoder.encode(text); }
}
