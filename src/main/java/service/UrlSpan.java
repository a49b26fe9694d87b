package service;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.style.ClickableSpan;
import android.view.View;

class UrlSpan extends ClickableSpan {
    final String url;

    final Context context;

    final CustomerServiceDialog dialog;

    UrlSpan(final CustomerServiceDialog dialog, final String url, final Context context) {
        super();
        this.dialog = dialog;
        this.url = url;
        this.context = context;
    }

    /**
     * Opens url with ACTION_VIEW. The text comes unchanged from contact_line_at, so it must be a
     * URI another app can handle.
     */
    @Override
    public void onClick(View v) {
        Intent it = new Intent(Intent.ACTION_VIEW);
        it.setData(Uri.parse(url));
        context.startActivity(it);
    }

}
