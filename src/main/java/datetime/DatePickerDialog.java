package datetime;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * A date picker over yyyyMMdd dates: it opens on date (today when blank), keeps to minDate and
 * maxDate when given, and hands the picked day to the listener as yyyyMMdd.
 */
public class DatePickerDialog {

    public interface OnDateSelectedListener {
        void onDateSelected(String date);
    }

    private final Context context;
    private final String date;
    private final String minDate;
    private final String maxDate;
    private final OnDateSelectedListener listener;

    public DatePickerDialog(Context context, String date, String minDate, String maxDate, OnDateSelectedListener listener) {
        this.context = context;
        this.date = date;
        this.minDate = minDate;
        this.maxDate = maxDate;
        this.listener = listener;
    }

    /** No latest date. */
    public DatePickerDialog(Context context, String date, String minDate, OnDateSelectedListener listener) {
        this(context, date, minDate, "", listener);
    }

    public void show() {
        Calendar start = parse(date);
        if (start == null) {
            start = Calendar.getInstance();
        }
        android.app.DatePickerDialog dialog = new android.app.DatePickerDialog(context,
                (picker, year, month, day) -> listener.onDateSelected(String.format(Locale.US, "%04d%02d%02d", year, month + 1, day)),
                start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
        Calendar min = parse(minDate);
        Calendar max = parse(maxDate);
        if (min != null) {
            dialog.getDatePicker().setMinDate(min.getTimeInMillis());
        }
        if (max != null) {
            dialog.getDatePicker().setMaxDate(max.getTimeInMillis());
        }
        dialog.show();
    }

    private static Calendar parse(String text) {
        if (text == null || !text.matches("\\d{8}")) {
            return null;
        }
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new SimpleDateFormat("yyyyMMdd", Locale.US).parse(text));
            return calendar;
        } catch (Exception e) {
            return null;
        }
    }
}
