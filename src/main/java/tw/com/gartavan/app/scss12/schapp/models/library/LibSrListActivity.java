package tw.com.gartavan.app.scss12.schapp.models.library;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import org.json.JSONObject;

import base.BaseActivity;
import config.AppConfig;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.ischool.ntpc.R;

/**
 * The books of one suitability level, opened from LibSrActivity with the level's entry as the
 * "obj" extra (a JSON string: book_sr, count).
 */
public class LibSrListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lib_sr_list);
        JSONObject item;
        try {
            item = new JSONObject(getIntent().getStringExtra("obj"));
        } catch (Exception e) {
            item = new JSONObject();
        }
        String title = "SR書目";
        try {
            title = AppConfig.fitLabels[Integer.parseInt(item.optString("book_sr"))];
        } catch (RuntimeException ignored) {
        }
        ((AlleTextView) findViewById(R.id.tv_count)).setText(String.format("共%s本", item.optInt("count")));

        NavigationBar nav = NavigationBar.createDefault();
        nav.addLeftView(NavigationBar.createImageView(this, R.drawable.icon_chevron_left, null, null, Color.WHITE, v -> finish()));
        nav.setTitleText(title);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTx = fragmentManager.beginTransaction();
        fragmentTx.replace(R.id.modeltopLayout, nav);
        fragmentTx.commit();
    }
}
