// The smallest screen, written because the first commit starts it but doesn't hold it: its title and the extras its callers pass.
package tw.com.gartavan.app.scss12.schapp.models.card_people;

import android.os.Bundle;

import base.BaseActivity;
import tw.com.ischool.ntpc.R;

/** Applying for a reissued card (from CardPeopleListActivity's apply button): its title bar. */
public class CardPeopleApplyActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.models_card_people_apply);
    }

    @Override
    protected void setupTitleBar() {
        super.setupTitleBar();
        titleBar.setTitleText(getString(R.string.card_people_apply));
    }
}
