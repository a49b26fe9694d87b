package app.core;

import core.DateChangeListener;

/** The date bar's listener under the name some screens implement it by (core.DateChangeListener). */
public interface DateSelectListener extends DateChangeListener {

    /** The date under the name some screens take it by; a screen's onDateChanged hands it on. */
    default void onDateSelected(String date) {
    }
}
