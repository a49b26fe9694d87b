package data;

import android.content.Context;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

import account.AccountManager;
import model.AbsentPresenter;
import model.UserProfile;
import xj.ClassInfo;

/**
 * The classes of the signed-in account's school, as its profile lists them under "classes" (see
 * AbsentPresenter), looked up by class code: the grade and the class within it, "3" and "05"
 * giving "305".
 */
public class ClassNameLookup {

    private static final ClassNameLookup INSTANCE = new ClassNameLookup();

    public static ClassNameLookup getInstance() { return INSTANCE; }
    public static ClassNameLookup getInstance(Context context) { return INSTANCE; }
    public static ClassNameLookup of(Context context) { return INSTANCE; }

    /** All the classes, in the order the server listed them. */
    public List<ClassInfo> getAllClasses() {
        List<ClassInfo> classes = new ArrayList<>();
        UserProfile user = AccountManager.getInstance().getUserProfile();
        JSONArray list = user == null ? new JSONArray() : user.getList("classes");
        for (int i = 0; i < list.length(); i++) {
            if (list.optJSONObject(i) != null) {
                classes.add(new ClassInfo(list.optJSONObject(i)));
            }
        }
        return classes;
    }

    public List<ClassInfo> getClassList() { return getAllClasses(); }

    /** The class with this code, or null. */
    public ClassInfo getClassInfo(String code) {
        for (ClassInfo info : getAllClasses()) {
            if (info.getCode().equals(code)) {
                return info;
            }
        }
        return null;
    }

    public AbsentPresenter lookup(String code) { return getClassInfo(code); }
    public AbsentPresenter find(String code) { return getClassInfo(code); }
    public AbsentPresenter findByCode(String code) { return getClassInfo(code); }
    public AbsentPresenter findByKey(String code) { return getClassInfo(code); }

    /** The class whose code is this number (305 for "305"), or null. */
    public AbsentPresenter findClass(int code) {
        for (ClassInfo info : getAllClasses()) {
            if (info.getCode().matches("\\d+") && Integer.parseInt(info.getCode()) == code) {
                return info;
            }
        }
        return null;
    }

    /** The class's name, "" for an unknown code. */
    public String getClassName(String code) {
        AbsentPresenter info = getClassInfo(code);
        return info == null ? "" : info.getName();
    }

    public String getName(String code) { return getClassName(code); }

    /** The grades that have classes, each once, in class order. */
    public List<String> getGradeCodes() {
        List<String> grades = new ArrayList<>();
        for (ClassInfo info : getAllClasses()) {
            if (!info.getClassLevel().isEmpty() && !grades.contains(info.getClassLevel())) {
                grades.add(info.getClassLevel());
            }
        }
        return grades;
    }

    public List<String> getYearList() { return getGradeCodes(); }
}
