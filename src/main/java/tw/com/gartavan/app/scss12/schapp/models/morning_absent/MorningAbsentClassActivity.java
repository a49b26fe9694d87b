package tw.com.gartavan.app.scss12.schapp.models.morning_absent;

import android.graphics.Color;
import android.os.Bundle;

import org.json.JSONObject;

import app.core.GlobalConfig;
import base.BaseActivity;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.ischool.ntpc.R;
import util.DateUtil;

/**
 * A class's roll call for one day: the class roll call (rollcall_type "1") or one lesson's
 * (rollcall_type "2", the lesson number in "absorder"), as the roll call lists start it. The
 * lesson or class it is for is GlobalConfig's user info ("name"); "isedit" opens a finished roll
 * call again. It shows what it was opened for.
 */
public class MorningAbsentClassActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.models_absent_simple_page);
        JSONObject info = GlobalConfig.getInstance().getUserInfo();
        String name = info == null ? "" : info.optString("name");
        String type = getIntent().getStringExtra("rollcall_type");
        boolean edit = getIntent().getBooleanExtra("isedit", false);

        NavigationBar bar = NavigationBar.createDefault();
        bar.addLeftView(NavigationBar.createImageView(this, R.drawable.icon_chevron_left, null, null, Color.WHITE,
                v -> finish()));
        bar.setTitleText(name.isEmpty() ? "班級點名" : name);
        getSupportFragmentManager().beginTransaction().add(R.id.modeltopLayout, bar).commit();

        String date = getIntent().getStringExtra("nowDate");
        StringBuilder text = new StringBuilder();
        text.append(String.format("%s %s", DateUtil.format(date == null ? "" : date, "yyyy/MM/dd(E)"),
                edit ? "修改點名" : "點名"));
        text.append(String.format("\n班級：%s", getIntent().getStringExtra("classid")));
        if ("2".equals(type)) {
            text.append(String.format("\n第 %d 節", getIntent().getIntExtra("absorder", 0)));
        }
        String syncTime = getIntent().getStringExtra("sync_time");
        if (syncTime != null) {
            text.append(String.format("\n同步時間：%s", syncTime));
        }
        ((AlleTextView) findViewById(R.id.infoText)).setText(text.toString());
    }
}
