package tw.com.gartavan.app.scss12.schapp.models.app_album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.gartavan.app.scss12.schapp.models.app_album.AlbumTests.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import network.SchoolServerRule;
import server.SchoolServerStub;
import tw.com.gartavan.app.scss12.schapp.models.app_album.main.AlbumMainActivity;
import tw.com.ischool.ntpc.R;

/**
 * The album module as the homepage opens it (module web-album, no extras): the school albums tab
 * first, then the class albums and favourites tabs, with the school-server stand-in answering.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumMainActivityTest {

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    private AlbumMainActivity open() throws Exception {
        AlbumMainActivity activity = Robolectric.buildActivity(AlbumMainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AlbumMainActivity.class)).setup().get();
        RecyclerView albums = activity.findViewById(R.id.schoolAlbumRecyclerView);
        await(() -> count(albums) > 0);
        return activity;
    }

    private static List<String> albumNames(RecyclerView list) {
        List<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < count(list); i++) {
            names.add(((TextView) row(list, i).findViewById(R.id.albumTitleText)).getText().toString());
        }
        return names;
    }

    @Test
    public void managerSeesEverySchoolAlbumNewestFirstAndThePendingApplications() throws Exception {
        signIn("sch", "4");
        AlbumMainActivity activity = open();

        RecyclerView albums = activity.findViewById(R.id.schoolAlbumRecyclerView);
        assertEquals(List.of("待審", "1", "113學年度運動會", "113學年", "3張", "陳老師 113-10-15"), texts(row(albums, 2)));
        assertEquals(List.of("畢業旅行（未公開）", "校慶園遊會", "113學年度運動會", "開學典禮"), albumNames(albums));
        assertEquals("校園相簿", ((TextView) activity.findViewById(R.id.title_text)).getText().toString());
        await(() -> activity.findViewById(R.id.applyNoticeLayout).getVisibility() == View.VISIBLE);
        assertTrue(texts(activity).contains("肖像權申請遮蔽，待審核共2筆"));

        SchoolServerStub.Request table = sent(server, "album001_01/r/table1").get(0);
        assertEquals("GET", table.method);
        assertTrue(query(table), query(table).contains("seyear=1131"));
        assertTrue(query(table), query(table).contains("sort=creTime,desc"));
        assertEquals("demo-token", table.token);
        assertEquals("113學年度第1學期", ((TextView) activity.findViewById(R.id.semesterText)).getText().toString());
    }

    @Test
    public void othersSeeHiddenAlbumsOnlyTheirOwnAndNoApplications() throws Exception {
        signIn("sch", "3");
        AlbumMainActivity activity = open();

        assertEquals(3, count(activity.findViewById(R.id.schoolAlbumRecyclerView)));
        assertEquals(View.GONE, activity.findViewById(R.id.applyNoticeLayout).getVisibility());
        assertTrue(sent(server, "album001_01/r/form1_body1_blockCount").isEmpty());
    }

    @Test
    public void sortsByDateAndLoadsAnotherSemester() throws Exception {
        signIn("sch", "3");
        AlbumMainActivity activity = open();
        RecyclerView albums = activity.findViewById(R.id.schoolAlbumRecyclerView);

        tap(activity.findViewById(R.id.sortDateBtn));
        assertEquals(List.of("開學典禮", "113學年度運動會", "校慶園遊會"), albumNames(albums));

        tap(activity.findViewById(R.id.selectSemesterBtn));
        AlertDialog picker = dialog();
        shadowOf(picker).clickOnItem(1);
        await(() -> sent(server, "album001_01/r/table1").size() == 2);
        assertTrue(query(sent(server, "album001_01/r/table1").get(1)).contains("seyear=1122"));
        assertTrue(texts(activity).contains("112學年度第2學期"));
    }

    @Test
    public void openingAnAlbumHandsItToThePhotoList() throws Exception {
        signIn("sch", "3");
        AlbumMainActivity activity = open();

        tap(row(activity.findViewById(R.id.schoolAlbumRecyclerView), 1));
        Intent next = started(activity);
        assertEquals(AlbumPhotoListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("school", next.getStringExtra("albumType"));
        assertEquals("SA01", new JSONObject(next.getStringExtra("albumData")).getString("uuid"));
    }

    @Test
    public void staffAddsASchoolAlbumAndReviewsApplications() throws Exception {
        signIn("sch", "4");
        AlbumMainActivity activity = open();

        tap(activity.findViewById(R.id.addBtn));
        Intent edit = started(activity);
        assertEquals(AlbumEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("create", edit.getStringExtra("editType"));
        assertEquals("school", edit.getStringExtra("albumType"));
        AlbumEditActivity editor = Robolectric.buildActivity(AlbumEditActivity.class, edit).setup().get();
        assertTrue(texts(editor).contains("新增校園相簿"));

        await(() -> activity.findViewById(R.id.applyNoticeLayout).getVisibility() == View.VISIBLE);
        tap(activity.findViewById(R.id.applyNoticeLayout));
        assertEquals(AlbumCoverApplyReviewActivity.class.getName(), started(activity).getComponent().getClassName());
    }

    @Test
    public void staffPicksSemesterAndClassOnTheClassTab() throws Exception {
        signIn("sch", "3");
        AlbumMainActivity activity = open();

        tapText(activity.getWindow().getDecorView(), "班級相簿");
        RecyclerView albums = activity.findViewById(R.id.classAlbumListRecyclerView);
        await(() -> count(albums) > 0);

        assertTrue(query(sent(server, "album002_01/r/form1_body1_clsno").get(0)).contains("seyear=1131"));
        String table = query(sent(server, "album002_01/r/table1").get(0));
        assertTrue(table, table.contains("seyear=1131") && table.contains("clsno=305"));
        assertTrue(texts(activity).contains("三年五班"));
        assertEquals(2, count(albums));
        assertEquals("113學年-三年五班", texts(row(albums, 0)).get(3));
    }

    @Test
    public void parentsSeeTheirClassAlbumsBySchoolYear() throws Exception {
        signIn("par", "1");
        AlbumMainActivity activity = open();

        tapText(activity.getWindow().getDecorView(), "班級相簿");
        await(() -> !sent(server, "album901/r/api9").isEmpty()
                && ((android.view.ViewGroup) activity.findViewById(R.id.classAlbumContentLayout)).getChildCount() > 0);

        // Each school year gets its title and a grid of its own albums.
        android.view.ViewGroup sections = activity.findViewById(R.id.classAlbumContentLayout);
        assertEquals(6, sections.getChildCount());
        assertEquals("113學年 - 二年一班", ((TextView) sections.getChildAt(0)).getText().toString());
        RecyclerView year113 = (RecyclerView) sections.getChildAt(2);
        assertEquals(2, count(year113));
        assertEquals("戶外教學－動物園", texts(row(year113, 0)).get(0));
        assertEquals("112學年 - 一年一班", ((TextView) sections.getChildAt(3)).getText().toString());
        assertEquals(1, count((RecyclerView) sections.getChildAt(5)));
        assertEquals(View.GONE, activity.findViewById(R.id.filterLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.addBtn).getVisibility());
    }

    @Test
    public void favouritesShowListedPhotosAndUnlikeOne() throws Exception {
        signIn("par", "1");
        AlbumMainActivity activity = open();

        tapText(activity.getWindow().getDecorView(), "我的最愛");
        RecyclerView photos = activity.findViewById(R.id.favoriteAlbumRecyclerView);
        await(() -> count(photos) > 0);
        assertEquals(2, count(photos));

        // The bar's view toggle (shown on this tab only) turns the waterfall into rows.
        ImageView toggle = (ImageView) activity.findViewById(R.id.favoriteAlbumRecyclerView).getRootView()
                .findViewWithTag("waterfall");
        tap(toggle);
        assertEquals("column", toggle.getTag());
        assertEquals(List.of("大隊接力", "瀏覽", "12", "最愛", "5", "下載", "1", "標註2人"), texts(row(photos, 0)));

        tap(row(photos, 0).findViewById(R.id.favoriteBtn));
        await(() -> !sent(server, "album901/u/api2").isEmpty());
        await(() -> texts(row(photos, 0)).contains("4"));
        SchoolServerStub.Request unlike = sent(server, "album901/u/api2").get(0);
        assertEquals("POST", unlike.method);
        assertEquals("P101", new JSONObject(unlike.body).getString("uuid"));
    }

    @Test
    public void aLostServerShowsTheError() throws Exception {
        signIn("sch", "3");
        server.stop();
        AlbumMainActivity activity = Robolectric.buildActivity(AlbumMainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AlbumMainActivity.class)).setup().get();

        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message(ShadowAlertDialog.getLatestAlertDialog()).contains("無法連線到伺服器"));
        assertFalse(activity.isFinishing());
        assertEquals(0, count(activity.findViewById(R.id.schoolAlbumRecyclerView)));
    }

    @Test
    public void aRecreatedScreenShowsOneAlbumTabOnly() throws Exception {
        signIn("sch", "3");
        ActivityController<AlbumMainActivity> controller = Robolectric.buildActivity(AlbumMainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AlbumMainActivity.class)).setup();
        await(() -> count(controller.get().findViewById(R.id.schoolAlbumRecyclerView)) > 0);

        // A rotation: the restored tab gives way to the fresh one, not shown under it.
        controller.recreate();
        AlbumMainActivity activity = controller.get();
        await(() -> count(activity.findViewById(R.id.schoolAlbumRecyclerView)) > 0);
        assertEquals(1, ((android.view.ViewGroup) activity.findViewById(R.id.containerLayout)).getChildCount());
    }

    @Test
    public void aFailureAfterTheScreenIsLeftShowsNothing() throws Exception {
        signIn("sch", "3");
        server.stop();
        ActivityController<AlbumMainActivity> controller = Robolectric.buildActivity(AlbumMainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AlbumMainActivity.class)).create().start().resume();

        android.app.Dialog loading = ShadowDialog.getLatestDialog();

        // The user leaves while the semesters are asked for; the failure comes afterwards.
        controller.pause().stop().destroy();
        await(() -> !loading.isShowing());
        assertEquals(loading, ShadowDialog.getLatestDialog());
    }
}
