// The smallest screen, written because the first commit starts it but doesn't hold it: its title and the extras its callers pass.
package tw.com.gartavan.app.scss12.schapp.models.guard;

import android.os.Bundle;

import base.BaseActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.ischool.ntpc.R;

/**
 * The gate module's 新增卡片 screen, opened from GuardManageRecord with that screen's own extras
 * (solbasid, reqoutid, type, idno, teaname ...): the person whose card is added.
 */
public class GuardManageRecordAddCard extends BaseActivity {

    private String teaName;

    @Override
    protected void initIntent() {
        teaName = getIntent().getStringExtra("teaname");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.models_guard_page);
        ((AlleTextView) findViewById(R.id.tv_name)).setText(teaName == null ? "" : teaName);
    }

    @Override
    protected void setupTitleBar() {
        super.setupTitleBar();
        titleBar.setTitleText("新增卡片");
    }
}
