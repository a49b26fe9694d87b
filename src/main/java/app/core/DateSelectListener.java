package app.core;

import core.DateChangeListener;

/** The date bar's listener under the name some screens implement it by (core.DateChangeListener). */
public interface DateSelectListener extends DateChangeListener {
}
