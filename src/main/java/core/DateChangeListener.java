package core;

/** A screen with a date bar (pub.ModelDatebar): the date the user moved to, as yyyyMMdd. */
public interface DateChangeListener {

    void onDateChanged(String date);
}
