package tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v2;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Toast;

/** The customer service's LINE account as a link: a tap opens its address (the LINE app or a browser). */
public class LineLinkSpan extends ClickableSpan {

    private final Activity activity;
    private final String lineUrl;
    private final Context context;

    public LineLinkSpan(Activity activity, String lineUrl, Context context) {
        this.activity = activity;
        this.lineUrl = lineUrl;
        this.context = context;
    }

    @Override
    public void onClick(View widget) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(lineUrl)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "無法開啟 LINE 連結", Toast.LENGTH_SHORT).show();
        }
    }
}
