/*
 * Shows a points-statistics screen for events: a top bar with back and menu icons, a right-side
 * drawer menu, four summary totals, a two-tab strip and a list of event cards. The work starts
 * when onApiSuccess receives "select_stat": bindStats reads the totals and event counts from the
 * extra object, rebuilds the tabs through showTabs and buildTabItems, and replaces eventList,
 * which the inner EventAdapter reads on every bind. Errors are shown in an alert dialog. Tab
 * selection is kept only in selectedTab and applies the next time the tabs are rebuilt.
 */
package tw.com.gartavan.app.scss12.schapp.models.edu_point;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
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

import app.drawer.DrawerMenuAdapter;
import util.DateUtil;
import callback.ApiCallback;
import callback.ApiCallback2;
import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.pub.TabFragment;
import app.core.AppLog;
import app.core.GlobalConfig;
import app.core.TabSelectListener;
import account.AccountManager;
import model.UserProfile;
import base.BaseActivity;
import app.util.ViewStyler;

public class EduPointFakeActivity extends BaseActivity implements ApiCallback2, ApiCallback, TabSelectListener {
  /**
   * Short class name used as the log tag, e.g. "x.y.EduPointFakeActivity" gives lastIndexOf('.') +
   * 1 and so "EduPointFakeActivity".
   */
  private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

  /**
   * Ongoing and past event counts from the last "select_stat" result; buildTabItems puts them in
   * the tab labels, so they must be set before showTabs runs.
   */
  private int nowEventCount;
  private int endEventCount;

  private GlobalConfig session;
  private UserProfile userProfile;
  private final ArrayList emptyList = new ArrayList();
  private TextView memberCountText;
  private TextView totalBonusText;
  private TextView usedBonusText;
  private TextView remainBonusText;
  private ProgressDialog loadingDialog;

  private DrawerLayout drawerLayout;
  private NavigationView navigationView;
  private EventAdapter eventAdapter;
  private RecyclerView eventRecyclerView;
  private RecyclerView navRecyclerView;
  private DrawerMenuAdapter navAdapter;
  private ImageView navCloseButton;
  private int selectedIndex = 0;
  private ArrayList tabItems;

  /**
   * Rows from the last result, one JSONObject per event; bindStats swaps in a new list and the
   * adapter reads this field directly.
   */
  private ArrayList eventList = new ArrayList();
  /**
   * Index of the last tab the user picked, passed back to showTabs so a rebuild keeps that tab
   * selected.
   */
  private int selectedTab = 0;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    GlobalConfig.getInstance().addActivity(this);

    setContentView(R.layout.models_edu_point_fake);

