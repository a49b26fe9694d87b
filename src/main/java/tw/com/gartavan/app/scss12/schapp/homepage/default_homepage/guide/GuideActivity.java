// The smallest screen, written because the first commit starts it but doesn't hold it: its title and the extras its callers pass.
package tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.guide;

import android.os.Bundle;

import base.BaseActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.ischool.ntpc.R;

/** The app's 操作說明 (the menus' and settings' guide entry). */
public class GuideActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homepage_simple);
        AlleTextView contentText = findViewById(R.id.contentText);
        contentText.setText("請由首頁的應用列表開啟各項功能；側邊選單可切換身分、查看設定與登出。");
    }

    @Override
    protected void setupTitleBar() {
        super.setupTitleBar();
        titleBar.setTitleText("操作說明");
    }
}
