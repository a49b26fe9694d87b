package core;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Whether the app runs restricted: while an agent is signed in for the user (agency sign-in, the
 * default preferences' "is_agency"), the settings leave out the user's own entries.
 */
public class RestrictionManager {

    private final Context context;

    private RestrictionManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static RestrictionManager getInstance(Context context) {
        return new RestrictionManager(context);
    }

    public boolean isRestricted() {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_agency", false);
    }
}
