package config;

/**
 * The app's shared settings of the moment, as static fields that the screens read and write.
 */
public final class AppConfig {

    /**
     * The user's answer to the last web-login authorisation asked from a message (true: accepted),
     * read when the server's answer ("web_postLoginAuth") comes back.
     */
    public static boolean authorizeAccepted;

    private AppConfig() {
    }
}
