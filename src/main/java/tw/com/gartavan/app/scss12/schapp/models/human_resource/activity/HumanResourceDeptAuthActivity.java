// The smallest screen, written because the first commit starts it but doesn't hold it: its title and the extras its callers pass.
package tw.com.gartavan.app.scss12.schapp.models.human_resource.activity;

import android.os.Bundle;

import base.BaseActivity;
import tw.com.ischool.ntpc.R;

/** The staff module's 科室權限 screen, opened from HumanResourceAuthFragment. */
public class HumanResourceDeptAuthActivity extends BaseActivity {

    private String deptId;
    private String deptName;

    @Override
    protected void initIntent() {
        deptId = getIntent().getStringExtra("deptId");
        deptName = getIntent().getStringExtra("deptName");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.models_human_resource_page);
    }

    @Override
    protected void setupTitleBar() {
        super.setupTitleBar();
        titleBar.setTitleText(deptName == null || deptName.isEmpty() ? "科室權限" : deptName);
    }
}
