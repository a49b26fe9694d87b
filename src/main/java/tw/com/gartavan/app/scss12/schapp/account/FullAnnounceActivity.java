/*
 * Shows announcements passed in as a JSON array one at a time, saves each shown id to default
 * shared preferences, and closes once the last one is confirmed. onCreate reads the intent extras,
 * binds the views, picks a styling from feature flags, shows the first entry and then wires the
 * confirm button. Each confirm click moves currentIndex forward until the final entry, after which
 * closeAnnouncements hands the array to AnnounceStore and finishes with RESULT_OK. When the
 * "blocked" extra is set, closing only shows a toast, and back must be pressed twice within two
 * seconds; a Timer clears the pending flag in between.
 */
package tw.com.gartavan.app.scss12.schapp.account;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import util.DateUtil;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.AppLog;

import app.util.ViewStyler;
import app.util.ViewUtils;

import feature.FeatureFlags;

import tw.com.ischool.ntpc.R;

import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import wf.AnnounceStore;

import base.BaseActivity;

public class FullAnnounceActivity extends BaseActivity {
    private LinearLayout rootLayout;
    private ScrollView contentScroll;
    private AlleTextView titleView;
    private AlleTextView dateView;
    private AlleTextView contentView;
    private AlleTextView confirmButton;

    /**
     * Parsed from the "showData" extra. It stays null when parsing throws, and initAnnouncements
     * then closes straight away.
     */
    private JSONArray announcements;
    private int currentIndex = 0;
    /**
     * Set only by initAnnouncements. showNextAnnouncement compares currentIndex against it to tell
     * whether a further entry exists.
     */
    private int announcementCount = 0;
    /**
     * When true, closeAnnouncements never finishes the activity and back needs a confirming second
     * press.
     */
    private boolean blocked = false;
    /**
     * Set by the first back press while blocked and cleared two seconds later by
     * ResetClosePendingTask.
     */
    private boolean closePending = false;
    /**
     * One timer shared by all reset tasks; onDestroy cancels it so no reset runs after the
     * activity is gone.
     */
    private final Timer timer = new Timer();
    /**
     * Id of the entry on screen as text. optInt yields 0 when "id" is absent, so such entries are
     * stored as "0".
     */
    private String currentId = "";

    // Clears the pending back-press confirmation after the delay
    class ResetClosePendingTask extends TimerTask {
      @Override
      public void run() {
        // Runs on the Timer's own thread, not the UI thread, and sets the field through the static
        // helper.
        FullAnnounceActivity.setClosePending(FullAnnounceActivity.this, false);
      }
    }

    /**
     * Static setter used by ResetClosePendingTask to reach the private flag.
     */
    static void setClosePending(FullAnnounceActivity activity, boolean z) {
        activity.closePending = z;
    }

    /**
     * Called from the confirm button's click listener.
     */
    static void onConfirmClick(FullAnnounceActivity activity) {
        activity.showNextAnnouncement();
    }

    /**
     * With 3 announcements, clicks at index 0 and 1 move to 1 and 2; a click at index 2 (count -
     * 1) closes. A JSONException is only logged, so the index has already advanced while the
     * previous text stays shown.
     */
    private void showNextAnnouncement() {
        int i = this.currentIndex;
        if (i < this.announcementCount - 1) {
            i++;
            this.currentIndex = i;
            try {
                showAnnouncement();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            closeAnnouncements();
        }
    }

    /**
     * "blocked" defaults to false when absent.
     */
    private void readIntentData() {
        String stringExtra = getIntent().getStringExtra("showData");
        this.blocked = getIntent().getBooleanExtra("blocked", false);
        try {
            this.announcements = new JSONArray(stringExtra);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Density-scaled sizes from ViewStyler.dp, used as the corner radius and padding of the
     * confirm button in four of the styles. applyTheme sets them before it calls any style method.
     */
    float margin;
    float  marginPlusHalf;
    private void applyTheme() {
        margin = ViewStyler.of(this).dp(R.dimen.margin);
        marginPlusHalf = ViewStyler.of(this).dp(R.dimen.margin_plus_half);
        // Flags are checked in order 11 to 17 and only the first enabled one applies. With none
        // enabled, the look from the layout stays as it is.
        if (FeatureFlags.isEnabled(11)) {
            styleTealRounded();
        } else if (FeatureFlags.isEnabled(12)) {
            styleBlueSquare();
        } else if (FeatureFlags.isEnabled(13)) {
            styleGreenSquare();
        } else if (FeatureFlags.isEnabled(14)) {
            styleOceanBlue();
        } else if (FeatureFlags.isEnabled(15)) {
            styleSkyBlue();
        } else if (FeatureFlags.isEnabled(16)) {
            styleOliveGreen();
        } else if (FeatureFlags.isEnabled(17)) {
            styleDarkBlue();
        }
    }

    /**
     * A null or empty array closes at once; when blocked, that leaves the screen empty with a
     * toast. Must run after findViews, because showAnnouncement writes into the views.
     */
    private void initAnnouncements() throws JSONException {
        if (announcements == null) {
            closeAnnouncements();
            return;
        }
        if (announcements.length() < 1) {
            closeAnnouncements();
            return;
        }
        announcementCount = announcements.length();
        showAnnouncement();
    }

   /**
    * Runs last in onCreate, so a JSONException from an earlier step skips it.
    */
   private void bindListeners() {
      confirmButton.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            FullAnnounceActivity.onConfirmClick(FullAnnounceActivity.this);
         }
      });
   }

