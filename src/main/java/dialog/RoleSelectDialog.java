package dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import account.AccountManager;
import model.UserProfile;
import network.ApiRequest;
import service.CaService;

/**
 * Lists the account's platform roles (service.CaService's "getCa" roles, as EiiChangeRoleActivity
 * and CaSelector use them) to change to. The chosen role goes to the listener as its role object
 * with "loginChk": true when it is the role signed in now (its ca_index is the profile's).
 */
public class RoleSelectDialog {

    /** Gets the chosen role. */
    public interface RoleSelectListener {
        void onRoleSelected(JSONObject caData);
    }

    private final Activity activity;
    private final RoleSelectListener listener;

    public RoleSelectDialog(Activity activity, RoleSelectListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void show() {
        new CaService(activity).getCa(new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(JSONArray results, JSONObject extra) {
                JSONObject result = results.optJSONObject(0);
                JSONObject ca = result == null || result.optJSONObject("data") == null ? null
                        : result.optJSONObject("data").optJSONObject("ca");
                if (!activity.isFinishing()) {
                    show(ca == null || ca.optJSONArray("roles") == null ? new JSONArray() : ca.optJSONArray("roles"));
                }
            }

            @Override
            public void onFailure(String message) {
                Toast.makeText(activity, message.substring(message.indexOf(":") + 1), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void show(JSONArray roles) {
        UserProfile user = AccountManager.getInstance().getUserProfile();
        String current = user == null ? "" : user.getCaIndex();
        String[] names = new String[roles.length()];
        for (int i = 0; i < roles.length(); i++) {
            JSONObject role = roles.optJSONObject(i) == null ? new JSONObject() : roles.optJSONObject(i);
            names[i] = role.optString("schName") + " " + role.optString("posName")
                    + (current.equals(role.optString("ca_index")) ? "（目前身分）" : "");
        }
        new AlertDialog.Builder(activity)
                .setTitle("切換身分")
                .setItems(names, (dialog, which) -> {
                    try {
                        JSONObject caData = new JSONObject(roles.optJSONObject(which).toString());
                        caData.put("loginChk", current.equals(caData.optString("ca_index")));
                        listener.onRoleSelected(caData);
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
