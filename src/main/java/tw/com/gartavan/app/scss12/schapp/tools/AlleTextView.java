package tw.com.gartavan.app.scss12.schapp.tools;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/** The app's TextView, used in layouts and built in code by the screens. */
public class AlleTextView extends AppCompatTextView {

    public AlleTextView(Context context) {
        super(context);
    }

    public AlleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AlleTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
