package badge;

import android.content.Context;

/**
 * The unread-message count shown on the app's icon, kept in preferences; sign-out clears it.
 */
public class MessageBadge {

    private final Context context;

    public MessageBadge(Context context) {
        this.context = context.getApplicationContext();
    }

    public void clear() {
        context.getSharedPreferences("message_badge", Context.MODE_PRIVATE).edit().remove("count").apply();
    }
}
