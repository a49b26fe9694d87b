// The smallest screen, written because the first commit starts it but doesn't hold it: its title and the extras its callers pass.
package tw.com.gartavan.app.scss12.schapp.models.app_absent;

import android.graphics.Color;
import android.os.Bundle;

import base.BaseActivity;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.ischool.ntpc.R;
import util.DateUtil;

/**
 * The whole school's card-punch list of a day ("date", "stats_type"), as the roll call list's
 * statistics card opens it for the school's roll call takers. It shows what it was opened for.
 */
public class APPAbsentListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.models_absent_simple_page);

        NavigationBar bar = NavigationBar.createDefault();
        bar.addLeftView(NavigationBar.createImageView(this, R.drawable.icon_chevron_left, null, null, Color.WHITE,
                v -> finish()));
        bar.setTitleText("全校刷卡統計");
        getSupportFragmentManager().beginTransaction().add(R.id.modeltopLayout, bar).commit();

        String date = getIntent().getStringExtra("date");
        ((AlleTextView) findViewById(R.id.infoText)).setText(DateUtil.format(date == null ? "" : date, "yyyy/MM/dd(E)"));
    }
}
