package tw.com.gartavan.app.scss12.schapp.models.ems;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import base.BaseActivity;
import gi.EmsDataCache;
import tw.com.ischool.ntpc.R;

/**
 * The air conditioning groups, opened from the campus energy screen's group card: one row per
 * group that screen loaded (getEmsGroup); a row opens the group's control screen.
 */
public class EmsGroupMainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.models_ems_page);
        LinearLayout list = findViewById(R.id.ems_list);
        JSONArray groups = EmsDataCache.getInstance().getGroups();
        for (int i = 0; i < groups.length(); i++) {
            JSONObject group = groups.optJSONObject(i);
            if (group == null) continue;
            TextView row = new TextView(this);
            row.setPadding(36, 36, 36, 36);
            row.setTextSize(16);
            row.setText(group.optString("name"));
            row.setOnClickListener(view -> {
                Intent intent = new Intent(this, EmsGroupListActivity.class);
                intent.putExtra("uuid", group.optString("uuid"));
                intent.putExtra("name", group.optString("name"));
                startActivity(intent);
            });
            list.addView(row);
        }
    }

    @Override
    protected void setupTitleBar() {
        super.setupTitleBar();
        titleBar.setTitleText("群組控制");
    }
}
