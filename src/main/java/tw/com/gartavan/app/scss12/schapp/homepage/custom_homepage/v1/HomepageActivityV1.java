package tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v1;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.makeramen.roundedimageview.RoundedImageView;

import listener.ActivityEventListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import helper.HeadShotHelper;
import permission.PermissionUtil;
import photo.PhotoLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import service.CustomerServiceDialog;

import callback.ApiCallback2;

import request.ApiRequest2;

import app.core.ActionHandler;
import app.core.AppLog;
import app.core.GlobalConfig;

import app.util.AlertDialogBuilder;
import app.util.ViewStyler;
import app.util.ViewUtils;

import feature.FeatureFlags;

import network.ApiRequest;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.account.AccountLoginActivity;
import tw.com.gartavan.app.scss12.schapp.account.QrcodeCheckActivity;
import tw.com.gartavan.app.scss12.schapp.account.agency_auth.AgencyAuthMainActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.base_homepage.BaseHomepageActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.appchannel.AppChannelFragment;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.guide.GuideActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.schoolsearch.SchoolSearchFragment;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.setting.SettingActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.statistic.BigDataFragment;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.statistic.StatFragment;
import tw.com.gartavan.app.scss12.schapp.models.ai_robot.AIChatActivity;
import tw.com.gartavan.app.scss12.schapp.models.ai_robot.AIChatUtils;
import tw.com.gartavan.app.scss12.schapp.models.ai_robot.AiVoiceType;
import tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt.StdInfoActivity;
import tw.com.gartavan.app.scss12.schapp.pub.MenuList;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.pub.TabFragment;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import account.AccountManager;
import data.ClassNameLookup;
import data.ModuleManager;
import data.RoleRepository;
import data.StudentRepository;

import model.RoleInfo;
import model.StudentInfo;

public class HomepageActivityV1 extends BaseHomepageActivity implements ActionHandler, ApiCallback2, ActivityEventListener{
    /**
     * The text after the last dot, for example "a.b.HomepageActivityV1" gives
     * "HomepageActivityV1". Without a dot, lastIndexOf gives -1 + 1 = 0 and the whole name is
     * kept.
     */
    private final String simpleClassName = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    private View modelTopLayout;
    private AlleTextView spaceView;
    private RelativeLayout topBg;
    private LinearLayout userDataLayout;
    private LinearLayout guestLayout;
    private LinearLayout eduPointLayout, msgLayout;
    private RoundedImageView picView;
    private AlleTextView roleNameText, dayText, posNameText, gotoRegisterText, eduPointText, nameText, msgCountText;
    private ImageView bgPic;
    private ConstraintLayout informationLayout;
    private AlleTextView versionText, consumerText, consumerPhoneText, consumerMailText;
    private ViewStyler viewStyler;
    private float marginQuarter, marginHalf, margin, marginPlusHalf, marginDouble;

    private int selectedRoleIndex = -1;
    private HomepageSettingFragmentV1 settingFragment;
    private LinearLayout settingLayout;
    private LottieAnimationView speechBtn;
    private float originalFontScale;

    private float appFontScale = 1.0F;

