package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import account.AccountManager;
import app.core.GlobalConfig;
import callback.ApiCallback2;
import model.UserProfile;
import request.ApiRequest2;
import tw.com.ischool.ntpc.R;

/**
 * An activity's settings page ("page": parameter, permission, award) in IpointCreateActivity:
 * the activity's name and the page's choices (grades, reviewer, awards). save() sends the activity
 * (a new one, a copy of "copy_activity_data"'s source, or the one RoleHelper holds when "function"
 * is setting).
 */
public class IpointCreateFragment extends Fragment implements ApiCallback2 {

    private EditText nameEdit;
    private TextView pageText;
    private LinearLayout pageOptions;
    /** What the pages have chosen: grades ("3,4"), reviewer {name, idno}, awd_degree, awd_prize ("1"/"0"). */
    private JSONObject chosen;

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
        pageOptions = view.findViewById(R.id.linear_page);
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

    /** The page's choices: the grades (the school's years), the reviewer (its teachers), the awards. */
    private void showPage() {
        JSONObject activity = activity();
        if (chosen == null) {
            chosen = new JSONObject();
            try {
                chosen.put("grades", activity.optString("grades")).put("awd_degree", activity.optString("awd_degree", "0"))
                        .put("awd_prize", activity.optString("awd_prize", "0"))
                        .put("reviewer", activity.optJSONObject("reviewer") == null ? new JSONObject() : activity.optJSONObject("reviewer"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        pageOptions.removeAllViews();
        UserProfile user = AccountManager.getInstance().getUserProfile();
        switch (args().getString("page", "parameter")) {
            case "permission":
                pageText.setText(String.format("審核者：%s", chosen.optJSONObject("reviewer").optString("name")));
                JSONArray teachers = user == null ? new JSONArray() : user.getList("teachers");
                for (int i = 0; i < teachers.length(); i++) {
                    JSONObject teacher = teachers.optJSONObject(i);
                    String name = teacher.optString("teaname");
                    addOption(name + " " + teacher.optString("posname"), name.equals(chosen.optJSONObject("reviewer").optString("name")),
                            on -> chosen.put("reviewer", new JSONObject().put("name", name).put("idno", teacher.optString("teaid"))));
                }
                break;
            case "award":
                pageText.setText("獎勵");
                addOption("學位成就", "1".equals(chosen.optString("awd_degree")), on -> chosen.put("awd_degree", on ? "1" : "0"));
                addOption("獎品兌換", "1".equals(chosen.optString("awd_prize")), on -> chosen.put("awd_prize", on ? "1" : "0"));
                break;
            default:
                pageText.setText("適用年級");
                for (String year : (user == null ? "" : user.getSchoolYearNo()).split(",")) {
                    if (!year.isEmpty()) {
                        addOption(year + "年級", Arrays.asList(chosen.optString("grades").split(",")).contains(year), on -> {
                            List<String> grades = new ArrayList<>(Arrays.asList(chosen.optString("grades").split(",")));
                            grades.remove(year);
                            grades.remove("");
                            if (on) {
                                grades.add(year);
                            }
                            chosen.put("grades", TextUtils.join(",", grades));
                        });
                    }
                }
                break;
        }
    }

    private interface Choice {
        void set(boolean on) throws Exception;
    }

    private void addOption(String text, boolean checked, Choice choice) {
        CheckBox box = new CheckBox(getContext());
        box.setText(text);
        box.setChecked(checked);
        box.setOnCheckedChangeListener((view, on) -> {
            try {
                choice.set(on);
            } catch (Exception e) {
                e.printStackTrace();
            }
            showPage();
        });
        pageOptions.addView(box);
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
                    .put("grades", chosen.optString("grades")).put("reviewer", chosen.optJSONObject("reviewer"))
                    .put("awd_degree", chosen.optString("awd_degree")).put("awd_prize", chosen.optString("awd_prize"));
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
