package tw.com.gartavan.app.scss12.schapp.models.hmbook.app_chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.gartavan.app.scss12.schapp.models.hmbook.HMBookTestSupport.awaitText;
import static tw.com.gartavan.app.scss12.schapp.models.hmbook.HMBookTestSupport.sent;
import static tw.com.gartavan.app.scss12.schapp.models.hmbook.HMBookTestSupport.settle;
import static tw.com.gartavan.app.scss12.schapp.models.hmbook.HMBookTestSupport.signIn;
import static tw.com.gartavan.app.scss12.schapp.models.hmbook.HMBookTestSupport.tap;
import static tw.com.gartavan.app.scss12.schapp.models.hmbook.HMBookTestSupport.tapText;
import static tw.com.gartavan.app.scss12.schapp.models.hmbook.HMBookTestSupport.texts;
import static tw.com.gartavan.app.scss12.schapp.models.hmbook.HMBookTestSupport.withText;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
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
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import network.SchoolServerRule;
import protocol.ChatProtocol;
import server.SchoolServerStub;
import tw.com.gartavan.app.scss12.schapp.models.hmbook.HMBookListActivity;
import tw.com.ischool.ntpc.R;

/**
 * The contact book's chat: a class's rooms (in the class's contact book), a room over the
 * websocket stand-in, the broadcast to several rooms, and the managers' conflict screens.
 */
