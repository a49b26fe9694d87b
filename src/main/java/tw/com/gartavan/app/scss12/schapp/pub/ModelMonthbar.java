package tw.com.gartavan.app.scss12.schapp.pub;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Locale;

import tw.com.ischool.ntpc.R;

/**
 * The month bar over a month's list (the date bar's layout): the previous-month arrow, the month
 * as yyyy/MM with the given icon, the next-month arrow; when pickable, a tap on the month opens a
 * date picker. Each change tells the listener the new month as yyyyMM.
 */
public class ModelMonthbar extends Fragment {

    /** Gets the month the bar moved to, as yyyyMM. */
    public interface OnMonthSelectedListener {
        void onMonthSelected(String yearMonth);
    }

    private String yearMonth;
    private OnMonthSelectedListener listener;
    private boolean pickable;
    private int iconRes;
    private TextView monthText;

    public ModelMonthbar() {
    }

    /** yearMonth as yyyyMM; iconRes: the icon before the month (0 for none). */
    public ModelMonthbar(Context context, String yearMonth, OnMonthSelectedListener listener, boolean pickable, int iconRes) {
        this.yearMonth = yearMonth;
        this.listener = listener;
        this.pickable = pickable;
        this.iconRes = iconRes;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_model_datebar, container, false);
        view.setBackgroundColor(NavigationBar.resolveBarColor());
        if (yearMonth == null || !yearMonth.matches("\\d{6}")) {
            yearMonth = String.format(Locale.US, "%1$tY%1$tm", System.currentTimeMillis());
        }
        monthText = view.findViewById(R.id.datebarDate);
        if (iconRes != 0) {
            monthText.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
        }
        view.findViewById(R.id.datebarPrev).setOnClickListener(v -> changeMonth(addMonths(yearMonth, -1)));
        view.findViewById(R.id.datebarNext).setOnClickListener(v -> changeMonth(addMonths(yearMonth, 1)));
        if (pickable) {
            monthText.setOnClickListener(v -> new DatePickerDialog(requireContext(),
                    (picker, year, month, day) -> changeMonth(String.format(Locale.US, "%04d%02d", year, month + 1)),
                    Integer.parseInt(yearMonth.substring(0, 4)), Integer.parseInt(yearMonth.substring(4, 6)) - 1, 1).show());
        }
        show();
        return view;
    }

    /** yyyyMM moved by months, e.g. ("202601", -1) gives "202512". */
    static String addMonths(String yearMonth, int months) {
        int index = Integer.parseInt(yearMonth.substring(0, 4)) * 12 + Integer.parseInt(yearMonth.substring(4, 6)) - 1 + months;
        return String.format(Locale.US, "%04d%02d", index / 12, index % 12 + 1);
    }

    private void changeMonth(String newMonth) {
        yearMonth = newMonth;
        show();
        if (listener != null) {
            listener.onMonthSelected(yearMonth);
        }
    }

    private void show() {
        monthText.setText(yearMonth.substring(0, 4) + "/" + yearMonth.substring(4, 6));
    }
}
