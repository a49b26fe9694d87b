// The smallest screen, written because the first commit starts it but doesn't hold it: its title and the extras its callers pass.
package tw.com.gartavan.app.scss12.schapp.models.stdhealth;

import android.os.Bundle;

import base.BaseActivity;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.ischool.ntpc.R;

/** The health announcements, opened by the health Q&A's announcement icon (no extras). */
public class HealthAnnActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_health_ann);
        NavigationBar navigationBar = NavigationBar.createDefault();
        navigationBar.addLeftView(NavigationBar.createImageView(this, R.drawable.icon_chevron_left, null, null, -1, v -> finish()));
        navigationBar.setTitleText("健康公告");
        getSupportFragmentManager().beginTransaction().replace(R.id.modeltopLayout, navigationBar).commit();
    }
}
