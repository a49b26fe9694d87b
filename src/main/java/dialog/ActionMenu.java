package dialog;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

/** A long-press menu: a list of actions, each a title (and its icon) that runs its action. */
public class ActionMenu {

    private final Context context;
    private final List<String> titles = new ArrayList<>();
    private final List<Runnable> actions = new ArrayList<>();

    private ActionMenu(Context context) {
        this.context = context;
    }

    public static ActionMenu with(Context context) {
        return new ActionMenu(context);
    }

    public ActionMenu addItem(String title, int iconRes, Runnable action) {
        titles.add(title);
        actions.add(action);
        return this;
    }

    public AlertDialog show() {
        return new AlertDialog.Builder(context)
                .setItems(titles.toArray(new String[0]), (d, which) -> actions.get(which).run())
                .show();
    }
}
