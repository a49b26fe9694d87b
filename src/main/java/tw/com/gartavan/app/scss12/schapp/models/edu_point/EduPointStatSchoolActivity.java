// The smallest screen, written because the first commit starts it but doesn't hold it: its title and the extras its callers pass.
package tw.com.gartavan.app.scss12.schapp.models.edu_point;

import android.graphics.Color;
import android.os.Bundle;

import org.json.JSONObject;

import app.core.GlobalConfig;
import base.BaseActivity;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.ischool.ntpc.R;

/**
 * One event's points by school, opened from a row of EduPointStatEventActivity: the event comes
 * through GlobalConfig.getUserInfo() (its name, sdate, edate ...), the drawer row as the "index"
 * extra.
 */
public class EduPointStatSchoolActivity extends BaseActivity {

    /** The drawer row this screen belongs to (the "index" extra). */
    int selectedIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.models_edu_point_stat_school);
        selectedIndex = getIntent().getIntExtra("index", 0);
        JSONObject event = GlobalConfig.getInstance().getUserInfo();
        ((AlleTextView) findViewById(R.id.titleText)).setText(event == null ? "" : event.optString("name"));

        NavigationBar nav = NavigationBar.createDefault();
        nav.addLeftView(NavigationBar.createImageView(this, R.drawable.icon_chevron_left, null, null, Color.WHITE, v -> finish()));
        nav.setTitleText("活動積點統計");
        getSupportFragmentManager().beginTransaction().replace(R.id.modeltopLayout, nav).commit();
    }
}
