/*
 * Shows the signed-in user's physical cards as a swipeable pager, along with the selected card's
 * status, dates, keys and replacement-application details. onCreate runs initAll, which shows a
 * progress dialog and calls loadData. CardPeopleApi answers through onApiSuccess or onApiError,
 * and a "getList" answer goes to onListLoaded, which fills the inner CardPagerAdapter and calls
 * showCard. showCard stores the selected card in nowCard, which the payment, landscape-view and
 * report-loss actions read; the last two hand it on through GlobalConfig.setUserInfo. The payment,
 * apply and report-loss screens are started for a result, and returning from any of them reloads
 * the list.
 */
package tw.com.gartavan.app.scss12.schapp.models.card_people;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;

import util.DateUtil;

import java.util.ArrayList;
import java.util.List;

import permission.PermissionUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import qh.CardAdapter;
import qh.CardPageTransformer;

import callback.ApiCallback;

import rk.CardPeopleApi;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.account.QrcodeCheckActivity;
import tw.com.gartavan.app.scss12.schapp.models.certificate.ChiayiCertificateActivity;
import tw.com.gartavan.app.scss12.schapp.models.certificate.MyCertificateActivity;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.AppLog;
import app.core.GlobalConfig;

import account.AccountManager;

import model.UserProfile;

import base.BaseActivity;

/**
 * Implements ApiCallback so that CardPeopleApi, constructed with this activity, can deliver list
 * results and errors back to it.
 */
public class CardPeopleListActivity extends BaseActivity implements ApiCallback {
    /**
     * Keeps only the simple class name for log lines, e.g. "a.b.CardPeopleListActivity" becomes
     * "CardPeopleListActivity"; with no dot, lastIndexOf gives -1 and the whole name is kept.
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private UserProfile user;
    private CardPagerAdapter cardAdapter;
    private ProgressDialog progressDialog;
    /**
     * Starts as an empty array so onApplyClick can loop over it before the first load has arrived.
     */
    private JSONArray cardList = new JSONArray();
    /**
     * Survives reloads, so after a return from payment or report loss the pager panel re-shows the
     * card at the same position.
     */
    private int currentIndex = 0;
    /**
     * Stays null until showCard first succeeds; the payment, scale and report-loss handlers read
     * it from here.
     */
    private JSONObject nowCard;

    private LinearLayout qrcodeBtn;
    private LinearLayout digitalCardBtn;
    private ViewPager viewPager;
    private CardPageTransformer cardTransformer;

    private RelativeLayout infoLayout;
    private ImageView infoSpanImage;
    private LinearLayout infoSpanLayout;
    private RelativeLayout cardLayout;
    private ImageView cardSpanImage;
    private ConstraintLayout cardSpanLayout;
    private ImageView infoHeadshotImage;
    private ImageView scaleBtn;
    private CardView reportLossBtn;
    private CardView statusBar;
    private CardView applyBtn;
    private CardView paymentStatusLayout;
    private CardView paymentBtn;
    private AlleTextView cardTypeText;
    private AlleTextView statusText;
    private AlleTextView keyoutText;
    private AlleTextView key10Text;
    private AlleTextView dateTitle;
    private AlleTextView activeDateText;
    private AlleTextView paymentStatusText;
    private AlleTextView infoCardtypeText;
    private AlleTextView infoNameText;
    private AlleTextView infoIdnoText;
    private AlleTextView infoBirthdayText;
    private AlleTextView infoEduLevelTitle;
    private AlleTextView infoEduLevelText;
    private AlleTextView infoEmailText;
    private AlleTextView infoTelText;
    private AlleTextView infoPhoneText;
    private AlleTextView infoResidenceAddressText;
    private AlleTextView infoMailingAddressText;
    private AlleTextView cardNameText;
    private AlleTextView cardTelText;
    private AlleTextView cardPhoneText;
    private AlleTextView cardMailText;
    private AlleTextView cardAddressText;
    /**
     * Set once in initAll, before initViews reads it to hide the education-level title and value.
     */
    private boolean hideEduLevel = false;

