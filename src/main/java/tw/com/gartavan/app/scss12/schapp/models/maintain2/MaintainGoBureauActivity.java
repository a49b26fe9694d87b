/*
 * Builds the form for transferring a repair to the bureau. onCreate inflates the layout, and
 * initialize then looks up the views, sets up the navigation bar, binds clicks and applies styles
 * in that order. Apart from the views, the only state is count, the damage quantity. onAddClick
 * and onReduceClick both go through setCount, which keeps count at one or more and writes each
 * accepted value into damageInput. findViews writes the starting count into that field, so the
 * field and count agree before any click.
 */
package tw.com.gartavan.app.scss12.schapp.models.maintain2;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.GlobalConfig;
import app.util.ViewStyler;

import account.AccountManager;

import model.UserProfile;

import base.BaseActivity;

public class MaintainGoBureauActivity extends BaseActivity {
    private GlobalConfig session;
    private UserProfile userProfile;

    private LinearLayout goBureauLayout;

    private LinearLayout categoryLayout;
    private LinearLayout purchaseLayout;
    private LinearLayout equipmentNoLayout;
    private LinearLayout faultLayout;

    private AlleTextView categoryText;
    private AlleTextView purchaseText;
    private AlleTextView equipmentNoText;
    private AlleTextView faultText;


    private EditText placeInput;
    private EditText damageInput;
    private EditText directionsInput;
    private ImageView reduceImage;
    private ImageView addImage;
    /**
     * Starts at 0, below the floor of 1 that setCount enforces, so 0 appears only as the starting
     * value. From 0, pressing add gives 1, and pressing reduce targets -1, which is refused.
     */
    private int count = 0;

    private LinearLayout equipmentLayout;
    private EditText equipmentInput;
    private EditText manufacturerInput;


    private LinearLayout sdateLayout;
    private LinearLayout edateLayout;
    private AlleTextView sdateText;
    private AlleTextView edateText;

    private LinearLayout personLayout;
    private AlleTextView schoolText;
    private AlleTextView groupText;
    private AlleTextView nameText;
    private LinearLayout groupLayout;
    private LinearLayout nameLayout;

    private EditText mobileInput;
    private EditText mobileSubInput;
    private EditText phoneInput;
    private EditText emailInput;
    private AlleTextView confirmButton;

