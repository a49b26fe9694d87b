// The smallest screen, written because the first commit starts it but doesn't hold it: its title and the extras its callers pass.
package tw.com.gartavan.app.scss12.schapp.models.edu_point;

import android.graphics.Color;
import android.os.Bundle;

import base.BaseActivity;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.ischool.ntpc.R;

/**
 * The education points' events, opened from EduPointSelfActivity's "more" button and the drawer
 * menu (the "index" extra: its drawer row).
 */
public class EduPointEventMoreActivity extends BaseActivity {

    /** The drawer row this screen is (the "index" extra). */
    int selectedIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.models_edu_point_event_more);
        selectedIndex = getIntent().getIntExtra("index", 0);

        NavigationBar nav = NavigationBar.createDefault();
        nav.addLeftView(NavigationBar.createImageView(this, R.drawable.icon_chevron_left, null, null, Color.WHITE, v -> finish()));
        nav.setTitleText("積點活動");
        getSupportFragmentManager().beginTransaction().replace(R.id.modeltopLayout, nav).commit();
    }
}
