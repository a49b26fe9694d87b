package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * A full-screen preview of one picture (a web address, a file path or a drawable resource) on
 * black; a tap on the picture closes it.
 */
public class PreviewDialog extends Dialog {

    public PreviewDialog(Context context, String image) {
        this(context, (Object) image);
    }

    public PreviewDialog(Context context, int drawableRes) {
        this(context, (Object) drawableRes);
    }

    private PreviewDialog(Context context, Object image) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        ImageView imageView = new ImageView(context);
        imageView.setBackgroundColor(Color.BLACK);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setOnClickListener(v -> dismiss());
        setContentView(imageView);
        Glide.with(context).load(image).into(imageView);
    }
}
