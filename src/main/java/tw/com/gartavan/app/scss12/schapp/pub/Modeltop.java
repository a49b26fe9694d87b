/*
 * Builds a top bar inside a fragment from one inflated layout, and picks which of its many buttons
 * and labels appear from an integer mode kept in the fragment arguments. The static factories
 * write the title, the mode and optional style keys into a Bundle. onAttach binds the host, which
 * must implement ActivityHost, and onCreate copies the arguments into fields. onCreateView then
 * binds the views, colors the bar and attaches default click handlers, and finally lets
 * applyModeLayout show, relabel, reposition or rewire views for the chosen mode. Click handlers
 * drop a tap while GlobalConfig reports a rapid click, and most of them otherwise call
 * onTopBarBack, onTopBarAction or onTopBarSecondaryAction, so the host learns only which callback
 * fired, not which view was tapped.
 */
package tw.com.gartavan.app.scss12.schapp.pub;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.Objects;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.ActivityHost;
import app.core.GlobalConfig;

import app.util.ViewUtils;

/**
 * Top bar fragment whose buttons and layout depend on the "showicon" mode.
 *
 * <p>Button clicks are forwarded to the hosting context through {@link ActivityHost}.</p>
 */
@Deprecated
public class Modeltop extends Fragment {

    /**
     * Host that receives the bar's callbacks. It is set from the attached context in onAttach and
     * cleared in onDetach, and every click handler below calls through it, so handlers depend on
     * the fragment being attached when a tap gets past the rapid-click guard.
     */
    private ActivityHost listener;

    /**
     * Context kept from onAttach. applyModeLayout passes it to ViewUtils.dpToPx in modes 81, 411,
     * 412, 413, 603, 604, 613 and 614 to size an 8 dp right margin.
     */
    private Context context;
    /**
     * Shared GlobalConfig instance fetched in onAttach. Each click handler asks its isRapidClick()
     * first and ignores the tap when that returns true.
     */
    private GlobalConfig appConfig;
    /**
     * Title from the arguments, shown in both titleText and hpgTitle. Mode 91 overwrites it with
     * an empty string, mode 405 tests it for a fixed substring, and onCreateView calls
     * title.equals, so a factory must be given a non-null title or view creation throws
     * NullPointerException.
     */
    private String title;

    /**
     * Mode number that selects a case in applyModeLayout. It is read from the "showicon" argument
     * in both onAttach and onCreate, with a default of 0, which matches no case.
     */
    private int showIcon;
    /**
     * True only for fragments built by newCustomInstance. When set, onCreateView applies
     * doBackImg, doMenuImg and doMenuString after the mode layout, so they override whatever the
     * mode did to doBack, doMenu and doMenuText.
     */
    private boolean customMode = false;
    /**
     * Drawable id for doBack in custom mode. onCreate replaces 0 with the default chevron
     * drawable, so after onCreate it is never 0.
     */
    private int doBackImg = 0;
    /**
     * Drawable id for doMenu in custom mode. A value of 0 leaves doMenu with its visibility from
     * the layout.
     */
    private int doMenuImg = 0;

    /**
     * Views bound by bindViews from the inflated layout. Each stays null until onCreateView has
     * run bindViews, which is why every other method here is called only from onCreateView or
     * later.
     */
    private ImageView imageView;
    private ImageView downloadBtn;
    private ImageView morePic;
    private ImageView centerPic;
    private ImageView rightPic;
    private ImageView eyeBtn;
    private ImageView openDrawer;
    private ImageView doSwitch;
    private ImageView doScan;
    private ImageView btnIcon;
    private ImageView doService;
    private ImageView searchIcon;
    private RelativeLayout homepageLayout;
    private RelativeLayout normalLayout;
    private AlleTextView hpgTitle;
    private ImageView settingPic;

    private LinearLayout clothesBtn;

    private LinearLayout showQRcodeBtn;
    private AlleTextView titleText;
    private AlleTextView editBtnText;

    private AlleTextView newText;
    private AlleTextView sendText;
    private AlleTextView sendText2;

    private ImageView doBack;
    private ImageView doMenu;
    private AlleTextView doMenuText;
    private ImageView doMenuList;
    private ImageView doQuestion;

    private AlleTextView doText;

    private AlleTextView doTitle;
    private AlleTextView btnText;
    private AlleTextView saveBtn2Text;

    /**
     * topView is the root bar that applyNavigationColor colors. Modes 91 and 202 to 204 later set
     * their own topView background, which takes effect only because applyModeLayout runs after
     * applyNavigationColor.
     */
    private LinearLayout topView;
    private LinearLayout plusBtn;
    private LinearLayout sendBtn;
    private LinearLayout confirmBtn;
    private LinearLayout mgtBtn2;
    private LinearLayout confirmBtn2;
    private LinearLayout sendBtn2;
    private LinearLayout saveBtn;
    private LinearLayout saveBtn2;
    private LinearLayout editBtn;
    private LinearLayout moreBtn;

    private LinearLayout newBtn;
    private LinearLayout searchBtn;
    private LinearLayout pencilBtn;
    private LinearLayout selectAllBtn;
    private LinearLayout saveBtn3;
    private LinearLayout copyBtn;
    private LinearLayout settingBtn;
    private LinearLayout clockBtn;
    private LinearLayout statBtn;
    private LinearLayout excelBtn;

    private LinearLayout healthPasswordBtn;
    private LinearLayout addBtn;
    private LinearLayout deleteBtn;
    private LinearLayout btnLayout;
    private LinearLayout accSetBtn;
    private LinearLayout manageBtn;

    private LinearLayout rightPicLayout;

    /**
     * Text for doMenuText in custom mode, read from the "doMenuStr" argument. None of the three
     * factories here put that key, so for their instances getString returns null, jsoup's
     * StringUtil.isBlank treats null as blank, and doMenuText is left as inflated.
     */
    private String doMenuString;

