package dialog;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;

/**
 * The chat room's member card: this member's name and join time. The exit listener is the room's
 * way out when the member leaves the room.
 */
public class MemberDialog {

    public interface OnChatRoomExitListener {
        void onChatRoomExit();
    }

    private final Context context;
    private final JSONObject member;
    private final OnChatRoomExitListener exitListener;

    public MemberDialog(Context context, JSONObject member, OnChatRoomExitListener exitListener) {
        this.context = context;
        this.member = member == null ? new JSONObject() : member;
        this.exitListener = exitListener;
    }

    public AlertDialog show() {
        return new AlertDialog.Builder(context)
                .setTitle("聊天室成員")
                .setMessage(String.format("%s\n加入時間：%s", member.optString("displayName"), member.optString("join_time")))
                .setPositiveButton("確定", null)
                .show();
    }
}
