package data;

import android.content.Context;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

import account.AccountManager;
import model.ModuleInfo;
import model.UserProfile;

/**
 * The signed-in account's modules, as its profile lists them under "modules" (see ModuleInfo),
 * looked up by key (prog_name_en). A module the account lacks reads as "".
 */
public class ModuleManager {

    private static final ModuleManager INSTANCE = new ModuleManager();

    public static ModuleManager getInstance() { return INSTANCE; }
    public static ModuleManager getInstance(Context context) { return INSTANCE; }

    private static UserProfile user() {
        return AccountManager.getInstance().getUserProfile();
    }

    /** The modules whose key this is (one, or none when the account lacks it). */
    public List<ModuleInfo> findByModule(String key) {
        List<ModuleInfo> found = new ArrayList<>();
        JSONArray modules = user() == null ? new JSONArray() : user().getList("modules");
        for (int i = 0; i < modules.length(); i++) {
            if (modules.optJSONObject(i) != null && modules.optJSONObject(i).optString("prog_name_en").equals(key)) {
                found.add(new ModuleInfo(modules.optJSONObject(i)));
            }
        }
        return found;
    }

    /** The module with this key, or null. */
    public ModuleInfo getModule(String key) {
        List<ModuleInfo> found = findByModule(key);
        return found.isEmpty() ? null : found.get(0);
    }

    private String field(String key, String field) {
        ModuleInfo module = getModule(key);
        return module == null ? "" : module.getJson().optString(field);
    }

    public String getValue(String key) { return field(key, "value"); }
    public String getModuleValue(String key) { return getValue(key); }
    public String getModuleUrl(String key) { return field(key, "url"); }
    public String getProgType(String key) { return field(key, "prog_type"); }
    public String getPermission(String key) { return field(key, "permission"); }

    /** The keys of the modules the account (idno at school schno) has; none for another account. */
    public JSONArray getAuths(String idno, String schno) {
        JSONArray keys = new JSONArray();
        UserProfile user = user();
        if (user != null && user.getIdno().equals(idno) && user.getSchoolNo().equals(schno)) {
            JSONArray modules = user.getList("modules");
            for (int i = 0; i < modules.length(); i++) {
                if (modules.optJSONObject(i) != null) {
                    keys.put(modules.optJSONObject(i).optString("prog_name_en"));
                }
            }
        }
        return keys;
    }
}
