/*
 * Android home screen that builds a tabbed homepage on top of BaseHomepageActivity. onCreate fixes
 * the font scale, binds the views and creates the tab fragments, and selectTab then reshapes the
 * header, background and container for the chosen tab. The signed-in user's name, role and photo
 * appear in two header variants. The upload button offers either a camera screen or the system
 * photo picker; picked files go to saveStdImage or saveTeaImage, whose results return through
 * onApiResponse or onUploadError to dismiss the shared progress dialog and reload the photos.
 * Results of role switching, module selection and camera capture come back through
 * onActivityResult, keyed by the request-code fields.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;

import feature.FeatureFlags;

import util.DateUtil;

import listener.ClickListenerProvider;

import files.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import permission.PermissionUtil;
import photo.PhotoLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import service.CustomerServiceDialog;

import callback.ApiCallback2;

import request.ApiRequest2;
import network.FileUploadRequest;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.account.QrcodeCheckActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.base_homepage.BaseHomepageActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.appchannel.AppChannelFragment;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.guide.GuideActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.schoolsearch.SchoolSearchFragment;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.setting.SettingActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.statistic.BigDataFragment;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.statistic.StatFragment;
import tw.com.gartavan.app.scss12.schapp.models.ai_robot.AIChatActivity;
import tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt.StdCameraActivity;
import tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt.StdInfoActivity;
import tw.com.gartavan.app.scss12.schapp.pub.MenuList;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.pub.TabFragment;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.ActionHandler;
import app.core.AppLog;
import app.core.GlobalConfig;

import data.StudentRepository;

import model.StudentInfo;

import app.util.AlertDialogBuilder;
import app.util.PageManager;
import app.util.ViewStyler;

/**
 * The tags given to requests made here ('tea_pic_upload', 'std_pic_upload', 'getUpdateTime') are
 * the cases matched in onApiResponse and onUploadError, so a renamed tag must be changed in both
 * places.
 */
