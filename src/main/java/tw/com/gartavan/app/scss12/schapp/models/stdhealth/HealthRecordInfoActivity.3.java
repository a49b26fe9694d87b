package tw.com.gartavan.app.scss12.schapp.models.stdhealth;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import helper.HealthUtil;

import callback.ApiCallback2;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.AppLog;

import model.StudentInfo;

import base.BaseActivity;

/**
 * Activity showing a student's health record as stacked sections, with a row of tabs that scroll
 * the page to a section. It also implements ApiCallback2.
 */
public class HealthRecordInfoActivity extends BaseActivity implements ApiCallback2 {
    private ImageView iconView, teeRemindIcon;
    private RoundedImageView avatar;
    private RecyclerView recycler;
    private AlleTextView
            emptyView, nameText, genderView, classText, titleText,
            eyeStatusText, earStatusText, headStatusText, chestStatusText,
            bellyStatusText, spineStatusText, reproductionStatusText, skinStatusText, toothStatusText,
            sshisStatusText;
    private LinearLayout
            tabLayout, detailContainer, blockHeight, blockWeight, blockBmi, blockSight, blockBodyTest,
            blockPar, blockPhoto, xrayLayout, blockSwim, blockWhChart, blockRank, blockLevel,
            bellyLayout, spineLayout, optionContainerOne, optionContainerTwo, optionContainerThree,
            blockMemo;

    private String selectedKey, recordType;
    private JSONArray bodyTestRecords;
    private final List itemList = new ArrayList<>();

    private ScrollView scrollView;

    private LinearLayout
            eyeDetailLayout, earDetailLayout, headDetailLayout, bodyContainer, abdomenSection,
            spineDetailLayout, optionContainerFour;

    private AlleTextView
            eyeTitle, earTitle, headTitle, chestTitle, bellyTitle,
            spineTitle, reproductionTitle, skinTitle, labTitle, bloodSectionTitle,
            xraySectionTitle, toothTitle;

    private AlleTextView eyeResultText, earText, headText, chestResultText, abdomenResultText, spineResultText, reproductionText, skinResultText, mouthResultText, urText, prLabel, bloodText, xrayText;
    private JSONArray resultArray = new JSONArray();

    private AlleTextView urStatusText, prStatusText, bloodStatusText, xrayStatusText;
    private StudentInfo requestHelper;