    private final String tag = "MaintainGoBureauActivity";
    private String title = "轉至局端";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_maintain_go_bureau);
        this.initialize();
    }

    private void initialize() {
        this.session = GlobalConfig.getInstance();
        this.userProfile = AccountManager.get(this).getUserProfile();

        this.findViews();
        this.setupNavigationBar();
        this.bindClicks();
        this.styleViews();
    }

    private void findViews() {
        this.goBureauLayout = this.findViewById(R.id.linear_go_bureau);
        this.categoryLayout = this.findViewById(R.id.linear_category);
        this.purchaseLayout = this.findViewById(R.id.linear_purchase);
        this.equipmentNoLayout = this.findViewById(R.id.linear_equipment_no);
        this.faultLayout = this.findViewById(R.id.linear_fault);
        this.categoryText = this.findViewById(R.id.tv_category);
        this.purchaseText = this.findViewById(R.id.tv_purchase);
        this.equipmentNoText = this.findViewById(R.id.tv_equipment_no);
        this.faultText = this.findViewById(R.id.tv_fault);

        this.placeInput = this.findViewById(R.id.et_place);
        this.damageInput = this.findViewById(R.id.et_damage);
        this.directionsInput = this.findViewById(R.id.et_directions);
        this.reduceImage = this.findViewById(R.id.img_reduce);
        this.addImage = this.findViewById(R.id.img_add);
        // setCount is the only other place this field is written, and it has not run yet, so the
        // starting count is shown here.
        this.damageInput.setText(String.valueOf(this.count));

        this.equipmentLayout = this.findViewById(R.id.linear_equipment);
        this.equipmentInput = this.findViewById(R.id.et_equipment);
        this.manufacturerInput = this.findViewById(R.id.et_manufacturer);

        this.sdateLayout = this.findViewById(R.id.linear_sdate);
        this.edateLayout = this.findViewById(R.id.linear_edate);

        this.sdateText = this.findViewById(R.id.tv_sdate);
        this.edateText = this.findViewById(R.id.tv_edate);

        this.personLayout = this.findViewById(R.id.linear_person);

        this.schoolText = this.findViewById(R.id.tv_school);
        this.groupText = this.findViewById(R.id.tv_group);
        this.nameText = this.findViewById(R.id.tv_name);

        this.groupLayout = this.findViewById(R.id.linear_group);
        this.nameLayout = this.findViewById(R.id.linear_name);
        this.mobileInput = this.findViewById(R.id.et_mobile);
        this.mobileSubInput = this.findViewById(R.id.et_mobile_sub);
        this.phoneInput = this.findViewById(R.id.et_phone);
        this.emailInput = this.findViewById(R.id.et_email);

        this.confirmButton = this.findViewById(R.id.tv_confirm);
    }

    /**
     * Every listener is attached to a field that findViews has already assigned, which is why
     * initialize runs findViews first.
     */
    private void bindClicks() {
        this.categoryLayout.setOnClickListener(v -> this.onCategoryClick(v));
        this.purchaseLayout.setOnClickListener(v -> this.onPurchaseClick(v));
        this.faultLayout.setOnClickListener(v -> this.onFaultClick(v));

        // Traced example: from 0, add gives 1, add gives 2, reduce gives 1, and a further reduce
        // leaves the count at 1.
        this.reduceImage.setOnClickListener(v -> this.onReduceClick(v));
        this.addImage.setOnClickListener(v -> this.onAddClick(v));

        this.sdateLayout.setOnClickListener(v -> this.onSdateClick(v));
        this.edateLayout.setOnClickListener(v -> this.onEdateClick(v));

        this.groupLayout.setOnClickListener(v -> this.onGroupClick(v));
        this.nameLayout.setOnClickListener(v -> this.onNameClick(v));
        this.confirmButton.setOnClickListener(v->this.onConfirmClick(v));
    }
    private void styleViews() {

        // getDimension returns density-scaled pixel sizes, which are used for the padding of the
        // selector rows below.
        float sp_16 = this.getResources().getDimension(R.dimen.margin);
        float sp_8 = this.getResources().getDimension(R.dimen.margin_half);
        float sp_4 = this.getResources().getDimension(R.dimen.margin_quarter);

        // The three section cards share a white background, corner radius and padding.
        ViewStyler
                .from(this)
                .backgroundColor("#FFFFFF")
                .radius(10)
                .padding( 8, 8, 12, 12)
                .applyToAll(this.goBureauLayout,this.equipmentLayout,this.personLayout);

        // Every tappable selector row gets the same thin outline and padding, so category,
        // purchase, equipment number, fault, the two dates, group and name all look alike.
        ViewStyler
                .from(this)
                .radius(5)
                .stroke(1,"#B5BED3")
                .padding(sp_4, sp_4, sp_8, sp_8)
                .applyToAll(
                        this.categoryLayout,
                        this.purchaseLayout,
                        this.equipmentNoLayout,
                        this.faultLayout,

                        this.sdateLayout,
                        this.edateLayout,

                        this.groupLayout,
                        this.nameLayout);

        // The same radius, color and padding that MaintainDetailActivity gives its go-bureau
        // button.
        ViewStyler
                .from(this)
                .radius(25)
                .backgroundColor("#1C7DB9")
                .padding( 8, 8, 12, 12)
                .applyTo(this.confirmButton);
    }

    private void onBackClick(View view) {
        this.closeScreen();
    }
    private void closeScreen() {
        this.finish();
    }

    private static void onCategoryClick(View view){
    }
    private static void onPurchaseClick(View view){
    }

    private static void onFaultClick(View view){
    }
    /**
     * From 1 this targets 0, which setCount refuses, so count stays at 1. Any value below 1 is
     * refused as well.
     */
    private void onReduceClick(View view){
        this.setCount(this.count - 1);
    }
    private void onAddClick(View view){
        // From any count of 1 or more, the increment stays valid until Integer.MAX_VALUE. One more
        // wraps the value to Integer.MIN_VALUE, which is below 1, so setCount ignores it.
        this.setCount(this.count + 1);;
    }
    private void setCount(int value){
        // A value below one is ignored and the current count is kept
        if(value < 1){
            return;
        }
        // count is stored before the text is written, so damageInput always shows a value that
        // passed the check.
        this.count = value;
        this.damageInput.setText(String.valueOf(this.count));
    }

    private static void onSdateClick(View view){
    }

    private static void onEdateClick(View view){
    }

    private static void onGroupClick(View view){
    }
    private static void onNameClick(View view){
    }

    private static void onConfirmClick(View view){
    }

    private void setupNavigationBar() {
        NavigationBar nav = NavigationBar.createDefault();
        // The back icon's click goes to onBackClick, which finishes this activity through
        // closeScreen.
        nav.addLeftView(NavigationBar.createImageView(this, R.drawable.icon_chevron_left, null, null, View.NO_ID, v -> this.onBackClick(v)));
        nav.setTitleText(this.title);

        FragmentManager fragMgr = this.getSupportFragmentManager();
        FragmentTransaction tran = fragMgr.beginTransaction();
        // An empty container gets the bar added; a container that already holds one, such as a
        // restored bar after recreation, has it replaced so only one bar exists.
        if (fragMgr.findFragmentById(R.id.frame_navigation_bar) == null) {
            tran.add(R.id.frame_navigation_bar, nav);
            tran.commit();
        } else {
            tran.replace(R.id.frame_navigation_bar, nav);
            tran.commit();
        }
    }
}
