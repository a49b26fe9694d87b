package dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.EditText;
import android.widget.RatingBar;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.ischool.ntpc.R;

/**
 * The score dialog of a repair order (MaintainRepairAndScoreFragment's "新增評價"): stars and a
 * comment. Confirm hands {"score": stars, "memo": comment} to the callback and closes; cancel
 * closes.
 */
public class ScoreDialog extends Dialog {

    /** Hears the score the user gave. */
    public interface Callback {
        void onResult(JSONObject record);
    }

    private final Callback callback;

    public ScoreDialog(Context context, Callback callback) {
        super(context);
        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_maintain_score);
        RatingBar ratingBar = findViewById(R.id.ratingBar);
        EditText memoEdit = findViewById(R.id.memoEdit);
        findViewById(R.id.cancelBtn).setOnClickListener(v -> dismiss());
        findViewById(R.id.confirmBtn).setOnClickListener(v -> {
            try {
                callback.onResult(new JSONObject()
                        .put("score", (int) ratingBar.getRating())
                        .put("memo", memoEdit.getText().toString()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            dismiss();
        });
    }
}
