package feature;

import tw.com.gartavan.app.scss12.schapp.pub.App;
import tw.com.ischool.ntpc.R;

/**
 * The app variant's feature flags: this build's variant number is R.integer.app_variant
 * (-1: the general build, no variant flag on).
 */
public final class FeatureFlags {

    private FeatureFlags() {
    }

    /** True when this build's variant is one of the given flags. */
    public static boolean isEnabled(int... flags) {
        int variant = App.getInstance().getResources().getInteger(R.integer.app_variant);
        for (int flag : flags) {
            if (flag == variant) {
                return true;
            }
        }
        return false;
    }
}
