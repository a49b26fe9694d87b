package tw.com.gartavan.app.scss12.schapp.models.msghub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import account.AccountManager;
import network.SchoolServerRule;
import server.SchoolServerStub;
import tw.com.gartavan.app.scss12.schapp.homepage.base_homepage.BaseHomepageActivity;
import tw.com.gartavan.app.scss12.schapp.models.stdhealth.HealthRecordActivity;
import tw.com.ischool.ntpc.R;

/**
 * The message centre as the homepage opens it (MsgHubActivity, no extras) and its message screen
 * (MsgHubDetailActivity, "messageid"), signed in as a parent, with the school-server stand-in
 * answering.
 */
@RunWith(RobolectricTestRunner.class)
public class MsgHubTest {

    private static final String HOMEPAGE = "tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.HomePageNewActivity";
    private static final String SELECT = "web-msg_hub/service/oauth_data/appmessage/select";

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    @Before
    public void signIn() throws Exception {
        AccountManager.getInstance().setUser(new JSONObject().put("usertype", "par").put("idno", "P123456789")
                .put("name", "王大明").put("stdid", "11").put("target_url", "https://school.example/")
                .put("access_token", "token-msg")
                .put("contacts", new JSONArray().put(new JSONObject().put("idno", "T0001").put("name", "陳老師"))));
    }

