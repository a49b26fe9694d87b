package app.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import core.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class GlobalConfigTest {

    private static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void aSecondClickWithinTheWindowIsDropped() {
        GlobalConfig config = GlobalConfig.getInstance();
        later(2 * GlobalConfig.RAPID_CLICK_MS);
        assertFalse(config.isRapidClick());
        later(100);
        assertTrue(config.isRapidClick());
        // The other names share the one window, and a dropped click doesn't extend it.
        later(300);
        assertTrue(AppSettings.getInstance().isRepeatClick());
        later(GlobalConfig.RAPID_CLICK_MS - 400);
        assertFalse(config.isFastClick());
    }
}
