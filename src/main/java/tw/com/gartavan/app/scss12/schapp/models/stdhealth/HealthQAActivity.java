/*
 * Shows health-care question-and-answer tips in tabs, with a list of expandable questions and an
 * underlined link that opens an external web page for the current tab. onCreate sets the layout
 * and calls init, which binds the views, installs the navigation bar and tab fragments, and then
 * shows tab 0 through onRefresh. onRefresh stores the tab index in currentModeIndex, sets the link
 * label and rebuilds the list from HealthUtil questions for that tab. The link's click handler
 * later reads the same index to choose the page it opens. Whether there are three tabs or one
 * combined tab depends on HealthUtil.isSightEnabled or FeatureFlags.isEnabled(8), and the tab
 * builder, onRefresh and the link handler each test that condition in the same way.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdhealth;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.FunctionTag;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.RefreshListener;
import app.core.GlobalConfig;

import base.BaseActivity;

import model.UserProfile;
import account.AccountManager;
import health.HealthUtil;
import feature.FeatureFlags;

/**
 * As a RefreshListener it receives tab indexes through onRefresh. The fields below are bound in
 * init and are read again when the tab changes or when a link or question is tapped.
 */
public class HealthQAActivity extends BaseActivity implements RefreshListener {

    private GlobalConfig appSession;
    private UserProfile account;
    private LayoutInflater inflater;
    /**
     * A single LayoutParams instance, built in init, is set on every inflated question item. It
     * wraps content in both directions and has weight 1.
     */
    private LinearLayout.LayoutParams itemLayoutParams;
    /**
     * The container whose children renderQuestions clears and rebuilds on every tab change.
     */
    private LinearLayout listLayout;
    private AlleTextView linkText;

    /**
     * Index of the currently selected tab; decides which page the
     * "臺灣健康促進學校網站" link opens.
     */
    private int currentModeIndex;

    /**
     * Initialize activity state and UI bindings.
     *
     * <ul>
     * <li>Read account/session and prepare layout params for the question items.</li>
     * <li>Resolve views and set up the navigation bar and tabs.</li>
     * </ul>
     */
    private void init() {
        appSession = GlobalConfig.getInstance();
        account = AccountManager.from(this).getCurrentAccount();
        inflater = LayoutInflater.from(this);

        itemLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);

        // initViews has to run before the onRefresh(0) call below, because onRefresh writes to
        // linkText and renderQuestions adds to listLayout. Both fields stay null until they are
        // bound here.
        initViews();
        initNavigationBar();
        initTagFragment();

