package protocol;

import org.json.JSONObject;

/**
 * The chat room's socket messages. The app sends {"command": NAME, "data": {...}} (buildRequest);
 * the server pushes {"command": NAME, "result": {...}} for a command's result (a new message, a
 * read receipt, a recall, a new member, the AI check), or {"command": NAME, "error": "..."} when a
 * command failed. Each pushed frame goes to the listener (handleMessage).
 */
public class ChatProtocol {

    public interface Listener {
        void onCommandResult(String command, JSONObject result);

        void onCommandError(String command, String errorMessage);
    }

    private final Listener listener;

    public ChatProtocol(Listener listener) {
        this.listener = listener;
    }

    /** A close code after which reconnecting is useless: the server's own codes 4000-4999 (e.g. a bad ticket). */
    public static boolean isFatalCloseCode(int code) {
        return code >= 4000 && code < 5000;
    }

    public JSONObject buildRequest(String command, JSONObject payload) {
        JSONObject request = new JSONObject();
        try {
            request.put("command", command);
            request.put("data", payload == null ? new JSONObject() : payload);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return request;
    }

    /** Hands one pushed frame to the listener; a frame that is no JSON object or names no command is dropped. */
    public void handleMessage(String text) {
        JSONObject frame;
        try {
            frame = new JSONObject(text);
        } catch (Exception e) {
            return;
        }
        String command = frame.optString("command");
        if (command.isEmpty()) {
            return;
        }
        if (frame.has("error")) {
            listener.onCommandError(command, frame.optString("error"));
            return;
        }
        JSONObject result = frame.has("result") ? frame.optJSONObject("result") : frame.optJSONObject("data");
        listener.onCommandResult(command, result == null ? new JSONObject() : result);
    }
}
