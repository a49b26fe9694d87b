// The smallest screen, written because the first commit starts it but doesn't hold it: its title and the extras its callers pass.
package tw.com.gartavan.app.scss12.schapp.models.app_prtyfix.contract;

import android.os.Bundle;
import android.widget.TextView;

import base.BaseActivity;
import tw.com.ischool.ntpc.R;

/**
 * Adds equipment to a contract, opened from ContractDetailActivity's "新增設備" button with the
 * contract's "cnt_no" extra, which it shows.
 */
public class ContractConlibNewActivity extends BaseActivity {

    private String cntNo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contract_conlib_new);
        cntNo = getIntent().getStringExtra("cnt_no");
        ((TextView) findViewById(R.id.contNameText)).setText(cntNo);
    }

    @Override
    protected void setupTitleBar() {
        super.setupTitleBar();
        titleBar.setTitleText("新增設備");
    }
}
