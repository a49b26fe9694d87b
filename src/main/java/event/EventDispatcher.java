package event;

/** An event's receiver (the chat room's adapter refresh, see app_chat.ChatRoomExitListener). */
public final class EventDispatcher {

    public interface Listener {
        void onEvent();
    }

    private EventDispatcher() {
    }
}
