package tw.com.gartavan.app.scss12.schapp.models.leave_agent_new;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import account.AccountManager;
import network.SchoolServerRule;
import server.SchoolServerStub;
import tw.com.ischool.ntpc.R;
import util.DateUtil;

/** The overseas-travel reports: the list with its filters, downloads and revoking, and the report form. */
@RunWith(RobolectricTestRunner.class)
public class GoabroadTest {

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    @Before
    public void signIn() throws Exception {
        AccountManager.getInstance().setUser(new JSONObject(read("stubs/server/data/login.json")).getJSONObject("user"));
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    /** Row i of the stand-in's report list, as the list screen hands it to the form. */
    private static JSONObject report(int i) throws Exception {
        return new JSONObject(read("stubs/server/data/goabroad_list.json")).getJSONArray("result").getJSONObject(i);
    }

    private int count(String apiName) {
        int n = 0;
        for (SchoolServerStub.Request r : server.requests()) if (apiName.equals(r.apiName)) n++;
        return n;
    }

    private JSONObject lastBody(String apiName) throws Exception {
        SchoolServerStub.Request last = null;
        for (SchoolServerStub.Request r : server.requests()) if (apiName.equals(r.apiName)) last = r;
        return last == null ? null : new JSONObject(last.body);
    }

    private static AlertDialog shownDialog() {
        AlertDialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()) found = (AlertDialog) d;
        }
        return found;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private NewLeaveAgentGoabroad openList() throws Exception {
        NewLeaveAgentGoabroad list = Robolectric.buildActivity(NewLeaveAgentGoabroad.class, new Intent()
                .putExtra("prog_name_en", "web-leave-agent-goabroad").putExtra("prog_name", "出國報備")).setup().get();
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        SchoolServerRule.awaitMain(() -> rows.getAdapter().getItemCount() == 3 && count("getSchposition") == 1);
        rows.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1000, 6000);
        return list;
    }

    private static View row(Activity list, int i) {
        return ((RecyclerView) list.findViewById(R.id.recyclerView)).getChildAt(i);
    }

    @Test
    public void listShowsThisMonthsReports() throws Exception {
        NewLeaveAgentGoabroad list = openList();

        JSONObject body = lastBody("goabroad_list");
        String today = DateUtil.today(8);
        assertEquals(today.substring(0, 6) + "01", body.getString("sdate"));
        assertEquals("1", body.getString("excluderevoke"));
        assertEquals(0, body.getJSONArray("teaids").length());

        View first = row(list, 0);
        assertEquals("教務主任 / 王主任", text(first, R.id.tv_posname_teaname));
        assertEquals("大陸上海", text(first, R.id.tv_nation_place));
        ViewGroup links = first.findViewById(R.id.layout_download);
        assertEquals(2, links.getChildCount());
        assertEquals("下載 網站登錄完成畫面截圖", ((TextView) links.getChildAt(0)).getText().toString());
        assertEquals("無", text(row(list, 1), R.id.tv_memo));
        View revoked = row(list, 2);
        assertEquals(View.GONE, revoked.findViewById(R.id.tv_edit).getVisibility());
        assertTrue(text(revoked, R.id.tv_status).startsWith("陳老師 註銷 "));
    }

    @Test
    public void aDepartmentFilterSendsItsTeachers() throws Exception {
        NewLeaveAgentGoabroad list = openList();
        list.findViewById(R.id.tv_dept).performClick();
        shadowOf(shownDialog()).clickOnItem(1);
        assertEquals("教務處", text(list, R.id.tv_dept));
        list.findViewById(R.id.btn_query).performClick();
        SchoolServerRule.awaitMain(() -> count("goabroad_list") == 2);
        JSONArray ids = lastBody("goabroad_list").getJSONArray("teaids");
        assertEquals("[\"1002\",\"1003\"]", ids.toString());

        list.findViewById(R.id.tv_person).performClick();
        shadowOf(shownDialog()).clickOnItem(1);
        assertEquals("林組長", text(list, R.id.tv_person));
        list.findViewById(R.id.btn_query).performClick();
        SchoolServerRule.awaitMain(() -> count("goabroad_list") == 3);
        assertEquals("[\"1003\"]", lastBody("goabroad_list").getJSONArray("teaids").toString());
    }

    @Test
    public void aPersonNeedsADepartmentFirst() throws Exception {
        NewLeaveAgentGoabroad list = openList();
        list.findViewById(R.id.tv_person).performClick();
        TextView message = shownDialog().findViewById(android.R.id.message);
        assertEquals("請先選擇處室", message.getText().toString());
    }

    @Test
    public void revokingAReportSendsItsIdAndReloads() throws Exception {
        NewLeaveAgentGoabroad list = openList();
        row(list, 0).findViewById(R.id.tv_revoke).performClick();
        AlertDialog confirm = shownDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SchoolServerRule.awaitMain(() -> count("goabroad_revoke") == 1 && count("goabroad_list") == 2);
        assertEquals("71", lastBody("goabroad_revoke").getString("id"));
    }

    /**
     * The screen adds "/oauth_download/..." to the server address; the stand-in reads a doubled
     * slash after its address as a host, so this test's school address ends without one.
     */
    @Test
    public void anAttachmentIsDownloaded() throws Exception {
        AccountManager.getInstance().setUser(new JSONObject(read("stubs/server/data/login.json")).getJSONObject("user")
                .put("target_url", "https://demo-es.ntpc.example"));
        NewLeaveAgentGoabroad list = openList();
        ViewGroup links = row(list, 1).findViewById(R.id.layout_download);
        assertEquals("下載 相關文件", ((TextView) links.getChildAt(0)).getText().toString());
        links.getChildAt(0).performClick();
        SchoolServerRule.awaitMain(() -> fetched("binary/GA-72-file"));
        JSONObject body = lastBody("goabroad_download");
        assertEquals("E72", body.getString("eid"));
        assertEquals("file", body.getString("file_key"));
        long end = System.currentTimeMillis() + 5000;
        while (!ShadowToast.showedToast("下載完成") && System.currentTimeMillis() < end) settle();
        assertTrue(server.requests() + " / " + ShadowToast.getTextOfLatestToast(), ShadowToast.showedToast("下載完成"));
        Intent view = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getData().toString().endsWith("itinerary.pdf"));
    }

    private boolean fetched(String pathEnd) {
        for (SchoolServerStub.Request r : server.requests()) if (r.path.endsWith(pathEnd)) return true;
        return false;
    }

    @Test
    public void addAndEditOpenTheForm() throws Exception {
        NewLeaveAgentGoabroad list = openList();
        row(list, 1).findViewById(R.id.tv_edit).performClick();
        Intent edit = shadowOf(list).getNextStartedActivity();
        assertEquals(NewLeaveAgentGoabroadEdit.class.getName(), edit.getComponent().getClassName());
        assertEquals("72", new JSONObject(edit.getStringExtra("data")).getString("id"));
    }

    @Test
    public void aNewReportNeedsAPerson() throws Exception {
        NewLeaveAgentGoabroadEdit form = Robolectric.buildActivity(NewLeaveAgentGoabroadEdit.class, new Intent()).setup().get();
        clickSave(form);
        assertEquals("請選擇人員", ShadowToast.getTextOfLatestToast());
        assertNull(lastBody("goabroad_insert"));
    }

    @Test
    public void aNewReportToTheMainlandShowsTheNoticeAndTheRule() throws Exception {
        NewLeaveAgentGoabroadEdit form = Robolectric.buildActivity(NewLeaveAgentGoabroadEdit.class, new Intent()).setup().get();
        SchoolServerRule.awaitMain(() -> count("getSchposition") == 1);
        settle();
        form.findViewById(R.id.tv_edit_dept).performClick();
        shadowOf(shownDialog()).clickOnItem(0);
        form.findViewById(R.id.tv_edit_person).performClick();
        shadowOf(shownDialog()).clickOnItem(0);
        assertEquals("王主任", text(form, R.id.tv_edit_person));

        ((ViewGroup) form.findViewById(R.id.tagflow_abroad_place)).getChildAt(0).performClick();
        SchoolServerRule.awaitMain(() -> count("go_abroad_reg_rule") == 1 && count("goabroad_mainland_notice") == 1
                && form.findViewById(R.id.layout_go_abroad_mac).getVisibility() == View.VISIBLE && shownDialog() != null);
        assertEquals("赴陸注意事項", shadowOf(shownDialog()).getTitle().toString());
        JSONObject rule = lastBody("go_abroad_reg_rule");
        assertEquals(1002, rule.getInt("teaid"));
        assertEquals("大陸", rule.getString("nation"));
        assertEquals("網站登錄完成畫面截圖", text(form, R.id.tv_mac_reg_label));
        assertEquals(View.VISIBLE, form.findViewById(R.id.tv_mac_reg_required).getVisibility());
    }

    @Test
    public void editingAReportSendsTheUpdate() throws Exception {
        NewLeaveAgentGoabroadEdit form = Robolectric.buildActivity(NewLeaveAgentGoabroadEdit.class,
                new Intent().putExtra("data", report(1).toString())).setup().get();
        assertEquals("林組長", text(form, R.id.tv_edit_person));
        assertEquals("itinerary.pdf", text(form, R.id.tv_other_filename));
        clickSave(form);
        SchoolServerRule.awaitMain(() -> count("goabroad_update") == 1 && form.isFinishing());

        JSONObject body = lastBody("goabroad_update");
        assertEquals("72", body.getString("id"));
        assertEquals("1003", body.getString("teaid"));
        assertEquals("其他國家", body.getString("nation"));
        assertEquals("東京", body.getString("place"));
        assertEquals("/central/goabroad/72/itinerary.pdf", body.getString("file"));
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertNull(lastBody("uploadData_3"));
    }

    /** The first report (大陸) in the edit form, its rule loaded and its confirmation ticked. */
    private NewLeaveAgentGoabroadEdit mainlandReport() throws Exception {
        NewLeaveAgentGoabroadEdit form = Robolectric.buildActivity(NewLeaveAgentGoabroadEdit.class,
                new Intent().putExtra("data", report(0).toString())).setup().get();
        CheckBox confirm = form.findViewById(R.id.chkBox_mac_confirm);
        SchoolServerRule.awaitMain(() -> count("go_abroad_reg_rule") == 1 && confirm.isChecked());
        return form;
    }

    @Test
    public void aMainlandReportKeepsItsFilesButNeedsTheConfirmation() throws Exception {
        NewLeaveAgentGoabroadEdit form = mainlandReport();
        CheckBox confirm = form.findViewById(R.id.chkBox_mac_confirm);
        assertEquals("reg_shot.png", text(form, R.id.tv_mac_reg_filename));
        assertEquals(0, count("goabroad_mainland_notice"));

        confirm.setChecked(false);
        clickSave(form);
        assertEquals("請勾選已完成陸委會動態登錄", ShadowToast.getTextOfLatestToast());
        assertEquals(0, count("goabroad_update"));
    }

    @Test
    public void aPictureAndAFileAreUploadedAndSavedWithTheReport() throws Exception {
        NewLeaveAgentGoabroadEdit form = mainlandReport();
        File shot = new File(form.getCacheDir(), "shot.png");
        Files.copy(Paths.get("src/main/res/drawable/homepage_mascot.png"), shot.toPath(), StandardCopyOption.REPLACE_EXISTING);
        pick(form, R.id.tv_mac_reg_choose, 1, shot); // 圖片庫
        File report = new File(form.getCacheDir(), "report.pdf");
        Files.write(report.toPath(), "%PDF-1.4\n%%EOF\n".getBytes(StandardCharsets.US_ASCII));
        pick(form, R.id.tv_mac_report_choose, 2, report); // 上傳附件
        clickSave(form);
        SchoolServerRule.awaitMain(() -> count("goabroad_update") == 1 && form.isFinishing());

        assertTrue(server.requests().stream().anyMatch(r -> r.body.contains("\"file\":\"shot.png (")));
        assertTrue(server.requests().stream().anyMatch(r -> r.body.contains("\"file\":\"report.pdf (")));
        JSONObject body = lastBody("goabroad_update");
        assertEquals("/central/webapi/upload/upload/shot.png", body.getString("reg_shot_file"));
        assertEquals("/central/webapi/upload/upload/report.pdf", body.getString("report_file"));
    }

    /** A file slot's 選擇檔案, the source at index, and the picker answering with the file. */
    private static void pick(Activity form, int chooser, int index, File picked) throws Exception {
        form.findViewById(chooser).performClick();
        shadowOf(shownDialog()).clickOnItem(index);
        Intent picker = shadowOf(form).getNextStartedActivityForResult().intent;
        shadowOf(form).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        settle();
    }

    private static void clickSave(Activity form) {
        View bar = form.findViewById(R.id.modeltopLayout);
        View save = find((ViewGroup) bar, "儲存");
        save.performClick();
    }

    private static View find(ViewGroup group, String label) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView && label.contentEquals(((TextView) child).getText())) return child;
            if (child instanceof ViewGroup) {
                View found = find((ViewGroup) child, label);
                if (found != null) return found;
            }
        }
        return null;
    }
}
