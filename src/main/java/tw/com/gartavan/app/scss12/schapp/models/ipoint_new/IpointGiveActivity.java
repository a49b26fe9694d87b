/*
 * Lets the signed-in user award or deduct a number of points for one reason to a chosen group of
 * students, optionally with a photo, and posts the award to a web service. onCreate runs
 * initComponents, which loads the activity and reason JSON, binds and styles the views, wires the
 * listeners and seeds the point value from the reason. Students enter selectedStds from the
 * chooser activity's result or from card reads, and each one gets a removable row. Sending goes
 * through showConfirmDialog, then through uploadPicture (whose uploadData_ reply leads on to
 * submitPoints) when a photo is set, or straight to submitPoints, and the manualGivePoint reply
 * decides what is shown next.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import photo.PhotoLoader;
import permission.PermissionUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import callback.ApiCallback2;

import request.ApiRequest2;
import network.FileUploadRequest;

import card.CardIdHandler;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.AppLog;
import app.core.GlobalConfig;

import data.StudentRepository;

import model.UserProfile;

import app.util.ViewStyler;
import app.util.ViewUtils;

import files.FileUtils;
import base.BaseActivity;
import account.AccountManager;
import data.ClassNameLookup;
import model.StudentInfo;

/**
 * 我要給點
 */

public class IpointGiveActivity extends BaseActivity implements ApiCallback2, CardIdHandler {
    /**
     * Keeps only the simple class name, the part after the last dot of the full name, for use as
     * the log tag.
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private GlobalConfig globalConfig;
    private UserProfile userProfile;
    private LayoutInflater inflater;
    private IpointMenuFragment menuFragment;
    private ProgressDialog progressDialog;
    /**
     * activityJson comes from the static IpointManager holder rather than from the intent, and
     * reasonJson is parsed from the "reason" extra; fillReasonData and submitPoints both read
     * their ids from them.
     */
    private JSONObject activityJson, reasonJson;
    private String typeTitle;

    private AlleTextView titleText, typeText, contentText;
    private AlleTextView minusBtn, plusBtn;
    private EditText pointEdit, memoEdit;
    private CardView takePicCard;
    private RelativeLayout photoLayout;
    private ImageView photoView, deleteImg;
    private CardView chooseStdCard;
    private AlleTextView nfcText;
    private AlleTextView stdCountText;
    private LinearLayout stdListLayout;
    private LinearLayout sendLayout;

    /**
     * Only the camera choice in showPhotoSourceDialog assigns this, and only the 9981 branch of
     * onActivityResult reads it.
     */
    private File photoFile = null;
    private FileUtils fileUtils;
    private PermissionUtil permissionUtil;
    /**
     * A blank value means no photo is attached, so confirming calls submitPoints with an empty
     * picture instead of uploading. The picker, the camera result and the delete button each
     * overwrite it.
     */
    private String photoPath;
    /**
     * Raw list whose elements are StudentInfo. Every add is guarded by a contains check, so a
     * student appears once, and its order matches the rows in stdListLayout.
     */
    private final List selectedStds = new ArrayList<>();
    /**
     * The point amount that is actually sent. The edit box only displays it; typed text is parsed
     * back into it on focus loss. It may be negative for a deduction and is kept within plus or
     * minus 99999 by clampPoints.
     */
    private Integer pointValue = 0;
    /**
     * Its only use is as the result code set by the "view history" button of the success dialog;
     * it does not bound pointValue.
     */
    private final Integer maxPoint = 300;
    private LinearLayout chooseListLayout;
    private ViewStyler styler;
    /**
     * These margin fields are filled by setupStyles from dimension resources, so they are only
     * valid after it runs; fillReasonData and showSuccessDialog depend on them.
     */
    float marginPx;
    float marginHalfPx;
    float marginDoublePx;
    float marginQuarterPx;
    private AlleTextView hintText;
    float marginPlusHalfPx;

