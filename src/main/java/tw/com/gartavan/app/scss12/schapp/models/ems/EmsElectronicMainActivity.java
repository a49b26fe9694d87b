// The smallest screen, written because the first commit starts it but doesn't hold it: its title and the extras its callers pass.
package tw.com.gartavan.app.scss12.schapp.models.ems;

import android.os.Bundle;

import base.BaseActivity;
import tw.com.ischool.ntpc.R;

/**
 * The electricity statistics screen, opened from the campus energy screen's statistics card with
 * the school's energy number ("eschno"). The first commit holds no more of it than that.
 */
public class EmsElectronicMainActivity extends BaseActivity {

    String eschno = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String no = getIntent().getStringExtra("eschno");
        if (no != null) {
            eschno = no;
        }
        setContentView(R.layout.models_ems_page);
    }

    @Override
    protected void setupTitleBar() {
        super.setupTitleBar();
        titleBar.setTitleText("用電統計");
    }
}