    private SchoolServerStub.Request last(String path) {
        List<SchoolServerStub.Request> requests = server.requests();
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.get(i).path.equals(path)) {
                return requests.get(i);
            }
        }
        return null;
    }

    private static void click(View view) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        view.performClick();
    }

    private MsgHubActivity openList() throws Exception {
        MsgHubActivity activity = Robolectric.buildActivity(MsgHubActivity.class, new Intent()).setup().get();
        ListView list = activity.findViewById(R.id.listView);
        SchoolServerRule.awaitMain(() -> list.getAdapter().getCount() > 0);
        return activity;
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void listShowsTheMessagesOfThePageUnderADayHeading() throws Exception {
        MsgHubActivity activity = openList();
        ListView list = activity.findViewById(R.id.listView);

        JSONObject sent = new JSONObject(last(SELECT).body);
        assertEquals("P123456789", sent.getString("recipient"));
        assertEquals("par", sent.getString("revrole"));
        assertEquals("11", sent.getString("revstdid"));
        assertEquals(50, sent.getInt("page_size"));
        assertEquals(1, sent.getInt("get_page"));

        assertEquals(6, list.getAdapter().getCount());
        assertEquals("更早", ((TextView) row(list, 0).findViewById(R.id.dateText)).getText().toString());
        View first = row(list, 1);
        assertEquals("系統訊息", ((TextView) first.findViewById(R.id.nameText)).getText().toString());
        assertEquals("2024/11/05", ((TextView) first.findViewById(R.id.timeText)).getText().toString());
        assertEquals("陳老師", ((TextView) row(list, 2).findViewById(R.id.nameText)).getText().toString());
        assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.attachIcon).getVisibility());
        assertEquals(View.VISIBLE, row(list, 3).findViewById(R.id.linkIcon).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rightPageBtn).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.leftPageBtn).getVisibility());
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(activity).getInt("apps_unread_count", -1));
    }

    @Test
    public void nextPageAsksForPageTwo() throws Exception {
        MsgHubActivity activity = openList();
        int before = server.requests().size();

        click(activity.findViewById(R.id.rightPageBtn));
        SchoolServerRule.awaitMain(() -> server.requests().size() > before);

        assertEquals(2, new JSONObject(last(SELECT).body).getInt("get_page"));
        assertEquals("第 2 頁", ((TextView) activity.findViewById(R.id.pageText)).getText().toString());
    }

    @Test
    public void pageDialogKeepsThePageWithinTheListsPages() throws Exception {
        MsgHubActivity activity = openList();
        click(activity.findViewById(R.id.pageText));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText pageEdit = dialog.findViewById(R.id.pageEdit);

        pageEdit.setText("");
        dialog.findViewById(R.id.confirmBtn).performClick();
        assertEquals("請輸入頁數", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        int before = server.requests().size();
        pageEdit.setText("9");
        dialog.findViewById(R.id.confirmBtn).performClick();
        SchoolServerRule.awaitMain(() -> server.requests().size() > before);
        assertEquals(2, new JSONObject(last(SELECT).body).getInt("get_page"));
        assertEquals("第 2 頁", ((TextView) activity.findViewById(R.id.pageText)).getText().toString());
    }

    @Test
    public void aMessageOpensItsScreenWithItsId() throws Exception {
        MsgHubActivity activity = openList();
        ListView list = activity.findViewById(R.id.listView);

        click(row(list, 2).findViewById(R.id.layout));

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MsgHubDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("102", next.getStringExtra("messageid"));
    }

    @Test
    public void aSchoolUserOpensTheSendScreenFromTheBar() throws Exception {
        AccountManager.getInstance().setUser(new JSONObject().put("usertype", "sch").put("idno", "P123456789")
                .put("target_url", "https://school.example/").put("access_token", "token-msg"));
        MsgHubActivity activity = openList();
        ViewGroup right = activity.findViewById(R.id.right_container);
        click(right.getChildAt(0));
        assertEquals(MsgHubSendActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void markAllReadSendsTheUpdateAndLoadsTheListAgain() throws Exception {
        MsgHubActivity activity = openList();
        ViewGroup right = activity.findViewById(R.id.right_container);
        click(right.getChildAt(right.getChildCount() - 1));
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, menu.getItems().length);
        menu.clickOnItem(0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        int before = server.requests().size();

        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SchoolServerRule.awaitMain(() -> server.requests().size() >= before + 2);

        JSONObject sent = new JSONObject(last("web-msg_hub/service/oauth_data/appmessage/update").body);
        assertEquals("setMessageAllReaded", sent.getString("method"));
        assertEquals(SELECT, server.requests().get(server.requests().size() - 1).path);
    }

    @Test
    public void aFailedListShowsItsToast() throws Exception {
        server.stop();
        Robolectric.buildActivity(MsgHubActivity.class, new Intent()).setup();
        SchoolServerRule.awaitMain(() -> "查詢訊息失敗".equals(ShadowToast.getTextOfLatestToast()));
    }

    private MsgHubDetailActivity openMessage(String id) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MsgHubDetailActivity.class).putExtra("messageid", id);
        MsgHubDetailActivity activity = Robolectric.buildActivity(MsgHubDetailActivity.class, intent).setup().get();
        SchoolServerRule.awaitMain(() -> activity.findViewById(R.id.layoutR).getVisibility() == View.VISIBLE);
        return activity;
    }

    @Test
    public void aListedMessagesActionOpensItsModuleAsTheHomepageWould() throws Exception {
        BaseHomepageActivity home = (BaseHomepageActivity) Robolectric.buildActivity(Class.forName(HOMEPAGE).asSubclass(BaseHomepageActivity.class)).setup().get();
        SchoolServerRule.awaitMain(() -> !home.getModules().isEmpty());
        MsgHubActivity list = openList();
        click(row(list.findViewById(R.id.listView), 5).findViewById(R.id.layout));
        MsgHubDetailActivity activity = openMessage(shadowOf(list).getNextStartedActivity().getStringExtra("messageid"));
        assertEquals("健康檢查結果通知", ((TextView) activity.findViewById(R.id.titleText)).getText().toString());
        click(activity.findViewById(R.id.actionText));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(HealthRecordActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("11", opened.getStringExtra("stdid"));
    }

    @Test
    public void aMessageShowsItsTextFileAndLink() throws Exception {
        MsgHubDetailActivity activity = openMessage("102");

        JSONObject sent = new JSONObject(last(SELECT).body);
        assertEquals(102, sent.getInt("id"));
        assertEquals("11", sent.getString("revstdid"));
        assertEquals("陳老師", ((TextView) activity.findViewById(R.id.nameText)).getText().toString());
        assertEquals("校外教學家長同意書", ((TextView) activity.findViewById(R.id.titleText)).getText().toString());
        assertEquals("同意書.pdf", ((TextView) activity.findViewById(R.id.fileText)).getText().toString());
        assertEquals("行程說明", ((TextView) activity.findViewById(R.id.linkText)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.actionLayout).getVisibility());

        click(activity.findViewById(R.id.linkText));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://school.example/trip", view.getDataString());
    }

    @Test
    public void anAuthorisationMessageSendsTheUsersAnswer() throws Exception {
        MsgHubDetailActivity activity = openMessage("104");
        TextView action = activity.findViewById(R.id.actionText);
        assertEquals("授權", action.getText().toString());

        click(action);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SchoolServerRule.awaitMain(() -> "授權成功".equals(ShadowToast.getTextOfLatestToast()));

        SchoolServerStub.Request answer = last("web-app_program/service/oauth_data/qrcode_sso/update");
        JSONObject sent = new JSONObject(answer.body);
        assertEquals("app_authorize_weblogin", sent.getString("method"));
        assertEquals("uuid-104", sent.getString("uuid"));
        assertEquals("true", sent.getString("accept_login"));
        assertEquals("web", sent.getString("auth_type"));
    }

    @Test
    public void aMessageForAnotherRoleGoesToTheHomepageToSwitch() throws Exception {
        AccountManager.getInstance().setUser(new JSONObject().put("usertype", "sch").put("idno", "P123456789")
                .put("posid", "P01").put("target_url", "https://school.example/").put("access_token", "token-msg")
                .put("roles", new JSONArray().put(new JSONObject().put("role", "sch").put("posid", "P01"))
                        .put(new JSONObject().put("role", "par").put("stdid", "11"))));
        MsgHubDetailActivity activity = openMessage("104");

        click(activity.findViewById(R.id.actionText));

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HOMEPAGE, next.getComponent().getClassName());
        assertEquals("104", next.getStringExtra("messageid"));
        assertEquals("par", next.getStringExtra("revrole"));
        assertEquals("11", next.getStringExtra("revstdid"));
        assertTrue(next.getBooleanExtra("notification", false));
        assertTrue(activity.isFinishing());
    }
}