    private void onBackClick(View view) {
        goBack();
    }

    private void onAddClick(View view) {
        onPlusClick();
    }

    public void goBack() {
        finish();
    }

    public void onPlusClick() {
        // Routes the navigation bar's plus icon through applyBtn's listener, so it gets the same
        // status checks as onApplyClick.
        applyBtn.performClick();
    }

    @Override
    public void onApiError(JSONObject response, String apiName) {
        try {
            progressDialog.dismiss();
            // Falls back to a localized unknown-error string when the response carries no
            // "message" field.
            String string = response.has("message") ? response.getString("message") : getString(R.string.unkoown_error);
            // Drops everything up to the first colon: "E1:Token expired" shows "Token expired".
            // With no colon, indexOf gives -1, so the whole text is kept.
            String message = string.substring(string.indexOf(":") + 1);
            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(message).setPositiveButton(R.string.confirm, null).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onApiSuccess(JSONArray jSONArray, String str, JSONObject jSONObject) {
        AppLog.d(tag, "ApiName = " + str + " para = " + jSONArray);

        str.hashCode();
        // Only the "getList" answer is handled; results for any other API name are logged and
        // ignored.
        if (str.equals("getList")) {
            onListLoaded(jSONArray);
        }
    }

    @Override
    protected void onActivityResult(int i2, int i3, Intent intent) {
        super.onActivityResult(i2, i3, intent);

        // 1002 is the request code used for the payment and apply screens, and 1243 the one used
        // for report loss. Either return reloads the list, whatever the result code.
        if (i2 == 1002 || i2 == 1243) {
            loadData();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        GlobalConfig.getInstance().addActivity(this);
        setContentView(R.layout.models_card_people_list);

        // Builds the screen only after the layout is set, because initViews looks up views by id.
        initAll();
    }

    private void initAll() {
        // user must be set first, because both the hideEduLevel check and initViews read its
        // school code and role.
        this.user = AccountManager.getInstance(this).getCurrentUser();
        // The adapter is created before initViews because CardPageTransformer is constructed with
        // it there.
        this.cardAdapter = new CardPagerAdapter();

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("資料處理中");
        // This dialog stays up until onListLoaded or onApiError dismisses it.
        progressDialog.show();

        // Education level is hidden for school codes starting with "05" or "20", or when the
        // package name contains either of the two listed names.
        hideEduLevel = user.getSchoolCode().startsWith("05") || user.getSchoolCode().startsWith("20") || getPackageName().contains("changhuaschapp") || getPackageName().contains("yunlinschapp");

        initViews();
        // Call order matters: setListeners needs the views bound by initViews, and loadData comes
        // last so its callback finds every view ready.
        initData();
        setupNavigationBar();
        setListeners();
        loadData();
    }

    private void initViews() {
        LinearLayout linearLayout = findViewById(R.id.qrcodeBtn);
        this.qrcodeBtn = linearLayout;
        // The QR-code entry is kept only when the package name matches this exact id; every other
        // build hides it.
        if (!getPackageName().equals("tw.com.ischool.ntpc")) {
            this.qrcodeBtn.setVisibility(View.GONE);
        }
        this.digitalCardBtn = findViewById(R.id.digitalCardBtn);
        // Users whose role is exactly "par" get no digital-card entry.
        if (user.getRole().equals("par")) {
            this.digitalCardBtn.setVisibility(View.GONE);
        }

        ViewPager pager = findViewById(R.id.viewPager);
        this.viewPager = pager;
        this.cardTransformer = new CardPageTransformer(pager, this.cardAdapter);
        this.viewPager.setAdapter(this.cardAdapter);
        this.viewPager.setPageTransformer(false, this.cardTransformer);
        // Keeps up to three pages alive on each side of the current one, so their CardViews stay
        // in the adapter's cardViews list instead of being nulled by destroyItem.
        this.viewPager.setOffscreenPageLimit(3);
        this.reportLossBtn = findViewById(R.id.reportLossBtn);
        this.statusBar = findViewById(R.id.statusBar);
        this.applyBtn = findViewById(R.id.applyBtn);
        this.paymentStatusLayout = findViewById(R.id.paymentStatusLayout);
        this.paymentBtn = findViewById(R.id.paymentBtn);
        this.cardTypeText = findViewById(R.id.cardTypeText);
        this.statusText = findViewById(R.id.statusText);
        this.keyoutText = findViewById(R.id.keyoutText);
        this.key10Text = findViewById(R.id.key10Text);
        this.dateTitle = findViewById(R.id.dateTitle);
        this.activeDateText = findViewById(R.id.activeDateText);
        this.paymentStatusText = findViewById(R.id.paymentStatusText);
        this.infoCardtypeText = findViewById(R.id.infoCardtypeText);
        this.infoNameText = findViewById(R.id.infoNameText);
        this.infoIdnoText = findViewById(R.id.infoIdnoText);
        this.infoBirthdayText = findViewById(R.id.infoBirthdayText);
        this.infoEduLevelTitle = findViewById(R.id.infoEduLevelTitle);
        this.infoEduLevelText = findViewById(R.id.infoEduLevelText);
        this.infoEmailText = findViewById(R.id.infoEmailText);
        this.infoTelText = findViewById(R.id.infoTelText);
        this.infoPhoneText = findViewById(R.id.infoPhoneText);
        this.infoResidenceAddressText = findViewById(R.id.infoResidenceAddressText);
        this.infoMailingAddressText = findViewById(R.id.infoMailingAddressText);
        this.cardNameText = findViewById(R.id.cardNameText);
        this.cardTelText = findViewById(R.id.cardTelText);
        this.cardPhoneText = findViewById(R.id.cardPhoneText);
        this.cardMailText = findViewById(R.id.cardMailText);
        this.cardAddressText = findViewById(R.id.cardAddressText);

        if(hideEduLevel) {
            infoEduLevelText.setVisibility(View.GONE);
            infoEduLevelTitle.setVisibility(View.GONE);
        }

        this.infoSpanImage = findViewById(R.id.infoSpanImage);
        this.infoHeadshotImage = findViewById(R.id.infoHeadshotImage);
        this.cardSpanImage = findViewById(R.id.cardSpanImage);
        this.scaleBtn = findViewById(R.id.scaleBtn);
        this.infoLayout = findViewById(R.id.infoLayout);
        this.cardLayout = findViewById(R.id.cardLayout);
        this.infoSpanLayout = findViewById(R.id.infoSpanLayout);
        this.cardSpanLayout = findViewById(R.id.cardSpanLayout);
    }

    private void initData() {
    }

    protected void loadData() {
        JSONObject jSONObject = new JSONObject();
        try {
            // Sends an empty JSON body; the request depends only on the base URL and access token
            // from GlobalConfig.
            new CardPeopleApi(this).getList(GlobalConfig.getInstance().getTargetUrlBase(), jSONObject, GlobalConfig.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onListLoaded(JSONArray jSONArray) {
        this.progressDialog.dismiss();
        this.cardList = jSONArray;
        // With cards, the pager is shown and the panel shows the card at currentIndex.
        if (jSONArray.length() > 0) {
            this.cardAdapter.setData(jSONArray);
            this.cardAdapter.notifyDataSetChanged();
            this.viewPager.setVisibility(View.VISIBLE);
            this.cardTransformer.setScalingEnabled(true);
            showCard(this.currentIndex);
        } else {
            // With an empty list, the status panel is reset, the detail sections and pager are
            // hidden, and only the apply button is left, so the user can request a card.
            this.cardTypeText.setText("");
            this.statusText.setText("您目前沒有實體卡片");
            this.statusBar.setCardBackgroundColor(Color.parseColor("#3387b4"));
            this.dateTitle.setText("開卡日期");
            this.activeDateText.setText("");
            this.keyoutText.setText("");
            this.key10Text.setText("");

            this.paymentStatusLayout.setVisibility(View.GONE);

            this.infoLayout.setVisibility(View.GONE);
            this.cardLayout.setVisibility(View.GONE);
            this.applyBtn.setVisibility(View.VISIBLE);
            this.reportLossBtn.setVisibility(View.GONE);
            this.viewPager.setVisibility(View.GONE);
        }
    }

    private void setListeners() {
        this.qrcodeBtn.setOnClickListener(view -> onQrcodeClick(view));
        this.digitalCardBtn.setOnClickListener(view -> onCertificateClick(view));
        this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int i) {
                // State 0 is ViewPager's idle state; the scale button is hidden while a swipe is
                // dragging or settling and comes back when it stops.
                if (i == 0) {
                    CardPeopleListActivity.this.scaleBtn.setVisibility(View.VISIBLE);
                } else {
                    CardPeopleListActivity.this.scaleBtn.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageSelected(int i) {
                // Each page change re-runs showCard, which updates nowCard and every panel to
                // match the new page.
                CardPeopleListActivity.this.showCard(i);
            }

            @Override
            public void onPageScrolled(int i, float f2, int i2) {
            }
        });
        this.reportLossBtn.setOnClickListener(view -> onReportLossClick(view));
        this.applyBtn.setOnClickListener(view -> onApplyClick(view));
        this.paymentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Falls back to "0" when the card has no "cardentityid". The payment screen is
                    // started with request code 1002, so returning from it reloads the list.
                    String string = CardPeopleListActivity.this.nowCard.has("cardentityid") ? CardPeopleListActivity.this.nowCard.getString("cardentityid") : "0";
                    Intent intent = new Intent(CardPeopleListActivity.this, CardPeoplePaymentActivity.class);
                    intent.putExtra("cardentityid", string);
                    CardPeopleListActivity.this.startActivityForResult(intent, 1002);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        this.scaleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the selected card through GlobalConfig instead of the intent; the
                // landscape view is started without a result, so no reload follows.
                GlobalConfig.getInstance().setUserInfo(CardPeopleListActivity.this.nowCard);
                CardPeopleListActivity.this.startActivity(new Intent(CardPeopleListActivity.this, CardPeopleLandCardViewActivity.class));
            }
        });
        this.infoSpanImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A visibility of 0 is View.VISIBLE, so a click collapses an open section and
                // expands a closed one, swapping the chevron to match.
                if (CardPeopleListActivity.this.infoSpanLayout.getVisibility() == 0) {
                    CardPeopleListActivity.this.infoSpanImage.setImageResource(R.drawable.icon_chevron_down);
                    CardPeopleListActivity.this.infoSpanLayout.setVisibility(View.GONE);
                    return;
                }
                CardPeopleListActivity.this.infoSpanImage.setImageResource(R.drawable.icon_chevron_up);
                CardPeopleListActivity.this.infoSpanLayout.setVisibility(View.VISIBLE);
            }
        });
        this.cardSpanImage.setOnClickListener(view -> onCardSpanToggle(view));
    }

    private void onQrcodeClick(View view) {
        // Opens the QR-code checker only if PermissionUtil.checkCameraPermission returns true;
        // otherwise the click does nothing more here.
        if (PermissionUtil.checkCameraPermission(this)) {
            startActivity(new Intent(this, QrcodeCheckActivity.class));
        }
    }

    private void onCertificateClick(View view) {
        // School codes starting with "20" open ChiayiCertificateActivity; all others open
        // MyCertificateActivity.
        if (user.getSchoolCode().startsWith("20")) {
            startActivity(new Intent(this, ChiayiCertificateActivity.class));
        } else {
            startActivity(new Intent(this, MyCertificateActivity.class));
        }
    }

    private void onReportLossClick(View view) {
        showReportLossDialog();
    }

    private void onApplyClick(View view) {
        // Scans every card, and the first one with status "60" or "20" stops the scan with a
        // notice dialog. For statuses ["80","20"] the second entry blocks the request; for ["80"]
        // the apply screen opens with request code 1002.
        for (int i2 = 0; i2 < this.cardList.length(); i2++) {
            try {
                String optString = this.cardList.getJSONObject(i2).optString("status");

                if (optString.equals("60")) {
                    new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage("您尚有開卡使用中的卡片，不可申請補發卡。").setPositiveButton(R.string.confirm, null).show();
                    return;
                } else if (optString.equals("20")) {
                    new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage("您有正在申請補發中的卡片，不可申請補發卡。").setPositiveButton(R.string.confirm, null).show();
                    return;
                }

            } catch (JSONException e2) {
                e2.printStackTrace();
            }
        }
        startActivityForResult(new Intent(this, CardPeopleApplyActivity.class), 1002);
    }

    private void onCardSpanToggle(View view) {
        // Works the same way as the info-section toggle: it collapses when visible and expands
        // otherwise.
        if (this.cardSpanLayout.getVisibility() == 0) {
            this.cardSpanImage.setImageResource(R.drawable.icon_chevron_down);
            this.cardSpanLayout.setVisibility(View.GONE);
            return;
        }
        this.cardSpanImage.setImageResource(R.drawable.icon_chevron_up);
        this.cardSpanLayout.setVisibility(View.VISIBLE);
    }

    private void setupNavigationBar() {
        NavigationBar nBar = NavigationBar.newInstance();

        float f2 = getResources().getDimension(R.dimen.pic_size);
        float f3 = getResources().getDimension(R.dimen.margin_plus_half);

        View.OnClickListener backListener = view -> onBackClick(view);
        // The back icon uses the drawable's own size (null width and height), while the plus icon
        // below is sized to the pic_size dimension.
        ImageView imageView = NavigationBar.createIconView(this, R.drawable.icon_chevron_left, null, null, -1, backListener);

        View.OnClickListener addListener = view -> onAddClick(view);
        ImageView imageView2 = NavigationBar.createIconView(this, R.drawable.icon_plus, f2, f2, -1, addListener);

        nBar.setLeftView(imageView);
        nBar.setRightView(imageView2, f3);
        nBar.setTitle("線上補發卡");

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        Fragment current = manager.findFragmentById(R.id.modeltopLayout);

        // Adds the bar when the container is empty and replaces it otherwise, so the container
        // ends up with a single navigation bar.
        if (current == null) {
            transaction.add(R.id.modeltopLayout, nBar);
            transaction.commit();
        } else {
            transaction.replace(R.id.modeltopLayout, nBar);
            transaction.commit();
        }
    }

    private void showCard(int i2) {
        int i3 = i2;
        try {
            // The index is stored before the lookup, so it changes even if the lookup below
            // throws; the catch only prints the stack trace.
            this.currentIndex = i3;
            this.nowCard = this.cardList.getJSONObject(i3);

            AppLog.d(tag, "nowCard = " + this.nowCard);

            String optString = this.nowCard.optString("cardname");
            String optString2 = this.nowCard.optString("status");
            String optString3 = this.nowCard.optString("statusdesc");
            String optString4 = this.nowCard.optString("rfidkeyout");
            String optString5 = this.nowCard.optString("rfidkey10");
            // Both dates are formatted with DateUtil.formatDate and the "71" pattern argument.
            // Status "60" shows the open time, while "80" and "20" show the apply time.
            String f2 = DateUtil.formatDate(this.nowCard.optString("opentime"), false, "71");
            String f3 = DateUtil.formatDate(this.nowCard.optString("applytime"), false, "71");
            this.cardTypeText.setText(optString);

            // Status "60" shows the green bar and the report-loss button and hides apply, payment
            // and both detail sections.
            if (optString2.equals("60")) {
                this.statusText.setText("開卡使用中");
                this.statusBar.setCardBackgroundColor(Color.parseColor("#33b487"));
                this.dateTitle.setText("開卡日期");
                this.activeDateText.setText(f2);

                this.paymentStatusLayout.setVisibility(View.GONE);

                this.infoLayout.setVisibility(View.GONE);
                this.cardLayout.setVisibility(View.GONE);
                this.applyBtn.setVisibility(View.GONE);
                this.reportLossBtn.setVisibility(View.VISIBLE);

            } else if (optString2.equals("80")) {
                this.statusText.setText("已停卡");
                this.statusBar.setCardBackgroundColor(Color.parseColor("#d83200"));
                this.dateTitle.setText("申請停卡日期");
                this.activeDateText.setText(f3);

                this.paymentStatusLayout.setVisibility(View.GONE);

                this.infoLayout.setVisibility(View.GONE);
                this.cardLayout.setVisibility(View.GONE);
                this.applyBtn.setVisibility(View.VISIBLE);
                this.reportLossBtn.setVisibility(View.GONE);

            } else if (optString2.equals("20")) {
                String optString6 = this.nowCard.optString("chargestatus");
                this.statusText.setText("申請補發中");
                this.statusBar.setCardBackgroundColor(Color.parseColor("#3387b4"));
                this.dateTitle.setText("申請日期");
                this.activeDateText.setText(f3);

                this.paymentStatusLayout.setVisibility(View.VISIBLE);

                this.infoLayout.setVisibility(View.VISIBLE);

                this.infoSpanImage.setImageResource(R.drawable.icon_chevron_down);
                this.infoSpanLayout.setVisibility(View.GONE);
                this.cardLayout.setVisibility(View.VISIBLE);
                this.cardSpanImage.setImageResource(R.drawable.icon_chevron_down);
                this.cardSpanLayout.setVisibility(View.GONE);
                this.applyBtn.setVisibility(View.GONE);
                this.reportLossBtn.setVisibility(View.GONE);

                // Only chargestatus "1" counts as paid and hides the payment button; any other
                // value, including a missing one, shows the unpaid label and the button.
                if (optString6.equals("1")) {
                    this.paymentStatusText.setText("繳費完成");
                    this.paymentStatusText.setTextColor(Color.parseColor("#00a04a"));
                    this.paymentBtn.setVisibility(View.GONE);
                } else {
                    this.paymentStatusText.setText("尚未繳費");
                    this.paymentStatusText.setTextColor(Color.parseColor("#b50000"));
                    this.paymentBtn.setVisibility(View.VISIBLE);
                }

                // Both sub-objects are optional. When one is missing, its fields keep whatever the
                // last card with that object wrote into them.
                JSONObject optJSONObject = this.nowCard.optJSONObject("apply");
                JSONObject optJSONObject2 = this.nowCard.optJSONObject("receiver");

                if (optJSONObject != null) {
                    String optString7 = optJSONObject.optString("picture");
                    // The photo URL is the target base URL plus "oauth_download/service/binary/"
                    // plus the picture id; card images are built the same way in bindCardImage.
                    String concat = GlobalConfig.getInstance().getTargetUrlBase().concat("oauth_download/service/binary/").concat(optString7);
                    String optString8 = optJSONObject.optString("cardname");
                    String optString9 = optJSONObject.optString("name");
                    String optString10 = optJSONObject.optString("idno");
                    String f4 = DateUtil.formatDate(optJSONObject.optString("birthday"), false, "7");
                    String optString11 = optJSONObject.optString("education");
                    String optString12 = optJSONObject.optString("mail");
                    String optString13 = optJSONObject.optString("homephone");
                    String optString14 = optJSONObject.optString("mobilephone");
                    String optString15 = optJSONObject.optString("haddress");
                    String optString16 = optJSONObject.optString("caddress");

                    Glide.with(this).load(concat).into(this.infoHeadshotImage);
                    this.infoCardtypeText.setText(optString8);
                    this.infoNameText.setText(optString9);
                    this.infoIdnoText.setText(optString10);
                    this.infoBirthdayText.setText(f4);
                    this.infoEduLevelText.setText(optString11);
                    this.infoEmailText.setText(optString12);
                    this.infoTelText.setText(optString13);
                    this.infoPhoneText.setText(optString14);
                    this.infoResidenceAddressText.setText(optString15);
                    this.infoMailingAddressText.setText(optString16);
                }
                if (optJSONObject2 != null) {
                    String optString17 = optJSONObject2.optString("name");
                    String optString18 = optJSONObject2.optString("phone");
                    String optString19 = optJSONObject2.optString("mobilephone");
                    String optString20 = optJSONObject2.optString("address");
                    String optString21 = optJSONObject2.optString("mail");
                    this.cardNameText.setText(optString17);
                    this.cardTelText.setText(optString18);
                    this.cardPhoneText.setText(optString19);
                    this.cardAddressText.setText(optString20);
                    this.cardMailText.setText(optString21);
                }
            }

            // Runs for every status, so statusText ends up showing the server's "statusdesc" text.
            // The RFID key fields are filled here for all cards, too.
            this.statusText.setText(optString3);
            this.keyoutText.setText(optString4);
            this.key10Text.setText(optString5);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    private void showReportLossDialog() {
        // Returns at once when GlobalConfig reports a rapid repeat click, so a double tap opens
        // only one dialog.
        if (GlobalConfig.getInstance().isRapidClick()) {
            return;
        }

        View inflate = LayoutInflater.from(this).inflate(R.layout.dialog_card_people_report_lost, (ViewGroup) null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(inflate);
        AlleTextView alleTextView = inflate.findViewById(R.id.contentText);
        CardView cardView = inflate.findViewById(R.id.cancelBtn);
        CardView cardView2 = inflate.findViewById(R.id.confirmBtn);

        SpannableString spannableString = new SpannableString("此為卡片遺失確認掛失停卡流程，若您的卡片仍在但故障或感應異常，請勿使用此功能! ! 請聯繫卡片背面票證公司電話為您檢測卡片。");
        // Span offsets count characters in the literal, so any change to the text needs new
        // offsets. Flag 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE.
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#fd0000")), 2, 10, 33);
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#000000")), 10, 14, 33);

        // For school codes starting with "05", the text gets an extra appended paragraph, and a
        // third span at offsets 64 to 80 colors part of it.
        if (user.getSchoolCode().startsWith("05")) {
            spannableString = new SpannableString("此為卡片遺失確認掛失停卡流程，若您的卡片仍在但故障或感應異常，請勿使用此功能! ! 請聯繫卡片背面票證公司電話為您檢測卡片。\n\n退款帳戶資訊限填卡片本人帳戶資料");
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#fd0000")), 2, 10, 33);
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#000000")), 10, 14, 33);
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#3387b4")), 64, 80, 33);
        }


        alleTextView.setText(spannableString);


        final AlertDialog create = builder.create();
        // Color 0 is fully transparent, so only the inflated dialog layout's own backgrounds are
        // drawn.
        create.getWindow().setBackgroundDrawable(new ColorDrawable(0));

        cardView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                create.dismiss();

                // Hands the selected card to the report-loss screen through GlobalConfig. Request
                // code 1243 makes onActivityResult reload the list on return.
                GlobalConfig.getInstance().setUserInfo(CardPeopleListActivity.this.nowCard);
                startActivityForResult(new Intent(CardPeopleListActivity.this, CardPeopleReportLossActivity.class), 1243);
            }
        });
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                create.dismiss();
            }
        });
        create.show();
    }

    @Override
    public boolean onKeyDown(int i2, KeyEvent keyEvent) {
        // Key code 4 is KEYCODE_BACK. Only the first press, with repeat count 0, goes to goBack;
        // every other key and every repeat goes to the default handling.
        if (i2 != 4 || keyEvent.getRepeatCount() != 0) {
            return super.onKeyDown(i2, keyEvent);
        }
        goBack();
        return true;
    }

    /**
     * Supplies one page per card and also implements CardAdapter, so CardPageTransformer can read
     * each page's CardView and the base elevation.
     */
    public class CardPagerAdapter extends PagerAdapter implements CardAdapter {
        private List cards = new ArrayList();
        /**
         * Indexed by position alongside cards; an entry holds a CardView only while that page is
         * instantiated and is null otherwise.
         */
        private List cardViews = new ArrayList();
        /**
         * -1 means no primary page yet, so the first setPrimaryItem call always counts as a
         * change.
         */
        private int currentPosition = -1;
        /**
         * Zero until the first page is instantiated, then holds that card's elevation as the
         * shared base.
         */
        private float cardElevation;

        public CardPagerAdapter() {
        }

        private void bindCardImage(JSONObject jSONObject, View view) {
            ImageView imageView = view.findViewById(R.id.image);
            String optString = jSONObject.optString("layoutfront");
            // Loads the card's "layoutfront" image through Glide, showing the default card icon
            // until it arrives.
            Glide.with(CardPeopleListActivity.this).load(GlobalConfig.getInstance().getTargetUrlBase().concat("oauth_download/service/binary/").concat(optString)).placeholder(R.drawable.icon_card_default).into(imageView);
        }

        @Override
        public int getCount() {
            return this.cards.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            // Identity works because instantiateItem returns the inflated page view itself as the
            // key object.
            return view == obj;
        }

        @Override
        public Object instantiateItem(ViewGroup viewGroup, int i) {
            // Inflates without attaching, then adds the view explicitly, because PagerAdapter
            // expects instantiateItem to add the page to the container.
            View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.activity_card_people_adapter, viewGroup, false);
            viewGroup.addView(inflate);
            bindCardImage((JSONObject) this.cards.get(i), inflate);
            CardView cardView = inflate.findViewById(R.id.cardView);

            // Captures the elevation from the first card only. The maximum is set to four times
            // that base (e.g. 2dp gives 8dp), which leaves room to raise the elevation.
            if (this.cardElevation == 0.0f) {
                this.cardElevation = cardView.getCardElevation();
            }

            cardView.setMaxCardElevation(this.cardElevation * 4.0f);
            // set() only replaces an existing slot; it works because setData pre-fills cardViews
            // with one null per card.
            this.cardViews.set(i, cardView);

            return inflate;
        }

        @Override
        public void destroyItem(ViewGroup viewGroup, int i, Object obj) {
            viewGroup.removeView((View) obj);
            // Clearing the slot makes getCardView return null for pages outside the offscreen
            // window.
            this.cardViews.set(i, (Object) null);
        }

        @Override
        public float getElevation() {
            return this.cardElevation;
        }

        @Override
        public CardView getCardView(int i) {
            return (CardView) this.cardViews.get(i);
        }

        @Override
        public void setPrimaryItem(ViewGroup viewGroup, int i, Object obj) {
            super.setPrimaryItem(viewGroup, i, obj);
            // Measures only when the position actually changes and the pager is a
            // DynamicHeightViewPager; any other container skips this step.
            if (i != this.currentPosition && (viewGroup instanceof DynamicHeightViewPager)) {
                CardView cardView = (CardView) obj;
                DynamicHeightViewPager dynamicHeightViewPager = (DynamicHeightViewPager) viewGroup;
                if (cardView != null) {
                    this.currentPosition = i;
                    dynamicHeightViewPager.measureCurrentView(cardView);
                }
            }
        }

        public void setData(JSONArray jSONArray) {
            // Replaces both lists instead of clearing them, so the new cardViews list is sized to
            // the new data and views from the old data are dropped.
            this.cardViews = new ArrayList();
            this.cards = new ArrayList();
            JSONObject jSONObject;

            for (int i = 0; i < jSONArray.length(); i++) {
                try {
                    jSONObject = jSONArray.getJSONObject(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // An entry that is not a JSON object is stored as null, so the card and view
                    // lists stay aligned with the response indexes.
                    jSONObject = null;
                }
                this.cardViews.add(null);
                this.cards.add(jSONObject);
            }
        }
    }
}