    private void findViews() {
        rootLayout = findViewById(R.id.layout);
        contentScroll = findViewById(R.id.contentLayout);
        titleView = findViewById(R.id.titleText);
        dateView = findViewById(R.id.dateText);
        contentView = findViewById(R.id.contentText);
        confirmButton = findViewById(R.id.confirmBtn);
    }

    /**
     * Fills the views from the entry at currentIndex. opt* reads give empty text for a missing
     * title or content, but getJSONObject throws if the entry is not an object.
     */
    private void showAnnouncement() throws JSONException {
        AppLog.d("FullAnnounceActivity", "setAnnView " + currentIndex);
        JSONObject announcement = announcements.getJSONObject(currentIndex);

        currentId = String.valueOf(announcement.optInt("id"));
        titleView.setText(announcement.optString("title"));
        contentView.setText(announcement.optString("content"));
        contentView.setAutoLinkMask(Linkify.WEB_URLS);
        contentView.setMovementMethod(LinkMovementMethod.getInstance());
        dateView.setText(DateUtil.format(announcement.optString("sdate"), false, "7"));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        // Seen ids build up in one comma-terminated string, for example "3,7," and then "3,7,12,".
        // An id is appended only while it is not already listed as a whole entry.
        String existingId = prefs.getString("AnnounceActivityCheckId", "");

        // The leading comma lets the first entry match as well. With stored "3,7,", the text
        // searched is ",3,7,", which contains ",7,", so 7 is not added again. Id 1 looks for
        // ",1,", which does not match inside ",12,".
        if (!"".equals(currentId) && !("," + existingId).contains("," + currentId + ",")) {
            editor.putString("AnnounceActivityCheckId", existingId + currentId + ",");
            editor.apply();
        }
    }

    /**
     * This style, styleOceanBlue, styleOliveGreen and styleDarkBlue share a white content area
     * with radius 20 and padding 28, 20, 24, 24. They differ only in the button's colour pair; the
     * dark blue and olive green styles also give the button elevation 4.
     */
    private void styleSkyBlue() {
        ViewStyler.of(this)
                .solidColorRes(R.color.white)
                .cornerRadius(20f)
                .padding(28f, 20f, 24f, 24f)
                .applyTo(contentScroll);

        ViewStyler.of(this)
                .pressedColors("#73C4EF", "#53A4CF")
                .cornerRadius(margin)
                .paddingAll(marginPlusHalf)
                .applyTo(confirmButton);
    }

    private void styleDarkBlue() {
        ViewStyler.of(this)
                .solidColorRes(R.color.white)
                .cornerRadius(20f)
                .padding(28f, 20f, 24f, 24f)
                .applyTo(contentScroll);

        ViewStyler.of(this)
                .pressedColors("#248EAE", "#2466AE")
                .cornerRadius(margin)
                .paddingAll(marginPlusHalf)
                .applyTo(confirmButton);
        confirmButton.setElevation(4f);
    }

