package tw.com.gartavan.app.scss12.schapp.models.photomgt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import account.AccountManager;
import network.SchoolServerRule;
import server.SchoolServerStub;
import tw.com.ischool.ntpc.R;

/**
 * One photo of the photo management (PhotoDetailActivity, "id" and the list's "idarray"): its
 * details, tags and visibility from the school-server stand-in, reporting it, and its edit screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoDetailTest {

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    private PhotoDetailActivity open(String usertype) throws Exception {
        AccountManager.getInstance().setUser(new JSONObject().put("usertype", usertype).put("idno", "T123456789")
                .put("name", "陳老師").put("posname", "導師").put("target_url", "https://school.example/")
                .put("access_token", "token-photo"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoDetailActivity.class)
                .putExtra("id", 31).putExtra("idarray", new int[]{30, 31, 32});
        PhotoDetailActivity activity = Robolectric.buildActivity(PhotoDetailActivity.class, intent).setup().get();
        SchoolServerRule.awaitMain(() -> !((TextView) activity.findViewById(R.id.dateText)).getText().toString().isEmpty());
        return activity;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int clicks;

    /**
     * Clicks past the screens' rapid-click guard, whose last click time outlives a test: each click
     * comes over an hour, and a second more than any click before it, after the previous one.
     */
    private static void click(View view) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3600 + ++clicks));
        view.performClick();
    }

    @Test
    public void showsThePhotosMemoTagsAndWhoMaySeeIt() throws Exception {
        PhotoDetailActivity activity = open("sch");

        SchoolServerStub.Request sent = server.requests().get(0);
        assertEquals("GET", sent.method);
        assertEquals("method=getPicDetail&id=31", sent.query);
        assertEquals("運動會大隊接力", text(activity.getWindow().getDecorView(), R.id.memoText));
        ViewGroup tags = activity.findViewById(R.id.libflowLayout);
        assertEquals(5, tags.getChildCount());
        assertEquals("#", text(tags.getChildAt(0), R.id.tagText));
        assertEquals("運動會", text(tags.getChildAt(0), R.id.titleText));
        assertEquals("@", text(tags.getChildAt(2), R.id.tagText));
        assertEquals("王小明", text(tags.getChildAt(2), R.id.titleText));
        assertEquals("三年五班", text(tags.getChildAt(4), R.id.titleText));
        // two tagged people, the viewer among them: the viewer and one other
        assertEquals("陳老師和其他1人可瀏覽", text(activity.getWindow().getDecorView(), R.id.permissionText));
        assertEquals(View.GONE, activity.findViewById(R.id.reportLayout).getVisibility());
    }

    @Test
    public void aReportSendsTheReasonAndTheReporter() throws Exception {
        PhotoDetailActivity activity = open("par");
        click(activity.findViewById(R.id.reportBtn));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("檢舉人 陳老師的家長", ((TextView) dialog.findViewById(R.id.nameText)).getText().toString());
        ((EditText) dialog.findViewById(R.id.memoEdit)).setText("不當內容");

        click(dialog.findViewById(R.id.confirmBtn));
        SchoolServerRule.awaitMain(() -> server.requests().stream().anyMatch(r -> "report".equals(r.apiName)) && ShadowAlertDialog.getLatestAlertDialog() != dialog
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.memoEdit) == null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.confirmBtn) != null);

        SchoolServerStub.Request sent = server.requests().stream().filter(r -> "report".equals(r.apiName)).findFirst().get();
        assertEquals(2, server.requests().stream().filter(r -> r.apiName != null).count());
        JSONObject body = new JSONObject(sent.body);
        assertEquals("report", body.getString("method"));
        assertEquals(31, body.getInt("id"));
        assertEquals("不當內容", body.getString("re_memo"));
        assertEquals("陳老師的家長", body.getString("re_user_name"));
    }

    @Test
    public void editOpensTheEditScreenWithThePhotosExtras() throws Exception {
        PhotoDetailActivity activity = open("sch");

        click(activity.findViewById(R.id.editBtn));

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoEditActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(31, next.getIntExtra("id", 0));
        assertArrayEquals(new int[]{30, 31, 32}, next.getIntArrayExtra("idarray"));
    }
}
