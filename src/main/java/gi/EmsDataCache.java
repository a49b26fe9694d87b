package gi;

import org.json.JSONArray;

import java.util.HashMap;

/**
 * What the campus energy (EMS) main screen loaded, kept for the screens it opens: the air
 * conditioners (rows of getConditioner), the control groups (rows of getEmsGroup) and the groups'
 * names by uuid.
 */
public class EmsDataCache {

    private static EmsDataCache instance;

    private JSONArray conditioners = new JSONArray();
    private JSONArray groups = new JSONArray();
    private HashMap<String, String> groupNameMap = new HashMap<>();

    public static synchronized EmsDataCache getInstance() {
        if (instance == null) {
            instance = new EmsDataCache();
        }
        return instance;
    }

    public void setConditioners(JSONArray conditioners) { this.conditioners = conditioners; }

    public JSONArray getGroups() { return groups; }
    public void setGroups(JSONArray groups) { this.groups = groups; }

    public void setGroupNameMap(HashMap<String, String> groupNameMap) { this.groupNameMap = groupNameMap; }
}
