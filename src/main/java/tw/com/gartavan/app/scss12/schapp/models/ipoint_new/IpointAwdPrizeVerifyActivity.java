// The smallest screen, written because the first commit starts it but doesn't hold it: its title and the extras its callers pass.
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.os.Bundle;
import android.widget.TextView;

import org.json.JSONObject;

import base.BaseActivity;
import tw.com.ischool.ntpc.R;

/** The exchange applications of the activity of "data" that wait for review: IpointAwdActivity's verify button. */
public class IpointAwdPrizeVerifyActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipoint_awd_form);
        try {
            String data = getIntent().getStringExtra("data");
            ((TextView) findViewById(R.id.tv_title)).setText(data == null ? "" : new JSONObject(data).optString("activity_name"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void setupTitleBar() {
        super.setupTitleBar();
        titleBar.setTitleText("兌換審核");
    }
}