public class HomepageActivityV2 extends BaseHomepageActivity implements ActionHandler, ApiCallback2, PageManager.PageManagerListener,
        ClickListenerProvider {
    private final String jClassName = this.getClass().getName();
    /**
     * Keeps the text after the last dot, so "a.b.HomepageActivityV2" gives "HomepageActivityV2";
     * with no dot, lastIndexOf returns -1 and substring(0) keeps the whole name.
     */
    private final String logTag = jClassName.substring(jClassName.lastIndexOf(".") + 1);
    /**
     * [選單 View] 版本資訊、設定
     */
    private LinearLayout settingLayout;
    private AlleTextView versionText;
    /**
     * requestUpdateTime resets this to a label prefix on every resume and onApiResponse appends
     * the formatted time; updateVersionText adds it to the version line only when it is not blank.
     */
    private String versionNote = "";
    /**
     * Created once in onCreate and added to, or swapped into, the container each time the setting
     * tab is selected.
     */
    private HomepageSettingFragmentV2 settingFragment;
    /**
     * [主選單 View]
     */
    private ConstraintLayout informationLayout;
    /**
     * Header variant 1 is shown on the apps tab; variant 2 (the fields from userdataLayout2 on) is
     * shown on eduannpush and kept invisible on setting.
     */
    private ConstraintLayout userdataLayout1;
    private LinearLayout accountLayout1;
    private AlleTextView nameText1;
    private AlleTextView roleText1;
    private AlleTextView posNameText1;
    private RoundedImageView picView1;
    private ImageView uploadPhotoBtn;
    private LinearLayout userdataLayout2;
    private AlleTextView nameText2;
    private AlleTextView roleText2;
    private AlleTextView posNameText2;
    private RoundedImageView picView2;
    private ImageView bgPic;
    NestedScrollView scrollView;
    LinearLayout contentLayout;
    private View modelTopLayout;
    PageManager pageManager;
    private ViewStyler styleBuilder;
    private float quarterMargin;
    private float halfMargin;
    private float margin;
    private float plusHalfMargin;
    private float doubleMargin;
    /**
     * Shared by both upload methods: each upload replaces it with a new non-cancelable dialog, and
     * the response and error callbacks dismiss whichever one is current.
     */
    private ProgressDialog progressDialog;
    private FileUtils imageFileHelper;
    /**
     * Assigned in registerPhotoPicker during onCreate, because registerForActivityResult has to be
     * called before the activity is started.
     */
    private androidx.activity.result.ActivityResultLauncher photoPickerLauncher;
    /**
     * The three request codes select the onActivityResult branches, so they must stay distinct
     * from one another.
     */
    private int rolePickRequest = 111;
    /**
     * Starts at -1 and is the fallback when a role result lacks "selectPosition"; in that case
     * get(-1) throws, the catch in onActivityResult absorbs it, and no role switch happens.
     */
    private int selectedRolePosition = -1;
    /**
     * Captured in onCreate before the override and written back on pause and destroy, so the
     * changed base-context configuration is put back when the activity leaves the foreground.
     */
    private float originalFontScale;
    private float defaultFontScale = 1f; // 你想固定的字體大小倍率
    private int selectModuleRequest = 222;
    private int refreshRequest = 555;
    /**
     * Stays null until the apps tab is first selected; the null check in registerFragmentCallbacks
     * ensures these callbacks are registered only once.
     */
    FragmentManager.FragmentLifecycleCallbacks fragmentLifecycleCallbacks = null;
    /**
     * On each resume of HomepageAppsFragmentV2, finds its NestedScrollView and RecyclerView by
     * fixed child positions inside containerLayout and attaches a layout listener. Once the
     * scrollable content is taller than the visible area, the listener switches the container to
     * WRAP_CONTENT and then removes itself.
     */
    private void registerFragmentCallbacks() {
        if (fragmentLifecycleCallbacks == null) {
            // The log line is written just before registration, on the only call that actually
            // registers.
            AppLog.log(logTag, "fragmentLifecycleCallbacks_has_regist");
            fragmentLifecycleCallbacks = new FragmentManager.FragmentLifecycleCallbacks() {
                // These hold the views found on the latest resume, so the single listener instance
                // always reads the current ones.
                RecyclerView recycler;
                NestedScrollView nestedScroll;
                View.OnLayoutChangeListener onLayoutChangeListener1 = null;
                @Override
                public void onFragmentResumed(FragmentManager fm, Fragment f) {
                    super.onFragmentResumed(fm, f);
                    if (f instanceof HomepageAppsFragmentV2) {
                        // 取得首頁的 NestedScrollView 與其中的 RecyclerView
                        ViewGroup container = (ViewGroup) containerLayout.getChildAt(0);
                        container = (ViewGroup)  container.getChildAt(1);
                        View homeContain = ((ViewGroup) ((ViewGroup) container.getChildAt(0)).getChildAt(1)).getChildAt(0);
                        // If either view is not of the expected type, no listener is attached and
                        // the container keeps its current height.
                        if (container instanceof NestedScrollView && homeContain instanceof RecyclerView) {
                            nestedScroll = ((NestedScrollView) container);
                            recycler = (RecyclerView) homeContain;
                            // The listener is created once per callbacks object and reused on
                            // every later resume.
                            if (onLayoutChangeListener1 == null) {
                                onLayoutChangeListener1 = new View.OnLayoutChangeListener() {
                                    @Override
                                    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
                                        // Compares the visible height with the full content
                                        // height. For example, a height of 800 and a range of 1200
                                        // overflow, so the container becomes WRAP_CONTENT; a range
                                        // of 600 changes nothing, and the listener waits for the
                                        // next layout pass.
                                        int contentH = nestedScroll.getHeight();
                                        int recyclerH = nestedScroll.computeVerticalScrollRange();
                                        if (recyclerH > contentH) {
                                            // 有超出 → 開啟滑動
                                            ConstraintLayout.LayoutParams params =
                                                    (ConstraintLayout.LayoutParams) containerLayout.getLayoutParams();
                                            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                                            containerLayout.setLayoutParams(params);
                                            // Self-removal limits the switch to once per
                                            // attachment; the next resume adds the listener again.
                                            recycler.removeOnLayoutChangeListener(this);
                                        }
                                    }
                                };
                            }
                            // Removing before adding keeps repeated resumes from stacking
                            // duplicate copies of the same listener on the RecyclerView.
                            recycler.removeOnLayoutChangeListener(onLayoutChangeListener1);
                            recycler.addOnLayoutChangeListener(onLayoutChangeListener1);
                        }
                    }
                }
            };
            // The true argument also delivers callbacks for nested child fragments.
            getSupportFragmentManager().registerFragmentLifecycleCallbacks(fragmentLifecycleCallbacks, true);
        }
    }

    /**
     * Intent extras carry string lists, not JSONObject, so each module is serialized with
     * toString. The pick returns under selectModuleRequest, where onActivityResult parses it back.
     * The cast relies on appsFragment being the HomepageAppsFragmentV2 created in onCreate.
     */
    private void openSelectModule(View v) {
        Intent intent = new Intent();
        intent.setClass(this, SelectModuleActivityV2.class);
        List<JSONObject> allList = ((HomepageAppsFragmentV2) appsFragment).getModuleList();
        ArrayList<String> modules = new ArrayList<>();
        for (JSONObject json: allList) modules.add(json.toString());
        intent.putStringArrayListExtra("module_list", modules);
        startActivityForResult(intent, selectModuleRequest);
    }

    /**
     * Used as an OnTouchListener body in selectTab; returning true stops the scroll view from
     * handling the touch itself.
     */
    private static boolean consumeTouch(View v, MotionEvent event) {
        return true; // true 代表吃掉事件，外層不滑動
    }

    /**
     * The counterpart used on the apps tab; returning false lets the scroll view process the touch
     * normally.
     */
    private static boolean ignoreTouch(View v, MotionEvent event) {
        return false; // false 代表讓 event 繼續向下傳遞
    }

    /**
     * Click handler of the switch-role icon in the navigation bar; tapping it does nothing.
     */
    private static void noOp(View v) {
    }

    private void openQrcodeCheck(View view) {
        // The QR check screen opens only when PermissionUtil.checkCameraPermission returns true;
        // otherwise the tap has no further effect here.
        if (PermissionUtil.checkCameraPermission(this)) {
            Intent intent = new Intent(this, QrcodeCheckActivity.class);
            startActivity(intent);
        }
    }

    private void openQrScanner(View view) {
        // Wired to the earphone icon in the navigation bar; it shows the customer service dialog.
        new CustomerServiceDialog().showCustomerService(this);
    }

    private void openAiChat(View view) {
        Intent intent = new Intent(this, AIChatActivity.class);
        startActivity(intent);
    }

    /**
     * Resolves the picker URI to a file path through FileUtils.getPath, checks that the file
     * exists, then uploads according to the role: "par" for the selected child, "std" for the
     * student found by idno, "sch" as a teacher. Any other role, or a missing student record, ends
     * without an upload or message.
     */
    private void handlePickedImage(Uri uri) {
        // The picker delivers null when the user backs out without choosing an image.
        if (uri != null) {
            AppLog.log("PhotoPicker", "Selected URI: " + uri);
            String path = FileUtils.getPath(this, uri);
            File imgFile = new File(path);
            if (imgFile.exists()) {
                String path2 = imgFile.getAbsolutePath();
                switch (userInfo.getRoleType()) {
                    case "par":
                        StudentInfo child = StudentRepository.getInstance(this).getChild(userInfo.getChildId());
                        if (child == null) break;
                        String stdid = String.valueOf(child.getStudentId());
                        saveStdImage(path2, stdid);
                        break;
                    case "std":
                        // Cases in a Java switch share one scope, so this case reuses the child
                        // and stdid variables declared under "par" instead of declaring them
                        // again.
                        child = StudentRepository.getInstance(this).getByIdno(userInfo.getIdno());
                        if (child == null) break;
                        stdid = String.valueOf(child.getStudentId());
                        saveStdImage(path2, stdid);
                        break;
                    case "sch":
                        String teaid = userInfo.getTeacherId();
                        saveTeaImage(path2, teaid);
                        break;
                }
            } else {
                // Shown when the resolved path does not exist on disk.
                new AlertDialog.Builder(this)
                        .setTitle("錯誤")
                        .setMessage("找不到檔案")
                        .setPositiveButton(R.string.confirm, null)
                        .show();
            }
        } else {
            AppLog.log("PhotoPicker", "No media selected");
        }
    }

    /**
     * Opens StdInfoActivity only when the module map contains the "stdbasicmgt_direct" key;
     * otherwise tapping the photo does nothing.
     */
    private void openStudentInfoFromPic(StudentInfo stdinfo, String classname, View v) {
        if (GlobalConfig.getInstance().getModuleMap().containsKey("stdbasicmgt_direct")) {
            Intent intent = new Intent(this, StdInfoActivity.class);
            intent.putExtra("idno", stdinfo.getIdno());
            intent.putExtra("classname", classname);
            intent.putExtra("no", stdinfo.getNo());
            intent.putExtra("name", stdinfo.getName());
            startActivity(intent);
        }
    }

    /**
     * Forwards a tap on the position text to picView1, so both views act the same.
     */
    private void triggerPicClick(View v) {
        picView1.performClick();
    }

    /**
     * Same body as openStudentInfoFromPic; this one is bound to the whole second header layout.
     */
    private void openStudentInfoFromName(StudentInfo stdinfo, String classname, View v) {
        if (GlobalConfig.getInstance().getModuleMap().containsKey("stdbasicmgt_direct")) {
            Intent intent = new Intent(this, StdInfoActivity.class);
            intent.putExtra("idno", stdinfo.getIdno());
            intent.putExtra("classname", classname);
            intent.putExtra("no", stdinfo.getNo());
            intent.putExtra("name", stdinfo.getName());
            startActivity(intent);
        }
    }

    /**
     * Called after a successful upload and after a camera result. Parents reload both header
     * photos from the selected child's student id; all other roles reload the user's own photo. A
     * missing child leaves both photos unchanged.
     */
    private void refreshPhotos() {
        if (userInfo.getRoleType().equals("par")) {
            String childId = userInfo.getChildId();
            StudentInfo sq = StudentRepository.getInstance(this).getChild(childId);
            if (sq == null) return;
            PhotoLoader.loadStudentPhoto(picView1, null, sq.getStudentId());
            PhotoLoader.loadStudentPhoto(picView2, null, sq.getStudentId());
        } else {
            PhotoLoader.loadUserPhoto(picView1);
            PhotoLoader.loadUserPhoto(picView2);
        }
    }

    /**
     * Overrides the user's system text size. The current Configuration is given the new fontScale,
     * scaledDensity is recomputed as fontScale × density (density 3.0 at scale 1.0 gives 3.0,
     * whatever the system setting was), and the result is pushed into the base context's
     * resources. Only views inflated after this call pick it up, which is why onCreate applies it
     * before setContentView.
     */
    private void setFontScale(float scale) {
        Configuration configuration = getResources().getConfiguration();
        configuration.fontScale = scale; // 1.0 = 預設大小

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        metrics.scaledDensity = configuration.fontScale * metrics.density;

        getBaseContext().getResources().updateConfiguration(configuration, metrics);
    }

    @Override
    public FrameLayout getContainerLayout() {
        return containerLayout;
    }

    @Override
    public void onApiResponse(String apiTag, String apiExtra, JSONObject response, JSONArray logs) throws JSONException {
        // Base handling runs first; then any response, whatever its tag, dismisses the progress
        // dialog.
        super.onApiResponse(apiTag, apiExtra, response, logs);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        switch (apiTag) {
            case "tea_pic_upload":
                // Refreshes the cached photo for apiExtra under the current role and token before
                // reloading the header images, so the reload can see the new picture.
                new PhotoLoader().updatePhotoCache(userInfo.getRoleType(), userInfo.getAccessToken(), apiExtra);
                Toast.makeText(this, "相片上傳成功", Toast.LENGTH_SHORT).show();
                refreshPhotos();
                break;
            case "std_pic_upload":
                new PhotoLoader().updatePhotoCache(userInfo.getRoleType(), userInfo.getAccessToken(), apiExtra);
                Toast.makeText(this, "相片上傳成功", Toast.LENGTH_SHORT).show();
                refreshPhotos();
                break;
            case "getUpdateTime":
                // Only the first log entry's textContent is used. With no entries, versionNote
                // keeps just the label prefix set in requestUpdateTime.
                if (logs.length() > 0) {
                    String updateTime = logs.getJSONObject(0).optString("textContent");
                    updateTime = DateUtil.format(updateTime,true, "61");
                    // Appended rather than assigned, because requestUpdateTime has just reset the
                    // prefix. The new text appears the next time updateVersionText runs, which
                    // happens on selecting the setting tab.
                    versionNote += updateTime;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onApiHead(JSONObject head, String s) {
        super.onApiHead(head, s);
    }

    /**
     * Request exceptions reported through this callback get no handling in this class.
     */
    @Override
    public void onApiException(String logTag, String exceptionTag) {

    }

    /**
     * Dismisses the dialog left by saveStdImage or saveTeaImage and shows a failure toast that
     * names teacher or student according to the tag.
     */
    @Override
    public void onUploadError(String apiTag, String apiExtra, JSONObject response) {
        super.onUploadError(apiTag, apiExtra, response);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        switch (apiTag) {
            case "tea_pic_upload":
                Toast.makeText(this, "教師大頭照上傳失敗", Toast.LENGTH_SHORT).show();
                break;
            case "std_pic_upload":
                Toast.makeText(this, "學生大頭照上傳失敗", Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

    /**
     * Shows a blocking, non-cancelable dialog, then uploads the file to the student-photo endpoint
     * under the tag "std_pic_upload". The flag values are sent as the strings "true" or "false",
     * and uid is sent as stdid. The outcome arrives in onApiResponse or onUploadError; exceptions
     * thrown while building the request are only printed.
     */
    public void saveStdImage(String imgPath, String uid) {
        AppLog.log(logTag, "saveStdImage");
        JSONObject body;
        try {
            //載入遮罩
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("相片上傳中...");
            progressDialog.show();

            body = new JSONObject();

            //基礎body用參數-------------------------------
            body.put("db", "false");
            body.put("file", "true");
            body.put("scope", "private");
            body.put("overwrite", "false");
            body.put("stdid", uid);
            body.put("auto_resize_disable", "false");
            new FileUploadRequest(this).upload("std_pic_upload", appConfig.getApiHost()
                    , "oauth_upload/service/web-stdbasicmgt/app_std_pic_upload/save", body
                    , appConfig.getApiToken(), imgPath, uid);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counterpart of saveStdImage for teachers: it sends uid as teaid to the teacher-photo
     * endpoint under the tag "tea_pic_upload".
     */
    public void saveTeaImage(String imgPath, String uid) {
        AppLog.log(logTag, "saveTeaImage");
        JSONObject body;
        try {
            //載入遮罩
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("相片上傳中...");
            progressDialog.show();

            body = new JSONObject();

            //基礎body用參數-------------------------------
            body.put("db", "false");
            body.put("file", "true");
            body.put("scope", "private");
            body.put("overwrite", "false");
            body.put("teaid", uid);
            body.put("auto_resize_disable", "false");
            new FileUploadRequest(this).upload("tea_pic_upload", appConfig.getApiHost()
                    , "oauth_upload/service/web-people/app_tea_pic_upload/save", body
                    , appConfig.getApiToken(), imgPath, uid);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with onResume, which applies defaultFontScale again, so the fixed scale holds only
        // while this screen is in the foreground.
        setFontScale(originalFontScale);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        setFontScale(originalFontScale);
    }

    @Override
    public View.OnClickListener getClickListener() {
        return (v -> {
            openSelectModule(v);
        });
    }

    /**
     * Reads the margins computed in onCreate, so it must run after they are set. It gives the role
     * badge in header 2 rounded white edges and the first account block a white-to-grey gradient.
     */
    private void setupRoundedBackgrounds() {
        styleBuilder.newStyle()
                .radius(halfMargin)
                .border(1f, "#ffffff")
                .outline(1f, "#ffffff")
                .padding(0f, 0f, halfMargin, halfMargin)
                .applyTo(roleText2);

        styleBuilder.newStyle()
                .gradient("#ffffff", "#e8e8e8")
                .radius(30)
                .padding(quarterMargin, quarterMargin, doubleMargin, margin)
                .applyTo(accountLayout1);
    }

    /**
     * Fills both this class's fields and the base class's drawerLayout, bgLayout and
     * containerLayout; it has to follow setContentView, or every lookup returns null.
     */
    private void bindViews() {
        scrollView = findViewById(R.id.nestedScrollview);
        contentLayout = findViewById(R.id.layout);
        modelTopLayout = findViewById(R.id.modeltopLayout);
        drawerLayout = findViewById(R.id.drawer_layout);
        bgLayout = findViewById(R.id.bg);
        containerLayout = findViewById(R.id.container);
        bgPic = findViewById(R.id.bgPic);
        informationLayout = findViewById(R.id.informationLayout);
        picView1 = findViewById(R.id.picView1);
        uploadPhotoBtn = findViewById(R.id.uploadPhotoBtn);
        userdataLayout1 = findViewById(R.id.userdataLayout1);
        accountLayout1 = findViewById(R.id.accountLayout1);
        nameText1 = findViewById(R.id.nameText1);
        roleText1 = findViewById(R.id.roleText1);
        posNameText1 = findViewById(R.id.posenameText1);
        picView2 = findViewById(R.id.picView2);
        userdataLayout2 = findViewById(R.id.userdataLayout2);
        nameText2 = findViewById(R.id.nameText2);
        roleText2 = findViewById(R.id.roleText2);
        posNameText2 = findViewById(R.id.posenameText2);
        settingLayout = findViewById(R.id.settingLayout);
        versionText = findViewById(R.id.versionText);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
    }

    private void registerPhotoPicker() {
        // 註冊 ActivityResultLauncher
        photoPickerLauncher = registerForActivityResult(
                new androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia(),
                uri -> {
                    handlePickedImage(uri);
                }
        );
    }

    /**
     * When versionTitle is blank, the app version is used instead. For example, a blank title with
     * app version X gives "目前版本 X", then versionNote if it is not blank, then a line recommending
     * Android 7 or later.
     */
    private void updateVersionText() {
        versionText.setText("目前版本 " + (StringUtil.isBlank(versionTitle) ? appConfig.getAppVersion() : versionTitle)
                + (StringUtil.isBlank(versionNote) ? "" : versionNote)
                + "\n為提供順暢的使用體驗，敬請使用Android 7以上版本");
    }

    /**
     * Fills header 1 from the user JSON. Newlines in posname are replaced with spaces here, while
     * header 2 keeps them. For parents, it also loads the child's photo and binds the tap
     * handlers; if no child is found, it only logs and the default icon stays.
     */
    private void bindPrimaryUser(JSONObject userdata) {
        try {
            String role = userInfo.getRoleType();
            String classname = userdata.optString("classname");
            roleText1.setVisibility(View.VISIBLE);
            // The default icon is set first, so it shows until PhotoLoader replaces it, or remains
            // if nothing loads.
            picView1.setImageResource(R.drawable.icon_account_default);
            nameText1.setText(userdata.optString("username"));
            roleText1.setText(userdata.optString("rolename"));
            posNameText1.setText(userdata.optString("posname").replace("\n", " "));
            if (role.equals("par")) {
                String childId = userInfo.getChildId();
                StudentInfo st = StudentRepository.getInstance(this).getChild(childId);
                if (st != null) {
                    PhotoLoader.loadStudentPhoto(picView1, null, st.getStudentId());
                    picView1.setOnClickListener((v -> {
                        openStudentInfoFromPic(st, classname, v);
                    }));
                    posNameText1.setOnClickListener((v -> {
                        triggerPicClick(v);
                    }));
                } else {
                    AppLog.log(logTag, "FATAL ERROR: 查無子女");
                }
            } else {
                PhotoLoader.loadUserPhoto(picView1);
            }
            // The upload button is shown only for the three roles that handlePickedImage and
            // onSourceChosen know how to serve.
            if (role.equals("par") || role.equals("std") || role.equals("sch")) {
                uploadPhotoBtn.setVisibility(View.VISIBLE);
            } else {
                uploadPhotoBtn.setVisibility(View.GONE);
            }
            // A tap on the account block opens the role chooser; its result comes back under
            // rolePickRequest.
            accountLayout1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.setClass(HomepageActivityV2.this, SelectChangeRoleActivityV2.class);
                    startActivityForResult(intent, rolePickRequest);
                }
            });
            uploadPhotoBtn.setOnClickListener(new View.OnClickListener() {
                // Index 0 opens StdCameraActivity with the child's idno, the student's idno or the
                // teacher id according to the role, plus mode "0"; the result under refreshRequest
                // reloads the photos. Index 1 launches the photo picker. A parent with no child
                // record returns without opening anything.
                private void onSourceChosen(String role, DialogInterface dialogInterface, int i, JSONObject jsonObject) {
                    switch (i) {
                        case 0:
                            Intent intent = new Intent(HomepageActivityV2.this, StdCameraActivity.class);
                            switch (role) {
                                case "par":
                                    StudentInfo child = StudentRepository.getInstance(HomepageActivityV2.this).getChild(userInfo.getChildId());
                                    if (child == null) return;
                                    intent.putExtra("idno", child.getIdno());
                                    break;
                                case "std":
                                    intent.putExtra("idno", userInfo.getIdno());
                                    break;
                                case "sch":
                                    intent.putExtra("teaid", userInfo.getTeacherId());
                                    break;
                            }
                            intent.putExtra("mode", "0");
                            startActivityForResult(intent, refreshRequest);
                            break;
                        case 1:
                            imageFileHelper.launchPicker(photoPickerLauncher);
                            break;
                    }
                }

                @Override
                public void onClick(View v) {
                    try {
                        // Each item is a JSONObject with a "text" key. Its position sets the index
                        // that onSourceChosen switches on, so reordering the array changes which
                        // source each entry opens.
                        JSONArray items = new JSONArray();
                        String[] arrays = {"相機", "圖片庫"};
                        for (String str : arrays) {
                            JSONObject obj = new JSONObject();
                            obj.put("text", str);
                            items.put(obj);
                        }
                        AlertDialogBuilder.with(HomepageActivityV2.this)
                                .setCancelable(false)
                                .setTitle("請選擇照片來源")
                                .setItems(items, (dialogInterface, i, jsonObject) -> {
                                    onSourceChosen(role, dialogInterface, i, jsonObject);

                                }).setNegativeButton("取消", null)
                                .show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors bindPrimaryUser for header 2, without the upload and role-switch handlers. For
     * parents, tapping the whole layout opens the student info screen.
     */
    private void bindSecondaryUser(JSONObject userdata) {
        try {
            String role = userInfo.getRoleType();
            String classname = userdata.optString("classname");
            roleText2.setVisibility(View.VISIBLE);
            picView2.setImageResource(R.drawable.icon_account_default);

            nameText2.setText(userdata.optString("username"));
            roleText2.setText(userdata.optString("rolename"));
            posNameText2.setText(userdata.optString("posname"));
            if (role.equals("par")) {
                String childId = userInfo.getChildId();
                StudentInfo st = StudentRepository.getInstance(this).getChild(childId);
                if (st != null) {
                    PhotoLoader.loadStudentPhoto(picView2, null, st.getStudentId());
                    userdataLayout2.setOnClickListener((v -> {
                        openStudentInfoFromName(st, classname, v);
                    }));
                } else {
                    AppLog.log(logTag, "FATAL ERROR: 查無子女");
                }
            } else {
                PhotoLoader.loadUserPhoto(picView2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void setupNavigationBar() {
        // Attaches the singleton bar to this activity first and then keeps a reference to it.
        NavigationBar.getInstance().attach(this);
        navigationBar = NavigationBar.getInstance();
        float toolbar_icon_margin = getResources().getDimension(R.dimen.margin);
        navigationBar.setIconMargin(toolbar_icon_margin, toolbar_icon_margin);
        navigationBar.setMode(0);

        View.OnClickListener switchRole = (v -> noOp(v));
        View.OnClickListener qrCheck = (v -> openQrcodeCheck(v));
        View.OnClickListener qrScan = (v -> openQrScanner(v));
        View.OnClickListener aiChat = (v -> openAiChat(v));

        // The four icon buttons are created in this order: role switch, QR check, customer service
        // dialog and AI chat. Only the last one is given a white tint.
        float pic_size = getResources().getDimension(R.dimen.pic_size);
        NavigationBar.createIconButton(this, R.drawable.icon_switch_role2, pic_size, pic_size, null, switchRole);
        NavigationBar.createIconButton(this, R.drawable.icon_qrcode_w2, pic_size, pic_size, null, qrCheck);
        NavigationBar.createIconButton(this, R.drawable.icon_switch_earphone, pic_size, pic_size, null, qrScan);
        NavigationBar.createIconButton(this, R.drawable.icon_microphone, pic_size, pic_size, Color.WHITE, aiChat);

        // The title is the class name for sch, sol, std and par, and the app name for crd and
        // tourist, where tourists also see a notice in the menu header. Any other role gets an
        // empty title.
        String classString = "";
        String userType = userInfo.getRoleType();
        if (userType.equals("sch") || userType.equals("sol") || userType.equals("std")) {
            classString = userInfo.getClassName();
            menuHeader.setTitleText(classString);
        } else if (userType.equals("par")) {
            classString = userInfo.getClassName();
            menuHeader.setTitleText(classString);
        } else if (userType.equals("crd")) {
            classString = getString(R.string.app_name);
            menuHeader.setTitleText(getString(R.string.app_name));
        } else if (userType.equals("tourist")) {
            classString = getString(R.string.app_name);
            menuHeader.setTitleText("訪客身分僅能查看部分功能");
        }
        TextView titleText = NavigationBar.createTitleText(this, classString, getResources().getDimension(R.dimen.text_size_title), null, null);
        navigationBar.addTitleView(titleText, getResources().getDimension(R.dimen.margin));

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment toolbar = fm.findFragmentById(R.id.modeltopLayout);
        // The bar is added when the slot is empty and replaced otherwise, so running this again
        // never stacks two bars.
        if (toolbar == null) {
            ft.add(R.id.modeltopLayout, navigationBar);
            ft.commit();
        } else {
            ft.replace(R.id.modeltopLayout, navigationBar);
            ft.commit();
        }
    }

    @Override
    protected List buildTabList() {
        tabList = new ArrayList<>();
        try {
            if (FeatureFlags.isEnabled(13)) {
                tabList.add(createTab("apps", "首頁", R.drawable.icon_homepage_v2, R.drawable.icon_homepage_selected_v2, R.drawable.icon_homepage_v2));
                tabList.add(createTabWithExtra("eduannpush", "局端推播", R.drawable.icon_station_v2, R.drawable.icon_station_selected_v2, R.drawable.icon_station_v2, pushTabExtra));
                tabList.add(createTab("customer_service", "客服諮詢", R.drawable.icon_customer_service_v2_2, R.drawable.icon_customer_service_selected_v2, R.drawable.icon_customer_service_v2_2));
                tabList.add(createTab("setting", "設定", R.drawable.icon_setting_v2, R.drawable.icon_setting_selected_v2, R.drawable.icon_setting_v2));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        appConfig.setTabList(tabList);
        return tabList;
    }

    @Override
    protected void bindUserData() {
        try {
            // The same user JSON feeds the menu subtitle and both headers.
            JSONObject jsonObject = accountData.getUserJson();
            menuHeader.setSubtitleText(jsonObject.optString("posname"));
            bindPrimaryUser(jsonObject);
            bindSecondaryUser(jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void setUserdataVisibility(int userdataVisibility) {
        // Tourists never see either header, whatever visibility is requested.
        if (userInfo.getRoleType().equals("tourist")) {
            userdataLayout1.setVisibility(View.GONE);
            userdataLayout2.setVisibility(View.GONE);
        } else {
            userdataLayout1.setVisibility(userdataVisibility);
            userdataLayout2.setVisibility(userdataVisibility);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        try {
            // The chooser returns the roles as JSON strings plus the chosen index; the list is
            // rebuilt, stored in roleList, and the chosen entry is passed to switchRole.
            if (requestCode == rolePickRequest && resultCode == RESULT_OK) {
                if (intent != null) {
                    ArrayList<String> traList = intent.getStringArrayListExtra("roleList");
                    if (traList != null) {
                        List<JSONObject> roles = new ArrayList<>();
                        // A malformed entry throws JSONException, which the outer catch absorbs,
                        // leaving roleList unchanged.
                        for (String jsonString: traList) roles.add(new JSONObject(jsonString));
                        roleList = roles;
                        selectedRolePosition = intent.getIntExtra("selectPosition", selectedRolePosition);
                        switchRole((JSONObject) roleList.get(selectedRolePosition));  // 自定方法, 切換參數
                    }
                }
            } else if (requestCode == selectModuleRequest && resultCode == RESULT_OK) {
                if (intent != null) {
                    if (intent.hasExtra("select_module")) {
                        JSONObject selectJson =  new JSONObject(intent.getStringExtra("select_module"));
                        // JSONObject.toString writes a Class value as its toString form, for
                        // example "class x.y.Foo". Removing "class " gives "x.y.Foo", which
                        // Class.forName turns back into a Class before the module opens. An
                        // unknown name throws and is caught below.
                        selectJson.put("model_class", Class.forName(selectJson.opt("model_class").toString().replace("class ", "")));
                        appsFragment.openModule(selectJson, moduleHost);
                    }
                }
            } else if (requestCode == refreshRequest && resultCode == RESULT_OK) {
                // The camera screen finished with RESULT_OK, so the header photos are reloaded.
                refreshPhotos();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onApiList(JSONArray jsonArray, String s, JSONObject jsonObject) {
        super.onApiList(jsonArray, s, jsonObject);
    }

    @Override
    public void onStringsReceived(String s, String s1, String s2) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the original scale is saved and the default applied before super.onCreate
        // and setContentView, so inflated text uses the fixed scale. The views are bound before
        // styling, and the margins are read before setupRoundedBackgrounds uses them.
        originalFontScale =  getResources().getConfiguration().fontScale;
        setFontScale(defaultFontScale);
        super.onCreate(savedInstanceState);
        // Exposes this activity through the static BaseHomepageActivity.instance.
        BaseHomepageActivity.instance = this;
        setContentView(R.layout.homepage_main_v2);
        imageFileHelper = new FileUtils(this);
        pageManager = PageManager.getInstance(this);
        styleBuilder = ViewStyler.from(this);
        quarterMargin = styleBuilder.dimen(R.dimen.margin_quarter);
        halfMargin = styleBuilder.dimen(R.dimen.margin_half);
        margin = styleBuilder.dimen(R.dimen.margin);
        plusHalfMargin = styleBuilder.dimen(R.dimen.margin_plus_half);
        doubleMargin = styleBuilder.dimen(R.dimen.margin_double);
        bindViews();
        appsFragment = HomepageAppsFragmentV2.newInstance();
        cardsFragment = HomepageCardsFragmentV2.newInstance();
        channelFragment = AppChannelFragment.newInstance();
        schoolSearchFragment = SchoolSearchFragment.newInstance();
        statFragment = StatFragment.newInstance();
        bigDataFragment = BigDataFragment.newInstance();
        settingFragment = HomepageSettingFragmentV2.newInstance();

        setupRoundedBackgrounds();
        initPlaceholder();
        // The picker must be registered during onCreate, before the activity starts.
        registerPhotoPicker();
        // The drawer stays locked closed, so it cannot be swiped open.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applies the fixed scale again after onPause restored the original, then refreshes the
        // update time on every return to the screen.
        setFontScale(defaultFontScale);
        requestUpdateTime();
    }

    private void requestUpdateTime() {
        try {
            // Reset before each request, so repeated resumes do not stack older times; the
            // response is handled under the tag "getUpdateTime".
            versionNote = "\n最後更新時間 ";

            JSONObject body = new JSONObject();
            ApiRequest2 apiRequest2 = new ApiRequest2(this);
            String apiHost = appConfig.getApiHost();
            String apiPath = "b/xdata/u/xdataGetUpdateTime/xcode_data_sync";
            String apiTag = "getUpdateTime";
            apiRequest2.post(apiTag, apiHost, apiPath, body, appConfig.getApiToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initPlaceholder() {

    }

    @Override
    protected TabFragment createTabFragment(String[] openFuncIds, int fixHeight, int initTab) {
        // The tab strip is a HomepageTabFragmentV2 built from the given function ids and fixed
        // height.
        return HomepageTabFragmentV2.newInstance(openFuncIds, fixHeight);
    }

    @Override
    protected MenuList createMenuList(android.content.Context context, GlobalConfig globalConfig) {
        return new MenuList(context, globalConfig);
    }

    @Override
    public void onMenuAction(String itemTag, JSONObject jsonObject, int i) {
        // "prog" opens the module through the apps fragment; the other tags open dialogs or
        // screens. Every tag, including unknown ones, ends with the drawer closing if it is open.
        switch (itemTag) {
            case "prog":
                appsFragment.openModule(jsonObject, moduleHost);
                break;
            case "about":
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                // Title and message fall back to the app version and a "no version info" text when
                // blank.
                alert.setTitle(StringUtil.isBlank(versionTitle) ? appConfig.getAppVersion() : versionTitle);
                alert.setMessage(StringUtil.isBlank(versionContent) ? "尚無此版本資訊" : versionContent);
                alert.setPositiveButton("確定", null);
                alert.create().show();
                break;
            case "switch_role":
                onSwitchRole();
                break;
            case "logout":
                new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage("確認登出?")
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Logout runs only after the user confirms; cancel just closes the
                                // dialog.
                                logout(true);
                            }
                        })
                        .setNeutralButton(R.string.cancel, null)
                        .show();
                break;
            case "guide":
                startActivity(new Intent(this, GuideActivity.class));
                break;
            case "setting":
                Intent intent = new Intent(this, SettingActivity.class);
                intent.putExtra("versionTitle", versionTitle);
                intent.putExtra("versionContent", versionContent);
                startActivity(intent);
                break;
            default:
                break;
        }
        if (drawerLayout.isDrawerOpen(Gravity.START)) drawerLayout.closeDrawer(Gravity.START);
    }

    /**
     * Called for the "switch_role" menu action; it does nothing in this class.
     */
    protected void onSwitchRole() {
        // empty for overriding
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // When the apps fragment fills the container, it sees every touch before normal dispatch,
        // and dispatch then continues whatever it did.
        Fragment target = getSupportFragmentManager().findFragmentById(R.id.container);
        if (target instanceof HomepageAppsFragmentV2) {
            ((HomepageAppsFragmentV2) target).handleTouchEvent(ev); }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void selectTab(int position) {
        String action = ((JSONObject) tabList.get(position)).optString("tag");
        // With the flag on, the customer service tab opens its own activity and returns before
        // super.selectTab, so the current tab and layout stay as they were.
        if (FeatureFlags.isEnabled(13) && "customer_service".equals(action)) {
            Intent intent = new Intent();
            intent.setClass(this, CustomServiceActivityV2.class);
            startActivity(intent);
            return;
        }

        super.selectTab(position);
        tabFragment.setCurrentTab(position);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment target = fm.findFragmentById(R.id.container);
        // By default the scroll view swallows touches so it cannot scroll; only the apps tab
        // switches it back to normal handling further down.
        scrollView.setOnTouchListener((v, e) -> consumeTouch(v, e));  // 吃掉 scrollView touch event
        // These lines reset the shared header, bar, background and colors to a baseline, and the
        // switch below then applies each tab's differences.
        modelTopLayout.setVisibility(View.VISIBLE);
        settingLayout.setVisibility(View.GONE);

        navigationBar.setBarVisibility(View.VISIBLE);
        bgPic.setImageResource(R.drawable.kaohsiung_homepage_top_background1);
        bgLayout.setBackgroundColor(Color.TRANSPARENT);
        contentLayout.setBackgroundColor(Color.parseColor("#f5fff6"));

        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) containerLayout.getLayoutParams();
        // Every tab starts from MATCH_CONSTRAINT; on the apps tab the layout listener may later
        // switch the height to WRAP_CONTENT. The top margin is zeroed for every tab except apps
        // and cards, which keep theirs.
        params.height = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT;
        if (!"apps".equals(action) && !"cards".equals(action)) params.topMargin = 0;

        ConstraintLayout allUserdataLayout = findViewById(R.id.allUserdataLayout);
        ConstraintLayout.LayoutParams allUserdataLayoutParams = (ConstraintLayout.LayoutParams) allUserdataLayout.getLayoutParams();
        // verticalBias places the user header: 0.7 on apps and 0.8 on eduannpush, while setting
        // keeps whatever bias was last set.
        switch (action) {
            case "apps":
                allUserdataLayoutParams.verticalBias = 0.7f;
                userdataLayout1.setVisibility(View.VISIBLE);
                userdataLayout2.setVisibility(View.GONE);
                // Safe to call on every selection of apps, because registration happens only once.
                registerFragmentCallbacks();
                scrollView.setOnTouchListener((v, e) -> ignoreTouch(v, e));  // 取消 scrollView 攔截 event
                break;
            case "eduannpush":
                allUserdataLayoutParams.verticalBias = 0.8f;
                channelFragment.setTopOffset(getResources().getDimensionPixelOffset(R.dimen.margin_double));

                contentLayout.setBackgroundColor(Color.parseColor("#ffffff"));
                bgPic.setImageResource(R.drawable.kaohsiung_homepage_top_background2);
                userdataLayout1.setVisibility(View.GONE);
                userdataLayout2.setVisibility(View.VISIBLE);
                break;
            case "setting":
                settingLayout.setVisibility(View.VISIBLE);
                bgPic.setImageResource(R.drawable.kaohsiung_homepage_top_background2);
                userdataLayout1.setVisibility(View.GONE);
                userdataLayout2.setVisibility(View.INVISIBLE);
                modelTopLayout.setVisibility(View.INVISIBLE);
                // Refreshes the version line so any update time received since the last visit is
                // shown.
                updateVersionText();
                containerLayout.setVisibility(View.VISIBLE);
                Bundle versionBundle = new Bundle();
                versionBundle.putString("versionTitle", versionTitle);
                versionBundle.putString("versionContent", versionContent);
                AppLog.log(logTag, "Bundle = " + versionBundle);
                // The FragmentManager holds this result under "result" until a listener for that
                // key is registered, so the settings fragment can read the version info once it
                // starts.
                fm.setFragmentResult("result", versionBundle);
                // Adds the fragment when the container is empty, otherwise replaces the current
                // one, so only one fragment occupies the container.
                if (target == null) {
                    ft.add(R.id.container, settingFragment);
                    ft.commit();
                } else {
                    ft.replace(R.id.container, settingFragment);
                    ft.commit();
                }
                break;
            default:
                break;
        }
    }
}
