package tw.com.gartavan.app.scss12.schapp.models.edumap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import account.AccountManager;
import data.FavoriteManager;
import network.SchoolServerRule;
import server.SchoolServerStub;
import tw.com.ischool.ntpc.R;

/**
 * The education map as the module list opens it (EduMapActivity, prog_name_en "web-edumap"), with
 * the stand-in answering getPortalLib, getFavorite and the searches and the map stand-in showing
 * the markers and the camera's position. Tests that change an answer write it into a copy of the data.
 */
@RunWith(RobolectricTestRunner.class)
public class EduMapActivityTest {

    private static final Path DATA = SchoolServerRule.copyOfData("edumap-data");

    static {
        System.setProperty("ntpc.server.data", DATA.toString());
    }

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    @AfterClass
    public static void forgetData() {
        System.clearProperty("ntpc.server.data");
    }

    @Before
    public void signIn() throws Exception {
        Files.copy(new java.io.File("stubs/server/data/getSightList.json").toPath(), DATA.resolve("getSightList.json"),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        signInAs("sch");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        FavoriteManager.getInstance(RuntimeEnvironment.getApplication()).clearAll();
        EduMapHelper.favorites = new JSONArray();
        EduMapHelper.categories = new ArrayList<>();
        tourist = false;
    }

    private boolean tourist;
    private ActivityController<EduMapActivity> controller;

    private void signInAs(String userType) throws Exception {
        tourist = "tourist".equals(userType);
        AccountManager.getInstance().setUser(new JSONObject().put("usertype", userType).put("idno", "A100000001")
                .put("name", "陳老師").put("schno", "014601").put("county_id", "65000")
                .put("target_url", "https://school.example/").put("access_token", "token-1"));
    }

    private EduMapActivity open() throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EduMapActivity.class)
                .putExtra("prog_name_en", "web-edumap").putExtra("prog_name", "校務地圖");
        controller = Robolectric.buildActivity(EduMapActivity.class, intent).setup();
        EduMapActivity activity = controller.get();
        SchoolServerRule.awaitMain(() -> map(activity).get(0).contains("中心")
                && EduMapHelper.categories.size() == 4 && (tourist || EduMapHelper.favorites.length() == 2));
        return activity;
    }

    /** The map stand-in's view: the markers' count and the centre, then a row per marker. */
    private static List<String> map(EduMapActivity activity) {
        return texts(activity.getSupportFragmentManager().findFragmentById(R.id.map).getView());
    }

    private SchoolServerStub.Request lastCall(String apiName) {
        SchoolServerStub.Request found = null;
        for (SchoolServerStub.Request request : server.requests()) {
            if (apiName.equals(request.apiName)) found = request;
        }
        return found;
    }

    private static List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            found.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }

    private void search(EduMapActivity activity, String keyword) throws InterruptedException {
        int before = server.requests().size();
        EditText edit = activity.findViewById(R.id.edit_keyword);
        type(edit, keyword);
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        SchoolServerRule.awaitMain(() -> server.requests().size() > before && map(activity).size() > 1
                || ShadowToast.getLatestToast() != null);
    }

    /** The user taps the search box (Robolectric's activity reports its focus once told) and types. */
    private static void type(EditText edit, String text) {
        edit.requestFocus();
        shadowOf((android.app.Activity) edit.getContext()).setCurrentFocus(edit);
        edit.setText(text);
    }

    private RecyclerView list(EduMapActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    @Test
    public void aKeywordSearchListsThePlacesAndMarksThemOnTheMap() throws Exception {
        EduMapActivity activity = open();
        assertTrue(map(activity).get(0).endsWith("中心 25.0120, 121.4657"));
        assertTrue(server.requests().stream().anyMatch(r -> "getFavorite".equals(r.apiName)));

        search(activity, "圖書館");

        JSONObject sent = new JSONObject(lastCall("getSightList").body);
        assertEquals("圖書館", sent.getString("search_text"));
        assertEquals("", sent.getString("city_ids"));
        assertEquals("[地圖] 標記 1 個，中心 25.0139, 121.4621", map(activity).get(0));
        RecyclerView list = list(activity);
        assertEquals(1, list.getAdapter().getItemCount());
        List<String> firstRow = texts(list.getChildAt(0));
        assertTrue(firstRow.toString(), firstRow.contains("新北市立圖書館總館"));
        // an address without the city gets the place's country and city in front
        assertTrue(firstRow.toString(), firstRow.contains("新北市板橋區貫穿路100號"));
    }

    @Test
    public void aCategoryFromTheDialogSearchesItAndBecomesATag() throws Exception {
        EduMapActivity activity = open();

        activity.findViewById(R.id.linear_classify).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout types = dialog.findViewById(R.id.linear_type);
        List<String> shown = texts(types);
        // sorted by lib_index: 圖書館 (01) before 文化展館 (02); camps show their subtype count only
        assertEquals("圖書館(共2類, 12筆資料)", shown.get(0));
        assertTrue(shown.toString(), shown.contains("寒暑假育樂營(共1類)"));
        assertEquals("您目前在：新北市", ((TextView) dialog.findViewById(R.id.tv_local)).getText().toString());
        View subtype = ((ViewGroup) types.getChildAt(1)).getChildAt(0);
        assertEquals("公共圖書館", ((TextView) subtype).getText().toString());
        subtype.performClick();
        SchoolServerRule.awaitMain(() -> lastCall("getSightList") != null && map(activity).size() > 1);

        assertEquals("02001_001", new JSONObject(lastCall("getSightList").body).getString("search_nos"));
        assertFalse(dialog.isShowing());
        controller.pause().resume();
        assertTrue(texts(activity.findViewById(R.id.linear_key)).contains("公共圖書館"));
    }

    @Test
    public void aCityChosenInTheDialogFiltersTheSearch() throws Exception {
        EduMapActivity activity = open();
        activity.findViewById(R.id.linear_classify).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

        dialog.findViewById(R.id.tv_verify).performClick();
        AlertDialog cities = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("全部", cities.getListView().getAdapter().getItem(0));
        shadowOf(cities).clickOnItem(2);
        assertEquals("您目前在：新北市三重區", ((TextView) dialog.findViewById(R.id.tv_local)).getText().toString());
        dialog.dismiss();

        search(activity, "分館");
        assertEquals("0102", new JSONObject(lastCall("getSightList").body).getString("city_ids"));
    }

    @Test
    public void aMarkerTapShowsItsPlaceOnTheCard() throws Exception {
        EduMapActivity activity = open();
        search(activity, "藝文");

        ((ViewGroup) activity.getSupportFragmentManager().findFragmentById(R.id.map).getView()).getChildAt(1).performClick();

        CardView card = activity.findViewById(R.id.cardview);
        List<String> shown = texts(card);
        assertTrue(shown.toString(), shown.contains("板橋藝文中心"));
        assertTrue(shown.toString(), shown.contains("新北文字第0012號"));
        assertEquals(View.GONE, activity.findViewById(R.id.recyclerView).getVisibility());
    }

    @Test
    public void aSearchWithNoPlacesSaysSo() throws Exception {
        Files.write(DATA.resolve("getSightList.json"), "{\"result\": []}".getBytes(StandardCharsets.UTF_8));
        EduMapActivity activity = open();

        search(activity, "不存在");

        assertEquals("查無資料！", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.recyclerView).getVisibility());
        assertEquals(1, map(activity).size());
    }

    @Test
    public void aFailedSearchShowsTheServersMessage() throws Exception {
        Files.write(DATA.resolve("getSightList.json"),
                "{\"http_status\": 500, \"message\": \"E02:查詢逾時\"}".getBytes(StandardCharsets.UTF_8));
        EduMapActivity activity = open();

        EditText edit = activity.findViewById(R.id.edit_keyword);
        type(edit, "圖書館");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        SchoolServerRule.awaitMain(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));

        assertEquals("查詢逾時", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void theFavouritesTabFiltersByCategoryAndAHeartTakesOneOff() throws Exception {
        EduMapActivity activity = open();

        activity.onTabSelected(2);

        List<String> filters = texts(activity.findViewById(R.id.linear_favorite_key));
        assertEquals(List.of("全部", "公共圖書館", "博物館", "美術館"), filters);
        assertEquals(2, list(activity).getAdapter().getItemCount());
        ((ViewGroup) activity.findViewById(R.id.linear_favorite_key)).getChildAt(2).performClick();
        RecyclerView list = list(activity);
        assertEquals(1, list.getAdapter().getItemCount());

        list.getChildAt(0).findViewById(R.id.img_favorite).performClick();
        SchoolServerRule.awaitMain(() -> lastCall("setFavorite") != null);
        JSONObject sent = new JSONObject(lastCall("setFavorite").body);
        assertEquals("s-002", sent.getString("sight_uuid"));
        assertEquals("0", sent.getString("status"));
        assertEquals(1, EduMapHelper.favorites.length());
    }

    @Test
    public void aVisitorsFavouritesStayOnTheDevice() throws Exception {
        signInAs("tourist");
        EduMapActivity activity = open();
        assertEquals(0, EduMapHelper.favorites.length());
        search(activity, "圖書館");
        list(activity).getChildAt(0).findViewById(R.id.linear_more).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.img_favorite).performClick();

        assertEquals(1, EduMapHelper.favorites.length());
        assertEquals("s-001", EduMapHelper.favorites.getJSONObject(0).getString("uuid"));
        activity.onTabSelected(2);
        assertEquals(1, list(activity).getAdapter().getItemCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(server.requests().stream().noneMatch(r -> "getFavorite".equals(r.apiName) || "setFavorite".equals(r.apiName)));
    }

    @Test
    public void aReportNeedsTextAndThenGoesToTheServer() throws Exception {
        EduMapActivity activity = open();
        search(activity, "圖書館");
        list(activity).getChildAt(0).findViewById(R.id.linear_more).performClick();
        AlertDialog detail = ShadowAlertDialog.getLatestAlertDialog();
        List<String> shown = texts(detail.findViewById(R.id.linear_other));
        assertTrue(shown.toString(), shown.contains("週二至週日 08:30-21:00"));
        assertTrue(shown.toString(), shown.contains("王館長"));

        detail.findViewById(R.id.linear_report).performClick();
        AlertDialog report = ShadowAlertDialog.getLatestAlertDialog();
        report.findViewById(R.id.cardview_confirm).performClick();
        assertTrue(report.isShowing());
        ((EditText) report.findViewById(R.id.edit_report)).setText("電話已更改");
        report.findViewById(R.id.cardview_confirm).performClick();

        SchoolServerRule.awaitMain(() -> "送出成功".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject sent = new JSONObject(lastCall("newReport").body);
        assertEquals("s-001", sent.getString("sight_uuid"));
        assertEquals("電話已更改", sent.getString("content"));
        assertEquals("A100000001", sent.getString("idno"));
        assertEquals("014601", sent.getString("schno"));
    }

    @Test
    public void aNavigationIsKeptInTheHistoryUntilCleared() throws Exception {
        EduMapActivity activity = open();
        search(activity, "圖書館");
        list(activity).getChildAt(0).findViewById(R.id.linear_navigate).performClick();
        Intent maps = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertTrue(maps.getDataString(), maps.getDataString().contains("destination=25.013900,121.462100"));

        activity.onTabSelected(1);
        RecyclerView list = list(activity);
        assertEquals(2, list.getAdapter().getItemCount()); // the day's header and the place
        assertTrue(texts(list.getChildAt(1)).contains("新北市立圖書館總館"));

        activity.showClearConfirm();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("目前尚無導航歷史紀錄，快來試用吧~",
                ((TextView) activity.findViewById(R.id.nodata)).getText().toString());
    }
}
