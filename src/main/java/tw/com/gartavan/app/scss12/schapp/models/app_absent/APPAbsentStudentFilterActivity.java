package tw.com.gartavan.app.scss12.schapp.models.app_absent;

import android.graphics.Color;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import base.BaseActivity;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.ischool.ntpc.R;
import util.DateUtil;

/**
 * The students of one count of a card-punch statistics card ("type": reader, late, nodata,
 * leave, forget, missing, reader2, nodata2 or all), as the roll call list opens it with the card
 * ("data") and its statistics kind ("stats_type"). It shows what it was opened for.
 */
public class APPAbsentStudentFilterActivity extends BaseActivity {

    static String typeName(String type) {
        switch (type == null ? "" : type) {
            case "reader": return "到校刷卡";
            case "late": return "遲到";
            case "nodata": return "未刷卡";
            case "leave": return "請假";
            case "forget": return "已到校未刷";
            case "missing": return "無資料";
            case "reader2": return "離校刷卡";
            case "nodata2": return "離校未刷卡";
            default: return "全部";
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.models_absent_simple_page);
        String type = getIntent().getStringExtra("type");

        NavigationBar bar = NavigationBar.createDefault();
        bar.addLeftView(NavigationBar.createImageView(this, R.drawable.icon_chevron_left, null, null, Color.WHITE,
                v -> finish()));
        bar.setTitleText(String.format("刷卡統計－%s", typeName(type)));
        getSupportFragmentManager().beginTransaction().add(R.id.modeltopLayout, bar).commit();

        JSONObject card;
        try {
            card = new JSONObject(String.valueOf(getIntent().getStringExtra("data")));
        } catch (JSONException e) {
            card = new JSONObject();
        }
        String text = DateUtil.format(card.optString("date"), "yyyy/MM/dd(E)");
        if (!card.optString("classid").isEmpty()) {
            text += String.format("\n班級：%s", card.optString("classid"));
        }
        ((AlleTextView) findViewById(R.id.infoText)).setText(text);
    }
}
