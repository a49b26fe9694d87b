package ca;

import android.app.Activity;
import android.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Chooses the certificate (role) to sign in with from service.CaService's "getCa" answer
 * (results[0].data.ca.roles, each a role object with "ca_index", "role", "schName", "posName" ...).
 * For a role change the role whose ca_index the user already chose is taken straight away;
 * otherwise a list dialog lets the user pick one.
 */
public class CaSelector {

    /** Gets the chosen role object. */
    public interface SelectCallback {
        void onSelected(JSONObject selectedCa);
    }

    private final Activity activity;
    private AlertDialog dialog;

    public CaSelector(Activity activity) {
        this.activity = activity;
    }

    public void show(JSONArray results, boolean isChangingRole, String caIndex, SelectCallback callback) {
        JSONObject result = results.optJSONObject(0);
        JSONObject ca = result == null || result.optJSONObject("data") == null ? null
                : result.optJSONObject("data").optJSONObject("ca");
        JSONArray roles = ca == null || ca.optJSONArray("roles") == null ? new JSONArray() : ca.optJSONArray("roles");

        if (isChangingRole) {
            for (int i = 0; i < roles.length(); i++) {
                JSONObject role = roles.optJSONObject(i);
                if (role != null && role.optString("ca_index", String.valueOf(i)).equals(caIndex)) {
                    callback.onSelected(role);
                    return;
                }
            }
        }

        String[] names = new String[roles.length()];
        for (int i = 0; i < roles.length(); i++) {
            JSONObject role = roles.optJSONObject(i);
            names[i] = role == null ? "" : role.optString("schName") + " " + role.optString("posName");
        }
        dialog = new AlertDialog.Builder(activity)
                .setTitle("請選擇身分")
                .setCancelable(false)
                .setItems(names, (d, which) -> callback.onSelected(roles.optJSONObject(which)))
                .create();
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