    /**
     * Needs the content layout to be set first, since findViewById finds nothing before that.
     * Several field names differ from the view they hold; for example, blockSwim is linear_eye and
     * blockHeight is linear_reproduction_detail. Trace a view by its id, not by its field name.
     */
    private void bindViews() {
        iconView = findViewById(tw.com.ischool.ntpc.R.id.img_icon);
        avatar = findViewById(tw.com.ischool.ntpc.R.id.img_pic);
        emptyView = findViewById(tw.com.ischool.ntpc.R.id.nodata);

        nameText = findViewById(tw.com.ischool.ntpc.R.id.tv_name);
        genderView = findViewById(tw.com.ischool.ntpc.R.id.tv_sex);
        classText = findViewById(tw.com.ischool.ntpc.R.id.tv_class);
        titleText = findViewById(tw.com.ischool.ntpc.R.id.tv_type);

        eyeStatusText = findViewById(tw.com.ischool.ntpc.R.id.tv_eye_status);
        earStatusText = findViewById(tw.com.ischool.ntpc.R.id.tv_ear_status);
        headStatusText = findViewById(tw.com.ischool.ntpc.R.id.tv_head_status);
        chestStatusText = findViewById(tw.com.ischool.ntpc.R.id.tv_chest_status);
        bellyStatusText = findViewById(tw.com.ischool.ntpc.R.id.tv_belly_status);
        spineStatusText = findViewById(tw.com.ischool.ntpc.R.id.tv_spine_status);
        reproductionStatusText = findViewById(tw.com.ischool.ntpc.R.id.tv_reproduction_status);
        skinStatusText = findViewById(tw.com.ischool.ntpc.R.id.tv_skin_status);
        toothStatusText = findViewById(tw.com.ischool.ntpc.R.id.tv_tooth_status);
        sshisStatusText = findViewById(tw.com.ischool.ntpc.R.id.tv_sshis_status);

        tabLayout = findViewById(tw.com.ischool.ntpc.R.id.linear_tab);
        eyeDetailLayout = findViewById(tw.com.ischool.ntpc.R.id.linear_eye_detail);
        earDetailLayout = findViewById(tw.com.ischool.ntpc.R.id.linear_ear_detail);
        headDetailLayout = findViewById(tw.com.ischool.ntpc.R.id.linear_head_detail);
        bodyContainer = findViewById(tw.com.ischool.ntpc.R.id.linear_chest_detail);
        abdomenSection = findViewById(tw.com.ischool.ntpc.R.id.linear_belly_detail);
        spineDetailLayout = findViewById(tw.com.ischool.ntpc.R.id.linear_spine_detail);
        blockHeight = findViewById(tw.com.ischool.ntpc.R.id.linear_reproduction_detail);
        blockWeight = findViewById(tw.com.ischool.ntpc.R.id.linear_skin_detail);
        detailContainer = findViewById(tw.com.ischool.ntpc.R.id.linear_lab_detail);
        blockBmi = findViewById(tw.com.ischool.ntpc.R.id.linear_blood_detail);
        blockSight = findViewById(tw.com.ischool.ntpc.R.id.linear_xray_detail);
        blockBodyTest = findViewById(tw.com.ischool.ntpc.R.id.linear_tooth_detail);

        recycler = findViewById(tw.com.ischool.ntpc.R.id.recyclerView);

        optionContainerFour = findViewById(tw.com.ischool.ntpc.R.id.linear_ur);
        urStatusText = findViewById(tw.com.ischool.ntpc.R.id.tv_ur_status);
        blockPar = findViewById(tw.com.ischool.ntpc.R.id.linear_pr);
        prStatusText = findViewById(tw.com.ischool.ntpc.R.id.tv_pr_status);
        blockPhoto = findViewById(tw.com.ischool.ntpc.R.id.linear_blood);
        bloodStatusText = findViewById(tw.com.ischool.ntpc.R.id.tv_blood_status);
        xrayLayout = findViewById(tw.com.ischool.ntpc.R.id.linear_xray);
        xrayStatusText = findViewById(tw.com.ischool.ntpc.R.id.tv_xray_status);

        blockSwim = findViewById(tw.com.ischool.ntpc.R.id.linear_eye);
        blockWhChart = findViewById(tw.com.ischool.ntpc.R.id.linear_ear);
        blockRank = findViewById(tw.com.ischool.ntpc.R.id.linear_head);
        blockLevel = findViewById(tw.com.ischool.ntpc.R.id.linear_chest);
        bellyLayout = findViewById(tw.com.ischool.ntpc.R.id.linear_belly);
        spineLayout = findViewById(tw.com.ischool.ntpc.R.id.linear_spine);
        optionContainerOne = findViewById(tw.com.ischool.ntpc.R.id.linear_reproduction);
        optionContainerTwo = findViewById(tw.com.ischool.ntpc.R.id.linear_skin);
        optionContainerThree = findViewById(tw.com.ischool.ntpc.R.id.linear_tooth);
        blockMemo = findViewById(tw.com.ischool.ntpc.R.id.linear_sshis_table);

        scrollView = findViewById(tw.com.ischool.ntpc.R.id.scrollView);
        eyeTitle = findViewById(tw.com.ischool.ntpc.R.id.tv_eye_title);
        earTitle = findViewById(tw.com.ischool.ntpc.R.id.tv_ear_title);
        headTitle = findViewById(tw.com.ischool.ntpc.R.id.tv_head_title);
        chestTitle = findViewById(tw.com.ischool.ntpc.R.id.tv_chest_title);
        bellyTitle = findViewById(tw.com.ischool.ntpc.R.id.tv_belly_title);
        spineTitle = findViewById(tw.com.ischool.ntpc.R.id.tv_spine_title);
        reproductionTitle = findViewById(tw.com.ischool.ntpc.R.id.tv_reproduction_title);
        skinTitle = findViewById(tw.com.ischool.ntpc.R.id.tv_skin_title);
        labTitle = findViewById(tw.com.ischool.ntpc.R.id.tv_lab_title);
        bloodSectionTitle = findViewById(tw.com.ischool.ntpc.R.id.tv_blood_title);
        xraySectionTitle = findViewById(tw.com.ischool.ntpc.R.id.tv_xray_title);
        toothTitle = findViewById(tw.com.ischool.ntpc.R.id.tv_tooth_title);

        teeRemindIcon = findViewById(tw.com.ischool.ntpc.R.id.img_tooth_remind);
        eyeResultText = findViewById(tw.com.ischool.ntpc.R.id.tv_eye);
        earText = findViewById(tw.com.ischool.ntpc.R.id.tv_ear);
        headText = findViewById(tw.com.ischool.ntpc.R.id.tv_head);
        chestResultText = findViewById(tw.com.ischool.ntpc.R.id.tv_chest);
        abdomenResultText = findViewById(tw.com.ischool.ntpc.R.id.tv_belly);
        spineResultText = findViewById(tw.com.ischool.ntpc.R.id.tv_spine);
        reproductionText = findViewById(tw.com.ischool.ntpc.R.id.tv_reproduction);
        skinResultText = findViewById(tw.com.ischool.ntpc.R.id.tv_skin);
        mouthResultText = findViewById(tw.com.ischool.ntpc.R.id.tv_tooth);
        urText = findViewById(tw.com.ischool.ntpc.R.id.tv_ur);
        prLabel = findViewById(tw.com.ischool.ntpc.R.id.tv_pr);
        bloodText = findViewById(tw.com.ischool.ntpc.R.id.tv_blood);
        xrayText = findViewById(tw.com.ischool.ntpc.R.id.tv_xray);

    }

