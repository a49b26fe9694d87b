// The smallest screen, written because the first commit starts it but doesn't hold it: its title and the extras its callers pass.
package tw.com.gartavan.app.scss12.schapp.models.leave_agent;

import android.os.Bundle;

import base.BaseActivity;
import tw.com.ischool.ntpc.R;

/** The teacher leave module's 我的假單 screen, opened from LeaveAgentActivity. */
public class LeaveAgentMyList extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.models_leave_agent_page);
    }

    @Override
    protected void setupTitleBar() {
        super.setupTitleBar();
        titleBar.setTitleText(getString(R.string.leave_agent_my_list));
    }
}
