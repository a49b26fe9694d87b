// The smallest screen, written because the first commit starts it but doesn't hold it: its title and the extras its callers pass.
package tw.com.gartavan.app.scss12.schapp.models.ems;

import android.os.Bundle;

import base.BaseActivity;
import tw.com.ischool.ntpc.R;

/** The air conditioning schedules, opened from the campus energy screen's schedule card. The first commit holds no more of it than that. */
public class EmsScheduleMainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.models_ems_page);
    }

    @Override
    protected void setupTitleBar() {
        super.setupTitleBar();
        titleBar.setTitleText("排程管理");
    }
}
