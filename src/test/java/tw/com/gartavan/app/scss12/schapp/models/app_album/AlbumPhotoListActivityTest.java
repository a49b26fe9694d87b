package tw.com.gartavan.app.scss12.schapp.models.app_album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.gartavan.app.scss12.schapp.models.app_album.AlbumTests.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import network.SchoolServerRule;
import server.SchoolServerStub;
import tw.com.ischool.ntpc.R;

/**
 * One album's photos as the album tabs and the search open it (albumType and the album's row as
 * albumData): the photos, choosing some to delete or download, and uploading new ones.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumPhotoListActivityTest {

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    /** The stand-in's school album SA01, created by 1001 (the signed-in teacher) in 113. */
    private static JSONObject sportsDay() throws Exception {
        return new JSONObject().put("uuid", "SA01").put("seyear", "113").put("albumName", "113學年度運動會")
                .put("creUser", "1001").put("creUserName", "陳老師").put("creTime", "20241015093000");
    }

    private AlbumPhotoListActivity open(JSONObject album) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlbumPhotoListActivity.class)
                .putExtra("albumType", "school").putExtra("albumData", album.toString());
        AlbumPhotoListActivity activity = Robolectric.buildActivity(AlbumPhotoListActivity.class, intent).setup().get();
        RecyclerView photos = activity.findViewById(R.id.albumRecyclerView);
        await(() -> count(photos) > 0);
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void answerYes() {
        AlertDialog question = dialog();
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void showsTheAlbumsListedPhotos() throws Exception {
        signIn("sch", "3");
        AlbumPhotoListActivity activity = open(sportsDay());

        assertEquals("113學年度運動會(3)", text(activity, R.id.albumTitleText));
        assertEquals("113 陳老師 113-10-15", text(activity, R.id.albumSubTitleText));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.editBtn).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.addBtn).getVisibility());
        RecyclerView photos = activity.findViewById(R.id.albumRecyclerView);
        assertEquals(List.of("大隊接力", "瀏覽", "12", "最愛", "5", "下載", "1", "標註2人"), texts(row(photos, 0)));
        assertEquals("尚無標題", texts(row(photos, 2)).get(0));
        SchoolServerStub.Request list = sent(server, "album001_02/r/table1").get(0);
        assertTrue(query(list), query(list).contains("uuid=SA01") && query(list).contains("sort=creTime,desc"));
    }

    @Test
    public void deletesTheChosenPhotos() throws Exception {
        signIn("sch", "3");
        AlbumPhotoListActivity activity = open(sportsDay());
        RecyclerView photos = activity.findViewById(R.id.albumRecyclerView);

        tap(activity.findViewById(R.id.selectBtn));
        tap(row(photos, 0));
        tap(row(photos, 1));
        assertEquals("已選2/15張照片", text(activity, R.id.selectText));
        tap(activity.findViewById(R.id.deleteBtn));
        assertEquals("確定刪除相片？", message(dialog()));
        answerYes();

        await(() -> sent(server, "album001_02/r/table1").size() == 2);
        List<SchoolServerStub.Request> deletes = sent(server, "album001_02/d/table1_body7_del");
        assertEquals(2, deletes.size());
        java.util.Set<String> deleted = new java.util.HashSet<>();
        for (SchoolServerStub.Request delete : deletes) {
            assertEquals("POST", delete.method);
            String uuid = new JSONObject(delete.body).getString("uuid");
            String encoded = query(delete).replace("o=_b_", "");
            assertEquals(uuid, new JSONObject(new String(Base64.decode(encoded, Base64.DEFAULT), StandardCharsets.UTF_8)).getString("uuid"));
            deleted.add(uuid);
        }
        assertEquals(java.util.Set.of("P101", "P102"), deleted);
        assertEquals("刪除完成", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.selectLayout).getVisibility());
    }

    @Test
    public void onlyTheAlbumsCreatorDeletesOthersPhotos() throws Exception {
        signIn("sch", "3");
        AlbumPhotoListActivity activity = open(sportsDay().put("uuid", "SA02").put("creUser", "T0002"));
        RecyclerView photos = activity.findViewById(R.id.albumRecyclerView);

        tap(activity.findViewById(R.id.selectBtn));
        tap(activity.findViewById(R.id.deleteBtn));
        assertEquals("請選擇相片！", ShadowToast.getTextOfLatestToast());

        tap(row(photos, 2));
        tap(activity.findViewById(R.id.deleteBtn));
        answerYes();
        assertEquals("不可刪除，選取照片包含非使用者創建的照片！", message(dialog()));
        assertTrue(sent(server, "album001_02/d/table1_body7_del").isEmpty());
    }

    @Test
    public void downloadsTheChosenPhotos() throws Exception {
        signIn("sch", "3");
        noGallery();
        AlbumPhotoListActivity activity = open(sportsDay());

        tap(activity.findViewById(R.id.selectBtn));
        tap(row(activity.findViewById(R.id.albumRecyclerView), 0));
        tap(activity.findViewById(R.id.downloadBtn));
        assertEquals("確定下載相片？", message(dialog()));
        answerYes();

        await(() -> "下載完成".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.requests().stream().anyMatch(r -> r.path.equals("oauth_download/service/binary/F-P101")));
        assertTrue(query(sent(server, "album901/r/api4").get(0)).contains("uuid=P101"));
        assertEquals(List.of("大隊接力", "瀏覽", "12", "最愛", "5", "下載", "2", "標註2人"),
                texts(row(activity.findViewById(R.id.albumRecyclerView), 0)));
    }

    @Test
    public void uploadsPickedPhotosIntoTheAlbum() throws Exception {
        signIn("sch", "3");
        AlbumPhotoListActivity activity = open(sportsDay());
        File picked = new File(activity.getCacheDir(), "picked.jpg");
        Files.write(picked.toPath(), new byte[]{1, 2, 3});

        tap(activity.findViewById(R.id.addBtn));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        await(() -> !sent(server, "album002_02_m3/c/form2_body1_save").isEmpty());
        assertEquals(1, sent(server, "album901/r/api5").size());
        assertTrue(server.requests().stream().anyMatch(r -> r.path.equals("web-root/open/file/u/F-NEW1") && r.method.equals("POST")));
        JSONObject save = new JSONObject(sent(server, "album002_02_m3/c/form2_body1_save").get(0).body);
        assertEquals("SA01", save.getString("albumUuid"));
        assertEquals(new JSONArray().put("F-NEW1").toString(), save.getJSONArray("fileUuids").toString());
        await(() -> sent(server, "album001_02/r/table1").size() == 2);
    }

    @Test
    public void aTapOpensThePhotoAndTheToggleShowsTheWaterfall() throws Exception {
        signIn("sch", "3");
        AlbumPhotoListActivity activity = open(sportsDay());
        RecyclerView photos = activity.findViewById(R.id.albumRecyclerView);

        tap(row(photos, 1));
        Intent detail = started(activity);
        assertEquals(AlbumPhotoDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1, detail.getIntExtra("showPhotoIndex", -1));
        assertEquals("113學年度運動會", detail.getStringExtra("titleStr"));
        assertTrue(detail.getBooleanExtra("isAlbumCreator", false));
        assertEquals(3, new JSONArray(detail.getStringExtra("photosList")).length());

        tap(activity.getWindow().getDecorView().findViewWithTag("column"));
        assertTrue(photos.getLayoutManager() instanceof androidx.recyclerview.widget.StaggeredGridLayoutManager);
        assertEquals(null, row(photos, 0).findViewById(R.id.titleText));
    }
}