@RunWith(RobolectricTestRunner.class)
public class AppChatScreensTest {

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
    }

    private SchoolServerStub.Request socketMessage(String command) {
        SchoolServerStub.Request last = null;
        for (SchoolServerStub.Request request : server.requests()) {
            if ("WS".equals(request.method) && command.equals(request.apiName)) {
                last = request;
            }
        }
        return last;
    }

    @Test
    public void aClassContactBookListsTheClasssChatRooms() throws Exception {
        signIn("signin/hmbook_tea");
        HMBookListActivity activity = open(HMBookListActivity.class, new Intent().putExtra("nowDate", "20261216")
                .putExtra("data", new JSONObject().put("clsno", "305").put("subno", "01").put("classname", "三年五班").toString()));
        awaitText(activity, "王小明");

        JSONObject body = new JSONObject(sent(server, "getChatList").body);
        assertEquals("305", body.getString("clsno"));
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        assertTrue(texts(activity.getWindow().getDecorView()).contains("老師好，明天請假一天"));

        tapText(activity.getWindow().getDecorView(), "王小明");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppChatRoomActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("c301-01", new JSONObject(next.getStringExtra("chatRoomData")).getString("chat_id"));
    }

    @Test
    public void teacherChatsInARoomOverTheSocket() throws Exception {
        AppChatRoomActivity activity = openRoom();
        RecyclerView messages = activity.findViewById(R.id.recyclerView);
        settle();
        assertEquals("c301-01", new JSONObject(sent(server, "getMemberList").body).getString("chat_id"));
        assertEquals("m1001", new JSONObject(sent(server, "getMsgList").body).getString("member_id"));
        assertEquals("3", ((android.widget.TextView) activity.findViewById(R.id.tv_member_count)).getText().toString());

        EditText input = activity.findViewById(R.id.frame_message_bar).findViewById(R.id.et_message);
        input.setText("好的，已收到請假");
        tap(activity.findViewById(R.id.frame_message_bar).findViewById(R.id.img_send));
        // The stand-in relays the message back; the room adds it (under a day notice of its own).
        SchoolServerRule.awaitMain(() -> messages.getAdapter().getItemCount() > 5);
        SchoolServerRule.awaitMain(() -> socketMessage("chat") != null);

        JSONObject chat = new JSONObject(socketMessage("chat").body);
        assertEquals("好的，已收到請假", chat.getJSONObject("data").getString("content"));
        assertEquals("c301-01", chat.getJSONObject("data").getString("chat_id"));
        assertEquals("isConflictByAi", new JSONObject(socketMessage("ai").body).getJSONObject("data").getString("method"));
        assertEquals("m1001", chat.getJSONObject("data").getString("member_id"));
        assertEquals("305", chat.getJSONObject("data").getString("sendto"));
    }

    @Test
    public void teacherBroadcastsToTheTickedRooms() throws Exception {
        signIn("login");
        HMBookListActivity list = open(HMBookListActivity.class, new Intent().putExtra("nowDate", "20261216"));
        awaitText(list, "王小明");
        tap(list.findViewById(R.id.img_broadcast));
        AppChatBroadcastActivity activity = open(AppChatBroadcastActivity.class, shadowOf(list).getNextStartedActivity());
        awaitText(activity, "王小明");

        tap(activity.findViewById(R.id.checkbox_all_select));
        ((EditText) activity.findViewById(R.id.frame_message_bar).findViewById(R.id.et_message)).setText("明天校外教學");
        tap(activity.findViewById(R.id.frame_message_bar).findViewById(R.id.img_send));
        SchoolServerRule.awaitMain(() -> sent(server, "multiChat") != null);

        JSONObject body = new JSONObject(sent(server, "multiChat").body);
        assertEquals("明天校外教學", body.getString("content"));
        // The rooms of the subject 01 the screen was opened for.
        assertEquals("c301-01,c301-02", body.getString("chat_ids"));
        assertEquals(1001, body.getInt("parid"));
    }

    @Test
    public void broadcastWithoutTickedRoomsSaysSo() throws Exception {
        signIn("signin/hmbook_tea");
        AppChatBroadcastActivity activity = open(AppChatBroadcastActivity.class, new Intent().putExtra("clsno", "305").putExtra("subno", "01"));
        awaitText(activity, "王小明");

        ((EditText) activity.findViewById(R.id.frame_message_bar).findViewById(R.id.et_message)).setText("明天校外教學");
        tap(activity.findViewById(R.id.frame_message_bar).findViewById(R.id.img_send));
        assertTrue(texts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("未選取聊天室"));
        assertEquals(null, sent(server, "multiChat"));
    }

    @Test
    public void managerSeesTheClassesWithConflictsAndOpensOnesRooms() throws Exception {
        signIn("signin/hmbook_admin");
        HMBookListActivity activity = open(HMBookListActivity.class, new Intent());
        awaitText(activity, "三年五班");

        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        tapText(activity.getWindow().getDecorView(), "三年五班");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppChatManagerRoomListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("305", next.getStringExtra("clsno"));
        assertEquals(2, next.getIntExtra("conflict_count", 0));

        AppChatManagerRoomListActivity rooms = open(AppChatManagerRoomListActivity.class, next);
        awaitText(rooms, "王小明");
        assertEquals("getChatListForManager", new JSONObject(sent(server, "getChatListForManager").body).getString("method"));
    }

    @Test
    public void managersClassFilterOutlastsTheRefetchOnReturn() throws Exception {
        signIn("signin/hmbook_admin");
        ActivityController<HMBookListActivity> controller = Robolectric.buildActivity(HMBookListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HMBookListActivity.class)).setup();
        HMBookListActivity activity = controller.get();
        awaitText(activity, "三年五班");
        RecyclerView classes = activity.findViewById(R.id.recyclerView);

        tap(activity.findViewById(R.id.linear_class_option));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        settle();
        assertEquals(1, classes.getAdapter().getItemCount());

        // Back from another screen: the list is fetched again and still shows the chosen class only.
        controller.pause().resume();
        android.app.Dialog loading = ShadowDialog.getLatestDialog();
        SchoolServerRule.awaitMain(() -> !loading.isShowing());
        settle();
        assertEquals(1, classes.getAdapter().getItemCount());
        assertEquals("三年五班", ((android.widget.TextView) activity.findViewById(R.id.tv_class_option)).getText().toString());
    }

    @Test
    public void aFailureAfterTheManagerLeftShowsNothing() throws Exception {
        signIn("signin/hmbook_admin");
        server.stop();
        ActivityController<HMBookListActivity> controller = Robolectric.buildActivity(HMBookListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HMBookListActivity.class)).create().start().resume();
        android.app.Dialog loading = ShadowDialog.getLatestDialog();

        // The manager leaves while the classes are asked for; the failure comes afterwards.
        controller.pause().stop().destroy();
        SchoolServerRule.awaitMain(() -> ShadowLog.getLogsForTag("AppChatManagerListFragment").stream()
                .anyMatch(log -> log.msg.startsWith("getConflictClassList: result")));
        settle();
        assertEquals(loading, ShadowDialog.getLatestDialog());
    }

    @Test
    public void managerReadsTheConflictStatistics() throws Exception {
        signIn("signin/hmbook_admin");
        AppChatManagerStatisticActivity activity = open(AppChatManagerStatisticActivity.class, new Intent());
        awaitText(activity, "全校留言簿");
        SchoolServerRule.awaitMain(() -> "20".equals(((android.widget.TextView) activity.findViewById(R.id.tv_total_count)).getText().toString()));

        assertEquals("3", ((android.widget.TextView) activity.findViewById(R.id.tv_conflict_count)).getText().toString());
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        JSONObject body = new JSONObject(sent(server, "getConflictStatisticList").body);
        assertFalse(body.has("clsno"));
    }

    @Test
    public void messageSearchListsTheHits() throws Exception {
        signIn("signin/hmbook_tea");
        AppChatMessageSearchActivity activity = open(AppChatMessageSearchActivity.class, new Intent().putExtra("chat_id", "c301-01"));
        EditText search = activity.findViewById(R.id.et_search);
        search.setText("請假");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        SchoolServerRule.awaitMain(() -> sent(server, "searchChat") != null);
        settle();
        SchoolServerRule.awaitMain(() -> ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter().getItemCount() == 1);

        JSONObject body = new JSONObject(sent(server, "searchChat").body);
        assertEquals("c301-01", body.getString("chat_id"));
        assertEquals("請假", body.getString("keyword"));
    }

    @Test
    public void managerAsksTheAiForAnAnalysis() throws Exception {
        signIn("signin/hmbook_admin");
        AppChatAiAnalyzeSheetActivity activity = open(AppChatAiAnalyzeSheetActivity.class, new Intent().putExtra("chat_id", "c301-01"));
        SchoolServerRule.awaitMain(() -> ((android.widget.TextView) activity.findViewById(R.id.tv_ai_analyze)).getText().toString().startsWith("事件概述"));

        assertEquals(3, new JSONObject(sent(server, "getAnalysisByAi").body).getInt("days"));
        assertTrue(((android.widget.TextView) activity.findViewById(R.id.tv_ai_analyze)).getText().toString().contains("建議：老師可說明請假方式"));
    }

    /**
     * 王小明's room as the teacher's contact book opens it outside group mode (no class row, the
     * teacher's own class), its messages loaded: two day notices and the stand-in's three messages.
     */
    private AppChatRoomActivity openRoom() throws Exception {
        signIn("login");
        HMBookListActivity list = open(HMBookListActivity.class, new Intent().putExtra("nowDate", "20261216"));
        awaitText(list, "王小明");
        tapText(list.getWindow().getDecorView(), "王小明");
        AppChatRoomActivity activity = open(AppChatRoomActivity.class, shadowOf(list).getNextStartedActivity());
        SchoolServerRule.awaitMain(() -> ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter().getItemCount() == 5);
        return activity;
    }

    /** Taps the message bar's attach icon, then the menu's entry (照片 or 檔案); for 照片 also the source (0 相機, 1 圖片庫). */
    private static Intent attach(Activity activity, String entry, int source) {
        View bar = activity.findViewById(R.id.frame_message_bar);
        tap(bar.findViewById(R.id.img_attaches));
        tapText(bar, entry);
        if (source >= 0) {
            shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(source);
            settle();
        }
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private static void send(Activity activity, String text) {
        View bar = activity.findViewById(R.id.frame_message_bar);
        ((EditText) bar.findViewById(R.id.et_message)).setText(text);
        tap(bar.findViewById(R.id.img_send));
    }

    private static final File MASCOT = new File("src/main/res/drawable/homepage_mascot.png");
    private static final File GOLD = new File("src/main/res/drawable/bg_kinmen_gold.png");

    @Test
    public void aPickedFileIsUploadedAndTheChatCarriesItsPath() throws Exception {
        AppChatRoomActivity activity = openRoom();
        File pdf = File.createTempFile("notes", ".pdf");
        Files.write(pdf.toPath(), "%PDF-1.4".getBytes(StandardCharsets.US_ASCII));
        Intent picker = attach(activity, "檔案", -1);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
        settle();
        send(activity, "一份檔案");
        SchoolServerRule.awaitMain(() -> socketMessage("chat") != null);

        assertEquals(pdf.getName() + " (8 bytes)", new JSONObject(sent(server, "appparser/save").body).getString("file"));
        JSONObject file = new JSONObject(socketMessage("chat").body).getJSONObject("data").getJSONArray("filelist").getJSONObject(0);
        assertEquals("central/webapi/upload/clm2/" + pdf.getName(), file.getString("filepath"));
    }

    @Test
    public void aPictureRemovedFromTheAttachmentBarIsNeitherUploadedNorSent() throws Exception {
        AppChatRoomActivity activity = openRoom();
        Intent picker = attach(activity, "照片", 1);
        Intent picked = new Intent().setData(Uri.fromFile(MASCOT));
        picked.setClipData(ClipData.newRawUri(null, Uri.fromFile(MASCOT)));
        picked.getClipData().addItem(new ClipData.Item(Uri.fromFile(GOLD)));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, picked);
        settle();
        tap(activity.findViewById(R.id.frame_attaches_bar).findViewById(R.id.delBtn));
        send(activity, "一張照片");
        SchoolServerRule.awaitMain(() -> socketMessage("chat") != null);

        assertEquals(1, server.requests().stream().filter(r -> r.path.endsWith("appparser/save")).count());
        JSONArray files = new JSONObject(socketMessage("chat").body).getJSONObject("data").getJSONArray("filelist");
        assertEquals(1, files.length());
        assertEquals("central/webapi/upload/clm2/bg_kinmen_gold.png", files.getJSONObject(0).getString("filepath"));
    }

    /** The broadcast screen of class 305's teacher, every parent chosen. */
    private static AppChatBroadcastActivity broadcastToAll() throws Exception {
        signIn("signin/hmbook_tea");
        AppChatBroadcastActivity activity = open(AppChatBroadcastActivity.class, new Intent().putExtra("clsno", "305").putExtra("subno", "01"));
        awaitText(activity, "王小明");
        tap(activity.findViewById(R.id.checkbox_all_select));
        return activity;
    }

    @Test
    public void aBroadcastCarriesThePathOfItsPickedPicture() throws Exception {
        AppChatBroadcastActivity activity = broadcastToAll();
        Intent picker = attach(activity, "照片", 1);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(MASCOT)));
        settle();
        send(activity, "校外教學照片");
        SchoolServerRule.awaitMain(() -> sent(server, "multiChat") != null);

        assertEquals("homepage_mascot.png (241 bytes)", new JSONObject(sent(server, "appparser/save").body).getString("file"));
        JSONObject file = new JSONObject(sent(server, "multiChat").body).getJSONArray("filelist").getJSONObject(0);
        assertEquals("central/webapi/upload/clm2/homepage_mascot.png", file.getString("filepath"));
    }

    @Test
    public void aBroadcastCarriesThePathOfItsCameraPhoto() throws Exception {
        AppChatBroadcastActivity activity = broadcastToAll();
        Intent camera = attach(activity, "照片", 0);
        try (OutputStream out = activity.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(new byte[]{1, 2, 3});
        }
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        settle();
        send(activity, "相機照片");
        SchoolServerRule.awaitMain(() -> sent(server, "multiChat") != null);

        String upload = new JSONObject(sent(server, "appparser/save").body).getString("file");
        assertTrue(upload, upload.matches("IMG_\\d+\\.jpg \\(3 bytes\\)"));
        String path = new JSONObject(sent(server, "multiChat").body).getJSONArray("filelist").getJSONObject(0).getString("filepath");
        assertEquals("central/webapi/upload/clm2/" + upload.substring(0, upload.indexOf(' ')), path);
    }

    // ---- rules ----

    @Test
    public void socketFramesReachTheRightCallbacks() throws Exception {
        StringBuilder heard = new StringBuilder();
        ChatProtocol protocol = new ChatProtocol(new ChatProtocol.Listener() {
            @Override
            public void onCommandResult(String command, JSONObject result) {
                heard.append(command).append(':').append(result.optString("uuid")).append(';');
            }

            @Override
            public void onCommandError(String command, String errorMessage) {
                heard.append(command).append('!').append(errorMessage).append(';');
            }
        });
        assertEquals("{\"command\":\"read\",\"data\":{\"a\":1}}", protocol.buildRequest("read", new JSONObject().put("a", 1)).toString());
        protocol.handleMessage("{\"command\":\"chat\",\"result\":{\"uuid\":\"m9\"}}");
        protocol.handleMessage("{\"command\":\"recall\",\"error\":\"已超過可收回時間\"}");
        protocol.handleMessage("not json");
        protocol.handleMessage("{\"result\":{}}");
        assertEquals("chat:m9;recall!已超過可收回時間;", heard.toString());
        assertTrue(ChatProtocol.isFatalCloseCode(4001));
        assertFalse(ChatProtocol.isFatalCloseCode(1001));
    }
}
