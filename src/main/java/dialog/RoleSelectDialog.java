package dialog;

import android.app.Activity;
import android.app.AlertDialog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

import account.AccountManager;
import data.RoleRepository;
import model.RoleInfo;
import model.UserProfile;

/**
 * Lists the account's roles (RoleRepository) to change to. The chosen role goes to the listener
 * as its role object (see RoleInfo) with "loginChk": true when it is the role signed in now.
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
        UserProfile user = AccountManager.getInstance().getUserProfile();
        String current = user == null ? "" : user.getCaIndex();
        List<RoleInfo> roles = RoleRepository.getInstance(activity).getRoles();
        String[] names = new String[roles.size()];
        for (int i = 0; i < roles.size(); i++) {
            RoleInfo role = roles.get(i);
            names[i] = role.getSchName() + " " + role.getPosName()
                    + (current.equals(role.getCaIndex()) ? "（目前身分）" : "");
        }
        new AlertDialog.Builder(activity)
                .setTitle("切換身分")
                .setItems(names, (dialog, which) -> {
                    RoleInfo role = roles.get(which);
                    try {
                        JSONObject caData = new JSONObject(role.getJson().toString());
                        caData.put("loginChk", current.equals(role.getCaIndex()));
                        listener.onRoleSelected(caData);
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
