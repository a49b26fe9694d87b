package app;

import android.content.Context;

import model.ChatManager;

/** Hands the chat, leave and staff screens the signed-in user (a ChatManager). */
public class AppContext {

    private static final AppContext INSTANCE = new AppContext();

    public static AppContext getInstance() { return INSTANCE; }
    public static AppContext getInstance(Context context) { return INSTANCE; }
    public static AppContext get() { return INSTANCE; }
    public static AppContext get(Context context) { return INSTANCE; }
    public static AppContext from(Context context) { return INSTANCE; }
    public static AppContext with(Context context) { return INSTANCE; }

    /** The signed-in user, as it is now. */
    public ChatManager getChatManager() {
        return ChatManager.ofSignedIn();
    }
}
