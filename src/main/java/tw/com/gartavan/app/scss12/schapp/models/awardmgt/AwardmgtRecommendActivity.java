// The smallest screen, written because the first commit starts it but doesn't hold it: its title and the extras its callers pass.
package tw.com.gartavan.app.scss12.schapp.models.awardmgt;

import android.os.Bundle;

import base.BaseActivity;
import tw.com.ischool.ntpc.R;

/** A student's "我要推薦" on a scholarship (from AwardmgtDetailActivity): its title bar. */
public class AwardmgtRecommendActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_awardmgt_recommend);
    }

    @Override
    protected void setupTitleBar() {
        super.setupTitleBar();
        titleBar.setTitleText(getString(R.string.awardmgt_recommend));
    }
}
