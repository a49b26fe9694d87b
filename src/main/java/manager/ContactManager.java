package manager;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import account.AccountManager;
import model.ContactInfo;
import model.UserProfile;

/** The people at the signed-in account's school (its profile's "contacts"), found by idno or user id. */
public class ContactManager {

    private static final ContactManager INSTANCE = new ContactManager();

    public static ContactManager getInstance(Context context) { return INSTANCE; }

    /** The contact whose idno or userid this is, or null. */
    public ContactInfo findContact(String id) {
        UserProfile user = AccountManager.getInstance().getUserProfile();
        JSONArray contacts = user == null ? new JSONArray() : user.getList("contacts");
        for (int i = 0; id != null && !id.isEmpty() && i < contacts.length(); i++) {
            JSONObject contact = contacts.optJSONObject(i);
            if (contact != null && (id.equals(contact.optString("idno")) || id.equals(contact.optString("userid")))) {
                return new ContactInfo(contact);
            }
        }
        return null;
    }

    public ContactInfo findById(String id) { return findContact(id); }
    public ContactInfo findUser(String id) { return findContact(id); }
}
