package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.GlobalConfig;
import callback.ApiCallback2;
import request.ApiRequest2;
import tw.com.ischool.ntpc.R;

/**
 * An activity's settings page ("page": parameter, permission, award) in IpointCreateActivity:
 * the activity's name and what the page sets. save() sends the activity (a new one, a copy of
 * "copy_activity_data"'s source, or the one RoleHelper holds when "function" is setting).
 */
public class IpointCreateFragment extends Fragment implements ApiCallback2 {

    private EditText nameEdit;
    private TextView pageText;

    public static IpointCreateFragment newInstance() {
        return new IpointCreateFragment();
    }

    private Bundle args() {
        return getArguments() == null ? new Bundle() : getArguments();
    }

    /** The activity being set: the copy's source, the one being set, or a new one. */
    private JSONObject activity() {
        try {
            String copy = args().getString("copy_activity_data");
            if (!TextUtils.isEmpty(copy)) {
                return new JSONObject(copy);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "setting".equals(args().getString("function")) ? RoleHelper.getActivityData() : new JSONObject();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ipoint_create, container, false);
        nameEdit = view.findViewById(R.id.edit_activity_name);
        pageText = view.findViewById(R.id.tv_page);
        nameEdit.setText(activity().optString("activity_name"));
        showPage();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (pageText != null) {
            showPage();
        }
    }

    private void showPage() {
        JSONObject activity = activity();
        switch (args().getString("page", "parameter")) {
            case "permission":
                pageText.setText(String.format("審核者：%s", activity.optJSONObject("reviewer") == null ? ""
                        : activity.optJSONObject("reviewer").optString("name")));
                break;
            case "award":
                pageText.setText(String.format("學位成就：%s\n獎品兌換：%s", "1".equals(activity.optString("awd_degree")) ? "開啟" : "關閉",
                        "1".equals(activity.optString("awd_prize")) ? "開啟" : "關閉"));
                break;
            default:
                pageText.setText(String.format("適用年級：%s", activity.optString("grades")));
                break;
        }
    }

    /** Sends the activity; a blank name is refused with a message. */
    public void save() {
        String name = nameEdit.getText().toString().trim();
        if (name.isEmpty()) {
            Toast.makeText(getContext(), "請輸入活動名稱", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            JSONObject activity = activity();
            JSONObject params = new JSONObject().put("method", "saveActivity").put("activity_name", name)
                    .put("awd_degree", activity.optString("awd_degree", "0")).put("awd_prize", activity.optString("awd_prize", "0"));
            if ("setting".equals(args().getString("function"))) {
                params.put("activity_uuid", activity.optString("uuid"));
            } else if (activity.has("source_uuid")) {
                params.put("source_uuid", activity.optString("source_uuid"));
            }
            GlobalConfig config = GlobalConfig.getInstance();
            new ApiRequest2(this).send("saveActivity", config.getTargetUrlBase(), "web-ipoint/service/oauth_data/ipoint/update",
                    params, config.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onApiSuccess(String apiName, String tag, JSONObject extra, JSONArray result) {
        if (isAdded()) {
            Toast.makeText(getContext(), "儲存成功", Toast.LENGTH_SHORT).show();
            requireActivity().finish();
        }
    }

    @Override
    public void onApiError(String apiName, String tag, JSONObject error) {
        if (isAdded()) {
            String message = error.optString("message", getString(R.string.unkoown_error));
            Toast.makeText(getContext(), message.substring(message.indexOf(":") + 1), Toast.LENGTH_SHORT).show();
        }
    }
}
