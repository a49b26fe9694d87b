package tw.com.gartavan.app.scss12.schapp.models.app_album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tw.com.gartavan.app.scss12.schapp.models.app_album.AlbumTests.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import network.SchoolServerRule;
import server.SchoolServerStub;
import tw.com.ischool.ntpc.R;

/**
 * One photo as the photo list opens it (the list's photos, the tapped index, the album's name as
 * the title and whether the user created the album): its details, stepping through the photos,
 * favourite, download, editing, and a parent's portrait-right cover application.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumPhotoDetailActivityTest {

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    /** The photos the stand-in lists for the school album SA01, as the photo list keeps them. */
    private static JSONArray listedPhotos() throws Exception {
        JSONArray all = new JSONObject(new String(Files.readAllBytes(
                new File("stubs/server/data/web-album/rest/service/album001_02/r/table1.json").toPath()),
                StandardCharsets.UTF_8)).getJSONArray("result");
        JSONArray listed = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if ("1".equals(all.getJSONObject(i).getString("photoStatus"))) {
                listed.put(all.getJSONObject(i));
            }
        }
        return listed;
    }

    private AlbumPhotoDetailActivity open() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlbumPhotoDetailActivity.class)
                .putExtra("isAlbumCreator", true).putExtra("titleStr", "113學年度運動會")
                .putExtra("photosList", listedPhotos().toString()).putExtra("showPhotoIndex", 0);
        AlbumPhotoDetailActivity activity = Robolectric.buildActivity(AlbumPhotoDetailActivity.class, intent).setup().get();
        await(() -> text(activity, R.id.viewCountText).equals("瀏覽次數 13"));
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsThePhotoAndCountsTheView() throws Exception {
        signIn("sch", "3");
        AlbumPhotoDetailActivity activity = open();

        assertTrue(texts(activity).contains("113學年度運動會"));
        assertEquals("大隊接力", text(activity, R.id.photoNameText));
        assertEquals("王小明、林小美", text(activity, R.id.classTagText));
        assertEquals("5", text(activity, R.id.favoriteCountText));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.editBtn).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.applyCoverBtn).getVisibility());
        assertEquals("P101", new JSONObject(sent(server, "album901/u/api6").get(0).body).getString("uuid"));

        tap(activity.findViewById(R.id.moreBtn));
        assertEquals("全校閱覽", text(activity, R.id.readAuthContentText));
        assertEquals("導師 陳老師 2024/10/15 10:00", text(activity, R.id.uploaderContentText));
        assertEquals("F-P101.jpg 1600x1200 512.00KB", text(activity, R.id.photoInfoContentText));
    }

    @Test
    public void stepsThroughThePhotosRoundTheEnds() throws Exception {
        signIn("sch", "3");
        AlbumPhotoDetailActivity activity = open();

        tap(activity.findViewById(R.id.previousBtn));
        assertEquals("", text(activity, R.id.photoNameText));
        tap(activity.findViewById(R.id.nextBtn));
        tap(activity.findViewById(R.id.nextBtn));
        assertEquals("啦啦隊表演", text(activity, R.id.photoNameText));
        await(() -> sent(server, "album901/u/api6").size() == 4);
    }

    @Test
    public void unlikesAndDownloadsThePhoto() throws Exception {
        signIn("sch", "3");
        noGallery();
        AlbumPhotoDetailActivity activity = open();

        tap(activity.findViewById(R.id.favoriteCountBtn));
        await(() -> text(activity, R.id.favoriteCountText).equals("4"));
        assertEquals("P101", new JSONObject(sent(server, "album901/u/api2").get(0).body).getString("uuid"));

        tap(activity.findViewById(R.id.downloadCountBtn));
        await(() -> text(activity, R.id.downloadCountText).equals("2"));
        assertEquals("下載完成", ShadowToast.getTextOfLatestToast());
        assertTrue(server.requests().stream().anyMatch(r -> r.path.equals("oauth_download/service/binary/F-P101")));
    }

    @Test
    public void editingOpensThePhotoEditor() throws Exception {
        signIn("sch", "3");
        AlbumPhotoDetailActivity activity = open();

        tap(activity.findViewById(R.id.editBtn));
        Intent edit = started(activity);
        assertEquals(AlbumPhotoEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("P101", new JSONObject(edit.getStringExtra("photoData")).getString("uuid"));
        AlbumPhotoEditActivity editor = Robolectric.buildActivity(AlbumPhotoEditActivity.class, edit).setup().get();
        assertTrue(texts(editor).contains("編輯相片"));
        assertTrue(texts(editor).contains("大隊接力"));
    }

    @Test
    public void aParentAppliesToCoverThePhoto() throws Exception {
        signIn("par", "1");
        AlbumPhotoDetailActivity activity = open();
        assertEquals(View.GONE, activity.findViewById(R.id.editBtn).getVisibility());

        tap(activity.findViewById(R.id.applyCoverBtn));
        Dialog cover = ShadowDialog.getLatestDialog();
        assertTrue(cover.isShowing());
        assertTrue(texts(cover.getWindow().getDecorView()).contains("大隊接力"));

        tap(cover.findViewById(R.id.sendBtn));
        assertEquals("請輸入申請理由", ShadowToast.getTextOfLatestToast());
        assertTrue(sent(server, "album003/c/form1_body1_save").isEmpty());

        ((EditText) cover.findViewById(R.id.reasonEditText)).setText("孩子不希望照片公開");
        tap(cover.findViewById(R.id.sendBtn));
        await(() -> !cover.isShowing());
        SchoolServerStub.Request apply = sent(server, "album003/c/form1_body1_save").get(0);
        assertEquals("P101", new JSONObject(apply.body).getString("uuid"));
        assertEquals("孩子不希望照片公開", new JSONObject(apply.body).getString("applyReason"));
        assertEquals("已送出申請", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
