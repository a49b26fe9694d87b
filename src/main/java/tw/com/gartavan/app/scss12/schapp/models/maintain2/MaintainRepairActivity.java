/*
 * Builds the repair-request form screen: onCreate sets the layout and hands off to initData, which
 * loads the shared GlobalConfig and the current user, then looks up the views, installs the
 * navigation bar fragment, wires click handlers, colours the required-field titles and applies
 * rounded backgrounds. bindViews has to run first in that chain, because every later step
 * dereferences the view fields it fills. The back arrow in the navigation bar closes the activity,
 * and the remaining handlers receive the category, minus, plus, select and confirm taps.
 */
package tw.com.gartavan.app.scss12.schapp.models.maintain2;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.GlobalConfig;

import account.AccountManager;

import model.UserProfile;

import base.BaseActivity;

import app.util.ViewStyler;

/**
 * 申請修繕頁面
 */
public class MaintainRepairActivity extends BaseActivity {

    private final String tag = "Maintain2Activity";
    private GlobalConfig session;
    private UserProfile userProfile;

    /**
     * Text shown as the navigation bar title by setupNavigationBar.
     */
    private String title = "申請修繕";

    private LinearLayout bgLayout, categoryLayout;
    private AlleTextView categoryValue, categoryTitle, directionsTitle, damageTitle, addressTitle;
    private ImageView reduceButton, addButton;
    private EditText directionsInput, damageInput, addressInput, emailInput;
    private AlleTextView selectView, confirmView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initData, because findViewById in bindViews only finds
        // views inside the inflated content.
        setContentView(R.layout.activity_maintain_repair);
        initData();
    }

    //---------------------------------------------------------------------------------------------
    private void finishActivity(){
        finish();
    }

    private void bindViews() {
        bgLayout = findViewById(R.id.linear_bg);
        categoryLayout = findViewById(R.id.linear_category);
        categoryValue = findViewById(R.id.tv_category);
        categoryTitle = findViewById(R.id.tv_title_category);
        directionsTitle = findViewById(R.id.tv_title_directions);
        damageTitle = findViewById(R.id.tv_title_damage);
        addressTitle = findViewById(R.id.tv_title_address);
        reduceButton = findViewById(R.id.img_reduce);
        addButton = findViewById(R.id.img_add);
        directionsInput = findViewById(R.id.et_directions);
        damageInput = findViewById(R.id.et_damage);
        addressInput = findViewById(R.id.et_address);
        emailInput = findViewById(R.id.et_email);
        selectView = findViewById(R.id.tv_select);
        confirmView = findViewById(R.id.tv_confirm);
    }

    private void initData() {
        session = GlobalConfig.getInstance();
        userProfile = AccountManager.getInstance(this).getCurrentUser();

        bindViews();
        setupNavigationBar();
        bindListeners();
        setupTitles();
        styleViews();
    }

    private void styleViews() {
        // Padding for the category box and the select button comes from dimension resources, which
        // getDimension returns already converted to pixels.
        float margin = getResources().getDimension(R.dimen.margin_half);
        float quarter = getResources().getDimension(R.dimen.margin_quarter);
        // Each styler call builds a rounded background for one view: the white card behind the
        // form, the outlined category box and the teal select button share radius 5, while the
        // confirm button uses a much larger radius of 25.
        ViewStyler.with(this).radius(5).solidColor("#FFFFFF").applyTo(bgLayout);
        ViewStyler.with(this).radius(5).stroke(1, "#B5BED3").padding(quarter,quarter,margin,margin).applyTo(categoryLayout);
        ViewStyler.with(this).radius(5).solidColor("#29A8AD").padding(quarter,quarter,margin,margin).applyTo(selectView);
        ViewStyler.with(this).radius(25).solidColor("#1C7DB9").padding(8,8,12,12).applyTo(confirmView);
    }

    private void bindListeners() {
        categoryLayout.setOnClickListener(v -> onCategoryClick(v));
        reduceButton.setOnClickListener(v -> onReduceClick(v));
        addButton.setOnClickListener(v -> onAddClick(v));
        selectView.setOnClickListener(v -> onSelectClick(v));
        confirmView.setOnClickListener(v -> onConfirmClick(v));
    }

    private void setupNavigationBar() {
        NavigationBar navigationBar = NavigationBar.createDefault();
        // The left slot gets a chevron image whose click goes to onNavBack; the null and -1
        // arguments are passed to NavigationBar.createImageView as they stand.
        View leftView = NavigationBar.createImageView(
                this,
                R.drawable.icon_chevron_left,
                null,
                null,
                -1,
                v -> onNavBack(v)
        );
        navigationBar.addLeftView(leftView);
        navigationBar.setTitleText(title);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // If the frame already holds a fragment, as it can after the activity is recreated and the
        // fragment manager restores it, replace swaps in the new bar; otherwise add inserts the
        // first one, so the frame does not end up with two bars stacked.
        Fragment fragment = fm.findFragmentById(R.id.frame_navigation_bar);
        if (fragment == null) {
            ft.add(R.id.frame_navigation_bar, navigationBar);
            ft.commit();
        } else {
            ft.replace(R.id.frame_navigation_bar, navigationBar);
            ft.commit();
        }
    }

    private void setupTitles() {
        // 定義標題字串
        String[] titleStrings = {
                "維修類別*",
                "維修項目*",
                "損壞數量*",
                "維修地點*"
        };

        // 定義要設置顏色的字元位置
        int redStartIndex = 4;  // 紅字的開始索引
        // Every title is four characters followed by an asterisk, so the range from 4 up to 5
        // covers exactly the asterisk: in 維修類別* index 4 is '*' and only it turns red. A title
        // shorter than five characters would make setSpan throw IndexOutOfBoundsException.
        int redEndIndex = 5;    // 紅字的結束索引

        // 定義目標 TextView 的陣列
        AlleTextView[] targetViews = {
                categoryTitle,
                directionsTitle,
                damageTitle,
                addressTitle
        };

        // 遍歷設置每個 TextView
        for (int i = 0; i < targetViews.length; i++) {
            // titleStrings and targetViews are parallel arrays, where entry i of one labels view i
            // of the other; the loop length comes from targetViews, so titleStrings must be at
            // least as long.
            SpannableStringBuilder ssb = new SpannableStringBuilder(titleStrings[i]);
            // SPAN_EXCLUSIVE_EXCLUSIVE means text later inserted at either edge of the range does
            // not inherit the red colour.
            ssb.setSpan(
                    new ForegroundColorSpan(Color.RED),
                    redStartIndex,
                    redEndIndex,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            targetViews[i].setText(ssb);
        }
    }


    //---------------------------------------------------------------------------------------------
    private void onNavBack(View view) {
        finishActivity();
    }

    private void onCategoryClick(View view) {
    }

    private void onReduceClick(View view) {

    }

    private void onAddClick(View view) {

    }

    private void onSelectClick(View view) {

    }

    private void onConfirmClick(View view) {

    }

}
