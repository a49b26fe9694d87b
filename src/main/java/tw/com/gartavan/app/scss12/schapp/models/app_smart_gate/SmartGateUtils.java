package tw.com.gartavan.app.scss12.schapp.models.app_smart_gate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The smart gate's person types and application states. The person types come from the server
 * (get_setting's person_type_list: name as the lists show it, type par/visitor/work/daycare, and
 * the tag colour); setPersonTypeList keeps them for the lists' rows.
 */
public class SmartGateUtils {

    public enum PersonType { PAR, VISITOR, WORK, DAYCARE, OTHER }

    private static final String DEFAULT_COLOR = "#7E7D7F";
    private static JSONArray personTypeList = new JSONArray();

    public static void setPersonTypeList(JSONArray list) {
        personTypeList = list == null ? new JSONArray() : list;
    }

    /** The type of a row's person_type (the type's name); OTHER for a name the list lacks. */
    public static PersonType getPersonType(String name) {
        for (int i = 0; i < personTypeList.length(); i++) {
            JSONObject type = personTypeList.optJSONObject(i);
            if (type != null && type.optString("name").equals(name)) {
                switch (type.optString("type")) {
                    case "par": return PersonType.PAR;
                    case "visitor": return PersonType.VISITOR;
                    case "work": return PersonType.WORK;
                    case "daycare": return PersonType.DAYCARE;
                    default: return PersonType.OTHER;
                }
            }
        }
        return PersonType.OTHER;
    }

    /** The tag colour the list gives the type, grey when it gives none. */
    public static String getTypeColor(PersonType personType) {
        for (int i = 0; i < personTypeList.length(); i++) {
            JSONObject type = personTypeList.optJSONObject(i);
            if (type != null && type.optString("type").toUpperCase().equals(personType.name())) {
                return type.optString("color", DEFAULT_COLOR);
            }
        }
        return DEFAULT_COLOR;
    }

    /** An application's state as {text, colour}: 0 pending, 1 approved, 2 returned, 3 withdrawn, 999 expired (pending past its start). */
    public static String[] getStatus(String status) {
        switch (status) {
            case "0": return new String[]{"待審核", "#FF9130"};
            case "1": return new String[]{"已通過", "#7CB342"};
            case "2": return new String[]{"已退回", "#ED6363"};
            case "3": return new String[]{"已撤銷", "#A7A7A7"};
            case "999": return new String[]{"已逾期", "#A7A7A7"};
            default: return new String[]{"", DEFAULT_COLOR};
        }
    }
}
