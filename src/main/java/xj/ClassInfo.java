package xj;

import org.json.JSONObject;

import model.AbsentPresenter;

/** A class (see AbsentPresenter) as the class pickers read it, with its grade. */
public class ClassInfo extends AbsentPresenter {

    public ClassInfo(JSONObject json) {
        super(json);
    }

    /** The grade, e.g. "3". */
    public String getClassLevel() { return getJson().optString("grade"); }
}
