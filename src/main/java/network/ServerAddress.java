package network;

/**
 * The one setting that points the app's server addresses at another server: when the Java system
 * property "ntpc.server" is set (e.g. "http://127.0.0.1:8765/"), resolve replaces the scheme, host
 * and port of every http(s) address by it and keeps the path and query; websocket addresses
 * (ws://, wss://) go to the same host and port with the websocket scheme that matches its http one
 * (http gives ws, https gives wss). Unset, addresses stay as the code names them.
 */
public final class ServerAddress {

    public static final String PROPERTY = "ntpc.server";

    private ServerAddress() {
    }

    /**
     * "https://cert.campus.example/a/b?x=1" with ntpc.server=http://127.0.0.1:8765/ gives
     * "http://127.0.0.1:8765/a/b?x=1", and "wss://school.example/web-clm2/websocket/chat?ticket=t"
     * gives "ws://127.0.0.1:8765/web-clm2/websocket/chat?ticket=t".
     */
    public static String resolve(String url) {
        String server = System.getProperty(PROPERTY);
        if (server == null || server.trim().isEmpty() || url == null) {
            return url;
        }
        String origin = server.trim().replaceAll("/+$", "");
        if (url.matches("(?i)^wss?://.*")) {
            origin = origin.replaceFirst("(?i)^http", "ws");
        } else if (!url.matches("(?i)^https?://.*")) {
            return url;
        }
        return url.replaceFirst("(?i)^[a-z]+://[^/?#]*", java.util.regex.Matcher.quoteReplacement(origin));
    }
}
