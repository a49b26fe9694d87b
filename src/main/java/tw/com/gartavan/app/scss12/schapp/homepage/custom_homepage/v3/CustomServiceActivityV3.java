/*
 * Shows a customer-service contact panel that slides up from the bottom. The user can copy the
 * mail or LINE text to the clipboard, or tap the LINE sentence to open a link. On close the panel
 * slides back down before the activity finishes. onCreate sets the layout and calls initAndShow,
 * which binds the views, styles the panel, wires the listeners, builds the animations, starts the
 * show slide and finally fills lineText with the link. Both close buttons and the back key go
 * through hideAndFinish.
 */
package tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v3;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import base.BaseActivity;
import app.util.ViewStyler;

public class CustomServiceActivityV3 extends BaseActivity {

    private LinearLayout backgroundLayout;
    private AlleTextView timeText, phoneText, mailText, lineText, dialogCloseBtn;
    private LinearLayout emailCopyBtn, lineCopyBtn;
    private ImageView closeBtn;

    private TranslateAnimation showAnimation, hideAnimation;
    /**
     * One duration in milliseconds is shared by both slides and by the finish delay, so the
     * activity closes just as the hide slide ends; changing it keeps them in step.
     */
    private int animDuration = 250;

    /**
     * Starts the hide slide and schedules finish() after animDuration. The scheduling sits in
     * finally, so the activity still closes if starting the animation throws.
     */
    private void hideAndFinish() {

        try {
            backgroundLayout.setAnimation(hideAnimation);
            backgroundLayout.setVisibility(View.INVISIBLE);
        } catch (Exception e) { e.printStackTrace(); } finally {

            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    finish();
                    // Cancelling after finish() ends the Timer's background thread, which would
                    // otherwise stay alive with no further tasks.
                    timer.cancel();
                }
            }, animDuration);
        }
    }

    private void initAndShow() {

        // bindViews must run first because every later step reads the bound fields.
        // createAnimations must run before setAnimation, or showAnimation would still be null.
        bindViews();
        setupBackground();
        setupClickListeners(this);

        createAnimations();
        backgroundLayout.setAnimation(showAnimation);
        backgroundLayout.setVisibility(View.VISIBLE);

        // Runs after the other setup steps and replaces whatever text the layout gave lineText.
        setupLineLink(this);
    }

    private void copyMailToClipboard(Context context, View v) {

        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // setText replaces the whole clipboard content with the current mail text, and the toast
        // confirms the copy.
        cm.setText(this.mailText.getText().toString());
        Toast.makeText(context, "已複製到剪貼簿", Toast.LENGTH_SHORT).show();
    }

    private void copyLineToClipboard(Context context, View v) {

        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copies whatever lineText currently holds; after setupLineLink that is the plain
        // characters of the link sentence, without its spans.
        cm.setText(this.lineText.getText().toString());
        Toast.makeText(context, "已複製到剪貼簿", Toast.LENGTH_SHORT).show();
    }

    private void onCloseClicked(View v) {
        hideAndFinish();
    }

    private void setupBackground() {

        ViewStyler.of(this)
                .backgroundColor(Color.WHITE)
                .cornerRadii(20, 20, 0, 0)
                .padding(35, 35, 40, 40)
                .applyTo(backgroundLayout);
    }

    private void setupLineLink(final Context context) {

        final String fullText = "示範應用LINE客服，請點選加入";

        SpannableStringBuilder ssBuilder = new SpannableStringBuilder(fullText);

        // The whole text is underlined and opens the LINE link when tapped
        UnderlineSpan us = new UnderlineSpan();
        ssBuilder.setSpan(us, 0, fullText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        ClickableSpan cs = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://lin.ee/example"));
                // The context is this activity, so starting the ACTION_VIEW intent needs no
                // new-task flag.
                context.startActivity(i);
            }
        };
        // The exclusive-exclusive flags keep any text later inserted at either end outside both
        // the underline and the click range.
        ssBuilder.setSpan(cs, 0, fullText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan, so the
        // link would not open.
        lineText.setMovementMethod(LinkMovementMethod.getInstance());
        lineText.setText(ssBuilder);
    }

    private void bindViews() {

        backgroundLayout = findViewById(R.id.backgroundLayout);
        timeText = findViewById(R.id.timeText);
        phoneText = findViewById(R.id.phoneText);
        mailText = findViewById(R.id.mailText);
        lineText = findViewById(R.id.lineText);
        emailCopyBtn = findViewById(R.id.emailCopyBtn);
        lineCopyBtn = findViewById(R.id.lineCopyBtn);
        closeBtn = findViewById(R.id.closeBtn);
        dialogCloseBtn = findViewById(R.id.dialogCloseBtn);
    }

    private void setupClickListeners(final Context context) {

        // Each listener gets this activity as context for the clipboard service and the toast.
        emailCopyBtn.setOnClickListener(v -> copyMailToClipboard(context, v));
        lineCopyBtn.setOnClickListener(v -> copyLineToClipboard(context, v));
        closeBtn.setOnClickListener(v -> onCloseClicked(v));
        dialogCloseBtn.setOnClickListener(v -> onCloseClicked(v));
    }

    private void createAnimations() {
        // slides in from the bottom
        showAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f
        );
        // With RELATIVE_TO_SELF the Y offset scales with the panel's own height; a 400 px tall
        // panel starts 400 px below its place and moves up. Repeat mode 2 is Animation.REVERSE,
        // which only matters when a repeat count is set.
        showAnimation.setRepeatMode(2);
        showAnimation.setDuration(this.animDuration);

        // slides out to the bottom
        hideAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f
        );
        hideAnimation.setRepeatMode(2);
        hideAnimation.setDuration(this.animDuration);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NavigationBar.createDefault().applyStatusBarStyle(this, true);
        setContentView(R.layout.activity_custom_service_v3);

        this.initAndShow();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The repeat count check lets only the first event of a held back key start the hide.
        // Returning true consumes the event, so the default back handling does not also close the
        // activity without the slide.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            this.hideAndFinish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
