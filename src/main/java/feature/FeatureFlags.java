package feature;

import tw.com.gartavan.app.scss12.schapp.pub.App;
import tw.com.ischool.ntpc.R;

/**
 * The app variant's feature flags: this build's variant number is R.integer.app_variant, which the
 * build writes from the Maven property app.variant (mvn -Dapp.variant=3 ...)
 * (-1: the general build, no variant flag on).
 */
public final class FeatureFlags {

    private FeatureFlags() {
    }

    /** This build's variant (the plan or region it is made for); -1 for the general build. */
    public static int getPlanId() {
        return App.getInstance().getResources().getInteger(R.integer.app_variant);
    }

    public static int getRegionCode() { return getPlanId(); }

    /** True when this build's variant is one of the given flags. */
    public static boolean isEnabled(int... flags) {
        int variant = getPlanId();
        for (int flag : flags) {
            if (flag == variant) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasFlag(int flag) { return isEnabled(flag); }
}
