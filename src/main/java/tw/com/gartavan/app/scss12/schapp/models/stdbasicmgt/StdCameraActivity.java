// The smallest screen, written because the first commit starts it but doesn't hold it: its title and the extras its callers pass.
package tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt;

import android.os.Bundle;

import base.BaseActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.ischool.ntpc.R;

/**
 * Takes a new head shot (the V2 homepage's photo button, 相機). Extras: "idno" (a student's) or
 * "teaid" (a teacher's), "mode". RESULT_OK makes the caller reload the photos.
 */
public class StdCameraActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homepage_simple);
        AlleTextView contentText = findViewById(R.id.contentText);
        String who = getIntent().hasExtra("teaid") ? getIntent().getStringExtra("teaid") : getIntent().getStringExtra("idno");
        contentText.setText("拍攝大頭照：" + who);
    }

    @Override
    protected void setupTitleBar() {
        super.setupTitleBar();
        titleBar.setTitleText("大頭照");
    }
}
