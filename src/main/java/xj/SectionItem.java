package xj;

import org.json.JSONObject;

/** One lesson period of the school's day: its number ("code", 1 for the first lesson) and name. */
public class SectionItem {

    private final JSONObject json;

    public SectionItem(JSONObject json) {
        this.json = json;
    }

    public int getCode() { return json.optInt("code"); }

    public String getName() { return json.optString("name"); }
}
