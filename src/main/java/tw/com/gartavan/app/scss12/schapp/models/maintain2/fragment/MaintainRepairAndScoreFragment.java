/*
 * Shows one collapsible repair-record card that holds the repair details and the reporter's
 * rating, plus two buttons that open dialogs for adding a repair entry or a score. The fragment
 * lifecycle drives setup: onAttach keeps the Context, onCreateView inflates the layout, and
 * onViewCreated binds the views, fills the labels with fixed text and the current time, styles the
 * card and buttons and wires the clicks. onResume creates the session, the user, the inflater and
 * a ProgressDialog. Tapping the title row hides or shows the card body and flips its chevron.
 */
package tw.com.gartavan.app.scss12.schapp.models.maintain2.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

import util.DateUtil;

import org.json.JSONObject;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.AppLog;
import app.core.GlobalConfig;

import account.AccountManager;

import model.UserProfile;

import dialog.RepairDialog;
import dialog.ScoreDialog;

import app.util.ViewStyler;

public class MaintainRepairAndScoreFragment extends Fragment {

    private final String logTag = "MaintainRepairAndScoreFragment";
    private Context context;
    private LayoutInflater inflater;
    private GlobalConfig session;
    private UserProfile userProfile;
    private ProgressDialog progressDialog;

    /**
     * The title row is the tap target that collapses repairContent, and switchImage shows the
     * chevron for the body's current state.
     */
    private LinearLayout bgRepair, titleRepair, repairContent;
    private AlleTextView addRepairButton, addScoreButton;
    private ImageView switchImage;
    private AlleTextView repairPersonLabel, repairDateLabel, statusLabel,
            methodLabel, personLabel, directionsLabel;
    private ImageView picImage;

    /**
     * Rating-section fields; ratingBar shows the score as stars next to its text label.
     */
    private AlleTextView scorePersonLabel, scoreDateLabel, scoreLabel;
    private RatingBar ratingBar;

    //---------------------------------------------------------------------------------------------
    private void bindViews(View view) {
        bgRepair = view.findViewById(R.id.linear_bg);
        titleRepair = view.findViewById(R.id.linear_title);
        repairContent = view.findViewById(R.id.linear_content);
        addRepairButton = view.findViewById(R.id.tv_add_repair);
        addScoreButton = view.findViewById(R.id.tv_add_score);
        switchImage = view.findViewById(R.id.img_switch);
        repairPersonLabel = view.findViewById(R.id.tv_repair_person);
        repairDateLabel = view.findViewById(R.id.tv_repair_date);
        statusLabel = view.findViewById(R.id.tv_status);
        methodLabel = view.findViewById(R.id.tv_method);
        personLabel = view.findViewById(R.id.tv_person);
        directionsLabel = view.findViewById(R.id.tv_directions);
        picImage = view.findViewById(R.id.img_pic);

        scorePersonLabel = view.findViewById(R.id.tv_score_person);
        scoreDateLabel = view.findViewById(R.id.tv_score_date);
        scoreLabel = view.findViewById(R.id.tv_score);
        ratingBar = view.findViewById(R.id.rating_bar_score);

        // --- 設置標題 ---
        setLabels();

        // --- 設置圓角背景 ---
        applyBackgrounds();
    }

