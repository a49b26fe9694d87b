package time;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;
import java.util.Locale;

/**
 * A month picker (year and month wheels) for the review-record screen's date filter. Its positive
 * button hands the chosen year and month (1 to 12) to the listener; day and week are 1, the text
 * reads e.g. "2026年3月".
 */
public class DatePickerBuilder {

    public enum Style { TEXT }

    public interface OnDateSelectedListener {
        void onDateSelected(int month, int day, int week, int year, String text);
    }

    private final Context context;
    private String positiveText = "確定";
    private String negativeText = "取消";
    private OnDateSelectedListener positiveListener;
    private OnDateSelectedListener negativeListener;
    private int selectedMonth = Calendar.getInstance().get(Calendar.MONTH);

    public DatePickerBuilder(Context context) {
        this.context = context;
    }

    public DatePickerBuilder setLocale(Locale locale) { return this; }

    public DatePickerBuilder setStyle(Style style) { return this; }

    public DatePickerBuilder setPositiveButton(String text, OnDateSelectedListener listener) {
        positiveText = text;
        positiveListener = listener;
        return this;
    }

    public DatePickerBuilder setNegativeButton(String text, OnDateSelectedListener listener) {
        negativeText = text;
        negativeListener = listener;
        return this;
    }

    /** The month shown first, counted from 0 like Calendar.MONTH. */
    public DatePickerBuilder setSelectedMonth(int month) {
        selectedMonth = month;
        return this;
    }

    public AlertDialog show() {
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        NumberPicker year = new NumberPicker(context);
        year.setMinValue(thisYear - 10);
        year.setMaxValue(thisYear);
        year.setValue(thisYear);
        NumberPicker month = new NumberPicker(context);
        month.setMinValue(1);
        month.setMaxValue(12);
        month.setValue(selectedMonth + 1);
        LinearLayout wheels = new LinearLayout(context);
        wheels.addView(year);
        wheels.addView(month);
        return new AlertDialog.Builder(context)
                .setView(wheels)
                .setPositiveButton(positiveText, (d, w) -> notify(positiveListener, year.getValue(), month.getValue()))
                .setNegativeButton(negativeText, (d, w) -> notify(negativeListener, year.getValue(), month.getValue()))
                .show();
    }

    private static void notify(OnDateSelectedListener listener, int year, int month) {
        if (listener != null) listener.onDateSelected(month, 1, 1, year, year + "年" + month + "月");
    }
}
