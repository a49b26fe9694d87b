// The smallest screen, written because the first commit starts it but doesn't hold it: its title and the extras its callers pass.
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.os.Bundle;
import android.widget.TextView;

import org.json.JSONObject;

import base.BaseActivity;
import tw.com.ischool.ntpc.R;

/**
 * Adds a prize or degree ("isDegree") to the activity of "data", or edits the one of "awd_object":
 * the screen IpointAwdActivity's add and edit buttons open.
 */
public class IpointNewAwdActivity extends BaseActivity {

    private boolean isDegree;
    private JSONObject award;

    @Override
    protected void initIntent() {
        isDegree = getIntent().getBooleanExtra("isDegree", false);
        try {
            String object = getIntent().getStringExtra("awd_object");
            award = object == null ? null : new JSONObject(object);
        } catch (Exception e) {
            award = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipoint_awd_form);
        ((TextView) findViewById(R.id.tv_title)).setText(award == null ? "" : award.optString("name"));
    }

    @Override
    protected void setupTitleBar() {
        super.setupTitleBar();
        String kind = isDegree ? "學位" : "獎品";
        titleBar.setTitleText(award == null ? "新增" + kind : "編輯" + kind);
    }
}
