package tw.com.gartavan.app.scss12.schapp.pub;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import core.DateChangeListener;
import util.DateUtil;
import tw.com.ischool.ntpc.R;

/**
 * The date bar that the screens put over a day's list: the previous-day arrow, the date, the
 * next-day arrow; when pickable, a tap on the date opens a date picker. Each change tells the host
 * activity's DateChangeListener.onDateChanged with the new date as yyyyMMdd.
 */
public class ModelDatebar extends Fragment {

    private String date;
    private int stepDays;
    private boolean pickable;
    private String pattern;
    private String color;
    private TextView dateText;

    public ModelDatebar() {
    }

    /** date as yyyyMMdd; the bar in the app's bar colour, one day a step, shown as yyyy/MM/dd(E). */
    public ModelDatebar(Context context, String date) {
        this(context, date, "", "1", true, "yyyy/MM/dd(E)");
    }

    /**
     * context: the host, which gets the changes once the bar is attached. color: the bar's colour
     * ("" for the app's bar colour); stepDays: the days an arrow moves; pickable: whether a tap on
     * the date opens a date picker; pattern: DateUtil.format's pattern for the date.
     */
    public ModelDatebar(Context context, String date, String color, String stepDays, boolean pickable, String pattern) {
        Bundle args = new Bundle();
        args.putString("date", date);
        args.putString("color", color);
        args.putString("stepDays", stepDays);
        args.putBoolean("pickable", pickable);
        args.putString("pattern", pattern);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        date = savedInstanceState != null ? savedInstanceState.getString("date")
                : args.getString("date", DateUtil.getDate(8));
        color = args.getString("color", "");
        try {
            stepDays = Integer.parseInt(args.getString("stepDays", "1").trim());
        } catch (NumberFormatException e) {
            stepDays = 1;
        }
        pickable = args.getBoolean("pickable", true);
        pattern = args.getString("pattern", "yyyy/MM/dd(E)");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_model_datebar, container, false);
        view.setBackgroundColor(color == null || color.trim().isEmpty()
                ? NavigationBar.resolveBarColor() : Color.parseColor(color));
        dateText = view.findViewById(R.id.datebarDate);
        view.findViewById(R.id.datebarPrev).setOnClickListener(v -> changeDate(DateUtil.addDays(date, -stepDays)));
        view.findViewById(R.id.datebarNext).setOnClickListener(v -> changeDate(DateUtil.addDays(date, stepDays)));
        if (pickable) {
            dateText.setOnClickListener(v -> pickDate());
        }
        dateText.setText(DateUtil.format(date, pattern));
        return view;
    }

    private void pickDate() {
        String day = DateUtil.format(date, "yyyyMMdd");
        if (!day.matches("\\d{8}")) {
            day = DateUtil.getDate(8);
        }
        new DatePickerDialog(requireContext(), (picker, year, month, dayOfMonth) ->
                changeDate(DateUtil.toDateString(year, month, dayOfMonth)),
                Integer.parseInt(day.substring(0, 4)), Integer.parseInt(day.substring(4, 6)) - 1,
                Integer.parseInt(day.substring(6, 8))).show();
    }

    private void changeDate(String newDate) {
        date = newDate;
        dateText.setText(DateUtil.format(date, pattern));
        if (getActivity() instanceof DateChangeListener) {
            ((DateChangeListener) getActivity()).onDateChanged(date);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("date", date);
    }
}
