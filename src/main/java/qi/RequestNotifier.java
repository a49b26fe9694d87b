package qi;

import android.content.Context;
import android.widget.Toast;

import app.core.AppLog;

/** Tells the user that a request came back without rows (the teacher leave screens). */
public class RequestNotifier {

    private RequestNotifier() {
    }

    /** Logs the empty answer of apiName and shows a short "查無資料" toast. */
    public static void notifyEmpty(Context context, String apiName) {
        AppLog.debug("RequestNotifier", apiName + ": no rows");
        Toast.makeText(context, "查無資料", Toast.LENGTH_SHORT).show();
    }
}