    /**
     * Static accessor that hands out the ear tab row (linear_ear) from an activity instance.
     */
    static LinearLayout getEarTab(HealthRecordInfoActivity activity) {
        return activity.blockWhChart;
    }

    /**
     * Builds a new NavigationBar on every call, with a back chevron wired to onButtonClick and a
     * title from HealthUtil. Which transaction call is used depends on whether modeltopLayout
     * already holds a fragment.
     */
    private void setupToolbar() {
        NavigationBar navigationBar = NavigationBar.createDefault();

        navigationBar.addLeftView(NavigationBar.createImageView(this, tw.com.ischool.ntpc.R.drawable.icon_chevron_left, null, null, -1, this::onButtonClick));
        navigationBar.setTitleText(HealthUtil.getInstance().getTitle(this, false));
        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction transaction = fm.n();

        Fragment currentNav = fm.j0(tw.com.ischool.ntpc.R.id.modeltopLayout);
        if (currentNav == null) {
            transaction.c(tw.com.ischool.ntpc.R.id.modeltopLayout, navigationBar);
            transaction.j();
        } else {
            transaction.r(tw.com.ischool.ntpc.R.id.modeltopLayout, navigationBar);
            transaction.j();
        }
    }

    /**
     * Used by jumpToSection, where the linear_head case adds this layout's measured height.
     */
    static LinearLayout getEarDetailLayout(HealthRecordInfoActivity activity) {
        return activity.earDetailLayout;
    }

    /**
     * Every tab routes to jumpToSection, which dispatches on the view id. A tab added here needs a
     * matching case there, or it falls to default and scrolls only past the top container.
     */
    private void bindSectionClicks() {
        blockSwim.setOnClickListener(this::jumpToSection);
        blockWhChart.setOnClickListener(this::jumpToSection);
        blockRank.setOnClickListener(this::jumpToSection);
        blockLevel.setOnClickListener(this::jumpToSection);
        bellyLayout.setOnClickListener(this::jumpToSection);
        spineLayout.setOnClickListener(this::jumpToSection);
        optionContainerOne.setOnClickListener(this::jumpToSection);
        optionContainerTwo.setOnClickListener(this::jumpToSection);
        optionContainerThree.setOnClickListener(this::jumpToSection);
        blockPar.setOnClickListener(this::jumpToSection);
        optionContainerFour.setOnClickListener(this::jumpToSection);
        blockPhoto.setOnClickListener(this::jumpToSection);
        xrayLayout.setOnClickListener(this::jumpToSection);
    }

