package websocket;

/**
 * Hears from a WsClient that a lost connection could not be opened again (its reconnect attempts
 * are used up). The screens override one of the two names; the client calls onReconnectFail,
 * which hands on to onReconnectFailed.
 */
public interface ReconnectCallback {

    default void onReconnectFail() {
        onReconnectFailed();
    }

    default void onReconnectFailed() {
    }
}
