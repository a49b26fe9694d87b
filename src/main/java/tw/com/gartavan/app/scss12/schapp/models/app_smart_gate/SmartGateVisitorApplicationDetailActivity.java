// The smallest screen, written because the first commit starts it but doesn't hold it: its title and the extras its callers pass.
package tw.com.gartavan.app.scss12.schapp.models.app_smart_gate;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

import org.json.JSONObject;

import base.BaseActivity;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.ischool.ntpc.R;
import util.DateUtil;

/** One visit application, as a row of the visit list passes it ("visitData", the row's JSON). */
public class SmartGateVisitorApplicationDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smart_gate_visitor_application_detail);
        NavigationBar navigationBar = NavigationBar.createDefault();
        navigationBar.addLeftView(NavigationBar.createImageView(this, R.drawable.icon_chevron_left, null, null, Color.WHITE, v -> finish()));
        navigationBar.setTitleText("訪客申請明細");
        getSupportFragmentManager().beginTransaction().replace(R.id.modeltopLayout, navigationBar).commitAllowingStateLoss();

        JSONObject visit = new JSONObject();
        try {
            String visitData = getIntent().getStringExtra("visitData");
            visit = visitData == null ? new JSONObject() : new JSONObject(visitData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.schoolNameText)).setText(visit.optString("sch_name", visit.optString("person_sch_name")));
        ((TextView) findViewById(R.id.personTypeText)).setText(visit.optString("person_type"));
        ((TextView) findViewById(R.id.personNameText)).setText(String.format("%s %s", visit.optString("unit"), visit.optString("name")));
        ((TextView) findViewById(R.id.visitedText)).setText(String.format("%s %s", visit.optString("dept_name"), visit.optString("visitor_name")));
        ((TextView) findViewById(R.id.dateTimeText)).setText(DateUtil.format(visit.optString("start_time"), "YYY-MM-dd HH:mm")
                + " ~ " + DateUtil.format(visit.optString("end_time"), "YYY-MM-dd HH:mm"));
        ((TextView) findViewById(R.id.statusText)).setText(SmartGateUtils.getStatus(visit.optString("status"))[0]);
    }
}