    /**
     * Registered in a field initializer because the Activity Result API requires registration
     * before the activity is started. The picked Uri, or null when the user backs out, is routed
     * through the static onPhotoPicked to handlePickedPhoto.
     */
    androidx.activity.result.ActivityResultLauncher photoPicker = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia(), uri -> IpointGiveActivity.onPhotoPicked(this, (Uri) uri));


    /**
     * Clearing focus first makes the focus listener parse any typed text into pointValue before
     * the checks read it. A zero amount or an empty selection stops with an alert. Otherwise the
     * message shows the count and the total, for example 5 points to 3 students gives a total of
     * 15.
     */
    private void showConfirmDialog() {
        try {
            pointEdit.clearFocus();

            if (pointValue == 0) {
                showAlert(getString(R.string.notice), "點數不可為0");
                return;
            }

            if (selectedStds.size() == 0) {
                showAlert(getString(R.string.notice), "請選擇學生");
                return;
            }

            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.notice))
                    .setMessage(String.format("確定將點數核發給選定的%s名學生？\n總計將核發出%s點。", selectedStds.size(), pointValue * selectedStds.size()))
                    .setCancelable(true)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Without a photo the points go out at once. With one, the upload must
                            // finish first, because submitPoints needs the server path that the
                            // upload reply returns.
                            if (StringUtil.isBlank(photoPath)) {
                                submitPoints("");
                            } else {
                                uploadPicture(photoPath, 0);
                            }
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps pointValue to at most five digits either way. For example, 99999 plus one gives
     * 100000, which becomes 99999, and a typed -123456 becomes -99999.
     */
    private void clampPoints() {
        if (pointValue > 99999) {
            pointValue = 99999;
        } else if (pointValue < -99999) {
            pointValue = -99999;
        }
    }

    /**
     * A blank "reason" extra gives an empty reasonJson, so every later optString falls back to its
     * default. A JSON parse failure is caught and only printed.
     */
    private void readIntent() {
        Intent intent = getIntent();
        // 活動
        activityJson = IpointManager.getActivityData();
        typeTitle = intent.getStringExtra("type_title");
        String reason = intent.getStringExtra("reason");
        try {
            // 紀錄理由
            if (StringUtil.isBlank(reason)) {
                reasonJson = new JSONObject();
            } else {
                reasonJson = new JSONObject(reason);
            }

            AppLog.debug(tag, "data = " + activityJson);
            AppLog.debug(tag, "reason = " + reason);
            AppLog.debug(tag, "type_title = " + typeTitle);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Order matters: readIntent must fill the JSON before fillReasonData reads it, bindViews must
     * come before the style and listener setup that use the views, and setupStyles must create
     * styler and the margins before fillReasonData applies them.
     */
    private void initComponents() {
        globalConfig = GlobalConfig.getInstance();
        userProfile = AccountManager.getInstance(this).getUser();
        progressDialog = new ProgressDialog(this);
        inflater = LayoutInflater.from(this);

        fileUtils = new FileUtils(this);
        permissionUtil = new PermissionUtil(this);

        // 解析 Intent
        readIntent();

        // 元件
        bindViews();
        setupStyles();
        setupListeners();
        setupMenuFragment();

        // 塞入資料
        fillReasonData();
    }

    /**
     * Converts the picked content Uri to a file path and keeps it only if that file exists, so a
     * later upload always gets a real file. Otherwise an error alert is shown and any earlier
     * photoPath stays.
     */
    private void handlePickedPhoto(Uri uri) {
        if (uri != null) {
            AppLog.debug("PhotoPicker", "Selected URI: " + uri);
            String path = FileUtils.getPathFromUri(this, uri);
            File file = new File(path);
            if (file.exists()) {
                photoPath = path;
                showPhotoPreview(path);
            } else {
                showAlert("錯誤", "找不到檔案");
            }
        } else {
            AppLog.debug("PhotoPicker", "No media selected");
        }
    }

    /**
     * Static bridge that lets the photoPicker lambda reach the instance method handlePickedPhoto.
     */
    private static void onPhotoPicked(IpointGiveActivity activity, Uri uri) {
        activity.handlePickedPhoto(uri);
    }

    /**
     * No item is preselected (-1), and choosing either option dismisses the dialog at once. Index
     * 0 keeps the camera's target file for the result branch, and index 1 opens the system photo
     * picker.
     */
    private void showPhotoSourceDialog() {
        String option1 = "相機";
        String option2 = "圖片庫";

        new AlertDialog.Builder(this)
                .setTitle("請選擇照片來源")
                .setSingleChoiceItems(new String[]{option1, option2}, -1, (dialog, which) -> {
                    dialog.dismiss();
                    switch (which) {
                        case 0:
                            photoFile = permissionUtil.takePhoto();
                            break;
                        case 1:
                            fileUtils.launchPhotoPicker(photoPicker);
                            break;
                    }
                })
                .setNeutralButton("取消", null)
                .show();
    }

    /**
     * A blank url shows the default avatar straight away. Otherwise Glide loads the url and falls
     * back to the same icon on error.
     */
    private static void loadPhoto(RoundedImageView imageView, String url) {
        if (StringUtil.isBlank(url)) {
            imageView.setImageResource(R.drawable.icon_account_ipoint_default);
        } else {
            Glide.with(imageView)
                    .load(url)
                    .error(R.drawable.icon_account_ipoint_default)
                    .into(imageView);
        }
    }

    /**
     * Gives the two inputs a white rounded bordered box, and the send bar and the plus and minus
     * buttons teal colours that darken when pressed, all padded with the converted margins.
     */
    private void setupStyles() {
        // 樣式
        styler = ViewStyler.of(this);
        marginHalfPx = ViewUtils.pxToDp(getResources().getDimension(R.dimen.margin_half), this);
        marginPx = ViewUtils.pxToDp(getResources().getDimension(R.dimen.margin), this);
        marginDoublePx = ViewUtils.pxToDp(getResources().getDimension(R.dimen.margin_double), this);
        marginQuarterPx = ViewUtils.pxToDp(getResources().getDimension(R.dimen.margin_quarter), this);
        marginPlusHalfPx = ViewUtils.pxToDp(getResources().getDimension(R.dimen.margin_plus_half), this);
        styler.newStyle().background("#ffffff").radius(3).stroke(1, "#e0e0e0").pressedStroke(1, "#e0e0e0").padding(marginPx, marginPx, marginPx, marginPx).applyToAll(memoEdit, pointEdit);
        styler.newStyle().pressedColors("#05b2ab", "#05928b").radius(marginPx).padding(marginPx, marginPx, 0, 0).applyTo(sendLayout);
        styler.newStyle().pressedColors("#05b2ab", "#05928b").radius(marginHalfPx).applyToAll(minusBtn, plusBtn);
    }

    /**
     * Must run after setContentView in onCreate, or every lookup returns null.
     */
    private void bindViews() {
        pointEdit = findViewById(R.id.edit_point);
        memoEdit = findViewById(R.id.edit_memo);
        takePicCard = findViewById(R.id.cardview_takepic);
        photoLayout = findViewById(R.id.relative_photo);
        photoView = findViewById(R.id.img_pic);
        deleteImg = findViewById(R.id.img_delete);
        nfcText = findViewById(R.id.tv_nfc);
        chooseStdCard = findViewById(R.id.cardview_choose_std);
        stdCountText = findViewById(R.id.tv_std_count);
        stdListLayout = findViewById(R.id.linear_std_list);
        sendLayout = findViewById(R.id.linear_send);
        chooseListLayout = findViewById(R.id.std_choose_list);
        hintText = findViewById(R.id.tv_hint);

        plusBtn = findViewById(R.id.btn_plus);
        minusBtn = findViewById(R.id.btn_minus);
        titleText = findViewById(R.id.tv_title);
        typeText = findViewById(R.id.tv_type);
        contentText = findViewById(R.id.tv_content);
    }

    /**
     * A single click listener serves all six clickable views and branches on the view id.
     */
    private void setupListeners() {
        // 共用點擊事件
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while a request is in progress, so a second submit or a
                // navigation cannot start until the reply dismisses the progress dialog.
                if (progressDialog.isShowing()) return;

                int id = v.getId();
                switch (id) {
                    case R.id.cardview_takepic://照片
                        showPhotoSourceDialog();
                        break;
                    case R.id.img_delete://刪除照片
                        photoPath = "";
                        photoView.setImageResource(R.drawable.icon_picture);
                        takePicCard.setVisibility(View.VISIBLE);
                        photoLayout.setVisibility(View.GONE);
                        break;
                    case R.id.cardview_choose_std://選擇學生
                        // The current selection is passed as an array of idnos so the chooser can
                        // show it as already chosen.
                        String[] stdIdnoArray = new String[selectedStds.size()];
                        for (int i = 0; i < selectedStds.size(); i++) {
                            stdIdnoArray[i] = ((StudentInfo) selectedStds.get(i)).getIdno();
                        }
                        Intent intent = new Intent(IpointGiveActivity.this, IpointGiveChooseStdActivity.class);
                        intent.putExtra("stdIdnoArray", stdIdnoArray);
                        intent.putExtra("data", activityJson.toString());
                        // Request code 100 is the one the first branch of onActivityResult
                        // handles.
                        IpointGiveActivity.this.startActivityForResult(intent, 100);
                        break;
                    case R.id.linear_send://送出
                        showConfirmDialog();
                        break;
                    // Clearing focus first commits any typed text, so typing 7 and then tapping
                    // plus gives 8, not the old value plus one.
                    case R.id.btn_plus: {
                        AppLog.debug(tag, "點到「+」號按鈕");

                        pointEdit.clearFocus();
                        pointValue += 1;
                        clampPoints();

                        pointEdit.setText(String.format("%d", pointValue));
                        break;
                    }
                    case R.id.btn_minus: {
                        AppLog.debug(tag, "點到「-」號按鈕");

                        pointEdit.clearFocus();
                        pointValue -= 1;
                        clampPoints();

                        pointEdit.setText(String.format("%d", pointValue));
                        break;
                    }
                }
            }
        };
        takePicCard.setOnClickListener(onClickListener);
        chooseStdCard.setOnClickListener(onClickListener);
        deleteImg.setOnClickListener(onClickListener);
        sendLayout.setOnClickListener(onClickListener);
        minusBtn.setOnClickListener(onClickListener);
        plusBtn.setOnClickListener(onClickListener);

        // 輸入事件（抑制長度）
        pointEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                AppLog.debug(tag, String.format("edit_point.onTextChanged.s = %s, start = %d, before = %d, count = %d", s, start, before, count));
                // Allows one more character when a minus sign is present, so "-99999" fits as well
                // as "99999". The filter only limits length; out-of-range values are clamped when
                // focus is lost.
                if (s.toString().contains("-")) {
                    pointEdit.setFilters(new InputFilter[]{
                            new InputFilter.LengthFilter(7)
                    });
                } else {
                    pointEdit.setFilters(new InputFilter[]{
                            new InputFilter.LengthFilter(6)
                    });
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // 按下完成鍵後取消焦點
        pointEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                AppLog.debug(tag, "onEditorAction.actionId = " + actionId + ", KeyEvent = " + event);
                // Clearing focus on Done triggers the focus listener's parse. Returning false
                // leaves the IME's default handling in place.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    AppLog.debug(tag, "onEditorAction.ctionId == EditorInfo.IME_ACTION_DONE");
                    pointEdit.clearFocus();
                }

                return false;
            }
        });

        // 編輯器的的焦點變化
        pointEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On gaining focus the box is reset to the plain number. On losing it the text is
                // parsed with any "點" suffix removed, then clamped and written back. For example,
                // "abc" keeps the old value and "-120000" becomes -99999.
                if (hasFocus) {
                    AppLog.debug(tag, "獲得焦點");
                    pointEdit.setText(String.format("%d", pointValue));
                } else {
                    AppLog.debug(tag, "失去焦點");

                    try {
                        pointValue = Integer.parseInt(pointEdit.getText().toString().replace("點", ""));
                    } catch (NumberFormatException e) {
                        // 無法解析時保留原點數
                    }
                    clampPoints();

                    pointEdit.setText(String.format("%d", pointValue));
                }
            }
        });
    }

    /**
     * When the container already holds a fragment, as after recreation, that fragment is reused
     * instead of adding a second one. Otherwise a new menu fragment is built with this activity
     * and globalConfig.
     */
    private void setupMenuFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.menulist) == null) {
            menuFragment = new IpointMenuFragment(this, globalConfig);
            ft.add(R.id.menulist, menuFragment);
            ft.commit();
        } else {
            menuFragment = (IpointMenuFragment) fm.findFragmentById(R.id.menulist);
            ft.replace(R.id.menulist, menuFragment);
            ft.commit();
        }
    }

    /**
     * Swaps the take-photo card for the preview and limits the image to a fifth of the screen. For
     * example, a 1080 by 1920 screen gives at most 216 by 384.
     */
    private void showPhotoPreview(String path) {
        takePicCard.setVisibility(View.GONE);
        photoLayout.setVisibility(View.VISIBLE);
        photoView.setMaxWidth(globalConfig.getScreenWidth() / 5);
        photoView.setMaxHeight(globalConfig.getScreenHeight() / 5);
        File myFile = new File(path);
        if (myFile.exists()) {
            Glide.with(this).load(myFile.getAbsolutePath()).into(photoView);
        }
    }

    /**
     * Builds one removable row per student with the label "class seat號 name sex". The class name
     * is looked up by the school number joined with the class number, and sex "1" gives 男 in blue
     * while any other value gives 女 in pink. The avatar loads asynchronously through PhotoLoader
     * with the user's school number and the student's photo key. Any exception is printed and the
     * row is skipped.
     */
    private void addStudentView(StudentInfo stdObj) {
        try {
            LinearLayout stdItemLayout = (LinearLayout) inflater.inflate(
                    R.layout.item_student, null);
            LinearLayout studentLayout = stdItemLayout.findViewById(R.id.linear_layout);
            RoundedImageView imgView = stdItemLayout.findViewById(R.id.img_pic);
            AlleTextView infoText = stdItemLayout.findViewById(R.id.tv_name);
            ImageView deleteImg = stdItemLayout.findViewById(R.id.img_icon);
            deleteImg.setImageResource(R.drawable.icon_x_grey2);
            deleteImg.setImageTintList(ColorStateList.valueOf(Color.parseColor("#707070")));
            View baseline = stdItemLayout.findViewById(R.id.baseline);

            // 照片
            int mKey = stdObj.getPhotoKey();
            String schnoStrTemp = stdObj.getSchno();//學生學校號碼
            String idno = stdObj.getClassNo();
            String stdid = stdObj.getSeatNo();//座號
            String stdnam = stdObj.getName();//學生中文姓名

            String sex = "女";
            if (stdObj.getSex().equals("1")) {
                sex = "男";
            }
            String color = "#f56b90";

            if (stdObj.getSex().equals("1")) {
                color = "#2085da";
            } else {
                color = "#f56b90";
            }
            // The four values fill the "%s %s號 %s %s" label below in this order.
            Object[] objects = {ClassNameLookup.getInstance(this).getClassName(schnoStrTemp.concat(idno)), stdid, stdnam, sex};

            final PhotoLoader photoLoader = new PhotoLoader();
            // The callback may fire after this method returns, and loadPhoto then picks either the
            // url or the default icon.
            photoLoader.load(userProfile.getSchno(), mKey, url -> loadPhoto(imgView, url));

            String stext = String.format("%s %s號 %s %s", objects);
            SpannableString text = new SpannableString(stext);
            // Colours only the sex character in the sex colour; the rest of the label keeps the
            // view's own colour.
            text.setSpan(new ForegroundColorSpan(Color.parseColor(color)), stext.indexOf(sex), stext.indexOf(sex) + sex.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            infoText.setText(text);

            // 縮小頭像
            imgView.getLayoutParams().width = Math.round(getResources().getDimension(R.dimen.pic_size_15));
            // Shrinks the avatar to the pic_size_15 dimension, and the delete icon below to the
            // small icon size.
            imgView.getLayoutParams().height = Math.round(getResources().getDimension(R.dimen.pic_size_15));

            // 刪除按鈕
            deleteImg.getLayoutParams().width = Math.round(getResources().getDimension(R.dimen.pic_size_small_icon));
            deleteImg.getLayoutParams().height = Math.round(getResources().getDimension(R.dimen.pic_size_small_icon));

            // 左右貼齊
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) studentLayout.getLayoutParams();
            // Zeroing the side margins makes the row and its one-pixel divider run edge to edge in
            // the list.
            layoutParams.leftMargin = 0;
            layoutParams.rightMargin = 0;
            studentLayout.setLayoutParams(layoutParams);

            LinearLayout.LayoutParams baselayoutParams = (LinearLayout.LayoutParams) baseline.getLayoutParams();
            baselayoutParams.height = 1;
            baselayoutParams.leftMargin = 0;
            baselayoutParams.rightMargin = 0;
            baseline.setLayoutParams(baselayoutParams);

            // Removes the exact StudentInfo instance from the list along with its row, then
            // refreshes the count, so the list, the rows and the counter stay in step.
            deleteImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedStds.remove(stdObj);
                    stdListLayout.removeView(stdItemLayout);
                    stdCountText.setText(String.valueOf(selectedStds.size()));
                }
            });
            stdListLayout.addView(stdItemLayout);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the header from reasonJson. The type name comes from IpointManager's type map by
     * type_id, the title prefers the intent's type_title over that name, and the reason's "point",
     * default "0", becomes the starting pointValue. The photo preview starts hidden.
     */
    private void fillReasonData() {
        String typeId = reasonJson.optString("point_type_id");
        typeId = reasonJson.optString("type_id");
        String point = reasonJson.optString("point", "0");
        String itvId = reasonJson.optString("interval_id");
        String limId = reasonJson.optString("point_limit_id");
        String reason = reasonJson.optString("reason");

        String typeName = ((JSONObject) IpointManager.getTypeMap().get(typeId)).optString("type_name");
        String itvName = (String) IpointManager.intervalNames.get(itvId);
        String limName = (String) IpointManager.limitNames.get(limId);
        String bgColor = IpointManager.getTypeColor(typeId);
        // The type label is coloured with the background colour IpointManager returns for this
        // type id.
        styler.newStyle().background(bgColor).radius(marginDoublePx).padding(marginQuarterPx, marginQuarterPx, marginPx, marginPx).applyTo(typeText);

        if (StringUtil.isBlank(typeTitle)) {
            titleText.setText(String.format("%s / %s", typeName, reason));
        } else {
            titleText.setText(String.format("%s / %s", typeTitle, reason));
        }

        typeText.setText(typeName);
        contentText.setText(String.format("%s", reason));
        pointValue = Integer.parseInt(point);
        pointEdit.setText(String.format("%d", pointValue));
        photoLayout.setVisibility(View.GONE);
    }

    private void showAlert(String title, String message) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    /**
     * Shows the progress dialog, then builds a permit_list with one entry per selected student and
     * posts it with the reason, activity, memo, picture path, amount and the giver's profile
     * fields. The call is tagged "manualGivePoint", which is how onApiSuccess recognises the
     * reply. An exception while building is only printed and leaves the progress dialog showing.
     */
    private void submitPoints(String picture) {
        progressDialog.setMessage(
                getString(R.string.loading));
        progressDialog.show();
        try {
            // 學生清單
            JSONArray permitList = new JSONArray();
            for (StudentInfo stdObj : (List<StudentInfo>) selectedStds) {
                JSONObject permitItem = new JSONObject();
                // Each permit entry carries the signed-in user's school number along with the
                // student's own idno and name.
                permitItem.put("permit_schno", userProfile.getSchno());
                permitItem.put("permit_idno", stdObj.getIdno());
                permitItem.put("permit_name", stdObj.getName());
                permitItem.put("permit_role", "std");
                permitList.put(permitItem);
            }

            // 準備發送
            JSONObject para = new JSONObject();

            para.put("method", "manualGivePoint");
            para.put("activity_uuid", activityJson.optString("uuid"));
            para.put("reason_uuid", reasonJson.optString("uuid"));
            para.put("reason_type_id", reasonJson.optString("type_id"));
            para.put("memo", memoEdit.getText().toString());
            para.put("picture", picture);
            // One amount applies to every student; the confirm dialog's total is this times the
            // size of permit_list.
            para.put("point", pointValue);
            para.put("give_schno", userProfile.getSchno()); // 給點人的學校號碼
            para.put("give_idno", userProfile.getIdno()); // 給點人的身分證字號
            para.put("give_name", userProfile.getName()); // 給點人的姓名
            para.put("give_posid", userProfile.getPosId()); // 給點人的職位代號
            para.put("give_posname", userProfile.getPosName()); // 給點人的職位名稱
            para.put("give_role", userProfile.getRole()); // 給點人的身份
            para.put("point_limit_id", reasonJson.optString("point_limit_id"));
            para.put("reason_interval_id", reasonJson.optString("interval_id"));
            para.put("permit_list", permitList);
            para.put("prog_dir", "app-ipoint2");

            // request
            ApiRequest2 request2 = new ApiRequest2(this);
            request2.post("manualGivePoint", globalConfig.getTargetUrlBase(), "web-ipoint/service/oauth_data/record/insert", para, globalConfig.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dismisses the progress dialog, then branches on the tag the request was sent with. For
     * manualGivePoint, a non-null msg in extra shows an alert whose OK finishes the activity.
     * Otherwise a first element whose "value" is above 0 opens the success dialog, and anything
     * else shows a toast.
     */
    @Override
    public void onApiSuccess(String method, String returnCode, JSONObject extra, JSONArray para) throws JSONException {
        AppLog.debug(tag, "ApiName = " + method + " returnCode = " + returnCode + " para = " + para + " extra = " + extra);
        progressDialog.dismiss();
        switch (method) {
            case "manualGivePoint":
                if (!extra.isNull("msg")) {
                    new AlertDialog.Builder(this)
                            .setTitle("提醒")
                            .setMessage(extra.getString("msg"))
                            .setCancelable(false)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .show();
                } else {
                    JSONObject resp = para.optJSONObject(0);
                    if (resp.optInt("value") > 0) {
                        showSuccessDialog();
                    } else {
                        Toast.makeText(this, extra.optString("msg", "給點失敗"), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            default:
                // Upload tags have the form "uploadData_<index>", so the part before the
                // underscore identifies them. The first file's full path is cut to start at
                // "/central" and passed on, for example "/srv/central/upload/a.jpg" becomes
                // "/central/upload/a.jpg".
                String[] apiTmpAry = method.split("_");
                if (apiTmpAry[0].equals("uploadData") && para.length() > 0) {
                    JSONObject obj = para.getJSONObject(0);
                    if (!obj.isNull("file_list")) {
                        JSONArray fileList = obj.getJSONArray("file_list");
                        if (fileList.length() > 0) {
                            JSONObject fileObj = fileList.getJSONObject(0);
                            if (!fileObj.isNull("filefullpath")) {
                                String filePath = fileObj.getString("filefullpath");
                                submitPoints(filePath.substring(filePath.indexOf("/central")));
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Shows the text after the first colon of the error message. For example, "E1: expired"
     * becomes " expired", and with no colon indexOf gives -1, so the whole message is shown.
     */
    @Override
    public void onApiError(String method, String returnCode, JSONObject extra) {
        AppLog.debug(tag, "ApiName = " + method + " returnCode = " + returnCode + " para = " + extra);
        progressDialog.dismiss();
        try {
            String error = extra.has("message") ? extra.getString("message") : getString(R.string.unkoown_error);
            String message = error.substring(error.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The parameter holds a file path (photoPath), not a Uri. When offline the progress dialog is
     * closed and a toast is shown. Otherwise the upload is tagged "uploadData_" plus the index, so
     * its reply arrives in the default branch of onApiSuccess, which then calls submitPoints.
     */
    protected void uploadPicture(String uri, int index) {
        progressDialog.setMessage(
                getString(R.string.loading));
        progressDialog.show();

        try {
            if (globalConfig.isNetworkAvailable(this)) {
                JSONObject extra = new JSONObject();
                extra.put("file", uri);
                extra.put("db", "false");
                extra.put("file", "true");
                extra.put("folder_name", "upload");

                final String apiName = "uploadData_" + index;
                final FileUploadRequest fileUpload = new FileUploadRequest(this);
                fileUpload.upload(apiName, globalConfig.getTargetUrlBase(), "oauth_upload/service/web-appparser/appparser/save", extra, globalConfig.getAccessToken(), uri);
            } else {
                progressDialog.dismiss();
                Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Code 100 rebuilds the selection from scratch out of the returned idnos, clearing the rows
     * and the list first. A missing extra yields an empty array and so an empty selection, while a
     * null intent leaves the current selection untouched. Unknown idnos and repeats are skipped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 100:
                if (data != null) {
                    stdListLayout.removeAllViews();
                    selectedStds.clear();
                    stdCountText.setText((String.valueOf(selectedStds.size())));
                    String[] stdIdnoArray = data.hasExtra("stdIdnoArray") ? data.getStringArrayExtra("stdIdnoArray") : new String[]{};
                    for (String idno : stdIdnoArray) {
                        StudentInfo stdObj = StudentRepository.getInstance(this).findByIdno(idno);
                        if (stdObj != null && !selectedStds.contains(stdObj)) {
                            selectedStds.add(stdObj);
                            addStudentView(stdObj);
                            stdCountText.setText((String.valueOf(selectedStds.size())));
                        }
                    }
                }
                break;
            // Only a RESULT_OK result is used. The file stored by the camera choice is registered
            // with the gallery, becomes photoPath and is previewed; without that file the user is
            // asked to try again.
            case 9981:
                if (resultCode == RESULT_OK) {
                    if (photoFile != null) {
                        AppLog.debug(tag, GlobalConfig.getInstance().getScreenWidth() + ", " + photoFile.getAbsolutePath());
                        permissionUtil.refreshGallery(photoFile);
                        photoPath = photoFile.getAbsolutePath();
                        showPhotoPreview(photoFile.getAbsolutePath());
                    } else {
                        showAlert("錯誤", "請重新嘗試");
                    }
                }
                break;
        }
    }

    /**
     * The argument is looked up as a card id despite its name. Unknown cards and students already
     * chosen are ignored, and a new one is appended the same way as a chooser result.
     */
    @Override
    public void onCardRead(String idno) {
        StudentInfo stdObj = StudentRepository.getInstance(this).findByCardId(idno);
        if (stdObj != null && !selectedStds.contains(stdObj)) {
            selectedStds.add(stdObj);
            addStudentView(stdObj);
            stdCountText.setText(String.valueOf(selectedStds.size()));
        }
    }

    @Override
    protected void onToolbarReady() {
        super.onToolbarReady();

        // set new title
        titleBar.setTitleText("我要給點");
    }

    /**
     * 成功後回應視窗
     */
    private void showSuccessDialog() {
        // Every button finishes the activity. Close and "continue" set RESULT_OK, while "view
        // history" sets maxPoint as the result code. The dialog is cancelable, and its dismiss
        // listener also sets RESULT_OK and finishes, so dismissing it any way ends the screen.
        View content = LayoutInflater.from(this).inflate(R.layout.dialog_ipoint_public_style, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        AlertDialog dialog;
        builder.setCancelable(true);
        builder.setView(content);
        dialog = builder.create();

        LinearLayout dialogLayout = content.findViewById(R.id.dialog_layout);
        RelativeLayout titleLayout = content.findViewById(R.id.title_layout);
        ImageView titlePic = content.findViewById(R.id.title_pic);
        AlleTextView titleText = content.findViewById(R.id.tv_title);
        ImageView closeBtn = content.findViewById(R.id.closeBtn);
        LinearLayout contentLayout = content.findViewById(R.id.content_layout);
        AlleTextView cancelBtn = content.findViewById(R.id.cancelBtn);
        AlleTextView confirmBtn = content.findViewById(R.id.confirmBtn);

        // 內容排版加入
        LayoutInflater inflater = LayoutInflater.from(this);
        View itemView = inflater.inflate(R.layout.dialog_item_ipoint_give_complete, null);
        contentLayout.addView(itemView);

        // 樣式
        styler.newStyle().background("#ffffff").radius(10).applyTo(dialogLayout);
        styler.newStyle().background("#05b2ab").cornerRadii(10, 10, 0, 0).padding(marginPlusHalfPx, marginPlusHalfPx, marginPlusHalfPx, marginPlusHalfPx).applyTo(titleLayout);
        styler.newStyle().pressedColors("#cecece", "#aeaeae").radius(20).padding(marginPx, marginPx, 0, 0).applyTo(cancelBtn);
        styler.newStyle().pressedColors("#05b2ab", "#05928b").radius(20).padding(marginPx, marginPx, 0, 0).applyTo(confirmBtn);

        // 非必要元件
        titlePic.setVisibility(View.GONE);

        // 設定內容
        titleText.setText("給點完成");
        cancelBtn.setText("查看給點歷程");
        confirmBtn.setText("繼續給點");

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
                dialog.dismiss();
            }
        });

        // 取消按鈕，查看給點歷程
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A result code other than RESULT_OK lets the caller tell that the user asked for
                // the history view.
                setResult(maxPoint);
                finish();
                dialog.dismiss();
            }
        });

        // 確認按鈕
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
                dialog.dismiss();
            }
        });

        // 視窗關閉時
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                setResult(RESULT_OK);
                finish();
            }
        });

        // 顯示
        dialog.show();
        // The window background is made transparent so the rounded white layout's corners show
        // through.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // The dialog width is 85% of the screen width, e.g. 1080 gives 918.
        dialog.getWindow().setLayout((int) (GlobalConfig.getInstance().getScreenWidth() * 0.85), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipoint_give_new);
        // The activity registers itself in GlobalConfig's activity list before any views are set
        // up.
        GlobalConfig.getInstance().addActivity(this);

        initComponents();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press is handled here; key repeats go to the superclass. An open end
        // drawer is closed instead of leaving the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (drawerLayout.isDrawerOpen(Gravity.END)) {
                drawerLayout.closeDrawer(Gravity.END);
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
