/*
 * Builds a homepage menu screen: a header card with the current user's name, role, school and
 * photo, and a RecyclerView of tab rows, program rows and fixed about, guide, settings and logout
 * rows. onAttach casts the host activity to both ActionHandler and TabClickProvider. Every row and
 * header click is forwarded through actionHandler.onAction with a type string, a JSON item and a
 * position. onCreateView inflates, binds and styles the header; setProgList then builds menuList
 * and feeds the output of filterMenuItems to the adapter, so it needs the views bound first. The
 * expanded flag is shared by filterMenuItems, onHeaderToggle and bindMenuItem, and decides whether
 * the program rows under the 首頁 tab are shown.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v4;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;

import data.RoleInfoHelper;

import java.util.ArrayList;
import java.util.List;

import listener.TabClickProvider;

import photo.PhotoLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.MenuList;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.ActionHandler;
import app.core.AppLog;
import app.core.GlobalConfig;
import app.util.ViewStyler;
import app.util.ViewUtils;

import account.AccountManager;

import adapter.AlbumAdapter;
import adapter.ItemViewHolder;

public class CustomMenuListFragmentV4 extends MenuList {
    /**
     * Keeps only the simple class name for log tags, e.g. a.b.CustomMenuListFragmentV4 becomes
     * CustomMenuListFragmentV4; with no dot, lastIndexOf gives -1 and the whole name is kept.
     */
    private final String logTag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    private ConstraintLayout cardLayout;
    private LinearLayout informationLayout;
    private RoundedImageView profilePic, backgroundImage;
    private ImageView switchRoleView;
    private AlleTextView schoolNameView;
    private AlleTextView positionNameView;
    private AlleTextView lineView;

    private AlleTextView nameView, roleView;
    /**
     * Read once in onCreateView; only its rolename value is shown, as an empty string when absent.
     */
    private JSONObject roleInfo;
    private RecyclerView menuRecycler;
    /**
     * Created anew on each setProgList call; onHeaderToggle later swaps in a freshly filtered
     * list.
     */
    private AlbumAdapter menuAdapter;
    private TabClickProvider activityListener;

    /**
     * Stores showAll in expanded, which bindMenuItem also reads for the chevron, then copies
     * menuList, keeping every non-prog item and prog items only when expanded. Example: 首頁, two
     * programs, one other tab, about, guide and logout (seven items) give five items for false and
     * all seven for true, in the same order. menuList must already be set by setProgList.
     */
    private List filterMenuItems(boolean showAll) {
        expanded = showAll;

        List refreshedList = new ArrayList();
        for (int i = 0; i < menuList.size(); i++) {
            JSONObject item = (JSONObject) menuList.get(i);

            // prog items are only listed while the home entry is expanded
            if (item.optString("type").equals("prog")) {
                if (expanded) {
                    refreshedList.add(item);
                }
            } else {
                refreshedList.add(item);
            }
        }

        AppLog.debug(logTag, "refresh list = " + refreshedList);
        return refreshedList;
    }

    /**
     * Must run before applyStyles, setClickListeners and registerLayoutListener, which all use
     * these fields.
     */
    private void bindViews(View root) {
        cardLayout = root.findViewById(R.id.layout);
        informationLayout = root.findViewById(R.id.informationLayout);
        profilePic = root.findViewById(R.id.picView);
        switchRoleView = root.findViewById(R.id.img_switch_role);
        backgroundImage = root.findViewById(R.id.backgroundImg);
        nameView = root.findViewById(R.id.tv_name);
        roleView = root.findViewById(R.id.tv_role);
        schoolNameView = root.findViewById(R.id.tv_schname);
        positionNameView = root.findViewById(R.id.tv_posname);
        lineView = root.findViewById(R.id.tv_line);
        menuRecycler = root.findViewById(R.id.recyclerView);
    }

    private void setClickListeners() {
        // Sends switch_role with an empty item and position -1; onCreateView hides this icon for
        // tourist and crd users.
        switchRoleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionHandler.onAction("switch_role", new JSONObject(), -1);
            }
        });

        lineView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picks the contact target by the app's package name; for two packages only
                // schools whose number starts with "04" get a link, and any unlisted package
                // returns at once.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                if (context.getPackageName().equals("tw.com.gartavan.app.scss12.changhuaschapp")) {
                    intent.setData(Uri.parse("https://line-contact.example/a1"));
                } else if (context.getPackageName().equals("tw.com.gartavan.app.scss12.yunlinschapp")) {
                    intent.setData(Uri.parse("https://line-contact.example/b2"));
                } else if (context.getPackageName().equals("tw.com.gartavan.app.scss12.miaolischapp")) {
                    intent.setData(Uri.parse("https://line-contact.example/c3"));
                } else if (context.getPackageName().equals("tw.com.gartavan.app.scss12.schteaapp")) {
                    if (user.getSchoolNo().startsWith("04")) {
                        intent.setData(Uri.parse("https://line-contact.example/d4"));
                    }
                } else if (context.getPackageName().equals("tw.com.gartavan.app.scss12.schapp")) {
                    if (user.getSchoolNo().startsWith("04")) {
                        intent.setData(Uri.parse("https://line-contact.example/d4"));
                    }
                } else if (context.getPackageName().equals("tw.com.ischool.ntpc")) {
                    // Replaces the intent with a dial intent; Uri.encode turns '#' into %23, since
                    // a raw '#' would start the URI fragment and cut off the digits after it.
                    intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:(02)55501234" + Uri.encode("#") + "100"));
                } else {
                    return;
                }
                // Data is still null when the school number check failed, so nothing is started
                // then.
                if (intent.getData() == null) {
                    return;
                }
                startActivity(intent);
            }
        });
    }

    /**
     * Flips between collapsed and expanded; filterMenuItems saves the new state before the rows
     * are rebound, so the 首頁 chevron matches it.
     */
    private void onHeaderToggle(View view) {
        menuAdapter.setData(filterMenuItems(!expanded));
    }

    /**
     * Sends the tab_index written by setProgList as the position.
     */
    private void onTabClick(int position, View view) {
        actionHandler.onAction("tab", new JSONObject(), position);
    }

    private void onProgClick(JSONObject item, View view) {
        actionHandler.onAction("prog", item, -1);
    }

    /**
     * The row type, logout, becomes the action name.
     */
    private void onLogoutClick(String type, View view) {
        actionHandler.onAction(type, new JSONObject(), -1);
    }

    /**
     * Serves the about and guide rows; their type string becomes the action name.
     */
    private void onInfoItemClick(String type, View view) {
        actionHandler.onAction(type, new JSONObject(), -1);
    }

    /**
     * Copies the top bar content layout's top margin into informationLayout's top padding, keeping
     * the other three paddings, so the card starts below the bar. Any failure, such as requireView
     * throwing when that fragment has no view yet or the layout params not being RelativeLayout
     * ones, is printed and the padding left unchanged.
     */
    private void adjustInfoPadding() {
        try {
            // 找到 topbar fragment
            Fragment fragment = getParentFragmentManager().findFragmentById(R.id.modeltopLayout);
            if (fragment != null) {
                RelativeLayout mtl = fragment.requireView().findViewById(R.id.content_layout);
                if (mtl != null) {
                    // 找到mtl的layout
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mtl.getLayoutParams();
                    // 調整paddingTop
                    final int marginTop = lp.topMargin;
                    final int pL = informationLayout.getPaddingLeft();
                    final int pR = informationLayout.getPaddingRight();
                    final int pB = informationLayout.getPaddingBottom();

                    informationLayout.setPadding(pL, marginTop, pR, pB);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Colors come from HomepageResources; the role label's corners use the margin_half dimension
     * through setCornersPx, while the card and information panel pass 20 to setCorners.
     */
    private void applyStyles() {
        float corner = ViewStyler.with(context).getDimension(R.dimen.margin_half);

        ViewStyler.with(context).setBackgroundColor(HomepageResources.getCardColor()).setCorners(0, 20, 0, 20).applyTo(cardLayout);
        ViewStyler.with(context).setBackgroundColor("#FFFFFF").setCorners(0, 20, 0, 0).applyTo(informationLayout);
        ViewStyler.with(context).setBackgroundColor(HomepageResources.getRoleBgColor()).setCornersPx(0, 0, corner, corner).applyTo(roleView);
        roleView.setTextColor(Color.parseColor(HomepageResources.getRoleTextColor()));
        backgroundImage.setImageResource(HomepageResources.getBackgroundRes());
        // Rounds the background only when a drawable was set, converting 20 dp to pixels for the
        // fourth corner argument.
        if (backgroundImage.getDrawable() != null) {
            backgroundImage.setCornerRadius(0, 0, 0, ViewUtils.dpToPx(20, context));
        }
        switchRoleView.setImageTintList(ColorStateList.valueOf(Color.parseColor(HomepageResources.getSwitchRoleColor())));
    }

    /**
     * Rows are recycled, so each branch resets the tint, indent and chevron visibility that an
     * earlier item may have changed; the title color is reset first because logout rows turn it
     * red.
     */
    private void bindMenuItem(ItemViewHolder holder, JSONObject item, int position) {
        try {
            LinearLayout root = (LinearLayout) holder.getView(R.id.layout);
            Space leftSpace = (Space) holder.getView(R.id.space);
            AlleTextView titleText = (AlleTextView) holder.getView(com.youth.banner.R.id.text);
            ImageView cardIcon = (ImageView) holder.getView(R.id.iconImg);
            ImageView spanAction = (ImageView) holder.getView(R.id.spanImg);

            titleText.setTextColor(Color.parseColor("#404040"));
            spanAction.setImageTintList(ColorStateList.valueOf(Color.parseColor("#404040")));

            String type = item.optString("type");
            switch (type) {
                // 首頁 shows a chevron for the current expanded state and toggles the program rows;
                // other tabs report their tab_index. The 設定 row copied in setProgList is also of
                // type tab and lands here.
                case "tab":
                    cardIcon.setImageTintList(ColorStateList.valueOf(Color.parseColor("#404040")));
                    String title = item.optString("name");
                    int iid = item.optInt("icon_menu");
                    int tabPosition = item.optInt("tab_index");
                    leftSpace.setVisibility(View.GONE);
                    cardIcon.setImageResource(iid);
                    titleText.setText(title);
                    spanAction.setVisibility(View.GONE);
                    if (title.equals("首頁")) {
                        spanAction.setVisibility(View.VISIBLE);
                        spanAction.setImageResource(expanded ? R.drawable.icon_chevron_down : R.drawable.icon_chevron_right);
                        root.setOnClickListener(v -> onHeaderToggle(v));
                    } else {
                        root.setOnClickListener(v -> onTabClick(tabPosition, v));
                    }
                    break;
                case "prog":
                    // Clears the tint so the program icon keeps its own colors; the visible
                    // leftSpace indents the row under 首頁.
                    cardIcon.setImageTintList(null);
                    String title2 = item.optString("prog_name");
                    int iid2 = item.optInt("icon");
                    leftSpace.setVisibility(View.VISIBLE);
                    HomepageResources.loadProgIcon(iid2, cardIcon);
                    titleText.setText(title2);
                    spanAction.setVisibility(View.GONE);
                    root.setOnClickListener(v -> onProgClick(item, v));
                    break;
                case "logout":
                    leftSpace.setVisibility(View.GONE);
                    spanAction.setVisibility(View.GONE);
                    titleText.setTextColor(Color.parseColor("#E33333"));
                    cardIcon.setImageTintList(ColorStateList.valueOf(Color.parseColor("#E33333")));
                    String title3 = item.optString("name");
                    int iid3 = item.optInt("icon");
                    titleText.setText(title3);
                    cardIcon.setImageResource(iid3);
                    root.setOnClickListener(v -> onLogoutClick(type, v));
                    break;
                // Covers the about and guide rows built in setProgList.
                default:
                    cardIcon.setImageTintList(ColorStateList.valueOf(Color.parseColor("#404040")));
                    String title4 = item.optString("name");
                    int iid4 = item.optInt("icon");
                    leftSpace.setVisibility(View.GONE);
                    cardIcon.setImageResource(iid4);
                    titleText.setText(title4);
                    spanAction.setVisibility(View.GONE);
                    root.setOnClickListener(v -> onInfoItemClick(type, v));
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void registerLayoutListener() {
        // Added once per view creation and left registered, so the padding is recomputed on every
        // layout pass.
        informationLayout.getViewTreeObserver().addOnGlobalLayoutListener(() -> adjustInfoPadding());
    }

    @Override
    public void setPositionName(String positionName) {
        super.setPositionName(positionName);
        positionNameView.setText(positionName);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        AppLog.debug(logTag, "onAttach");
        try {
            this.context = activity;

            globalConfig = GlobalConfig.getInstance();
            actionHandler = (ActionHandler) activity;
            activityListener = (TabClickProvider) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity + " must implement OnFrameLayoutListener");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.fragment_homepage_menulist_v4, container, false);

        user = AccountManager.getInstance(context).getCurrentUser();
        roleInfo = new RoleInfoHelper(context).getRoleInfo();

        bindViews(v);

        // apply styles
        applyStyles();
        // click listeners
        setClickListeners();
        // layout listener
        registerLayoutListener();

        if (user.getIdentity().equals("tourist") || user.getIdentity().equals("crd")) {
            switchRoleView.setVisibility(View.GONE);
        }

        schoolNameView.setText(schoolName);
        nameView.setText(user.getName());
        roleView.setText(roleInfo.optString("rolename"));
        PhotoLoader.loadUserPhoto(profilePic);

        return v;
    }

    @Override
    public CustomMenuListFragmentV4 setProgList(JSONArray jsonArray) {
        List tabs = new ArrayList();
        List menus = globalConfig.getTabList();

        try {
            // menu tabs
            JSONObject settingItem = new JSONObject();
            for (int i = 0; i < menus.size(); i++) {
                JSONObject map = (JSONObject) menus.get(i);
                // tab_index and type are written into the very objects getTabList returns.
                map.put("tab_index", i);
                map.put("type", "tab");
                String name = map.optString("name");
                if (name.equals("首頁")) {
                    tabs.add(map);
                    // 首頁的選單
                    for (int k = 0; k < jsonArray.length(); k++) {
                        JSONObject jj = jsonArray.optJSONObject(k);
                        // Tags each program object in jsonArray as prog so filterMenuItems can
                        // hide it while collapsed.
                        jj.put("type", "prog");
                        tabs.add(jj);
                    }
                } else if (name.equals("設定")) {
                    // Copied through toString after tab_index and type were added, so it can be
                    // appended after guide, moving 設定 toward the end.
                    settingItem = new JSONObject(map.toString());
                } else {
                    tabs.add(map);
                }
            }

            // about
            JSONObject aboutObject = new JSONObject();
            aboutObject.put("name", "關於");
            aboutObject.put("icon", R.drawable.icon_about_v4);
            aboutObject.put("type", "about");
            tabs.add(aboutObject);

            // guide
            JSONObject guideObject = new JSONObject();
            guideObject.put("name", "操作說明");
            guideObject.put("icon", R.drawable.icon_guide_v4);
            guideObject.put("type", "guide");
            tabs.add(guideObject);

            // setting
            if (settingItem.length() > 0) {
                tabs.add(settingItem);
            }

            // logout
            if (!user.getIdentity().equals("tourist")) {
                JSONObject logout = new JSONObject();
                logout.put("name", "登出");
                logout.put("icon", R.drawable.icon_logout_v4);
                logout.put("type", "logout");
                tabs.add(logout);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The contact row shows only when the permission map holds the feedback_line_at key.
        if (GlobalConfig.getInstance().getPermissionMap().containsKey("feedback_line_at")) {
            lineView.setVisibility(View.VISIBLE);
        } else {
            lineView.setVisibility(View.GONE);
        }

        menuList = tabs;
        AppLog.debug(logTag, "menu list = " + tabs);
        // recycler view
        menuAdapter = new AlbumAdapter(context, R.layout.item_menulist,
                (holder, item, position) -> bindMenuItem(holder, item, position));
        // Starts collapsed, so program rows stay hidden until the 首頁 row is tapped.
        menuAdapter.setData(filterMenuItems(false));

        menuRecycler.setLayoutManager(new LinearLayoutManager(context));
        menuRecycler.setAdapter(menuAdapter);

        // Repeat calls reuse the same recycler, so the decoration is added only once; RecyclerView
        // sums the offsets of all decorations, which would otherwise pile up.
        if (menuRecycler.getItemDecorationCount() <= 0) {
            RecyclerView.ItemDecoration decoration = new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view,
                                           RecyclerView parent, RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);
                    // leave room below the last item for the background image
                    if (parent.getChildAdapterPosition(view) >= parent.getAdapter().getItemCount() - 1) {
                        outRect.bottom = backgroundImage.getHeight();
                    }
                }
            };
            menuRecycler.addItemDecoration(decoration);
        }

        // Returns this so calls can be chained.
        return this;
    }
}
