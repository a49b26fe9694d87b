package wh;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;

/** One row of a record's sign flow: order, signer, status and time; the next signer is marked. */
public final class SignFlowViewFactory {

    private SignFlowViewFactory() {
    }

    public static View createView(Context context, JSONObject entry, int index, boolean isNextSigner) {
        TextView row = new TextView(context);
        String status = entry == null ? "" : entry.optString("sign_status");
        String text = (index + 1) + ". " + (entry == null ? "" : entry.optString("sign_name"))
                + "  " + (status.isEmpty() ? (isNextSigner ? "待簽核" : "未簽核") : status)
                + "  " + (entry == null ? "" : entry.optString("sign_time"));
        row.setText(text);
        row.setPadding(16, 12, 16, 12);
        row.setTextColor(isNextSigner ? Color.RED : Color.DKGRAY);
        return row;
    }
}
