/*
 * Shows the details of one repair order. onCreate inflates the layout, then initialize creates two
 * child fragments, finds and fills the views, sets up the navigation bar, binds clicks, applies
 * styles and finally places both fragments into their containers. findViews ends by calling
 * bindTexts, so the labels are filled as soon as the views are found. The go-bureau text opens
 * MaintainGoBureauActivity, and the back icon finishes the screen.
 */
package tw.com.gartavan.app.scss12.schapp.models.maintain2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import util.DateUtil;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.models.maintain2.fragment.MaintainGoBureauDetailFragment;
import tw.com.gartavan.app.scss12.schapp.models.maintain2.fragment.MaintainRepairAndScoreFragment;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.GlobalConfig;
import app.util.ViewStyler;

import account.AccountManager;

import model.UserProfile;

/**
 * Extends AppCompatActivity directly, which supplies the getSupportFragmentManager used for both
 * the navigation bar and the two child fragments.
 */
public class MaintainDetailActivity extends AppCompatActivity {
    private GlobalConfig session;
    private UserProfile userProfile;
    private MaintainGoBureauDetailFragment goBureauFragment;
    private MaintainRepairAndScoreFragment repairFragment;

    private LinearLayout bgLayout;
    private AlleTextView titleText;
    private AlleTextView stateText;
    private ImageView picImage;
    private ImageView deleteImage;
    private AlleTextView personText;
    private AlleTextView categoryText;
    private AlleTextView placeText;
    private AlleTextView caseText;
    private AlleTextView dateText;
    private AlleTextView damageText;
    private AlleTextView goBureauText;


    private final String tag = "MaintainDetailActivity";
    private String title = "維修單詳情";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_maintain_detail);

        this.initialize();
    }

    private void initialize() {
        this.session = GlobalConfig.getInstance();
        this.userProfile = AccountManager.get(this).getUserProfile();
        // Both fragments are created here and kept in fields; showGoBureauFragment and
        // showRepairFragment later read those fields and return early if a field is null.
        this.goBureauFragment = MaintainGoBureauDetailFragment.newInstance();
        this.repairFragment = MaintainRepairAndScoreFragment.newInstance();

        this.findViews();
        this.setupNavigationBar();
        this.bindClicks();
        this.styleViews();


        // The fragments are placed only after the views and the navigation bar are ready. Each
        // call commits its own transaction, and a commit is scheduled rather than run at once, so
        // the fragments attach after onCreate returns.
        this.showGoBureauFragment();
        this.showRepairFragment();
    }

    private void findViews() {
        this.bgLayout = this.findViewById(R.id.linear_bg);
        this.titleText = this.findViewById(R.id.tv_title);
        this.stateText = this.findViewById(R.id.tv_state);
        this.picImage = this.findViewById(R.id.img_pic);
        this.deleteImage = this.findViewById(R.id.img_delete);
        this.personText = this.findViewById(R.id.tv_person);
        this.categoryText = this.findViewById(R.id.tv_category);
        this.placeText = this.findViewById(R.id.tv_place);
        this.caseText = this.findViewById(R.id.tv_case);
        this.dateText = this.findViewById(R.id.tv_date);
        this.damageText = this.findViewById(R.id.tv_damage);
        this.goBureauText = this.findViewById(R.id.tv_go_bureau);

        // bindTexts writes to the fields assigned just above, so calling it any earlier would
        // throw NullPointerException.
        this.bindTexts();
    }

    private void setupNavigationBar() {
        NavigationBar nav = NavigationBar.createDefault();
        nav.addLeftView(NavigationBar.createImageView(this, R.drawable.icon_chevron_left, null, null, View.NO_ID, v -> this.onBackClick(v)));
        nav.setTitleText(this.title);

        FragmentManager fragMgr = this.getSupportFragmentManager();
        FragmentTransaction tran = fragMgr.beginTransaction();
        // When a restored bar is already in the container after recreation, it is replaced rather
        // than a second one being added.
        if (fragMgr.findFragmentById(R.id.frame_navigation_bar) == null) {
            tran.add(R.id.frame_navigation_bar, nav);
            tran.commit();
        } else {
            tran.replace(R.id.frame_navigation_bar, nav);
            tran.commit();
        }
    }

    private void bindClicks() {
        this.deleteImage.setOnClickListener(v -> this.onDeleteClick(v));
        this.goBureauText.setOnClickListener(v -> this.onGoBureauClick(v));
    }

    /**
     * Styles three views: the background card, the state badge and the go-bureau button.
     */
    private void styleViews() {
        ViewStyler
                .from(this)
                .radius(5)
                .backgroundColor("#FFFFFF")
                .padding( 8, 8, 12, 12)
                .applyTo(this.bgLayout);

        ViewStyler
                .from(this)
                .radius(5)
                .strokeWidth(4)
                .backgroundColor("#E56565")
                .applyTo(this.stateText);

        ViewStyler
                .from(this)
                .radius(25)
                .backgroundColor("#1C7DB9")
                .padding( 8, 8, 12, 12)
                .applyTo(this.goBureauText);
    }
    private void bindTexts(){
        this.titleText.setText("維修單標題");
        this.stateText.setText("處理中");

        this.personText.setText("報修人：");
        this.categoryText.setText("維修類別：");
        this.placeText.setText("維修地點：");
        this.caseText.setText("維修原因：");
        // The report-time label combines a fixed prefix with DateUtil.getDate(14), formatted with
        // the pattern yyyy-MM-dd HH:mm, which gives a four-digit year and 24-hour time.
        this.dateText.setText("報修時間："+DateUtil.format(DateUtil.getDate(14),"yyyy-MM-dd HH:mm"));
        this.damageText.setText("損壞數量：");

    }

    private void showGoBureauFragment() {
        FragmentManager fragMgr = this.getSupportFragmentManager();
        FragmentTransaction tran = fragMgr.beginTransaction();

        // The null check comes after beginTransaction. Returning early leaves that transaction
        // uncommitted, and an uncommitted transaction never runs.
        if (this.goBureauFragment == null) return;
        // replace swaps out any fragment already in the container, such as one restored after
        // recreation, so repeated calls never stack copies.
        tran.replace(R.id.frame_go_bureau_detail, this.goBureauFragment);
        tran.commit();
    }
    private void showRepairFragment() {
        FragmentManager fragMgr = this.getSupportFragmentManager();
        FragmentTransaction tran = fragMgr.beginTransaction();

        if (this.repairFragment== null) return;
        // The repair-and-score fragment goes into its own container, independent of the go-bureau
        // fragment above.
        tran.replace(R.id.frame_repair_and_score, this.repairFragment);
        tran.commit();
    }
    private void onGoBureauClick(View view) {
        // The same plain intent that the list screen uses to open the transfer form, with no
        // extras.
        Intent intent = new Intent(this, MaintainGoBureauActivity.class);
        this.startActivity(intent);
    }

    private static void onDeleteClick(View view) {
    }

    private void closeScreen() {
        this.finish();
    }

    private void onBackClick(View view) {
        this.closeScreen();
    }
}
