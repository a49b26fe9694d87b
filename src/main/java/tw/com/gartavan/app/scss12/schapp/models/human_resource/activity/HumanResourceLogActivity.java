// The smallest screen, written because the first commit starts it but doesn't hold it: its title and the extras its callers pass.
package tw.com.gartavan.app.scss12.schapp.models.human_resource.activity;

import android.os.Bundle;

import base.BaseActivity;
import tw.com.ischool.ntpc.R;

/** The staff module's 職務權限異動紀錄 screen, opened from HumanResourceAuthFragment. */
public class HumanResourceLogActivity extends BaseActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.models_human_resource_page);
    }

    @Override
    protected void setupTitleBar() {
        super.setupTitleBar();
        titleBar.setTitleText("職務權限異動紀錄");
    }
}
