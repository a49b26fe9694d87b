package server;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

/**
 * The websocket side of the school-server stand-in (the chat room's and the live video/audio
 * peers, which can't be had here), written on java.net sockets. It listens on the stand-in's one
 * address on 127.0.0.1: a request that asks for a websocket upgrade is answered here, every other
 * connection is passed through unchanged to the stand-in's HTTP server.
 *
 * A websocket connection to path P (e.g. "web-clm2/websocket/chat") is answered from data files in
 * data/P or, failing that, its nearest parent folder holding the file (so data/websocket/video
 * serves every device's video path): on opening, the frame in "open.json" (sent as a text frame)
 * or "open.bin" (its bytes as a binary frame); for each text message that is a JSON object, the
 * frame in NAME.json or NAME.bin, where NAME is the message's "command", "cmd", "type", "action"
 * or "method" - and with no such file the message is sent back as it came (an echo). Pings get
 * pongs, a close is answered with a close. Every message the app sends is recorded in the
 * stand-in's requests: method "WS" with the text, or "WS-BINARY" with the bytes in Base64, the
 * path, the query, the handshake's Bearer token and NAME as the api name.
 */
final class WebSocketStub {

    private static final String[] NAME_KEYS = {"command", "cmd", "type", "action", "method"};
    private static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    private final SchoolServerStub stub;
    private final File dataDir;
    private final int httpPort;
    private final List<Socket> open = new ArrayList<>();
    private ServerSocket listener;

    WebSocketStub(SchoolServerStub stub, File dataDir, int httpPort) {
        this.stub = stub;
        this.dataDir = dataDir;
        this.httpPort = httpPort;
    }

    /** Listens on 127.0.0.1:port (0 for a free one) and returns the port. */
    int start(int port) throws IOException {
        listener = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        thread("stub-accept", () -> {
            while (!listener.isClosed()) {
                try {
                    Socket socket = listener.accept();
                    keep(socket);
                    thread("stub-connection", () -> serve(socket));
                } catch (IOException closed) {
                    return;
                }
            }
        });
        return listener.getLocalPort();
    }

    /** Stops listening and drops every open connection, as a lost server would. */
    void stop() {
        List<Socket> sockets;
        synchronized (open) {
            sockets = new ArrayList<>(open);
            open.clear();
        }
        quietly(listener);
        for (Socket socket : sockets) {
            quietly(socket);
        }
    }

    private void serve(Socket client) {
        try {
            InputStream in = client.getInputStream();
            byte[] head = readHead(in);
            if (head.length == 0) {
                return;
            }
            String text = new String(head, StandardCharsets.ISO_8859_1);
            String key = header(text, "Sec-WebSocket-Key");
            if (key != null && "websocket".equalsIgnoreCase(header(text, "Upgrade"))) {
                talk(client, in, text, key);
            } else {
                relay(client, in, head);
            }
        } catch (IOException | RuntimeException e) {
            // the peer went away: nothing to answer
        } finally {
            forget(client);
        }
    }

    /** Passes the connection through to the HTTP server, both ways. */
    private void relay(Socket client, InputStream in, byte[] head) throws IOException {
        Socket http = new Socket(InetAddress.getByName("127.0.0.1"), httpPort);
        keep(http);
        try {
            thread("stub-relay", () -> {
                try {
                    copy(http.getInputStream(), client.getOutputStream());
                } catch (IOException ignored) {
                    // either side closed
                } finally {
                    quietly(client);
                }
            });
            OutputStream out = http.getOutputStream();
            out.write(head);
            out.flush();
            copy(in, out);
        } finally {
            forget(http);
        }
    }

    private void talk(Socket client, InputStream in, String head, String key) throws IOException {
        String target = head.substring(head.indexOf(' ') + 1, head.indexOf(' ', head.indexOf(' ') + 1));
        String path = target.replaceFirst("\\?.*", "").replaceAll("^/+|/+$", "");
        String query = target.contains("?") ? target.substring(target.indexOf('?') + 1) : null;
        String auth = header(head, "Authorization");
        String token = auth == null ? null : auth.replaceFirst("^Bearer ", "");
        OutputStream out = client.getOutputStream();
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Accept: " + accept(key) + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        answer(out, path, "open");

        ByteArrayOutputStream message = new ByteArrayOutputStream();
        int messageType = 0;
        while (true) {
            int b0 = in.read();
            int b1 = in.read();
            if (b0 < 0 || b1 < 0) {
                return;
            }
            int opcode = b0 & 0x0f;
            long length = b1 & 0x7f;
            if (length == 126) {
                byte[] two = readFully(in, 2);
                length = (two[0] & 0xff) << 8 | (two[1] & 0xff);
            } else if (length == 127) {
                length = 0;
                for (byte b : readFully(in, 8)) {
                    length = length << 8 | (b & 0xff);
                }
            }
            byte[] mask = (b1 & 0x80) != 0 ? readFully(in, 4) : null;
            byte[] payload = readFully(in, (int) length);
            for (int i = 0; mask != null && i < payload.length; i++) {
                payload[i] ^= mask[i % 4];
            }
            if (opcode == 8) {
                send(out, 8, payload);
                return;
            } else if (opcode == 9) {
                send(out, 10, payload);
            } else if (opcode == 1 || opcode == 2 || opcode == 0) {
                messageType = opcode == 0 ? messageType : opcode;
                message.write(payload);
                if ((b0 & 0x80) != 0) {
                    received(out, path, query, token, messageType, message.toByteArray());
                    message.reset();
                }
            }
        }
    }

