package tw.com.gartavan.app.scss12.schapp.models.app_prtyfix.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.gartavan.app.scss12.schapp.models.app_prtyfix.contract.ContractTesting.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import network.SchoolServerRule;
import tw.com.ischool.ntpc.R;

/** The contractor's contact details of a contract, opened from the contract's detail screen. */
@RunWith(RobolectricTestRunner.class)
public class ContractCompEditActivityTest {

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    private static void save(Activity screen) {
        View button = find(screen.getWindow().getDecorView(), "儲存");
        while (!button.isClickable()) {
            button = (View) button.getParent();
        }
        button.performClick();
        settle();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void editsTheContactAndSavesIt() throws Exception {
        signIn("com");
        ContractCompEditActivity screen = Robolectric.buildActivity(ContractCompEditActivity.class,
                new Intent().putExtra("id", 12).putExtra("isUpdate", true)).setup().get();
        View root = screen.getWindow().getDecorView();
        SchoolServerRule.awaitMain(() -> !text(root, R.id.moneyText).isEmpty());

        assertEquals(12, new JSONObject(sent(server, "web-prtyfix/service/oauth_data/contract/select").body).getInt("contract_id"));
        assertEquals("校舍屋頂防水修繕【A112-003】", text(root, R.id.contNameText));
        assertEquals("113/01/01 ~ 113/12/31", text(root, R.id.durText));
        assertEquals("張志明", text(root, R.id.ltd_wrknameEdit));
        ((EditText) screen.findViewById(R.id.ltd_wrkmobileEdit)).setText("0988777666");
        save(screen);

        JSONObject body = new JSONObject(sent(server, "web-prtyfix/service/oauth_data/contract/insert").body);
        assertEquals("0988777666", body.getString("ltd_wrkmobile"));
        assertEquals("張志明", body.getString("ltd_wrkname"));
        assertEquals(12, body.getInt("contract_id"));
        SchoolServerRule.awaitMain(screen::isFinishing);
        assertEquals("儲存成功", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void aMissingNameShowsWhatToEnterAndSendsNothing() throws Exception {
        signIn("com");
        ContractCompEditActivity screen = Robolectric.buildActivity(ContractCompEditActivity.class, new Intent()).setup().get();
        settle();

        save(screen);
        assertEquals("請輸入聯絡人姓名", message());
        assertTrue(server.requests().isEmpty());
    }
}
