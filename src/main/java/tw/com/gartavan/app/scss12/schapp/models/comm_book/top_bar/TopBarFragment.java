/*
 * Draws a top bar with an optional left and right icon and text, a title and a row of tabs, and
 * reports taps to the hosting TopBarListener. The chaining setters store their values, and
 * onCreateView hides all four side controls before showing only those with a stored icon or
 * non-blank text. Left taps call onBack and right taps call onRightClick. Each renderTabs pass
 * calls onTabSelected for the tab whose index matches selectedTab, and tapping a tab changes
 * selectedTab and renders again.
 */
package tw.com.gartavan.app.scss12.schapp.models.comm_book.top_bar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import topbar.TopBarListener;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

/**
 * Setters may run before or after onCreateView. They always store the value and touch views only
 * once bound, and onCreateView reapplies the stored values. The context must implement
 * TopBarListener, since it is cast to the listener.
 */
public class TopBarFragment
        extends Fragment {
    private Context                 context;
    private TopBarListener          listener;
    private LinearLayout            tabContainer;
    private ImageView               leftIcon;
    private AlleTextView            leftText;
    private ImageView               rightIcon;
    private AlleTextView            rightText;
    private AlleTextView            titleText;

    /**
     * A value of 0 or a blank string means the matching control stays hidden when the view is
     * built.
     */
    private int     leftIconRes;
    private String  leftLabel;
    private int     rightIconRes;
    private String  rightLabel;
    private String  title;
    /**
     * Raw list expected to hold JSONObjects with name and index, since renderTabs casts every
     * entry.
     */
    private List    tabs        = new ArrayList();
    /**
     * Compared with each tab's own index field, not with its position in the list.
     */
    private int     selectedTab = 0;

    /**
     * Used when the framework recreates the fragment. onAttach then casts the new context to the
     * listener.
     */
    public TopBarFragment() {
    }

    public TopBarFragment(Context context) {
        this.context       = context;
        this.listener      = (TopBarListener) context;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (this.listener == null) {
            this.context  = context;
            this.listener = (TopBarListener) context;
        }
    }

    private void bindViews(View v) {
        this.leftText     = v.findViewById(R.id.tv_left);
        this.rightText    = v.findViewById(R.id.tv_right);
        this.titleText    = v.findViewById(R.id.tv_title);
        this.leftIcon     = v.findViewById(R.id.img_left);
        this.rightIcon    = v.findViewById(R.id.img_right);
        this.tabContainer = v.findViewById(R.id.linear_tab);
    }

    /**
     * A resource id of 0 is stored but leaves the view unchanged.
     */
    public TopBarFragment setLeftIcon(int target) {
        this.leftIconRes   = target;
        if (this.leftIcon != null && target != 0) {
            this.leftIcon
                    .setVisibility(View.VISIBLE);
            this.leftIcon
                    .setImageResource(this.leftIconRes);
            this.leftIcon
                    .setColorFilter(Color.WHITE);
        }
        return this;
    }

    /**
     * One listener serves all four controls and dispatches on the view id: either left control
     * calls onBack, and either right control calls onRightClick. It must run after bindViews,
     * because it uses the bound views.
     */
    public void setupClicks() {
        View.OnClickListener listenerClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.img_left :
                    case R.id.tv_left  : {
                        TopBarFragment.this
                                .listener
                                .onBack();
                        break;
                    }
                    case R.id.img_right :
                    case R.id.tv_right  : {
                        TopBarFragment.this
                                .listener
                                .onRightClick();
                        break;
                    }
                }
            }
        };
        this.leftText
                .setOnClickListener(listenerClick);
        this.rightText
                .setOnClickListener(listenerClick);
        this.leftIcon
                .setOnClickListener(listenerClick);
        this.rightIcon
                .setOnClickListener(listenerClick);
    }

    public TopBarFragment setRightIcon(int target) {
        this.rightIconRes = target;
        if (this.rightIcon != null && target != 0) {
            this.rightIcon
                    .setVisibility(View.VISIBLE);
            this.rightIcon
                    .setImageResource(this.rightIconRes);
        }
        return this;
    }

    /**
     * A blank value is stored, but a text that is already shown stays as it was.
     */
    public TopBarFragment setRightText(String target) {
        this.rightLabel = target;
        if (this.rightText != null && !StringUtil.isBlank(target)) {
            this.rightText
                    .setVisibility(View.VISIBLE);
            this.rightText
                    .setText(this.rightLabel);
        }
        return this;
    }

    /**
     * Only stores the list and the selection. The change appears only when renderTabs runs, either
     * directly or through onCreateView.
     */
    public TopBarFragment setTabs(List data, int index) {
        this.tabs        = data;
        this.selectedTab = index;
        return this;
    }

    /**
     * Rebuilds every tab from scratch, so tabContainer must already be bound by onCreateView.
     * Example: with tabs {name A, index 0} and {name B, index 1} and selectedTab 0, A is bold with
     * its bar visible, B is normal with its bar hidden, and onTabSelected("tab", 0) fires. If no
     * index matches, no callback fires. An empty list just clears the container.
     */
    public void renderTabs() {
        this.tabContainer
                .removeAllViews();
        for (JSONObject item : (List<JSONObject>) this.tabs) {
            View           view = LayoutInflater
                                    .from(this.context)
                                    .inflate(R.layout.item_tab, this.tabContainer, false);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1.0F // layout_weight
            );
            view
                    .setLayoutParams(params);

            AlleTextView tv      = view
                                    .findViewById(R.id.tv_name);
            View         bar     = view
                                    .findViewById(R.id.view_bar);
            String       name    = item
                                    .optString("name");
            // optInt returns 0 when index is missing, so such a tab counts as selected while
            // selectedTab is 0.
            int          index   = item
                                    .optInt("index");
            if (index == this.selectedTab) {
                tv.setTypeface(null, Typeface.BOLD);
                bar
                        .setVisibility(View.VISIBLE);
                this.listener
                        .onTabSelected("tab", index);
            } else {
                tv.setTypeface(null, Typeface.NORMAL);
                // INVISIBLE rather than GONE keeps the bar's space, so selected and unselected
                // tabs keep the same layout size.
                bar
                        .setVisibility(View.INVISIBLE);
            }
            tv   .setText(name);
            tv   .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tab keeps its own index. The click re-renders every tab, and that pass
                    // reports the new selection to the listener.
                    TopBarFragment.this.selectedTab = index;
                    TopBarFragment.this.renderTabs();
                }
            });
            this.tabContainer
                    .addView(view);
        }
    }

    /**
     * A blank title is stored but not shown, so the current text stays.
     */
    public TopBarFragment setTitle(String target) {
        this.title = target;
        if (this.titleText != null && !StringUtil.isBlank(target)) {
            this.titleText.setText(this.title);
        }
        return this;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater
                                .inflate(R.layout.item_top_bar, container, false);
        this.bindViews(rootView);
        this.setupClicks();
        // All four side controls start hidden, so any control without a stored icon or non-blank
        // label stays out of view.
        this.leftIcon .setVisibility(View.INVISIBLE);
        this.rightIcon.setVisibility(View.INVISIBLE);
        this.leftText .setVisibility(View.INVISIBLE);
        this.rightText.setVisibility(View.INVISIBLE);
        if (this.leftIconRes != 0) {
            this.leftIcon
                    .setVisibility(View.VISIBLE);
            this.leftIcon
                    .setImageResource(this.leftIconRes);
        }
        if (this.rightIconRes != 0) {
            this.rightIcon.setVisibility(View.VISIBLE);
            this.rightIcon.setImageResource(this.rightIconRes);
        }
        if (!StringUtil.isBlank(this.leftLabel)) {
            this.leftText.setVisibility(View.VISIBLE);
            this.leftText.setText(this.leftLabel);
        }
        if (!StringUtil.isBlank(this.rightLabel)) {
            this.rightText.setVisibility(View.VISIBLE);
            this.rightText.setText(this.rightLabel);
        }
        if (!StringUtil.isBlank(this.title)) {
            this.titleText.setText(this.title);
        }
        // The first render already calls onTabSelected for a matching tab, so the host receives
        // the starting selection while the view is still being created.
        this.renderTabs();
        return rootView;
    }
}