    /**
     * Shared with styleBlueSquare and styleTealRounded: a white content area with a 1-wide grey
     * stroke and padding from margin_double converted by pxToDp, plus a button with radius 200 and
     * padding 10 on every side.
     */
    private void styleGreenSquare() {
        ViewStyler.of(this)
                .solidColorRes(R.color.white)
                .cornerRadius(20f)
                .stroke(1f, "#dcdcdc")
                .pressedStroke(1f, "#dcdcdc")
                .paddingAll(ViewUtils.pxToDp(getResources().getDimension(R.dimen.margin_double), this))
                .applyTo(contentScroll);

        ViewStyler.of(this)
                .pressedColors("#12a155", "#028135")
                .cornerRadius(200f)
                .padding(10f, 10f, 10f, 10f)
                .applyTo(confirmButton);
    }

    private void styleBlueSquare() {
        ViewStyler.of(this)
                .solidColorRes(R.color.white)
                .cornerRadius(20f)
                .stroke(1f, "#dcdcdc")
                .pressedStroke(1f, "#dcdcdc")
                .paddingAll(ViewUtils.pxToDp(getResources().getDimension(R.dimen.margin_double), this))
                .applyTo(contentScroll);

        ViewStyler.of(this)
                .pressedColors("#478bbc", "#276b9c")
                .cornerRadius(200f)
                .padding(10f, 10f, 10f, 10f)
                .applyTo(confirmButton);
    }

    private void styleOliveGreen() {
        ViewStyler.of(this)
                .solidColorRes(R.color.white)
                .cornerRadius(20f)
                .padding(28f, 20f, 24f, 24f)
                .applyTo(contentScroll);

        ViewStyler.of(this)
                .pressedColors("#89AF4D", "#698F2D")
                .cornerRadius(margin)
                .paddingAll(marginPlusHalf)
                .applyTo(confirmButton);
        confirmButton.setElevation(4f);
    }

    private void styleOceanBlue() {
        ViewStyler.of(this)
                .solidColorRes(R.color.white)
                .cornerRadius(20f)
                .padding(28f, 20f, 24f, 24f)
                .applyTo(contentScroll);

        ViewStyler.of(this)
                .pressedColors("#008ED8", "#006EB8")
                .cornerRadius(margin)
                .paddingAll(marginPlusHalf)
                .applyTo(confirmButton);
    }

    /**
     * The only style that also reshapes the root layout, with radii 40, 40, 0 and 0.
     */
    private void styleTealRounded() {
        ViewStyler.of(this)
                .solidColorRes(R.color.white)
                .cornerRadii(40f, 40f, 0f, 0f)
                .applyTo(rootLayout);

        ViewStyler.of(this)
                .solidColorRes(R.color.white)
                .cornerRadius(20f)
                .stroke(1f, "#dcdcdc")
                .pressedStroke(1f, "#dcdcdc")
                .paddingAll(ViewUtils.pxToDp(getResources().getDimension(R.dimen.margin_double), this))
                .applyTo(contentScroll);

        ViewStyler.of(this)
                .pressedColors("#186d8c", "#084d6c")
                .cornerRadius(200f)
                .padding(10f, 10f, 10f, 10f)
                .applyTo(confirmButton);
    }


   /**
    * Called after the last confirm, on back when not blocked, and at start for an empty array. The
    * whole array is saved through AnnounceStore, even when back closes the screen before every
    * entry was shown.
    */
   public void closeAnnouncements() {
      if(!this.blocked) {
         AnnounceStore.of(this).saveShown(this.announcements);
         this.setResult(RESULT_OK);
         this.finish();
      } else {
         Toast.makeText(this, "主機目前維護中", Toast.LENGTH_SHORT).show();
      }

   }

   /**
    * When not blocked, back closes the same way confirming the last entry does. When blocked, the
    * first press shows close_check and starts a 2000 ms window. A second press inside it finishes
    * this activity and, through finishAffinity, the activities beneath it in the task that share
    * its affinity.
    */
   @Override
   public void onBackPressed() {
      if(this.blocked) {
         if(!this.closePending) {
            this.closePending = true;
            Toast.makeText(this.getBaseContext(), R.string.close_check, Toast.LENGTH_SHORT).show();
            TimerTask task = new ResetClosePendingTask();
            this.timer.schedule(task, 2000L);
         } else {
            this.finish();
            this.finishAffinity();
         }
      } else {
         this.closeAnnouncements();
      }

   }

   /**
    * The order matters: the intent data must be read before initAnnouncements, and the views must
    * be found before applyTheme and initAnnouncements touch them.
    */
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.activity_full_announce);

        try {
            readIntentData();
            findViews();
            applyTheme();
            initAnnouncements();
            bindListeners();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        timer.cancel();
        super.onDestroy();
    }
}
