// The smallest screen, written because the first commit starts it but doesn't hold it: its title and the extras its callers pass.
package tw.com.gartavan.app.scss12.schapp.models.app_prtyfix.contract;

import android.os.Bundle;
import android.widget.TextView;

import base.BaseActivity;
import tw.com.ischool.ntpc.R;

/**
 * One equipment item of a contract, opened from ContractDetailActivity's equipment list with the
 * extras cnt_no, mlibno, cnt_name, cnt_status, contract_uuid and mobile. Shows the contract it
 * belongs to and the item's number.
 */
public class ContractEquipDetailActivity extends BaseActivity {

    private String cntNo;
    private String mlibno;
    private String cntName;
    private String cntStatus;
    private String contractUuid;
    private String mobile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contract_equip_detail);
        cntNo = getIntent().getStringExtra("cnt_no");
        mlibno = getIntent().getStringExtra("mlibno");
        cntName = getIntent().getStringExtra("cnt_name");
        cntStatus = getIntent().getStringExtra("cnt_status");
        contractUuid = getIntent().getStringExtra("contract_uuid");
        mobile = getIntent().getStringExtra("mobile");

        ((TextView) findViewById(R.id.contNameText)).setText(String.format("%s【%s】", cntName, cntNo));
        ((TextView) findViewById(R.id.libNameText)).setText(mlibno);
    }

    @Override
    protected void setupTitleBar() {
        super.setupTitleBar();
        titleBar.setTitleText("設備詳情");
    }
}
