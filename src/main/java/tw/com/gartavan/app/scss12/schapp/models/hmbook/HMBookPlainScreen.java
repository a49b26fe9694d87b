package tw.com.gartavan.app.scss12.schapp.models.hmbook;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import base.BaseActivity;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.ischool.ntpc.R;

/**
 * The smallest screen the contact book's callers start: a navigation bar with a back button and
 * the screen's title, and a line of the extras that the caller passed (lines()).
 */
public abstract class HMBookPlainScreen extends BaseActivity {

    protected AlleTextView infoText;

    /** The bar's title. */
    protected abstract String title();

    /** The text under the bar, from the caller's extras. */
    protected abstract String lines();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.models_hm_book_plain);
        NavigationBar bar = NavigationBar.createDefault();
        bar.addLeftView(NavigationBar.createImageView(this, R.drawable.icon_chevron_left, null, null,
                Color.WHITE, (View v) -> finish()));
        bar.setTitleText(title());
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, bar);
        } else {
            ft.replace(R.id.modeltopLayout, bar);
        }
        ft.commit();
        infoText = findViewById(R.id.infoText);
        infoText.setText(lines());
    }

    /** The extra's value, "" when the caller passed none. */
    protected String extra(String key) {
        String value = getIntent().getStringExtra(key);
        return value == null ? "" : value;
    }
}
