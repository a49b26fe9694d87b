// The smallest screen, written because the first commit starts it but doesn't hold it: its title and the extras its callers pass.
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.os.Bundle;
import android.widget.TextView;

import org.json.JSONObject;

import base.BaseActivity;
import tw.com.ischool.ntpc.R;

/** The students who reached the degree of "degree_data" in the activity of "activity_data": a degree's record button. */
public class IpointDegreeListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipoint_awd_form);
        try {
            String degree = getIntent().getStringExtra("degree_data");
            ((TextView) findViewById(R.id.tv_title)).setText(degree == null ? "" : new JSONObject(degree).optString("name"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void setupTitleBar() {
        super.setupTitleBar();
        titleBar.setTitleText("學位達成名單");
    }
}
