package core;

import app.core.AppLog;

/** app.core.AppLog under the name the platform homepage and homepage V3 log by. */
public final class Logger {

    private Logger() {
    }

    public static void debug(String tag, String msg) {
        AppLog.debug(tag, msg);
    }

    public static void error(String tag, String msg) {
        AppLog.error(tag, msg);
    }
}
