package tw.com.gartavan.app.scss12.schapp.pub;

import android.app.Application;
import android.content.Context;

/** The Application: keeps the one instance that the screens and helpers reach through getInstance. */
public class App extends Application {

    private static App instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static App getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public static Context getContext() {
        return getAppContext();
    }

    /** Sign-out's last step: forgets the signed-in account (profile, server, token, roles). */
    public void clear() {
        account.AccountManager.getInstance().clearUser();
    }

    public void clearData() { clear(); }
    public void reset() { clear(); }
}
