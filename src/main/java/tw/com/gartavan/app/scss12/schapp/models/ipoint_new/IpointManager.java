package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import org.json.JSONObject;

import java.util.Map;

/** The giving screen's name for RoleHelper's activity and point tables. */
public class IpointManager {

    public static final Map<String, String> intervalNames = RoleHelper.intervalNames;
    public static final Map<String, String> limitNames = RoleHelper.limitNames;

    public static JSONObject getActivityData() { return RoleHelper.getActivityData(); }

    public static Map<String, JSONObject> getTypeMap() { return RoleHelper.getReasonTypes(); }

    public static String getTypeColor(String typeId) { return RoleHelper.getReasonColor(typeId); }
}
