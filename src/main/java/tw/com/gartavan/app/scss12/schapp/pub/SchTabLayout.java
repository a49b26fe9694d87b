package tw.com.gartavan.app.scss12.schapp.pub;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.tabs.TabLayout;

/** The app's tab strip: a Material TabLayout that layouts name by this class. */
public class SchTabLayout extends TabLayout {

    public SchTabLayout(Context context) {
        super(context);
    }

    public SchTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
