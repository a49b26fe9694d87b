package tw.com.gartavan.app.scss12.schapp.models.app_smart_gate.model.Entity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** What the gate's display shows (get_setting's "marquee": uuid, text; "photo_list": PhotoEntity rows). */
public class GateConfigEntity {

    /** The display's marquee text. */
    public static class MarqueeItem {
        private final String uuid;
        private final String text;

        MarqueeItem(JSONObject json) {
            uuid = json.optString("uuid");
            text = json.optString("text");
        }

        public String getUuid() { return uuid; }
        public String getText() { return text; }
    }

    private final MarqueeItem marqueeItem;
    private final List<PhotoEntity> photoList = new ArrayList<>();

    public GateConfigEntity(JSONObject json) {
        JSONObject marquee = json.optJSONObject("marquee");
        marqueeItem = marquee == null ? null : new MarqueeItem(marquee);
        JSONArray photos = json.optJSONArray("photo_list");
        for (int i = 0; photos != null && i < photos.length(); i++) {
            photoList.add(new PhotoEntity(photos.optJSONObject(i)));
        }
    }

    public MarqueeItem getMarqueeItem() { return marqueeItem; }
    public List<PhotoEntity> getPhotoList() { return photoList; }
}
