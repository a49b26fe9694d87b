package tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import listener.ClickListenerProvider;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.TabFragment;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.GlobalConfig;
import app.core.TabSelectListener;

import app.util.ViewStyler;

/**
 * Homepage tab bar. The first leftCount items go in leftLayout and the rest in rightLayout, on
 * either side of the module button. Every selection or data change rebuilds both sides from items.
 */
public class HomepageTabFragmentV2 extends TabFragment {

    //view
    private LinearLayout leftLayout, rightLayout;
    private ImageView moduleButton;
    private ConstraintLayout tabLayout;

    //data
    private List items;
    private int selectedIndex;
    private int leftCount = 2;

    private ClickListenerProvider moduleClickProvider;
    private TabSelectListener listener;

    private GlobalConfig appConfig;
    private Activity activity;

    private float marginQuarter;
    private float marginHalf;
    private float margin;
    private float marginDouble;

    public HomepageTabFragmentV2() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host must implement ClickListenerProvider and TabSelectListener and be an
            // Activity. A failed cast is rethrown as a ClassCastException naming the context.
            moduleClickProvider = (ClickListenerProvider) context;
            if (context instanceof TabSelectListener) {
                listener = (TabSelectListener) context;
                activity = (Activity) context;
                appConfig = GlobalConfig.getInstance();
            } else {
                throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnFrameLayoutListener");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        items = new ArrayList<>();

        String[] jsons = new String[0];

        if (getArguments() != null)
            jsons = getArguments().getStringArray("jsons");

        if (jsons == null)
            jsons = new String[0];

        // Entries that fail to parse are skipped. A tab's position is its place among the parsed
        // entries, not its index in the input array.
        for (String json : jsons) {
            try {
                JSONObject obj = new JSONObject(json);
                items.add(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        selectedIndex = getArguments().getInt("index");
    }

    public static HomepageTabFragmentV2 newInstance(String[] jsons, int index) {
        HomepageTabFragmentV2 fragment = new HomepageTabFragmentV2();

        Bundle bundle = new Bundle();
        bundle.putStringArray("jsons", jsons);
        bundle.putInt("index", index);

        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_homepage_tab_v2, container, false);

        bindViews(view);

        setupModuleButton();

        setupStyles();

        populateTabs();

        // The "index" argument read in onCreate is overwritten here. The listener is told about
        // tab 0 first, and then tab 0 is highlighted.
        listener.onTabSelected(0);

        setSelectedPosition(0);

        return view;
    }

    private void bindViews(View view) {
        marginQuarter = ViewStyler.with(activity).getDimen(R.dimen.margin_quarter);
        marginHalf = ViewStyler.with(activity).getDimen(R.dimen.margin_half);
        margin = ViewStyler.with(activity).getDimen(R.dimen.margin);
        marginDouble = ViewStyler.with(activity).getDimen(R.dimen.margin_double);

        tabLayout = view.findViewById(R.id.tabLayout);
        leftLayout = view.findViewById(R.id.leftLayout);
        rightLayout = view.findViewById(R.id.rightLayout);
        moduleButton = view.findViewById(R.id.moduleBtn);
    }

    private void setupModuleButton() {
        moduleButton.setOnClickListener(moduleClickProvider.getClickListener());
    }

    private void setupStyles()
    {
        ViewStyler.with(activity)
                .solidColor("#ffffff")
                .cornerRadius(40)
                .padding(4, 4, 16, 16)
                .applyTo(tabLayout);

        ViewStyler.with(activity)
                .shape(1)
                .solidColor("#ffffff")
                .applyTo(moduleButton);
    }

    private void populateTabs() {
        int i;

        // Each layout is cleared before it is filled, so repeated calls do not stack duplicate
        // tabs.
        leftLayout.removeAllViews();

        for (i = 0; i < leftCount; i++) {
            View view = createTabView((JSONObject) items.get(i), i);

            leftLayout.addView(view);
        }

        rightLayout.removeAllViews();

        for (i = leftCount; i < items.size(); i++) {
            View view = createTabView((JSONObject) items.get(i), i);

            rightLayout.addView(view);
        }
    }

    private View createTabView(JSONObject data, final int position) {
        // The view is inflated without a parent, so its layout params are set here. A weight of 1
        // splits each side's width evenly among its tabs.
        View view = LayoutInflater.from(activity).inflate(R.layout.fragment_homepage_tab_item_v2, null);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1.0f
        );
        view.setLayoutParams(lp);

        ImageView icon = view.findViewById(com.youth.banner.R.id.icon);
        AlleTextView titleText = view.findViewById(R.id.titleText);
        AlleTextView unreadText = view.findViewById(R.id.unreadText);

        ViewStyler.with(activity)
                .solidColor("#ff0000")
                .cornerRadius(10)
                .padding(1, 1, 3, 3)
                .applyTo(unreadText);

        // A missing unread_count gives 0, which hides the badge.
        int unreadCount = data.optInt("unread_count");

        titleText.setText(data.optString("name"));

        if (unreadCount > 0) {
            unreadText.setText(String.valueOf(unreadCount));
            unreadText.setVisibility(View.VISIBLE);
        } else {
            unreadText.setVisibility(View.GONE);
        }

        if (selectedIndex == position) {
            titleText.setTextColor(Color.parseColor("#000000"));

            icon.setImageResource(data.optInt("icon_select"));
        } else {
            titleText.setTextColor(Color.parseColor("#707070"));

            icon.setImageResource(data.optInt("icon"));
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on the highlighted tab, or any tap while selectedIndex is negative, is
                // ignored. The tap only notifies the listener. The highlight moves when
                // setSelectedPosition is called.
                if (selectedIndex != position) {
                    if (selectedIndex >= 0) {
                        listener.onTabSelected(position);
                    }
                }
            }
        });

        return view;
    }

    @Override
    public void setSelectedPosition(int selectPos) {
        this.selectedIndex = selectPos;

        populateTabs();
    }

    @Override
    public void updateTabs(List items) {
        // The list is stored as given. Every element must be a JSONObject because populateTabs
        // casts each one.
        this.items = items;

        populateTabs();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
    }
}
