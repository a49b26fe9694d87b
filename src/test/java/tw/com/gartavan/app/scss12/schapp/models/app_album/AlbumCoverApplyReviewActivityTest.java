package tw.com.gartavan.app.scss12.schapp.models.app_album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tw.com.gartavan.app.scss12.schapp.models.app_album.AlbumTests.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import network.SchoolServerRule;
import tw.com.ischool.ntpc.R;

/** The cover applications to review, as the album screen's notice opens it (no extras). */
@RunWith(RobolectricTestRunner.class)
public class AlbumCoverApplyReviewActivityTest {

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    @Test
    public void listsTheApplicationsAndAgreesToOne() throws Exception {
        signIn("sch", "4");
        AlbumCoverApplyReviewActivity activity = Robolectric.buildActivity(AlbumCoverApplyReviewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AlbumCoverApplyReviewActivity.class)).setup().get();
        RecyclerView applications = activity.findViewById(R.id.applyRecyclerView);
        await(() -> count(applications) == 2);

        assertTrue(texts(activity).contains("肖像權遮蔽申請"));
        assertTrue(query(sent(server, "album003/r/table1").get(0)).contains("statusTab=1"));
        assertEquals(List.of("113學年度運動會", "大隊接力", "113-10-16 家長王大同王小明提出\n理由 孩子不希望照片公開", "不同意", "同意"),
                texts(row(applications, 0)));
        assertEquals("尚無標題", texts(row(applications, 1)).get(1));

        tap(row(applications, 0).findViewById(R.id.agreeBtn));
        AlertDialog question = dialog();
        assertEquals("確定同意該相片申請？", message(question));
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> sent(server, "album003/r/table1").size() == 2);
        assertEquals("AP01", new JSONObject(sent(server, "album003/u/table1_body8_agree").get(0).body).getString("uuid"));
        assertTrue(sent(server, "album003/u/table1_body8_disagree").isEmpty());
    }

    @Test
    public void answeringNoSendsNothing() throws Exception {
        signIn("sch", "4");
        AlbumCoverApplyReviewActivity activity = Robolectric.buildActivity(AlbumCoverApplyReviewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AlbumCoverApplyReviewActivity.class)).setup().get();
        RecyclerView applications = activity.findViewById(R.id.applyRecyclerView);
        await(() -> count(applications) == 2);

        tap(row(applications, 1).findViewById(R.id.disagreeBtn));
        assertEquals("確定不同意該相片申請？", message(dialog()));
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertTrue(sent(server, "album003/u/table1_body8_disagree").isEmpty());
        assertEquals(1, sent(server, "album003/r/table1").size());
    }
}
