// The smallest screen, written because the first commit starts it but doesn't hold it: its title and the extras its callers pass.
package tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.setting;

import android.os.Bundle;

import base.BaseActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.ischool.ntpc.R;

/** 自訂首頁卡片 (settings): the homepage's cards; the caller reloads its cards on RESULT_OK. */
public class CardManagerActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homepage_simple);
        AlleTextView contentText = findViewById(R.id.contentText);
        contentText.setText("目前沒有可自訂的卡片");
    }

    @Override
    protected void setupTitleBar() {
        super.setupTitleBar();
        titleBar.setTitleText("自訂首頁卡片");
    }
}
