package wf;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

import account.AccountManager;
import model.UserProfile;
import xj.SectionItem;

/** The lesson periods of the signed-in account's school, as its profile lists them under "sections". */
public class SectionRepository {

    private static final SectionRepository INSTANCE = new SectionRepository();

    public static SectionRepository getInstance() { return INSTANCE; }

    /** The periods in the order the server listed them; none when the profile has no list. */
    public List<SectionItem> getSections() {
        List<SectionItem> sections = new ArrayList<>();
        UserProfile user = AccountManager.getInstance().getUserProfile();
        JSONArray list = user == null ? new JSONArray() : user.getList("sections");
        for (int i = 0; i < list.length(); i++) {
            if (list.optJSONObject(i) != null) {
                sections.add(new SectionItem(list.optJSONObject(i)));
            }
        }
        return sections;
    }
}
