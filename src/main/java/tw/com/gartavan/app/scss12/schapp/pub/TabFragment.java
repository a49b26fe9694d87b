package tw.com.gartavan.app.scss12.schapp.pub;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.TabSelectListener;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.ischool.ntpc.R;

/**
 * The tab bar that the screens put into their tab containers. Each tab is a JSON text: "name" (or
 * "tagName"), the colours when selected and not ("select_text_color", "unselect_text_color",
 * "select_underbar_color", "unselect_underbar_color", "select_background_color",
 * "unselect_background_color"), "icon" and "icon_select" drawables, "isDivideLine" (a line after
 * the tab) and "unread_count" (a badge). visibleCount tabs share the screen's width; more scroll.
 * A tap on another tab moves the highlight and tells the host activity (TabSelectListener); the
 * first tab and selectTab only move the highlight, because the screens show that tab themselves.
 */
public class TabFragment extends Fragment {

    static final int DEFAULT_TEXT_SIZE = 16;

    private List<JSONObject> tabs = new ArrayList<>();
    private int selectedIndex;
    private int visibleCount;
    private int textSize = DEFAULT_TEXT_SIZE;
    private LinearLayout tabRow;

    public static TabFragment newInstance(String[] tabs, int selectedIndex, int visibleCount) {
        return newInstance(tabs, selectedIndex, visibleCount, DEFAULT_TEXT_SIZE);
    }

    /** textSize in sp. */
    public static TabFragment newInstance(String[] tabs, int selectedIndex, int visibleCount, int textSize) {
        TabFragment fragment = new TabFragment();
        fragment.setArguments(arguments(tabs, selectedIndex, visibleCount, textSize));
        return fragment;
    }

    static Bundle arguments(String[] tabs, int selectedIndex, int visibleCount, int textSize) {
        Bundle args = new Bundle();
        args.putStringArray("jsons", tabs);
        args.putInt("index", selectedIndex);
        args.putInt("count", visibleCount);
        args.putInt("textSize", textSize);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        String[] jsons = args.getStringArray("jsons");
        tabs = toTabs(jsons == null ? new ArrayList<>() : Arrays.asList(jsons));
        selectedIndex = args.getInt("index");
        visibleCount = args.getInt("count", tabs.size());
        textSize = args.getInt("textSize", DEFAULT_TEXT_SIZE);
    }

    /** JSONObjects as they are, other items (text that is no JSON object) as a tab of that name. */
    private static List<JSONObject> toTabs(List<?> items) {
        List<JSONObject> result = new ArrayList<>();
        for (Object item : items) {
            if (item instanceof JSONObject) {
                result.add((JSONObject) item);
                continue;
            }
            try {
                result.add(new JSONObject(String.valueOf(item)));
            } catch (JSONException e) {
                result.add(new JSONObject(Collections.singletonMap("name", String.valueOf(item))));
            }
        }
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab, container, false);
        tabRow = view.findViewById(R.id.tabRow);
        showTabs();
        return view;
    }

    private void showTabs() {
        if (tabRow == null) {
            return;
        }
        tabRow.removeAllViews();
        int columns = Math.max(1, Math.min(visibleCount, tabs.size()));
        int width = getResources().getDisplayMetrics().widthPixels / columns;
        LayoutInflater inflater = LayoutInflater.from(requireContext());
        for (int i = 0; i < tabs.size(); i++) {
            JSONObject tab = tabs.get(i);
            View item = inflater.inflate(R.layout.fragment_tab_item, tabRow, false);
            item.setLayoutParams(new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
            styleTab(item, tab, i == selectedIndex);
            final int position = i;
            item.setOnClickListener(v -> onTabClick(position));
            tabRow.addView(item);
            if (tab.optBoolean("isDivideLine") && i < tabs.size() - 1) {
                View line = new View(requireContext());
                line.setBackgroundColor(Color.parseColor("#DDDDDD"));
                line.setLayoutParams(new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
                tabRow.addView(line);
            }
        }
    }

    private void styleTab(View item, JSONObject tab, boolean selected) {
        String state = selected ? "select_" : "unselect_";
        item.setBackgroundColor(color(tab, state + "background_color", "#00000000"));
        AlleTextView name = item.findViewById(R.id.tabName);
        name.setText(tab.optString("name", tab.optString("tagName")));
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        name.setTextColor(color(tab, state + "text_color", selected ? "#05b2ab" : "#959595"));
        item.findViewById(R.id.tabUnderbar).setBackgroundColor(
                color(tab, state + "underbar_color", selected ? "#05b2ab" : "#00000000"));
        int icon = tab.optInt(selected && tab.has("icon_select") ? "icon_select" : "icon");
        ImageView iconView = item.findViewById(R.id.tabIcon);
        iconView.setVisibility(icon != 0 ? View.VISIBLE : View.GONE);
        if (icon != 0) {
            iconView.setImageResource(icon);
        }
        int unread = tab.optInt("unread_count");
        AlleTextView badge = item.findViewById(R.id.tabBadge);
        badge.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
        badge.setText(String.valueOf(unread));
    }

    /** The tab's colour under key, or fallback when it has none that Color can read. */
    private static int color(JSONObject tab, String key, String fallback) {
        try {
            return Color.parseColor(tab.optString(key, fallback));
        } catch (IllegalArgumentException e) {
            return Color.parseColor(fallback);
        }
    }

    private void onTabClick(int position) {
        if (position == selectedIndex) {
            return;
        }
        selectTab(position);
        notifyHost(position);
    }

    /** Tells the host activity which tab was tapped. */
    protected void notifyHost(int position) {
        if (getActivity() instanceof TabSelectListener) {
            ((TabSelectListener) getActivity()).onTabSelected(position);
        }
    }

    /** Highlights the tab at position without telling the host. */
    public void selectTab(int position) {
        selectedIndex = position;
        showTabs();
    }

    // The homepages' tab bars override different ones of these names; each hands on to the next,
    // so that setCurrentTab reaches the one a subclass overrides.
    public void setCurrentTab(int position) {
        setSelectedIndex(position);
    }

    public void setSelectedIndex(int position) {
        setSelectedPosition(position);
    }

    public void setSelectedPosition(int position) {
        setTabIndex(position);
    }

    public void setTabIndex(int position) {
        selectTab(position);
    }

    public void setSelectedTab(int position) {
        selectTab(position);
    }

    public void refreshTab(int position) {
        selectTab(position);
    }

    // The same for the tab list: setTabList reaches the override of updateTabs and setTabItems.
    public void setTabList(List items) {
        updateTabs(items);
    }

    public void updateTabs(List items) {
        setTabItems(items);
    }

    /** Replaces the tabs (JSONObjects or their JSON texts), keeping the selected position. */
    public void setTabItems(List items) {
        tabs = toTabs(items);
        showTabs();
    }
}
