package datetime;

import android.content.Context;

import java.util.Locale;

/** A 24-hour time picker that opens at time (HHmm) and answers the picked time as HHmm. */
public class TimePickerDialog {

    public interface OnTimePickedListener {
        void onTimePicked(String time);
    }

    private final android.app.TimePickerDialog dialog;

    public TimePickerDialog(Context context, String time, OnTimePickedListener listener) {
        int hour = Integer.parseInt(time.substring(0, 2));
        int minute = Integer.parseInt(time.substring(2, 4));
        dialog = new android.app.TimePickerDialog(context,
                (view, h, m) -> listener.onTimePicked(String.format(Locale.US, "%02d%02d", h, m)),
                hour, minute, true);
    }

    public void show() {
        dialog.show();
    }
}
