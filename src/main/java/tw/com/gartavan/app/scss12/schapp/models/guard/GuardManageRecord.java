/*
 * Shows one person's guard-management screen: their photo, contact details and validity period,
 * plus two tabs that list the person's bound cards and their entry/exit records, both loaded from
 * the server. Setup reads the launching intent's extras and then builds the views, navigation bar,
 * tabs, NFC reader and card-binding dialog. After that, onResume and onTabChanged request the
 * current tab's list. Every server call shows the shared progress dialog and posts through
 * ApiRequest2 or FileUploadRequest under an API name, and onApiResult switches on that name to
 * rebind the list, reload it or finish. Codes from the QR scanner, the NFC fragment or a
 * keyboard-style hardware scanner all end in bindCard, which keeps the code in qrCode for the next
 * bind request.
 */
package tw.com.gartavan.app.scss12.schapp.models.guard;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.SoundPool;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.AppLog;
import app.core.GlobalConfig;
import app.core.RefreshListener;
import app.util.ViewStyler;

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;

import util.DateUtil;
import files.FileUtils;
import permission.PermissionUtil;
import permission.PermissionHelper;
import callback.ApiCallback2;
import request.ApiRequest2;
import network.FileUploadRequest;
import card.CardIdHandler;
import account.AccountManager;
import manager.ContactManager;
import model.ContactInfo;
import model.UserProfile;
import base.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.NFClibs.CardReaderFragment;
import tw.com.gartavan.app.scss12.schapp.pub.FunctionTag;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class GuardManageRecord extends BaseActivity implements ApiCallback2, RefreshListener, CardIdHandler {
    /**
     * Keeps only the simple class name for log tags: for a name like a.b.GuardManageRecord,
     * lastIndexOf(".")+1 skips past the last dot and leaves GuardManageRecord.
     */
    private final String className = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".")+1);
    private GlobalConfig globalConfig;
    private UserProfile userProfile;
    private ProgressDialog progressDialog;
    private PermissionUtil photoHelper;
    private FileUtils fileHelper;
    private File photoFile = null;
    private RecordAdapter adapter;
    private LinearLayout phoneLinear, date_startLinear, date_endLinear, dateLayout;
    private AlleTextView nameText, groupText, phoneText, date_startText, date_endText, addText, establishText, noData;
    AlleTextView card_limitText;
    private RoundedImageView pictureImg;
    private AlleTextView sdateText, edateText;
    private RecyclerView recyclerView;

    /**
     * tabIndex decides which list onResume reloads and which row layout RecordAdapter inflates.
     * solbasid and reqOutId come from the intent and default to 0 when the extra is absent.
     */
    private int tabIndex, solbasid, reqOutId;
    private String type, picture, teaName, idNo, group, pNo, limit_sDate, limit_eDate, con_name, con_time;
    /**
     * Dates in this class are yyyyMMdd strings. cardNo and qrCode hold the pending card input,
     * which insertRfid sends once the status check returns.
     */
    private String cardNo = "", qrCode = "", sDate = "", eDate = "";
    private JSONArray solsrgp;
    private CardView deleteCard;
    private AlertDialog cardDialog, dateDialog, headshotDialog;
    private AlleTextView cardText, cancelText, confirmText;
    private EditText cardEdit;
    private SoundPool soundPool;
    private int soundId;
    private final boolean multiSelect = false;
    /**
     * Collects characters from hardware key events in the card dialog until Enter ends the code.
     */
    private String barcodeBuffer = "";
    private String pendingText = "請感應或掃描數位證";
    /**
     * Comma-prefixed list of the ids of cards with status "60", rebuilt by bindList. For ids 4 and
     * 9 it reads ",4,9", and the leading comma is stripped before sending.
     */
    private String selectedIds = "";

    /**
     * Registers the activity with GlobalConfig before inflating the layout. setup() needs the
     * layout because it looks up views straight away.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalConfig.getInstance().addActivity(this);
        setContentView(R.layout.activity_guard_manage_record);
        setup();
    }

    /**
     * Order matters here. readIntentExtras fills type, pNo and the limit dates that initViews and
     * initNavigationBar read. initViews must also find addText and the other views before
     * styleAddButton and setClickListeners use them.
     */
    private void setup() {
        // Initialize
        globalConfig = GlobalConfig.getInstance();
        userProfile = AccountManager.getInstance(this).getCurrentUser();
        progressDialog = new ProgressDialog(this);
        photoHelper = new PermissionUtil(this);
        fileHelper = new FileUtils(this);
        readIntentExtras();
        initViews();
        styleAddButton();
        initNavigationBar();
        initTabs();
        initNfc();
        initCardDialog();
        setClickListeners();

        // The entry/exit query defaults to the last 30 days, ending today. loadGuardList uses
        // these values whenever tab 1 loads.
        sDate = DateUtil.addDays(DateUtil.now(8), -30);
        eDate = DateUtil.now(8);
    }

    /**
     * Registered as a field initializer so it exists before the activity starts, which AndroidX
     * requires of registerForActivityResult. Picked images come back to onPhotoPicked.
     */
    ActivityResultLauncher pickMedia = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(),
            this::onPhotoPicked);

    /**
     * Turns the picked content URI into a file path and uploads the file only if it exists. A null
     * URI means the picker was closed without a choice, and only a debug line is logged.
     */
    private void onPhotoPicked(Uri uri) {
        if (uri != null) {
            AppLog.debug("PhotoPicker", "Selected URI: " + uri);
            String selectedImagePath = FileUtils.getPath(this, uri);
            File file = new File(selectedImagePath);
            if (file.exists()) {
                AppLog.debug(className, "file exist!");
                uploadPhoto(selectedImagePath);
            }else{
                showMessage("錯誤", "找不到檔案");
            }
        } else {
            AppLog.debug("PhotoPicker", "No media selected");
        }
    }

    private void onBackClick(View view) {
        goBack();
    }

    private void onDeleteClick(View view) {
        showDeleteConfirm();
    }

    /**
     * Opens a date picker preset to today, not to the current value, and routes the chosen date by
     * type. sdate and edate change the record search range and reload the list. limit_sdate and
     * limit_edate only update the range dialog's labels and fields until that dialog is confirmed.
     */
    private void openDatePicker(String type){
        String nowDate = DateUtil.now(8);
        int year = Integer.parseInt(nowDate.substring(0, 4));
        int month = Integer.parseInt(nowDate.substring(4, 6)) - 1;
        int day = Integer.parseInt(nowDate.substring(6, 8));

        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                String yearStr = String.valueOf(year);
                String monthStr = String.valueOf(month + 1);
                String dayStr = String.valueOf(day);
                // Builds yyyyMMdd with zero padding. month is 0-based, so month < 9 covers January
                // to September. Picking 5 February 2024 gives month 1 and day 5, so the string is
                // 20240205.
                String date = String.format("%s%s%s", yearStr, month < 9 ? "0" + monthStr : monthStr, day < 10 ? "0" +dayStr : dayStr);
                switch (type){
                    case "sdate":
                        sDate = date;
                        loadGuardList();

                        break;
                    case "edate":
                        eDate = date;
                        loadGuardList();
                        break;
                    case "limit_sdate":
                        sdateText.setText(DateUtil.format(date, "YYY/MM/dd"));
                        limit_sDate = date;
                        break;
                    case "limit_edate":
                        edateText.setText(DateUtil.format(date, "YYY/MM/dd"));
                        limit_eDate = date;
                        break;
                }
            }
        }, year, month, day);
        datePickerDialog.show();
    }

    /**
     * Shows the current photo, or the default icon when picture is blank, with edit, delete and
     * cancel actions. Every action dismisses the dialog after it is handled.
     */
    private void showHeadshotDialog(){
        View dateView = LayoutInflater.from(this).inflate(R.layout.dialog_guard_manage_headshot, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(dateView);

        headshotDialog = builder.create();

        // 為下方文字點擊事件做處理
        ImageView imageView = dateView.findViewById(R.id.imageView);
        AlleTextView cancel = dateView.findViewById(R.id.tv_cancel);
        AlleTextView delete = dateView.findViewById(R.id.tv_delete);
        AlleTextView edit = dateView.findViewById(R.id.tv_edit);

        String url;
        if (!StringUtil.isBlank(picture)) {
            // 開啟圖片
            url = globalConfig.getServerUrl().concat(picture);
            Glide.with(this).load(url).into(imageView);
        }else{
            imageView.setImageResource(R.drawable.icon_account_default);
        }
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()){
                    case R.id.tv_edit:
                        showPhotoSourceDialog();
                        break;
                    case R.id.tv_delete:
                        // Deleting sends an empty picture path. The updateSolHeadshot result then
                        // finds picture blank and shows the default icon.
                        updateHeadshot("");
                        break;
                }
                headshotDialog.dismiss();
            }
        };
        cancel.setOnClickListener(onClickListener);
        delete.setOnClickListener(onClickListener);
        edit.setOnClickListener(onClickListener);
        headshotDialog.show();
    }

    /**
     * Reuses the launching intent with all its extras and changes only the target class, so the
     * add-card screen receives the same person data.
     */
    private void openAddCard() {
        Intent intent = (getIntent()).setClass(this, GuardManageRecordAddCard.class);
        startActivity(intent);
    }

    /**
     * Edits the person's validity range. Confirm needs both limit dates set and an end date not
     * before the start; only then does it send updateSol, and a successful updateSol finishes this
     * screen.
     */
    private void showDateRangeDialog(){
        View dateView = LayoutInflater.from(this).inflate(R.layout.dialog_guard_manage_record2, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(dateView);

        dateDialog = builder.create();
        LinearLayout sdateLinear, edateLinear;
        // 為下方文字點擊事件做處理
        sdateLinear =  dateView.findViewById(R.id.sdateLinear);
        edateLinear =  dateView.findViewById(R.id.edateLinear);
        sdateText = dateView.findViewById(R.id.sdateText);
        edateText = dateView.findViewById(R.id.edateText);
        AlleTextView cancel = dateView.findViewById(R.id.cancelText);
        AlleTextView confirm = dateView.findViewById(R.id.confirmText);
        sdateText.setText(DateUtil.format(limit_sDate, "YYY/MM/dd"));
        edateText.setText(DateUtil.format(limit_eDate, "YYY/MM/dd"));

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()){
                    case R.id.sdateLinear:
                        openDatePicker("limit_sdate");
                        break;
                    case R.id.edateLinear:
                        openDatePicker("limit_edate");
                        break;
                    case R.id.cancelText:
                        dateDialog.dismiss();
                        break;
                    case R.id.confirmText:
                        // Empty dates make confirm do nothing, with no message shown. A
                        // daysBetween result below zero means the end date comes before the start
                        // date.
                        if(limit_sDate.equals("") || limit_eDate.equals("")){
                            return;
                        } else if(DateUtil.daysBetween(limit_sDate, limit_eDate) < 0){
                            showMessage(getString(R.string.notice), "日期錯誤");
                            return;
                        }
                        updateSol();
                        dateDialog.dismiss();
                        break;
                }
            }
        };
        sdateLinear.setOnClickListener(onClickListener);
        edateLinear.setOnClickListener(onClickListener);
        cancel.setOnClickListener(onClickListener);
        confirm.setOnClickListener(onClickListener);
        dateDialog.show();
    }

    /**
     * Camera keeps the returned file in photoFile so that onActivityResult can process and upload
     * it. Gallery goes through pickMedia and onPhotoPicked.
     */
    private void showPhotoSourceDialog() {
        String[] items = {"相機", "圖片庫"};

        new android.app.AlertDialog.Builder(this)
                .setTitle("請選擇")
                .setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        switch (which) {
                            case 0: // 相機
                                photoFile = photoHelper.takePhoto();
                                break;
                            case 1:
                                fileHelper.pickImage(pickMedia);
                                break;
                        }
                    }
                })
                .setNeutralButton("取消", null)
                .show();

    }

    private void styleAddButton() {
        ViewStyler.with(this).setColor("#4b75af").setType(1).applyTo(addText);
    }

    /**
     * Rebuilds the list from the server array and replaces the adapter each time. selectedIds is
     * reset first so it only holds ids from this response.
     */
    private void bindList(JSONArray jsonArray) throws JSONException {
        selectedIds = "";
        List data = new ArrayList();
        for (int a = 0; a < jsonArray.length(); a++) {
            JSONObject obj = jsonArray.optJSONObject(a);
            int id = obj.optInt("id");
            String status = obj.optString("status");
            if(status.equals("60")){
                //可使用
                selectedIds += String.format(",%s", id);
            }
            data.add(obj);
        }

        // The card tab gets three extra rows marked empty. Their holders hide the layout, so these
        // rows only add blank space at the end of the list.
        if(tabIndex == 0){
            for(int a = 0; a < 3; a++){
                JSONObject obj = new JSONObject();
                obj.put("empty", true);
                data.add(obj);
            }
        }

        AppLog.debug(className, "data = " + data);
        adapter = new RecordAdapter(this, data);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Reads the person data passed in by the caller. A malformed solsrgp value is only printed, so
     * solsrgp is left unset.
     */
    private void readIntentExtras(){
        Intent i = getIntent();
        solbasid = i.getIntExtra("solbasid", 0);
        reqOutId = i.getIntExtra("reqoutid", 0);
        type = i.getStringExtra("type");
        picture = i.getStringExtra("picture");
        teaName = i.getStringExtra("teaname");
        idNo = i.getStringExtra("idno");
        group = i.getStringExtra("group");
        pNo = i.getStringExtra("phone");
        limit_sDate = i.getStringExtra("limit_sdate");
        limit_eDate = i.getStringExtra("limit_edate");
        con_name = i.getStringExtra("con_user");
        con_time = i.getStringExtra("con_time");
        try {
            solsrgp = new JSONArray(i.getStringExtra("solsrgp"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the header from the intent data: photo, phone, name, validity line, creator line and,
     * for volunteers, group names.
     */
    private void initViews() {
        pictureImg = findViewById(R.id.pictureImg);
        nameText = findViewById(R.id.nameText);
        groupText = findViewById(R.id.groupText);
        phoneLinear = findViewById(R.id.phoneLinear);
        phoneText = findViewById(R.id.phoneText);
        card_limitText = findViewById(R.id.card_limitText);
        addText = findViewById(R.id.addText);
        date_startLinear = findViewById(R.id.date_startLinear);
        date_startText = findViewById(R.id.date_startText);
        date_endLinear = findViewById(R.id.date_endLinear);
        date_endText = findViewById(R.id.date_endText);
        noData = findViewById(R.id.noData);
        recyclerView = findViewById(R.id.recyclerView);
        dateLayout = findViewById(R.id.dateLayout);
        establishText = findViewById(R.id.establishText);
        deleteCard = findViewById(R.id.card_delete_all);

        String url;
        // Entries of type req load a photo from a fixed URL built from idNo, with the default icon
        // on error. Other types load the stored picture path from the app server.
        if(type.equals("req")){
            url = "https://photos.example/central/webapi/2020/public/DB2ADMIN/web-appparser/personal/" + idNo + ".png";
            Glide.with(this).load(url).error(R.drawable.icon_account_default).into(pictureImg);
        }else{
            if (!StringUtil.isBlank(picture)) {
                // 開啟圖片
                url = globalConfig.getServerUrl().concat(picture);
                Glide.with(this).load(url).into(pictureImg);
            }else{
                pictureImg.setImageResource(R.drawable.icon_account_default);
            }
        }

        // An empty phone number hides the whole phone row.
        if(pNo.equals("")){
            phoneLinear.setVisibility(View.GONE);
        }else{
            phoneText.setText(pNo);
        }
        nameText.setText(teaName);

        // With no end date, a saved person (solbasid > 0) shows a no-record notice and anyone else
        // has the line hidden. Otherwise the first eight characters of the end date are compared
        // as numbers with today's yyyyMMdd, so 20240131 < 20240201 reads as overdue.
        String limitText = "";
        if(limit_eDate.equals("")){
            //尚無紀錄
            if(solbasid > 0){
                limitText = "人員效期：尚無紀錄";
            }else{
                card_limitText.setVisibility(View.GONE);
            }
        }else{
            //逾期
            boolean isOverdue = Long.parseLong(limit_eDate.substring(0, 8)) < Long.parseLong(DateUtil.now(8));
            limitText = isOverdue ? "人員效期：已逾期" : String.format("人員效期：%s", DateUtil.format(limit_eDate, "YYY/MM/dd"));
        }

        SpannableString spannableString = new SpannableString(limitText);

        // The underline and blue colour mark the line as tappable in exactly the case where the
        // click handler opens the range dialog, which is when solbasid is not 0.
        if(solbasid != 0){
            // 設定底線
            spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
            // 設定文字顏色
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#1c70b7")), 0, spannableString.length(), 0);
        }
        card_limitText.setText(spannableString);

        // The creator is looked up by con_name in ContactManager. Without a match, both name and
        // time stay empty and the creator line is hidden.
        ContactManager contactManager = ContactManager.getInstance(this);
        ContactInfo contact = contactManager.findUser(con_name);
        String conName = "";
        String conTime = "";
        if(contact != null){
            conName = contact.getName();
            conTime = DateUtil.format(con_time, "YYY/MM/dd");
        }
        if(!(conName != null && !conName.equals("")) && conTime.equals("")){
            establishText.setVisibility(View.GONE);
        }else{
            establishText.setText(String.format("%s 於%s建立", conName, conTime));
        }

        // For type vol, group holds comma-separated ids, which are mapped to names through solsrgp
        // and joined with 、. For example, group "3,5" with ids 3→A and 5→B shows A、B.
        if(type.equals("vol")){
            Map<String, String> map = new HashMap<>();
            // 将jsonArray转换成Map
            for (int a = 0; a < solsrgp.length(); a++) {
                JSONObject obj = solsrgp.optJSONObject(a);
                int id = obj.optInt("id");
                String groupName = obj.has("group") ? obj.optString("group") : "";
                map.put(String.valueOf(id), groupName);
            }
            String names = "";
            String keys[] =  group.split(",");
            for(int a = 0; a < keys.length; a++){
                String name = map.get(keys[a]);
                if(names.equals("")){
                    names = name;
                }else{
                    names = names + "、" + name;
                }
            }
            groupText.setText(names);
        }
    }

    /**
     * One listener serves all the header controls. Taps are ignored while the progress dialog
     * shows, so repeated taps can't send a second request while one is in flight.
     */
    private void setClickListeners() {
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (progressDialog.isShowing()) {
                    return;
                }

                switch (v.getId()) {
                    case R.id.pictureImg:
                        // The headshot dialog opens only for the sol and vol types.
                        if (type.equals("sol") || type.equals("vol")) {
                            showHeadshotDialog();
                        }
                        break;
                    case R.id.addText:
                        openAddCard();
                        break;
                    case R.id.card_delete_all:
                        // Delete-all needs at least one usable card. substring(1) drops the
                        // leading comma of selectedIds, so ",4,9" is sent as "4,9".
                        if(StringUtil.isBlank(selectedIds)) {
                            return;
                        }
                        AlertDialog alertDialog = new AlertDialog.Builder(GuardManageRecord.this)
                                .setTitle("提示")
                                .setMessage("確定將所有卡片註銷?")
                                .setCancelable(false)
                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        deleteRfidByIds(selectedIds.substring(1));
                                    }
                                })
                                .setNegativeButton(R.string.cancel, null)
                                .show();
                        break;
                    case R.id.date_startLinear:
                        openDatePicker("sdate");
                        break;
                    case R.id.date_endLinear:
                        openDatePicker("edate");
                        break;
                    case R.id.card_limitText:
                        if(solbasid != 0){
                            showDateRangeDialog();
                        }
                        break;
                }
            }
        };
        addText.setOnClickListener(onClickListener);
        date_startLinear.setOnClickListener(onClickListener);
        date_endLinear.setOnClickListener(onClickListener);
        card_limitText.setOnClickListener(onClickListener);
        deleteCard.setOnClickListener(onClickListener);
        pictureImg.setOnClickListener(onClickListener);
    }

    /**
     * Builds the card-binding dialog once. It gathers a card number typed into cardEdit and a code
     * from the QR scanner, a hardware scanner or NFC, and then starts the status check.
     */
    private void initCardDialog() {
        View dateView = LayoutInflater.from(this).inflate(R.layout.dialog_guard_manage_record, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(dateView);

        cardDialog = builder.create();

        // 為下方文字點擊事件做處理
        cardText = dateView.findViewById(R.id.cardText);
        cardEdit = dateView.findViewById(R.id.cardEdit);
        cancelText = dateView.findViewById(R.id.cancelText);
        confirmText = dateView.findViewById(R.id.confirmText);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()){
                    case R.id.cancelText:
                        cardDialog.dismiss();
                        break;
                    case R.id.confirmText:
                        // The card number comes from the text field, and the code comes from the
                        // last scan. With no scan yet, the user is asked to scan, nothing is sent
                        // and the dialog stays open.
                        cardNo = cardEdit.getText().toString();
                        if(qrCode.equals("")){
                            showMessage("提示", pendingText);
                            return;
                        }
                        getRfidStatus(qrCode);
                        cardDialog.dismiss();
                        break;
                    case R.id.cardText:
                        // When requestIfMissing returns true, the scanner is not started on this
                        // tap. Otherwise the scanner opens with request code 100, which
                        // onActivityResult handles.
                        if (PermissionHelper.requestIfMissing(GuardManageRecord.this, null, new String[]{Manifest.permission.CAMERA}, null)) {
                            return;
                        }
                        Intent i = new Intent();
                        i.setClass(GuardManageRecord.this, QRCodeScannerView.class);
                        startActivityForResult(i, 100);
                        break;
                }
            }
        };
        cardText.setOnClickListener(onClickListener);
        cancelText.setOnClickListener(onClickListener);
        confirmText.setOnClickListener(onClickListener);

        // 點擊背景時移除輸入框焦點
        dateView.findViewById(R.id.layout).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Taking focus away from cardEdit matters because the key listener below only
                // buffers scanner input while cardEdit is not focused.
                cardEdit.clearFocus();
                cardText.requestFocus();
                return true;
            }
        });

        // Hardware scanners that type like a keyboard arrive here. Only key-up events with a scan
        // code count, and only while cardEdit isn't focused, so typing into the field is not
        // captured.
        cardDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                AppLog.debug("GuardManageAdd", "dispatchKeyEvent: " + event.toString() + ", focus: " + cardEdit.hasFocus());
                if (event.getAction() == KeyEvent.ACTION_UP && event.getScanCode() > 0) {
                    // 判斷是否鍵盤輸入，以focus判斷
                    if (!cardEdit.hasFocus()) {

                        // Key code 66 is KeyEvent.KEYCODE_ENTER, which ends a code. The buffer is
                        // bound, the buffer and text field are cleared, and the device vibrates.
                        // Any other key appends its Unicode character to the buffer.
                        if(event.getKeyCode() == 66){
                            // 結束刷卡碼傳入 barcodeBuffer 再讓 dialog 回傳回去
                            AppLog.debug(className, "barcode = " + barcodeBuffer);
                            bindCard(barcodeBuffer);
                            barcodeBuffer = "";
                            cardEdit.setText("");
                            Vibrator vib = (Vibrator) getApplication().getSystemService(Context.VIBRATOR_SERVICE);
                            vib.vibrate(100);
                        }else{
                            barcodeBuffer += (char) event.getUnicodeChar();
                        }
                    }
                }
                // The event is passed on to the activity's dispatchKeyEvent, and that result tells
                // the dialog whether the key was handled.
                return dispatchKeyEvent(event);
            }
        });
    }

    /**
     * Builds the two tab labels, card management and entry/exit records, as JSON for FunctionTag
     * with index 0 passed. replace is used when the container already holds a fragment, and add is
     * used otherwise.
     */
    private void initTabs() {
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment view = fm.findFragmentById(R.id.modeltabLayout);
        JSONArray data = new JSONArray();
        String[] tabName = new String[]{"卡片管理", "出入紀錄"};
        for(int a = 0; a < 2; a++){
            try {
                JSONObject obj = new JSONObject();
                obj.put("tagName", tabName[a]);
                data.put(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (view == null) {
            ft.add(R.id.modeltabLayout, FunctionTag.newInstance(data, 0));
            ft.commit();
        } else {
            ft.replace(R.id.modeltabLayout, FunctionTag.newInstance(data, 0));
            ft.commit();
        }
    }

    /**
     * The reader fragment is attached only when the device has an NFC adapter and it is switched
     * on. Any exception is printed, and the screen then runs without NFC.
     */
    private void initNfc(){
        try {
            NfcAdapter mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
            if (mNfcAdapter != null && mNfcAdapter.isEnabled()) {
                FrameLayout frameLayout = findViewById(R.id.NFCfragment);
                initNfcFragment();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void initNfcFragment() {
        try {
            NfcAdapter mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
            if (mNfcAdapter.isEnabled()) {
                FragmentManager fm = this.getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                // CardReaderFragment is given this activity, which implements CardIdHandler. Its
                // onScanCode binds scanned codes.
                ft.replace(R.id.NFCfragment, new CardReaderFragment(this));
                ft.commit();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Every scan source ends here. The code is kept in qrCode for the next confirm, and the
     * dialog's scan label changes to show that a card is bound.
     */
    private void bindCard(String barcode){
        qrCode = barcode;
        cardText.setText("已成功綁定數位證");
    }

    /**
     * Always adds a back button, and adds the delete button only for sol and vol. The title
     * follows the same type switch, with a generic title for any other type.
     */
    private void initNavigationBar() {
        // 創建 NavigationBar
        NavigationBar navigationBar = NavigationBar.createDefault();

        // 創建左側返回按鈕
        ImageView backButton = NavigationBar.createImageView(this,
                R.drawable.icon_chevron_left,
                null, null, Color.WHITE,
                v -> onBackClick(v));

        Resources resources = getResources();
        // 創建右側刪除按鈕
        ImageView deleteButton = NavigationBar.createImageView(this,
                R.drawable.icon_trashcan_white2,
                resources.getDimension(R.dimen.pic_size),
                resources.getDimension(R.dimen.pic_size),
                Color.WHITE,
                v -> onDeleteClick(v));

        // Apply custom margins to buttons
        float editMargin = resources.getDimension(R.dimen.margin_plus_half);

        // Add views to NavigationBar
        navigationBar.addLeftView(backButton);
        String title = "";
        if (type.equals("sol")) {
            navigationBar.addRightViewWithMargin(deleteButton, editMargin);
            title = "常客管理";
        } else if (type.equals("vol")) {
            navigationBar.addRightViewWithMargin(deleteButton, editMargin);
            title = "志工管理";
        }else if (type.equals("req")) {
            title = "外聘教師管理";
        }else{
            title = "人員管理";
        }
        navigationBar.setTitleText(title);

        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fragment = fm.findFragmentById(R.id.modeltopLayout);

        if (fragment == null) {
            ft.add(R.id.modeltopLayout, navigationBar);
            ft.commit();
        } else {
            ft.replace(R.id.modeltopLayout, navigationBar);
            ft.commit();
        }
    }

    /**
     * Shows the progress dialog, then sends the file through FileUploadRequest under the name
     * upload. Its result in onApiResult extracts the stored path and calls updateHeadshot.
     */
    protected void uploadPhoto(String uri) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        try {
            boolean isOnline = globalConfig.isNetworkAvailable(this);
            // Without a network only a toast is shown, and the progress dialog that was already
            // opened is closed.
            if (isOnline) {
                JSONObject paras = new JSONObject();
                paras.put("file", uri);
                paras.put("db", "false");
                paras.put("file", "true");
                FileUploadRequest req = new FileUploadRequest(this);
                req.upload("upload", globalConfig.getServerUrl(),
                        "oauth_upload/service/web-appparser/appparser/save", paras,globalConfig.getToken(), uri);

            } else{
                progressDialog.dismiss();
                Toast.makeText(this,R.string.no_network, Toast.LENGTH_SHORT).show();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void goBack(){
        finish();
    }

    /**
     * Asks for confirmation before deleteSol, whose success finishes the activity.
     */
    public void showDeleteConfirm(){
        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("確定要刪除此人員")
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteSol();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();;
    }

    /**
     * Shows a non-cancelable alert with a single confirm button.
     */
    private void showMessage(String title, String message){
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    /**
     * Called with the chosen tab index. It clears the old rows first so they don't show under the
     * new layout, and it stores tabIndex before loading because the adapter reads it for the view
     * type.
     */
    @Override
    public void onTabChanged(int tabIndex) {
        if (adapter != null) {
            adapter.clear();
        }
        this.tabIndex = tabIndex;
        switch (tabIndex) {
            case 0:
                dateLayout.setVisibility(View.GONE);
                addText.setVisibility(View.VISIBLE);
                deleteCard.setVisibility(View.GONE);
                loadCardList();
                break;
            case 1:
                dateLayout.setVisibility(View.VISIBLE);
                addText.setVisibility(View.GONE);
                deleteCard.setVisibility(View.GONE);
                loadGuardList();
                break;
        }
    }

    /**
     * Called with a scanned code. The work goes through BarcodeRunnable, which posts back to the
     * UI thread for feedback and bindCard.
     */
    @Override
    public void onScanCode(String qrcode) {
        Thread t = new Thread(new BarcodeRunnable(this,qrcode));
        t.start();
    }

    /**
     * Request code 9981 reads photoFile from takePhoto, processes it and uploads it; a null
     * photoFile asks the user to try again. Request code 100 takes the scan_code extra from the QR
     * scanner and binds it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 9981:
                if (resultCode == RESULT_OK) {
                    if (photoFile != null){
                        AppLog.debug(className, GlobalConfig.getInstance().getScreenWidth() + ", " + photoFile.getAbsolutePath() );
                        photoHelper.processImage(photoFile);
                        uploadPhoto(photoFile.getAbsolutePath());
                    }else{
                        showMessage("錯誤", "請重新嘗試");
                    }
                }
                break;
            case 100: //QR code scanner
                if (data != null) {
                    String qrcode = data.getStringExtra("scan_code");
                    AppLog.debug(className, "qrcode = " + qrcode);
                    bindCard(qrcode);
                }
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        AppLog.debug(className, String.valueOf(event));
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The SoundPool lives only while the activity is resumed. It is released here and rebuilt in
     * onResume, so the feedback sound can only play between those two calls.
     */
    @Override
    public void onPause() {
        super.onPause();
        soundPool.release();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Up to 3 streams at once. The card sound's id is kept for PlayFeedbackRunnable.
        soundPool = new SoundPool(3, 1, 100);
        soundId = soundPool.load(this, R.raw.card, 1);

        // The current tab's list reloads on every resume, so changes made on the add-card screen
        // show up on return.
        if (tabIndex == 1) {
            loadGuardList();
        } else {
            loadCardList();
        }
    }

    /**
     * Deletes one card by id. It shares the delRfid API name with deleteRfidByIds, so both go
     * through the same result branch, which reloads the card list.
     */
    protected void deleteRfid(int id){
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            JSONObject paras = new JSONObject();
            paras.put("method","deleteRfid");
            paras.put("id", id);
            new ApiRequest2(this).post("delRfid",
                    globalConfig.getServerUrl(),
                    "web-guard/service/oauth_data/manage/delete", paras,globalConfig.getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a comma-separated id list under ids instead of a single id.
     */
    protected void deleteRfidByIds(String ids){
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            JSONObject paras = new JSONObject();
            paras.put("method","deleteRfid");
            paras.put("ids", ids);
            new ApiRequest2(this).post("delRfid",
                    globalConfig.getServerUrl(),
                    "web-guard/service/oauth_data/manage/delete", paras,globalConfig.getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void deleteSol(){
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            JSONObject paras = new JSONObject();
            paras.put("method","deleteSol");
            paras.put("solbasid", solbasid);
            new ApiRequest2(this).post("delSol",
                    globalConfig.getServerUrl(),
                    "web-guard/service/oauth_data/manage/delete", paras,globalConfig.getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests the cards bound to idNo. The result arrives as getCard and goes through bindList.
     */
    protected void loadCardList(){
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            JSONObject paras = new JSONObject();
            paras.put("method","getCardList");
            paras.put("idno", idNo);
            new ApiRequest2(this).post("getCard",
                    globalConfig.getServerUrl(),
                    "web-guard/service/oauth_data/card/select", paras,globalConfig.getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes the range labels before the request so they show what is being queried. The person
     * type is mapped to a classify code, and any other type sends an empty code.
     */
    protected void loadGuardList(){
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            date_startText.setText(DateUtil.format(sDate, "YYY/MM/dd"));
            date_endText.setText(DateUtil.format(eDate, "YYY/MM/dd"));
            String classfiy = "";
            if(type.equals("sol")){
                classfiy = "01";
            }else if(type.equals("vol")){
                classfiy = "03";
            }else if(type.equals("req")){
                classfiy = "02";
            }
            JSONObject paras = new JSONObject();
            paras.put("method", "searchGuardList");
            paras.put("classify", classfiy);
            paras.put("key", idNo);
            paras.put("sdate", sDate);
            paras.put("edate", eDate);
            new ApiRequest2(this).post("getGuard",
                    globalConfig.getServerUrl(),
                    "web-guard/service/oauth_data/guard/select", paras,globalConfig.getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the server about the scanned code before binding. The getRfidStatus result decides
     * whether insertRfid runs at once or only after the user confirms the server's message.
     */
    protected void getRfidStatus(String rfid_key16){
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            JSONObject paras = new JSONObject();
            paras.put("method","getRfidStatus");
            paras.put("rfid_key16", rfid_key16);
            paras.put("name", teaName);
            new ApiRequest2(this).post("getRfidStatus",
                    globalConfig.getServerUrl(),
                    "web-guard/service/oauth_data/manage/insert", paras,globalConfig.getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds cardNo (as rfid_keyout) and the scanned code to this person. Both solbasid and
     * reqOutId are sent, and either may be 0.
     */
    protected void insertRfid(String rfid_keyout, String rfid_key16){
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            JSONObject paras = new JSONObject();
            paras.put("method","insertRfid");
            paras.put("solbasid", solbasid);
            paras.put("reqoutid", reqOutId);
            paras.put("rfid_keyout", rfid_keyout);
            paras.put("rfid_key16", rfid_key16);
            new ApiRequest2(this).post("insertRfid",
                    globalConfig.getServerUrl(),
                    "web-guard/service/oauth_data/manage/insert", paras,globalConfig.getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the validity range together with the current user's school year and semester.
     */
    protected void updateSol(){
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        try {
            JSONObject paras = new JSONObject();
            paras.put("method","updateSol");
            paras.put("solbasid", solbasid);
            paras.put("sdate", limit_sDate);
            paras.put("edate", limit_eDate);
            paras.put("seyear", userProfile.getSchoolYear());
            paras.put("sesem", userProfile.getSemester());
            new ApiRequest2(this).post("updateSol",
                    globalConfig.getServerUrl(),
                    "web-guard/service/oauth_data/manage/update", paras,globalConfig.getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps path in uploadedPath before sending, because the updateSolHeadshot handler displays
     * uploadedPath rather than reading a path from the response.
     */
    protected void updateHeadshot(String path){
        uploadedPath = path;
        try {
            JSONObject paras = new JSONObject();
            paras.put("method","updateSolHeadshot");
            paras.put("solbasid", solbasid);
            paras.put("picture", path);
            new ApiRequest2(this).post("updateSolHeadshot",
                    globalConfig.getServerUrl(),
                    "web-guard/service/oauth_data/manage/update", paras, globalConfig.getToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the progress dialog and shows the message from reqPara, or a generic one, cut after
     * its first colon. For example, "E01:Card used" shows "Card used". With no colon, indexOf
     * gives -1, so the substring starts at 0 and the whole text stays.
     */
    @Override
    public void onApiError(String apiName, String errorMsg, JSONObject reqPara) {
        AppLog.debug(className, "ApiName = " + apiName + " returnCode = " + errorMsg + " para = " + reqPara);
        try {
            progressDialog.dismiss();
            String msg = "";
            if (reqPara.has("message"))
                msg = reqPara.getString("message");
            else
                msg = getString(R.string.unkoown_error);

            msg = msg.substring(msg.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(msg)
                    .setPositiveButton(R.string.confirm, null)
                    .show();


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Path of the photo being saved, shared between the upload result, updateHeadshot and the
     * updateSolHeadshot result.
     */
    private String uploadedPath;
    /**
     * Dispatches on the API name given when the request was sent. The progress dialog is closed
     * first for every result.
     */
    @Override
    public void onApiResult(String apiName, String method, JSONObject reqPara, JSONArray dataArray) throws JSONException {
        AppLog.debug(className, "ApiName = " + apiName + " returnCode = " + method + " para = " + dataArray+ " extra = " +reqPara);
        progressDialog.dismiss();
        switch (apiName) {
            case "getGuard":
            case "getCard":
                // noData follows the server's count rather than the list size, so the padding rows
                // on the card tab don't hide it.
                if(dataArray.length() > 0){
                    noData.setVisibility(View.GONE);
                }else{
                    noData.setVisibility(View.VISIBLE);
                }

                bindList(dataArray);
                break;
            case "delSol":
                progressDialog.dismiss();
                // Write results read value from the first array element, and anything above 0
                // counts as success. On failure, the msg from reqPara is shown, or a default text
                // if there is none.
                if(dataArray.optJSONObject(0).optInt("value") > 0){
                    Toast.makeText(this,"註銷成功", Toast.LENGTH_SHORT).show();
                    finish();
                }else {
                    String msg = "註銷失敗";
                    if(reqPara.has("msg")){
                        msg = reqPara.optString("msg") ;
                    }
                    showMessage(getString(R.string.notice), msg);
                }
                break;
            case "updateSol":
                progressDialog.dismiss();
                if(dataArray.optJSONObject(0).optInt("value") > 0){
                    Toast.makeText(this,"修改成功", Toast.LENGTH_SHORT).show();
                    finish();
                }else{
                    String msg = "綁定失敗";
                    if(reqPara.has("msg")){
                        msg = reqPara.optString("msg") ;
                    }
                    showMessage(getString(R.string.notice), msg);
                }
                break;
            case "insertRfid":
                progressDialog.dismiss();
                if(dataArray.optJSONObject(0).optInt("value") > 0){
                    Toast.makeText(this,"綁定成功", Toast.LENGTH_SHORT).show();
                    // On success the card list is reloaded so the new card appears.
                    loadCardList();
                }else{
                    String msg = "綁定失敗";
                    if(reqPara.has("msg")){
                        msg = reqPara.optString("msg") ;
                    }
                    showMessage(getString(R.string.notice), msg);
                }
                break;
            case "delRfid":
                progressDialog.dismiss();
                if(dataArray.optJSONObject(0).optInt("value") > 0){
                    Toast.makeText(this,"註銷成功", Toast.LENGTH_SHORT).show();
                    loadCardList();
                }else {
                    String msg = "註銷失敗";
                    if(reqPara.has("msg")){
                        msg = reqPara.optString("msg") ;
                    }
                    showMessage(getString(R.string.notice), msg);
                }
                break;
            case "getRfidStatus":
                progressDialog.dismiss();
                // A value of "0" shows the server's msg and binds only if the user confirms. Any
                // other value binds right away with the stored cardNo and qrCode.
                if(dataArray.getJSONObject(0).optString("value").equals("0")){
                    String msg = reqPara.has("msg") ? reqPara.optString("msg") : "";
                    AlertDialog alertDialog = new AlertDialog.Builder(this)
                            .setTitle("提示")
                            .setMessage(msg)
                            .setCancelable(false)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    insertRfid(cardNo, qrCode);
                                }
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .show();
                }else{
                    insertRfid(cardNo, qrCode);
                }
                break;
            case "upload":
                progressDialog.dismiss();
                if(dataArray.length() > 0){
                    JSONObject obj = dataArray.getJSONObject(0);
                    if(!obj.isNull("file_list")){
                        JSONArray fileList = obj.getJSONArray("file_list");
                        if(fileList.length() > 0){
                            obj = fileList.getJSONObject(0);
                            if(!obj.isNull("filefullpath")){
                                String url = obj.getString("filefullpath");
                                int index = url.indexOf("/central");
                                uploadedPath = url.substring(index);
                                updateHeadshot(uploadedPath);
                            }
                        }
                    }
                }
                break;
            case "updateSolHeadshot":
                progressDialog.dismiss();
                String url;
                // Adopts uploadedPath as the current picture so the headshot dialog shows it next
                // time. An empty path falls back to the default icon.
                picture = uploadedPath;
                if (!StringUtil.isBlank(picture)) {
                    // 開啟圖片
                    url = globalConfig.getServerUrl().concat(picture);
                    Glide.with(this).load(url).into(pictureImg);
                }else{
                    pictureImg.setImageResource(R.drawable.icon_account_default);
                }
                break;
        }
    }

    /**
     * Carries the activity and the scanned code to a new thread. That thread only posts
     * PlayFeedbackRunnable back to the UI thread, where the views and the SoundPool are used.
     */
    public class BarcodeRunnable implements Runnable{
        String rfid;
        GuardManageRecord record;
        public BarcodeRunnable(GuardManageRecord record, String rfid){
            this.rfid = rfid;
            this.record = record;
        }
        @Override
        public void run(){
            record.runOnUiThread(new PlayFeedbackRunnable(this));
        }
    }

    /**
     * Runs on the UI thread: it vibrates for 100 ms, plays the loaded card sound and binds the
     * code.
     */
    private class PlayFeedbackRunnable implements Runnable{
        final BarcodeRunnable barcodeRunnable;
        PlayFeedbackRunnable(BarcodeRunnable barcodeRunnable){
            this.barcodeRunnable = barcodeRunnable;
        }
        @Override
        public void run(){
            Vibrator vib = (Vibrator) barcodeRunnable.record.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
            vib.vibrate(100);
            soundPool.play(soundId, (float) 15.0, (float) 15.0, 1, 0, (float) 1);
            AppLog.debug(className, "rfid = " + barcodeRunnable.rfid);
            bindCard(barcodeRunnable.rfid);
        }
    }

    /**
     * A single adapter serves both tabs. Every row's view type is the current tabIndex, so 0
     * inflates card rows and 1 inflates record rows.
     */
    public class RecordAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        private List items;

        /**
         * These match the tabIndex values: 0 for the card tab and 1 for the record tab.
         */
        private final int TYPE_CARD = 0;
        private final int TYPE_TIME = 1;

        public RecordAdapter(Context context, List items){
            this.inflater = LayoutInflater.from(context);
            this.items = items;
        }

        /**
         * Replaces the list reference rather than emptying it, so the list passed to the
         * constructor is left as it was.
         */
        public void clear() {
            items = new ArrayList();
            notifyDataSetChanged();
        }
        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Returns the same type for every position, read from tabIndex at call time.
            // onTabChanged clears the rows, and bindList creates a new adapter for each response.
            return tabIndex;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            RecyclerView.ViewHolder viewHolder = null;
            if (viewType == TYPE_TIME) {
                view = inflater.inflate(R.layout.activity_guard_manage_record_list, parent, false);
                viewHolder = new RecordAdapter.TimeViewHolder(view);
            }else{
                view = inflater.inflate(R.layout.activity_guard_manage_record_list2, parent, false);
                viewHolder = new RecordAdapter.CardViewHolder(view);
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Padding rows are JSONObjects too, so this cast holds for every position.
            JSONObject jsonObject = (JSONObject) items.get(position);

            switch (getItemViewType(position)) {
                case TYPE_CARD:
                    ((RecordAdapter.CardViewHolder)holder).bind(jsonObject);
                    break;
                case TYPE_TIME:
                    ((RecordAdapter.TimeViewHolder)holder).bind(jsonObject);
                    break;
            }
        }
        class CardViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            AlleTextView rfidKeyOutText, cardText;;
            ImageView cardImg, deleteImg;
            CardView cardView;
            CheckBox checkBox;

            CardViewHolder(View view){
                super(view);
                layout = view.findViewById(R.id.layout);
                rfidKeyOutText = view.findViewById(R.id.rfid_keyout);
                cardText = view.findViewById(R.id.cardText);
                cardImg = view.findViewById(R.id.cardImg);
                cardView = view.findViewById(R.id.cardView);
                deleteImg = view.findViewById(R.id.deleteImg);
                checkBox = view.findViewById(R.id.checkBox);
            }

            /**
             * Sets every field on each bind because holders are reused. Status "60" shows green
             * with a delete action. Other statuses show grey and the no-digital-card text when
             * rfid_key16 is empty, and red otherwise.
             */
            public void bind(JSONObject obj){
                boolean isEmpty = obj.optBoolean("empty");
                if(isEmpty){
                    layout.setVisibility(View.INVISIBLE);
                }else{
                    layout.setVisibility(View.VISIBLE);
                }
                // Captured as final so the delete dialog's listener deletes this row's card.
                final int optInt = obj.optInt("id");
                final String optString = obj.has("rfid_keyout") ? obj.optString("rfid_keyout") : "";
                String status = obj.has("status") ? obj.optString("status") : "";
                String rfid_key16 = obj.has("rfid_key16") ? obj.optString("rfid_key16") : "";
                String edate = obj.has("edate") ? obj.optString("edate") : "";
                String edateText = "";
                checkBox.setVisibility(View.GONE);

                if(status.equals("60")){
                    //可使用
                    cardView.setCardBackgroundColor(Color.parseColor("#1fb28b"));
                    cardImg.setImageResource(R.drawable.icon_card_white);
                    edateText = edate.equals("") ? "可使用" : String.format("效期至%s", DateUtil.format(edate, "YYY/MM/dd"));

                    deleteImg.setVisibility(View.VISIBLE);
                    deleteImg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog alertDialog = new AlertDialog.Builder(GuardManageRecord.this)
                                    .setTitle("提示")
                                    .setMessage("確定停用「" + optString + "」?")
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            deleteRfid(optInt);
                                        }
                                    })
                                    .setNegativeButton(R.string.cancel, null)
                                    .show();
                        }
                    });
                }else{
                    //不可使用
                    if(rfid_key16.equals("")){
                        //無數位證
                        cardView.setCardBackgroundColor(Color.parseColor("#b2b2b2"));
                        cardImg.setImageResource(R.drawable.icon_x_white);
                        edateText = "無數位證";
                    }else{
                        cardView.setCardBackgroundColor(Color.parseColor("#e04f4f"));
                        cardImg.setImageResource(R.drawable.icon_card_white);
                        edateText = "不可使用";
                    }
                    deleteImg.setVisibility(View.GONE);
                }
                // An empty rfid_keyout shows a placeholder label instead of a blank.
                if(optString.equals("")){
                    rfidKeyOutText.setText("無卡片外觀碼");
                }else{
                    rfidKeyOutText.setText(optString);
                }

                cardText.setText(edateText);
            }
        }

        class TimeViewHolder extends RecyclerView.ViewHolder{
            LinearLayout layout;
            AlleTextView dateText, comeTimeText, leaveTimeText;

            TimeViewHolder(View view){
                super(view);
                layout = view.findViewById(R.id.layout);
                dateText = view.findViewById(R.id.dateText);
                comeTimeText = view.findViewById(R.id.come_timeText);
                leaveTimeText = view.findViewById(R.id.leave_timeText);
            }

            /**
             * The date comes from come_time and is overwritten from leave_time when that is
             * present. Each time line is cleared when its value is empty, so a reused holder shows
             * no old times.
             */
            public void bind(JSONObject obj){
                boolean isEmpty = obj.optBoolean("empty");
                if(isEmpty){
                    layout.setVisibility(View.INVISIBLE);
                }else{
                    layout.setVisibility(View.VISIBLE);
                }
                String come_time = obj.has("come_time") ? obj.optString("come_time") : "";
                String leave_time = obj.has("leave_time") ? obj.optString("leave_time") : "";

                if(!come_time.equals("")){
                    dateText.setText(DateUtil.format(come_time, "MM/dd(E)"));
                    comeTimeText.setText(DateUtil.format(come_time, "HH:mm 入校"));
                }else{
                    comeTimeText.setText("");
                }

                if(!leave_time.equals("")){
                    dateText.setText(DateUtil.format(leave_time, "MM/dd(E)"));
                    leaveTimeText.setText(DateUtil.format(leave_time, "HH:mm 離校"));
                }else{
                    leaveTimeText.setText("");
                }
            }
        }
    }
}
