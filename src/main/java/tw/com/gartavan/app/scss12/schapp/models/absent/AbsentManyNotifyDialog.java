package tw.com.gartavan.app.scss12.schapp.models.absent;

import android.app.AlertDialog;
import android.content.Context;

import org.json.JSONObject;

import java.util.List;

import app.core.GlobalConfig;
import tw.com.ischool.ntpc.R;

/**
 * Asks before a parent of an absent student gets the leave notice: the parent is the row of the
 * roll call screen's parent list with this clskey and parent type (parlibno); confirming sends the
 * notice for that row's student (stdid) to that parent.
 */
public class AbsentManyNotifyDialog {

    public AbsentManyNotifyDialog(Context context, int clskey, String parlibno) {
        if (!(context instanceof AbsentMainActivity)) {
            return;
        }
        AbsentMainActivity activity = (AbsentMainActivity) context;
        JSONObject parent = null;
        List rows = AbsentMainActivity.getParentList(activity);
        for (Object row : rows) {
            JSONObject item = (JSONObject) row;
            if (item.optInt("clskey") == clskey && item.optString("parlibno").equals(parlibno)) {
                parent = item;
                break;
            }
        }
        if (parent == null) {
            return;
        }
        final JSONObject target = parent;
        String relation = GlobalConfig.getInstance().getRelationName(parlibno);
        new AlertDialog.Builder(context)
                .setTitle(R.string.notice)
                .setMessage(String.format("確定要發送請假通知給%s %s？", relation, parent.optString("name")))
                .setPositiveButton(R.string.confirm, (dialog, which) -> activity.sendLeaveNotice(target, target))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
