/*
 * Shows the signed-in user's card as drawn by the server. onCreate shows a progress dialog, binds
 * the views, installs a navigation bar with a back button and sends a "getEntityByToken" request
 * with the stored access token. The answer comes back through the ApiCallback methods. A
 * "getEntity" result goes to showCard, which dismisses the dialog and draws the first entry's
 * front image, the profile's school name and a QR code of the card number. A failure dismisses the
 * dialog and shows the server's message in an alert.
 */
package tw.com.gartavan.app.scss12.schapp.models.certificate;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import qrcode.QrCodeGenerator;

import permission.PermissionUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import callback.ApiCallback;

import network.ApiClient;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.AppLog;
import app.core.GlobalConfig;

import account.AccountManager;

import model.UserProfile;

import base.BaseActivity;

public class ChiayiCertificateActivity extends BaseActivity implements ApiCallback {

    private final String tag = "ChiayiCertificateActivity";

    /**
     * Read once in onCreate before the request is sent, because showCard takes the school name and
     * card number from here, not from the server result.
     */
    private UserProfile userProfile;

    private ImageView cardImage;
    private ImageView barcodeImage;
    private AlleTextView schoolNameText;
    private AlleTextView linkButton;

    /**
     * Created and shown in onCreate. It is dismissed by both showCard and onApiFailure, whichever
     * answer arrives.
     */
    private ProgressDialog progressDialog;

    private void onBackClick(View view) {
        closeActivity();
    }

    private void showCard(JSONArray data) throws JSONException {
        // Any exception from dismissing is swallowed, so the card is still drawn.
        try {
            progressDialog.dismiss();
        } catch (Exception e) {
            // Ignore dismissal failures.
        }
        // With an empty array no card is drawn and the link button is never made visible.
        if (data.length() < 1) {
            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage("找不到卡片資料").setPositiveButton(R.string.confirm, null).show();
        } else {
            // Only the first entry is used; any further entries are ignored.
            JSONObject entity = data.getJSONObject(0);
            // The field holds a data URI. Removing the "data:image/png;base64," prefix leaves only
            // the Base64 payload that decodeBase64Image expects.
            String cardContent = entity.optString("layout_front_base64").replace("data:image/png;base64,", "");
            Bitmap image = PermissionUtil.decodeBase64Image(cardContent);
            cardImage.setImageBitmap(image);
            schoolNameText.setText(userProfile.getSchoolName());
            QrCodeGenerator qrCodeGenerator = new QrCodeGenerator(this);
            // The QR code encodes the profile's card number, so it does not depend on the server
            // response.
            Bitmap cardNumberBarcodeImage = qrCodeGenerator.generate(userProfile.getCardNumber());
            barcodeImage.setImageBitmap(cardNumberBarcodeImage);
            // The link button appears only after a card was found.
            linkButton.setVisibility(View.VISIBLE);
            linkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.card-shop.example/product_1445656.html"));
                    startActivity(it);
                }
            });
        }
    }

    private void bindViews() {
        cardImage = findViewById(R.id.bgImage);
        barcodeImage = findViewById(R.id.barcodePic);
        schoolNameText = findViewById(R.id.schnameText);
        linkButton = findViewById(R.id.btn);
    }

    private void setupNavigation() {
        NavigationBar navigation = NavigationBar.createDefault();
        navigation.addLeftView(NavigationBar.createImageView(this, R.drawable.icon_chevron_left, null, null, Color.WHITE,v -> onBackClick(v)));
        navigation.setTitleText("我的證件");
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction t = fm.beginTransaction();
        // Adds the bar when the container is empty and replaces it otherwise, so the container
        // holds a single navigation bar.
        if(fm.findFragmentById(R.id.modeltopLayout) == null) {
            t.add(R.id.modeltopLayout, navigation);
            t.commit();
        }
        else{
            t.replace(R.id.modeltopLayout, navigation);
            t.commit();
        }
    }

    @Override
    public void onApiResult(JSONArray jsonArray, String apiName, JSONObject extra) throws JSONException {
        AppLog.log(tag, "ApiName = " + apiName + " para = " + jsonArray);

        // Only "getEntity" results are drawn. Other API names are logged above and then ignored.
        switch (apiName) {
            case "getEntity":
                showCard(jsonArray);
                break;
            default:
                break;
        }
    }

    @Override
    public void onApiFailure(JSONObject jsonObject, String _apiName) {
        try {
            progressDialog.dismiss();
            String msg = "";
            if (jsonObject.has("message")) {
                msg = jsonObject.getString("message");
            } else {
                msg = getString(R.string.unkoown_error);
            }
            // Keeps the text after the first colon. "E01:Token expired" becomes "Token expired". A
            // message with no colon gives indexOf -1, so substring(0) keeps the whole text.
            String message = msg.substring(msg.indexOf(":") + 1);
            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(message).setPositiveButton(R.string.confirm, null).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void closeActivity() {
        finish();
    }

    protected void loadCard() {
        JSONObject extra = new JSONObject();

        try {
            extra.put("method","getEntityByToken");
            // The activity itself is handed to the client, and its callbacks receive the answer.
            ApiClient api = new ApiClient(this);
            // The request body only names the method; the user is identified by the access token.
            // Errors raised while building or sending it are printed and not shown.
            api.request(GlobalConfig.getInstance().getTargetUrlBase(), extra, GlobalConfig.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chiayi_certificate);
        GlobalConfig.getInstance().addActivity(this);
        userProfile = AccountManager.getInstance(this).getProfile();

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        // Shown before the request so it covers the wait for the server.
        progressDialog.show();

        // Views must be bound before loadCard, since showCard writes into them.
        bindViews();
        setupNavigation();
        loadCard();
    }
}
