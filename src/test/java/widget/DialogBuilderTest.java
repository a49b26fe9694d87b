package widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DialogBuilderTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void itemsAreListedByTheNamedKey() throws Exception {
        JSONArray teachers = new JSONArray()
                .put(new JSONObject().put("teaid", "T1").put("teaname", "王老師"))
                .put(new JSONObject().put("teaid", "T2").put("teaname", "林老師"));
        JSONObject[] picked = new JSONObject[1];
        AlertDialog dialog = DialogBuilder.with(activity).setTitle("選擇人員")
                .setItems(teachers, "teaname", (d, which, item) -> picked[0] = item).showList();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("林老師", dialog.getListView().getAdapter().getItem(1).toString());
        dialog.getListView().performItemClick(null, 1, 1);
        assertEquals("T2", picked[0].optString("teaid"));
    }

    @Test
    public void eachTextCallsTheListenerAtItsIndexWithTheTappedRow() {
        View[] camera = new View[1];
        View[] gallery = new View[1];
        AlertDialog dialog = DialogBuilder.create(activity)
                .setItems(new String[]{"相機拍照", "從相簿選取"}, new View.OnClickListener[]{v -> camera[0] = v, v -> gallery[0] = v})
                .show();
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = dialog.getListView();
        list.performItemClick(list.getChildAt(1), 1, 1);

        assertNotNull(gallery[0]);
        assertNull(camera[0]);
    }
}
