/*
 * Bridges an EventDispatcher event to a refresh of the given chat room activity's adapter,
 * obtained through its static accessor.
 */
package tw.com.gartavan.app.scss12.schapp.models.hmbook.app_chat;

import event.EventDispatcher;

// Refreshes the room's chat adapter when notified.
class ChatRoomExitListener implements EventDispatcher.Listener {
    final AppChatRoomActivity roomActivity;

    ChatRoomExitListener(AppChatRoomActivity roomActivity) {
        this.roomActivity = roomActivity;
    }

    @Override
    public void onEvent() {
        AppChatRoomActivity.getChatAdapter(roomActivity).refresh();
    }
}
