// The smallest screen, written because the first commit starts it but doesn't hold it: its title and the extras its callers pass.
package tw.com.gartavan.app.scss12.schapp.models.equip_lend;

import android.os.Bundle;

import base.BaseActivity;
import tw.com.ischool.ntpc.R;

/**
 * The equipment bookings list, opened from the booking success screen's search button with
 * "manage_mode" ("0": the user's own bookings). The first commit holds no more of it than that.
 */
public class EquipLendListActivity extends BaseActivity {

    String manageMode = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String mode = getIntent().getStringExtra("manage_mode");
        if (mode != null) {
            manageMode = mode;
        }
        setContentView(R.layout.models_equip_lend_page);
    }

    @Override
    protected void setupTitleBar() {
        super.setupTitleBar();
        titleBar.setTitleText("預約查詢");
    }
}
