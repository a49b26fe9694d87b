package tw.com.gartavan.app.scss12.schapp.models.absent;

import android.graphics.Color;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import base.BaseActivity;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.ischool.ntpc.R;

/**
 * One student's absences of a semester, as the statistics tab opens it with the student's row
 * ("data": no, stdname, its counts under "libs" and the picked seyear and sesem).
 */
public class AbsentStdDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.models_absent_simple_page);
        JSONObject data;
        try {
            data = new JSONObject(String.valueOf(getIntent().getStringExtra("data")));
        } catch (JSONException e) {
            data = new JSONObject();
        }

        NavigationBar bar = NavigationBar.createDefault();
        bar.addLeftView(NavigationBar.createImageView(this, R.drawable.icon_chevron_left, null, null, Color.WHITE,
                v -> finish()));
        bar.setTitleText(String.format("%s號 %s", data.optString("no"), data.optString("stdname")));
        getSupportFragmentManager().beginTransaction().add(R.id.modeltopLayout, bar).commit();

        StringBuilder text = new StringBuilder(String.format("%s學年度 第%s學期", data.optString("seyear"), data.optString("sesem")));
        JSONArray libs = data.optJSONArray("libs");
        for (int i = 0; libs != null && i < libs.length(); i++) {
            JSONObject lib = libs.optJSONObject(i);
            if (lib != null) {
                text.append(String.format("\n%s %d", lib.optString("label"), lib.optInt("count")));
            }
        }
        ((AlleTextView) findViewById(R.id.infoText)).setText(text.toString());
    }
}
