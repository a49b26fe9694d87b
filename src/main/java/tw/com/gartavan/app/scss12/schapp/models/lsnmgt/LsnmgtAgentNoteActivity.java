/*
 * Shows one lesson's details, read from JSON text passed in the launching intent, together with a
 * QR code encoding one of two fixed links chosen by the tab bar. setupScreen runs the steps in
 * order: it parses the intent first, then binds views, then fills text and draws the initial code,
 * because the later steps read dataJson, fromRegister and the bound views. The next button opens
 * LsnmgtAgentQrcodeActivity with the same JSON text, and any result coming back finishes this
 * screen as well. The API callbacks log responses, and error callbacks may show an alert.
 */
package tw.com.gartavan.app.scss12.schapp.models.lsnmgt;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import callback.ApiCallback2;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.FunctionTag;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.AppLog;
import app.core.GlobalConfig;
import app.core.RefreshListener;

import base.BaseActivity;

import app.util.ViewStyler;
import app.util.ViewUtils;

import util.DateUtil;

public class LsnmgtAgentNoteActivity extends BaseActivity implements ApiCallback2, RefreshListener {
    /**
     * Keeps only the text after the last dot of the class name, e.g. "a.b.LsnmgtAgentNoteActivity"
     * becomes "LsnmgtAgentNoteActivity", for shorter log lines.
     */
    private final String logTag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private GlobalConfig session;
    private ProgressDialog progressDialog;
    private LinearLayout promptLayout;
    /**
     * Set in stylePromptLayout from the margin dimension passed through pxToDp, then used as the
     * prompt box corner radius.
     */
    float marginPx;
    private FunctionTag functionTag;
    private AlleTextView clsText;
    private AlleTextView lsnNameText;
    private AlleTextView teaText;
    private LinearLayout lsnLayout;
    private JSONObject dataJson;
    private ImageView qrcodeImage;
    private AlleTextView nextButton;
    /**
     * Read from the "from_act_register" extra, defaulting to false; when true, fillClassInfo shows
     * only the class name and hides the other two lines.
     */
    private boolean fromRegister;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.session = GlobalConfig.getInstance();
        this.session.addActivity(this);
        setContentView(R.layout.models_lsnmgt_agent_note);
        // Brightness is set before setupScreen, so the code is drawn on a screen already at full
        // brightness.
        setMaxBrightness();
        this.setupScreen();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press closes the screen; auto-repeat events from a held key fall through
        // to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            this.closeActivity();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void closeActivity() {
        finish();
    }

    private void setMaxBrightness() {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // 1f is the top of the 0..1 per-window override range, and it changes only this window,
        // not the system setting.
        params.screenBrightness = 1f;
        window.setAttributes(params);
    }

    /**
     * osType 1 encodes the first link and any other value the second; setupScreen starts with 0,
     * so the second link is shown first.
     */
    private void showQrCode(int osType) {
        try {
            String oS = null;

            if (osType == 1) {
                oS = "https://apps.apple.com/us/app/%E7%A4%BE%E5%9C%98%E9%BB%9E%E5%90%8D/id1476046081?l=zh&ls=1";
            } else {
                oS = "https://play.google.com/store/apps/details?id=tw.com.gartavan.app.scss21.clubSignApp";
            }
            String url = oS;
            int dataVersion = session.getScreenWidth();
            // The code is a square half the screen width, e.g. a 1080 px wide screen gives a 540
            // by 540 bitmap.
            int rectDim = dataVersion / 2;
            EnumMap<EncodeHintType, Object> hashMap = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            hashMap.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            MultiFormatWriter codeWriter = new MultiFormatWriter();
            try {
                // Level H lets a scanner recover roughly 30% of damaged codewords, at the cost of
                // a denser pattern.
                hashMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
                BitMatrix bitMatrix = codeWriter.encode(url, BarcodeFormat.QR_CODE, rectDim, rectDim, hashMap);
                Bitmap mBitmap = Bitmap.createBitmap(rectDim, rectDim, Bitmap.Config.ARGB_8888);
                // The bitmap has the same size as the requested matrix, so each index pair maps
                // one matrix module to one pixel, black where the module is set and white
                // elsewhere.
                for (int x = 0; x < rectDim; x++) {
                    for (int y = 0; y < rectDim; y++) {
                        int Y = bitMatrix.get(y, x) ? Color.BLACK : Color.WHITE;
                        mBitmap.setPixel(y, x, Y);
                    }
                }
                // qrcodeImage must already be bound by bindViews, which is why setupScreen calls
                // this last.
                qrcodeImage.setImageBitmap(mBitmap);
            } catch (WriterException ex) {
                ex.printStackTrace();
            }
        } catch (Exception e) {
            // Any other failure is only printed, and the image view keeps whatever it showed
            // before.
            e.printStackTrace();
        }
    }

    private void readIntentData() {
        Intent intent = getIntent();
        String intentTime = intent.getStringExtra("data");
        fromRegister = intent.getBooleanExtra("from_act_register", false);
        try {
            // Malformed text throws JSONException here, which leaves dataJson null for the check
            // below.
            this.dataJson = new JSONObject(intentTime);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        // The dialog does not block: setupScreen carries on after it is shown, which is why
        // fillClassInfo checks dataJson again. Pressing the button finishes the activity.
        if (dataJson == null) {
            new AlertDialog.Builder(this)
                    .setTitle("課表資料有誤")
                    .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            LsnmgtAgentNoteActivity.dismissActivity(LsnmgtAgentNoteActivity.this);
                        }
                    })
                    .show();
        }
    }

    private void setupScreen() {
        // The intent must be read first so that dataJson and fromRegister are set. bindViews must
        // come before the styling, the button, the text filling and the QR drawing, all of which
        // use the bound views.
        this.readIntentData();
        this.setupNavigationBar();
        this.bindViews();
        stylePromptLayout();
        this.setupNextButton();
        this.fillClassInfo();
        this.setupFunctionTabs();
        showQrCode(0);
    }

    private void onBackClicked(View view) {
        closeActivity();
    }

    private void stylePromptLayout() {
        // The result is used as a corner radius in the style below, not as a margin.
        this.marginPx = ViewUtils.pxToDp(getResources().getDimension(R.dimen.margin), this);
        ViewStyler.with(this).color("#3c763d")
                .radius(marginPx)
                .applyTo(promptLayout);
    }

    /**
     * Picks one of three layouts. Example for the last branch: with subname "Math" and formatTime
     * returning 08:00 and 08:50, the title reads "Math(08:00-08:50)" and the lesson line shows
     * clsname.
     */
    private void fillClassInfo() {
        // Invalid intent data: the error dialog closes the screen
        if (dataJson == null) {
            return;
        }
        try {
            String chklib = "";
            String clsName2 = "";
            String clsname = "";
            String subname = "";
            String teacherName = "";
            String startTime = "";
            String stopTime = "";
            // Each key is read only if present; a missing key leaves an empty string, which the
            // branches below then display.
            if (dataJson.has("chklib")) {
                chklib = this.dataJson.getString("chklib");
            }
            if (dataJson.has("clsname")) {
                clsname = this.dataJson.getString("clsname");
            }
            if (dataJson.has("subname")) {
                subname = this.dataJson.getString("subname");
            }
            if (dataJson.has("teaStr")) {
                teacherName = this.dataJson.getString("teaStr");
            }
            if (dataJson.has("stime")) {
                startTime = this.dataJson.getString("stime");
            }
            if (dataJson.has("etime")) {
                stopTime = this.dataJson.getString("etime");
            }
            // The register case takes priority over chklib, so the time range and room are ignored
            // there.
            if (fromRegister) {
                if (dataJson.has("clsname")) {
                    clsName2 = this.dataJson.getString("clsname");
                }
                this.clsText.setText(clsName2);
                this.lsnNameText.setVisibility(View.GONE);
                this.teaText.setVisibility(View.GONE);
            } else if (chklib.equals("20")) {
                String roomDesc = "";
                String clasName = "";
                String start = "";
                String stop = "";
                if (dataJson.has("room_desc")) {
                    roomDesc = this.dataJson.getString("room_desc");
                }
                if (dataJson.has("clsname")) {
                    clasName = this.dataJson.getString("clsname");
                }
                start = DateUtil.formatTime(startTime);
                stop = DateUtil.formatTime(stopTime);
                String classText = String.format("%s(%s-%s)", clasName, start, stop);
                clsText.setText(classText);
                teaText.setText(teacherName);
                lsnNameText.setText(roomDesc);
            } else {
                String start = "";
                String stop = "";
                start = DateUtil.formatTime(startTime);
                stop = DateUtil.formatTime(stopTime);
                String classText = String.format("%s(%s-%s)", subname, start, stop);
                clsText.setText(classText);
                teaText.setText(teacherName);
                lsnNameText.setText(clsname);
            }
        } catch (JSONException ex) {
            // If a read throws, the views not yet set keep their layout text.
            ex.printStackTrace();
        }
    }

    private void bindViews() {
        promptLayout = findViewById(R.id.promptLayout);
        nextButton = findViewById(R.id.nextBtn);
        qrcodeImage = findViewById(R.id.qrcodePIc);
        clsText = findViewById(R.id.clsText);
        lsnNameText = findViewById(R.id.lsnNameText);
        teaText = findViewById(R.id.teaText);
        lsnLayout = findViewById(R.id.lsnLayout);
    }

    private void setupNextButton() {
        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The same JSON text is forwarded unchanged; request code 100 is not checked in
                // onActivityResult.
                Intent intent = new Intent(LsnmgtAgentNoteActivity.this, LsnmgtAgentQrcodeActivity.class);
                intent.putExtra("data", dataJson.toString());
                startActivityForResult(intent, 100);
            }
        });
    }

    /**
     * A static helper, called from the dialog's anonymous listener to close the activity it
     * captured.
     */
    private static void dismissActivity(LsnmgtAgentNoteActivity activity) {
        activity.closeActivity();
    }

    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.createDefault();
        // The on-screen back arrow closes the screen the same way the hardware back key does.
        View.OnClickListener backListener = v -> onBackClicked(v);
        navigationBar.addLeftView(NavigationBar.createImageView(this, R.drawable.icon_chevron_left, null, null,
                -1, backListener));
        navigationBar.setTitleText("指定代課");
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The bar is added when the container is empty and replaced otherwise, so repeated setups
        // never stack two bars.
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            fragmentTransaction.add(R.id.modeltopLayout, navigationBar);
            fragmentTransaction.commit();
        } else {
            fragmentTransaction.replace(R.id.modeltopLayout, navigationBar);
            fragmentTransaction.commit();
        }
    }

    private void setupFunctionTabs() {
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Both branches build a fresh FunctionTag from buildTagArray; they differ only in add
        // versus replace, as with the navigation bar.
        if (fragmentManager.findFragmentById(R.id.modeltabLayout) == null) {
            this.functionTag = FunctionTag.newInstance(buildTagArray(), 0);
            fragmentTransaction.add(R.id.modeltabLayout, this.functionTag);
            fragmentTransaction.commit();
        } else {
            this.functionTag = FunctionTag.newInstance(buildTagArray(), 0);
            fragmentTransaction.replace(R.id.modeltabLayout, this.functionTag);
            fragmentTransaction.commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any returned result, whatever its request or result code, closes this screen too.
        closeActivity();
    }

    /**
     * Builds [{"tagName":"Android"},{"tagName":"iOs"}]; the array order sets the order in which
     * the tabs are listed.
     */
    private JSONArray buildTagArray() {
        JSONArray arrayTag = new JSONArray();
        String[] titles = new String[]{"Android", "iOs"};
        for (int item = 0; item < titles.length; ++item) {
            String title = titles[item];
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("tagName", title);
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
            arrayTag.put(jsonObject);
        }
        return arrayTag;
    }

    @Override
    public void onQrTypeSelected(int who) {
        // Passes the value straight to showQrCode: 1 selects the first link, and any other value
        // the second.
        this.showQrCode(who);
    }

    @Override
    public void onApiError(String apiName, String returnCode, JSONObject para) {
        // Logs the call, then dismisses progressDialog. A getQrcode error stops there, while other
        // APIs show an alert.
        AppLog.d(logTag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + para);
        progressDialog.dismiss();
        if (apiName.equals("getQrcode")) return;
        try {
            String sms = this.getString(R.string.unkoown_error);
            if (para.has("message")) {
                sms = para.getString("message");
            }
            // Keeps only the text after the first colon, e.g. "E01:Timeout" becomes "Timeout".
            // With no colon, indexOf gives -1, so substring(0) keeps the whole message.
            sms = sms.substring(sms.indexOf(":") + 1);
            new AlertDialog.Builder(this).setTitle(R.string.error)
                    .setMessage(sms)
                    .setPositiveButton(R.string.confirm, null).show();
        } catch (Exception ex1) {
            ex1.printStackTrace();
        }
    }

    @Override
    public void onApiSuccess(String apiName, String returnCode, JSONObject extra, JSONArray para) {
        // Every successful response is logged with its name, code and both payloads before the
        // switch on apiName.
        AppLog.d(logTag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + para + " extra = " + extra);
        switch (apiName) {
            case "getQrcode": {


            }
        }
    }
}