    @Override
    protected void initNavigationBar() {
        NavigationBar.createDefault().applyStatusBar(this);
        navigationBar = NavigationBar.createDefault();
        float margin_normal = getResources().getDimension(R.dimen.margin);
        navigationBar.setContentMargins(margin_normal, margin_normal);
        navigationBar.setBarColor(Color.TRANSPARENT);
        View.OnClickListener lockListener = this::onLockClick;
        View.OnClickListener switchRoleListener = this::onSwitchRoleClick;
        View.OnClickListener qrcodeListener = this::onQrcodeClick;
        View.OnClickListener toCustomerServiceListener = this::onCustomerServiceClick;
        float pic_size = getResources().getDimension(R.dimen.pic_size);
        // The open-lock icon is used only when an agency status exists and its status is not "0".
        // A missing status shows the closed lock.
        ImageView lockBtn = NavigationBar.createImageView(this, agencyStatus != null && !"0".equals(agencyStatus.optString("status")) ? R.drawable.icon_lock_open :
                R.drawable.icon_lock, pic_size, pic_size, null, lockListener);
        lockBtn.setImageTintList(ColorStateList.valueOf(Color.parseColor("#FFFFFF")));
        ImageView settingBtn = NavigationBar.createImageView(this, R.drawable.icon_switch_role2, pic_size, pic_size, null, switchRoleListener);
        ImageView qrcodeBtn = NavigationBar.createImageView(this, R.drawable.icon_qrcode_w2, pic_size, pic_size, null, qrcodeListener);
        ImageView toCustomerServiceBtn = NavigationBar.createImageView(this, R.drawable.icon_switch_earphone, pic_size, pic_size, null, toCustomerServiceListener);

        String role = account.getRole();
        String title;
        // Staff, "sol" and student roles get the account name as title. They get the QR button
        // only when feature flag 3 is on.
        if (role.equals("sch") || role.equals("sol") || role.equals("std")) {
            title = account.getDisplayName();
            menuList.setTitle(title);
            if (FeatureFlags.isEnabled(3)){
                navigationBar.addRightView(toCustomerServiceBtn);
                navigationBar.addRightViewWithMargin(qrcodeBtn, getResources().getDimension(R.dimen.margin));
                navigationBar.addRightViewWithMargin(settingBtn, getResources().getDimension(R.dimen.margin));
            } else {
                navigationBar.addRightView(toCustomerServiceBtn);
                navigationBar.addRightViewWithMargin(settingBtn, getResources().getDimension(R.dimen.margin));
            }
            // The lock button is added only when agency auth is both switched on and usable.
            if(globalConfig.isAgencyAuthOn() && globalConfig.canUseAgencyAuth()){
                navigationBar.addRightViewWithMargin(lockBtn, getResources().getDimension(R.dimen.margin));
            }
        } else if(role.equals("par")) {
            title = account.getDisplayName();
            menuList.setTitle(title);
            navigationBar.addRightView(toCustomerServiceBtn);
            navigationBar.addRightViewWithMargin(qrcodeBtn, getResources().getDimension(R.dimen.margin));
            navigationBar.addRightViewWithMargin(settingBtn, getResources().getDimension(R.dimen.margin));
            if(globalConfig.isAgencyAuthOn() && globalConfig.canUseAgencyAuth()){
                navigationBar.addRightViewWithMargin(lockBtn, getResources().getDimension(R.dimen.margin));
            }
        } else if (role.equals("crd")) {
            menuList.setTitle("新北校園通");
            navigationBar.addRightView(toCustomerServiceBtn);
            navigationBar.addRightViewWithMargin(qrcodeBtn, getResources().getDimension(R.dimen.margin));
            if(globalConfig.isAgencyAuthOn() && globalConfig.canUseAgencyAuth()){
                navigationBar.addRightViewWithMargin(lockBtn, getResources().getDimension(R.dimen.margin));
            }
            title = "新北校園通";
        } else if(role.equals("tourist")) {
            menuList.setTitle("訪客身分僅能查看部分功能");
            navigationBar.addRightView(toCustomerServiceBtn);
            title = "新北校園通";
        } else {
            navigationBar.addRightView(toCustomerServiceBtn);
            title = "";
        }
        TextView titleText = NavigationBar.createTextView(this, title, getResources().getDimension(R.dimen.text_size_title), null, null);
        navigationBar.addLeftViewWithMargin(titleText, getResources().getDimension(R.dimen.margin));

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The navigation bar is added when its slot is empty and replaced otherwise. Rebuilding
        // the bar therefore never stacks a second one.
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            fragmentTransaction.add(R.id.modeltopLayout, navigationBar);
            fragmentTransaction.commit();
        } else {
            fragmentTransaction.replace(R.id.modeltopLayout, navigationBar);
            fragmentTransaction.commit();
        }
    }

    /**
     * Parents always get the assistant. "sch" accounts get it only for the listed school numbers,
     * and every other role never does.
     */
    private boolean isAiAssistantEnabled() {
        final List<String> SCH_LIST = Arrays.asList("014608", "014601", "014679", "019999", "018888");
        final String CA = account.getRole();
        if("par".equals(CA)) {
            return true;
        } else if("sch".equals(CA)) {
            return SCH_LIST.contains(account.getSchNo());
        }
        return false;
    }

    /**
     * 當代理人授權按鈕被點擊時觸發
     */
    private void onLockClick(View v) {
        agencyStatusButtonPressed();
    }

    protected void agencyStatusButtonPressed() {
        AppLog.d(logTag, "agencyStatusButtonPressed");
        startActivity(new Intent(HomepageActivityV1.this, AgencyAuthMainActivity.class));
    }

    /**
     * 當按鈕被點擊時觸發
     */
    private void onSwitchRoleClick(View v) {
        showRoleDialog();
    }

    /**
     * 當按鈕被點擊時觸發
     */
    private void onQrcodeClick(View v) {
        // The scanner opens only when the permission check passes. Otherwise nothing happens here.
        if (PermissionUtil.checkCameraPermission(this)){
            startActivity(new Intent(this, QrcodeCheckActivity.class));
        }
    }

    private void onCustomerServiceClick(View v) {
        CustomerServiceDialog customerServiceDialog = new CustomerServiceDialog();
        customerServiceDialog.show(this);
    }

    private void onMessageClick(View v) {
        // The fast-click guard stops a double tap from opening two chat screens.
        if (globalConfig.isFastClick()) {
            return;
        }

        Intent intent = new Intent(this, AIChatActivity.class);
        // "message" opens the chat on messages, while the speech button passes "ai".
        intent.putExtra("chatOpenType", "message");
        startActivity(intent);
    }

    @Override
    protected List createTabList() {
        // The order of tabs here defines the indices that selectTab and the "tab" menu action use.
        tabList = new ArrayList<>();
        boolean canViewStatistic = account.getRole().equals("sch") && globalConfig.isManager();
        try {
            String role = account.getRole();
            tabList.add(createTab("apps", "首頁", R.drawable.icon_homepage_v1,
                    R.drawable.icon_homepage_selected_v1, R.drawable.icon_homepage_white));
            // The broadcast tab is added in both branches. The cards tab is left out for "crd",
            // tourists and demo mode.
            if (!role.equals("crd") && !role.equals("tourist") && !globalConfig.demoMode) {
                tabList.add(createTab("cards", "校務大小事", R.drawable.icon_models_v1,
                        R.drawable.icon_models_selected_v1, R.drawable.icon_models_white));
                tabList.add(createBadgeTab("eduannpush", "教育放送臺", R.drawable.icon_station_v1,
                        R.drawable.icon_station_selected_v1, R.drawable.icon_station_white, eduAnnPushExtra));
            } else {
                tabList.add(createBadgeTab("eduannpush", "教育放送臺", R.drawable.icon_station_v1,
                        R.drawable.icon_station_selected_v1, R.drawable.icon_station_white, eduAnnPushExtra));
            }
            // && binds tighter than ||, so demo mode alone shows the statistic tab. Otherwise it
            // needs the module, a manager "sch" account and an idno other than "A0000000".
            if (globalConfig.demoMode || globalConfig.getModules().containsKey("app-statistic") && canViewStatistic
                    && !account.getIdno().equals("A0000000")) {
                tabList.add(createTab("statistic", "統計", R.drawable.icon_stat_grey,
                        R.drawable.icon_stat_blue, R.drawable.icon_stat_white));
            }
            // Like the tab above, demo mode alone is enough; otherwise both the module and
            // statistic rights are required.
            if (globalConfig.demoMode || globalConfig.getModules().containsKey("app-statistic-new") && canViewStatistic) {
                tabList.add(createTab("statistic_new", "大數據", R.drawable.icon_stat_grey,
                        R.drawable.icon_stat_blue, R.drawable.icon_stat_white));
            }
            if (getPackageName().equals("tw.com.ischool.ntpc")) {
                tabList.add(createTab("setting", "設定", R.drawable.icon_setting_v1,
                        R.drawable.icon_setting_selected_v1, R.drawable.icon_setting_white));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The finished list is also stored globally, so other screens see the same tabs.
        globalConfig.setTabs(tabList);
        return tabList;
    }

    @Override
    protected void initUserData() {
        try {
            roleNameText.setVisibility(View.VISIBLE);
            topBg.setBackgroundColor(Color.parseColor("#00000000"));
            picView.setImageResource(R.drawable.icon_account_default);
            final JSONObject data = userProfile.getData();

            nameText.setText(data.optString("username"));
            roleNameText.setText(data.optString("rolename"));
            posNameText.setText(data.optString("posname"));
            menuList.setSubtitle(data.optString("posname"));

            String className = data.optString("classname");
            // A parent's header shows the linked student's photo. Tapping the header opens the
            // student's info only when the "stdbasicmgt_direct" module is present.
            if (account.getRole().equals("par")) {
                String idno = account.getStudentIdno();
                StudentRepository repo = StudentRepository.getInstance(this);
                StudentInfo student = repo.findByIdno(idno);
                if (student != null) {
                PhotoLoader.loadPic(picView, null, student.getPic());
                userDataLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (GlobalConfig.getInstance().getModules().containsKey("stdbasicmgt_direct")) {
                            Intent intent1 = new Intent(HomepageActivityV1.this, StdInfoActivity.class);
                            intent1.putExtra("idno", student.getIdno());
                            intent1.putExtra("classname", className);
                            intent1.putExtra("no", student.getNo());
                            intent1.putExtra("name", student.getName());
                            startActivity(intent1);
                        }
                    }
                });
                }
            } else {
                PhotoLoader.loadDefault(picView);
            }

            // A photo change reports back through the callback registered in onCreate, which
            // reloads the header.
            picView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HeadShotHelper.getInstance().changeHeadShot();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void setUserDataVisibility(int visibility) {
        // Tourists see the guest block instead of user data. For everyone else the guest block is
        // INVISIBLE, so it still keeps its space.
        if (account.getRole().equals("tourist")) {
            topBg.setVisibility(visibility);
            picView.setVisibility(View.GONE);
            guestLayout.setVisibility(visibility);
            userDataLayout.setVisibility(View.GONE);
        } else {
            topBg.setVisibility(visibility);
            picView.setVisibility(visibility);
            guestLayout.setVisibility(View.INVISIBLE);
            userDataLayout.setVisibility(visibility);
        }
    }

    private void updateHeadShot() {
        if (account.getRole().equals("par")) {
            String idno = account.getStudentIdno();
            StudentRepository repo = StudentRepository.getInstance(this);
            StudentInfo student = repo.findByIdno(idno);
            // The student may be missing from the repository, so the photo is loaded only when one
            // is found.
            if (student != null){
                PhotoLoader.loadPic(picView, null, student.getPic());
            }
        } else {
            PhotoLoader.loadDefault(picView);
        }
    }

    @Override
    public FrameLayout getContainer() {
        return container;
    }

    @Override
    public void selectTab(final int id) {
        super.selectTab(id);
        JSONObject tabJson = (JSONObject) tabList.get(id);
        String tag = tabJson.optString("tag");

        final FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment current = fm.findFragmentById(R.id.container);

        // Defaults applied before each tab's own settings: the top bar is shown, the setting panel
        // is hidden and the spacer is hidden.
        modelTopLayout.setVisibility(View.VISIBLE);
        settingLayout.setVisibility(View.GONE);
        spaceView.setVisibility(View.GONE);

        ConstraintLayout.LayoutParams param = (ConstraintLayout.LayoutParams) container.getLayoutParams();
        // Only the apps and cards tabs keep the container's current top margin. Every other tab
        // sets it to zero.
        if(!"apps".equals(tag) && !"cards".equals(tag)) {
            param.topMargin = 0;
        }

        switch (tag){
            case "apps":
                bgLayout.setBackgroundColor(Color.TRANSPARENT);
                spaceView.setVisibility(View.VISIBLE);
                updateEduPoint();
                break;
            case "cards":
                bgLayout.setBackgroundColor(Color.TRANSPARENT);
                spaceView.setVisibility(View.VISIBLE);
                break;
            case "setting":
                settingLayout.setVisibility(View.VISIBLE);
                spaceView.setVisibility(View.VISIBLE);
                // The setting tab hides the top bar and the user header while keeping their space,
                // so the layout does not shift.
                modelTopLayout.setVisibility(View.INVISIBLE);
                picView.setVisibility(View.INVISIBLE);
                userDataLayout.setVisibility(View.INVISIBLE);
                guestLayout.setVisibility(View.INVISIBLE);

                initSettingInfo();
                bgLayout.setBackgroundColor(Color.TRANSPARENT);
                container.setVisibility(View.VISIBLE);
                Bundle bundle = new Bundle();
                bundle.putString("versionTitle", versionTitle);
                bundle.putString("versionContent", versionContent);
                AppLog.d(simpleClassName, "Bundle = " + bundle);
                fm.setFragmentResult("result", bundle);
                // The fragment is added when the container is empty and replaced otherwise, so
                // fragments never stack in the container.
                if (current == null) {
                    ft.add(R.id.container, settingFragment);
                    ft.commit();
                } else {
                    ft.replace(R.id.container, settingFragment);
                    ft.commit();
                }
                break;
        }
    }

    protected void showRoleDialog() {
        // The list is rebuilt from the repository every time the dialog opens. The adapter reads
        // this same field, so its rows always match the latest build.
        roleList = new ArrayList<>();
        String ca = account.getCaIndex();
        List<RoleInfo> roleInfos = RoleRepository.getInstance(this).getAll();
        for (RoleInfo ri : roleInfos) {
            JSONObject json = new JSONObject();
            try {
                json.put("idno", account.getIdno());
                json.put("posid", ri.getPosId());
                json.put("posname", ri.getPosName());
                json.put("ca_index", ri.getCaIndex());
                json.put("name", ri.getName());
                json.put("schno", ri.getSchNo());
                json.put("schname", ri.getSchName());
                json.put("seyear", ri.getSeYear());
                json.put("sesem", ri.getSeSem());
                json.put("school_type", ri.getSchoolType());
                json.put("role", ri.getRole());
                json.put("stdname", ri.getStdName());
                // loginChk is true only for the role whose ca_index matches the account's current
                // one.
                json.put("loginChk", ca.equals(ri.getCaIndex()));
                json.put("isHeader", false);
                json.put("type", "role");
                json.put("stdid", ri.getStdId());
                json.put("stdclsname", ri.getStdClsName());
                json.put("stdseatno", ri.getStdSeatNo());
                json.put("domain", ri.getDomain());
                json.put("domain_prefix", ri.getDomainPrefix());
                json.put("pic", ri.getPic());
                json.put("pro_classname", ri.getProClassName());
                json.put("pro_classid", ri.getProClassId());
                json.put("userid", ri.getUserId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            roleList.add(json);      //資料插入
            // The current role is found by comparing ca_index. If no role matches,
            // selectedRoleIndex keeps whatever value it already had.
            if(ca.equals(ri.getCaIndex())){
                selectedRoleIndex = roleList.size() - 1;
            }
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView;
        dialogView = inflater.inflate(R.layout.dialog_role_manager_v1, null);
        roleDialog = new AlertDialog.Builder(this)
                .create();

        roleDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Adds 50dp of space above and below the dialog content.
        final int paddingY = (int) ViewUtils.dpToPx(50, this);
        roleDialog.setView(dialogView, 0, paddingY,0,paddingY);
        // The window size is set after show(), because the dialog window only takes layout
        // settings reliably once it is showing.
        roleDialog.show();
        // The dialog is 85% of the screen width. For example, 1080px becomes 918px.
        roleDialog.getWindow().setLayout((int)(globalConfig.getScreenWidth() * 0.85), LinearLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout layout = dialogView.findViewById(R.id.layout);
        final RecyclerView recyclerView = dialogView.findViewById(R.id.recyclerView);
        AlleTextView cancelBtn = dialogView.findViewById(R.id.cancelBtn);
        AlleTextView confirmBtn = dialogView.findViewById(R.id.confirmBtn);

        viewStyler
                .reset()
                .background("#eceff4")
                .radius(marginDouble)
                .applyTo(layout);

        final RoleAdapter roleAdapter = new RoleAdapter(HomepageActivityV1.this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(roleAdapter);

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                roleDialog.dismiss();
            }
        });

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This reads the row at selectedRoleIndex. That index is set when the dialog
                // opens, if a role matches the current ca_index, or later by a row tap.
                if (selectedRoleIndex < 0 || selectedRoleIndex >= roleList.size()) {
                    return;
                }
                JSONObject r_json = (JSONObject) roleList.get(selectedRoleIndex);
                switchRole(r_json);
                roleDialog.dismiss();
            }
        });
    }

    public class RoleAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;

        public RoleAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getItemCount() {
            return roleList.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = inflater.inflate(R.layout.activity_role_manager_item_v1, parent, false);
            return new RoleViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder_, int position) {
            JSONObject r_json = (JSONObject) roleList.get(position);
            RoleViewHolder holder = (RoleViewHolder) holder_;
            try {
                //取值
                String role_ = "";
                if(r_json.has("role")) {
                    role_ = r_json.optString("role");
                }
                String schName = "";
                if (r_json.has("schname")) {
                    schName = r_json.optString("schname");
                }
                String prefix = r_json.optString("domain_prefix");

                String domain = r_json.optString("domain");

                if (r_json.has("loginChk")) {
                    r_json.getBoolean("loginChk");
                }

                ViewGroup.MarginLayoutParams params = (RecyclerView.LayoutParams) holder.layout.getLayoutParams();
                // Only the first row has no top gap, so the list starts flush with the top.
                if(position == 0) {
                    params.topMargin = 0;
                } else {
                   params.topMargin = Math.round(ViewUtils.dpToPx(marginDouble, HomepageActivityV1.this));
                }

                if (position == selectedRoleIndex) {
                    holder.layout.setSelected(true);
                    viewStyler.reset()
                            .radius(50)
                            .stroke(3, "#408ddd")
                            .selectedStroke(3, "#408ddd")
                            .padding(marginDouble, marginDouble, marginDouble, marginDouble)
                            .applyTo(holder.layout);
                } else {
                    holder.layout.setSelected(false);
                    viewStyler.reset()
                            .background("#ffffff")
                            .radius(50)
                            .padding(marginDouble, marginDouble, marginDouble, marginDouble)
                            .applyTo(holder.layout);
                }


                // The name shown in every row comes from the logged-in account, not from the row's
                // own data.
                holder.nameText.setText(account.getName());

                if (prefix.length() > 0) {
                    // A non-empty domain prefix goes in front of the school name. For example,
                    // prefix "A" and school "S" give "(A) S".
                    schName = String.format("(%s) %s", prefix, schName);
                }
                holder.schText.setText(schName);

                String roleColor = "#f28e1a";
                String roleText = "";
                holder.roleText.setVisibility(View.VISIBLE);

                String clsTxt = "";
                if (role_.equals("par")) {
                    String stdname = "";
                    String stduserid = "";
                    if (r_json.has("stdname")) {
                        stdname = r_json.optString("stdname");
                    }
                    if(r_json.has("stdid")) {
                        stduserid = r_json.optString("stdid");
                    }

                    String schno = r_json.optString("schno");
                    String seatno = r_json.optString("stdseatno");
                    String cls = r_json.optString("stdclsname");

                    // A parent row shows the child's class, seat number and name, such as "C 12號
                    // N".
                    clsTxt = String.format("%s %s號 %s", cls, seatno, stdname);

                    holder.clsText.setText(clsTxt);
                    roleText = "家長";

                    Integer stdid = null;
                    try {
                        stdid = Integer.parseInt(stduserid);
                    } catch (NumberFormatException e) {
                    }
                    PhotoLoader.loadStudentPic(holder.picView, domain, schno, stdid);
                } else if (role_.equals("std")) {
                    String cls = r_json.optString("stdclsname");
                    String seatno = r_json.optString("stdseatno");
                    String schno = r_json.optString("schno");

                    // If userid is missing or not a number, it stays null and that value is what
                    // the photo loader receives.
                    Integer userid = null;
                    try {
                        userid = Integer.parseInt(r_json.optString("userid"));
                    } catch (NumberFormatException e) {
                    }

                    clsTxt = String.format("%s %s號", cls,seatno);
                    holder.clsText.setText(clsTxt);
                    roleColor = "#35a747";
                    roleText = "學生";

                    PhotoLoader.loadStudentPic(holder.picView, domain, schno, userid);
                } else if (role_.equals("sol")) {
                    holder.roleText.setVisibility(View.GONE);
                    String schno = r_json.optString("schno");

                    String clsText = "";
                    if (r_json.has("posname")) {
                        clsText = r_json.optString("posname");
                    }

                    Integer userid = null;
                    try {
                        userid = Integer.parseInt(r_json.optString("userid"));
                    } catch (NumberFormatException e) {
                    }

                    holder.clsText.setText(clsText);
                    PhotoLoader.loadStaffPic(holder.picView, domain, schno, userid);
                } else {
                    // Only "sch" gets a teacher badge. Any other role not handled above shows no
                    // badge.
                    if (role_.equals("sch")) {
                        roleColor = "#0a7fbe";
                        roleText = "教師";
                    } else {
                        holder.roleText.setVisibility(View.GONE);
                    }

                    String schno = r_json.optString("schno");
                    String posname = "";
                    if (r_json.has("posname")) {
                        posname = r_json.optString("posname");
                    }
                    String subname = r_json.optString("pro_classname");
                    String subid = r_json.optString("pro_classid");

                    // A stored subject name is appended in parentheses. Failing that, the subject
                    // id is looked up, and the raw id is used if the lookup finds no name. For
                    // example, posname "P" with subject "M" gives "P(M)".
                    if (!StringUtil.isBlank(subname)) {
                        posname = String.format("%s(%s)", posname, subname);
                    } else if(!StringUtil.isBlank(subid)) {
                        ClassNameLookup lookup = ClassNameLookup.getInstance();
                        subname = lookup.getName(subid);
                        if (StringUtil.isBlank(subname)) {
                            subname = subid;
                        }
                        posname = String.format("%s(%s)", posname, subname);
                    }

                    Integer userid = null;
                    try {
                        userid = Integer.parseInt(r_json.optString("userid"));
                    } catch (NumberFormatException e) {
                    }

                    holder.clsText.setText(posname);
                    PhotoLoader.loadTeacherPic(holder.picView, domain, schno, userid);
                }
                // The badge text and its stroke share one color, so each role's label and outline
                // always match.
                holder.roleText.setText(roleText);
                holder.roleText.setTextColor(Color.parseColor(roleColor));
                viewStyler.reset()
                        .radius(marginQuarter)
                        .stroke(1, roleColor)
                        .selectedStroke(1, roleColor)
                        .padding(1, 1, marginHalf, marginHalf)
                        .applyTo(holder.roleText);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        class RoleViewHolder extends RecyclerView.ViewHolder {
            RelativeLayout layout;
            RoundedImageView picView;
            AlleTextView nameText, schText, clsText, roleText;

            RoleViewHolder(View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                nameText = itemView.findViewById(R.id.nameText);
                roleText = itemView.findViewById(R.id.roleText);
                clsText = itemView.findViewById(R.id.clsText);
                schText = itemView.findViewById(R.id.schText);
                picView = itemView.findViewById(R.id.picView);

                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //用戶發生點擊時觸發
                        selectedRoleIndex = getBindingAdapterPosition();
                        // Every row is rebound so the previously highlighted row loses its stroke.
                        notifyDataSetChanged();
                    }
                });
            }
        }
    }

    private void initViewStyles() {
        viewStyler
                .reset()
                .radius(marginHalf)
                .stroke(1, "#ffffff")
                .selectedStroke(1, "#ffffff")
                .padding(0, 0, marginHalf, marginHalf)
                .applyTo(roleNameText);

        //訊息數量紅點
        ViewStyler.of(this)
                .background("#C44848")
                .padding(8, 8, 12, 12)
                .corners(16,16,16,0)
                .applyTo(msgLayout);

        ViewStyler.of(this)
                .radius(24)
                .background("#FFFFFF")
                .spacing(2)
                .applyTo(msgCountText);
    }

    private void updateEduPoint(){
        // The points bar stays visible unless the module value is exactly "0", and feature flag 3
        // must also be on. A missing value counts as enabled.
        if (!"0".equals(ModuleManager.getInstance().getValue("app-edu-point")) && FeatureFlags.isEnabled(3)) {
            eduPointLayout.setVisibility(View.VISIBLE);
            // The total arrives in onApiResult under "select_bonus".
            selectBonus("this_month");
        } else {
            eduPointLayout.setVisibility(View.GONE);
        }
    }

    private void initViews(){
        //top
        modelTopLayout = findViewById(R.id.modeltopLayout);
        drawerLayout = findViewById(R.id.drawer_layout);
        bgLayout = findViewById(R.id.bg);
        container = findViewById(R.id.container);
        spaceView = findViewById(R.id.spaceView);

        //user data
        topBg = findViewById(R.id.topBg);
        picView = findViewById(R.id.picView);
        userDataLayout = findViewById(R.id.userdataLayout);
        guestLayout = findViewById(R.id.guestLayout);
        nameText = findViewById(R.id.nameText);
        roleNameText = findViewById(R.id.roleText);
        dayText = findViewById(R.id.dayText);
        posNameText = findViewById(R.id.posenameText);
        gotoRegisterText = findViewById(R.id.gotoRegister);

        //edu point
        eduPointLayout = findViewById(R.id.edu_point_sum_point_layout);
        eduPointText = findViewById(R.id.tv_edu_point_all_point);

        //bg
        bgPic = findViewById(R.id.bgPic);
        informationLayout = findViewById(R.id.informationLayout);

        //setting
        settingLayout = findViewById(R.id.settingLayout);
        versionText = findViewById(R.id.versionText);
        consumerText = findViewById(R.id.consumerText);
        consumerPhoneText = findViewById(R.id.consumerPhoneText);
        consumerMailText = findViewById(R.id.consumerMailText);

        //AI assistant
        final View spaceView2 = findViewById(R.id.spaceView2);
        speechBtn = findViewById(R.id.speechBtn);
        msgLayout = findViewById(R.id.linear_msg);
        msgCountText = findViewById(R.id.tv_msg_count);

        // The account is loaded here because isAiAssistantEnabled reads its role just below.
        account = AccountManager.getInstance(this).getCurrentAccount();
        if (isAiAssistantEnabled()) {
            spaceView2.setVisibility(View.VISIBLE);
            speechBtn.setVisibility(View.VISIBLE);
            speechBtn.setAnimation("XiaoTong-module-in.json");
            speechBtn.loop(true);
            speechBtn.playAnimation();
        } else {
            spaceView2.setVisibility(View.GONE);
            speechBtn.setVisibility(View.GONE);
        }
    }

    private void initSettingInfo(){
        // Customer service contact details are filled only for this package name.
        if(getPackageName().equals("tw.com.ischool.ntpc")){
            consumerText.setText("週一至週五 08:30-12:00 13:30-17:30");
            consumerPhoneText.setText("(02)55501234 分機100");
            consumerMailText.setText("support@app.example");
        }

        // When no version title is set, the app's version name is shown instead.
        versionText.setText("目前版本 " + (StringUtil.isBlank(versionTitle) ? globalConfig.getVersionName() : versionTitle) + "\n" +
                "為提供順暢的使用體驗，敬請使用Android7以上版本");
        // The listener is set again each time the setting tab opens, replacing the previous one.
        consumerMailText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                clipboard.setText(consumerMailText.getText());
                Toast.makeText(HomepageActivityV1.this, "客服Email已複製到剪貼簿", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void initListeners(){
        gotoRegisterText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (GlobalConfig.getInstance().isFastClick()) {
                    return;
                }

                Intent intent = new Intent(HomepageActivityV1.this, AccountLoginActivity.class);
                intent.putExtra("from_homepage", true);
                startActivity(intent);
            }
        });

        speechBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (globalConfig.isFastClick()) {
                    return;
                }

                Intent intent = new Intent(HomepageActivityV1.this, AIChatActivity.class);
                intent.putExtra("chatOpenType", "ai");
                startActivity(intent);
            }
        });

        msgLayout.setOnClickListener((v) -> onMessageClick(v));
    }

    @Override
    public void onMenuAction(String key, JSONObject tag, int pos) {
        switch (key) {
            case "logout":
                new AlertDialog.Builder(this)
                        .setTitle(R.string.notice)
                        .setMessage("確認登出?")
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                logout(true);
                            }
                        })
                        .setNeutralButton(R.string.cancel, null)
                        .show();
                break;
            case "tab":
                // The tab bar highlight and the shown content are both updated, so they stay in
                // step.
                tabFragment.setSelectedTab(pos);
                selectTab(pos);
                break;
            case "prog":
                appsFragment.openProgram(tag, programExtra);
                break;
            case "guide":
                startActivity(new Intent(HomepageActivityV1.this, GuideActivity.class));
                break;
            case "setting":
                //版本資訊
                Intent intent1 = new Intent(this, SettingActivity.class);
                intent1.putExtra("versionTitle", versionTitle);
                intent1.putExtra("versionContent", versionContent);
                startActivity(intent1);

                break;
            case "about":
                android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(this);
                // Both fields fall back when blank: the title to the app version name, the message
                // to a "no info" text.
                dialog.setTitle(StringUtil.isBlank(versionTitle) ? globalConfig.getVersionName() : versionTitle);
                dialog.setMessage(StringUtil.isBlank(versionContent) ? "尚無此版本資訊" : versionContent);
                dialog.setPositiveButton("確定", null);
                dialog.create().show();

                break;
            case "switch_role":
                showRoleDialog();
                break;
        }

        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    @Override
    public void onApiResult(String method, String tag, JSONObject root, JSONArray results) throws JSONException {
        super.onApiResult(method, tag, root, results);
        switch (method) {
            case "select_bonus":
                // A missing bonus_total shows as 0.
                int all_bonus = root.optInt("bonus_total");
                eduPointText.setText(String.valueOf(all_bonus));
        }

    }

    @Override
    public void onObjectResult(JSONObject json, final String TAG) {
        super.onObjectResult(json, TAG);
    }

    @Override
    public void onApiError(String method_, String tag, JSONObject root) {
        super.onApiError(method_, tag, root);
    }

    @Override
    public void onArrayResult(JSONArray results, String method, JSONObject root) {
        super.onArrayResult(results, method, root);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        // The system font scale is read before anything changes it, so onPause and onDestroy can
        // put it back. Forcing appFontScale before super.onCreate means every view inflated
        // afterwards uses the fixed scale instead of the user's system setting.
        originalFontScale = getResources().getConfiguration().fontScale;

        setFontScale(appFontScale);

        super.onCreate(savedInstanceState);

        instance = this;

        setContentView(R.layout.homepage_main_v1);

        account = AccountManager.getInstance(this).getCurrentAccount();

        viewStyler = ViewStyler.of(this);
        marginQuarter = viewStyler.getDimen(R.dimen.margin_quarter);
        marginHalf = viewStyler.getDimen(R.dimen.margin_half);
        margin = viewStyler.getDimen(R.dimen.margin);
        marginPlusHalf = viewStyler.getDimen(R.dimen.margin_plus_half);
        marginDouble = viewStyler.getDimen(R.dimen.margin_double);

        initViews();

        appsFragment = HomepageAppsFragmentV1.newInstance();
        cardsFragment = HomepageCardsFragmentV1.newInstance();
        channelFragment = AppChannelFragment.newInstance();
        schoolSearchFragment = SchoolSearchFragment.newInstance();
        statFragment = StatFragment.newInstance();
        bigDataFragment = BigDataFragment.newInstance();
        settingFragment = HomepageSettingFragmentV1.newInstance();

        initViewStyles();
        initListeners();

        // The side drawer cannot be opened by a swipe.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        informationLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Measuring with zero specs gives the top bar its unconstrained height, because at
                // this point it may not have a final size yet.
                modelTopLayout.measure(0, 0);
                // The background spans the top bar plus one and a half times the information
                // block. For example, 168 + 200 * 1.5 = 468px.
                int bgHeight = (int) (modelTopLayout.getMeasuredHeight() + informationLayout.getHeight() * 1.5);

                // This listener stays registered and runs on every layout pass. Comparing first
                // means the height is only written when it actually changes.
                if (bgPic.getLayoutParams().height != bgHeight){
                    bgPic.getLayoutParams().height = bgHeight;
                    AppLog.d(simpleClassName, "bgPic_height = " + bgPic.getLayoutParams().height);
                }
            }
        });

        // A successful head shot change reloads the header photo. A failure leaves the header as
        // it was.
        HeadShotHelper.getInstance().register(this, new HeadShotHelper.HeadShotCallback() {
            @Override
            public void onCompletion(boolean isSuccess) {
                AppLog.d(simpleClassName, "HeadShotChangeManagerCallback.onCompletion.isSuccess = " + isSuccess);
                if(isSuccess){
                    updateHeadShot();
                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Restores the system font scale that was read in onCreate.
        setFontScale(originalFontScale);
    }

    /**
     * 調整字體大小
     */
    private void setFontScale(float fontScale){
        Configuration configuration = getResources().getConfiguration();
        configuration.fontScale = fontScale;
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Scaled density is font scale times screen density. For example, density 2.0 with scale
        // 1.0 gives 2.0, so a 14sp text is 28px; at a system scale of 1.3 the same text would be
        // 36.4px.
        metrics.scaledDensity = configuration.fontScale * metrics.density;
        getBaseContext().getResources().updateConfiguration(configuration, metrics);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    protected TabFragment createTabFragment(String[] stringArray, int initColor, int unselColor) {
        return TabFragment.newInstance(stringArray, initColor, unselColor, 4);
    }

    @Override
    protected MenuList createMenuList(Context context, GlobalConfig u) {
        return new MenuList(context, u);
    }

    @Override
    protected void onPause() {
        super.onPause();

        setFontScale(originalFontScale);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onPause restores the system scale, so it is forced again here each time the screen
        // returns.
        setFontScale(appFontScale);

        // The header photo is reloaded on every resume so it reflects changes made on other
        // screens.
        updateHeadShot();
        if (isAiAssistantEnabled()) {
            boolean isVersionUpdated = false;
            // Voice and Taiwanese types are ignored. Unread messages are fetched only when another
            // type has a non-blank version.
            for (AiVoiceType type : AiVoiceType.getAll()) {
                if (type == AiVoiceType.VOICE || type == AiVoiceType.TAIWANESE) {
                    continue;
                }
                if (!StringUtil.isBlank(AIChatUtils.getVersion(this, type))) {
                    isVersionUpdated = true;
                }
            }
            if (isVersionUpdated) {
                getNotification();
            }
        }
    }

    private void getNotification() {
        JSONObject jsonObject = new JSONObject();
        String actionModule = AIChatUtils.getActionModule(this);
        try {
            jsonObject.put("method", "getByAction");
            jsonObject.put("action_module", actionModule);
            // Only messages with is_read "0" are requested, filtered by the account's role.
            jsonObject.put("is_read", "0");
            jsonObject.put("sms_revrole", account.getRole());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiRequest request = new ApiRequest(globalConfig.getApiDomain(), "web-msg_hub/service/oauth_data/appmessage/select");
        request.setParams(jsonObject)
                .setToken(globalConfig.getToken())
                .send("POST", new ApiRequest.ApiCallback() {

                    @Override
                    public void onSuccess(JSONArray result, JSONObject extra) {
                        AppLog.d(logTag, String.format("%s: extra = %s, results = %s", "getNotification", extra, result));
                        int messageSize = result.length();
                        // The received message count is handed to AIChatUtils as the version.
                        AIChatUtils.setVersion(messageSize);
                        // The count is capped for display. For example, 120 messages show as
                        // "99+".
                        msgCountText.setText(messageSize > 99 ? "99+" : String.valueOf(messageSize));
                        // The badge is hidden when there are no messages.
                        msgLayout.setVisibility(messageSize == 0 ? View.GONE : View.VISIBLE);

                    }

                    @Override
                    public void onFailure(String errorMessage) {
                        AlertDialogBuilder.with(HomepageActivityV1.this)
                                .title(getString(R.string.error))
                                .message(errorMessage)
                                .positiveButton(getString(R.string.confirm), null)
                                .show();
                    }
                });
    }

    private void selectBonus(String method) {
        try {
            JSONObject root = new JSONObject();
            root.put("method", method);
            new ApiRequest2(this).request("select_bonus", globalConfig.getApiDomain(), "web-edu-point/service/oauth_data/bonus/select", root, globalConfig.getToken(), 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