    private void initData() {
        session = GlobalConfig.getInstance();
        userProfile = AccountManager.getInstance(context).getCurrentUser();
        inflater = LayoutInflater.from(context);

        // Called from onResume, so a fresh user lookup and a new non-cancellable ProgressDialog
        // are made on every resume.
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.loading));

    }

    private void bindListeners() {
        titleRepair.setOnClickListener(this::onToggleContent);
        addRepairButton.setOnClickListener(this::onAddRepairClick);
        addScoreButton.setOnClickListener(this::onAddScoreClick);
    }

    //---------------------------------------------------------------------------------------------

    public MaintainRepairAndScoreFragment(){

    }

    public static MaintainRepairAndScoreFragment newInstance() {
        MaintainRepairAndScoreFragment fragment = new MaintainRepairAndScoreFragment();
        return fragment;
    }

    private void applyBackgrounds() {
        // The card gets a white fill with padding, while the two buttons get inset(4) instead of
        // padding, each with its own fill colour.
        ViewStyler.with(context)
                .radius(5)
                .solidColor("#FFFFFF")
                .padding(8, 8, 12, 12)
                .applyTo(this.bgRepair);

        ViewStyler.with(context)
                .radius(5)
                .inset(4)
                .solidColor("#29A8AD")
                .applyTo(this.addRepairButton);

        ViewStyler.with(context)
                .radius(5)
                .inset(4)
                .solidColor("#9483D8")
                .applyTo(this.addScoreButton);
    }

    private void setLabels() {
        // --- 維修資訊標籤 ---
        repairPersonLabel.setText("維修人員");
        // Both date labels show the time from DateUtil.currentTime formatted with the pattern
        // yyyy-MM-dd HH:mm, so the text is fixed when the view is created and is not refreshed
        // while the fragment stays on screen.
        repairDateLabel.setText(DateUtil.format(DateUtil.currentTime(14),"yyyy-MM-dd HH:mm"));
        statusLabel.setText("已修復");
        methodLabel.setText("舊品修復");
        personLabel.setText("XXX");
        directionsLabel.setText("修不了買新的");

        // --- 評語資訊標籤 ---
        scorePersonLabel.setText("報修人");
        scoreDateLabel.setText(DateUtil.format(DateUtil.currentTime(14),"yyyy-MM-dd HH:mm"));
        // The star rating and the caption text beside it are set separately, so a change to one
        // has to be matched in the other to keep them consistent.
        ratingBar.setRating(5);
        scoreLabel.setText("五星好評");
    }

    //---------------------------------------------------------------------------------------------
    private void onToggleContent(View view) {
        // Visibility is read from the view each time, so a GONE or INVISIBLE body becomes VISIBLE
        // with the up chevron, and a VISIBLE one becomes GONE with the down chevron.
        boolean isVisible = repairContent.getVisibility() == View.VISIBLE;
        repairContent.setVisibility(isVisible ? View.GONE : View.VISIBLE);

        // 動態換按鈕切換顏色
        Drawable drawable = requireContext().getDrawable(isVisible ? R.drawable.icon_album_chevron_down : R.drawable.icon_album_chevron_up);
        // The tint is applied before Glide loads the drawable into switchImage, so the chevron is
        // grey whichever icon is chosen.
        drawable.setTint(android.graphics.Color.parseColor("#A7A7A7"));
        Glide.with(this)
                .load(drawable)
                .into(this.switchImage);
    }

    //---------------------------------------------------------------------------------------------
    private void onAddRepairClick(View view) {
        showRepairDialog();
    }

    private void onAddScoreClick(View view) {
        showScoreDialog();
    }

    //---------------------------------------------------------------------------------------------
    private void showRepairDialog() {
        // Each tap builds a new RepairDialog with the attached Context and shows it at once; no
        // reference is kept, so repeated taps create separate dialogs.
        RepairDialog dialog = new RepairDialog(context, new RepairDialog.Callback() {

        });
        dialog.show();
    }

    private void showScoreDialog() {
        // Follows the same pattern as the repair dialog; ScoreDialog passes its result to onResult
        // as a JSONObject record.
        ScoreDialog dialog = new ScoreDialog(this.context, new ScoreDialog.Callback() {

            @Override
            public void onResult(JSONObject record) {

            }
        });
        dialog.show();
    }

    //---------------------------------------------------------------------------------------------
    @Override
    public void onResume() {
        super.onResume();
        AppLog.log(logTag,"onResume");
        initData();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppLog.log(logTag,"onViewCreated");
        // Views must be bound before listeners are attached; bindViews also runs setLabels and
        // applyBackgrounds, which rely on the context stored in onAttach.
        bindViews(view);
        bindListeners();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        AppLog.log(logTag,"onAttach");
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_maintain_repair_and_score, container, false);
        AppLog.log(logTag,"onCreateView");
        return view;
    }
}
