/*
 * Runs a punch-in and punch-out screen whose buttons are enabled only while the device is inside a
 * beacon region listed by the server. initScreen wires the views, the permission callbacks and an
 * optional beacon passed in the intent. checkPermissions then sets the locationGranted,
 * bluetoothReady and bleSupported flags, and startBeaconScan needs all three before it creates the
 * scanner and requests the beacon list. Scanner callbacks write into the shared beacon maps and
 * call selectNearestBeacon, which picks the strongest signal and refreshes the buttons. Server
 * replies come back through onApiSuccess or onApiError, keyed by the request name given to
 * ApiRequest2, and every punch reply triggers a reload of the sign log.
 */
package tw.com.gartavan.app.scss12.schapp.models.absent;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.makeramen.roundedimageview.RoundedImageView;

import util.DateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import photo.PhotoLoader;

import permission.PermissionHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import callback.ApiCallback;
import callback.ApiCallback2;

import request.ApiRequest2;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.AppLog;
import app.core.GlobalConfig;

import account.AccountManager;
import data.ClassNameLookup;
import data.StudentRepository;

import model.AbsentPresenter;
import model.StudentInfo;
import model.UserProfile;

import base.BaseActivity;

import app.util.AnalyticsTracker;

import beacon.BeaconScanner;
import beacon.ScanRegion;
import beacon.ScannedBeacon;

/**
 * Acts as the callback for its own ApiRequest2 calls, so every request made here reports back
 * through onApiStart, onApiSuccess, onApiError and onApiRawResponse on this instance.
 */
public class BLESignActivity extends BaseActivity implements ApiCallback2, ApiCallback {

    /**
     * Keeps only the text after the last dot of the class name, so "a.b.BLESignActivity" gives
     * "BLESignActivity" as the log tag.
     */
    private final String logTag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    /**
     * Bound to the looper of the thread that builds the activity, which is the main thread, so the
     * posted scanRunnable may touch views.
     */
    private final Handler handler = new Handler(Looper.myLooper());

    private GlobalConfig userSession;
    private UserProfile account;
    private ProgressDialog progressDialog;

    // 使用者資訊
    RoundedImageView headshotImage;
    AlleTextView nameText, schoolNameText;
    AlleTextView inTimeText, outTimeText, timeText, dateText, searchingText, areaText;
    CardView inButton, outButton;

    LinearLayout teacherLayout, studentLayout, bluetoothHintLayout, locationHintLayout;
    // 早晚打卡
    AlleTextView mornInTimeText, mornOutTimeText;
    CardView mornInButton, mornOutButton;
    /**
     * Filled from the sign log reply and compared with the current time before a check-out; while
     * it is empty, no early check-out warning is shown.
     */
    String punchOutTime = "";

    // 藍牙掃描圖示狀態
    private boolean beaconFound = false;
    /**
     * Set in initScreen to refreshScanStatus, which posts itself again every second; onResume
     * starts that loop and onPause stops it.
     */
    private Runnable scanRunnable;
    boolean locationGranted;
    boolean bluetoothReady;
    boolean bleSupported;
    private PermissionHelper.PermissionCallback locationCallback;
    private PermissionHelper.PermissionCallback bluetoothCallback;
    // 藍牙beacon資料
    Map beaconStatusMap   = new HashMap();
    Map beaconJsonMap     = new HashMap();
    Map beaconValueMap    = new HashMap();
    /**
     * Holds the keys in the order the server listed them, and selectNearestBeacon walks them in
     * this order, so on equal strength the earlier key wins.
     */
    List beaconKeys       = new ArrayList();
    JSONObject nearestBeacon = null;
    int unusedCount = 0;
    /**
     * True while the beacon handed in through the intent is still shown; it stops
     * selectNearestBeacon from clearing it until a ranged beacon with a real signal replaces it.
     */
    boolean useIntentBeacon = false;

    BeaconScanner beaconManager;
    /**
     * Counts calls to checkPermissions, which the permission callbacks call again; the count stops
     * that chain after three passes.
     */
    int permissionRetries = 0;

