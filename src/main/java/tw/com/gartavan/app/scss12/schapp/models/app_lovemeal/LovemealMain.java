/*
 * Shows the meal-voucher entry screen: once the user's role is resolved it builds a navigation
 * bar, optional tabs and a RecyclerView whose row layout and binder both follow the field tabType.
 * Editors get two tabs, milk cards and meal packs, while other roles load one meal-pack list
 * directly. Milk cards come from ApiRequest with an inline callback, while both meal-pack
 * endpoints go through ApiRequest2 under the name getMealPackList and return through onApiSuccess
 * or onApiError. When LovemealAccess reports meal access, the first returned pack is opened in a
 * detail or statistics screen and this screen closes; otherwise the rows are listed and the first
 * load chains a prompt-hint request. One ProgressDialog is shown before requests and is dismissed
 * by whichever response ends the load.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_lovemeal;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import account.AccountManager;
import data.ClassNameLookup;

import adapter.AlbumAdapter;
import adapter.ItemViewHolder;

import network.ApiRequest;

import base.BaseActivity;

import callback.ApiCallback2;

import com.makeramen.roundedimageview.RoundedImageView;

import app.core.AppLog;
import app.core.GlobalConfig;
import app.core.TabSelectListener;

import util.DateUtil;

import dialog.CertSettingsStore;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import model.AbsentPresenter;
import model.UserProfile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import request.ApiRequest2;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.pub.TabFragment;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.util.AlertDialogBuilder;
import app.util.ViewStyler;

public class LovemealMain extends BaseActivity implements ApiCallback2, TabSelectListener {
    private final String tag = "LovemealMain";
    /**
     * Current user from AccountManager; only its role code is read, to match the prompt_role_main
     * field of the prompt-hint response.
     */
    private UserProfile account;
    /**
     * Shared row buffer refilled by handleMilkCardList and the milk-card callback; each response
     * clears it before adding records, so rows from a previous tab never mix in.
     */
    private ArrayList<JSONObject> items = new ArrayList<>();
    /**
     * Row kinds, used both as adapter view types and as tabType values: 0 selects the milk-card
     * layout and bindMilkCardItem, 1 the par layout and bindStdItem, 2 the main layout and
     * bindMealPackItem.
     */
    private final int typeMilkCard = 0, typeMealPack = 1, typeDefault = 2;
    /**
     * Set before each request so that rows from the coming response are inflated and bound with
     * the matching layout; setupRecyclerViewForRole and onTabSelected are the places that write
     * it.
     */
    private int tabType = typeMilkCard;

    private GlobalConfig session;

    private TabFragment tabFragment;
    /**
     * Tab descriptors rebuilt by buildTabList; onTabSelected indexes into this list, so setupTabs
     * must run before the first tab selection.
     */
    private ArrayList<JSONObject> tab_item;
    /**
     * One dialog for the whole screen: shown in initData and onTabSelected, and dismissed by
     * whichever response handler finishes the load.
     */
    private ProgressDialog loadingDialog;
   /**
    * False until the first non-pack list arrives; that first arrival sends requestPromptHint and
    * leaves the dialog for the hint response to dismiss.
    */
   private boolean listLoaded = false;
    private RecyclerView recyclerView;
    private AlleTextView noDataText;
   private AlbumAdapter adapter;
   /**
    * Last selected tab; 0 is the milk-card tab, the first entry of buildTabList.
    */
   private int tabIndex = 0;

    //導向學生詳細頁
    private void openStdDetail(JSONObject obj, String pack_uuid, View view) {
        LovemealAccess.setMealPack(obj);
        Intent intent= new Intent(this, LovemealStdDetail.class);
        intent.putExtra("pack_uuid", pack_uuid);
        try {
            intent.putExtra("fd_stdpak_uuid", obj.getString("stdpak_uuid"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        startActivity(intent);
    }
    /**
     * Back-icon handler from the navigation bar; closes this screen through exitPage.
     */
    private void onBackClick(View v)
    {
        exitPage();
    }

    /**
     * Help-button handler; the button is added to the bar only for editors.
     */
    private void onRuleClick(View v)
    {
        showHelpDialog();
    }

    /**
     * Called by handleMealPackList when LovemealAccess reports no meal access. It copies every
     * object of the getMealPackList response into items; an entry that is not a JSON object makes
     * getJSONObject throw, is printed and is skipped.
     */
    private void handleMilkCardList(JSONArray results) {
        items.clear(); // 初始化長度
        JSONObject record;
        for (int i = 0; i < results.length(); i++) {
            try {
                record = results.getJSONObject(i);
                items.add(record);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        adapter.setData(items);
        // Only the first load chains requestPromptHint, and the loading dialog stays up until the
        // hint response dismisses it; later loads, such as tab switches, dismiss it here.
        if(listLoaded)
        {
            loadingDialog.dismiss();
        }
        else
        {
            requestPromptHint();
            listLoaded = true;
        }
    }
    private void findViews() {
       recyclerView = findViewById(R.id.recyclerView);
       noDataText = findViewById(R.id.nodata);
    }

   // 套用牛奶卷格式
   private void bindMilkCardItem(ItemViewHolder holder, JSONObject data, int position) {
       ConstraintLayout constraint_bg = (ConstraintLayout) holder.getView(R.id.constraint_bg);
       TextView tv_title = (TextView) holder.getView(R.id.tv_title);
       TextView tv_content = (TextView) holder.getView(R.id.tv_content);
       TextView tv_name = (TextView) holder.getView(R.id.tv_name);
       TextView tv_info = (TextView) holder.getView(R.id.tv_info);
       RoundedImageView img_pic = (RoundedImageView) holder.getView(R.id.img_pic);

       String name = data.optString("stdname");
       String class_level = data.optString("std_year");
       String class_idx = data.optString("classno");
       String seat_num = data.optString("setatno");
       String schoolName = data.optString("schname");

       //班級顯示規則： 年級 + 班級代號 = 全校班級代碼，後取代號
       String class_code = class_level + class_idx;
       ClassNameLookup c_name =  ClassNameLookup.getInstance(this);
       String class_name = "";
       AbsentPresenter classvo = c_name.lookup(class_code);
       if (classvo != null)
       {
           class_name = classvo.getName();
       }
       tv_name.setText(name);
       tv_info.setText(String.format("%s %s %s號", schoolName, class_name, seat_num));

       // 設置圓角背景
       ViewStyler.with(this)
               .backgroundColor("#ffffff")
               .cornerRadius(10)
               .applyTo(constraint_bg);
       // Writes the resolved class name back into the row's record so that openMilkCardDetail,
       // which serializes this same object, hands className to the detail screen; the key exists
       // only after the row has been bound.
       try {
           data.put("className", class_name);
       } catch (JSONException e) {
           AppLog.error(this.logTAG, e.toString());
       }

       // 設置整個 item 的點擊事件
       constraint_bg.setOnClickListener(v -> {
           openMilkCardDetail(data, v);
       });
   }
   /**
    * Binds a meal-pack summary row for typeDefault: title, statistics period and counts of
    * students, meals, amount, care cases and unreceived meals, then shows or hides those blocks by
    * role.
    */
   private void bindMealPackItem(ItemViewHolder holder, JSONObject data, int position) {
        ConstraintLayout layout = (ConstraintLayout) holder.getView(R.id.layout);
        TextView titleText = (TextView) holder.getView(R.id.titleText);
        TextView subTitleText = (TextView) holder.getView(R.id.subTitleText);
        TextView endTimeText = (TextView) holder.getView(R.id.endTimeText);
        LinearLayout peopleLayout = (LinearLayout) holder.getView(R.id.peopleLayout);
        LinearLayout mealLayout = (LinearLayout) holder.getView(R.id.mealLayout);
        LinearLayout moneyLayout = (LinearLayout) holder.getView(R.id.moneyLayout);
       LinearLayout unreceivedMealLayout = (LinearLayout) holder.getView(R.id.unreceivedMealLayout);
        TextView peopleCountText = (TextView) holder.getView(R.id.peopleCountText);
        TextView peopleSideline = (TextView) holder.getView(R.id.peopleSideline);
        TextView mealCountText = (TextView) holder.getView(R.id.mealCountText);
        TextView moneyText = (TextView) holder.getView(R.id.moneyText);
       TextView unreceivedMealCountText = (TextView) holder.getView(R.id.unreceivedMealCountText);
       TextView countTitleText1 = (TextView) holder.getView(R.id.countTitleText1);
       TextView countTitleText2 = (TextView) holder.getView(R.id.countTitleText2);
       TextView countTitleText3 = (TextView) holder.getView(R.id.countTitleText3);
       TextView countTitleText4 = (TextView) holder.getView(R.id.countTitleText4);

       LinearLayout careLayout = (LinearLayout) holder.getView(R.id.careLayout);
       TextView careCountText = (TextView) holder.getView(R.id.careCountText);

       String pack_uuid = data.optString("uuid");
       String pack_name = data.optString("pack_name", "–·–");
       // DateUtil keeps a mode that formatDate reads, so it is set right before both dates are
       // formatted.
       DateUtil.setMode(8);
       String startDate = DateUtil.formatDate(data.optString("bgndate"));
       String endDate = DateUtil.formatDate(data.optString("enddate"));
       String stdCount = data.optString("fd_stdpak_accumulate_count", "0");
       String mealCount = data.optString("fd_row_count", "0");
       // Only the amount and the unreceived count pass through formatCount for thousands
       // separators; the other counts are shown as received, with "0" when the key is absent.
       String moneyCount = formatCount(data.optString("amount_count", "0"));
        String careCount = data.optString("care_count", "0");
       String unreceivedMealCount = formatCount(data.optString("un_fd_row_count", "0"));
       int befnum = data.optInt("befnum", 0);
       int expnum = data.optInt("expnum", 0);
       String todayOpenDate = DateUtil.addDays(data.optString("bgndate"), -befnum);
       String todayexpnumDate = DateUtil.addDays(data.optString("enddate"), expnum);
       titleText.setText(pack_name);
       subTitleText.setText("統計期間 " + String.format("%s~%s", startDate, endDate));

       peopleCountText.setText(stdCount + "人");
       mealCountText.setText(mealCount + "份");
       moneyText.setText("$" + moneyCount);
       endTimeText.setText("");
       careCountText.setText(careCount + "人");
       unreceivedMealCountText.setText(unreceivedMealCount + "份");
       // Rows are recycled, so the listener is replaced on every bind to capture this row's record
       // and pack uuid.
       layout.setOnClickListener(null);
       layout.setOnClickListener(v -> {
           openMealPackDetail(data, pack_uuid, v);
       });
// 6. CareLayout：使用 ViewStyler 套用圓角和邊框
       ViewStyler.with(this)
               .cornerRadius(6)
               .stroke( 1, "#ee3d83")
               .outline( 1, "#ee3d83")
               .padding( 2, 2, 24, 24)
               .applyTo(careLayout);

        // 1. Layout：使用 ViewStyler 套用圓角和背景色
       ViewStyler.with(this)
               .backgroundColor("#ffffff")
               .cornerRadius(6)
               .applyTo(layout);
            layout.setElevation( 2);


        // 3. TextView 顏色設定
       int titleColor = Color.parseColor("#000000");
       titleText.setTextColor(titleColor);
       countTitleText1.setTextColor(Color.parseColor("#8e99aa"));
       countTitleText2.setTextColor(Color.parseColor("#8e99aa"));
       countTitleText3.setTextColor(Color.parseColor("#8e99aa"));
       countTitleText4.setTextColor(Color.parseColor("#8e99aa"));

       peopleCountText.setTextColor(Color.parseColor("#265ac9"));
       mealCountText.setTextColor(Color.parseColor("#3e9d21"));
        moneyText.setTextColor(Color.parseColor("#ef7922"));
       unreceivedMealCountText.setTextColor(Color.parseColor("#ef7922"));


       String role_name = LovemealAccess.getRole();
       // Managers see the people, money, care and end-time blocks but not unreceived meals; std,
       // par and crd see meals and unreceived meals only. Any other role leaves the visibilities
       // the recycled view already had.
       switch (role_name)
       {
           case "bureau_manage":
           case "sch_manage":
           case "sch_edit":
               mealLayout.setVisibility(View.VISIBLE);
               unreceivedMealLayout.setVisibility(View.GONE);
               peopleLayout.setVisibility(View.VISIBLE);
               peopleSideline.setVisibility(View.VISIBLE);
               moneyLayout.setVisibility(View.VISIBLE);
               careLayout.setVisibility(View.VISIBLE);
               endTimeText.setVisibility(View.VISIBLE);
               break;
           case "std":
           case "par":
           case "crd":
               mealLayout.setVisibility(View.VISIBLE);
               unreceivedMealLayout.setVisibility(View.VISIBLE);
               peopleLayout.setVisibility(View.GONE);
               peopleSideline.setVisibility(View.GONE);
               moneyLayout.setVisibility(View.GONE);
               careLayout.setVisibility(View.GONE);
               endTimeText.setVisibility(View.GONE);
               break;

       }

   }
   /**
    * Binds a per-student pack row for typeMealPack: pack title and period, today's takeable count,
    * total and unreceived meals, and a memo quoting the pickup window.
    */
   private void bindStdItem(ItemViewHolder holder, JSONObject data, int position) {
        ConstraintLayout bg = (ConstraintLayout) holder.getView(R.id.bg);
        TextView stdnameText = (TextView) holder.getView(R.id.stdnameText);
        TextView titleText = (TextView) holder.getView(R.id.titleText);
        TextView subTitleText = (TextView) holder.getView(R.id.subTitleText);
        LinearLayout canTakeLayout = (LinearLayout) holder.getView(R.id.canTakeLayout);
        LinearLayout mealLayout = (LinearLayout) holder.getView(R.id.mealLayout);
        LinearLayout unreceivedMealLayout = (LinearLayout) holder.getView(R.id.unreceivedMealLayout);
        TextView canTakeCountText = (TextView) holder.getView(R.id.canTakeCountText);
        TextView mealCountText = (TextView) holder.getView(R.id.mealCountText);
       TextView unreceivedMealCountText = (TextView) holder.getView(R.id.unreceivedMealCountText);
       TextView mealTitle = (TextView) holder.getView(R.id.mealTitle);
       TextView unreceivedMealTitle = (TextView) holder.getView(R.id.unreceivedMealTitle);
       TextView canTakeTitle = (TextView) holder.getView(R.id.canTakeTitle);
       LinearLayout memoBg = (LinearLayout) holder.getView(R.id.memoBg);
       TextView memoText = (TextView) holder.getView(R.id.memoText);

       String pack_uuid = data.optString("uuid");
       String schoolName = data.optString("schname");
       String stdName = data.optString("stdname");
       String pack_name = data.optString("pack_name", "–·–");
       DateUtil.setMode(8);
       String startDate = DateUtil.formatDate(data.optString("bgndate"));
       String endDate = DateUtil.formatDate(data.optString("enddate"));
       String canTakeCount = data.optString("today_fd_row_count", "0");
       String mealCount = data.optString("fd_row_count", "0");
       String unreceivedMealCount = data.optString("un_fd_row_count", "0");
       int befnum = data.optInt("befnum", 0);
       int expnum = data.optInt("expnum", 0);
       String todayOpenDate = DateUtil.addDays(data.optString("bgndate"), -befnum);
       String todayexpnumDate = DateUtil.addDays(data.optString("enddate"), expnum);
       ViewStyler.with(this)
               .backgroundColor("#ffffff")
               .cornerRadius(10)
               .applyTo(bg);
       ViewStyler.with(this)
               .backgroundColor("#fff8e5")
               .cornerRadius(10)
               .applyTo(canTakeLayout);
       ViewStyler.with(this)
               .backgroundColor("#edf6ff")
               .cornerRadii(0f, 0f, 10f, 10f)
               .applyTo(memoBg);
            bg.setElevation( 2);
       int titleColor = Color.parseColor("#000000");
       titleText.setTextColor(titleColor);
       canTakeTitle.setTextColor(Color.parseColor("#9b6000"));
       mealTitle.setTextColor(Color.parseColor("#8e99aa"));
       unreceivedMealTitle.setTextColor(Color.parseColor("#8e99aa"));
       canTakeCountText.setTextColor(Color.parseColor("#ff8001"));
       mealCountText.setTextColor(Color.parseColor("#3e9d21"));
       unreceivedMealCountText.setTextColor(Color.parseColor("#ef7922"));
       // Only non-school roles get the line with school and student name; for every other role it
       // is hidden.
       if(LovemealAccess.isNonSchool())
       {
           stdnameText.setText(schoolName + " " + stdName);
           stdnameText.setVisibility(View.VISIBLE);
       }
       else
       {
           stdnameText.setVisibility(View.GONE);
       }
       titleText.setText(pack_name);
       subTitleText.setText("統計期間 " + String.format("%s~%s", startDate, endDate));
       canTakeCountText.setText(canTakeCount + "份");
       mealCountText.setText(mealCount + "份");
       unreceivedMealCountText.setText(unreceivedMealCount + "份");
       // Example: befnum 2 and expnum 1 give a memo saying meals may be taken 2 days early and 1
       // day late, followed by the fixed reminder line.
       memoText.setText(String.format("※貴校設定領餐規則：可提前%d天領取，可延後%d天領取。", befnum, expnum) + "\n※列印小白單的當日，需將所有印出來的小白單都換完哦！");


       // Replaced on every bind because rows are recycled; the new listener opens the student
       // detail for this row's record.
       bg.setOnClickListener(null);
       bg.setOnClickListener(v -> {
           openStdDetail(data, pack_uuid, v);
       });
   }

    /**
     * Builds a NavigationBar fragment with a back icon and, for editors only, a help button. The
     * title also depends on the editor flag, so LovemealAccess.resolveRole must have run first.
     */
    private void setupNavigationBar()
    {
        // 創建 Fragment 實例
        NavigationBar navigationBar = NavigationBar.newInstance();
        // 定義回去圖示點擊事件
        View.OnClickListener onIconClickListener = v -> {
            onBackClick(v);
        };
        View.OnClickListener onAddressicon = v -> {
            onRuleClick(v);
        };

        // 配置參數
        float iconSize = getResources().getDimension(R.dimen.pic_size);
        float endTextSize = getResources().getDimension(R.dimen.text_size_title);
        float endTextMarginRight = getResources().getDimension(R.dimen.margin_plus_half);

        // 創建 ImageView
        ImageView backIcon = NavigationBar.createIconView(
                this,
                R.drawable.icon_chevron_left,
                null,
                null,
                -1,
                onIconClickListener
        );
        LinearLayout ruleBtn = NavigationBar.createTextButton(this, R.drawable.icon_question_yellow, iconSize, iconSize, -1, "兌換說明", endTextSize, -1, onAddressicon);
        // 設置導航欄內容
        navigationBar.setLeftView(backIcon);
        if(LovemealAccess.isEditorEnabled())
        {
            navigationBar.addRightView(ruleBtn, endTextMarginRight);
        }
        String title = LovemealAccess.isEditorEnabled() ? "多元兌換" : "餐食券";
        navigationBar.setTitle(title);
        // 加入 Fragment 到頁面
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // Adds the bar the first time and replaces it afterwards, so repeated calls keep a single
        // bar in modeltopLayout; commitAllowingStateLoss avoids the IllegalStateException that
        // commit throws once the state has been saved.
        Fragment existed = fragmentManager.findFragmentById(R.id.modeltopLayout);
        if (existed == null)
        {
            transaction.add(R.id.modeltopLayout, navigationBar);
            transaction.commitAllowingStateLoss();
        }
        else
        {
            transaction.replace(R.id.modeltopLayout, navigationBar);
            transaction.commitAllowingStateLoss();
        }
    }

   /**
    * Creates the adapter, whose view type and binder both read tabType at call time, so this one
    * field switches the layout and the binding together.
    */
   private void setupRecyclerView() {
       recyclerView.setLayoutManager(new LinearLayoutManager(this));
       recyclerView.setAdapter(adapter);
            // 初始化新的 Adapter
        adapter = new AlbumAdapter(
                this,
                new AlbumAdapter.ViewTypeProvider() {
                    @Override
                    public int getLayoutRes(int viewType) {
                        switch (viewType) {
                            case 0:
                                return R.layout.activity_lovemeal_milkcard_list_items; // 0 → 牛奶卷
                            case 1:
                                return R.layout.activity_lovemeal_main_par_items;
                            default:
                                return R.layout.activity_lovemeal_main_items;
                        }
                    }

                    @Override
                    public int getItemViewType(int position) {
                        // The position is ignored: every row of the list gets the same view type,
                        // the current tabType.
                        if (tabType == typeMilkCard)
                        {
                            return typeMilkCard;
                        }
                        else if (tabType == typeMealPack)
                        {
                                return typeMealPack;
                        }
                        else
                        {
                                return typeDefault;
                        }
                    }
                },
                new AlbumAdapter.ItemBinder() {
                    @Override
                    public void bind(
                            ItemViewHolder holder,
                            JSONObject item,
                            int position
                    ) {
                        // Dispatch follows tabType: 0 binds a milk card, 1 uses bindStdItem and
                        // anything else uses bindMealPackItem, matching the layout chosen in
                        // getLayoutRes.
                        if (tabType == typeMilkCard)
                        {
                            bindMilkCardItem(holder, item, position);
                        }
                        else if (tabType == typeMealPack)
                        {
                            bindStdItem(holder, item, position);
                        }
                        else
                        {
                            bindMealPackItem(holder, item, position);
                        }
                    }
                }
        );

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

    }
   /**
    * Builds the two tab descriptors as JSON objects and also stores them in tab_item. The tag
    * values are what onTabSelected switches on, and the same strings showHelpDialog handles.
    */
   private List<JSONObject> buildTabList() {
       // 1. 初始化 tab_item
       tab_item = new ArrayList<>();
       // 2. 定義標題、標籤和顏色（可擴展）
       String[] titles = {"牛奶卷", "餐食卷"};
       String[] tags = {"milkCard", "loveMeal"};
       // 3. 使用迴圈初始化 JSONObject 並添加到列表
       for (int i = 0; i < 2; i++) {
           JSONObject unit = new JSONObject();
           try {
               unit.put("name", titles[i]);
               unit.put("tag", tags[i]);
               unit.put("select_text_color", "#7B7CA6");
               unit.put("select_underbar_color", "#7B7CA6");
               unit.put("select_background_color", "#F6F8F9");
               unit.put("unselect_text_color", "#7E7D7F");
               unit.put("unselect_underbar_color", "#E8EAEB");
               unit.put("unselect_background_color", "#E8EAEB");
           } catch (JSONException e) {
               e.printStackTrace();
           }
           tab_item.add(unit);
       }
       return tab_item;
   }




   /**
    * Routes a getMealPackList response. In pack mode (LovemealAccess.hasMealAccess) the screen
    * acts only as a launcher: it opens the first pack and finishes; otherwise the array is listed.
    */
   private void handleMealPackList(JSONArray rslt, boolean isPackMode) {
       if (isPackMode) // 餐食包模式
       {
           loadingDialog.dismiss();
           // An empty list, or a first record without a uuid, ends the screen with a toast instead
           // of opening a detail.
           if (rslt.length() == 0) {
               Toast.makeText(this, "目前尚未有任何餐食券活動", Toast.LENGTH_SHORT).show();
               finish();
               return;
           }
           JSONObject rslt_rec = rslt.optJSONObject(0);
           String pack_uuid = rslt_rec.optString("uuid");
           if (StringUtil.isBlank(pack_uuid)) {
               Toast.makeText(this, "餐食券活動資料異常", Toast.LENGTH_SHORT).show();
               finish();
               return;
           }
           LovemealAccess.setMealPack(rslt_rec);
           String role = LovemealAccess.getRole();
           // Student-level roles go to the student detail and all others to the statistics list;
           // finish() afterwards removes this launcher screen from the back stack.
           if ("std".equals(role) || "par".equals(role) || "crd".equals(role)) {
               // 學生層級，導向學生詳情
               Intent std_it = new Intent(this, LovemealStdDetail.class);
               std_it.putExtra("pack_uuid", pack_uuid);
               startActivity(std_it);
           } else {
               // 校級、局級角色，導向統計列表
               Intent morestat_it = new Intent(this, LovemealStatList.class);
               morestat_it.putExtra("pack_uuid", pack_uuid);
               startActivity(morestat_it);
           }

           finish();
       } else {
           handleMilkCardList(rslt);
       }
   }
   /**
    * Shows the help options: milkCard opens the milk-card question screen and loveMeal the video
    * tutorial.
    */
   private void showHelpDialog()
    {
        CertSettingsStore settings = new CertSettingsStore(this, option -> {

            Intent its = new Intent();
            switch (option) {
                case "milkCard":
                    its.setClass(LovemealMain.this, LovemealMilkCardQuestionActivity.class);
                    break;
                case "loveMeal":
                    its.setClass(LovemealMain.this, LovemealVideoTutorial.class);
                    break;
            }
            startActivity(its);
        });
        settings.show();
    }

   /**
    * Both meal-pack requests report under the API name getMealPackList, so onApiSuccess handles
    * them the same way; they differ only in endpoint path.
    */
   private void requestPackList() {
       new ApiRequest2(this).send("getMealPackList", this.session.getBaseUrl(), "web-lovemeal/res/oauth_data/gen/fd_pack/fd_pack_list", new JSONObject(), this.session.getToken(), 0);
   }
   private void requestStdPakList() {
       new ApiRequest2(this).send("getMealPackList", this.session.getBaseUrl(), "web-lovemeal/res/oauth_data/gen/lovemeal_fd_stdpak_pack/fd_stdpak_list", new JSONObject(), this.session.getToken(), 0);
   }
   // 取得重要提示設定
   private void requestPromptHint() {
       // The response comes back under getPromptHint and carries the prompt text and its target
       // roles, which onApiSuccess reads.
       new ApiRequest2(this).send("getPromptHint", this.session.getBaseUrl(), "web-lovemeal/res/oauth_data/store/get_store_data", new JSONObject(), this.session.getToken(), 0);
   }
   /**  套用千分位格式
    */
   private String formatCount(String count) {
       // Example: "1234567" becomes "1,234,567" through the ,### pattern. An empty string is
       // returned unchanged, and a non-integer such as "12.5" makes parseInt throw
       // NumberFormatException, which is not caught here.
       if(!"".equals(count))
       {
           DecimalFormat df = new DecimalFormat(",###");
           int countAsInt = Integer.parseInt(count);
           return df.format(countAsInt);
       }
       return count;
   }
   /**
    * Runs from onCreate. It shows the loading dialog first and stops with a blocking notice if the
    * role cannot be resolved; otherwise it builds the bar, finds views, sets up tabs for editors
    * and sends the role's first list request.
    */
   private void initData()
   {
       // 初始化基礎變數
       session = GlobalConfig.getInstance();
       account = AccountManager.getInstance(this).getCurrentUser();
       loadingDialog = new ProgressDialog(this);
       loadingDialog.setMessage(getString(R.string.loading));
       loadingDialog.show();

       // 角色驗證：先於 UI，標題與分頁依判定後的編輯者旗標建立
       if (!LovemealAccess.resolveRole(this)) {
           loadingDialog.dismiss();
           showRoleValidationDialog();
           return;
       }

       // 設置 UI
       setupNavigationBar();
       findViews();
       if(LovemealAccess.isEditorEnabled())
       {
           // For editors, this selection already sends the milk-card request, and
           // setupRecyclerViewForRole then sends it a second time.
           setupTabs(tabIndex);
           onTabSelected(tabIndex);
       }
       noDataText.setVisibility(View.GONE);
       noDataText.setText("目前無可領餐點");

       // 根據角色執行對應邏輯
       setupRecyclerViewForRole();

   }
   /**
    * Picks the initial row kind and list request from the role flags, then builds the adapter. The
    * literals 0, 1 and 2 are the values of typeMilkCard, typeMealPack and typeDefault.
    */
   private void setupRecyclerViewForRole() {
       if (LovemealAccess.isEditorEnabled()) {
           // 管理員角色：取得牛奶卷列表
           this.tabType = 0;
           requestMilkCardList();
       } else if (LovemealAccess.isNonSchool()) {
           // 非校級角色：直接獲取標準包
           this.tabType = 1;
           requestStdPakList();
       } else {
           // 其他角色：使用包列表 API
           this.tabType = 2;
           requestPackList();
       }
       this.setupRecyclerView();

   }
   /**
    * Non-cancelable notice whose only button finishes the screen, so a user whose role fails
    * validation cannot stay on it.
    */
   private void showRoleValidationDialog() {
       new AlertDialog.Builder(this)
               .setTitle(R.string.notice)
               .setCancelable(false)
               .setMessage("本功能開放對象：局/校端之管理權、導師、家長、學生，謝謝！")
               .setPositiveButton(R.string.confirm, (d, w) -> finish())
               .show();
   }
   /**
    * Passes the whole row record as a JSON string under stdInfo, including the className added
    * during binding.
    */
   private void openMilkCardDetail(JSONObject data, View view) {
       Intent intent = new Intent(this, LovemealMilkCardDetailActivity.class); // 牛奶卷詳情
       intent.putExtra("stdInfo", data.toString());
       startActivity(intent);
   }

   /**
    * 導向餐食包主頁（統計列表或學生詳情）
    */
    private void openMealPackDetail(JSONObject obj, String pack_uuid, View view) {
        LovemealAccess.setMealPack(obj);
        String role_name = LovemealAccess.getRole();
        if ("std".equals(role_name) || "par".equals(role_name) || "crd".equals(role_name)) {
            // 學生層級，導向學生詳情
            Intent std_it = new Intent(this, LovemealStdDetail.class);
            std_it.putExtra("pack_uuid", pack_uuid);
            startActivity(std_it);
        } else {
            // 校級、局級角色，導向統計列表
            Intent morestat_it = new Intent(this, LovemealStatList.class);
            morestat_it.putExtra("pack_uuid", pack_uuid);
            startActivity(morestat_it);
        }
    }
   /**
    * 初始化 Tabs 元件
    */
   public void setupTabs(int selectedIndex) {
       FragmentManager fm = this.getSupportFragmentManager();
       FragmentTransaction transaction = fm.beginTransaction();
       Fragment existedFragment = fm.findFragmentById(R.id.frameLayout_tab);
       List<JSONObject> tabItems = this.buildTabList();
       String[] tabs = new String[tabItems.size()];
       for (int i = 0; i < tabItems.size(); i++) {
           JSONObject tabItem = tabItems.get(i);
           tabs[i] = tabItem.toString();
       }
       tabFragment = TabFragment.newInstance(tabs, selectedIndex, tabs.length, 22);
       if (existedFragment == null) {
           transaction.add(R.id.frameLayout_tab, tabFragment);
           transaction.commitAllowingStateLoss();
       } else {
           transaction.replace(R.id.frameLayout_tab, tabFragment);
           transaction.commitAllowingStateLoss();
       }
   }
   /**
    * 請求牛奶卷列表 API
    */
   public void requestMilkCardList() {
       // Milk cards use ApiRequest with an inline callback instead of ApiRequest2, so this
       // response never reaches onApiSuccess and never sends the prompt-hint request.
       JSONObject para2 = new JSONObject();
       ApiRequest req = new ApiRequest(session.getBaseUrl(), "web-lovemeal/res/oauth_data/milk_data/stdpak_list");
       req.setParams(para2).setToken(session.getToken()).execute("GET",new ApiRequest.ApiCallback() {

           @Override
           public void onSuccess(JSONArray rslt, JSONObject para) {
               String ApiName = "getMilkCardList";
               String jsonLog = String.format("%s: extra = %s, results = %s", ApiName, para, rslt);
               AppLog.debug(logTAG, jsonLog);
               loadingDialog.dismiss();
               items.clear(); // 初始化長度
               JSONObject record;
               // An empty result clears the adapter and shows the no-data text; otherwise the new
               // rows replace the old ones and the text is hidden.
               if(rslt.length() == 0)
               {
                   noDataText.setVisibility(View.VISIBLE);
                   adapter.clearData();
                  return;
               }
               for (int i = 0; i < rslt.length(); i++) {
                   record = rslt.optJSONObject(i);
                   items.add(record);
               }
               adapter.setData(items);
               noDataText.setVisibility(View.GONE);
           }

           @Override
           public void onFailure(String failMsg) {
               String ApiName = "getMilkCardList";
               String jsonLog = String.format("%s: result = %s", ApiName, failMsg);
               AppLog.debug(logTAG, jsonLog);
               // On failure the previous rows stay in place and an error dialog shows the message.
               loadingDialog.dismiss();
               AlertDialogBuilder ad = AlertDialogBuilder.with(LovemealMain.this);
               ad.title(getString(R.string.error)).message(failMsg)
                       .positiveButton(getString(R.string.confirm), null).show();
           }
       });
   }


    /**
     * 離開此頁面 (呼叫 finish())
     */
    public void exitPage() {
        finish();
    }


    /**
     * 實作 TabSelectListener 的 onTabSelected。
     * 每次選擇新分頁時，依據該分頁的 Tag 決定呼叫哪個 API
     * @param index 選到的分頁索引
     */
@Override
    public void onTabSelected(int index) {
        // Shows the loading dialog, then sets tabType before sending the request so the incoming
        // rows match the layout. The loveMeal tab loads per-student packs for non-school roles and
        // the pack list for the rest.
        tabIndex = index;
        JSONObject selectedTab = tab_item.get(index);
        String tag = selectedTab.optString("tag");
        this.loadingDialog.show();
        // 根據分頁的 Tag，執行對應的 API 請求
        switch (tag) {

            case "loveMeal":
                if (LovemealAccess.isNonSchool())
                {

                    // 非校級角色：直接獲取標準包
                    tabType = typeMealPack;
                    requestStdPakList();
                }
                else
                {
                    tabType = typeDefault;
                    requestPackList();
                }
                break;
            case "milkCard":
                tabType = typeMilkCard;
                requestMilkCardList();
                break;

        }
    }

    @Override
    public void onApiError(String ApiName, String returnCode, JSONObject para) {
        String logText = "ApiName = " + ApiName + " returnCode = " + returnCode + " para = " + para;
        AppLog.debug("LovemealMain", logText);
        loadingDialog.dismiss();
        // Any failed API ends loading; all but the prompt hint also show the no-data text.
        if (!"getPromptHint".equals(ApiName))
        {
            noDataText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onApiSuccess(String ApiName, String ret_code, JSONObject para, JSONArray rslt) throws JSONException {
        // toString(4) pretty-prints the result for the log; it can throw JSONException, which is
        // why this method declares it.
        String logText = "ApiName = " + ApiName + " returnCode = " + ret_code + " para = " + rslt.toString(4) + " extra = "
                + para;
        AppLog.debug("LovemealMain", logText);

        switch (ApiName) {

            case "getMealPackList":
                // hasMealAccess decides whether the list is shown or the first pack is opened
                // directly.
                boolean isPackMode = LovemealAccess.hasMealAccess();
                handleMealPackList(rslt, isPackMode);
                break;
            case "getPromptHint":
                // Either outcome of the hint request ends the loading dialog of the first load.
                loadingDialog.dismiss();
                if (rslt.length() == 0)
                {
                    return;
                }
                JSONObject template_unit = rslt.optJSONObject(0);
                String prompt_hint = template_unit.optString("prompt_hint_main");
                String prompt_role = template_unit.optString("prompt_role_main");
                // Shown only when there is hint text, prompt_role_main contains the user's role
                // code as a substring, and the activity is not finishing, so no dialog is attached
                // to a screen that is closing.
                if (!StringUtil.isBlank(prompt_hint) && prompt_role.contains(account.getRoleCode()) && !isFinishing()) {
                    AlertDialog.Builder creat_dialog = new AlertDialog.Builder(this).setTitle("注意！重要提示！").setMessage(prompt_hint)
                            .setPositiveButton(R.string.confirm, null);
                    creat_dialog.show();
                }
                break;

        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initData, whose findViews and fragment transactions look
        // up views in it.
        setContentView(R.layout.activity_lovemeal_main);
       initData();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
