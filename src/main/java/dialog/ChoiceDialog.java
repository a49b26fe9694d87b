package dialog;

import android.content.Context;

/** The same "兌換說明" chooser as CertSettingsStore, under the name the milk-card screen uses. */
public class ChoiceDialog {

    public interface ChoiceListener {
        void onChoice(String choice);
    }

    private final CertSettingsStore dialog;

    public ChoiceDialog(Context context, ChoiceListener listener) {
        dialog = new CertSettingsStore(context, listener::onChoice);
    }

    public void show() {
        dialog.show();
    }
}
