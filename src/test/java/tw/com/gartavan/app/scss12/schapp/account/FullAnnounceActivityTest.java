package tw.com.gartavan.app.scss12.schapp.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import tw.com.ischool.ntpc.R;

@RunWith(RobolectricTestRunner.class)
public class FullAnnounceActivityTest {

    private static Activity show(boolean blocked) throws Exception {
        JSONArray announcements = new JSONArray()
                .put(new JSONObject().put("id", 3).put("title", "系統維護公告").put("content", "本週六停機").put("sdate", "20240901"))
                .put(new JSONObject().put("id", 4).put("title", "新功能上線").put("content", "新增電子聯絡簿").put("sdate", "20240902"));
        return Robolectric.buildActivity(FullAnnounceActivity.class, new Intent()
                .putExtra("showData", announcements.toString()).putExtra("blocked", blocked)).setup().get();
    }

    private static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.titleText)).getText().toString();
    }

    @Test
    public void eachAnnouncementIsShownOnceInTurn() throws Exception {
        Activity activity = show(false);
        assertEquals("系統維護公告", title(activity));

        activity.findViewById(R.id.confirmBtn).performClick();
        assertEquals("新功能上線", title(activity));
        activity.findViewById(R.id.confirmBtn).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("3,4,", PreferenceManager.getDefaultSharedPreferences(activity).getString("AnnounceActivityCheckId", ""));
    }

    @Test
    public void whileTheServerIsDownTheAnnouncementStays() throws Exception {
        Activity activity = show(true);
        activity.findViewById(R.id.confirmBtn).performClick();
        activity.findViewById(R.id.confirmBtn).performClick();

        assertFalse(activity.isFinishing());
        assertEquals("主機目前維護中", ShadowToast.getTextOfLatestToast());
    }
}
