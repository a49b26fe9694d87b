package tw.com.gartavan.app.scss12.schapp.pub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.core.ActionHandler;
import app.core.RefreshListener;
import core.DateChangeListener;
import tw.com.ischool.ntpc.R;

/** The tab bars, the side menu and the date bar that the screens put into their layouts. */
@RunWith(RobolectricTestRunner.class)
public class TabsAndMenusTest {

    /** A screen that overrides one name of each listener, as the screens do. */
    public static class Host extends FragmentActivity implements RefreshListener, ActionHandler, DateChangeListener {
        final List<String> calls = new ArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout frame = new FrameLayout(this);
            frame.setId(R.id.modeltopLayout);
            setContentView(frame);
        }

        View show(Fragment fragment) {
            getSupportFragmentManager().beginTransaction().replace(R.id.modeltopLayout, fragment).commitNow();
            return fragment.getView();
        }

        @Override public void onSubTabSelected(int position) { calls.add("tab " + position); }
        @Override public void onTabChanged(int position) { calls.add("tag " + position); }
        @Override public void onMenuAction(String action, JSONObject item, int position) {
            calls.add(action + " " + item.optString("prog_name") + position);
        }
        @Override public void onDateChanged(String date) { calls.add(date); }
    }

    /** A homepage's tab bar that overrides one of the selection names. */
    public static class HomepageTabs extends TabFragment {
        int selected = -1;

        @Override
        public void setSelectedIndex(int index) {
            selected = index;
        }
    }

    private static TextView tabName(View bar, int index) {
        return ((ViewGroup) ((ViewGroup) bar.findViewById(R.id.tabRow)).getChildAt(index)).findViewById(R.id.tabName);
    }

    @Test
    public void aTapMovesTheHighlightAndReachesTheNameTheScreenOverrides() throws Exception {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        String[] tabs = new String[3];
        for (int i = 0; i < 3; i++) {
            tabs[i] = new JSONObject().put("name", "分頁" + i).put("select_text_color", "#ff0000").toString();
        }
        TabFragment tabFragment = TabFragment.newInstance(tabs, 0, 3, 22);
        View bar = host.show(tabFragment);

        ((View) tabName(bar, 2).getParent().getParent()).performClick();
        ((View) tabName(bar, 2).getParent().getParent()).performClick();
        assertEquals(Color.RED, tabName(bar, 2).getCurrentTextColor());
        tabFragment.selectTab(0);
        assertEquals(Color.RED, tabName(bar, 0).getCurrentTextColor());

        View tags = host.show(FunctionTag.newInstance(new JSONArray()
                .put(new JSONObject().put("tagName", "卡片管理")).put(new JSONObject().put("tagName", "出入紀錄")), 0));
        assertEquals("出入紀錄", tabName(tags, 1).getText().toString());
        ((View) tabName(tags, 1).getParent().getParent()).performClick();

        assertEquals(List.of("tab 2", "tag 1"), host.calls);
    }

    @Test
    public void setCurrentTabReachesTheNameASubclassOverrides() {
        HomepageTabs tabs = new HomepageTabs();
        tabs.setCurrentTab(2);
        assertEquals(2, tabs.selected);
    }

    @Test
    public void theMenuListsTheModulesThenTheFixedEntriesAndReportsTaps() throws Exception {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        MenuList menu = new MenuList(host, app.core.GlobalConfig.getInstance());
        View view = host.show(menu);
        menu.setHeaderTitle("新北校園通");
        menu.setPosName("導師");
        menu.setProgList(new JSONArray().put(new JSONObject().put("prog_name", "學生請假")));

        assertEquals("新北校園通", ((TextView) view.findViewById(R.id.menuTitle)).getText().toString());
        ViewGroup items = view.findViewById(R.id.menuItems);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < items.getChildCount(); i++) {
            names.add(((TextView) items.getChildAt(i)).getText().toString());
        }
        assertEquals(List.of("學生請假", "關於", "操作說明", "設定", "登出"), names);

        items.getChildAt(0).performClick();
        items.getChildAt(4).performClick();
        assertEquals(List.of("prog 學生請假-1", "logout -1"), host.calls);
    }

    @Test
    public void theDateBarStepsByDayAndReportsTheDate() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        View bar = host.show(new ModelDatebar(host, "20240229", "#5951cd", "1", true, "yyyy-MM-dd(E)"));
        TextView date = bar.findViewById(R.id.datebarDate);
        assertEquals("2024-02-29(四)", date.getText().toString());

        bar.findViewById(R.id.datebarNext).performClick();
        assertEquals("2024-03-01(五)", date.getText().toString());
        bar.findViewById(R.id.datebarPrev).performClick();
        bar.findViewById(R.id.datebarPrev).performClick();

        assertEquals(List.of("20240301", "20240229", "20240228"), host.calls);
        assertTrue(date.isClickable());
    }
}