        // Show the first tab
        onRefresh(0);
    }

    /** Handle back-press style navigation for the top-left back icon. */
    private void onBackClicked(View view) {
        goBack();
    }

    /** Open the announcement feed when the top-right icon is tapped. */
    private void onAnnouncementClicked(View view) {
        openAnnouncement();
    }

    private void initViews() {
        listLayout = findViewById(R.id.linearLayout);
        linkText = findViewById(R.id.tv_link);
        // 添加底線
        linkText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        linkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the index that onRefresh last stored, so the link always follows the tab
                // currently shown. An index with no case opens nothing. Case 0 repeats the
                // tab-layout condition, so with sight tabs it opens the eye page and otherwise the
                // body page.
                switch (currentModeIndex) {
                    case 0:
                        if (HealthUtil.isSightEnabled(HealthQAActivity.this) || FeatureFlags.isEnabled(8)) {
                            startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://hps.hphe.ntnu.edu.tw/topic/eye/hygiene/flyer/list")));
                        } else {
                            startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://hps.hphe.ntnu.edu.tw/topic/body/hygiene/flyer/list")));
                        }
                        break;
                    case 1:
                        startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://hps.hphe.ntnu.edu.tw/topic/oral/hygiene/flyer/list")));
                        break;
                    case 2:
                        // The third tab opens the same body page as the combined single tab.
                        startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://hps.hphe.ntnu.edu.tw/topic/body/hygiene/flyer/list")));
                        break;
                }

            }
        });

    }

    /**
     * Build the custom top navigation bar for this screen.
     */
    private void initNavigationBar() {
        NavigationBar navigationBar = NavigationBar.createDefault();

        View.OnClickListener btnOnClick = this::onBackClicked;
        View.OnClickListener btnOnClickRight = this::onAnnouncementClicked;

        // Both dimensions are used only for the right-hand icon and its margin.
        float navBtnSize = getResources().getDimension(R.dimen.pic_size);
        float margin15 = getResources().getDimension(R.dimen.margin_plus_half);

        ImageView btn_leftNav = NavigationBar.createImageView(this, R.drawable.icon_chevron_left, null, null, Color.WHITE, btnOnClick);
        // The right-hand announcement icon is always built, but it is added to the bar only when
        // flag 3 is enabled.
        ImageView btn_rightNav = NavigationBar.createImageView(this, R.drawable.icon_ann_white2, navBtnSize, navBtnSize, -1, btnOnClickRight);
        navigationBar.addLeftView(btn_leftNav);

        if (FeatureFlags.isEnabled(3)) {
            navigationBar.addRightViewWithMargin(btn_rightNav, margin15);
        }

        navigationBar.setTitleText(HealthUtil.getInstance().getTitle(this, false));
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment modelTopFragment = fragmentManager.findFragmentById(R.id.modeltopLayout);
        // After the activity is recreated, the fragment manager may already hold a fragment in
        // this container. In that case the bar replaces it instead of being added on top.
        if (modelTopFragment == null) {
            transaction.add(R.id.modeltopLayout, navigationBar);
            transaction.commit();
        } else {
            transaction.replace(R.id.modeltopLayout, navigationBar);
            transaction.commit();
        }
    }

    /**
     * Initialize the tag fragment (subject tabs) near the top of the screen.
     */
    private void initTagFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment modelTabFragment = fragmentManager.findFragmentById(R.id.modeltabLayout);

        // Each tab is described by an object with a "tagName" key, and FunctionTag.newInstance
        // receives the whole array.
        JSONArray jarray = new JSONArray();
        String[] names;
        // Three named tabs when the condition holds, otherwise one combined tab. Position i in
        // this array pairs with case i in onRefresh and in the link handler.
        if (HealthUtil.isSightEnabled(this) || FeatureFlags.isEnabled(8)) {
            names = new String[]{"視力保健小提醒", "口腔保健小提醒", "健康體位小提醒"};
        } else {
            names = new String[]{"保健小提醒"};
        }

        for (int i = 0; i < names.length; i++) {
            try {
                JSONObject job = new JSONObject();
                job.put("tagName", names[i]);
                jarray.put(job);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Same add-or-replace choice as the navigation bar, here for the tab container.
        if (modelTabFragment == null) {
            transaction.add(R.id.modeltabLayout, FunctionTag.newInstance(jarray, 0));
            transaction.commit();
        } else {
            transaction.replace(R.id.modeltabLayout, FunctionTag.newInstance(jarray, 0));
            transaction.commit();
        }
    }

    /**
     * Fill the list with expandable question/answer items.
     */
    private void renderQuestions(List<JSONObject> list) {
        // Clearing first makes a tab switch replace the previous tab's questions instead of
        // appending to them.
        listLayout.removeAllViews();
        for (JSONObject data : list) {
            // Inflating with a null root drops the layout attributes of the item's root view. The
            // shared itemLayoutParams are therefore set explicitly before the item is added.
            LinearLayout itemLayout = (LinearLayout) inflater.inflate(R.layout.item_health_qa, null);
            LinearLayout questionLayout = itemLayout.findViewById(R.id.linear_question);
            TextView tvIndex = itemLayout.findViewById(R.id.tv_index);
            TextView tvQuestion = itemLayout.findViewById(R.id.tv_title);
            ImageView imgIcon = itemLayout.findViewById(R.id.img_icon);
            CardView cardview_answer = itemLayout.findViewById(R.id.cardview_answer);
            TextView tvAnswer = itemLayout.findViewById(R.id.tv_answer);

            // optInt falls back to 0, so an entry without "id" is labelled "Q0.". For example, id
            // 7 is formatted as "Q7.".
            int id = data.optInt("id");
            String question = data.optString("question");
            String answer = data.optString("answer");
            tvIndex.setText(String.format("Q%s.", id));
            tvQuestion.setText(question);
            tvAnswer.setText(answer);

            // Each listener captures the views of its own item, so tapping a question expands or
            // collapses only that item's answer card.
            questionLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Visibility of the answer card is the only toggle state. Collapsing restores
                    // the right chevron and the grey title, and expanding shows the down chevron
                    // and the accent title colour.
                    if (cardview_answer.getVisibility() == View.VISIBLE) {
                        cardview_answer.setVisibility(View.GONE);
                        imgIcon.setImageResource(R.drawable.icon_chevron_right);
                        tvQuestion.setTextColor(Color.parseColor("#464646"));
                    } else {
                        cardview_answer.setVisibility(View.VISIBLE);
                        imgIcon.setImageResource(R.drawable.icon_chevron_down);
                        tvQuestion.setTextColor(Color.parseColor("#007b9f"));
                    }
                }
            });

            itemLayout.setLayoutParams(itemLayoutParams);
            listLayout.addView(itemLayout);
        }

    }

    /**
     * Return to the previous screen.
     */
    public void goBack() {
        finish();
    }

    /**
     * Show the questions of the selected tab.
     *
     * @param currentTime selected tab index
     */
    @Override
    public void onRefresh(int currentTime) {
        // The index is stored before the switch, so the link handler sees the new value even for
        // an index that has no case below. Such an index leaves the label and the list as they
        // were.
        currentModeIndex = currentTime;
        switch (currentTime) {
            case 0:
                linkText.setText("臺灣健康促進學校網站");
                // When neither condition holds, index 0 is the single combined tab and shows the
                // questions of the body page its link opens.
                if (HealthUtil.isSightEnabled(this) || FeatureFlags.isEnabled(8)) {
                    renderQuestions(HealthUtil.getInstance().getQuestions("sight"));
                } else {
                    renderQuestions(HealthUtil.getInstance().getQuestions("health"));
                }
                break;
            // Cases 1 and 2 correspond to the second and third tabs of the three-tab layout, and
            // they load the "tooth" and "health" question sets.
            case 1:
                linkText.setText("臺灣健康促進學校網站");
                renderQuestions(HealthUtil.getInstance().getQuestions("tooth"));
                break;
            case 2:
                linkText.setText("臺灣健康促進學校網站");
                renderQuestions(HealthUtil.getInstance().getQuestions("health"));
                break;
        }
    }

    /**
     * Reached from the right-hand navigation icon through onAnnouncementClicked.
     */
    public void openAnnouncement() {
        startActivity(new Intent(this, HealthAnnActivity.class));
    }

    /**
     * Standard Android entry point.
     *
     * @param savedInstanceState previous saved state, or null if the activity is new
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_health_q_a);
        // The activity is registered with GlobalConfig before init builds the screen.
        GlobalConfig.getInstance().addActivity(this);
        init();
    }

}
