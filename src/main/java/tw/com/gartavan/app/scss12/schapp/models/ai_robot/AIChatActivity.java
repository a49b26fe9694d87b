// The smallest screen, written because the first commit starts it but doesn't hold it: its title and the extras its callers pass.
package tw.com.gartavan.app.scss12.schapp.models.ai_robot;

import android.os.Bundle;

import base.BaseActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.ischool.ntpc.R;

/** The AI assistant chat (the homepages' microphone and message buttons). Extra "chatOpenType": "ai" (talk to the assistant) or "message" (its messages). */
public class AIChatActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homepage_simple);
        AlleTextView contentText = findViewById(R.id.contentText);
        contentText.setText("message".equals(getIntent().getStringExtra("chatOpenType")) ? "小幫手訊息" : "請問有什麼可以幫您？");
    }

    @Override
    protected void setupTitleBar() {
        super.setupTitleBar();
        titleBar.setTitleText("AI 小幫手");
    }
}
