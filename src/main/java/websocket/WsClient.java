package websocket;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.core.AppLog;
import network.ServerAddress;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

/**
 * The app's websocket connection (the chat room in models/hmbook, live video and audio in
 * models/geo_fencing), on okhttp. connect opens the address (through network.ServerAddress, so
 * the "ntpc.server" setting reaches it too) with the token, when there is one, as a Bearer header,
 * and hands every event to the caller's listener on okhttp's thread.
 *
 * A connection that is lost or can't be made (okhttp's onFailure) is opened again after a pause
 * of one second more per attempt (at most ten), up to maxRetries attempts in a row; once they are
 * used up the ReconnectCallback hears onReconnectFail. An opened connection starts the count
 * again. A close by the server is left to the caller's onClosing; close/disconnect end the
 * connection for good. handleOpen and handleFailure are the same steps for callers that report
 * their listener's events themselves; a failure counts once however often it is reported.
 */
public class WsClient {

    private static final String TAG = "WsClient";
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .pingInterval(30, TimeUnit.SECONDS)
            .build();
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "WsClient-reconnect");
        thread.setDaemon(true);
        return thread;
    });

    private ReconnectCallback reconnectCallback;
    private WebSocketListener listener;
    private Request request;
    private int maxRetries;
    private int retries;
    private WebSocket socket;
    private boolean closed;
    private boolean failureHandled;

    /** Opens url, replacing a connection this client still holds. */
    public void connect(ReconnectCallback reconnectCallback, String url, String token, WebSocketListener listener,
                        int maxRetries) {
        Request.Builder builder = new Request.Builder().url(ServerAddress.resolve(url));
        if (token != null && !token.trim().isEmpty()) {
            builder.header("Authorization", "Bearer " + token.trim());
        }
        synchronized (this) {
            if (socket != null) {
                socket.close(1000, null);
            }
            this.reconnectCallback = reconnectCallback;
            this.listener = listener;
            this.request = builder.build();
            this.maxRetries = maxRetries;
            this.retries = 0;
            this.closed = false;
            open();
        }
    }

    private synchronized void open() {
        failureHandled = false;
        socket = CLIENT.newWebSocket(request, new Relay());
    }

    public boolean send(String text) {
        WebSocket current = current();
        return current != null && current.send(text);
    }

    public boolean sendText(String text) {
        return send(text);
    }

    public boolean sendBytes(ByteString bytes) {
        WebSocket current = current();
        return current != null && current.send(bytes);
    }

    /** Ends the connection (normal closure, 1000) without reconnecting. */
    public synchronized void close() {
        closed = true;
        if (socket != null) {
            socket.close(1000, null);
        }
    }

    public void disconnect() {
        close();
    }

    /** The connection is open: the reconnect attempts count from zero again. */
    public synchronized void handleOpen(Response response) {
        retries = 0;
    }

    /** The connection was lost or could not be made: tries again, or tells the ReconnectCallback. */
    public void handleFailure(Throwable error) {
        boolean givesUp;
        int attempt;
        synchronized (this) {
            if (closed || failureHandled) {
                return;
            }
            failureHandled = true;
            givesUp = retries >= maxRetries;
            attempt = givesUp ? retries : ++retries;
        }
        AppLog.warn(TAG, "connection lost (" + error + "), attempt " + attempt + " of " + maxRetries);
        if (givesUp) {
            if (reconnectCallback != null) {
                reconnectCallback.onReconnectFail();
            }
        } else {
            TIMER.schedule(this::reopen, Math.min(attempt, 10), TimeUnit.SECONDS);
        }
    }

    private synchronized void reopen() {
        if (!closed && failureHandled) {
            open();
        }
    }

    private synchronized WebSocket current() {
        return socket;
    }

    /** Hands one connection's events to the listener it was opened for and keeps the reconnect count. */
    private final class Relay extends WebSocketListener {

        private final WebSocketListener listener = WsClient.this.listener;

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            if (webSocket == current()) {
                handleOpen(response);
            }
            listener.onOpen(webSocket, response);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            listener.onMessage(webSocket, text);
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            listener.onMessage(webSocket, bytes);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            listener.onClosing(webSocket, code, reason);
            webSocket.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            listener.onClosed(webSocket, code, reason);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable error, Response response) {
            listener.onFailure(webSocket, error, response);
            if (webSocket == current()) {
                handleFailure(error);
            }
        }
    }
}
