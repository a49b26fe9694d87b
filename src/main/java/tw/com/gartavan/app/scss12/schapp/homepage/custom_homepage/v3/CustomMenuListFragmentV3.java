/*
 * Side-menu fragment that shows the user's name, school and photo above a list built from the
 * pending tabs, the program array given to setupMenuList, and fixed entries such as about, guide
 * and logout. Each row carries a "type": tab, prog, or an action type. buildList hides prog rows
 * until the 首頁 header row is tapped, which toggles isExpanded. Clicks reach the host activity
 * through ActionHandler.onMenuAction with the type, the program JSON or the tab index.
 * setupMenuList needs onCreateView to have run, because it uses lineView, recyclerView and account
 * set there.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v3;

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
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;

import listener.OnFrameLayoutListener;

import java.util.ArrayList;
import java.util.List;

import photo.PhotoLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.MenuList;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import account.AccountManager;

import adapter.AlbumAdapter;
import adapter.ItemViewHolder;

import app.core.ActionHandler;
import app.core.AppLog;
import app.core.GlobalConfig;

import feature.FeatureFlags;

import app.util.ViewStyler;
import app.util.ViewUtils;

public class CustomMenuListFragmentV3 extends MenuList {

    private final String logTag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);

    private RecyclerView recyclerView;
    private ConstraintLayout layout;
    private LinearLayout informationLayout;
    private AlleTextView nameView, schoolNameView, positionView, lineView;
    private RoundedImageView picView;
    private ImageView switchRoleButton;
    private RoundedImageView backgroundImage;
    private OnFrameLayoutListener frameListener;

    private AlbumAdapter albumAdapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        AppLog.log(this.logTag, "onAttach");

        // A host that lacks either interface fails the cast, and the rethrown ClassCastException
        // aborts attach; any other exception is only printed.
        try {
            this.context = context;
            globalConfig = GlobalConfig.getInstance();
            actionHandler = (ActionHandler) context;
            frameListener = (OnFrameLayoutListener) context;
        } catch (ClassCastException ex) {
            throw new ClassCastException(context + " must implement OnFrameLayoutListener");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void setPositionName(String schname) {
        super.setPositionName(schname);
        // positionView is bound in onCreateView, so this works only after the view has been
        // created.
        positionView.setText(schname);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate the layout
        View root = inflater.inflate(
                R.layout.fragment_homepage_menulist_v3, container, false);

        // Get user account
        account = AccountManager.getInstance(context).getAccount();

        // Bind all views
        bindViews(root);

        // Setup styles
        setupStyles();

        // Setup listeners
        setupListeners();

        // Setup layout listener
        setupLayoutListener();

        // Update UI visibility based on user
        if (account.getIdentity().equals("tourist") || account.getIdentity().equals("crd")) {
            // Tourist and crd identities get no role-switch button.
            switchRoleButton.setVisibility(View.GONE);
        }

        // Set text
        schoolNameView.setText(schoolName);
        nameView.setText(account.getName());

        // Load the picture
        PhotoLoader.loadPhoto(picView);

        return root;
    }

    // ===== Binding Methods =====

    private void bindViews(View root) {
        // All lookups are in the inflated root; setupStyles, setupListeners and
        // setupLayoutListener rely on these fields.
        layout = root.findViewById(R.id.layout);
        informationLayout = root.findViewById(R.id.informationLayout);
        picView = root.findViewById(R.id.picView);
        switchRoleButton = root.findViewById(R.id.img_switch_role);
        backgroundImage = root.findViewById(R.id.backgroundImg);
        nameView = root.findViewById(R.id.tv_name);
        schoolNameView = root.findViewById(R.id.tv_schname);
        positionView = root.findViewById(R.id.tv_posname);
        lineView = root.findViewById(R.id.tv_line);
        recyclerView = root.findViewById(R.id.recyclerView);
    }

    private void setupListeners() {
        // Role switching goes to the host with an empty JSON object and index -1, since it is tied
        // to no tab or program.
        switchRoleButton.setOnClickListener(v -> {
            actionHandler.onMenuAction("switch_role", new JSONObject(), -1);
        });

        lineView.setOnClickListener(v -> {
            // The target depends on the app's package name: three packages open a fixed link, two
            // open one only for school codes starting with "04", one dials a phone number, and any
            // other package does nothing.
            Intent lineUrlIntent = new Intent(Intent.ACTION_VIEW);

            if (context.getPackageName().equals("tw.com.gartavan.app.scss12.changhuaschapp")) {
                lineUrlIntent.setData(Uri.parse("https://line.me/R/ti/p/%40example01"));
            } else if(context.getPackageName().equals("tw.com.gartavan.app.scss12.yunlinschapp")){
                lineUrlIntent.setData(Uri.parse("https://lin.ee/example02"));
            } else if(context.getPackageName().equals("tw.com.gartavan.app.scss12.miaolischapp")){
                lineUrlIntent.setData(Uri.parse("https://lin.ee/example03"));
            } else if (context.getPackageName().equals("tw.com.gartavan.app.scss12.schteaapp") || context.getPackageName().equals("tw.com.gartavan.app.scss12.schapp")) {
                if (account.getSchoolCode().startsWith("04")) {
                    lineUrlIntent.setData(Uri.parse("https://lin.ee/example04"));
                } else {
                    // Other school codes get no link, so nothing is started.
                    return;
                }
            } else if (context.getPackageName().equals("tw.com.ischool.ntpc")) {
                // Encoding '#' keeps it and the digits after it in the dialed number instead of
                // being read as a URI fragment.
                String linkedString = Uri.encode("#");
                lineUrlIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:(02)55501234" + linkedString + "100"));
            } else {
                return;
            }

            startActivity(lineUrlIntent);
        });
    }

    // ===== Data Methods =====

    @Override
    public CustomMenuListFragmentV3 setupMenuList(JSONArray array) {
        JSONObject item; // 選單項目(JSONObject)
        String name; // 選單名稱
        ArrayList list = new ArrayList(); // 選單項目(List)
        JSONObject setting = new JSONObject(); // 設定
        // Each pending tab object is changed in place: its position i is written as tab_index,
        // which a later tap on the tab sends back.
        List pendingList = globalConfig.getPendingList();

        try {
            for (int i = 0; i < pendingList.size(); i++) {
                item = (JSONObject) pendingList.get(i);

                item.put("tab_index", i);
                item.put("type", "tab");

                name = item.optString("name");

                // Every program from array comes right after the 首頁 tab, tagged "prog", so
                // buildList can show or hide them as a group under that header.
                if (name.equals("首頁")) {
                    list.add(item);

                    // 新增程式清單
                    for (int j = 0; j < array.length(); j++) {
                        item = array.optJSONObject(j);
                        item.put("type", "prog");
                        list.add(item);
                    }
                } else if (name.equals("設定")) {
                    // 設定
                    setting = new JSONObject(item.toString());
                } else {
                    list.add(item);
                }
            }

            // 關於
            item = new JSONObject();
            // Fixed entries follow the tabs in this order: about, optional card reissue, guide,
            // settings, optional customer service, and logout for anyone who is not a tourist.
            item.put("name", "關於");
            item.put("icon", R.drawable.icon_about);
            item.put("type", "about");
            list.add(item);

            // 線上補發卡
            if (FeatureFlags.isEnabled(17)) {
                item = new JSONObject();
                item.put("name", "線上補發卡");
                item.put("icon", R.drawable.icon_card_white3);
                item.put("type", "card");
                list.add(item);
            }

            // 操作說明
            item = new JSONObject();
            item.put("name", "操作說明");
            item.put("icon", R.drawable.icon_guide);
            item.put("type", "guide");
            list.add(item);

            // setting stays an empty object when no 設定 tab exists, so nothing is added.
            if (setting.length() > 0) {
                list.add(setting);
            }

            // 客服資訊
            if (FeatureFlags.isEnabled(15)) {
                item = new JSONObject();
                item.put("name", "客服資訊");
                item.put("icon", R.drawable.icon_customer_service_v2_1);
                item.put("type", "customer_service");
                list.add(item);
            }

            // 登出系統
            if (!account.getIdentity().equals("tourist")) {
                item = new JSONObject();
                item.put("name", "登出");
                item.put("icon", R.drawable.icon_logout_white);
                item.put("type", "logout");
                list.add(item);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        // The LINE row appears only when the permission map has a feedback_line_at key.
        if (GlobalConfig.getInstance().getPermissionMap().containsKey("feedback_line_at")) {
            lineView.setVisibility(View.VISIBLE);
        } else {
            lineView.setVisibility(View.GONE);
        }

        menuList = list;

        AppLog.log(logTag, "menu list = " + list);

        // Setup RecyclerView
        albumAdapter = new AlbumAdapter(context, R.layout.item_menulist, (holder, item1, position) -> {
            bindMenuItem(holder, item1, position);
        });
        albumAdapter.setList(buildList(false));

        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(albumAdapter);

        // The decoration is added only once, so repeated setupMenuList calls don't stack more
        // bottom offsets.
        if (recyclerView.getItemDecorationCount() <= 0) {
            RecyclerView.ItemDecoration decoration = new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    super.getItemOffsets(outRect, view, parent, state);

                    int pos = parent.getChildAdapterPosition(view);
                    int count = parent.getAdapter().getItemCount(); // 總長度

                    // The last row gets a bottom offset equal to backgroundImage's height, so it
                    // can scroll above the area the background image takes.
                    if (pos >= count - 1) {
                        outRect.bottom = backgroundImage.getHeight();
                    }
                }
            };

            recyclerView.addItemDecoration(decoration);
        }

        return this;
    }

    /**
     * Rebuilds the visible rows from menuList and stores the chosen state in isExpanded; prog rows
     * are kept only when isFolder is true. A menu of 首頁, two programs and about gives 2 rows
     * collapsed and 4 expanded.
     */
    private List buildList(boolean isFolder) {
        isExpanded = isFolder;
        List list = new ArrayList();

        for (int i = 0; i < menuList.size(); i++) {
            JSONObject json = (JSONObject) menuList.get(i);
            String type = json.optString("type");

            if (type.equals("prog")) {
                // 是程式
                if (isFolder) {
                    list.add(json);
                }
            } else {
                // 不是程式 e.g tab, logout..
                list.add(json);
            }
        }

        AppLog.log(logTag, "refresh list = " + list);

        return list;
    }

    // ===== Event Handlers =====

    private void onHeaderClicked(View v) {
        // Each header tap flips between the collapsed and expanded lists.
        List list = buildList(!isExpanded);
        albumAdapter.setList(list);
    }

    /**
     * position is the tab's tab_index from the pending list, not its row in the recycler.
     */
    private void onTabClicked(int position, View v) {
        actionHandler.onMenuAction("tab", new JSONObject(), position);
    }

    private void onProgClicked(JSONObject json, View v) {
        actionHandler.onMenuAction("prog", json, -1);
    }

    private void onTypeClicked(String type, View v) {
        actionHandler.onMenuAction(type, new JSONObject(), -1);
    }

    // ===== Helper Methods =====

    private void adjustInformationPadding() {
        // Copies the top margin of content_layout in the fragment at modeltopLayout into
        // informationLayout's top padding. A missing fragment or view leaves the padding as it
        // was, and failures such as requireView on a fragment with no view are only printed.
        try {
            Fragment fragment = getParentFragmentManager().findFragmentById(R.id.modeltopLayout);
            if (fragment != null) {
                RelativeLayout contentFrameLayout = (RelativeLayout) fragment.requireView().findViewById(R.id.content_layout);

                if (contentFrameLayout != null) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentFrameLayout.getLayoutParams();
                    int topMargin = params.topMargin;
                    informationLayout.setPadding(informationLayout.getPaddingLeft(), topMargin, informationLayout.getPaddingRight(), informationLayout.getPaddingBottom());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupStyles() {
        // Background colour, tint and frame image all come from MenuTheme, so the menu follows the
        // current theme.
        ViewStyler.with(context).backgroundHex(MenuTheme.getBackgroundColor()).cornerRadius(0, 20, 0, 20).applyTo(layout);
        ViewStyler.with(context).backgroundHex("#FFFFFF").cornerRadius(0, 20, 0, 0).applyTo(informationLayout);

        // 頁面框線
        backgroundImage.setImageResource(MenuTheme.getBackgroundImage());

        // Corners are rounded only when MenuTheme supplied an image that resolves to a drawable.
        if (backgroundImage.getDrawable() != null) {
            backgroundImage.setCornerRadius(0, 0, 0, ViewUtils.dpToPx(20, context));
        }

        // 切換身分
        switchRoleButton.setImageTintList(ColorStateList.valueOf(Color.parseColor(MenuTheme.getTintColor())));
    }

    private void bindMenuItem(ItemViewHolder holder, JSONObject json, int position) {
        try {
            LinearLayout layout = (LinearLayout) holder.getView(R.id.layout);
            Space space = (Space) holder.getView(R.id.space);
            AlleTextView title = (AlleTextView) holder.getView(com.youth.banner.R.id.text);
            ImageView titleImg = (ImageView) holder.getView(R.id.iconImg);
            ImageView moreImg = (ImageView) holder.getView(R.id.spanImg);

            // Default grey for tab and program rows; the default branch sets its own colour later.
            String colorStr = "#404040";

            title.setTextColor(Color.parseColor(colorStr));
            moreImg.setImageTintList(ColorStateList.valueOf(Color.parseColor(MenuTheme.getTintColor())));

            String type = json.optString("type");

            switch (type) {
                case "tab": {
                    titleImg.setImageTintList(ColorStateList.valueOf(Color.parseColor(colorStr)));
                    String name = json.optString("name");
                    // Tab rows read their icon from "icon_menu", while program and action rows use
                    // "icon".
                    int icon = json.optInt("icon_menu");
                    int index = json.optInt("tab_index");

                    space.setVisibility(View.GONE);
                    titleImg.setImageResource(icon);

                    title.setText(name);
                    moreImg.setVisibility(View.GONE);

                    // Only the 首頁 header shows a chevron: pointing down when expanded, right when
                    // collapsed.
                    if (name.equals("首頁")) {
                        moreImg.setVisibility(View.VISIBLE);
                        moreImg.setImageResource(isExpanded ? R.drawable.icon_chevron_down : R.drawable.icon_chevron_right);

                        // 首頁
                        layout.setOnClickListener(v -> onHeaderClicked(v));
                    } else {
                        // 其他tab
                        layout.setOnClickListener(v -> onTabClicked(index, v));
                    }

                    break;
                }

                case "prog": {
                    // The tint is cleared so program icons keep their own colours;
                    // MenuTheme.setProgIcon sets the image from the icon id.
                    titleImg.setImageTintList(null);
                    String name = json.optString("prog_name");
                    int icon = json.optInt("icon");

                    space.setVisibility(View.VISIBLE);
                    MenuTheme.setProgIcon(icon, titleImg);

                    title.setText(name);
                    moreImg.setVisibility(View.GONE);

                    layout.setOnClickListener(v -> {
                        onProgClicked(json, v);
                    });

                    break;
                }

                default: {
                    titleImg.setImageTintList(ColorStateList.valueOf(Color.parseColor(type == "logout" ? "#E33333" : colorStr)));
                    String name = json.optString("name");
                    int icon = json.optInt("icon");

                    space.setVisibility(View.GONE);
                    titleImg.setImageResource(icon);

                    colorStr = type == "logout" ? "#E33333" : "#000000";

                    title.setText(name);
                    title.setTextColor(Color.parseColor(colorStr));
                    moreImg.setVisibility(View.GONE);

                    // Action rows pass their type, such as about, guide or logout, to the host
                    // unchanged.
                    layout.setOnClickListener(v -> {
                        onTypeClicked(type, v);
                    });

                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void setupLayoutListener() {
        // The listener is never removed, so adjustInformationPadding runs on every layout pass and
        // the padding follows later changes to the top fragment's margin.
        ViewTreeObserver vto = informationLayout.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(
                () -> adjustInformationPadding()
        );
    }
}
