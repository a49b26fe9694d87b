// The smallest screen, written because the first commit starts it but doesn't hold it: its title and the extras its callers pass.
package tw.com.gartavan.app.scss12.schapp.models.absent;

import android.os.Bundle;

import base.BaseActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.ischool.ntpc.R;

/** The parent's signature password for leave requests (settings: 家長簽章密碼). */
public class StdLeaveSettingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homepage_simple);
        AlleTextView contentText = findViewById(R.id.contentText);
        contentText.setText("家長簽章密碼");
    }

    @Override
    protected void setupTitleBar() {
        super.setupTitleBar();
        titleBar.setTitleText("家長簽章密碼");
    }
}
