/*
 * Shows a statistics screen for activity points: a summary of members and points, two tabs for
 * current and past events, and a searchable list of event cards. On creation it posts a
 * "select_stat" request with status "1". The ApiCallback2 methods route the reply to
 * showStatistics, which fills the summary fields, rebuilds the tabs with the event counts and
 * replaces both event lists. Picking a tab re-requests with the tab index plus one as the status,
 * and the search dialog narrows filteredEvents, which EventAdapter reads on every bind. Tapping a
 * card stores that event in GlobalConfig and opens EduPointStatSchoolActivity, passing along the
 * "index" extra this screen received.
 */
package tw.com.gartavan.app.scss12.schapp.models.edu_point;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import account.AccountManager;
import base.BaseActivity;
import callback.ApiCallback2;
import app.core.AppLog;
import app.core.GlobalConfig;
import app.core.TabSelectListener;
import util.DateUtil;
import app.drawer.DrawerMenuAdapter;
import model.UserProfile;
import request.ApiRequest2;
import app.util.ViewStyler;
import app.util.ViewUtils;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.pub.TabFragment;

public class EduPointStatEventActivity
        extends BaseActivity
        implements ApiCallback2, TabSelectListener {

    /**
     * Simple class name used as the log tag: everything after the last dot of the full name, so
     * "a.b.EduPointStatEventActivity" becomes "EduPointStatEventActivity".
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    private UserProfile userProfile;
    private GlobalConfig session;
    private ProgressDialog loadingDialog;
    private EventAdapter eventAdapter;
    private final ArrayList pendingList = new ArrayList();

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private ImageView navCloseButton;
    private RecyclerView navRecyclerView;
    private DrawerMenuAdapter drawerAdapter;

    private LinearLayout memberCountView;
    private TextView memberCountText;
    private TextView allPointText;
    private TextView usedPointText;
    private TextView unusedPointText;
    private RecyclerView recyclerView;

    /**
     * Read from the launching Intent's "index" extra on every resume, and passed on unchanged to
     * the school screen when a card is tapped.
     */
    private int selectedIndex = 0;
    /**
     * allEvents holds every event of the last reply. filteredEvents is what the list shows: either
     * the same list object when there is no search, or a new list of matches.
     */
    private ArrayList allEvents = new ArrayList();
    private ArrayList filteredEvents = new ArrayList();

    private ArrayList tabItems;
    /**
     * Zero-based tab position. It decides which tab is highlighted when the tabs are rebuilt, and
     * it becomes status index+1 in the request.
     */
    private int selectedTab = 0;

    /**
     * Event counts from the last reply's ext object. They must be set before showTabs, because
     * buildTabArray writes them into the tab titles.
     */
    private int nowEventCount;
    private int endEventCount;

    /**
     * Registers with GlobalConfig before inflating the layout. initComponents then needs that
     * layout for its findViewById calls.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalConfig.getInstance().addActivity(this);
        setContentView(R.layout.models_edu_point_stat_event);
        this.initComponents();
    }

    /**
     * Only the first press of Back finishes the screen. Key repeats (repeat count above 0) and
     * other keys fall through to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * onCreate always runs before this, so drawerAdapter already exists when readIntentIndex sets
     * its selection.
     */
    @Override
    protected void onResume() {
        super.onResume();
        readIntentIndex();
    }

    /**
     * The order matters. The adapters must exist before bindViews attaches them, and bindViews
     * must fill drawerLayout and navCloseButton before bindDrawerToggle uses them. The first
     * request uses status "1", which matches selectedTab 0.
     */
    private void initComponents() {
        this.session = GlobalConfig.getInstance();
        this.userProfile = AccountManager.getInstance(this).getUserProfile();
        this.eventAdapter = new EventAdapter(this);
        this.drawerAdapter = new DrawerMenuAdapter(this);
        this.setupTopBar();
        this.bindViews();
        this.bindDrawerToggle();
        this.requestStatistics("1");
    }

    private void onBackClicked(View view) {
        goBack();
    }

    private void onMenuClicked(View view) {
        openDrawer();
    }

    private void onSearchClicked(View view) {
        openSearchDialog();
    }

    /**
     * A missing "index" extra gives 0. The value is copied into the drawer adapter so the drawer
     * marks the same entry.
     */
    private void readIntentIndex() {
        selectedIndex = getIntent().getIntExtra("index", 0);
        this.drawerAdapter.setSelectedIndex(this.selectedIndex);
    }

    private void bindViews() {
        this.drawerLayout = findViewById(R.id.drawer_layout);
        this.navigationView = findViewById(R.id.navigationView);
        // The drawer width is two fifths of the screen width. Multiplying before dividing
        // means integer division truncates only once: 1080 gives 432.
        this.navigationView.getLayoutParams().width = this.session.getScreenWidth() * 2 / 5;
        this.navCloseButton = findViewById(R.id.nav_closeBtn);
        this.navRecyclerView = findViewById(R.id.nav_RecyclerView);
        this.navRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        this.navRecyclerView.setAdapter(this.drawerAdapter);

        this.recyclerView = findViewById(R.id.recyclerView);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        this.recyclerView.setAdapter(this.eventAdapter);

        this.memberCountView = findViewById(R.id.memberCountView);
        this.memberCountText = findViewById(R.id.memberCountText);
        this.allPointText = findViewById(R.id.allPointText);
        this.usedPointText = findViewById(R.id.usedPointText);
        this.unusedPointText = findViewById(R.id.unusedPointText);
    }

    /**
     * Closes the end-side drawer only if it is open. The drawer is reached through the static
     * accessor because this code runs inside an anonymous listener.
     */
    private void bindDrawerToggle() {
        this.navCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 8388613 is Gravity.END
                if (getDrawerLayout(EduPointStatEventActivity.this).isDrawerOpen(8388613)) {
                    getDrawerLayout(EduPointStatEventActivity.this).closeDrawer(8388613);
                }
            }
        });
    }

    /**
     * Builds a NavigationBar fragment with a back button on the left and menu and search buttons
     * on the right, then puts it in modeltopLayout.
     */
    private void setupTopBar() {
        NavigationBar navigationBar = NavigationBar.newInstance();
        View.OnClickListener backListener = v -> onBackClicked(v);
        View.OnClickListener menuListener = v -> onMenuClicked(v);
        View.OnClickListener searchListener = v -> onSearchClicked(v);

        float iconSize = getResources().getDimension(R.dimen.pic_size);
        float spacing = getResources().getDimension(R.dimen.margin_plus_half);

        // The back icon gets null sizes, while the menu and search icons are both sized to the
        // pic_size dimension.
        ImageView backView = NavigationBar.createImageButton(
                this,
                R.drawable.icon_chevron_left,
                null,
                null,
                -1,
                backListener);
        ImageView menuView = NavigationBar.createImageButton(
                this,
                R.drawable.icon_3bar,
                iconSize,
                iconSize,
                -1,
                menuListener);
        ImageView searchView = NavigationBar.createImageButton(
                this,
                R.drawable.icon_search1,
                iconSize,
                iconSize,
                -1,
                searchListener);

        navigationBar.addLeftView(backView);
        navigationBar.addRightView(menuView, spacing);
        navigationBar.addRightView(searchView, spacing);
        navigationBar.setTitleText("活動積點統計");

        // If a fragment already sits in modeltopLayout (for example, one restored by the
        // FragmentManager), it is replaced instead of added, so the container never holds two top
        // bars.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, navigationBar);
            ft.commit();
        } else {
            ft.replace(R.id.modeltopLayout, navigationBar);
            ft.commit();
        }
    }

    public void openSearchDialog() {
        showSearchDialog();
    }

    /**
     * Inflates a custom search layout, styles the input box and the gradient Go button, and wires
     * Go to run the search and then close the dialog.
     */
    private void showSearchDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.dialog_edu_point_search_activity, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);

        TextView titleText = dialogView.findViewById(R.id.customTitle);
        ImageView closeBtn = dialogView.findViewById(R.id.closeBtn);
        EditText contentEdit = dialogView.findViewById(R.id.contentEdit);
        TextView goBtn = dialogView.findViewById(R.id.goBtn);

        ViewStyler.with(this)
                .fillColor("#ffffff")
                .cornerRadius(3f)
                .stroke(1f, "#BDBDBD")
                .padding(8f, 8f, 8f, 8f)
                .applyTo(contentEdit);

        ViewStyler.with(this)
                .gradient(new String[]{"#898989", "#b2b2b2"}, GradientDrawable.Orientation.LEFT_RIGHT)
                .cornerRadius(20f)
                .padding(4f, 4f, 8f, 8f)
                .applyTo(goBtn);

        titleText.setText("搜尋活動");

        AlertDialog dialog = builder.create();
        // Makes the dialog window transparent (color 0), so only the inflated layout's own styling
        // is visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        // Sets the view again with 24dp of left and right spacing and none at the top or bottom.
        // The dp values are converted to pixels for this device.
        dialog.setView(dialogView, (int) ViewUtils.dpToPx(24f, this), 0, (int) ViewUtils.dpToPx(24f, this), 0);

        // The query is read when Go is pressed, not when the dialog opens. The dialog closes after
        // filtering, whatever the result.
        goBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String query = contentEdit.getText().toString();
                runSearch(EduPointStatEventActivity.this, query);
                dialog.dismiss();
            }
        });

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Static entry point that lets the anonymous Go listener reach the private filterEvents.
     */
    static void runSearch(EduPointStatEventActivity owner, String query) {
        owner.filterEvents(query);
    }

    /**
     * Case-sensitive substring match against each event's "name" or "memo". optString returns ""
     * for a missing key, so contains never sees null. The list is redrawn afterwards.
     */
    private void filterEvents(String keyword) {
        // An empty query makes filteredEvents point to the allEvents list itself, with no copy. A
        // single space is not empty, so it still filters, for example on names that contain a
        // space.
        if ("".equals(keyword)) {
            filteredEvents = allEvents;
        } else {
            filteredEvents = new ArrayList();
            for (Object obj : allEvents) {
                JSONObject item = (JSONObject) obj;
                String name = item.optString("name");
                String memo = item.optString("memo");
                // Either field is enough. With keyword "賽", an event named "球賽" with an empty memo
                // matches.
                if (name.contains(keyword) || memo.contains(keyword)) {
                    filteredEvents.add(item);
                }
            }
        }
        eventAdapter.notifyDataSetChanged();
    }

    /**
     * Opens a new progress dialog for each call. Only showStatistics or onApiError dismiss it, so
     * it stays up until one of them is called.
     */
    protected void requestStatistics(String state) {
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage("資料處理中");
        loadingDialog.show();
        try {
            // The request body is {"method":"event","status":state}, where state is "1" for the
            // first tab and "2" for the second.
            JSONObject userInfo = new JSONObject();
            userInfo.put("method", "event");
            userInfo.put("status", state);
            ApiRequest2 request = new ApiRequest2(this);
            // The "select_stat" label is passed back as myApiName, which is how onApiSuccess
            // routes the reply to showStatistics.
            request.sendRequest("select_stat", session.getTargetUrlBase(), "web-edu-point/service/oauth_data/stat/select", userInfo, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void goBack() {
        finish();
    }

    public void openDrawer() {
        // 8388613 is Gravity.END
        this.drawerLayout.openDrawer(8388613);
    }

    /**
     * Called by the tab fragment. Tab 0 asks for status "1" and tab 1 for "2". The tab is recorded
     * first so that showTabs re-highlights it when the reply arrives.
     */
    @Override
    public void onTabSelected(int index) {
        this.selectedTab = index;
        requestStatistics(String.valueOf(index + 1));
    }

    /**
     * Logs the failure, closes the progress dialog and shows the server's "message" field, or the
     * generic unknown-error string if there is none. Any exception while building the dialog is
     * only printed.
     */
    @Override
    public void onApiError(String myApiName, String errCode, JSONObject body) {
        AppLog.debug(tag, "ApiName = " + myApiName + " returnCode = " + errCode + " para = " + body);
        try {
            loadingDialog.dismiss();
            String errorMessage = body.has("message") ? body.getString("message") : getString(R.string.unkoown_error);
            // Keeps the text after the first colon: "E01:Token expired" becomes "Token expired".
            // Without a colon, indexOf returns -1, so substring(0) keeps the whole message.
            errorMessage = errorMessage.substring(errorMessage.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(errorMessage)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only "select_stat" is handled. Replies under any other name are logged and ignored.
     */
    @Override
    public void onApiSuccess(String myApiName, String sourceApiCode, JSONObject ext, JSONArray dataArray) throws JSONException {
        AppLog.debug(tag, "ApiName = " + myApiName + " returnCode = " + sourceApiCode + " para = " + dataArray + " extra = " + ext);
        switch (myApiName) {
            case "select_stat":
                showStatistics(dataArray, ext);
                break;
            default:
                break;
        }
    }

    /**
     * Applies one statistics reply: it closes the progress dialog, updates the counts, rebuilds
     * the tabs and replaces both event lists.
     */
    private void showStatistics(JSONArray dataArray, JSONObject ext) throws JSONException {
        loadingDialog.dismiss();
        // optInt gives 0 for a missing or non-numeric key, so an incomplete ext object shows zeros
        // instead of throwing.
        int memberCount = ext.optInt("member_count");
        int totalBonus = ext.optInt("total_bonus");
        int usedBonus = ext.optInt("used_bonus");
        int remainBonus = ext.optInt("remain_bonus");
        nowEventCount = ext.optInt("now_event_count");
        endEventCount = ext.optInt("end_event_count");

        // Rebuilt on every reply so the tab titles show the new event counts while keeping the
        // current tab highlighted.
        showTabs(selectedTab);

        // The member row is hidden only for a negative count. A missing member_count reads as 0
        // and stays visible.
        if (memberCount >= 0) {
            memberCountView.setVisibility(View.VISIBLE);
        } else {
            memberCountView.setVisibility(View.GONE);
        }
        // %,d groups digits with the default locale's separator, so 12345 is shown as "12,345人".
        memberCountText.setText(String.format("%,d人", memberCount));
        allPointText.setText(String.format("%,d點", totalBonus));
        usedPointText.setText(String.format("%,d點", usedBonus));
        unusedPointText.setText(String.format("%,d點", remainBonus));

        // Two separate lists holding the same items. A reload therefore drops any earlier search,
        // and a later search can build a new filtered list without affecting allEvents.
        allEvents = new ArrayList();
        filteredEvents = new ArrayList();
        for (int i = 0; i < dataArray.length(); i++) {
            JSONObject item = dataArray.getJSONObject(i);
            allEvents.add(item);
            filteredEvents.add(item);
        }
        eventAdapter.notifyDataSetChanged();
    }

    /**
     * Always creates a new TabFragment from the current tabItems. It is added if switchTabLayout
     * is empty and replaced otherwise.
     */
    public void showTabs(int selectedIndex) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fgTab = fm.findFragmentById(R.id.switchTabLayout);
        buildTabArray();
        int totalWidth = this.tabItems.size();
        String[] tabItemsEx = new String[totalWidth];
        for (int i = 0; i < this.tabItems.size(); i++) {
            tabItemsEx[i] = ((JSONObject) this.tabItems.get(i)).toString();
        }
        // The third argument is the tab count capped at 4. With the two tabs built here it is 2.
        // The 18 is passed through as given.
        TabFragment tabFragment = TabFragment.newInstance(tabItemsEx, selectedIndex, totalWidth >= 4 ? 4 : totalWidth, 18);
        if (fgTab == null) {
            ft.add(R.id.switchTabLayout, tabFragment);
            ft.commit();
            return;
        }
        ft.replace(R.id.switchTabLayout, tabFragment);
        ft.commit();
    }

    /**
     * Fills the tabItems field, which showTabs reads, with two {"name": title} objects, for
     * example "進行中的活動(3)" when nowEventCount is 3. It also returns the same objects as a
     * JSONArray.
     */
    private JSONArray buildTabArray() {
        this.tabItems = new ArrayList();
        JSONArray jArr = new JSONArray();
        String[] titleArray = {
                "進行中的活動(" + this.nowEventCount + ")",
                "過去的活動(" + this.endEventCount + ")"
        };
        for (int i = 0; i < 2; i++) {
            JSONObject jAttr = new JSONObject();
            try {
                jAttr.put("name", titleArray[i]);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            this.tabItems.add(jAttr);
            jArr.put(jAttr);
        }
        return jArr;
    }

    /**
     * Lists the events in filteredEvents. It looks the list up through the static accessor on each
     * call, so it follows whichever list the field currently points to after notifyDataSetChanged.
     */
    class EventAdapter
            extends RecyclerView.Adapter {
        private final LayoutInflater inflater;

        public EventAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
            View view = this.inflater.inflate(R.layout.models_edu_point_stat_event_item, parent, false);
            return new EventViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int pos) {
            EventViewHolder eventViewHolder = (EventViewHolder) holder;
            // pos indexes into the current filteredEvents, so the adapter must be notified
            // whenever that list is replaced or its size changes.
            final JSONObject jobj = (JSONObject) getFilteredEvents(EduPointStatEventActivity.this).get(pos);
            String eventName = jobj.optString("name");
            String eventStartTime = jobj.optString("sdate");
            String eventEndTime = jobj.optString("edate");
            // Shows "start~end". An end date starting with "9999" is shown as "無期限" instead of
            // being formatted.
            String eventDate = String.format("%s~%s",
                    DateUtil.formatDate(eventStartTime, true, "72"),
                    eventEndTime.startsWith("9999") ? "無期限" : DateUtil.formatDate(eventEndTime, true, "72"));
            int eventScore = jobj.optInt("points");
            String eventMemo = jobj.optString("memo");
            String pointRole = jobj.optString("point_role");
            int joinPersonCount = jobj.optInt("event_member");
            int getPointCount = jobj.optInt("event_bonus");

            // The four role tags are restyled on every bind, each with a clear fill and its own
            // outline color.
            ViewStyler.with(EduPointStatEventActivity.this).fillColor("#00000000").cornerRadius(20f).stroke(1f, "#3fa362").padding(0f, 0f, 8f, 8f).applyTo(eventViewHolder.stdTagText);
            ViewStyler.with(EduPointStatEventActivity.this).fillColor("#00000000").cornerRadius(20f).stroke(1f, "#dd7f00").padding(0f, 0f, 8f, 8f).applyTo(eventViewHolder.parTagText);
            ViewStyler.with(EduPointStatEventActivity.this).fillColor("#00000000").cornerRadius(20f).stroke(1f, "#3283bd").padding(0f, 0f, 8f, 8f).applyTo(eventViewHolder.teaTagText);
            ViewStyler.with(EduPointStatEventActivity.this).fillColor("#00000000").cornerRadius(20f).stroke(1f, "#707070").padding(0f, 0f, 8f, 8f).applyTo(eventViewHolder.crdTagText);

            eventViewHolder.titleText.setText(eventName);
            // The "new" tag shows for events that started within the last 7 days
            int day = DateUtil.daysBetween(jobj.optString("sdate").substring(0, 8), DateUtil.today(8));
            // sdate must have at least 8 characters, or substring throws. A day count of 7 or less
            // shows the tag, and anything above 7 hides it.
            if (day > 7) {
                eventViewHolder.newTagText.setVisibility(View.GONE);
            } else {
                eventViewHolder.newTagText.setVisibility(View.VISIBLE);
            }

            // An empty point_role shows all four tags. Otherwise each tag shows only if its code
            // appears anywhere in the string, so "std,par" shows only the std and par tags.
            if (pointRole.equals("")) {
                eventViewHolder.parTagText.setVisibility(View.VISIBLE);
                eventViewHolder.stdTagText.setVisibility(View.VISIBLE);
                eventViewHolder.teaTagText.setVisibility(View.VISIBLE);
                eventViewHolder.crdTagText.setVisibility(View.VISIBLE);
            } else {
                if (pointRole.contains("par")) {
                    eventViewHolder.parTagText.setVisibility(View.VISIBLE);
                } else {
                    eventViewHolder.parTagText.setVisibility(View.GONE);
                }
                if (pointRole.contains("std")) {
                    eventViewHolder.stdTagText.setVisibility(View.VISIBLE);
                } else {
                    eventViewHolder.stdTagText.setVisibility(View.GONE);
                }
                // The teaTagText tag is controlled by the code "sch", not by a code matching its
                // own name.
                if (pointRole.contains("sch")) {
                    eventViewHolder.teaTagText.setVisibility(View.VISIBLE);
                } else {
                    eventViewHolder.teaTagText.setVisibility(View.GONE);
                }
                if (pointRole.contains("crd")) {
                    eventViewHolder.crdTagText.setVisibility(View.VISIBLE);
                } else {
                    eventViewHolder.crdTagText.setVisibility(View.GONE);
                }
            }

            eventViewHolder.dateText.setText(eventDate);
            eventViewHolder.pointText.setText(String.valueOf(eventScore));
            eventViewHolder.contentText.setText(eventMemo);
            eventViewHolder.personCountText.setText(String.valueOf(joinPersonCount));
            eventViewHolder.pointCountText.setText(String.valueOf(getPointCount));

            // The listener captures this row's jobj, so the tap uses the event that was bound to
            // the row, even after filtering.
            eventViewHolder.cardLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Hands the tapped event to the next screen through the GlobalConfig singleton
                    // instead of the Intent. Only "index" travels as an extra.
                    GlobalConfig.getInstance().setUserInfo(jobj);
                    Intent gotoSchool = new Intent(EduPointStatEventActivity.this, EduPointStatSchoolActivity.class);
                    gotoSchool.putExtra("index", getSelectedIndex(EduPointStatEventActivity.this));
                    startActivity(gotoSchool);
                }
            });
        }

        /**
         * Item count follows filteredEvents, so after a search it counts only the matches.
         */
        @Override
        public int getItemCount() {
            return getFilteredEvents(EduPointStatEventActivity.this).size();
        }

        /**
         * Caches the card's child views once when a row is created, so binding does not repeat the
         * findViewById lookups.
         */
        class EventViewHolder
                extends RecyclerView.ViewHolder {
            CardView cardLayout;
            TextView titleText;
            TextView stdTagText;
            TextView parTagText;
            TextView teaTagText;
            TextView crdTagText;
            TextView pointText;
            TextView dateText;
            TextView contentText;
            TextView personCountText;
            TextView pointCountText;
            TextView newTagText;

            EventViewHolder(View itemView) {
                super(itemView);
                this.cardLayout = itemView.findViewById(R.id.layout);
                this.titleText = itemView.findViewById(R.id.titleText);
                this.stdTagText = itemView.findViewById(R.id.stdTagText);
                this.parTagText = itemView.findViewById(R.id.parTagText);
                this.teaTagText = itemView.findViewById(R.id.teaTagText);
                this.crdTagText = itemView.findViewById(R.id.crdTagText);
                this.pointText = itemView.findViewById(R.id.pointText);
                this.dateText = itemView.findViewById(R.id.dateText);
                this.contentText = itemView.findViewById(R.id.contentText);
                this.personCountText = itemView.findViewById(R.id.personCountText);
                this.pointCountText = itemView.findViewById(R.id.pointCountText);
                this.newTagText = itemView.findViewById(R.id.newTagText);
            }
        }
    }

    /**
     * Static accessors like this one let the anonymous listeners and the inner adapter read
     * private activity state through an explicit instance.
     */
    static DrawerLayout getDrawerLayout(EduPointStatEventActivity activity) {
        return activity.drawerLayout;
    }

    /**
     * Returns the index last read from the Intent in onResume.
     */
    static int getSelectedIndex(EduPointStatEventActivity activity) {
        return activity.selectedIndex;
    }

    /**
     * Returns the list currently shown. After an empty search this is the same object as
     * allEvents.
     */
    static ArrayList getFilteredEvents(EduPointStatEventActivity activity) {
        return activity.filteredEvents;
    }
}