    /**
     * Works out a scroll offset from measured heights and scrolls the ScrollView to it. Heights
     * are read at click time, so they are zero until layout has run.
     */
    private void jumpToSection(View view) {
        int height = 0;
        // Every target starts from the top container height plus one margin. The eye tab has no
        // case, so this base alone is its offset. getDimension returns a float, and the cast
        // truncates it, so 16.75 becomes 16.
        height += getTopContainer(this).getMeasuredHeight() + (int) getResources().getDimension(tw.com.ischool.ntpc.R.dimen.margin);
        // Most cases fall through so that the section heights add up to the scroll offset.
        switch (view.getId()) {
            // Case order decides which heights are summed. A case adds its own title, layout and
            // margin, then every line below it down to the ear break. Moving a case changes the
            // offsets of all tabs above it. Example with margin 16, top container 200, ear title
            // 40 and ear layout 300: the ear tab gives 200 + 16 + 40 + 300 + 16 = 572, and the
            // head tab adds its own line on top of that.
            case tw.com.ischool.ntpc.R.id.linear_blood:
                height += getBloodTitle(this).getMeasuredHeight() +
                        getDetailContainer2(this).getMeasuredHeight() + (int) getResources().getDimension(tw.com.ischool.ntpc.R.dimen.margin);
            // linear_pr and linear_ur share one entry point, so both tabs get the same offset.
            case tw.com.ischool.ntpc.R.id.linear_pr:
            case tw.com.ischool.ntpc.R.id.linear_ur:
                height += getUrTitle(this).getMeasuredHeight() + getUrLayout(this).getMeasuredHeight() + (int) getResources().getDimension(tw.com.ischool.ntpc.R.dimen.margin);
            case tw.com.ischool.ntpc.R.id.linear_tooth:
                height += getToothTitle(this).getMeasuredHeight() + getToothLayout(this).getMeasuredHeight() + (int) getResources().getDimension(tw.com.ischool.ntpc.R.dimen.margin);
            case tw.com.ischool.ntpc.R.id.linear_skin:
                height += getSkinTitle(this).getMeasuredHeight() + getSkinLayout(this).getMeasuredHeight() + (int) getResources().getDimension(tw.com.ischool.ntpc.R.dimen.margin);
            case tw.com.ischool.ntpc.R.id.linear_reproduction:
                height += getReproductionTitle(this).getMeasuredHeight() + getReproductionLayout(this).getMeasuredHeight() + (int) getResources().getDimension(tw.com.ischool.ntpc.R.dimen.margin);
            case tw.com.ischool.ntpc.R.id.linear_spine:
                height += getSpineTitle(this).getMeasuredHeight() + getRecordsContainer(this).getMeasuredHeight() + (int) getResources().getDimension(tw.com.ischool.ntpc.R.dimen.margin);
            case tw.com.ischool.ntpc.R.id.linear_belly:
                height += getBellyTitle(this).getMeasuredHeight() + getBodyContainer(this).getMeasuredHeight() + (int) getResources().getDimension(tw.com.ischool.ntpc.R.dimen.margin);
            case tw.com.ischool.ntpc.R.id.linear_chest:
                height += getChestTitle(this).getMeasuredHeight() + getListContainer(this).getMeasuredHeight() + (int) getResources().getDimension(tw.com.ischool.ntpc.R.dimen.margin);
            case tw.com.ischool.ntpc.R.id.linear_head:
                height += getHeadTitle(this).getMeasuredHeight() + getEarDetailLayout(this).getMeasuredHeight() + (int) getResources().getDimension(tw.com.ischool.ntpc.R.dimen.margin);
            case tw.com.ischool.ntpc.R.id.linear_ear:
                height += getEarTitle(this).getMeasuredHeight() + getEarLayout(this).getMeasuredHeight() + (int) getResources().getDimension(tw.com.ischool.ntpc.R.dimen.margin);
                break;
            // xray does not fall through. It adds only its own title, header container and margin
            // to the base.
            case tw.com.ischool.ntpc.R.id.linear_xray:
                height += getXrayTitle(this).getMeasuredHeight() + getHeaderContainer(this).getMeasuredHeight() + (int) getResources().getDimension(tw.com.ischool.ntpc.R.dimen.margin);
                break;
            default:
                break;
        }
        AppLog.log(getLogTag(this), "height = " + height);
        // Copied into a final local because height is reassigned above, so the anonymous Runnable
        // cannot capture it.
        final int scrollY = height;
        // Posting defers the scroll until the UI thread finishes the current click. The offset is
        // already fixed and is not re-measured when the Runnable runs.
        getScrollView(this).post(new Runnable() {
            @Override
            public void run() {
                getScrollView(HealthRecordInfoActivity.this).smoothScrollTo(0, scrollY);
            }
        });
    }

    /**
     * Static accessor that hands out the eye tab row (linear_eye). That tab maps to the default
     * case in jumpToSection.
     */
    static LinearLayout getEyeTab(HealthRecordInfoActivity activity) {
        return activity.blockSwim;
    }
}
