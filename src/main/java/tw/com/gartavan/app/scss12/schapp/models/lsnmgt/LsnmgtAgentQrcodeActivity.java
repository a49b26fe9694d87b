// The smallest screen, written because the first commit starts it but doesn't hold it: its title and the extras its callers pass.
package tw.com.gartavan.app.scss12.schapp.models.lsnmgt;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import org.json.JSONException;
import org.json.JSONObject;

import base.BaseActivity;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.ischool.ntpc.R;
import util.DateUtil;

/**
 * The next step of 指定代課 (LsnmgtAgentNoteActivity's 下一步): the lesson it was given as the
 * "data" extra (JSON: subname, clsname, teaStr, stime, etime). Going back returns to the note
 * screen, which then closes too.
 */
public class LsnmgtAgentQrcodeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.models_lsnmgt_agent_qrcode);

        NavigationBar navigationBar = NavigationBar.createDefault();
        navigationBar.addLeftView(NavigationBar.createImageView(this, R.drawable.icon_chevron_left, null, null, -1, v -> finish()));
        navigationBar.setTitleText("指定代課");
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.modeltopLayout, navigationBar);
        ft.commit();

        JSONObject data;
        try {
            data = new JSONObject(String.valueOf(getIntent().getStringExtra("data")));
        } catch (JSONException e) {
            data = new JSONObject();
        }
        ((AlleTextView) findViewById(R.id.clsText)).setText(String.format("%s(%s-%s)", data.optString("subname"),
                DateUtil.formatTime(data.optString("stime")), DateUtil.formatTime(data.optString("etime"))));
        ((AlleTextView) findViewById(R.id.lsnNameText)).setText(data.optString("clsname"));
        ((AlleTextView) findViewById(R.id.teaText)).setText(data.optString("teaStr"));
    }
}
