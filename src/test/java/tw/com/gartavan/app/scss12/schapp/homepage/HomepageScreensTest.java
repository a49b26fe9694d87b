package tw.com.gartavan.app.scss12.schapp.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.gartavan.app.scss12.schapp.homepage.Homepages.await;
import static tw.com.gartavan.app.scss12.schapp.homepage.Homepages.byText;
import static tw.com.gartavan.app.scss12.schapp.homepage.Homepages.open;
import static tw.com.gartavan.app.scss12.schapp.homepage.Homepages.settle;
import static tw.com.gartavan.app.scss12.schapp.homepage.Homepages.signIn;
import static tw.com.gartavan.app.scss12.schapp.homepage.Homepages.tap;
import static tw.com.gartavan.app.scss12.schapp.homepage.Homepages.texts;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import network.SchoolServerRule;
import server.SchoolServerStub;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.HomePageNewActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.appchannel.AppChannelEditActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.appchannel.AppChannelListActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.apps.SubModuleActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.setting.MaintainAnnounceActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.setting.SettingActivity;
import tw.com.gartavan.app.scss12.schapp.tools.CustomWebview;
import tw.com.ischool.ntpc.R;

/** The screens the homepages open: learning resources, settings, a channel's broadcasts, editing one. */
@RunWith(RobolectricTestRunner.class)
public class HomepageScreensTest {

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    private JSONObject sent(String apiName) throws Exception {
        for (SchoolServerStub.Request request : server.requests()) {
            if (apiName.equals(request.apiName)) {
                return new JSONObject(request.body);
            }
        }
        return null;
    }

    @Test
    public void learningResourcesListTheOpenProgramsAndOpenTheirSignOnPage() throws Exception {
        signIn("usertype", "par",
                "programs", new JSONArray()
                        .put(new JSONObject().put("prog_name_en", "coolenglish").put("prog_name", "酷英").put("icon", "icon_book"))
                        .put(new JSONObject().put("prog_name_en", "learn").put("prog_name", "學習吧").put("icon", "icon_book")),
                "modules", new JSONArray()
                        .put(new JSONObject().put("prog_name_en", "coolenglish").put("status", "1"))
                        .put(new JSONObject().put("prog_name_en", "learn").put("status", "0")));
        SubModuleActivity resources = open(SubModuleActivity.class, new Intent().putExtra("prog_name_en", "app-learning"));
        List<String> shown = texts(resources.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("酷英"));
        assertFalse(shown.contains("學習吧"));

        android.widget.GridView grid = resources.findViewById(R.id.gridView);
        android.widget.ImageView icon = grid.getChildAt(0).findViewById(R.id.modelImg);
        assertEquals(R.drawable.icon_book, shadowOf(icon.getDrawable()).getCreatedFromResId());
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        settle();

        CustomWebview web = (CustomWebview) resources.getSupportFragmentManager().findFragmentByTag("oidc_login");
        assertTrue(web.getUrl(), web.getUrl().endsWith("ServiceLogin?service=coolenglish"));
    }

    @Test
    public void theMenusSettingsOpenTheSystemAnnouncements() throws Exception {
        signIn();
        HomePageNewActivity home = open(HomePageNewActivity.class);
        home.onAction("setting", new JSONObject(), -1);
        Intent settingsIntent = shadowOf(home).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), settingsIntent.getComponent().getClassName());
        SettingActivity settings = open(SettingActivity.class, settingsIntent);
        settings.findViewById(R.id.settingRecyclerView).layout(0, 0, 1080, 8000);

        tap(byText(settings.getWindow().getDecorView(), "系統公告"));

        assertEquals(MaintainAnnounceActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aChannelsListAsksForThatChannelsBroadcasts() throws Exception {
        signIn();
        AppChannelListActivity list = open(AppChannelListActivity.class, new Intent().putExtra("data",
                new JSONObject().put("uuid", "ch-002").put("channel_name", "新北市示範國小").put("type", "channel").toString()));
        await(() -> byText(list.getWindow().getDecorView(), "家長日活動通知") != null);

        assertEquals("ch-002", sent("getEduAnnpushList").getString("channel_uuid"));
        assertTrue(texts(list.getWindow().getDecorView()).contains("新北市示範國小"));
    }

    @Test
    public void editingABroadcastNeedsATitleAndSendsTheChange() throws Exception {
        signIn();
        AppChannelEditActivity edit = open(AppChannelEditActivity.class, new Intent()
                .putExtra("ann", new JSONObject().put("uuid", "ann-001").put("title", "秋季防疫宣導").put("content", "請留意").toString())
                .putExtra("is_edit", true).putExtra("channel_name", "新北市教育局").putExtra("channel_uuid", "ch-001"));
        EditText title = edit.findViewById(R.id.titleEdit);
        title.setText("");
        tap(edit.findViewById(R.id.saveBtn));
        assertEquals("請輸入標題", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertNull(sent("updateEduAnnpush"));

        title.setText("秋季防疫宣導（更新）");
        tap(edit.findViewById(R.id.saveBtn));
        await(edit::isFinishing);

        JSONObject change = sent("updateEduAnnpush");
        assertEquals("ann-001", change.getString("detail_uuid"));
        assertEquals("秋季防疫宣導（更新）", change.getString("title"));
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
    }
}
