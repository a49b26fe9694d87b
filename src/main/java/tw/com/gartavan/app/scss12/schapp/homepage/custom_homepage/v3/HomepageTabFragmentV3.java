package tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v3;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.core.GlobalConfig;
import app.core.TabSelectListener;

import interaction.ModuleClickSource;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.TabFragment;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.util.ViewStyler;

/**
 * Bottom tab bar that splits the tab items into a left group and a right group around a central
 * module button.
 */
public class HomepageTabFragmentV3 extends TabFragment {

    private Activity activity;
    private GlobalConfig session;
    private TabSelectListener listener;
    private float marginQuarter;
    private float marginHalf;
    private float margin;
    private float marginDouble;

    // 底部模擬tab layout
    private ConstraintLayout tabLayout;
    private LinearLayout leftLayout;
    private LinearLayout rightLayout;
    private ImageView moduleButton;

    private List items;
    private ModuleClickSource fragmentListener;

    private int selectedIndex;
    /**
     * Items before this index go to the left group and the rest to the right, so with 2 the first
     * two tabs sit left of the module button. renderTabs needs at least this many items.
     */
    private int splitIndex = 2;

    /**
     * Each string must be one JSON object describing a tab. index is the tab to highlight first.
     */
    public static HomepageTabFragmentV3 newInstance(String[] jsons, int index) {

        HomepageTabFragmentV3 fragment = new HomepageTabFragmentV3();
        Bundle args = new Bundle();
        args.putStringArray("jsons", jsons);
        args.putInt("index", index);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Redraws at once, so it must only be called after onCreateView has bound the layouts.
     */
    @Override
    public void setTabItems(List items) {
        this.items = items;
        this.renderTabs();
    }

    @Override
    public void setTabIndex(int index) {
        this.selectedIndex = index;
        this.renderTabs();
    }

    /**
     * The host activity must implement both ModuleClickSource and TabSelectListener. activity and
     * session are set only when it is a TabSelectListener, and the views later depend on activity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {

            fragmentListener  = (ModuleClickSource) context;

            if (context instanceof TabSelectListener) {
                listener = (TabSelectListener) context;
                activity = (Activity) context;
                this.session = GlobalConfig.getInstance();
            }

            else {
                throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
            }

        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement OnFrameLayoutListener");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Strings that fail to parse are skipped, so later tabs move down one position. A missing
        // array gives an empty list.
        items = new ArrayList<JSONObject>();
        String[] itemTextArray = {};

        if (getArguments() != null) {
            itemTextArray = getArguments().getStringArray("jsons");
        }

        if (itemTextArray == null) {
            itemTextArray = new String[]{};
        }

        for (String itemText: itemTextArray) {
            try {
                JSONObject item = new JSONObject(itemText);
                items.add(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // getInt returns 0 when no index was stored.
        selectedIndex = getArguments().getInt("index");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_homepage_tab_v3, container, false);

        // Views must be bound before the click, style and render steps touch them. renderTabs also
        // relies on the items built in onCreate.
        this.bindViews(view);
        this.bindModuleClick();
        this.styleTabLayout();
        this.renderTabs();

        // The first tab is always reported and highlighted on creation, whatever index was passed
        // to newInstance.
        this.listener.onTabSelected(0);
        this.setTabIndex(0);


        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    private void bindViews(View view) {
        this.marginQuarter = ViewStyler.from(activity).getDimen(R.dimen.margin_quarter);
        this.marginHalf = ViewStyler.from(activity).getDimen(R.dimen.margin_half);
        this.margin = ViewStyler.from(activity).getDimen(R.dimen.margin);
        this.marginDouble = ViewStyler.from(activity).getDimen(R.dimen.margin_double);

        tabLayout = view.findViewById(R.id.tabLayout);
        leftLayout = view.findViewById(R.id.leftLayout);
        rightLayout = view.findViewById(R.id.rightLayout);
        moduleButton = view.findViewById(R.id.moduleBtn);
    }

    /**
     * Both groups are cleared and rebuilt on every call. Each view gets its index in the full
     * items list, not its index within its group, so highlight and click match the list.
     */
    private void renderTabs() {
        leftLayout.removeAllViews();
        for (int i = 0; i < splitIndex ; i++) {
            JSONObject item = (JSONObject)  items.get(i);
            View itemView = this.createTabItem(item, i);

            leftLayout.addView(itemView);
        }

        rightLayout.removeAllViews();
        for (int j = splitIndex ; j < items.size() ; j++) {
            JSONObject item = (JSONObject)  items.get(j);
            View itemView = this.createTabItem(item, j);

            rightLayout.addView(itemView);
        }
    }

    private void styleTabLayout() {
        ViewStyler.from(activity).solid("#ffffff")
                .radius(10)
                .into(tabLayout);

        moduleButton.setImageResource(HomepageTheme.getModuleIcon());
        ViewStyler.from(activity)
                .borderWidth(1)
                .gradient("#ffffff", "#efefef")
                .cornerRadii(22,22,17,17)
                .into(moduleButton);
    }

    private void bindModuleClick() {
        moduleButton.setOnClickListener(fragmentListener.getClickListener());
    }

    private View createTabItem(JSONObject item, int position) {
        // create item views
        View itemView = LayoutInflater.from(activity).inflate(R.layout.fragment_homepage_tab_item_v3, null);
        // Each tab has weight 0.5, so tabs in the same group share spare width equally.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                0.5f
        );
        itemView.setLayoutParams(lp);

        ImageView iconView = itemView.findViewById(com.youth.banner.R.id.icon);
        AlleTextView titleText = itemView.findViewById(R.id.titleText);
        AlleTextView unreadText = itemView.findViewById(R.id.unreadText);

        ViewStyler.from(activity)
                .solid("#ff0000")
                .cornerRadius(10)
                .cornerRadii(1,1,3,3)
                .into(unreadText);

        // A missing unread_count reads as 0, which hides the badge.
        int unread = item.optInt("unread_count");
        titleText.setText(item.optString("name"));
        if(unread > 0) {
            unreadText.setText(String.valueOf(unread));
            unreadText.setVisibility(View.VISIBLE);
        } else {
            unreadText.setVisibility(View.GONE);
        }

        String selectedColor = HomepageTheme.getSelectedColor();
        // The selected tab uses the theme colour for its text and for the tint on the icon_select
        // image. Other tabs use grey text, no tint and the icon image. Both icon values are read
        // as resource ids.
        if(this.selectedIndex == position) {
            titleText.setTextColor(Color.parseColor(selectedColor));
            iconView.setImageTintList(ColorStateList.valueOf(Color.parseColor(selectedColor)));
            iconView.setImageResource(item.optInt("icon_select"));
        } else {
            titleText.setTextColor(Color.parseColor("#707070"));
            iconView.setImageTintList(null);
            iconView.setImageResource(item.optInt("icon"));
        }

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps on the selected tab, or while selectedIndex is negative, are ignored. The
                // handler only notifies the listener, so the highlight moves only when setTabIndex
                // is called.
                if (HomepageTabFragmentV3.this.selectedIndex == position || HomepageTabFragmentV3.this.selectedIndex < 0)
                    return;

                listener.onTabSelected(position);
            }
        });

        return itemView;
    }
}