    private void received(OutputStream out, String path, String query, String token, int type, byte[] data)
            throws IOException {
        if (type == 2) {
            stub.record(new SchoolServerStub.Request("WS-BINARY", path, query,
                    Base64.getEncoder().encodeToString(data), token, null));
            return;
        }
        String text = new String(data, StandardCharsets.UTF_8);
        String name = nameOf(text);
        stub.record(new SchoolServerStub.Request("WS", path, query, text, token, name));
        if (name == null || !answer(out, path, name)) {
            send(out, 1, data);
        }
    }

    /** Sends data file NAME.json (text) or NAME.bin (binary) for path; false when there is none. */
    private boolean answer(OutputStream out, String path, String name) throws IOException {
        for (String folder = path; !folder.isEmpty(); folder = folder.contains("/")
                ? folder.substring(0, folder.lastIndexOf('/')) : "") {
            File json = new File(dataDir, folder + "/" + name + ".json");
            File bin = new File(dataDir, folder + "/" + name + ".bin");
            if (json.isFile()) {
                send(out, 1, new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8).trim()
                        .getBytes(StandardCharsets.UTF_8));
                return true;
            }
            if (bin.isFile()) {
                send(out, 2, Files.readAllBytes(bin.toPath()));
                return true;
            }
        }
        return false;
    }

    private static String nameOf(String text) {
        try {
            JSONObject message = new JSONObject(text);
            for (String key : NAME_KEYS) {
                String name = message.optString(key, "");
                if (!name.isEmpty() && name.matches("[A-Za-z0-9_.-]+")) {
                    return name;
                }
            }
        } catch (Exception notJson) {
            // a plain text message has no name
        }
        return null;
    }

    private static void send(OutputStream out, int opcode, byte[] payload) throws IOException {
        synchronized (out) {
            out.write(0x80 | opcode);
            if (payload.length < 126) {
                out.write(payload.length);
            } else if (payload.length < 65536) {
                out.write(126);
                out.write(payload.length >> 8);
                out.write(payload.length & 0xff);
            } else {
                out.write(127);
                for (int shift = 56; shift >= 0; shift -= 8) {
                    out.write((int) ((long) payload.length >> shift) & 0xff);
                }
            }
            out.write(payload);
            out.flush();
        }
    }

    private static String accept(String key) {
        try {
            byte[] sha1 = MessageDigest.getInstance("SHA-1").digest((key.trim() + GUID).getBytes(StandardCharsets.ISO_8859_1));
            return Base64.getEncoder().encodeToString(sha1);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String header(String head, String name) {
        for (String line : head.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().toLowerCase(Locale.ROOT).equals(name.toLowerCase(Locale.ROOT))) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    /** The request line and headers, up to and with the blank line. */
    private static byte[] readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int matched = 0;
        for (int b; matched < 4 && (b = in.read()) >= 0; ) {
            head.write(b);
            matched = (b == '\r' && matched % 2 == 0) || (b == '\n' && matched % 2 == 1) ? matched + 1 : (b == '\r' ? 1 : 0);
        }
        return head.toByteArray();
    }

    private static byte[] readFully(InputStream in, int length) throws IOException {
        byte[] data = new byte[length];
        for (int read = 0; read < length; ) {
            int n = in.read(data, read, length - read);
            if (n < 0) {
                throw new IOException("connection closed");
            }
            read += n;
        }
        return data;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) >= 0; ) {
            out.write(buffer, 0, n);
            out.flush();
        }
    }

    private void keep(Socket socket) {
        synchronized (open) {
            open.add(socket);
        }
    }

    private void forget(Socket socket) {
        synchronized (open) {
            open.remove(socket);
        }
        quietly(socket);
    }

    private static void thread(String name, Runnable task) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }

    private static void quietly(java.io.Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ignored) {
            // already closed
        }
    }
}
