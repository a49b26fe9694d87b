// The smallest screen, written because the first commit starts it but doesn't hold it: its title and the extras its callers pass.
package tw.com.gartavan.app.scss12.schapp.models.human_resource.activity;

import android.os.Bundle;

import base.BaseActivity;
import tw.com.ischool.ntpc.R;

/** The staff module's 模組權限 screen, opened from HumanResourceAuthFragment. */
public class HumanResourceModuleAuthActivity extends BaseActivity {

    private String progId;
    private String progName;

    @Override
    protected void initIntent() {
        progId = getIntent().getStringExtra("progId");
        progName = getIntent().getStringExtra("progName");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.models_human_resource_page);
    }

    @Override
    protected void setupTitleBar() {
        super.setupTitleBar();
        titleBar.setTitleText(progName == null || progName.isEmpty() ? "模組權限" : progName);
    }
}
