/*
 * Shows the front image of the card held in GlobalConfig's user info, loaded by Glide from the
 * server's binary download path. initialize binds the image view before loading because the load
 * targets it, then adds the navigation bar, whose back arrow finishes the activity just as the
 * back key does.
 */
package tw.com.gartavan.app.scss12.schapp.models.card_people;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;

import app.core.GlobalConfig;

import base.BaseActivity;

public class CardPeopleLandCardViewActivity extends BaseActivity {

    // Views
    private ImageView cardImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalConfig.getInstance().addActivity(this);
        setContentView(R.layout.models_card_people_land_card_view);
        initialize();
    }

    private void initialize() {
        bindViews();
        loadCardImage();
        setupNavigationBar();
    }

    private void bindViews() {
        cardImage = findViewById(R.id.cardImage);
    }

    private void loadCardImage() {
        // GlobalConfig's user info must be set before this runs; a missing layoutfront key gives
        // an empty string, so the URL then ends at the download path itself.
        String layoutfront = GlobalConfig.getInstance().getUserInfo().optString("layoutfront");
        // The base, the path and the identifier are joined directly with no separator added, so
        // the base must already end with a slash.
        String imageUrl = GlobalConfig.getInstance().getTargetUrlBase()
                .concat("oauth_download/service/binary/")
                .concat(layoutfront);
        // The default card drawable is shown until the remote image has loaded.
        Glide.with(this).load(imageUrl).placeholder(R.drawable.icon_card_default).into(cardImage);
    }

    private void setupNavigationBar() {
        NavigationBar navBar = NavigationBar.createDefault();
        navBar.addLeftView(NavigationBar.createImageView(this, R.drawable.icon_chevron_left, null, null, -1, view -> onBackClick(view)));
        navBar.setTitleText("線上補發卡");
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Adds the bar when the container is empty and replaces the existing fragment otherwise,
        // so only one bar is ever present.
        if (fragmentManager.findFragmentById(R.id.modeltopLayout) == null) {
            transaction.add(R.id.modeltopLayout, navBar);
            transaction.commit();
        } else {
            transaction.replace(R.id.modeltopLayout, navBar);
            transaction.commit();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press of the back key is consumed and finishes the activity; held repeats
        // and other keys fall through to the default handling.
        if (keyCode != KeyEvent.KEYCODE_BACK || event.getRepeatCount() != 0) {
            return super.onKeyDown(keyCode, event);
        }
        goBack();
        return true;
    }

    private void onBackClick(View v) {
        goBack();
    }

    public void goBack() {
        finish();
    }

}
