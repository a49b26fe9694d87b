package tw.com.gartavan.app.scss12.schapp.pub;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import account.AccountManager;
import app.core.ActivityHost;
import keyboard.NumKeyboardListener;
import tw.com.gartavan.app.scss12.schapp.models.absent.StdLeaveSettingActivity;
import tw.com.ischool.ntpc.R;

/** The top bars and the number pad that the screens put into their layouts. */
@RunWith(RobolectricTestRunner.class)
public class TopBarsTest {

    /** A screen hosting one fragment, recording what the bars and keys report. */
    public static class Host extends FragmentActivity implements ActivityHost, NumKeyboardListener {
        final List<String> calls = new ArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout frame = new FrameLayout(this);
            frame.setId(R.id.modeltopLayout);
            setContentView(frame);
        }

        View show(Fragment fragment) {
            getSupportFragmentManager().beginTransaction().add(R.id.modeltopLayout, fragment).commitNow();
            return fragment.getView();
        }

        @Override public void onTopBarBack() { calls.add("back"); }
        @Override public void onTopBarAction() { calls.add("action"); }
        @Override public void onTopBarSecondaryAction() { calls.add("secondary"); }
        @Override public void onDigit(String digit) { calls.add(digit); }
        @Override public void onClear() { calls.add("clear"); }
        @Override public void onBackspace() { calls.add("backspace"); }
    }

    private static void later() {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void modeltopRoutesEachButtonAndDropsRapidClicks() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        View bar = host.show(Modeltop.newInstanceWithIcon("設定", 34));

        assertEquals(View.VISIBLE, bar.findViewById(R.id.doBack).getVisibility());
        assertEquals("設定", ((android.widget.TextView) bar.findViewById(R.id.Title)).getText().toString());
        later();
        bar.findViewById(R.id.doBack).performClick();
        later();
        bar.findViewById(R.id.editBtn).performClick();
        later();
        bar.findViewById(R.id.settingBtn).performClick();
        bar.findViewById(R.id.settingBtn).performClick();
        assertEquals(List.of("back", "action", "secondary"), host.calls);
    }

    @Test
    public void navigationBarTakesTheSignedInRolesColour() throws Exception {
        AccountManager.getInstance().clearUser();
        assertEquals(Color.parseColor("#442e81"), NavigationBar.resolveBarColor());
        AccountManager.getInstance().setUser(new JSONObject().put("usertype", "par"));
        assertEquals(Color.parseColor("#185074"), NavigationBar.resolveBarColor());

        Host host = Robolectric.buildActivity(Host.class).setup().get();
        NavigationBar navigationBar = NavigationBar.createDefault();
        navigationBar.setTitleText("公告");
        View bar = host.show(navigationBar);
        assertEquals("公告", ((android.widget.TextView) bar.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void aRecreatedScreenBuildsItsBarAgainWithItsTitle() {
        ActivityController<StdLeaveSettingActivity> controller = Robolectric.buildActivity(StdLeaveSettingActivity.class).setup();
        controller.recreate();
        assertEquals("家長簽章密碼",
                ((android.widget.TextView) controller.get().findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void numberPadForwardsKeys() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        View pad = host.show(new NumKeyboardVer2(host));
        pad.findViewById(R.id.num7).performClick();
        pad.findViewById(R.id.clear).performClick();
        pad.findViewById(R.id.backspace).performClick();
        assertEquals(List.of("7", "clear", "backspace"), host.calls);
    }
}
