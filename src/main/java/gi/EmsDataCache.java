package gi;

import org.json.JSONArray;

import java.util.HashMap;

/**
 * The control groups (rows of getEmsGroup) that the campus energy (EMS) main screen loaded, which
 * the group screen lists. The air conditioners and the groups' names that the main screen also
 * hands over are not kept.
 */
public class EmsDataCache {

    private static EmsDataCache instance;

    private JSONArray groups = new JSONArray();

    public static synchronized EmsDataCache getInstance() {
        if (instance == null) {
            instance = new EmsDataCache();
        }
        return instance;
    }

    public void setConditioners(JSONArray conditioners) { }

    public JSONArray getGroups() { return groups; }
    public void setGroups(JSONArray groups) { this.groups = groups; }

    public void setGroupNameMap(HashMap<String, String> groupNameMap) { }
}