    /**
     * Chooses the layout by user type: "sch" shows the teacher layout with name and title, "std"
     * shows the student layout with a class-and-seat line, and any other type hides both.
     */
    private void updateProfileView() {
        if(account.getUserType().equals("sch")) {
            this.teacherLayout.setVisibility(View.VISIBLE);
            this.studentLayout.setVisibility(View.GONE);
            // 教職員
            String name = String.format("%s %s", account.getName(), account.getTitle());
            String schName = account.getSchoolName();
            this.nameText.setText(name);
            this.schoolNameText.setText(schName);
            PhotoLoader.loadTeacherPhoto(this.headshotImage);
        } else if(account.getUserType().equals("std")) {
            this.teacherLayout.setVisibility(View.GONE);
            this.studentLayout.setVisibility(View.VISIBLE);
            StudentInfo rec = StudentRepository.getInstance(this)
                    .getStudent(account.getStudentId());
            // With no stored record for the student the method returns here, so the name and
            // school texts keep their layout values.
            if(rec == null) { return; }
            String stdName = rec.getClassId();
            String clsName = rec.getGradeId();
            String stdSeatno = rec.getSeatNo();
            // The lookup key joins the getGradeId value and then the getClassId value with nothing
            // between them.
            AbsentPresenter cls = ClassNameLookup.getInstance(this)
                    .find(clsName + stdName);
            String name = String.format("%s", account.getName());
            // 沒有班級資料時不更新姓名欄位
            if (cls != null) {
                String stdClassStudent = String.format("%s %s %s號", account.getName(), cls.getClassName(), stdSeatno);
                this.nameText.setText(stdClassStudent);
            }
            this.schoolNameText.setText(account.getSchoolName());
            PhotoLoader.loadStudentPhoto(this.headshotImage, account.getSchoolCode(), account.getStudentId());
        } else {
            this.teacherLayout.setVisibility(View.GONE);
            this.studentLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 畫面元件
     */
    private void bindViews() {
        this.headshotImage      = findViewById(R.id.headshotPic);
        this.nameText           = findViewById(R.id.nameText);
        this.schoolNameText     = findViewById(R.id.schnameText);
        this.inTimeText         = findViewById(R.id.inTimeText);
        this.outTimeText        = findViewById(R.id.outTimeText);
        this.timeText           = findViewById(R.id.timeText);
        this.dateText           = findViewById(R.id.dateText);
        this.inButton           = findViewById(R.id.inBtn);
        this.outButton          = findViewById(R.id.outBtn);
        this.teacherLayout      = findViewById(R.id.teaLayout);
        this.studentLayout      = findViewById(R.id.stdLayout);
        this.mornInTimeText     = findViewById(R.id.mornInTimeText);
        this.mornOutTimeText    = findViewById(R.id.mornOutTimeText);
        this.mornInButton       = findViewById(R.id.mornInBtn);
        this.mornOutButton      = findViewById(R.id.mornOutBtn);
        this.bluetoothHintLayout = findViewById(R.id.hint_bluetooth);
        this.searchingText      = findViewById(R.id.tv_searching);
        this.areaText           = findViewById(R.id.tv_area);
        this.locationHintLayout = findViewById(R.id.hint_location);

    }

    /**
     * Method info
     * 建立畫面事件
     */
    private void setClickListeners() {
        inButton.setOnClickListener(view -> punchIn());
        this.outButton.setOnClickListener(view -> {
            // 取得目前時間
            String nowTime = DateUtil.now(14).substring(8, 12);
            String warningMessage = String.format("未到放學時間，確定要提早簽退嗎？\n最早可簽退時間為%s以後", DateUtil.formatTime(punchOutTime));
            try {
                // A warning appears only when the earliest check-out is later than now; for
                // example, punchOutTime "1600" and nowTime "1530" give 1600 > 1530, so the user
                // must confirm, while "1600" against "1610" goes straight to punchOut.
                if (!punchOutTime.isEmpty() &&
                        Integer.parseInt(punchOutTime) > Integer.parseInt(nowTime)) {
                    AlertDialog dialog = new AlertDialog.Builder(BLESignActivity.this)
                            .setTitle(R.string.notice)
                            .setMessage(warningMessage)
                            .setCancelable(true)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    punchOut();
                                }
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .show();
                } else {
                    punchOut();
                }
            } catch (Exception e) {
                Toast.makeText(this, "簽退失敗", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        });
        // Routes through performClick, so the morning button calls punchIn exactly like the main
        // check-in button.
        this.mornInButton.setOnClickListener(view -> this.inButton.performClick());
        this.mornOutButton.setOnClickListener(view -> {
            // 取得目前時間
            String nowTime = DateUtil.now(14).substring(8, 12);
            String warningMessage = String.format("未到下班時間，確定要提早簽退嗎？\n最早可簽退時間為%s以後", DateUtil.formatTime(punchOutTime));
            try {
                if (!punchOutTime.isEmpty() &&
                        Integer.parseInt(punchOutTime) > Integer.parseInt(nowTime)) {
                    AlertDialog dialog = new AlertDialog.Builder(BLESignActivity.this)
                            .setTitle(R.string.notice)
                            .setMessage(warningMessage)
                            .setCancelable(true)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    punchOut();
                                }
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .show();
                } else {
                    punchOut();
                }
            } catch (Exception e) {
                Toast.makeText(this, "簽退失敗", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        });
        // Asks for fine location again; the result reaches onLocationPermissionResult through
        // locationCallback, which initScreen assigns before the first click can occur.
        this.locationHintLayout.setOnClickListener(view -> {
            PermissionHelper.requestIfNeeded(
                    this,
                    null,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    locationCallback);
        });
        this.bluetoothHintLayout.setOnClickListener(view -> {
            Intent enableBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            enableBT.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
            // Request code 777 is what onActivityResult matches to mark Bluetooth ready once the
            // user accepts.
            startActivityForResult(enableBT, 777);
        });
    }

    private void setupNavigationBar() {
        NavigationBar nbBar = NavigationBar.createDefault();
        View.OnClickListener backClickListener = v -> BLESignActivity.this.onBackClicked(v);
        nbBar.addLeftView(
                NavigationBar.createImageView(this,
                        R.drawable.icon_chevron_left, null, null, Color.WHITE,
                        backClickListener)
        );
        nbBar.setTitleText("學生打卡");
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Adds the bar when the container is empty and replaces it otherwise, so a second call
        // does not stack two bars.
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            transaction.add(R.id.modeltopLayout, nbBar);
            transaction.commit();
        } else {
            transaction.replace(R.id.modeltopLayout, nbBar);
            transaction.commit();
        }
    }

    /**
     * Method info
     * 取得Beacon列表
     */
    private void requestBeacons() {
        try {
            JSONObject jsonObject = new JSONObject();
            new ApiRequest2(this).send("getBeacon", userSession.getTargetUrlBase(), "web-app_program/service/oauth_data/ibeacon/select", jsonObject, userSession.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Method info
     * 根據訊號強度篩選裝置
     */
    private void selectNearestBeacon() {
        // Reset on every pass unless the handed-over beacon is still in use, so a beacon that has
        // left its region is never carried over as the nearest one.
        if (!useIntentBeacon) {
            beaconFound = false;
            nearestBeacon = null;
        }
        // Starts at the largest int so the first usable reading always wins; for example, readings
        // -75 then -60 give 75 first and then 60, so the second beacon is kept.
        int nearestRssi = Integer.MAX_VALUE;
        for (int i = 0; i < beaconKeys.size(); i++) {
            String key = (String) beaconKeys.get(i);
            if (beaconStatusMap.containsKey(key)) {
                boolean status = (boolean) beaconStatusMap.get(key);
                if (status) {
                    // Being in any region enables the buttons even if no signal value has arrived
                    // yet, so nearestBeacon can still be null here.
                    this.beaconFound = true;
                    JSONObject beaconJSON = (JSONObject) beaconJsonMap.get(key);
                    // A key that has entered a region but not been ranged reads as 0 here and is
                    // then skipped by the check below.
                    int rssiValue = beaconValueMap.containsKey(key) ? (int) beaconValueMap.get(key) : 0;

                    // 避免 rssi 為 0 時被選上(沒強度)
                    if (rssiValue != 0 && Math.abs(rssiValue) < nearestRssi) {
                        nearestRssi = Math.abs(rssiValue);
                        nearestBeacon = beaconJSON;
                        // Once a real reading is chosen, the intent beacon is dropped and later
                        // passes reset the selection as usual.
                        this.useIntentBeacon = false;
                    }
                }
            }
        }

        // 從wifi打卡返回藍芽打卡時不要進入updateButtonState
        if (useIntentBeacon) {
            return;
        }
        updateButtonState();
    }

    /**
     * Method info
     * 權限檢查
     */
    private void checkPermissions() {
        // 次數限制
        this.permissionRetries++;
        if (this.permissionRetries > 3) {
            return;
        }

        // 檢查權限
        boolean req = PermissionHelper.requestIfNeeded(
                this,
                null,
                new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION},
                locationCallback
        );
        if (req) {
            this.locationGranted = false;
            this.locationHintLayout.setVisibility(View.VISIBLE);
        } else {
            this.locationGranted = true;
            this.locationHintLayout.setVisibility(View.GONE);
        }
        // Check if the device supports BLE or not
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            new AlertDialog.Builder(BLESignActivity.this)
                    .setTitle(R.string.notice)
                    .setMessage("裝置不支援BLE")
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            goBack();
                        }
                    })
                    .setCancelable(false)
                    .show();
            this.bleSupported = false;
        } else {
            this.bleSupported = true;
        }

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bleAdapter = bluetoothManager.getAdapter();
        // A missing adapter also gets a non-cancelable dialog that closes the screen, and the scan
        // never starts because bluetoothReady stays false.
        if (bleAdapter == null) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.notice)
                    .setMessage("請確認藍芽功能開啟")
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            goBack();
                        }
                    })
                    .setCancelable(false)
                    .show();
            this.bluetoothReady = false;
            this.bluetoothHintLayout.setVisibility(View.VISIBLE);
        } else {
            // 檢查BLE權限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Android 12 (S)+ 權限
                boolean btRequest  = PermissionHelper.requestIfNeeded(
                        this,
                        null,
                        new String[] {
                                Manifest.permission.BLUETOOTH_SCAN,
                                Manifest.permission.BLUETOOTH_CONNECT },
                        bluetoothCallback);

                if (btRequest) {
                    this.bluetoothReady = false;
                    this.bluetoothHintLayout.setVisibility(View.VISIBLE);
                } else if (!bleAdapter.isEnabled()) {
                    // If the adapter is off, the system prompt is shown; bluetoothReady becomes
                    // true only later, in onActivityResult or a permission callback.
                    Intent enableBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    enableBT.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
                    startActivityForResult(enableBT, 777);
                    this.bluetoothReady = false;
                    this.bluetoothHintLayout.setVisibility(View.VISIBLE);
                } else {
                    this.bluetoothReady = true;
                }
            } else {
                // 舊版 Android 可直接開啟藍芽
                if (!bleAdapter.isEnabled()) {
                    Intent enableBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    enableBT.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
                    startActivityForResult(enableBT, 777);
                    this.bluetoothReady = false;
                    this.bluetoothHintLayout.setVisibility(View.VISIBLE);
                } else {
                    this.bluetoothReady = true;
                }
            }
        }
    }

    /**
     * Method info
     * 開啟Beacon發現功能
     */
    private void startBeaconScan() {
        // 當裝置滿足啟動條件才會執行
        if (this.locationGranted && this.bluetoothReady && this.bleSupported && this.beaconManager == null) {
            // 開始搜尋
            this.requestBeacons();

            this.beaconManager = new BeaconScanner(this);
            this.beaconManager.setMonitorListener(new BeaconScanner.MonitorListener() {
                @Override
                public void onExitRegion(ScanRegion region) {
                    // Leaving a region only flips its status; the last signal value stays in
                    // beaconValueMap and is used again if the region is entered later.
                    beaconStatusMap.put(region.getKey(), false);
                    BLESignActivity.this.selectNearestBeacon();
                }
                @Override
                public void onEnterRegion(ScanRegion region) {
                    beaconStatusMap.put(region.getKey(), true);
                    BLESignActivity.this.selectNearestBeacon();
                }
            });
            this.beaconManager.setRangeListener(new BeaconScanner.RangeListener() {
                @Override
                public void onBeaconRanged(ScannedBeacon iBeacon) {
                    // A ranged beacon counts as in region even if no enter event came before it,
                    // and its newest reading replaces the old one.
                    beaconValueMap.put(iBeacon.getKey(), iBeacon.getRssi());
                    beaconStatusMap.put(iBeacon.getKey(), true);
                    BLESignActivity.this.selectNearestBeacon();
                }
            });
        }
    }

    /**
     * Order matters: the intent beacon is read first so the first updateButtonState already
     * enables the buttons, the callbacks are set before checkPermissions hands them out, and the
     * views are bound before anything writes to them.
     */
    private void initScreen() {
        this.userSession = GlobalConfig.getInstance();
        this.account = AccountManager.getInstance(this).getCurrentUser();
        this.progressDialog = new ProgressDialog(BLESignActivity.this);

        // 使用其他頁面帶入的Beacon資料
        if (getIntent().hasExtra("maxBeacon")) {
            // The passed-in beacon stays chosen until selectNearestBeacon finds a ranged beacon
            // with a real signal; unparsable JSON is only logged, and the screen then starts with
            // no beacon.
            String maxBeacon = getIntent().getStringExtra("maxBeacon");
            try {
                this.nearestBeacon = new JSONObject(maxBeacon);
                this.beaconFound = true;
                this.useIntentBeacon = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        this.bindViews();
        this.setupNavigationBar();
        this.setClickListeners();
        this.locationCallback = this::onLocationPermissionResult;
        this.bluetoothCallback = this::onBluetoothPermissionResult;
        this.checkPermissions();
        this.updateButtonState();
        this.updateProfileView();
        this.scanRunnable = this::refreshScanStatus;
        // 取得簽到記錄
        this.fetchPunchSignLog();

        // 開始搜尋
        startBeaconScan();
    }

    /**
     * On a grant, a scan start is tried, the selection is refreshed, and checkPermissions runs
     * again to settle Bluetooth, still within its three-pass limit.
     */
    private void onLocationPermissionResult(boolean isGranted) {
        if (isGranted) {
            this.locationGranted = true;
            this.startBeaconScan();
            this.selectNearestBeacon();
            this.checkPermissions();
            this.locationHintLayout.setVisibility(View.GONE);
        } else {
            new AlertDialog.Builder(BLESignActivity.this)
                    .setTitle(R.string.notice)
                    .setMessage("打卡需要開啟位置權限，請在設定功能開啟")
                    .setPositiveButton(R.string.confirm, (dialog, which) -> this.locationHintLayout.performClick())
                    .setNeutralButton(R.string.cancel, null)
                    .show();
            this.locationGranted = false;
            this.locationHintLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A refusal shows a dialog that cannot be cancelled, and its button closes the screen.
     */
    private void onBluetoothPermissionResult(boolean isGranted) {
        if (isGranted) {
            this.bluetoothReady = true;
            this.startBeaconScan();
            this.selectNearestBeacon();
            this.checkPermissions();
        } else {
            new AlertDialog.Builder(BLESignActivity.this)
                    .setTitle(R.string.notice)
                    .setMessage("請確認藍芽功能開啟")
                    .setPositiveButton(R.string.confirm, (dialog, which) -> goBack())
                    .setCancelable(false)
                    .show();
            this.bluetoothReady = false;
            this.bluetoothHintLayout.setVisibility(View.VISIBLE);
        }
    }

    // 每秒更新日期時間與搜尋中提示
    private void refreshScanStatus() {
        // set the time
        String tomorrow = DateUtil.now(14);
        String dateText = String.format("%s %s",
                DateUtil.format(tomorrow, true, "71"),
                DateUtil.formatPattern(tomorrow, "星期E")
        );
        String timeText = DateUtil.format(tomorrow, false,"4");
        this.dateText.setText(dateText);
        this.timeText.setText(timeText);
        try {
            // The text from index 13 onward is read as seconds: 7 gives 7 % 3 = 1 and one dot, 8
            // gives two dots, and 9 gives three; if parsing fails, three dots are shown.
            int seconds = Integer.parseInt(tomorrow.substring(13));
            int dotIndex = seconds % 3;
            switch (dotIndex) {
                case 0:
                    this.searchingText.setText("區域搜尋中. . .");
                    break;
                case 1:
                    this.searchingText.setText("區域搜尋中.");
                    break;
                case 2:
                    this.searchingText.setText("區域搜尋中. .");
                    break;
            }
        } catch (Exception e) {
            this.searchingText.setText("區域搜尋中. . .");
        }
        // Reposting itself keeps the clock ticking once per second until onPause removes the
        // callback.
        handler.postDelayed(this.scanRunnable, 1000);
    }

    // 返回按鈕事件
    private void onBackClicked(View v) { BLESignActivity.this.goBack(); }

    /**
     * 解析beacon列表，加入掃描
     */
    private void parseBeaconList(JSONArray para, JSONObject extra) throws JSONException {
        for(int i = 0; i < para.length(); i++) {
            JSONObject jsonOBJ = para.getJSONObject(i);
            // get the beacon info
            String uuid = jsonOBJ.optString("beacon_uuid");
            int major   = jsonOBJ.optInt("beacon_majorid");
            int minor   = jsonOBJ.optInt("beacon_minorid");
            String key  = uuid + "_" + major + "_" + minor;
            // initialise the data map
            this.beaconStatusMap.put(key, false);
            // append into a list
            this.beaconKeys.add(key);
            // save the json object
            this.beaconJsonMap.put(key, jsonOBJ);
            // create the region
            ScanRegion region = ScanRegion.of(uuid, major, minor);
            // set the detector
            this.beaconManager.startMonitoring(region);
        }
        // 重新選擇最近的Beacon
        this.selectNearestBeacon();
    }
    /**
     * Method info
     * 根據是否找到裝置啟用按鈕
     */
    public void updateButtonState() {
        if (this.beaconFound) {
            this.inButton.setEnabled(true);
            this.outButton.setEnabled(true);
            this.inButton.setCardBackgroundColor(Color.parseColor("#316cbe"));
            this.outButton.setCardBackgroundColor(Color.parseColor("#316cbe"));
            this.mornInButton.setEnabled(true);
            this.mornOutButton.setEnabled(true);
            this.mornInButton.setCardBackgroundColor(Color.parseColor("#579359"));
            this.mornOutButton.setCardBackgroundColor(Color.parseColor("#579359"));
            // 進入區域但尚未取得訊號強度時，還沒有最近的Beacon
            if (nearestBeacon != null) {
                this.areaText.setText(nearestBeacon.optString("beacon_location"));
            }
            this.searchingText.setVisibility(View.VISIBLE);
        }
        else {
            this.inButton.setEnabled(false);
            this.outButton.setEnabled(false);
            this.inButton.setCardBackgroundColor(Color.parseColor("#a0a0a0"));
            this.outButton.setCardBackgroundColor(Color.parseColor("#a0a0a0"));
            this.mornInButton.setEnabled(false);
            this.mornOutButton.setEnabled(false);
            this.mornInButton.setCardBackgroundColor(Color.parseColor("#a0a0a0"));
            this.mornOutButton.setCardBackgroundColor(Color.parseColor("#a0a0a0"));
            this.areaText.setText("尚未偵測到區域");
            this.searchingText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onApiStart(JSONArray para, String api, JSONObject extra) {
        AppLog.d(logTag, "ApiName = " + api + " para = " + para + " extra = " + extra);
    }

    /**
     * get the punch sign log
     */
    protected void fetchPunchSignLog() {
        JSONObject query = new JSONObject();
        try {
            new ApiRequest2(this).send("getPunchSignLog", userSession.getTargetUrlBase(), "web-leave_agent/service/oauth_data/signlog/select", query, userSession.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 打卡到校
     */
    protected void punchIn() {
        JSONObject query = new JSONObject();
        try {
            query.put("method", "punchin");
            query.put("beacon_id", nearestBeacon.optString("uuid"));
            query.put("device_id", userSession.getDeviceId());
            new ApiRequest2(this).send("setPunchin", userSession.getTargetUrlBase(), "web-leave_agent/service/oauth_data/signlog/update", query, userSession.getAccessToken());
        } catch (Exception e) {
            Toast.makeText(this, "簽到失敗", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * 打卡離校
     */
    protected void punchOut() {
        JSONObject query = new JSONObject();
        try {
            query.put("method", "punchout");
            query.put("beacon_id", nearestBeacon.optString("uuid"));
            query.put("device_id", userSession.getDeviceId());
            new ApiRequest2(this).send("setPunchout", userSession.getTargetUrlBase(), "web-leave_agent/service/oauth_data/signlog/update", query, userSession.getAccessToken());
        } catch (Exception e) {
            Toast.makeText(this, "簽退失敗", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Method info
     * 回去上一頁
     */
    public void goBack() {
        BLESignActivity.this.finish();
    }

    /**
     * Method info
     * Api回傳錯誤
     */
    @Override
    public void onApiError(String api, String code, JSONObject extra) {
        // Shows the server message after its first colon, so "X:denied" shows "denied"; with no
        // colon, indexOf gives -1, plus 1 is 0, and the whole message is shown.
        AppLog.d(logTag, "ApiName = " + api + " returnCode = " + code + " para = " + extra);
        try {
            // hide the progress dialog
            this.progressDialog.dismiss();
            // show the error message
            String message = extra.has("message") ?
                    extra.getString("message") :
                    getString(R.string.unkoown_error);
            String errMsg = message.substring(
                    message.indexOf(":") + 1
            );
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(errMsg)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onApiSuccess(String api, String code, JSONObject extra, JSONArray para) throws JSONException {
        AppLog.d(logTag, "ApiName = " + api + " returnCode = " + code + " para = " + para + " extra = " + extra);
        JSONObject tempExtra = extra;
        // dismiss the current dialog
        this.progressDialog.dismiss();
        switch (api) {
            case "getPunchSignLog":
                // Stored for the check-out handlers; empty times are shown as "not yet signed"
                // texts, into the morning texts for "sch" users and the in and out texts for
                // everyone else.
                punchOutTime = tempExtra.optString("punchout_time");
                String findPunchIn = tempExtra.optString("punchin");
                String findPunchOut = tempExtra.optString("punchout");
                if(findPunchIn.isEmpty()) {
                    findPunchIn = "尚未簽到";
                }
                if(findPunchOut.isEmpty()) {
                    findPunchOut = "尚未簽退";
                }
                if(this.account.getUserType().equals("sch")) {
                    this.mornInTimeText.setText(findPunchIn);
                    this.mornOutTimeText.setText(findPunchOut);
                } else {
                    this.inTimeText.setText(findPunchIn);
                    this.outTimeText.setText(findPunchOut);
                }
                break;
            case "getBeacon":
                // bluetooth list
                parseBeaconList(para, tempExtra);
                break;
            case "setPunchin":
            case "setPunchout":
                int returnCode = 0;
                // The result code is the "value" field of the first array element; a missing
                // element or field yields 0, which is reported as a failure with the server's
                // message.
                JSONObject valueOBJ = (para.optJSONObject(0) == null) ? new JSONObject() : para.optJSONObject(0);
                returnCode = valueOBJ.optInt("value");
                String ip = tempExtra.optString("ip");
                String message = tempExtra.optString("message");
                String schoolName = tempExtra.optString("teaname");
                String time = tempExtra.optString("timestring");

                if (returnCode > 0) {
                    String toast;
                    JSONObject eventData = new JSONObject();
                    // The analytics date is the first ten characters of the time string with every
                    // hyphen removed.
                    eventData.put("date", time.substring(0,10).replaceAll("-","")); // 打卡日
                    if (api.equals("setPunchin")) {
                        eventData.put("method", "punchin");
                        AnalyticsTracker.getInstance().logEvent("absent_stdpunchin", eventData);
                        toast = String.format("%s到校刷卡成功\n時間為：%s", schoolName, time);
                    } else {
                        eventData.put("method", "punchout");
                        AnalyticsTracker.getInstance().logEvent("absent_stdpunchout", eventData);
                        toast = String.format("%s離校刷卡成功\n時間為：%s", schoolName, time);
                    }
                    Toast.makeText(this, toast,Toast.LENGTH_LONG).show();
                } else {
                    // show the status..
                    Toast.makeText(this, String.format("%s刷卡失敗\n原因：%s", schoolName, message),Toast.LENGTH_LONG).show();
                }
                // 取得簽到記錄
                this.fetchPunchSignLog();
        }

    }

    @Override
    public void onApiRawResponse(JSONObject response, String s) {

    }
    // 打開藍芽結果
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the enable request started with code 777 and accepted by the user counts; a refusal
        // leaves the hint visible and the scan off.
        if (requestCode == 777 && resultCode == Activity.RESULT_OK) {
            this.bluetoothReady = true;
            this.bluetoothHintLayout.setVisibility(View.GONE);
            this.startBeaconScan();
            this.selectNearestBeacon();
        }
    }
    // 生命週期管理
    @Override()
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Add the class into GlobalConfig
        GlobalConfig.getInstance().addActivity(this);
        // 開啟頁面
        setContentView(R.layout.activity_ble_sign);
        // init data
        this.initScreen();
    }
    // 生命週期管理
    @Override
    protected void onPause() {
        super.onPause();
        // Stops the clock loop and pauses scanning while the screen is hidden; the scanner may
        // still be null if the readiness checks have not yet passed.
        handler.removeCallbacks(this.scanRunnable);
        if (this.beaconManager != null) {
            this.beaconManager.pauseScan();
        }
    }
    // 生命週期管理
    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the once-per-second refresh; scanRunnable is already set because initScreen
        // runs in onCreate, which comes before onResume.
        handler.postDelayed(this.scanRunnable, 1000);
        if (this.beaconManager != null) {
            this.beaconManager.resumeScan();
        }

    }
}
