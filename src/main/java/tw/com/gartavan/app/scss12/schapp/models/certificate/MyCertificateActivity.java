/*
 * Draws the user's digital ID card from the locally stored profile, with no network call. onCreate
 * picks a starting orientation if none is requested, then binds views, builds the navigation bar
 * and fills the card, in that order. Feature flag 3 switches between two presentations. When
 * enabled, the card keeps its title, subtitle and background, starts in portrait and offers a
 * rotate button. When disabled, those views are hidden, the school name and QR code are
 * re-anchored to two guidelines, and the screen starts in landscape. The profile's role string
 * chooses both the title wording and where the head photo comes from.
 */
package tw.com.gartavan.app.scss12.schapp.models.certificate;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Guideline;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import qrcode.QrCodeGenerator;

import feature.FeatureFlags;

import photo.PhotoLoader;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.GlobalConfig;

import account.AccountManager;

import model.UserProfile;

import base.BaseActivity;

public class MyCertificateActivity extends BaseActivity {

    private final String tag = "MyCertificateActivity";

    private UserProfile userProfile;

    private ImageView headImage;
    private ImageView barcodeImage;
    private ImageView bgImage;
    private AlleTextView titleText;
    private AlleTextView subtitleText;
    private AlleTextView nameText;
    private AlleTextView schoolText;
    /**
     * The two guidelines are used only when flag 3 is off, as anchors in fillCard.
     */
    private Guideline guideline40;
    private Guideline guideline50;
    private ConstraintLayout contentLayout;

    private void onBackClick(View view) {
        closeActivity();
    }

    private void onRotateClick(View view) {
        toggleOrientation();
    }

    private void bindViews() {
        headImage = findViewById(R.id.headPic);
        barcodeImage = findViewById(R.id.barcodePic);
        bgImage = findViewById(R.id.bgImage);
        titleText = findViewById(R.id.titleText);
        subtitleText = findViewById(R.id.subtitleText);
        nameText = findViewById(R.id.nameText);
        schoolText = findViewById(R.id.schnameText);
        guideline40 = findViewById(R.id.horizontal_guideline_40);
        guideline50 = findViewById(R.id.horizontal_guideline_50);
        contentLayout = findViewById(R.id.constrainLayout);
    }

    private void setupNavigation() {
        NavigationBar navigation = NavigationBar.createDefault();
        ImageView leftButton = NavigationBar.createImageView(this, R.drawable.icon_chevron_left, null, null, Color.WHITE,v -> onBackClick(v));
        // The rotate button is always built but only added to the bar when flag 3 is enabled.
        TextView rightButton = NavigationBar.createTextView(this, "旋轉", getResources().getDimension(R.dimen.text_size_title), Color.WHITE,v -> onRotateClick(v));
        navigation.setTitleText("我的證件");
        navigation.addLeftView(leftButton);
        if (FeatureFlags.isEnabled(3)) {
            navigation.addRightViewWithMargin(rightButton, getResources().getDimension(R.dimen.margin));
        }
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction t = fm.beginTransaction();
        if(fm.findFragmentById(R.id.modeltopLayout) == null) {
            t.add(R.id.modeltopLayout, navigation);
            t.commit();
        }
        else{
            t.replace(R.id.modeltopLayout, navigation);
            t.commit();
        }
    }

    private void fillCard() {
        // "sch" gets the teacher title and "std" the student title. Any other role falls through
        // to a generic title.
        if (userProfile.getRole().equals("sch")) {
            titleText.setText("新北市數位教師證");
            subtitleText.setText("Teacher Of New Taipei City");
        }
        else if (userProfile.getRole().equals("std")) {
            titleText.setText("新北市數位學生證");
            subtitleText.setText("Student Of New Taipei City");
        }
        else {
            titleText.setText("新北市數位證");
            subtitleText.setText("New Taipei City");
        }
        // Family and given name are joined by two spaces, so "Chen" and "Mei" show as "Chen  Mei".
        nameText.setText(String.format("%s  %s", userProfile.getFamilyName(), userProfile.getGivenName()));
        schoolText.setText(userProfile.getSchoolName());

        // Only the two known roles load a photo. For any other role headImage keeps whatever the
        // layout gives it.
        if (userProfile.getRole().equals("sch")) {
            PhotoLoader.loadTeacherPhoto(headImage);
        }
        else if (userProfile.getRole().equals("std")) {
            PhotoLoader.loadStudentPhoto(headImage, userProfile.getPhotoUrl(), userProfile.getPhotoPlaceholder());
        }

        // Same as the title step: the QR code content is the profile's card number.
        QrCodeGenerator qrCodeGenerator = new QrCodeGenerator(this);
        Bitmap cardNumberBarcodeImage = qrCodeGenerator.generate(userProfile.getCardNumber());
        barcodeImage.setImageBitmap(cardNumberBarcodeImage);

        // With the flag off, the decorative views are removed and the remaining views are laid out
        // anew.
        if (!FeatureFlags.isEnabled(3)) {
            titleText.setVisibility(View.GONE);
            subtitleText.setVisibility(View.GONE);
            bgImage.setVisibility(View.GONE);

            // Place the school name and barcode around the guidelines
            ConstraintSet constraintSet = new ConstraintSet();
            // Cloning copies the layout's current constraints, so applying the set changes only
            // the three connections below.
            constraintSet.clone(contentLayout);
            // The school name's bottom is pinned to the top of guideline40, placing it just above
            // that line.
            constraintSet.connect(schoolText.getId(), ConstraintSet.BOTTOM, guideline40.getId(), ConstraintSet.TOP);
            constraintSet.connect(barcodeImage.getId(), ConstraintSet.TOP, guideline40.getId(), ConstraintSet.BOTTOM);
            // Together with the previous line this stretches the barcode over the band between
            // guideline40 and guideline50.
            constraintSet.connect(barcodeImage.getId(), ConstraintSet.BOTTOM, guideline50.getId(), ConstraintSet.TOP);

            constraintSet.applyTo(contentLayout);
        }
    }

    public void closeActivity() {
        finish();
    }

    private void toggleOrientation() {
        // Sensor portrait switches to sensor landscape. Any other value, including landscape or
        // unspecified, switches to sensor portrait.
        int orientation = getRequestedOrientation();
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_certificate);
        GlobalConfig.getInstance().addActivity(this);
        userProfile = AccountManager.getInstance(this).getProfile();

        // Only an unspecified orientation is replaced, so one already requested on this activity
        // is kept. Flag on starts in portrait, flag off in landscape.
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            if (FeatureFlags.isEnabled(3)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
            else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        }

        // bindViews must run first because fillCard writes into the bound views.
        bindViews();
        setupNavigation();
        fillCard();
    }
}
