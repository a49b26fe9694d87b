package app.core;

/** A screen that hosts the top bar (pub.Modeltop): the bar forwards its button clicks here. */
public interface ActivityHost {

    // The screens take the bar's buttons under several names; each hands on to the next, so the
    // one a screen overrides is reached: back, action, secondary action.
    default void onTopBarBack() { onBackClick(); }

    default void onTopBarAction() { onRefresh(); }

    default void onTopBarSecondaryAction() { reloadPage(); }

    default void onBackClick() { onCloseRequest(); }
    default void onCloseRequest() { closePage(); }
    default void closePage() { finishHost(); }
    default void finishHost() { }
    default void onRefresh() { refreshPage(); }
    default void refreshPage() { onSettingsChanged(); }
    default void onSettingsChanged() { onNothing(); }
    default void onNothing() { }
    default void reloadPage() { onSettingsCleared(); }
    default void onSettingsCleared() { }
}
