package tw.com.gartavan.app.scss12.schapp.models.app_lovemeal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.gartavan.app.scss12.schapp.models.app_lovemeal.LovemealTesting.*;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import network.SchoolServerRule;
import tw.com.ischool.ntpc.R;

/** The county's meal-voucher guide, opened from the "兌換說明" chooser. */
@RunWith(RobolectricTestRunner.class)
public class LovemealVideoTutorialTest {

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    @Test
    public void showsTheCountysGuideAndOpensItsLinks() throws Exception {
        signIn("sch", "014569", "4");
        LovemealVideoTutorial screen = Robolectric.buildActivity(LovemealVideoTutorial.class, new Intent()).setup().get();
        View root = screen.getWindow().getDecorView();
        GridView grid = screen.findViewById(R.id.gridView);
        SchoolServerRule.awaitMain(() -> grid.getAdapter() != null);
        settle();

        assertEquals("web-lovemeal/res/oauth_data/store/get_store_data", server.requests().get(0).path);
        assertEquals("新北市餐食券完整影音說明", text(root, R.id.tv_video_title));
        assertEquals("學生憑餐食券條碼，可至下列超商兌換餐點，每日限領一份。", text(root, R.id.tv_tutorial));
        assertEquals("若無法領餐，請與學校老師反映或來電客服\n(02)2960-3456為您查詢。", text(root, R.id.tv_custom_service));
        assertEquals(4, grid.getAdapter().getCount());
        assertEquals(View.GONE, screen.findViewById(R.id.nodata).getVisibility());
        assertEquals("新北市多元領餐方式", ((android.widget.TextView) root.findViewById(R.id.title_text)).getText().toString());

        screen.findViewById(R.id.goto_video_btn).performClick();
        Intent video = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("https://video.example/lovemeal", video.getDataString());
        settle();
        screen.findViewById(R.id.goto_tutorial_btn).performClick();
        assertEquals("https://lovemeal.example/manual.pdf", shadowOf(screen).getNextStartedActivity().getDataString());

        // a store without a video: the plain link stands in; one without links says so
        View family = grid.getAdapter().getView(1, null, grid);
        settle();
        family.findViewById(R.id.videoButton).performClick();
        assertEquals("https://lovemeal.example/video/family", shadowOf(screen).getNextStartedActivity().getDataString());
        View hiLife = grid.getAdapter().getView(2, null, grid);
        settle();
        hiLife.findViewById(R.id.mealButton).performClick();
        assertEquals("套餐DM連結異常", ShadowToast.getTextOfLatestToast());
    }
}
