package android.support.v4.media.session;

import java.util.Objects;

/** The shrunk build's null check, called under its shrunk name: fails fast on a null argument. */
public final class b_2 {

    private b_2() {
    }

    public static void a(Object value) {
        Objects.requireNonNull(value);
    }
}
