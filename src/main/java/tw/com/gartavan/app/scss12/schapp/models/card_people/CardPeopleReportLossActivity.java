// The smallest screen, written because the first commit starts it but doesn't hold it: its title and the extras its callers pass.
package tw.com.gartavan.app.scss12.schapp.models.card_people;

import android.os.Bundle;

import org.json.JSONObject;

import app.core.GlobalConfig;
import base.BaseActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.ischool.ntpc.R;

/**
 * Reporting a card lost (from CardPeopleListActivity's report-loss dialog): the card the list
 * stored in GlobalConfig, by its name and outer number.
 */
public class CardPeopleReportLossActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.models_card_people_report_loss);
        JSONObject card = GlobalConfig.getInstance().getUserInfo();
        ((AlleTextView) findViewById(R.id.cardNameText)).setText(card.optString("cardname"));
        ((AlleTextView) findViewById(R.id.keyoutText)).setText(card.optString("rfidkeyout"));
    }

    @Override
    protected void setupTitleBar() {
        super.setupTitleBar();
        titleBar.setTitleText(getString(R.string.card_people_report_loss));
    }
}
