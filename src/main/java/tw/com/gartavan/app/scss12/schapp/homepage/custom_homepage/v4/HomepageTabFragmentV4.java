package tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v4;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.GlobalConfig;
import app.core.TabSelectListener;
import listener.TabClickProvider;
import app.util.ViewStyler;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.TabFragment;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * Bottom tab bar for the V4 homepage. Tabs are split across two rows: the first leftCount items go
 * to the left layout and the rest to the right layout, with the module button between them.
 */
public class HomepageTabFragmentV4 extends TabFragment {

    private TabSelectListener tabSelectListener;
    private Activity activity;
    private GlobalConfig session;
    private List<JSONObject> tabItems;
    private int selectedPosition;

    // margins
    private float marginQuarter;
    private float marginHalf;
    private float margin;
    private float marginDouble;

    private ConstraintLayout tabConstraintLayout;
    private LinearLayout leftTabLayout;
    private LinearLayout rightTabLayout;
    private ImageView moduleBtn;

    // number of tabs placed in the left layout
    private int leftCount = 2;

    private TabClickProvider tabMenuClickListener;

    private void bindViews(View rootView) {
        marginQuarter = ViewStyler.with(activity).getDimen(R.dimen.margin_quarter);
        marginHalf = ViewStyler.with(activity).getDimen(R.dimen.margin_half);
        margin = ViewStyler.with(activity).getDimen(R.dimen.margin);
        marginDouble = ViewStyler.with(activity).getDimen(R.dimen.margin_double);

        tabConstraintLayout = rootView.findViewById(R.id.tabLayout);
        leftTabLayout = rootView.findViewById(R.id.leftLayout);
        rightTabLayout = rootView.findViewById(R.id.rightLayout);

        moduleBtn = rootView.findViewById(R.id.moduleBtn);
    }

    /**
     * Rebuilds every tab view from tabItems and selectedPosition. Both layouts are cleared first,
     * so calling it again replaces the tabs instead of adding duplicates. tabItems must hold at
     * least leftCount entries, because the left loop indexes up to leftCount - 1 without checking
     * the size.
     */
    private void refreshTabs() {
        leftTabLayout.removeAllViews();
        for (int i = 0; i < leftCount; i++) {
            JSONObject tabItem = tabItems.get(i);
            View view = buildTabItem(tabItem, i);
            leftTabLayout.addView(view);
        }

        rightTabLayout.removeAllViews();
        // The right row takes everything after the left ones. With 5 items and leftCount 2,
        // positions 2, 3 and 4 go right. The position passed on stays the index in tabItems, not
        // the index within the row.
        for (int i = leftCount; i < tabItems.size(); i++) {
            JSONObject tabItem = tabItems.get(i);
            View view = buildTabItem(tabItem, i);
            rightTabLayout.addView(view);
        }
    }

    private void styleViews() {
        ViewStyler.with(activity)
            .backgroundColor("#ffffff")
            .corners(10.0f)
            .applyTo(tabConstraintLayout);

        ViewStyler.with(activity)
            .shape(1)
            .gradient("#ffffff", "#efefef")
            .padding(22.0f, 22.0f, 17.0f, 17.0f)
            .applyTo(moduleBtn);
    }

    private void bindModuleClick() {
        moduleBtn.setOnClickListener(tabMenuClickListener.getModuleClickListener());
    }

    // builds the view of a single tab
    private View buildTabItem(JSONObject obj, int position) {
        LayoutInflater inflater = LayoutInflater.from(activity);

        // Inflated with no parent, so no layout params come from the XML root. The params on the
        // next line supply them.
        View rootView = inflater.inflate(R.layout.fragment_homepage_tab_item_v4, null);
        // Every tab gets the same weight of 0.5, so spare width in a row is shared evenly among
        // its tabs.
        rootView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.5f));
        ImageView icon = rootView.findViewById(com.youth.banner.R.id.icon);
        AlleTextView title = rootView.findViewById(R.id.titleText);

        AlleTextView unreadCount = rootView.findViewById(R.id.unreadText);

        ViewStyler.with(activity)
            .backgroundColor("#ff0000")
            .radius(10.0f)
            .padding(1.0f, 1.0f, 3.0f, 3.0f)
            .applyTo(unreadCount);

        // optInt returns 0 when the key is missing or not numeric, so such a tab shows no badge.
        int unreadNum = obj.optInt("unread_count");

        title.setText(obj.optString("name"));

        if (unreadNum > 0) {
            unreadCount.setText(String.valueOf(unreadNum));
            unreadCount.setVisibility(View.VISIBLE);
        } else {
            unreadCount.setVisibility(View.GONE);
        }

        // The selected tab uses the "icon_select" resource. The others clear any tint and use
        // "icon".
        if (selectedPosition == position) {
            title.setTextColor(Color.parseColor("#000000"));
            icon.setImageResource(obj.optInt("icon_select"));
        } else {
            title.setTextColor(Color.parseColor("#707070"));
            icon.setImageTintList(null);
            icon.setImageResource(obj.optInt("icon"));
        }

        // The listener does not change selectedPosition. The highlight only moves when
        // setSelectedIndex is called, and each call rebuilds all the tabs.
        rootView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (selectedPosition == position) {
                    return;
                }

                if (selectedPosition >= 0) {
                    tabSelectListener.onTabSelected(position);
                }
            }
        });

        return rootView;
    }


    @Override
    public void setTabList(List items) {
        this.tabItems = items;
        refreshTabs();
    }

    @Override
    public void setSelectedIndex(int index) {
        this.selectedPosition = index;
        refreshTabs();
    }

    public static HomepageTabFragmentV4 newInstance(String[] param1, int index) {
        HomepageTabFragmentV4 fragment = new HomepageTabFragmentV4();
        Bundle args = new Bundle();
        args.putStringArray("jsons", param1);
        args.putInt("index", index);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            this.tabMenuClickListener = (TabClickProvider) context;
            if (context instanceof TabSelectListener) {
                this.tabSelectListener = (TabSelectListener) context;
                this.activity = (Activity) context;

                this.session = GlobalConfig.getInstance();

            } else {
                throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement OnFrameLayoutListener");
        } catch (Exception je) {
            je.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.tabItems = new ArrayList<>();
        String[] items = new String[]{};
        if (getArguments() != null) {
            items = getArguments().getStringArray("jsons");
        }
        if (items == null) {
            items = new String[]{};
        }

        for (String s : items) {
            try {
                JSONObject obj = new JSONObject(s);
                this.tabItems.add(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        selectedPosition = getArguments().getInt("index");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_homepage_tab_v4, container, false);

        bindViews(rootView);
        bindModuleClick();
        styleViews();
        refreshTabs();

        // Whatever index was passed to newInstance, creating the view reports tab 0 to the
        // listener and marks tab 0 as selected.
        tabSelectListener.onTabSelected(0);
        setSelectedIndex(0);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        tabSelectListener = null;
    }


}
