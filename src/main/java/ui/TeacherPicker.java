package ui;

import android.content.Context;

import android.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import account.AccountManager;
import model.UserProfile;

/**
 * Picks teachers of the signed-in account's school (its profile's "teachers": teaid, teaname,
 * posid, posname) in a multiple-choice dialog. The chosen ones go to the listener as JSONObjects
 * with "teaid", "teaName" and "posName"; the ones set as selected start checked.
 */
public class TeacherPicker {

    public interface OnSelectedListener {
        void onSelected(List teachers);
    }

    private final Context context;
    private final OnSelectedListener listener;
    private List selected = new ArrayList();

    public TeacherPicker(Context context, OnSelectedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public TeacherPicker setSelected(List teachers) {
        selected = teachers == null ? new ArrayList() : teachers;
        return this;
    }

    public void show() {
        UserProfile user = AccountManager.getInstance().getUserProfile();
        JSONArray teachers = user == null ? new JSONArray() : user.getList("teachers");
        String[] names = new String[teachers.length()];
        boolean[] checked = new boolean[teachers.length()];
        for (int i = 0; i < teachers.length(); i++) {
            JSONObject teacher = teachers.optJSONObject(i);
            names[i] = String.format("%s %s", teacher.optString("posname"), teacher.optString("teaname"));
            for (Object chosen : selected) {
                if (((JSONObject) chosen).optString("teaid").equals(teacher.optString("teaid"))) {
                    checked[i] = true;
                }
            }
        }
        new AlertDialog.Builder(context)
                .setTitle("選擇老師")
                .setMultiChoiceItems(names, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                .setNegativeButton("取消", null)
                .setPositiveButton("確定", (dialog, which) -> {
                    List chosen = new ArrayList();
                    for (int i = 0; i < teachers.length(); i++) {
                        if (checked[i]) {
                            chosen.add(picked(teachers.optJSONObject(i)));
                        }
                    }
                    listener.onSelected(chosen);
                })
                .show();
    }

    private static JSONObject picked(JSONObject teacher) {
        JSONObject json = new JSONObject();
        try {
            json.put("teaid", teacher.optString("teaid"));
            json.put("teaName", teacher.optString("teaname"));
            json.put("posName", teacher.optString("posname"));
        } catch (JSONException e) {
            // keys are never null here
        }
        return json;
    }
}
