package datetime;

import android.content.Context;

import java.util.Locale;

/** A 24-hour time picker that opens at time (HHmm) and answers the picked time as HHmm. */
public class TimePickerHelper {

    public interface OnTimePickedListener {
        void onTimePicked(String time);
    }

    private final android.app.TimePickerDialog dialog;

    public TimePickerHelper(Context context, String time, OnTimePickedListener listener) {
        dialog = new android.app.TimePickerDialog(context,
                (view, h, m) -> listener.onTimePicked(String.format(Locale.US, "%02d%02d", h, m)),
                Integer.parseInt(time.substring(0, 2)), Integer.parseInt(time.substring(2, 4)), true);
    }

    public void show() {
        dialog.show();
    }
}
