package tw.com.gartavan.app.scss12.schapp.models.hmbook.app_chat;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

import app.AppContext;

/**
 * The open chat room's members, shared by the chat screens: the room loads them (setMembers from
 * the "getMemberList" rows: parid, parname, role, uuid, join_time, last_read_uuid), the other
 * screens look names and member records up by the member's user id (parid) or uuid.
 */
public final class ChatHelper {

    /** The chat screens' title. */
    public static String title = "親師交流";

    /** The open room's name (class and student), the message search's title. */
    public static String roomName = "";

    private static final Map<Integer, JSONObject> members = new LinkedHashMap<>();

    private ChatHelper() {
    }

    /** Keeps the room's members, each with its displayName (a teacher's name + 老師). */
    public static synchronized void setMembers(JSONArray rows, JSONObject chatRoomData) {
        members.clear();
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null) {
                continue;
            }
            try {
                String name = row.optString("parname");
                row.put("displayName", "sch".equals(row.optString("role")) ? name + "老師" : name);
            } catch (Exception e) {
                e.printStackTrace();
            }
            members.put(row.optInt("parid"), row);
        }
        roomName = String.format("%s %s", chatRoomData.optString("classname"), chatRoomData.optString("stdname")).trim();
    }

    /** The member with this user id; an empty object when none. */
    public static synchronized JSONObject getMemberById(int parid) {
        JSONObject member = members.get(parid);
        return member == null ? new JSONObject() : member;
    }

    public static JSONObject getMemberInfo(int parid) {
        return getMemberById(parid);
    }

    /** The member with this member uuid; an empty object when none. */
    public static synchronized JSONObject getMemberByUuid(String uuid) {
        for (JSONObject member : members.values()) {
            if (member.optString("uuid").equals(uuid)) {
                return member;
            }
        }
        return new JSONObject();
    }

    public static synchronized void updateMember(int parid, JSONObject member) {
        members.put(parid, member);
    }

    /** The member's display name; "" for one who is not in the room. */
    public static String getDisplayName(int parid) {
        return getMemberById(parid).optString("displayName");
    }

    public static String getSenderName(int parid) {
        return getDisplayName(parid);
    }

    /** A class's room list opens for school staff (role "sch"). */
    public static boolean canOpenRoomList() {
        return "sch".equals(AppContext.getInstance().getChatManager().getRole());
    }
}
