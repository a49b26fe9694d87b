package network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import server.SchoolServerStub;
import websocket.ReconnectCallback;
import websocket.WsClient;

@RunWith(RobolectricTestRunner.class)
public class WsClientTest {

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    /** Collects what the connection reports. */
    private static final class Events extends WebSocketListener {
        final CountDownLatch opened = new CountDownLatch(1);
        final BlockingQueue<Throwable> failures = new LinkedBlockingQueue<>();
        final BlockingQueue<String> texts = new LinkedBlockingQueue<>();

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            opened.countDown();
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            texts.add(text);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            failures.add(t);
        }
    }

    @Test
    public void chatMessageReachesTheStandInAndItsAnswerReachesTheListener() throws Exception {
        Events events = new Events();
        WsClient client = new WsClient();
        // The chat room's address: built from the school's fixed https address and a ticket.
        client.connect(new ReconnectCallback() {
        }, "wss://school.example/web-clm2/websocket/chat?ticket=t-1", "", events, 100);
        assertTrue(events.opened.await(10, TimeUnit.SECONDS));

        String message = "{\"command\":\"chat\",\"data\":{\"content\":\"老師好\"}}";
        assertTrue(client.send(message));

        assertEquals(message, events.texts.poll(10, TimeUnit.SECONDS));
        SchoolServerStub.Request sent = server.requests().get(0);
        assertEquals("WS", sent.method);
        assertEquals("web-clm2/websocket/chat", sent.path);
        assertEquals("ticket=t-1", sent.query);
        assertEquals("chat", sent.apiName);
        client.close();
    }

    @Test
    public void lostConnectionIsTriedAgainThenReachesOnReconnectFailed() throws Exception {
        Events events = new Events();
        CountDownLatch gaveUp = new CountDownLatch(1);
        WsClient client = new WsClient();
        // The live audio address; the stand-in greets it from data/websocket/audio/open.json.
        client.connect(new ReconnectCallback() {
            @Override
            public void onReconnectFailed() {
                gaveUp.countDown();
            }
        }, "wss://school.example/websocket/audio/014569/12", "token-1", events, 1);
        assertEquals("{\"type\":\"SIP_READY\"}", events.texts.poll(10, TimeUnit.SECONDS));

        server.stop();

        assertTrue(gaveUp.await(10, TimeUnit.SECONDS));
        // The loss and the one failed attempt to connect again both reached the listener.
        assertEquals(2, events.failures.size());
    }
}
