// The smallest screen, written because the first commit starts it but doesn't hold it: its title and the extras its callers pass.
package tw.com.gartavan.app.scss12.schapp.models.app_prtyfix.contract;

import android.os.Bundle;

import base.BaseActivity;
import tw.com.ischool.ntpc.R;

/**
 * A contract's edit screen for the school side, opened from ContractDetailActivity's contact edit
 * button with the contract's "id" and "isUpdate" (true) extras; the company role gets
 * ContractCompEditActivity instead.
 */
public class ContractNewActivity extends BaseActivity {

    private int contractId;
    private boolean isUpdate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        contractId = getIntent().getIntExtra("id", 0);
        isUpdate = getIntent().getBooleanExtra("isUpdate", false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contract_new);
    }

    @Override
    protected void setupTitleBar() {
        super.setupTitleBar();
        titleBar.setTitleText(isUpdate ? "專案編輯" : "新增專案");
    }
}
