package app.core;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Window;
import android.widget.TextView;

import tw.com.ischool.ntpc.R;

/**
 * The app's "loading" dialog: a spinner above a message. Made with a least time in milliseconds,
 * a dismiss that comes sooner after show() waits until that time has passed, so it doesn't flash.
 */
public class LoadingDialog extends Dialog {

    private final long leastShowMillis;
    private final TextView messageView;
    private long shownAt;

    public LoadingDialog(Context context) {
        this(context, 0);
    }

    public LoadingDialog(Context context, int leastShowMillis) {
        super(context);
        this.leastShowMillis = leastShowMillis;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_loading);
        messageView = findViewById(R.id.loading_message);
    }

    public void setMessage(CharSequence message) {
        messageView.setText(message);
    }

    @Override
    public void show() {
        shownAt = SystemClock.uptimeMillis();
        super.show();
    }

    @Override
    public void dismiss() {
        long wait = shownAt + leastShowMillis - SystemClock.uptimeMillis();
        if (wait > 0 && isShowing()) {
            new Handler(Looper.getMainLooper()).postDelayed(super::dismiss, wait);
        } else {
            super.dismiss();
        }
    }
}
