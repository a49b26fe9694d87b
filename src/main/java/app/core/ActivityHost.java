package app.core;

/** A screen that hosts the top bar (pub.Modeltop): the bar forwards its button clicks here. */
public interface ActivityHost {

    void onTopBarBack();

    void onTopBarAction();

    void onTopBarSecondaryAction();
}
