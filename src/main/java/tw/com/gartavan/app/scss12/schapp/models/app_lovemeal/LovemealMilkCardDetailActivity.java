/*
 * Shows a student's milk card: the student JSON arrives as the "stdInfo" intent extra, fills the
 * name, info line and photo, and then a POST request fetches the card record. setupView opens the
 * progress dialog before the request, and both request callbacks dismiss it. The right side of the
 * navigation bar opens a choice dialog that starts one of two help screens.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_lovemeal;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.core.AppLog;
import app.core.GlobalConfig;

import com.makeramen.roundedimageview.RoundedImageView;

import dialog.ChoiceDialog;

import photo.PhotoLoader;
import permission.PermissionUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import network.ApiRequest;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import account.AccountManager;

import model.UserProfile;

import base.BaseActivity;

import app.util.AlertDialogBuilder;

public class LovemealMilkCardDetailActivity extends BaseActivity {

    private final String TAG = "LovemealMilkCardDetailActivity";

    private GlobalConfig session;

    private ProgressDialog progressDialog;
    private AlleTextView titleView;
    private AlleTextView contentView;
    private AlleTextView nameView;
    private AlleTextView infoView;
    private RoundedImageView picView;
    private ImageView cardImage;
    private AlleTextView userIdView;
    private AlleTextView cardNoView;

    /**
     * Starts as an empty object, so if the extra cannot be parsed every optString below returns ""
     * instead of failing on a null reference.
     */
    private JSONObject stdInfo = new JSONObject();
    private UserProfile userProfile;

    private void closeScreen() {
        finish();
    }

    private void bindViews() {
        titleView = findViewById(R.id.tv_title);
        contentView = findViewById(R.id.tv_content);
        nameView = findViewById(R.id.tv_name);
        infoView = findViewById(R.id.tv_info);
        picView = findViewById(R.id.img_pic);
        cardImage = findViewById(R.id.img_card);
        userIdView = findViewById(R.id.tv_user_id);
        cardNoView = findViewById(R.id.tv_card_no);

        // All five keys are read exactly as spelled here; any missing key gives "".
        String stdId = stdInfo.optString("stdid");
        String stdName = stdInfo.optString("stdname");
        String seatNo = stdInfo.optString("setatno");
        String className = stdInfo.optString("className");
        String schName = stdInfo.optString("schname");

        nameView.setText(stdName);
        // E.g. schname "S", className "C" and seat "5" give "S C 5號".
        infoView.setText(String.format("%s %s %s號", schName, className, seatNo));
        // The photo is looked up by the current user's school number and the student id parsed as
        // an Integer.
        PhotoLoader.loadStudentPhoto(picView, userProfile.getSchoolNo(), Integer.valueOf(stdId));

    }

    private void setupView() {
        session = GlobalConfig.getInstance();
        userProfile = AccountManager.getInstance(this).getCurrentUser();
        // Shown before the card request is sent; loadCardDetail dismisses it on success or on
        // failure.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        Intent intent = getIntent();
        // The extra holds the student record as JSON text; on a parse error the error is logged
        // and stdInfo stays the empty object.
        String entityString = intent.getStringExtra("stdInfo");
        try {
            stdInfo = new JSONObject(entityString);
        } catch (JSONException e) {
            AppLog.error(logTag, e.toString());
        }

        // Must run after the parse above and after the userProfile lookup, because it fills the
        // name, info line and photo from both.
        bindViews();
        setupNavigationBar();

        // Comes from the same stdInfo record, so it is "" when the key is missing or parsing
        // failed.
        String cardEntityUuid = stdInfo.optString("cardEntityUuid");
        loadCardDetail(cardEntityUuid);
    }

    private void setupNavigationBar() {
        NavigationBar navigationBarFragment = NavigationBar.createDefault();
        ImageView leftView = NavigationBar.createImageView(
                this,
                R.drawable.icon_chevron_left,
                null,
                null,
                Color.WHITE,
                this::onBackClicked);
        // Width and height come from the same dimension, so the help icon is square.
        float iconWidth = getResources().getDimension(R.dimen.pic_size);
        float iconHeight = getResources().getDimension(R.dimen.pic_size);
        float textSize = getResources().getDimension(R.dimen.text_size_title);
        float margin = getResources().getDimension(R.dimen.margin_plus_half);
        LinearLayout rightView = NavigationBar.createImageTextLayout(this,
                R.drawable.icon_question_yellow,
                iconWidth,
                iconHeight,
                Color.WHITE,
                "兌換說明",
                textSize,
                Color.WHITE,
                this::onHelpClicked);
        navigationBarFragment.addLeftView(leftView);
        navigationBarFragment.addRightViewWithMargin(rightView, margin);
        navigationBarFragment.setTitleText("牛奶卷");
        FragmentManager fm = getSupportFragmentManager();
        // Adds the bar when the container is empty and otherwise replaces it, so the container
        // never holds two bars.
        Fragment chk_fragment = fm.findFragmentById(R.id.frame_navigation_bar);
        if (chk_fragment == null) {
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.add(R.id.frame_navigation_bar, navigationBarFragment);
            fragmentTransaction.commit();
        } else {
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.replace(R.id.frame_navigation_bar, navigationBarFragment);
            fragmentTransaction.commit();
        }
    }

    private void onBackClicked(View view) {
        closeScreen();
    }

    private void onHelpClicked(View view) {
        showReplaceHelpDialog();
    }

    /**
     * The choice "loveMeal" opens the video tutorial and "milkCard" opens the milk card question
     * screen.
     */
    private void showReplaceHelpDialog() {
        new ChoiceDialog(this, new ChoiceDialog.ChoiceListener() {
            @Override
            public void onChoice(String choice) {
                Intent intent = new Intent();
                switch (choice) {
                    case "loveMeal":
                        intent.setClass(LovemealMilkCardDetailActivity.this, LovemealVideoTutorial.class);
                        break;
                    case "milkCard":
                        intent.setClass(LovemealMilkCardDetailActivity.this, LovemealMilkCardQuestionActivity.class);
                        break;
                    default:
                        break;
                }
                startActivity(intent);
            }
        }).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lovemeal_milk_card_detail);
        setupView();
    }


    /**
     * Sends a POST to the card_entity select service with the module, method and entity uuid as
     * parameters, plus the access token. On success only the first row is used; an empty array
     * just closes the dialog and leaves the card views blank. On failure the result text is shown
     * in an error dialog.
     */
    public void loadCardDetail(String entityUuid) {
        JSONObject input = new JSONObject();
        try {
            input.put("angular_module", "web-card_fill");
            input.put("method", "searchEntityCardInfo");
            input.put("entity_uuid", entityUuid);
        } catch (JSONException e) {
            // A JSON error is only printed; the request is still sent with whatever keys were put.
            e.printStackTrace();
        }

        new ApiRequest(session.getTargetUrlBase(), "oauth_data/service/web-card_new/card_entity/select")
                .setParams(input)
                .setToken(session.getAccessToken())
                .execute("POST", new ApiRequest.ApiCallback() {
                    @Override
                    public void onSuccess(JSONArray arr, JSONObject extra) {
                        AppLog.debug(logTag, String.format("%s: extra = %s, results = %s", "getCardDetail", extra, arr));
                        progressDialog.dismiss();

                        if (arr.length() > 0) {
                            JSONObject json = arr.optJSONObject(0);
                            String userId = json.optString("auth_user_id");
                            String cardNo = json.optString("rfid_keyout");
                            String bs64Pic = json.optString("layout_front_underlay_base64");

                            // The front layout image arrives as base64 text and is decoded to a
                            // Bitmap for the card image view.
                            Bitmap bitmap = PermissionUtil.base64ToBitmap(bs64Pic);
                            cardImage.setImageBitmap(bitmap);
                            userIdView.setText(userId);
                            cardNoView.setText(cardNo);
                        }

                    }

                    @Override
                    public void onFailure(String result) {
                        AppLog.debug(logTag, String.format("%s: result = %s", "getCardDetail", result));
                        progressDialog.dismiss();
                        // The server's result string is shown as-is in an error dialog whose
                        // confirm button only closes it.
                        AlertDialogBuilder.with(LovemealMilkCardDetailActivity.this)
                                .setTitle(getString(R.string.error))
                                .setMessage(result)
                                .setPositiveButton(getString(R.string.confirm), null)
                                .show();
                    }
                });
    }
}
