package tw.com.gartavan.app.scss12.schapp.models.absent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import account.AccountManager;

/** The signed-in accounts of the roll call tests: a class teacher, a parent, a student. */
public final class AbsentTestUsers {

    private AbsentTestUsers() {
    }

    static JSONObject student(String stdid, String name, String year, String clsno, String seatno, String stdno) throws JSONException {
        return new JSONObject().put("stdid", stdid).put("name", name).put("sex", "1").put("year", year)
                .put("clsno", clsno).put("seatno", seatno).put("stdno", stdno);
    }

    static JSONObject base(String usertype) throws JSONException {
        return new JSONObject().put("usertype", usertype).put("idno", "A123456789").put("name", "陳老師")
                .put("posname", "導師").put("schname", "新北市示範國小").put("schno", "014601")
                .put("seyear", "113").put("sesem", "1").put("teaid", "T0001")
                .put("target_url", "https://demo-es.ntpc.example/").put("access_token", "token-absent")
                .put("password", "81dc9bdb52d04dc20036dbd8313ed055")   // "1234"
                .put("classes", new JSONArray()
                        .put(new JSONObject().put("clsno", "305").put("clsname", "三年五班").put("grade", "3").put("teaname", "陳老師"))
                        .put(new JSONObject().put("clsno", "201").put("clsname", "二年一班").put("grade", "2").put("teaname", "李老師")))
                .put("students", new JSONArray()
                        .put(student("1130001", "王小明", "3", "05", "12", "113001"))
                        .put(student("1130003", "林小美", "3", "05", "13", "113002")))
                .put("sections", new JSONArray()
                        .put(new JSONObject().put("code", 1).put("name", "第一節"))
                        .put(new JSONObject().put("code", 2).put("name", "第二節")));
    }

    /** A class teacher of 305 whose roll call module has rollcallType "3" and the given permissions. */
    public static void signInTeacher(String... permissions) throws JSONException {
        JSONArray perms = new JSONArray();
        for (String p : permissions) perms.put(p);
        AccountManager.getInstance().setUser(base("sch").put("clsno", "305").put("clsname", "三年五班")
                .put("pro_classid", "305").put("permissions", perms)
                .put("modules", new JSONArray().put(new JSONObject().put("prog_name_en", "web-absent")
                        .put("prog_name", "學生出缺席").put("value", "3"))));
    }

    public static void signInParent() throws JSONException {
        AccountManager.getInstance().setUser(base("par").put("name", "王大明"));
    }

    public static void signInStudent() throws JSONException {
        AccountManager.getInstance().setUser(base("std").put("name", "王小明").put("stdid", "1130001"));
    }
}
