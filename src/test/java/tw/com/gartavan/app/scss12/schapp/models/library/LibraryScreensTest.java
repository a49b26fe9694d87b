package tw.com.gartavan.app.scss12.schapp.models.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import account.AccountManager;
import network.SchoolServerRule;
import server.SchoolServerStub;
import tw.com.ischool.ntpc.R;

/** The library screens: the suitability levels, the collection search. */
@RunWith(RobolectricTestRunner.class)
public class LibraryScreensTest {

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    @Before
    public void signIn() throws Exception {
        AccountManager.getInstance().setUser(new JSONObject().put("usertype", "sch").put("idno", "A123456789")
                .put("name", "陳老師").put("schname", "新北市示範國小").put("schno", "014601")
                .put("target_url", "https://demo-es.ntpc.example/").put("access_token", "token-lib")
                .put("classes", new JSONArray()));
    }

    private SchoolServerStub.Request find(String pathEnd) {
        for (SchoolServerStub.Request r : server.requests()) if (r.path.endsWith(pathEnd)) return r;
        return null;
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    @Test
    public void levelsShowTheirCountsAndALevelOpensItsList() throws Exception {
        LibSrActivity sr = Robolectric.buildActivity(LibSrActivity.class, new Intent()).setup().get();
        SchoolServerRule.awaitMain(() -> find("book_sr/select") != null);
        SchoolServerRule.awaitMain(() -> ((ViewGroup) sr.findViewById(R.id.linear_grade)).getChildCount() == 3);
        String shown = texts(sr.getWindow().getDecorView());
        assertTrue(shown, shown.contains("低年級") && shown.contains("120") && shown.contains("520") && shown.contains("247"));
        assertEquals("book_sr", new JSONObject(find("book_sr/select").body).getString("method"));

        ((ViewGroup) sr.findViewById(R.id.linear_grade)).getChildAt(1).findViewById(R.id.layout).performClick();
        Intent next = shadowOf(sr).getNextStartedActivity();
        assertEquals(LibSrListActivity.class.getName(), next.getComponent().getClassName());
        LibSrListActivity list = Robolectric.buildActivity(LibSrListActivity.class, next).setup().get();
        assertEquals("共85本", ((TextView) list.findViewById(R.id.tv_count)).getText().toString());
    }

    @Test
    public void aBlankKeywordSendsNothing() throws Exception {
        LibCollectionSearchActivity search = Robolectric.buildActivity(LibCollectionSearchActivity.class, new Intent()).setup().get();
        ((EditText) search.findViewById(R.id.et_search)).setText("   ");
        // Past the rapid-click window of an earlier click.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        search.findViewById(R.id.img_search).performClick();
        settle();
        assertNull(find("app_path/select"));
        assertEquals(View.GONE, search.findViewById(R.id.linear_search_result).getVisibility());
    }
}
