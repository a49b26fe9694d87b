/*
 * Shows a menu of three rows that each open another activity, under a navigation bar whose back
 * arrow closes this screen. onCreate inflates the layout before init, because bindViews looks the
 * rows up in that layout and setClickListeners then attaches to them.
 */
package tw.com.gartavan.app.scss12.schapp.models.pickup;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.core.GlobalConfig;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;

import account.AccountManager;

import model.UserProfile;

import base.BaseActivity;

public class PickupSetting  extends BaseActivity {
	
	private GlobalConfig config;
	private UserProfile user;
    private ProgressDialog progressDialog;

    private RelativeLayout placeLayout, onDutyLayout, schBusLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GlobalConfig.getInstance().addActivity(this);
		
		setContentView(R.layout.activity_pickup_setting);

		init();
	}
	
	/**
	 * Order matters: the rows are bound before listeners are set, since setClickListeners
	 * dereferences the three row fields.
	 */
	private void init() {
		config = GlobalConfig.getInstance();
        user = AccountManager.getInstance(this).getCurrentUser();
        progressDialog = new ProgressDialog(this);

		bindViews();
		setupNavigationBar();
		setClickListeners();
	}
	
	public void goBack() {
		finish();
	}

	private void bindViews() {
        placeLayout = findViewById(R.id.placeLayout);
        onDutyLayout = findViewById(R.id.onDutyLayout);
        schBusLayout = findViewById(R.id.schBusLayout);
    }

    private void setClickListeners() {

	    // One listener serves all three rows and picks the target activity from the clicked view's
	    // id. Clicks are ignored while the progress dialog is showing, so a row cannot start a
	    // screen at that time.
	    View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (progressDialog.isShowing()) {
                    return;
                }

                Intent intent = new Intent();
                switch (v.getId()) {
                    case R.id.placeLayout:
                        intent.setClass(PickupSetting.this,PickupSettingPlace.class);
                        break;

                    case R.id.onDutyLayout:
                        intent.setClass(PickupSetting.this,PickupSettingOnDuty.class);
                        break;

                    case R.id.schBusLayout:
                        intent.setClass(PickupSetting.this,PickupSettingSchBus.class);
                        break;
                }
                startActivity(intent);
            }
        };

	    placeLayout.setOnClickListener(onClickListener);
        onDutyLayout.setOnClickListener(onClickListener);
        schBusLayout.setOnClickListener(onClickListener);

    }

	private void setupNavigationBar() {
		NavigationBar navigation = NavigationBar.createDefault();

		View.OnClickListener onBackClick = new View.OnClickListener() {
			public void onClick(View v) {

				onBackClick(v);
			}
		};

		ImageView backView = NavigationBar.createImageView(this, R.drawable.icon_chevron_left, null, null, Color.WHITE, onBackClick);

		navigation.setTitleText("幼兒接送 設定");
		navigation.addLeftView(backView);

		// The bar goes into the modeltopLayout container: it is added when the container holds no
		// fragment and replaced otherwise, so running this again still leaves a single bar there.
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();

		Fragment fragment = fm.findFragmentById(R.id.modeltopLayout);
		if (fragment == null) {
			transaction.add(R.id.modeltopLayout, navigation);
		}else{
			transaction.replace(R.id.modeltopLayout, navigation);
		}
		transaction.commit();
	}

	/**
	 * Handler for the back arrow; it delegates to goBack, which finishes the activity and returns
	 * to the screen that started it.
	 */
	private void onBackClick(View v) {
		goBack();
	}


}