    init();
  }

  /**
   * Both adapters are created before bindViews attaches them, and setCloseListener must follow
   * bindViews because it needs navCloseButton.
   */
  private void init() {
    session = GlobalConfig.getInstance();
    userProfile = AccountManager.getInstance(this).getCurrentUser();
    eventAdapter = new EventAdapter(this);
    navAdapter = new DrawerMenuAdapter(this);

    setupTopBar();
    bindViews();
    setCloseListener();
  }

  private void onBackClick(View view) {
    goBack();
  }

  private void onMenuClick(View view) {
    openMenu();
  }

  @Override
  protected void onResume() {
    super.onResume();
    applySelectedIndex();
  }

  /**
   * Reads the "index" extra on each resume (0 when absent) and highlights that entry in the drawer
   * menu.
   */
  private void applySelectedIndex() {
    selectedIndex = getIntent().getIntExtra("index", 0);
    navAdapter.setSelectedIndex(selectedIndex);
  }

  private void bindViews() {
    drawerLayout = findViewById(R.id.drawer_layout);

    navigationView = findViewById(R.id.navigationView);
    ViewGroup.LayoutParams layoutParams = navigationView.getLayoutParams();
    // The drawer takes two fifths of the screen width with integer division, e.g. 1080 * 2 / 5 =
    // 432 pixels.
    layoutParams.width = session.getScreenWidth() * 2 / 5;

    navCloseButton = findViewById(R.id.nav_closeBtn);
    navRecyclerView = findViewById(R.id.nav_RecyclerView);
    navRecyclerView.setLayoutManager(new LinearLayoutManager(this));
    navRecyclerView.setAdapter(navAdapter);

    eventRecyclerView = findViewById(R.id.recyclerView);
    eventRecyclerView.setLayoutManager(new LinearLayoutManager(this));
    eventRecyclerView.setAdapter(eventAdapter);

    memberCountText = findViewById(R.id.memberCountText);
    totalBonusText = findViewById(R.id.allPointText);
    usedBonusText = findViewById(R.id.usedPointText);
    remainBonusText = findViewById(R.id.unusedPointText);
  }

  private void setCloseListener() {
    navCloseButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Closes the right-hand drawer only when it is open.
        if(drawerLayout.isDrawerOpen(Gravity.END)){
          drawerLayout.closeDrawer(Gravity.END);
        }
      }
    });
  }

  private void setupTopBar() {
    NavigationBar topBar = NavigationBar.newInstance();
    View.OnClickListener backClick = v -> onBackClick(v);
    View.OnClickListener menuClick = v -> onMenuClick(v);

    float iconSize = getResources().getDimension(R.dimen.pic_size);
    float rightMargin = getResources().getDimension(R.dimen.margin_plus_half);

    // The back icon passes null sizes, while the menu icon is sized from pic_size.
    ImageView leftIcon = NavigationBar.createIcon(this, R.drawable.icon_chevron_left, null, null, -1, backClick);
    ImageView rightIcon = NavigationBar.createIcon(this, R.drawable.icon_3bar, iconSize, iconSize, -1, menuClick);
    topBar.setLeftView(leftIcon);
    topBar.setRightView(rightIcon, rightMargin);
    topBar.setTitle("活動積點統計");

    FragmentManager fragmentManager = getSupportFragmentManager();
    FragmentTransaction transaction = fragmentManager.beginTransaction();
    // Adds the bar when the container is empty and replaces it otherwise, so a repeated call never
    // stacks a second bar.
    if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
      transaction.add(R.id.modeltopLayout, topBar);
      transaction.commit();
    } else {
      transaction.replace(R.id.modeltopLayout, topBar);
      transaction.commit();
    }
  }

  /**
   * para holds the event rows and extra holds the totals; optInt yields 0 for any missing key.
   */
  private void bindStats(JSONArray para, JSONObject extra) throws JSONException {
    if (loadingDialog != null) {
      loadingDialog.dismiss();
    }
    int memberCount = extra.optInt("member_count");
    int totalBonus = extra.optInt("total_bonus");
    int usedBonus = extra.optInt("used_bonus");
    int remainBonus = extra.optInt("remain_bonus");

    nowEventCount = extra.optInt("now_event_count");
    endEventCount = extra.optInt("end_event_count");

    // Must run after the two event counts above are stored, since the tab labels are built from
    // them.
    showTabs(selectedTab);

    // The %,d pattern adds grouping separators, e.g. 12345 becomes "12,345" in a locale that
    // groups with commas, followed by the unit character.
    memberCountText.setText(String.format("%,d人", memberCount));

    totalBonusText.setText(String.format("%,d點", totalBonus));
    usedBonusText.setText(String.format("%,d點", usedBonus));
    remainBonusText.setText(String.format("%,d點", remainBonus));

    // A fresh list is built and the adapter notified, so rows from an earlier result never mix
    // with the new ones.
    eventList = new ArrayList();
    for (int i = 0; i < para.length(); i++) {
      JSONObject eventObj = para.getJSONObject(i);
      eventList.add(eventObj);
    }
    eventAdapter.notifyDataSetChanged();
  }

  /**
   * Builds two tab entries, each a JSONObject with a "name" label that ends in its count, e.g. 3
   * ongoing events give a label ending in "(3)". It also refills the tabItems field, which
   * showTabs reads after this call.
   */
  private JSONArray buildTabItems() {
    tabItems = new ArrayList<>();
    JSONArray tablist = new JSONArray();
    String[] titles = new String[]{"進行中的活動(" + nowEventCount + ")", "過去的活動(" + endEventCount + ")"};
    for (String title : titles) {
      JSONObject jsonObject = new JSONObject();
      try {
        jsonObject.put("name", title);
      } catch (JSONException e) {
        e.printStackTrace();
      }
      tabItems.add(jsonObject);
      tablist.put(jsonObject);
    }

    return tablist;
  }

  public void goBack() {
    finish();
  }

  public void openMenu() {
    this.drawerLayout.openDrawer(Gravity.END);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Only the first back press finishes the screen; key repeats from a held key fall through to
    // the default handling.
    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
      goBack();
      return true;
    }

    return super.onKeyDown(keyCode, event);
  }

  @Override
  public void onApiCallStart(JSONArray para, String apiName, JSONObject cbParam) {
    AppLog.debug(tag, "ApiName = " + apiName + " para = " + para);
  }

  @Override
  public void onApiResult(JSONObject para, String apiName) {

  }

  @Override
  public void onApiSuccess(String apiName, String errorCode, JSONObject para, JSONArray dataArray) throws JSONException {
    AppLog.debug(tag, "ApiName = " + apiName + " returnCode = " + errorCode + " para = " + dataArray + " extra = " + para);
    // Only "select_stat" is acted on; any other API name is just logged.
    switch (apiName) {
      case "select_stat":
        bindStats(dataArray, para);
        break;
    }
  }

  @Override
  public void onApiError(String apiName, String errorCode, JSONObject cbParam) {
    AppLog.debug(tag, "ApiName = " + apiName + " returnCode = " + errorCode + " para = " + cbParam);
    try {
      if (loadingDialog != null) {
        loadingDialog.dismiss();
      }
      // Falls back to a stock message when no "message" key exists, then drops everything up to
      // the first colon, e.g. "E01:Server busy" becomes "Server busy"; with no colon indexOf is -1
      // and the whole text stays.
      String errMsg = cbParam.has("message") ? cbParam.getString("message") : getString(R.string.unkoown_error);
      errMsg = errMsg.substring(errMsg.indexOf(":") + 1);
      new AlertDialog.Builder(this)
        .setTitle(R.string.error)
        .setMessage(errMsg)
        .setPositiveButton(R.string.confirm, null)
        .show();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onTabSelected(int index) {
    selectedTab = index;
  }

  /**
   * Adapter over the outer eventList; each row shows the title, date range, points, memo, member
   * and bonus counts, a "new" tag and role tags.
   */
  class EventAdapter extends RecyclerView.Adapter{
    private final LayoutInflater inflater;

    public EventAdapter(Context context) {
      inflater = LayoutInflater.from(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      View view = inflater.inflate(R.layout.models_edu_point_stat_event_item, parent ,false);
      return new EventViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
      EventViewHolder eventViewHolder = (EventViewHolder) holder;

      // Each entry is cast to JSONObject, as bindStats only stores JSONObjects.
      JSONObject eventObj = (JSONObject) eventList.get(position);

      String title = eventObj.optString("name");
      String sdate = eventObj.optString("sdate");
      String edate = eventObj.optString("edate");
      // Both dates go through DateUtil.formatDate with the same arguments and are joined with "~".
      String date = String.format("%s~%s", DateUtil.formatDate(sdate, true, "72"), DateUtil.formatDate(edate, true, "72"));
      int points = eventObj.optInt("points");
      String content = eventObj.optString("memo");
      String pointRole = eventObj.optString("point_role");
      int eventMember = eventObj.optInt("event_member");
      int eventBonus = eventObj.optInt("event_bonus");

      // Each bind restyles all four role tags with the same shape and padding and a stroke colour
      // unique to each tag.
      ViewStyler.with(EduPointFakeActivity.this).setBackgroundColor("#00000000").setCornerRadius(20f)
        .setStroke(1.0f, "#3fa362").setPadding(0f, 0f, 8f, 8f).applyTo(eventViewHolder.stdTagText);
      ViewStyler.with(EduPointFakeActivity.this).setBackgroundColor("#00000000").setCornerRadius(20f)
        .setStroke(1.0f, "#dd7f00").setPadding(0f, 0f, 8f, 8f).applyTo(eventViewHolder.parTagText);
      ViewStyler.with(EduPointFakeActivity.this).setBackgroundColor("#00000000").setCornerRadius(20f)
        .setStroke(1.0f, "#3283bd").setPadding(0f, 0f, 8f, 8f).applyTo(eventViewHolder.teaTagText);
      ViewStyler.with(EduPointFakeActivity.this).setBackgroundColor("#00000000").setCornerRadius(20f)
        .setStroke(1.0f, "#707070").setPadding(0f, 0f, 8f, 8f).applyTo(eventViewHolder.crdTagText);

      eventViewHolder.titleText.setText(title);

      // Show the "new" tag only for events that started within the last 7 days
      if(DateUtil.daysBetween(sdate.substring(0, 8), DateUtil.getToday(8)) > 7) {
        eventViewHolder.newTagText.setVisibility(View.GONE);
      } else {
        eventViewHolder.newTagText.setVisibility(View.VISIBLE);
      }

      // An empty point_role shows all four role tags; otherwise each tag depends on a substring
      // match, e.g. "std,par" shows the std and par tags and hides the other two, and "sch"
      // controls teaTagText.
      if(pointRole.equals("")){
        eventViewHolder.parTagText.setVisibility(View.VISIBLE);
        eventViewHolder.stdTagText.setVisibility(View.VISIBLE);
        eventViewHolder.teaTagText.setVisibility(View.VISIBLE);
        eventViewHolder.crdTagText.setVisibility(View.VISIBLE);
      } else {
        if(pointRole.contains("par")) {
          eventViewHolder.parTagText.setVisibility(View.VISIBLE);
        } else {
          eventViewHolder.parTagText.setVisibility(View.GONE);
        }
        if(pointRole.contains("std")) {
          eventViewHolder.stdTagText.setVisibility(View.VISIBLE);
        } else {
          eventViewHolder.stdTagText.setVisibility(View.GONE);
        }
        if(pointRole.contains("sch")) {
          eventViewHolder.teaTagText.setVisibility(View.VISIBLE);
        } else {
          eventViewHolder.teaTagText.setVisibility(View.GONE);
        }
        if(pointRole.contains("crd")) {
          eventViewHolder.crdTagText.setVisibility(View.VISIBLE);
        } else {
          eventViewHolder.crdTagText.setVisibility(View.GONE);
        }
      }

      eventViewHolder.dateText.setText(date);
      eventViewHolder.pointText.setText(String.valueOf(points));
      eventViewHolder.contentText.setText(content);
      eventViewHolder.personCountText.setText(String.valueOf(eventMember));
      eventViewHolder.pointCountText.setText(String.valueOf(eventBonus));
      eventViewHolder.card.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
      });

    }

    @Override
    public int getItemCount() {
      return eventList.size();
    }


    /**
     * Caches the card and its text views once per inflated row so binds avoid repeated lookups.
     */
    class EventViewHolder extends RecyclerView.ViewHolder{
      CardView card;
      TextView titleText, stdTagText, parTagText, teaTagText, crdTagText, pointText, dateText, contentText, personCountText, pointCountText, newTagText;

      EventViewHolder(View v) {
        super(v);
        card = v.findViewById(R.id.layout);

        titleText = v.findViewById(R.id.titleText);
        stdTagText = v.findViewById(R.id.stdTagText);
        parTagText = v.findViewById(R.id.parTagText);
        teaTagText = v.findViewById(R.id.teaTagText);
        crdTagText = v.findViewById(R.id.crdTagText);
        pointText = v.findViewById(R.id.pointText);
        dateText = v.findViewById(R.id.dateText);
        contentText = v.findViewById(R.id.contentText);
        personCountText = v.findViewById(R.id.personCountText);
        pointCountText = v.findViewById(R.id.pointCountText);
        newTagText = v.findViewById(R.id.newTagText);
      }
    }


  }

  /**
   * Rebuilds the tab strip from the current counts with index preselected, adding the fragment
   * into an empty container or replacing the existing one.
   */
  public void showTabs(int index) {
    FragmentManager fragmentManager = getSupportFragmentManager();
    FragmentTransaction transaction = fragmentManager.beginTransaction();
    Fragment selectFragment = fragmentManager.findFragmentById(R.id.switchTabLayout);
    JSONArray tabList = buildTabItems();
    final int TabsSize = tabList.length();
    String[] tabArray = new String[TabsSize];
    for(int i = 0; i < tabItems.size(); i++){
      // Each entry is the JSON text of a tab object, e.g. {"name":"..."}, not the bare label.
      tabArray[i] = tabItems.get(i).toString();
    }
    // The visible tab count is capped at 4; with the two tabs built here it is 2.
    TabFragment tabFragment = TabFragment.newInstance(tabArray, index, TabsSize >= 4 ? 4 : TabsSize,18);
    if (selectFragment == null) {
      transaction.add(R.id.switchTabLayout, tabFragment);
      transaction.commit();
    } else {
      transaction.replace(R.id.switchTabLayout, tabFragment);
      transaction.commit();
    }
  }
}
