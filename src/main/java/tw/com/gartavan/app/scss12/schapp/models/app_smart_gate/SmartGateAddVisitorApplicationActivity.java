// The smallest screen, written because the first commit starts it but doesn't hold it: its title and the extras its callers pass.
package tw.com.gartavan.app.scss12.schapp.models.app_smart_gate;

import android.graphics.Color;
import android.os.Bundle;

import base.BaseActivity;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.ischool.ntpc.R;

/** The smart gate's new visit application, as the visit list's add button opens it (no extras). */
public class SmartGateAddVisitorApplicationActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smart_gate_add_visitor_application);
        NavigationBar navigationBar = NavigationBar.createDefault();
        navigationBar.addLeftView(NavigationBar.createImageView(this, R.drawable.icon_chevron_left, null, null, Color.WHITE, v -> finish()));
        navigationBar.setTitleText("新增訪客申請");
        getSupportFragmentManager().beginTransaction().replace(R.id.modeltopLayout, navigationBar).commitAllowingStateLoss();
    }
}
