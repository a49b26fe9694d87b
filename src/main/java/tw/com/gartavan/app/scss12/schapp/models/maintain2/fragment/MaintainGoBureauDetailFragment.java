/*
 * Shows a read-only detail view split into three collapsible cards: the repair request, the
 * equipment and the contact person. The fragment lifecycle drives setup in order: onAttach stores
 * the Context, onCreateView inflates the layout, and onViewCreated binds the views, fills the
 * fixed field captions, rounds the card backgrounds and wires the header taps. onResume then
 * builds the session, the user, the inflater and a loading ProgressDialog. Tapping a card header
 * goes through toggleSection, which shows or hides that card's body and swaps its chevron icon.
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

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.AppLog;
import app.core.GlobalConfig;

import account.AccountManager;

import model.UserProfile;

import app.util.ViewStyler;

public class MaintainGoBureauDetailFragment extends Fragment {

    private final String logTag = "MaintainGoBureauDetailFragment";
    /**
     * Set in onAttach and read by applyBackgrounds and initData, so both depend on onAttach having
     * run first, which the fragment lifecycle guarantees.
     */
    private Context context;
    private LayoutInflater inflater;
    private GlobalConfig session;
    private UserProfile userProfile;
    /**
     * Created by initData with cancelling disabled, so the user cannot dismiss it with the back
     * key.
     */
    private ProgressDialog progressDialog;

    /**
     * Each of the three cards has the same four parts: an outer background, a tappable header row,
     * a body that collapses, and a chevron image reflecting the body's state.
     */
    private LinearLayout bgGoBureau, titleGoBureau, goBureauContent;
    private ImageView switchGoBureau;
    private AlleTextView categoryLabel, caseLabel, directionsLabel;

    private LinearLayout bgEquipment, titleEquipment, equipmentContent;
    private ImageView switchEquipment;
    private AlleTextView equipmentNoLabel, placeLabel, faultLabel, damageLabel,
            equipmentNameLabel, manufacturerLabel, warrantyDateLabel;

    private LinearLayout bgPerson, titlePerson, personContent;
    private ImageView switchPerson;
    private AlleTextView schoolLabel, personInfoLabel, mobileLabel, mobileSubLabel,
            phoneLabel, emailLabel;

    //---------------------------------------------------------------------------------------------
    private void bindViews(View view) {
        bgGoBureau = view.findViewById(R.id.linear_bg_go_bureau);
        titleGoBureau = view.findViewById(R.id.linear_title_go_bureau);
        goBureauContent = view.findViewById(R.id.linear_go_bureau);
        switchGoBureau = view.findViewById(R.id.img_switch_go_bureau);
        categoryLabel = view.findViewById(R.id.tv_category);
        caseLabel = view.findViewById(R.id.tv_case);
        directionsLabel = view.findViewById(R.id.tv_directions);
        equipmentNoLabel = view.findViewById(R.id.tv_equipment_no);
        placeLabel = view.findViewById(R.id.tv_place);
        faultLabel = view.findViewById(R.id.tv_fault);
        damageLabel = view.findViewById(R.id.tv_damage);

        bgEquipment = view.findViewById(R.id.linear_bg_equipment);
        titleEquipment = view.findViewById(R.id.linear_title_equipment);
        equipmentContent = view.findViewById(R.id.linear_equipment);
        switchEquipment = view.findViewById(R.id.img_switch_equipment);
        equipmentNameLabel = view.findViewById(R.id.tv_equipment);
        manufacturerLabel = view.findViewById(R.id.tv_manufacturer);
        warrantyDateLabel = view.findViewById(R.id.tv_date);

        bgPerson = view.findViewById(R.id.linear_bg_person);
        titlePerson = view.findViewById(R.id.linear_title_person);
        personContent = view.findViewById(R.id.linear_person);
        switchPerson = view.findViewById(R.id.img_switch_person);
        schoolLabel = view.findViewById(R.id.tv_school);
        personInfoLabel = view.findViewById(R.id.tv_person_info);
        mobileLabel = view.findViewById(R.id.tv_mobile);
        mobileSubLabel = view.findViewById(R.id.tv_mobile_sub);
        phoneLabel = view.findViewById(R.id.tv_phone);
        emailLabel = view.findViewById(R.id.tv_email);

        // --- 設置標題 ---
        setLabels();

        // --- 設置圓角背景 ---
        applyBackgrounds();
    }

    private void initData() {
        session = GlobalConfig.getInstance();
        // initData runs on every onResume, so returning to the fragment reloads the current user
        // from AccountManager and replaces the previous ProgressDialog with a new one.
        userProfile = AccountManager.getInstance(context).getCurrentUser();
        inflater = LayoutInflater.from(context);

        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.loading));

    }

    private void bindListeners() {
        // Each header row toggles only its own card; the method references pass along the tapped
        // view, which the handlers do not use.
        titleGoBureau.setOnClickListener(this::onGoBureauToggle);
        titleEquipment.setOnClickListener(this::onEquipmentToggle);
        titlePerson.setOnClickListener(this::onPersonToggle);
    }

    //---------------------------------------------------------------------------------------------

    public MaintainGoBureauDetailFragment(){

    }

    /**
     * Returns a fragment with no arguments bundle attached.
     */
    public static MaintainGoBureauDetailFragment newInstance() {
        MaintainGoBureauDetailFragment fragment = new MaintainGoBureauDetailFragment();
        return fragment;
    }

    private void applyBackgrounds() {
        // One style builder is applied to all three card backgrounds, so they share the same white
        // fill, radius 5 and padding.
        ViewStyler.with(context)
                .radius(5)
                .solidColor("#FFFFFF")
                .padding(8, 8, 12, 12)
                .applyToAll(new View[]{this.bgGoBureau, this.bgEquipment, this.bgPerson});

    }

    // 設置所有文本標籤內容
    private void setLabels() {
        // Fixed captions for the three cards, grouped in the same order in which the cards are
        // bound in bindViews.
        categoryLabel.setText("報修類別：");
        caseLabel.setText("採購案名：");
        directionsLabel.setText("故障描述：");
        equipmentNoLabel.setText("設備型號：");
        placeLabel.setText("維修地點：");
        faultLabel.setText("故障類別：");
        damageLabel.setText("損壞數量：");

        equipmentNameLabel.setText("設備名稱：");
        manufacturerLabel.setText("維修廠商：");
        warrantyDateLabel.setText("保固期限：");

        schoolLabel.setText("學校名稱：");
        personInfoLabel.setText("聯絡人員：");
        mobileLabel.setText("聯絡電話：");
        mobileSubLabel.setText("電話分機：");
        phoneLabel.setText("行動電話：");
        emailLabel.setText("電子郵件：");
    }

    private void onGoBureauToggle(View view) {
        toggleSection(goBureauContent, switchGoBureau);
    }

    private void onEquipmentToggle(View view) {
        toggleSection(equipmentContent, switchEquipment);
    }

    private void onPersonToggle(View view) {
        toggleSection(personContent, switchPerson);
    }

    private void toggleSection(View view, ImageView switchButton) {
        // State is read from the body's current visibility rather than from a stored flag, so the
        // toggle stays correct whatever state the layout starts in. Example: a VISIBLE body
        // becomes GONE and the icon switches to the down chevron; a GONE or INVISIBLE body becomes
        // VISIBLE and shows the up chevron.
        boolean isVisible = view.getVisibility() == View.VISIBLE;
        view.setVisibility(isVisible ? View.GONE : View.VISIBLE);

        // 動態換按鈕切換顏色(#A7A7A7)
        Drawable drawable = requireContext().getDrawable(isVisible ? R.drawable.icon_album_chevron_down : R.drawable.icon_album_chevron_up);
        // The drawable is tinted grey before Glide loads it into the header image, so both
        // chevrons show the same colour whatever their source colour.
        drawable.setTint(android.graphics.Color.parseColor("#A7A7A7"));
        Glide.with(this)
                .load(drawable)
                .into(switchButton);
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
        // bindViews must precede bindListeners, because the listeners are set on header views that
        // bindViews looks up.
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
        View view = inflater.inflate(R.layout.fragment_maintain_go_bureau_detail, container, false);
        AppLog.log(logTag,"onCreateView");
        return view;
    }
}
