package app.util;

import android.widget.EditText;

import java.util.regex.Pattern;

/**
 * The registration screens' check of a typed field against a pattern (e.g. a mobile number,
 * "^09[0-9]{8}$"). Each name answers the same question the screens ask before they show
 * "please enter a correct number": is the field's whole text NOT of the pattern?
 */
public final class InputValidator {

    private InputValidator() {
    }

    /** True when the field's whole text fails the pattern ("0912345678" passes "^09[0-9]{8}$", "091234567" fails). */
    public static boolean isInvalid(String pattern, EditText field) {
        return !Pattern.matches(pattern, field.getText().toString());
    }

    public static boolean mismatches(String pattern, EditText field) { return isInvalid(pattern, field); }

    /** A typed password in the form the profile keeps it ("password"): its MD5 digest, 32 lower-case hex digits. */
    public static String encode(String text) {
        try {
            byte[] digest = java.security.MessageDigest.getInstance("MD5")
                    .digest(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
