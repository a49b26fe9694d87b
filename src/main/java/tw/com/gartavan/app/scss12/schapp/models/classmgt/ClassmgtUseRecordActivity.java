// The smallest screen, written because the first commit starts it but doesn't hold it: its title and the extras its callers pass.
package tw.com.gartavan.app.scss12.schapp.models.classmgt;

import android.os.Bundle;

import base.BaseActivity;
import tw.com.ischool.ntpc.R;

/** A classroom's pass record (from ClassmgtActivity's pass-record button, extra "lsnsub_id"): its title bar. */
public class ClassmgtUseRecordActivity extends BaseActivity {

    private int lsnsubId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lsnsubId = getIntent().getIntExtra("lsnsub_id", 0);
        setContentView(R.layout.models_classmgt_use_record);
    }

    @Override
    protected void setupTitleBar() {
        super.setupTitleBar();
        titleBar.setTitleText(getString(R.string.classmgt_pass_record));
    }
}
