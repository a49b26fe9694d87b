// The smallest screen, written because the first commit starts it but doesn't hold it: its title and the extras its callers pass.
package tw.com.gartavan.app.scss12.schapp.models.absent;

import android.graphics.Color;
import android.os.Bundle;

import base.BaseActivity;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.ischool.ntpc.R;

/** The survey on pausing lessons in class, as the roll call screen's card opens it. */
public class StopLsnActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.models_absent_simple_page);

        NavigationBar bar = NavigationBar.createDefault();
        bar.addLeftView(NavigationBar.createImageView(this, R.drawable.icon_chevron_left, null, null, Color.WHITE,
                v -> finish()));
        bar.setTitleText("暫停實體課問卷調查");
        getSupportFragmentManager().beginTransaction().add(R.id.modeltopLayout, bar).commit();
    }
}
