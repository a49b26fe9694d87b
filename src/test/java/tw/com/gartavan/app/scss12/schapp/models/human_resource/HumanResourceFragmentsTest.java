package tw.com.gartavan.app.scss12.schapp.models.human_resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.app.Dialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import account.AccountManager;
import network.SchoolServerRule;
import server.SchoolServerStub;
import tw.com.gartavan.app.scss12.schapp.models.human_resource.activity.HumanResourceDeptAuthActivity;
import tw.com.gartavan.app.scss12.schapp.models.human_resource.fragment.HumanResourceAuthFragment;
import tw.com.gartavan.app.scss12.schapp.models.human_resource.fragment.HumanResourceClassFragment;
import tw.com.ischool.ntpc.R;

@RunWith(RobolectricTestRunner.class)
public class HumanResourceFragmentsTest {

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    private FragmentActivity host;

    @Before
    public void signIn() throws Exception {
        String login = new String(Files.readAllBytes(Paths.get("stubs/server/data/login.json")), StandardCharsets.UTF_8);
        AccountManager.getInstance().setUser(new JSONObject(login).getJSONObject("user"));
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    private View show(Fragment fragment) {
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment.requireView();
    }

    private static RecyclerView listOf(View root) throws InterruptedException {
        RecyclerView list = root.findViewById(R.id.recyclerView);
        SchoolServerRule.awaitMain(() -> list.getAdapter().getItemCount() > 0);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        return list;
    }

    private static String text(ViewGroup row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private SchoolServerStub.Request sent(String apiName) {
        for (SchoolServerStub.Request r : server.requests()) {
            if (apiName.equals(r.apiName)) return r;
        }
        throw new AssertionError("not sent: " + apiName);
    }

    @Test
    public void authListsDepartmentsAndOpensTheTappedOne() throws Exception {
        View root = show(HumanResourceAuthFragment.newInstance());
        RecyclerView list = listOf(root);
        TextView notice = root.findViewById(R.id.tv_notification);
        SchoolServerRule.awaitMain(() -> notice.getText().length() > 0);

        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("教務處", text((ViewGroup) list.getChildAt(0), R.id.tv_name));
        assertEquals("30日內職務權限異動資料 2筆，請點選確認", notice.getText().toString());
        assertEquals(View.VISIBLE, root.findViewById(R.id.layout_notification).getVisibility());

        list.getChildAt(1).performClick();
        Intent opened = shadowOf(host).getNextStartedActivity();
        assertEquals(HumanResourceDeptAuthActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("D02", opened.getStringExtra("deptId"));
        assertEquals("學務處", opened.getStringExtra("deptName"));
    }

    @Test
    public void moduleTabSumsTheAuthorizationCounts() throws Exception {
        View root = show(HumanResourceAuthFragment.newInstance());
        listOf(root);
        root.findViewById(R.id.btn_by_module).performClick();
        RecyclerView list = root.findViewById(R.id.recyclerView);
        SchoolServerRule.awaitMain(() -> server.requests().stream().anyMatch(r -> "fetchModuleAuth".equals(r.apiName))
                && list.getAdapter().getItemCount() == 3 && firstName(list).equals("差假管理"));
        list.layout(0, 0, 1000, 3000);

        assertEquals("3人", text((ViewGroup) list.getChildAt(0), R.id.tv_badge));
        assertEquals("4人", text((ViewGroup) list.getChildAt(1), R.id.tv_badge));
        assertEquals("0人", text((ViewGroup) list.getChildAt(2), R.id.tv_badge));
    }

    private static String firstName(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        return list.getChildCount() == 0 ? "" : text((ViewGroup) list.getChildAt(0), R.id.tv_name);
    }

    @Test
    public void classListShowsTheFirstTermsClassesAndDeletesOne() throws Exception {
        View root = show(HumanResourceClassFragment.newInstance());
        RecyclerView list = listOf(root);

        assertEquals("113學年度第2學期", ((TextView) root.findViewById(R.id.tv_seyear)).getText().toString());
        JSONObject fetch = new JSONObject(sent("fetchClasses").body);
        assertEquals("113", fetch.getString("seyear"));
        assertEquals("2", fetch.getString("sesem"));
        assertEquals("701 七年一班", text((ViewGroup) list.getChildAt(0), R.id.tv_name));
        assertEquals("尚未指派", text((ViewGroup) list.getChildAt(1), R.id.tv_badge));

        list.getChildAt(2).findViewById(R.id.img_delete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(android.R.id.button1).performClick();
        SchoolServerRule.awaitMain(() -> server.requests().stream().anyMatch(r -> "deleteClass".equals(r.apiName)));

        JSONObject delete = new JSONObject(sent("deleteClass").body);
        assertEquals("c-703", delete.getString("uuid"));
        assertEquals("703", delete.getString("classid"));
        assertEquals("113", delete.getString("seyear"));
        assertEquals("2", delete.getString("sesem"));
    }

    @Test
    public void copyingThePreviousTermReportsHowManyWereCopied() throws Exception {
        View root = show(HumanResourceClassFragment.newInstance());
        listOf(root);

        root.findViewById(R.id.btn_copy_prev).performClick();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        SchoolServerRule.awaitMain(() -> server.requests().stream().anyMatch(r -> "copyPrevClasses".equals(r.apiName))
                && ShadowDialog.getShownDialogs().size() >= 2);

        String shown = ShadowDialog.getShownDialogs().stream()
                .map(d -> d.findViewById(android.R.id.message))
                .filter(v -> v instanceof TextView)
                .map(v -> ((TextView) v).getText().toString())
                .reduce("", (a, b) -> a + "|" + b);
        assertTrue(shown, shown.contains("成功複製了 3 筆班級資料"));
    }
}
