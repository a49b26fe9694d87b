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
 * The whole school's roll call of a day, as the roll call list's statistics cards open it: the
 * classes' roll call (rollcall_type "1") or one lesson's ("2", the lesson in "absorder"); the card
 * is GlobalConfig's user info. It shows what it was opened for and the card's counts.
 */
public class MorningAbsentSchoolActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.models_absent_simple_page);
        JSONObject info = GlobalConfig.getInstance().getUserInfo();
        boolean lesson = "2".equals(getIntent().getStringExtra("rollcall_type"));

        NavigationBar bar = NavigationBar.createDefault();
        bar.addLeftView(NavigationBar.createImageView(this, R.drawable.icon_chevron_left, null, null, Color.WHITE,
                v -> finish()));
        bar.setTitleText(lesson ? "全校課堂點名" : "全校班級點名");
        getSupportFragmentManager().beginTransaction().add(R.id.modeltopLayout, bar).commit();

        String date = getIntent().getStringExtra("date");
        StringBuilder text = new StringBuilder(DateUtil.format(date == null ? "" : date, "yyyy/MM/dd(E)"));
        if (lesson) {
            text.append(String.format("\n第 %s 節", getIntent().getSerializableExtra("absorder")));
        }
        if (info != null) {
            text.append(String.format("\n完成點名 %d班\n尚未完成 %d班", info.optInt("complete_roll_call"),
                    info.optInt("incomplete_roll_call")));
        }
        ((AlleTextView) findViewById(R.id.infoText)).setText(text.toString());
    }
}