    /**
     * Creates a new instance of the top bar with icon mode.
     *
     * @param title The title to display in the top bar
     * @param showicon The mode to use
     * @return A new Modeltop instance
     */
    public static Modeltop newInstanceWithIcon(String title, int showicon) {
        // The mode goes into the "showicon" argument and reaches applyModeLayout's switch. A value
        // with no case, for example 10, leaves the layout as inflated, with only the title text
        // and the default click handlers applied.
        Modeltop fragment = new Modeltop();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putInt("showicon", showicon);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Creates a new instance with custom back and menu icons.
     *
     * @param title The title to display in the top bar
     * @param backImg Resource ID for the back icon, 0 for the default one
     * @param menuImg Resource ID for the menu icon, 0 to hide it
     * @return A new Modeltop instance
     */
    public static Modeltop newCustomInstance(String title, int backImg, int menuImg) {
        // Mode -1 matches no case in applyModeLayout, so the custom block in onCreateView alone
        // decides what shows. doBack always becomes visible with backImg, or the default chevron
        // when backImg is 0, and doMenu shows only when menuImg is nonzero.
        Modeltop fragment = new Modeltop();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putInt("showicon", -1);
        args.putBoolean("customMode", true);
        args.putInt("doBackImg", backImg);
        args.putInt("doMenuImg", menuImg);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Builds a mode-91 bar styled from a JSON object, which must be non-null. optString and optInt
     * return "" and 0 for missing keys, and case 91 takes those to mean "keep the layout color"
     * and "leave the picture as inflated", so an empty object gives a bar with just a back button.
     */
    public static Modeltop newInstanceFromJson(String title, JSONObject styles) {
        Modeltop fragment = new Modeltop();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putInt("showicon", 91);
        // The value must be something Color.parseColor accepts, such as "#RRGGBB". A nonempty
        // malformed value makes case 91 throw IllegalArgumentException when the view is created.
        args.putString("background_color", styles.optString("background_color"));
        // Both picture values are stored as drawable resource ids, and case 91 passes nonzero ones
        // straight to setImageResource.
        args.putInt("center_pic", styles.optInt("center_pic"));
        args.putInt("right_pic", styles.optInt("right_pic"));
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Looks up each view by id in the inflated root and stores it in a field. It must run first in
     * onCreateView because every later step reads these fields. findViewById returns null for an
     * id not present in the layout, and the later setOnClickListener on such a field would throw.
     */
    private void bindViews(View v) {
        topView = v.findViewById(R.id.topView);
        homepageLayout = v.findViewById(R.id.relative_homepage);
        normalLayout = v.findViewById(R.id.relative_normal);
        titleText = v.findViewById(R.id.Title);
        editBtnText = v.findViewById(R.id.editBtnText);
        doBack = v.findViewById(R.id.doBack);
        doMenu = v.findViewById(R.id.doMenu);
        doMenuText = v.findViewById(R.id.doMenuText);
        doMenuList = v.findViewById(R.id.doMenuList);
        doQuestion = v.findViewById(R.id.doQuestion);
        newBtn = v.findViewById(R.id.newBtn);
        saveBtn = v.findViewById(R.id.saveBtn);
        editBtn = v.findViewById(R.id.editBtn);
        sendBtn = v.findViewById(R.id.sendBtn);
        confirmBtn = v.findViewById(R.id.confirmBtn);
        sendBtn2 = v.findViewById(R.id.sendBtn2);
        saveBtn2 = v.findViewById(R.id.saveBtn2);
        saveBtn2Text = v.findViewById(R.id.saveBtn2Text);
        mgtBtn2 = v.findViewById(R.id.mgtBtn2);
        moreBtn = v.findViewById(R.id.moreBtn);
        searchBtn = v.findViewById(R.id.searchBtn);
        pencilBtn = v.findViewById(R.id.pencilBtn);
        selectAllBtn = v.findViewById(R.id.selectAllBtn);
        showQRcodeBtn = v.findViewById(R.id.showQRcodeBtn);

        saveBtn3 = v.findViewById(R.id.saveBtn3);
        sendText = v.findViewById(R.id.sendText);
        sendText2 = v.findViewById(R.id.sendText2);
        copyBtn = v.findViewById(R.id.copyBtn);
        settingBtn = v.findViewById(R.id.settingBtn);
        statBtn = v.findViewById(R.id.statBtn);
        clockBtn = v.findViewById(R.id.clockBtn);
        excelBtn = v.findViewById(R.id.excelBtn);
        clothesBtn = v.findViewById(R.id.clothesBtn);
        eyeBtn = v.findViewById(R.id.eyeBtn);
        healthPasswordBtn = v.findViewById(R.id.health_passwordBtn);
        addBtn = v.findViewById(R.id.addBtn);
        deleteBtn = v.findViewById(R.id.deleteBtn);
        plusBtn = v.findViewById(R.id.plusBtn);
        confirmBtn2 = v.findViewById(R.id.confirmBtn2);
        doText = v.findViewById(R.id.doText);
        doTitle = v.findViewById(R.id.doTitle);
        morePic = v.findViewById(R.id.morePic);
        newText = v.findViewById(R.id.newText);
        btnLayout = v.findViewById(R.id.btnLayout);
        btnIcon = v.findViewById(R.id.btnIcon);
        btnText = v.findViewById(R.id.btnText);
        hpgTitle = v.findViewById(R.id.hpg_title);
        openDrawer = v.findViewById(R.id.openDrawer);
        doSwitch = v.findViewById(R.id.doSwitch);
        doService = v.findViewById(R.id.doService);
        doScan = v.findViewById(R.id.doScan);
        accSetBtn = v.findViewById(R.id.accSetBtn);
        manageBtn = v.findViewById(R.id.manageBtn);
        downloadBtn = v.findViewById(R.id.downloadBtn);
        imageView = v.findViewById(R.id.imageView);
        settingPic = v.findViewById(R.id.settingPic);
        searchIcon = v.findViewById(R.id.searchIcon);
        centerPic = v.findViewById(R.id.centerPic);

        rightPicLayout = v.findViewById(R.id.rightPicLayout);
        rightPic = v.findViewById(R.id.rightPic);
    }

    /**
     * Attaches a default handler to nearly every tappable view, each gated by
     * appConfig.isRapidClick(). doBack, openDrawer and doService go to onTopBarBack. moreBtn,
     * pencilBtn, showQRcodeBtn, clockBtn, eyeBtn, healthPasswordBtn, doSwitch and downloadBtn go
     * to onTopBarSecondaryAction, and most of the rest go to onTopBarAction. A view holds only one
     * click listener, so applyModeLayout replaces any of these by calling setOnClickListener
     * again.
     */
    private void setClickListeners() {

        doBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The guard runs before the listener is touched, so a tap judged too rapid returns
                // without reaching the host at all.
                if (appConfig.isRapidClick()) {
                    return;
                }
                // The host cannot tell doBack apart from openDrawer or doService, because all
                // three call onTopBarBack.
                listener.onTopBarBack();
            }
        });

        doMenu.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (appConfig.isRapidClick()) {
                    return;
                }
                // doMenu, doMenuText and doMenuList all map to onTopBarAction, so in custom mode
                // the host sees the same callback whichever of the menu views was tapped.
                listener.onTopBarAction();
            }
        });

        doMenuText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (appConfig.isRapidClick()) {
                    return;
                }
                listener.onTopBarAction();
            }
        });

        doMenuList.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (appConfig.isRapidClick()) {
                    return;
                }
                listener.onTopBarAction();
            }
        });

        // Mode 81 is the only mode that replaces this handler; it routes doQuestion taps to
        // onTopBarSecondaryAction.
        doQuestion.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (appConfig.isRapidClick()) {
                    return;
                }
                // no handler is ever set for this button, so the click fails
                throw new NullPointerException();
            }
        });

        // doTitle is made visible by modes 27 and 31, and applyModeLayout never rebinds its click
        // handler.
        doTitle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (appConfig.isRapidClick()) {
                    return;
                }
                // no handler is ever set for this button, so the click fails
                throw new NullPointerException();
            }
        });

        // newBtn is shown by modes 5, 11, 20, 112, 113 and 114, and all of them keep this
        // onTopBarAction handler.
        newBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (appConfig.isRapidClick()) {
                    return;
                }
                listener.onTopBarAction();
            }
        });

        saveBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (appConfig.isRapidClick()) {
                    return;
                }
                listener.onTopBarAction();
            }
        });

        saveBtn3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (appConfig.isRapidClick()) {
                    return;
                }
                listener.onTopBarAction();
            }
        });

        editBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (appConfig.isRapidClick()) {
                    return;
                }
                listener.onTopBarAction();
            }
        });

        sendBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (appConfig.isRapidClick()) {
                    return;
                }
                listener.onTopBarAction();
            }
        });

        confirmBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (appConfig.isRapidClick()) {
                    return;
                }
                listener.onTopBarAction();
            }
        });

        sendBtn2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (appConfig.isRapidClick()) {
                    return;
                }
                listener.onTopBarAction();
            }
        });

        // Mode 405 rebinds saveBtn2 to onTopBarSecondaryAction. Modes 17 and 171 keep this
        // onTopBarAction handler.
        saveBtn2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (appConfig.isRapidClick()) {
                    return;
                }
                listener.onTopBarAction();
            }
        });

        mgtBtn2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (appConfig.isRapidClick()) {
                    return;
                }
                listener.onTopBarAction();
            }
        });

        // moreBtn reports the secondary callback. In mode 20 it sits left of newBtn, so the host
        // gets onTopBarSecondaryAction from the left button and onTopBarAction from the right one.
        moreBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (appConfig.isRapidClick()) {
                    return;
                }
                listener.onTopBarSecondaryAction();
            }
        });

        // Modes 21 and 192 keep this onTopBarAction handler for searchBtn. Modes 114, 115, 402,
        // 403, 404, 1151 and 1200 rebind it to onTopBarSecondaryAction.
        searchBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (appConfig.isRapidClick()) {
                    return;
                }
                listener.onTopBarAction();
            }
        });

        pencilBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (appConfig.isRapidClick()) {
                    return;
                }
                listener.onTopBarSecondaryAction();
            }
        });

        selectAllBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appConfig.isRapidClick()) {
                    return;
                }
                listener.onTopBarAction();
            }
        });

        showQRcodeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (appConfig.isRapidClick()) {
                    return;
                }
                listener.onTopBarSecondaryAction();
            }
        });

        copyBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (appConfig.isRapidClick()) {
                    return;
                }
                listener.onTopBarAction();
            }
        });

        // Modes 24, 27, 321 and 413 keep this onTopBarAction handler for settingBtn. Modes 34,
        // 412, 603, 613 and 614 rebind it to onTopBarSecondaryAction.
        settingBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (appConfig.isRapidClick()) {
                    return;
                }
                listener.onTopBarAction();
            }
        });

        statBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (appConfig.isRapidClick()) {
                    return;
                }
                listener.onTopBarAction();
            }
        });

        clockBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (appConfig.isRapidClick()) {
                    return;
                }
                listener.onTopBarSecondaryAction();
            }
        });

        excelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (appConfig.isRapidClick()) {
                    return;
                }
                listener.onTopBarAction();
            }
        });

        clothesBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (appConfig.isRapidClick()) {
                    return;
                }
                listener.onTopBarAction();
            }
        });

        eyeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (appConfig.isRapidClick()) {
                    return;
                }
                listener.onTopBarSecondaryAction();
            }
        });

        healthPasswordBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (appConfig.isRapidClick()) {
                    return;
                }
                listener.onTopBarSecondaryAction();
            }
        });

        addBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (appConfig.isRapidClick()) {
                    return;
                }
                listener.onTopBarAction();
            }
        });

        deleteBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (appConfig.isRapidClick()) {
                    return;
                }
                listener.onTopBarAction();
            }
        });

        confirmBtn2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (appConfig.isRapidClick()) {
                    return;
                }
                listener.onTopBarAction();
            }
        });

        plusBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (appConfig.isRapidClick()) {
                    return;
                }
                listener.onTopBarAction();
            }
        });

        doText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (appConfig.isRapidClick()) {
                    return;
                }
                listener.onTopBarAction();
            }
        });

        // btnLayout is shown with different icons and labels by many modes (36 to 38, 40, 81, 401
        // to 405, 601 to 604, 611 to 614 and 7777). No mode rebinds it, so it always reports
        // onTopBarAction, and the host must use the mode it requested to know what the tap meant.
        btnLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (appConfig.isRapidClick()) {
                    return;
                }
                listener.onTopBarAction();
            }
        });

        // openDrawer and doService report through onTopBarBack, the same callback as doBack. A
        // host that uses the homepage modes (2 and 200 to 204) therefore receives back callbacks
        // from these views.
        openDrawer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (appConfig.isRapidClick()) {
                    return;
                }
                listener.onTopBarBack();
            }
        });

        doSwitch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (appConfig.isRapidClick()) {
                    return;
                }
                listener.onTopBarSecondaryAction();
            }
        });

        doService.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (appConfig.isRapidClick()) {
                    return;
                }
                listener.onTopBarBack();
            }
        });

        doScan.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (appConfig.isRapidClick()) {
                    return;
                }
                listener.onTopBarAction();
            }
        });

        manageBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (appConfig.isRapidClick()) {
                    return;
                }
                listener.onTopBarAction();
            }
        });

        downloadBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (appConfig.isRapidClick()) {
                    return;
                }
                listener.onTopBarSecondaryAction();
            }
        });

        // Returning false leaves the long press unconsumed, so the platform goes on with its
        // normal long-click handling for the title.
        titleText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });
    }

    /**
     * Colors the root bar with whatever NavigationBar.resolveBarColor() returns. It runs before
     * applyModeLayout, so modes that set their own topView background take precedence.
     */
    private void applyNavigationColor() {
       int color = NavigationBar.resolveBarColor();
       topView.setBackgroundColor(color);
    }

    /**
     * Applies a specific display mode to the top bar.
     *
     * This method configures the visibility and behavior of buttons and elements
     * based on the specified mode. Unknown modes leave the bar unchanged.
     *
     * @param index The mode index to apply
     */
    public void applyModeLayout(int index) {
        // Needs the views bound, so it is meant to run after bindViews; onCreateView calls it
        // once. Cases only set visibility, text, images and rules on the views they touch, so a
        // second call with another mode adds to the current state rather than resetting it.
        // LayoutParams are edited in place without setLayoutParams; from onCreateView this happens
        // before the returned view is first measured.
        switch (index) {
            case 1:
                doBack.setVisibility(View.VISIBLE);
                break;

            case 2:
                homepageLayout.setVisibility(View.VISIBLE);
                normalLayout.setVisibility(View.GONE);
                doService.setVisibility(View.GONE);
                ((RelativeLayout.LayoutParams) doScan.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                break;

            case 3:
                doMenuList.setVisibility(View.VISIBLE);
                doBack.setVisibility(View.VISIBLE);
                break;

            // Same effect as case 1. Cases 5 and 11 likewise match each other, and so do 6 and 61.
            case 4:
                doBack.setVisibility(View.VISIBLE);
                break;

            case 5:
                doBack.setVisibility(View.VISIBLE);
                newBtn.setVisibility(View.VISIBLE);
                break;

            case 6:
                doBack.setVisibility(View.VISIBLE);
                saveBtn.setVisibility(View.VISIBLE);
                break;

            // Modes 7 and 8 share this branch. The LEFT_OF rule fixes the title's right edge at
            // doQuestion's left edge, so a long title stops short of the question icon.
            case 7:
            case 8:
                doBack.setVisibility(View.VISIBLE);
                doMenuList.setVisibility(View.GONE);
                doQuestion.setVisibility(View.VISIBLE);
                ((RelativeLayout.LayoutParams) titleText.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.doQuestion);
                break;

            case 9:
                doMenuList.setVisibility(View.VISIBLE);
                // Mode 9 gives doMenuList a logout icon, and it still reports onTopBarAction.
                doMenuList.setImageResource(R.drawable.icon_logout);
                doQuestion.setVisibility(View.VISIBLE);
                ((RelativeLayout.LayoutParams) titleText.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.doQuestion);

                RelativeLayout.LayoutParams questionParams = (RelativeLayout.LayoutParams) doQuestion.getLayoutParams();
                // ALIGN_PARENT_RIGHT is removed so that doQuestion's right edge is set by the
                // LEFT_OF rule alone and not by the parent edge as well. The result is the order
                // title, doQuestion, doMenuList from left to right.
                questionParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                questionParams.addRule(RelativeLayout.LEFT_OF, R.id.doMenuList);
                break;

            case 11:
                doBack.setVisibility(View.VISIBLE);
                newBtn.setVisibility(View.VISIBLE);
                break;

            case 12:
                doBack.setVisibility(View.VISIBLE);
                editBtn.setVisibility(View.VISIBLE);
                break;

            case 13:
                doBack.setVisibility(View.VISIBLE);
                editBtn.setVisibility(View.VISIBLE);
                // Mode 13 is mode 12 with editBtn's text label hidden, leaving only its icon.
                editBtnText.setVisibility(View.GONE);
                break;

            case 14:
                doBack.setVisibility(View.VISIBLE);
                sendBtn.setVisibility(View.VISIBLE);
                break;

            case 15:
                doBack.setVisibility(View.VISIBLE);
                confirmBtn.setVisibility(View.VISIBLE);
                break;

            case 16:
                doBack.setVisibility(View.VISIBLE);
                sendBtn2.setVisibility(View.VISIBLE);
                break;

            case 17:
                doBack.setVisibility(View.VISIBLE);
                saveBtn2.setVisibility(View.VISIBLE);
                break;

            case 18:
                doBack.setVisibility(View.VISIBLE);
                mgtBtn2.setVisibility(View.VISIBLE);
                break;

            case 19:
                doBack.setVisibility(View.VISIBLE);
                moreBtn.setVisibility(View.VISIBLE);
                break;

            case 20:
                doBack.setVisibility(View.VISIBLE);
                moreBtn.setVisibility(View.VISIBLE);
                newBtn.setVisibility(View.VISIBLE);

                // addRule and removeRule change different rules, so their order here does not
                // matter. moreBtn ends up directly left of newBtn.
                RelativeLayout.LayoutParams moreParams = (RelativeLayout.LayoutParams) moreBtn.getLayoutParams();
                moreParams.addRule(RelativeLayout.LEFT_OF, R.id.newBtn);
                moreParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                break;

            case 21:
                doBack.setVisibility(View.VISIBLE);
                searchBtn.setVisibility(View.VISIBLE);
                break;

            case 22:
                doBack.setVisibility(View.VISIBLE);
                sendBtn.setVisibility(View.VISIBLE);
                // Mode 22 is mode 14 with sendText replaced by a fixed label. Mode 14 keeps the
                // text from the layout.
                sendText.setText("送審");
                break;

            case 23:
                doBack.setVisibility(View.VISIBLE);
                copyBtn.setVisibility(View.VISIBLE);
                break;

            case 24:
                doBack.setVisibility(View.VISIBLE);
                settingBtn.setVisibility(View.VISIBLE);
                break;

            case 25:
                doBack.setVisibility(View.VISIBLE);
                pencilBtn.setVisibility(View.VISIBLE);
                addBtn.setVisibility(View.VISIBLE);
                selectAllBtn.setVisibility(View.GONE);

                // pencilBtn is chained left of addBtn with a zero right margin, so the two sit
                // flush. Mode 251 shows selectAllBtn instead and hides both of these, but it does
                // not change these rules.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) pencilBtn.getLayoutParams();
                params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params.addRule(RelativeLayout.LEFT_OF, R.id.addBtn);
                params.rightMargin = 0;

                break;

            case 26:
                doBack.setVisibility(View.VISIBLE);
                deleteBtn.setVisibility(View.VISIBLE);
                break;

            case 27:
                doBack.setVisibility(View.VISIBLE);
                settingBtn.setVisibility(View.VISIBLE);
                doTitle.setVisibility(View.VISIBLE);
                break;

            case 28:
                doBack.setVisibility(View.VISIBLE);
                doText.setVisibility(View.VISIBLE);
                break;

            case 29:
                doBack.setVisibility(View.VISIBLE);
                plusBtn.setVisibility(View.VISIBLE);
                break;

            case 30:
                doBack.setVisibility(View.VISIBLE);
                confirmBtn2.setVisibility(View.VISIBLE);
                break;

            case 31:
                doBack.setVisibility(View.VISIBLE);
                doTitle.setVisibility(View.VISIBLE);
                break;

            case 32:
                doBack.setVisibility(View.VISIBLE);
                // Mode 32 hides settingBtn and pins the QR button to the right edge. Any LEFT_OF
                // rule it carries is dropped, so its position no longer depends on the hidden
                // settingBtn.
                settingBtn.setVisibility(View.GONE);
                showQRcodeBtn.setVisibility(View.VISIBLE);

                RelativeLayout.LayoutParams qrCodeBtnParams = (RelativeLayout.LayoutParams) showQRcodeBtn.getLayoutParams();
                qrCodeBtnParams.removeRule(RelativeLayout.LEFT_OF);
                qrCodeBtnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                break;

            case 33:
                doBack.setVisibility(View.VISIBLE);
                statBtn.setVisibility(View.VISIBLE);
                break;

            case 34:
                doBack.setVisibility(View.VISIBLE);
                settingBtn.setVisibility(View.VISIBLE);
                editBtn.setVisibility(View.VISIBLE);
                editBtnText.setVisibility(View.GONE);
                ((RelativeLayout.LayoutParams) titleText.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.editBtn);

                RelativeLayout.LayoutParams editSettingParams = (RelativeLayout.LayoutParams) editBtn.getLayoutParams();
                editSettingParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                editSettingParams.addRule(RelativeLayout.LEFT_OF, R.id.settingBtn);
                editSettingParams.rightMargin = 0;

                // settingBtn is rebound to the secondary callback so the host can tell a settings
                // tap (onTopBarSecondaryAction) from an edit tap (onTopBarAction). The visual
                // order is title, editBtn, settingBtn.
                settingBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (appConfig.isRapidClick()) {
                            return;
                        }
                        listener.onTopBarSecondaryAction();
                    }
                });
                break;

            case 35:
                doBack.setVisibility(View.VISIBLE);
                excelBtn.setVisibility(View.VISIBLE);
                break;

            case 36:
                doBack.setVisibility(View.VISIBLE);
                btnLayout.setVisibility(View.VISIBLE);
                btnIcon.setImageResource(R.drawable.icon_star_outline_white);
                btnText.setText("關注頻道");
                break;

            case 37:
                doBack.setVisibility(View.VISIBLE);
                btnLayout.setVisibility(View.VISIBLE);
                btnIcon.setImageResource(R.drawable.icon_star_yellow);
                btnText.setText("已關注");
                break;

            case 38:
                doBack.setVisibility(View.VISIBLE);
                btnLayout.setVisibility(View.VISIBLE);
                btnIcon.setImageResource(R.drawable.icon_check_w);
                // Modes 36, 37, 38 and 40 differ only in btnLayout's icon and fixed label, and all
                // of them report onTopBarAction.
                btnText.setText("我要結案");
                break;

            case 39:
                doBack.setVisibility(View.VISIBLE);
                clothesBtn.setVisibility(View.VISIBLE);
                break;

            case 40:
                doBack.setVisibility(View.VISIBLE);
                btnLayout.setVisibility(View.VISIBLE);
                btnIcon.setImageResource(R.drawable.icon_check_w2);
                btnText.setText("完成點名");
                break;

            case 41:
                // downloadBtn keeps its default handler, onTopBarSecondaryAction, in this mode.
                downloadBtn.setVisibility(View.VISIBLE);
                doBack.setVisibility(View.VISIBLE);
                break;

            case 61:
                doBack.setVisibility(View.VISIBLE);
                saveBtn.setVisibility(View.VISIBLE);
                break;

            case 62:
                doBack.setVisibility(View.VISIBLE);
                saveBtn3.setVisibility(View.VISIBLE);
                break;

            case 81:
                doBack.setVisibility(View.VISIBLE);
                doMenuList.setVisibility(View.GONE);
                doQuestion.setVisibility(View.VISIBLE);
                btnLayout.setVisibility(View.VISIBLE);
                btnIcon.setVisibility(View.GONE);
                // Mode 81 turns btnLayout into a text-only button by hiding btnIcon and setting a
                // fixed label. The title is kept left of doQuestion, and doQuestion is kept left
                // of btnLayout.
                btnText.setText("註冊");
                ((RelativeLayout.LayoutParams) titleText.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.doQuestion);

                RelativeLayout.LayoutParams registerQuestionParams = (RelativeLayout.LayoutParams) doQuestion.getLayoutParams();
                registerQuestionParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                registerQuestionParams.addRule(RelativeLayout.LEFT_OF, R.id.btnLayout);
                // ViewUtils.dpToPx returns a float, and the int cast drops any fractional pixel of
                // the 8 dp margin.
                registerQuestionParams.rightMargin = (int) ViewUtils.dpToPx(8.0F, context);

                doQuestion.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (appConfig.isRapidClick()) {
                            return;
                        }
                        listener.onTopBarSecondaryAction();
                    }
                });
                break;

            case 91:
                // styled bar built from newInstanceFromJson; the title is cleared
                title = "";
                doBack.setVisibility(View.VISIBLE);
                // The "" default only matters for bundles that lack the key. newInstanceFromJson
                // always puts it, possibly as the empty string from optString.
                String backgroundColor = getArguments().getString("background_color", "");
                int centerPicRes = getArguments().getInt("center_pic", 0);
                int rightPicRes = getArguments().getInt("right_pic", 0);
                // getIdentifier looks up the platform's own status_bar_height dimension by name.
                // If no such resource exists it returns 0, and getDimensionPixelSize then throws
                // Resources.NotFoundException. Modes 202 to 204 repeat this lookup.
                int statusBarHeight = getResources().getDimensionPixelSize(getResources().getIdentifier("status_bar_height", "dimen", "android"));
                // Only a nonempty color replaces the bar color. normalLayout is then made fully
                // transparent (alpha 00) so that topView's new color shows through it.
                if (!"".equals(backgroundColor)) {
                    topView.setBackgroundColor(Color.parseColor(backgroundColor));
                    normalLayout.setBackgroundColor(Color.parseColor("#00000000"));
                }
                if (centerPicRes != 0) {
                    centerPic.setVisibility(View.VISIBLE);
                    centerPic.setImageResource(centerPicRes);
                }
                if (rightPicRes != 0) {
                    rightPicLayout.setVisibility(View.VISIBLE);
                    rightPic.setImageResource(rightPicRes);
                }
                ((RelativeLayout.LayoutParams) centerPic.getLayoutParams()).removeRule(RelativeLayout.CENTER_IN_PARENT);
                ((RelativeLayout.LayoutParams) centerPic.getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL);
                ((RelativeLayout.LayoutParams) centerPic.getLayoutParams()).addRule(RelativeLayout.ALIGN_BOTTOM, rightPicLayout.getId());
                ((RelativeLayout.LayoutParams) doBack.getLayoutParams()).removeRule(RelativeLayout.CENTER_VERTICAL);
                ((RelativeLayout.LayoutParams) doBack.getLayoutParams()).addRule(RelativeLayout.ALIGN_BOTTOM, rightPicLayout.getId());
                // getDimension returns pixels as a float. If it gives 50.0 and statusBarHeight is
                // 48, the height is (int)(50.0 + 40.8) = 90 pixels, with the fraction truncated by
                // the cast.
                rightPic.getLayoutParams().height = (int) (getResources().getDimension(R.dimen.pic_size_25) + statusBarHeight * 0.85);
                break;

            case 112:
                doBack.setVisibility(View.VISIBLE);
                newBtn.setVisibility(View.VISIBLE);
                // Mode 112 gives newBtn a fixed label. Modes 113 and 114 clear newText, leaving
                // newBtn icon-only.
                newText.setText("提問");
                break;

            case 113:
                doBack.setVisibility(View.VISIBLE);
                newBtn.setVisibility(View.VISIBLE);
                newText.setText("");
                break;

            case 114:
                doBack.setVisibility(View.VISIBLE);
                newBtn.setVisibility(View.VISIBLE);
                newText.setText("");
                searchBtn.setVisibility(View.VISIBLE);

                // searchBtn is moved flush left of newBtn.
                RelativeLayout.LayoutParams searchNewParams = (RelativeLayout.LayoutParams) searchBtn.getLayoutParams();
                searchNewParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                searchNewParams.addRule(RelativeLayout.LEFT_OF, R.id.newBtn);
                searchNewParams.rightMargin = 0;

                // The rebind lets the host tell search taps (onTopBarSecondaryAction) from
                // new-item taps, which stay onTopBarAction.
                searchBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (appConfig.isRapidClick()) {
                            return;
                        }
                        listener.onTopBarSecondaryAction();
                    }
                });
                break;

            case 115:
                doBack.setVisibility(View.VISIBLE);
                searchBtn.setVisibility(View.VISIBLE);
                searchBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (appConfig.isRapidClick()) {
                            return;
                        }
                        listener.onTopBarSecondaryAction();
                    }
                });
                break;

            case 162:
                doBack.setVisibility(View.VISIBLE);
                sendBtn2.setVisibility(View.VISIBLE);
                // Modes 162 to 165 only relabel sendBtn2 with different fixed texts, and all of
                // them report onTopBarAction.
                sendText2.setText("發佈");
                break;

            case 163:
                doBack.setVisibility(View.VISIBLE);
                sendBtn2.setVisibility(View.VISIBLE);
                sendText2.setText("新增");
                break;

            case 164:
                doBack.setVisibility(View.VISIBLE);
                sendBtn2.setVisibility(View.VISIBLE);
                sendText2.setText("核可");
                break;

            case 165:
                doBack.setVisibility(View.VISIBLE);
                sendBtn2.setVisibility(View.VISIBLE);
                sendText2.setText("送交老師審核");
                break;

            case 171:
                doBack.setVisibility(View.VISIBLE);
                saveBtn2.setVisibility(View.VISIBLE);
                saveBtn2Text.setText("儲存並發送");
                break;

            case 181:
                doBack.setVisibility(View.VISIBLE);
                manageBtn.setVisibility(View.VISIBLE);
                break;

            case 191:
                doBack.setVisibility(View.VISIBLE);
                moreBtn.setVisibility(View.VISIBLE);
                // Modes 191 and 192 swap morePic to the vertical-more icon. moreBtn still reports
                // onTopBarSecondaryAction.
                morePic.setImageResource(R.drawable.icon_vertical_more);
                break;

            case 192:
                doBack.setVisibility(View.VISIBLE);
                moreBtn.setVisibility(View.VISIBLE);
                morePic.setImageResource(R.drawable.icon_vertical_more);
                searchBtn.setVisibility(View.VISIBLE);

                // searchBtn sits flush left of moreBtn and keeps its default onTopBarAction
                // handler, so the host gets onTopBarAction from search and onTopBarSecondaryAction
                // from more.
                RelativeLayout.LayoutParams searchMoreParams = (RelativeLayout.LayoutParams) searchBtn.getLayoutParams();
                searchMoreParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                searchMoreParams.addRule(RelativeLayout.LEFT_OF, R.id.moreBtn);
                searchMoreParams.rightMargin = 0;
                break;

            case 200:
                // Modes 200 to 204 swap normalLayout for homepageLayout. In mode 200 doScan and
                // doService are gone, so doSwitch is pinned to the right edge.
                homepageLayout.setVisibility(View.VISIBLE);
                normalLayout.setVisibility(View.GONE);
                doScan.setVisibility(View.GONE);
                doService.setVisibility(View.GONE);
                ((RelativeLayout.LayoutParams) doSwitch.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                break;

            case 201:
                homepageLayout.setVisibility(View.VISIBLE);
                normalLayout.setVisibility(View.GONE);
                doSwitch.setVisibility(View.GONE);
                doScan.setVisibility(View.GONE);
                doService.setVisibility(View.GONE);
                // Mode 201 hides all three of doSwitch, doScan and doService, so only what remains
                // of homepageLayout shows.
                break;

            case 202:
                int status_height = getResources().getDimensionPixelSize(getResources().getIdentifier("status_bar_height", "dimen", "android"));
                // The top padding equals the status bar height and the background is transparent.
                // The bar therefore extends under the status bar while its content starts below
                // it; a 63 px status bar pushes the content 63 px down.
                topView.setPadding(0, status_height, 0, 0);
                topView.setBackgroundColor(Color.parseColor("#00000000"));
                homepageLayout.setVisibility(View.VISIBLE);
                homepageLayout.setBackgroundColor(Color.parseColor("#00000000"));
                normalLayout.setVisibility(View.GONE);
                openDrawer.setVisibility(View.GONE);

                RelativeLayout.LayoutParams qboardPagerParams = (RelativeLayout.LayoutParams) hpgTitle.getLayoutParams();
                // hpgTitle is aligned to the parent's left edge, and openDrawer is hidden in this
                // branch.
                qboardPagerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                doService.setVisibility(View.VISIBLE);
                break;

            case 203:
                // status_height is declared in case 202, but its scope is the whole switch block,
                // so this case can assign it. Jumping straight to this case skips the earlier
                // initializer, which is why each case assigns it before reading it.
                status_height = getResources().getDimensionPixelSize(getResources().getIdentifier("status_bar_height", "dimen", "android"));
                topView.setPadding(0, status_height, 0, 0);
                topView.setBackgroundColor(Color.parseColor("#00000000"));
                homepageLayout.setVisibility(View.VISIBLE);
                homepageLayout.setBackgroundColor(Color.parseColor("#00000000"));
                normalLayout.setVisibility(View.GONE);
                openDrawer.setVisibility(View.GONE);

                RelativeLayout.LayoutParams qboardPreviewParams = (RelativeLayout.LayoutParams) hpgTitle.getLayoutParams();
                qboardPreviewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                doService.setVisibility(View.VISIBLE);
                // Modes 203 and 204 match mode 202 except that doScan is hidden, and mode 204 also
                // hides doSwitch.
                doScan.setVisibility(View.GONE);
                break;

            case 204:
                status_height = getResources().getDimensionPixelSize(getResources().getIdentifier("status_bar_height", "dimen", "android"));
                topView.setPadding(0, status_height, 0, 0);
                topView.setBackgroundColor(Color.parseColor("#00000000"));
                homepageLayout.setVisibility(View.VISIBLE);
                homepageLayout.setBackgroundColor(Color.parseColor("#00000000"));
                normalLayout.setVisibility(View.GONE);
                openDrawer.setVisibility(View.GONE);

                RelativeLayout.LayoutParams qboardPreviewWoScanParams = (RelativeLayout.LayoutParams) hpgTitle.getLayoutParams();
                qboardPreviewWoScanParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                doService.setVisibility(View.VISIBLE);
                doScan.setVisibility(View.GONE);
                doSwitch.setVisibility(View.GONE);
                break;

            case 251:
                doBack.setVisibility(View.VISIBLE);
                pencilBtn.setVisibility(View.GONE);
                addBtn.setVisibility(View.GONE);
                // Mode 251 flips mode 25's visibilities, showing selectAllBtn and hiding pencilBtn
                // and addBtn.
                selectAllBtn.setVisibility(View.VISIBLE);
                break;

            case 321:
                doBack.setVisibility(View.VISIBLE);
                settingBtn.setVisibility(View.VISIBLE);
                showQRcodeBtn.setVisibility(View.VISIBLE);

                RelativeLayout.LayoutParams qrcodeBtnParam = (RelativeLayout.LayoutParams) showQRcodeBtn.getLayoutParams();
                qrcodeBtnParam.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                // The QR button sits flush left of settingBtn. Both keep their default handlers,
                // which report onTopBarSecondaryAction and onTopBarAction respectively.
                qrcodeBtnParam.addRule(RelativeLayout.LEFT_OF, R.id.settingBtn);
                qrcodeBtnParam.rightMargin = 0;
                break;

            case 331:
                doBack.setVisibility(View.VISIBLE);
                statBtn.setVisibility(View.VISIBLE);
                healthPasswordBtn.setVisibility(View.VISIBLE);

                RelativeLayout.LayoutParams healthPasswordParams = (RelativeLayout.LayoutParams) healthPasswordBtn.getLayoutParams();
                healthPasswordParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                // healthPasswordBtn sits flush left of statBtn and reports
                // onTopBarSecondaryAction, while statBtn reports onTopBarAction.
                healthPasswordParams.addRule(RelativeLayout.LEFT_OF, R.id.statBtn);
                healthPasswordParams.rightMargin = 0;
                break;

            case 332:
                doBack.setVisibility(View.VISIBLE);
                statBtn.setVisibility(View.VISIBLE);
                clockBtn.setVisibility(View.VISIBLE);

                RelativeLayout.LayoutParams clockBtnParam = (RelativeLayout.LayoutParams) clockBtn.getLayoutParams();
                clockBtnParam.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                // clockBtn sits flush left of statBtn, with the same split: clockBtn reports the
                // secondary callback and statBtn the primary one.
                clockBtnParam.addRule(RelativeLayout.LEFT_OF, R.id.statBtn);
                clockBtnParam.rightMargin = 0;
                break;

            case 401:
                doBack.setVisibility(View.VISIBLE);
                btnLayout.setVisibility(View.VISIBLE);
                // Mode 401 makes btnLayout icon-only by clearing btnText.
                btnIcon.setImageResource(R.drawable.icon_3bar);
                btnText.setText("");
                break;

            case 402:
                doBack.setVisibility(View.VISIBLE);
                searchBtn.setVisibility(View.VISIBLE);
                searchBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (appConfig.isRapidClick()) {
                            return;
                        }
                        listener.onTopBarSecondaryAction();
                    }
                });

                btnLayout.setVisibility(View.VISIBLE);
                btnIcon.setImageResource(R.drawable.icon_3bar);
                btnText.setText("");

                RelativeLayout.LayoutParams parameter = (RelativeLayout.LayoutParams) searchBtn.getLayoutParams();
                parameter.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                // searchBtn sits flush left of btnLayout, so search reports
                // onTopBarSecondaryAction and btnLayout reports onTopBarAction.
                parameter.addRule(RelativeLayout.LEFT_OF, R.id.btnLayout);
                parameter.rightMargin = 0;
                break;

            case 403:
                doBack.setVisibility(View.VISIBLE);
                btnLayout.setVisibility(View.VISIBLE);
                btnIcon.setImageResource(R.drawable.icon_3bar);
                btnText.setText("");
                searchBtn.setVisibility(View.VISIBLE);
                // Mode 403 reuses searchBtn as a question button by swapping its inner searchIcon
                // image. The rebind below routes it to onTopBarSecondaryAction.
                searchIcon.setImageResource(R.drawable.icon_question_w);
                searchBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (appConfig.isRapidClick()) {
                            return;
                        }
                        listener.onTopBarSecondaryAction();
                    }
                });

                RelativeLayout.LayoutParams btnLayoutParams = (RelativeLayout.LayoutParams) searchBtn.getLayoutParams();
                btnLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                btnLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.btnLayout);
                btnLayoutParams.rightMargin = 0;
                break;

            case 404:
                doBack.setVisibility(View.VISIBLE);
                searchBtn.setVisibility(View.GONE);
                btnLayout.setVisibility(View.VISIBLE);
                searchIcon.setImageResource(R.drawable.icon_setting_w3);
                searchBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (appConfig.isRapidClick()) {
                            return;
                        }
                        listener.onTopBarSecondaryAction();
                    }
                });
                btnIcon.setImageResource(R.drawable.icon_question_yellow);
                // The tint list recolors the question drawable white, whatever colors the drawable
                // itself uses.
                btnIcon.setImageTintList(ColorStateList.valueOf(Color.WHITE));
                btnText.setText("");
                RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) searchBtn.getLayoutParams();
                param.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                param.addRule(RelativeLayout.LEFT_OF, R.id.btnLayout);
                break;

            case 405:
                doBack.setVisibility(View.VISIBLE);
                saveBtn2.setVisibility(View.VISIBLE);
                saveBtn2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (appConfig.isRapidClick()) {
                            return;
                        }
                        listener.onTopBarSecondaryAction();
                    }
                });
                // Picks between the create variant and the save variant of the bar from the title,
                // which must be non-null here. The create variant hides btnLayout and leaves
                // saveBtn2 at its layout position.
                if (title.contains("建立")) {
                    btnLayout.setVisibility(View.GONE);
                    saveBtn2Text.setText("建立");
                } else {
                    btnLayout.setVisibility(View.VISIBLE);
                    saveBtn2Text.setText("儲存");
                    RelativeLayout.LayoutParams saveBtnParam = (RelativeLayout.LayoutParams) saveBtn2.getLayoutParams();
                    saveBtnParam.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    saveBtnParam.addRule(RelativeLayout.LEFT_OF, R.id.btnLayout);
                    btnIcon.setImageResource(R.drawable.icon_3bar);
                    btnText.setText("");

                    // getDimension returns a float pixel size, and Math.round gives the nearest
                    // int, so 7.5 becomes 8. The cast requires btnIcon's parent to be a
                    // LinearLayout.
                    int three = Math.round(getResources().getDimension(R.dimen.margin_quarter));
                    ((LinearLayout.LayoutParams) btnIcon.getLayoutParams()).topMargin = three;
                }
                break;

            case 411:
                doBack.setVisibility(View.VISIBLE);
                editBtn.setVisibility(View.VISIBLE);
                editBtnText.setVisibility(View.GONE);
                downloadBtn.setVisibility(View.VISIBLE);
                ((RelativeLayout.LayoutParams) titleText.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, R.id.editBtn);

                RelativeLayout.LayoutParams editDownloadParams = (RelativeLayout.LayoutParams) editBtn.getLayoutParams();
                editDownloadParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                // The result is the order title, editBtn, downloadBtn, with an 8 dp gap between
                // editBtn and downloadBtn.
                editDownloadParams.addRule(RelativeLayout.LEFT_OF, R.id.downloadBtn);
                editDownloadParams.rightMargin = (int) ViewUtils.dpToPx(8.0F, context);
                break;

            case 412:
                doBack.setVisibility(View.VISIBLE);
                settingBtn.setVisibility(View.VISIBLE);
                editBtn.setVisibility(View.VISIBLE);
                editBtnText.setVisibility(View.GONE);
                downloadBtn.setVisibility(View.VISIBLE);

                RelativeLayout.LayoutParams setting21Phone1 = (RelativeLayout.LayoutParams) titleText.getLayoutParams();
                // Mode 412 builds the chain title, settingBtn, editBtn, downloadBtn. settingBtn
                // sits flush against editBtn, and editBtn keeps 8 dp from downloadBtn.
                setting21Phone1.addRule(RelativeLayout.LEFT_OF, R.id.settingBtn);

                RelativeLayout.LayoutParams setting21Phone2 = (RelativeLayout.LayoutParams) settingBtn.getLayoutParams();
                setting21Phone2.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                setting21Phone2.addRule(RelativeLayout.LEFT_OF, R.id.editBtn);
                setting21Phone2.rightMargin = 0;

                RelativeLayout.LayoutParams setting21Phone3 = (RelativeLayout.LayoutParams) editBtn.getLayoutParams();
                setting21Phone3.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                setting21Phone3.addRule(RelativeLayout.LEFT_OF, R.id.downloadBtn);
                setting21Phone3.rightMargin = (int) ViewUtils.dpToPx(8.0F, context);

                settingBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (appConfig.isRapidClick()) {
                            return;
                        }
                        listener.onTopBarSecondaryAction();
                    }
                });
                break;

            case 413:
                doBack.setVisibility(View.VISIBLE);
                downloadBtn.setVisibility(View.VISIBLE);
                settingBtn.setVisibility(View.VISIBLE);

                RelativeLayout.LayoutParams topBackDownload = (RelativeLayout.LayoutParams) titleText.getLayoutParams();
                // Mode 413 builds the chain title, settingBtn, downloadBtn with an 8 dp gap.
                // settingBtn keeps its default onTopBarAction handler here.
                topBackDownload.addRule(RelativeLayout.LEFT_OF, R.id.settingBtn);

                RelativeLayout.LayoutParams topBackDownloadSetting = (RelativeLayout.LayoutParams) settingBtn.getLayoutParams();
                topBackDownloadSetting.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                topBackDownloadSetting.addRule(RelativeLayout.LEFT_OF, R.id.downloadBtn);
                topBackDownloadSetting.rightMargin = (int) ViewUtils.dpToPx(8.0F, context);
                break;

            case 421:
                doBack.setVisibility(View.VISIBLE);
                doMenuText.setVisibility(View.VISIBLE);
                // Modes 421 and 422 label doMenuText and place eyeBtn flush left of it; they
                // differ only in the eye drawable. Both views keep their defaults: eyeBtn reports
                // onTopBarSecondaryAction and doMenuText reports onTopBarAction.
                doMenuText.setText("說明");
                eyeBtn.setVisibility(View.VISIBLE);
                eyeBtn.setImageResource(R.drawable.icon_eye_w2);

                RelativeLayout.LayoutParams eyeParams = (RelativeLayout.LayoutParams) eyeBtn.getLayoutParams();
                eyeParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                eyeParams.addRule(RelativeLayout.LEFT_OF, R.id.doMenuText);
                eyeParams.rightMargin = 0;
                break;

            case 422:
                doBack.setVisibility(View.VISIBLE);
                doMenuText.setVisibility(View.VISIBLE);
                doMenuText.setText("說明");
                eyeBtn.setVisibility(View.VISIBLE);
                eyeBtn.setImageResource(R.drawable.icon_eye_w3);

                RelativeLayout.LayoutParams eyeParams2 = (RelativeLayout.LayoutParams) eyeBtn.getLayoutParams();
                eyeParams2.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                eyeParams2.addRule(RelativeLayout.LEFT_OF, R.id.doMenuText);
                eyeParams2.rightMargin = 0;
                break;

            case 423:
                doBack.setVisibility(View.VISIBLE);
                doMenuText.setVisibility(View.VISIBLE);
                // Mode 423 relabels doMenuText and hides eyeBtn, and mode 424 hides both. These
                // cases only toggle visibility and text and leave eyeBtn's layout rules as they
                // are.
                doMenuText.setText("清除");
                eyeBtn.setVisibility(View.GONE);
                break;

            case 424:
                doBack.setVisibility(View.VISIBLE);
                doMenuText.setVisibility(View.GONE);
                eyeBtn.setVisibility(View.GONE);
                break;

            case 600:
                doBack.setVisibility(View.VISIBLE);
                // Modes 600 to 604 give normalLayout the same fixed background color. Modes 611 to
                // 614 leave the layout color alone.
                normalLayout.setBackgroundColor(Color.parseColor("#415072"));
                break;

            case 601:
                doBack.setVisibility(View.VISIBLE);
                btnLayout.setVisibility(View.VISIBLE);
                btnIcon.setImageResource(R.drawable.icon_scan);
                btnText.setText("");
                normalLayout.setBackgroundColor(Color.parseColor("#415072"));
                break;

            case 602:
                doBack.setVisibility(View.VISIBLE);
                btnLayout.setVisibility(View.VISIBLE);
                btnIcon.setImageResource(R.drawable.icon_magnifier_white);
                btnText.setText("");
                normalLayout.setBackgroundColor(Color.parseColor("#415072"));
                break;

            case 603:
                doBack.setVisibility(View.VISIBLE);
                btnLayout.setVisibility(View.VISIBLE);
                btnIcon.setImageResource(R.drawable.icon_scan);
                btnText.setText("");

                settingBtn.setVisibility(View.VISIBLE);
                settingPic.setImageResource(R.drawable.icon_setting_w3);
                normalLayout.setBackgroundColor(Color.parseColor("#415072"));

                RelativeLayout.LayoutParams btn603Params1 = (RelativeLayout.LayoutParams) titleText.getLayoutParams();
                btn603Params1.addRule(RelativeLayout.LEFT_OF, R.id.settingBtn);

                RelativeLayout.LayoutParams btn603Params2 = (RelativeLayout.LayoutParams) settingBtn.getLayoutParams();
                btn603Params2.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                btn603Params2.addRule(RelativeLayout.LEFT_OF, R.id.btnLayout);
                // settingBtn sits 8 dp left of btnLayout and is rebound below to the secondary
                // callback, so the host gets onTopBarSecondaryAction from settings and
                // onTopBarAction from scan.
                btn603Params2.rightMargin = (int) ViewUtils.dpToPx(8.0F, context);

                settingBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (appConfig.isRapidClick()) {
                            return;
                        }
                        listener.onTopBarSecondaryAction();
                    }
                });
                break;

            case 604:
                doBack.setVisibility(View.VISIBLE);
                btnLayout.setVisibility(View.VISIBLE);
                btnIcon.setImageResource(R.drawable.icon_bo_and_lend_text);
                btnText.setText("");

                downloadBtn.setVisibility(View.VISIBLE);
                // downloadBtn is reused with a magnifier icon and keeps its default
                // onTopBarSecondaryAction handler. The chain is title, downloadBtn, btnLayout.
                downloadBtn.setImageResource(R.drawable.icon_magnifier_white);

                RelativeLayout.LayoutParams _605Params1 = (RelativeLayout.LayoutParams) titleText.getLayoutParams();
                _605Params1.addRule(RelativeLayout.LEFT_OF, R.id.downloadBtn);

                RelativeLayout.LayoutParams _605Params2 = (RelativeLayout.LayoutParams) downloadBtn.getLayoutParams();
                _605Params2.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                _605Params2.addRule(RelativeLayout.LEFT_OF, R.id.btnLayout);
                _605Params2.rightMargin = (int) ViewUtils.dpToPx(8.0F, context);

                normalLayout.setBackgroundColor(Color.parseColor("#415072"));
                break;

            case 611:
                doBack.setVisibility(View.VISIBLE);
                btnLayout.setVisibility(View.VISIBLE);
                // Modes 611 and 612 differ only in the notification icon shown on btnLayout.
                btnIcon.setImageResource(R.drawable.icon_notifications);
                btnText.setText("");
                break;

            case 612:
                doBack.setVisibility(View.VISIBLE);
                btnLayout.setVisibility(View.VISIBLE);
                btnIcon.setImageResource(R.drawable.icon_notifications_empty);
                btnText.setText("");
                break;

            case 613:
                doBack.setVisibility(View.VISIBLE);
                btnLayout.setVisibility(View.VISIBLE);
                btnIcon.setImageResource(R.drawable.icon_scan);
                btnText.setText("");

                settingBtn.setVisibility(View.VISIBLE);
                // Mode 613 reuses settingBtn as a notification button by swapping settingPic, and
                // it is rebound to onTopBarSecondaryAction.
                settingPic.setImageResource(R.drawable.icon_notifications);

                RelativeLayout.LayoutParams btn613Params1 = (RelativeLayout.LayoutParams) titleText.getLayoutParams();
                btn613Params1.addRule(RelativeLayout.LEFT_OF, R.id.settingBtn);

                RelativeLayout.LayoutParams btn613Params2 = (RelativeLayout.LayoutParams) settingBtn.getLayoutParams();
                btn613Params2.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                btn613Params2.addRule(RelativeLayout.LEFT_OF, R.id.btnLayout);
                btn613Params2.rightMargin = (int) ViewUtils.dpToPx(8.0F, context);

                settingBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (appConfig.isRapidClick()) {
                            return;
                        }
                        listener.onTopBarSecondaryAction();
                    }
                });

                break;

            case 614:
                doBack.setVisibility(View.VISIBLE);
                btnLayout.setVisibility(View.VISIBLE);
                btnIcon.setImageResource(R.drawable.icon_notifications_empty);
                btnText.setText("");

                settingBtn.setVisibility(View.VISIBLE);
                settingPic.setImageResource(R.drawable.icon_setting_w3);

                RelativeLayout.LayoutParams renderWithChangeSchool = (RelativeLayout.LayoutParams) titleText.getLayoutParams();
                renderWithChangeSchool.addRule(RelativeLayout.LEFT_OF, R.id.settingBtn);

                RelativeLayout.LayoutParams renderWithChangeSchool2 = (RelativeLayout.LayoutParams) settingBtn.getLayoutParams();
                renderWithChangeSchool2.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                renderWithChangeSchool2.addRule(RelativeLayout.LEFT_OF, R.id.btnLayout);
                renderWithChangeSchool2.rightMargin = (int) ViewUtils.dpToPx(8.0F, context);

                settingBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (appConfig.isRapidClick()) {
                            return;
                        }
                        listener.onTopBarSecondaryAction();
                    }
                });
                break;

            case 1151:

                doBack.setVisibility(View.VISIBLE);
                searchBtn.setVisibility(View.VISIBLE);
                // setClickListeners never gives accSetBtn a handler, so only modes 1151 and 1200
                // make it respond to taps, both with onTopBarAction.
                accSetBtn.setVisibility(View.VISIBLE);

                searchBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (appConfig.isRapidClick()) {
                            return;
                        }
                        listener.onTopBarSecondaryAction();
                    }
                });

                accSetBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (appConfig.isRapidClick()) {
                            return;
                        }
                        listener.onTopBarAction();
                    }
                });

                break;

            case 1200:

                doBack.setVisibility(View.VISIBLE);
                searchBtn.setVisibility(View.VISIBLE);
                accSetBtn.setVisibility(View.VISIBLE);

                ((ImageView) searchBtn.getChildAt(0)).setImageResource(R.drawable.icon_trachcan2);
                ((ImageView) accSetBtn.getChildAt(0)).setImageResource(R.drawable.icon_edit_pen);

                searchBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (appConfig.isRapidClick()) {
                            return;
                        }
                        listener.onTopBarSecondaryAction();
                    }
                });

                accSetBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (appConfig.isRapidClick()) {
                            return;
                        }
                        listener.onTopBarAction();
                    }
                });

                break;

            case 7777:
                doBack.setVisibility(View.VISIBLE);
                // Mode 7777 shows an empty btnLayout with no icon and no text. onCreateView
                // additionally fires onTopBarSecondaryAction for this mode as soon as the view is
                // built.
                btnLayout.setVisibility(View.VISIBLE);
                btnIcon.setVisibility(View.GONE);
                btnText.setText("");
                break;

            default:
                break;
        }
    }


    /**
     * Called when the fragment is first attached to its context.
     *
     * @param context The context
     * @throws RuntimeException if the context does not implement OnFragmentInteractionListener
     */
    @Override
    public void onAttach(Context context) {
        // The host check runs before the cast below, so the ActivityHost cast cannot fail. A host
        // that does not implement ActivityHost makes attachment throw a RuntimeException.
        super.onAttach(context);
        if (!(context instanceof ActivityHost)) {
            throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
        }
        this.context = context;
        listener = (ActivityHost) context;
        appConfig = GlobalConfig.getInstance();

        // The mode is read here as well as when title is read. Modes 7, 8, 9 and 27 pass the
        // context to Objects.requireNonNull at attach time, and no other mode does.
        showIcon = getArguments().getInt("showicon", 0);
        if (showIcon == 7 || showIcon == 8 || showIcon == 9) {
            Objects.requireNonNull(context);
        }
        if (showIcon == 27) {
            Objects.requireNonNull(context);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Copies the arguments into fields before onCreateView reads them. showIcon is read again
        // here with the same default of 0 that onAttach uses.
        super.onCreate(savedInstanceState);
        title = getArguments().getString("title");
        showIcon = getArguments().getInt("showicon", 0);
        customMode = getArguments().getBoolean("customMode", false);
        doBackImg = getArguments().getInt("doBackImg", 0);
        // A back image of 0 means "not given", so custom mode falls back to the chevron drawable.
        if (doBackImg == 0) {
            doBackImg = R.drawable.icon_chevron_left;
        }

        doMenuImg = getArguments().getInt("doMenuImg", 0);
        doMenuString = getArguments().getString("doMenuStr");
    }

    /**
     * Creates the view hierarchy for this fragment.
     *
     * @param inflater The LayoutInflater object
     * @param container The parent view (can be null)
     * @param savedInstanceState The saved instance state
     * @return The root view of the fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order of the steps below matters. Views must be bound before anything reads them.
        // Default handlers must be attached before applyModeLayout so that the mode's rebinds
        // replace them instead of being overwritten. The title is applied after the mode so that
        // mode 91's cleared title shows as empty.
        super.onCreateView(inflater, container, savedInstanceState);
        View convertView = inflater.inflate(R.layout.modeltop, container, false);

        bindViews(convertView);
        applyNavigationColor();
        setClickListeners();
        applyModeLayout(showIcon);

        // Both title views get the same text because the homepage modes show hpgTitle while the
        // other modes show titleText.
        titleText.setText(title);
        hpgTitle.setText(title);

        // Custom settings are applied last among the view setups, so they override any mode
        // changes to doBack, doMenu and doMenuText.
        if (customMode) {
            doBack.setImageResource(doBackImg);
            // The white color filter tints whatever drawable backImg names, so custom back icons
            // always draw white.
            doBack.setColorFilter(Color.WHITE);
            doBack.setVisibility(View.VISIBLE);

            if (doMenuImg != 0) {
                doMenu.setImageResource(doMenuImg);
                doMenu.setVisibility(View.VISIBLE);
            }

            if (!StringUtil.isBlank(doMenuString)) {
                doMenuText.setText(doMenuString);
                doMenuText.setVisibility(View.VISIBLE);
            }
        }

        if (showIcon == 7777) {
            // The host receives this callback while the fragment's view is still being created,
            // before onCreateView returns it, so the host must be ready to handle it at that
            // point.
            listener.onTopBarSecondaryAction();
        } else if (title.equals("統購維修")) {
            // Runs after applyModeLayout, so for this exact title the black normalLayout
            // background replaces any color a mode set. Comparing with equals requires a non-null
            // title.
            normalLayout.setBackgroundColor(Color.parseColor("#000000"));
        }

        return convertView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference taken in onAttach, so the listener is valid only between
        // onAttach and onDetach.
        listener = null;
    }
}
