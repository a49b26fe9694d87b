package tw.com.gartavan.app.scss12.schapp.models.app_album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tw.com.gartavan.app.scss12.schapp.models.app_album.AlbumTests.*;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;

import network.SchoolServerRule;
import tw.com.ischool.ntpc.R;

/** Album and photo search, as the album screens' search button opens it (no extras). */
@RunWith(RobolectricTestRunner.class)
public class AlbumSearchActivityTest {

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    private AlbumSearchActivity open() {
        return Robolectric.buildActivity(AlbumSearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AlbumSearchActivity.class)).setup().get();
    }

    private static String text(AlbumSearchActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void findsAlbumsAndPhotosAndShowsAllOfOneKind() throws Exception {
        signIn("sch", "3");
        AlbumSearchActivity activity = open();
        assertTrue(texts(activity).contains("校園相簿-搜尋"));

        EditText field = activity.findViewById(R.id.searchEditText);
        field.setText("動");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        await(() -> activity.findViewById(R.id.albumListLayout).getVisibility() == View.VISIBLE);

        assertTrue(query(sent(server, "album901/r/api7").get(0)).contains("keyword=動"));
        assertTrue(query(sent(server, "album901/r/api8").get(0)).contains("keyword=動"));
        assertEquals("相簿資訊搜尋共2筆符合。更多", text(activity, R.id.albumSearchText));
        assertEquals("113學年-三年五班", texts(row(activity.findViewById(R.id.albumListRecyclerView), 1)).get(3));

        tap(activity.findViewById(R.id.albumSearchText));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.moreLayout).getVisibility());
        assertEquals("\"動\"", text(activity, R.id.moreSearchText));
        assertEquals("共2筆相簿符合", text(activity, R.id.moreSearchSubText));
        RecyclerView more = activity.findViewById(R.id.moreListRecyclerView);
        tap(row(more, 1));
        Intent album = started(activity);
        assertEquals(AlbumPhotoListActivity.class.getName(), album.getComponent().getClassName());
        assertEquals("class", album.getStringExtra("albumType"));
        assertEquals("CA01", new JSONObject(album.getStringExtra("albumData")).getString("uuid"));

        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.searchLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.moreLayout).getVisibility());

        field.setText("大");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        await(() -> activity.findViewById(R.id.photoListLayout).getVisibility() == View.VISIBLE);
        assertEquals("相片資訊搜尋共2張符合。更多", text(activity, R.id.photoSearchText));
        RecyclerView photos = activity.findViewById(R.id.photoListRecyclerView);
        assertEquals(2, count(photos));
        tap(row(photos, 1));
        Intent photo = started(activity);
        assertEquals(AlbumPhotoDetailActivity.class.getName(), photo.getComponent().getClassName());
        assertEquals("搜尋相片", photo.getStringExtra("titleStr"));
        assertEquals(1, photo.getIntExtra("showPhotoIndex", -1));
    }

    @Test
    public void aBlankKeywordSearchesNothingAndTheCrossClears() throws Exception {
        signIn("sch", "3");
        AlbumSearchActivity activity = open();

        tap(activity.findViewById(R.id.searchInputBtn));
        settle();
        assertTrue(sent(server, "album901/r/api7").isEmpty());

        ((EditText) activity.findViewById(R.id.searchEditText)).setText("運動");
        tap(activity.findViewById(R.id.searchInputBtn));
        await(() -> activity.findViewById(R.id.albumListLayout).getVisibility() == View.VISIBLE);
        tap(activity.findViewById(R.id.searchInputBtn));
        assertEquals("", text(activity, R.id.searchEditText));
        assertEquals(View.GONE, activity.findViewById(R.id.albumListLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.photoListLayout).getVisibility());
        assertEquals(List.of("相簿資訊搜尋共0筆符合。更多"), List.of(text(activity, R.id.albumSearchText)));
    }
}
