// The smallest screen, written because the first commit starts it but doesn't hold it: its title and the extras its callers pass.
package tw.com.gartavan.app.scss12.schapp.models.equip_lend;

import android.os.Bundle;

import base.BaseActivity;
import tw.com.ischool.ntpc.R;

/**
 * The equipment lending module's main screen: the one the booking success screen's home button
 * brings back (and the module list opens). The first commit holds no more of it than that.
 */
public class EquipLendMainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.models_equip_lend_page);
    }

    @Override
    protected void setupTitleBar() {
        super.setupTitleBar();
        titleBar.setTitleText("設備借用");
    }
}
