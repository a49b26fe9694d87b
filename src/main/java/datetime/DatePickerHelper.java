package datetime;

import android.content.Context;

import java.util.Calendar;
import java.util.Locale;

/**
 * A date picker that opens at date (yyyyMMdd; blank: today) and answers the picked date as
 * yyyyMMdd; minDate (yyyyMMdd, "" = none) is the earliest date it offers.
 */
public class DatePickerHelper {

    public interface OnDatePickedListener {
        void onDatePicked(String date);
    }

    private final android.app.DatePickerDialog dialog;

    public DatePickerHelper(Context context, String date, String minDate, OnDatePickedListener listener) {
        Calendar c = toCalendar(date);
        dialog = new android.app.DatePickerDialog(context,
                (view, year, month, day) -> listener.onDatePicked(String.format(Locale.US, "%04d%02d%02d", year, month + 1, day)),
                c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        if (minDate != null && minDate.length() >= 8) {
            dialog.getDatePicker().setMinDate(toCalendar(minDate).getTimeInMillis());
        }
    }

    public void show() {
        dialog.show();
    }

    private static Calendar toCalendar(String date) {
        Calendar c = Calendar.getInstance();
        if (date != null && date.length() >= 8) {
            c.clear();
            c.set(Integer.parseInt(date.substring(0, 4)), Integer.parseInt(date.substring(4, 6)) - 1, Integer.parseInt(date.substring(6, 8)));
        }
        return c;
    }
}
