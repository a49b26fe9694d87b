package tw.com.gartavan.app.scss12.schapp.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tw.com.ischool.ntpc.R;

@RunWith(RobolectricTestRunner.class)
public class AccountPolicyActivityTest {

    @Test
    public void acceptingThePolicyLetsTheRegistrationGoOn() {
        Activity activity = Robolectric.buildActivity(AccountPolicyActivity.class).setup().get();
        assertTrue(((TextView) activity.findViewById(R.id.contentText)).getText().toString().contains("隱私權保護政策"));

        activity.findViewById(R.id.registBtn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void goingBackFromTheHomepagesRegistrationSaysSo() {
        Activity activity = Robolectric.buildActivity(AccountPolicyActivity.class,
                new Intent().putExtra("from_homepage", true)).setup().get();

        activity.findViewById(R.id.backBtn).performClick();
        assertEquals(1, shadowOf(activity).getResultCode());
    }
}
