package model;

import org.json.JSONObject;

import account.AccountManager;

/**
 * The signed-in user as the chat, leave and staff screens see them (from AppContext): the
 * profile's ids, name, type and school, see UserProfile for the keys.
 */
public class ChatManager {

    private final UserProfile user;

    public ChatManager(UserProfile user) {
        this.user = user == null ? new UserProfile(new JSONObject()) : user;
    }

    /** The signed-in user's (an empty profile when nobody is signed in). */
    public static ChatManager ofSignedIn() {
        return new ChatManager(AccountManager.getInstance().getUserProfile());
    }

    public String getUserId() { return user.getUserId(); }
    public String getId() { return getUserId(); }
    public String getMemberId() { return getUserId(); }
    public String getUserName() { return user.getName(); }
    public String getUserType() { return user.getUserType(); }
    public String getRole() { return getUserType(); }
    public String getSchoolNo() { return user.getSchoolNo(); }
    public String getSchoolCode() { return getSchoolNo(); }
    public String getSchoolId() { return getSchoolNo(); }
    public String getTeacherId() { return user.getTeacherId(); }
}
