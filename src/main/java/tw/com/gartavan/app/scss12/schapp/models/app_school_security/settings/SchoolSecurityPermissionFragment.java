package tw.com.gartavan.app.scss12.schapp.models.app_school_security.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;

import adapter.AlbumAdapter;
import adapter.ItemViewHolder;
import api.ApiResultListener;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.ischool.ntpc.R;

/**
 * The permission tab ("權限設定") of SchoolSecuritySettingActivity: the settings' auth_list, one
 * row per staff member (teaid, name, posname) with manage_right and edit_right ("1"/"0"), which
 * the check boxes change in the settings object that the screen holds and sends.
 */
public class SchoolSecurityPermissionFragment extends Fragment {
    private AlbumAdapter permissionAdapter;

    public static SchoolSecurityPermissionFragment newInstance() {
        return new SchoolSecurityPermissionFragment();
    }

    private JSONArray authList() {
        JSONArray list = ((ApiResultListener) requireActivity()).getSettings().optJSONArray("auth_list");
        return list == null ? new JSONArray() : list;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_school_security_permission, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView list = view.findViewById(R.id.permissionRecyclerView);
        permissionAdapter = new AlbumAdapter(requireContext(), R.layout.models_school_security_permission_item, this::bindPerson);
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        list.setAdapter(permissionAdapter);
        permissionAdapter.setData(authList());
    }

    private void bindPerson(ItemViewHolder holder, JSONObject person, int position) {
        AlleTextView nameText = holder.findView(R.id.nameText);
        CheckBox manageCheck = holder.findView(R.id.manageCheck);
        CheckBox editCheck = holder.findView(R.id.editCheck);
        nameText.setText(String.format("%s %s", person.optString("posname"), person.optString("name")));
        // Listeners off while the row is filled, so a recycled row doesn't write into this person.
        manageCheck.setOnCheckedChangeListener(null);
        editCheck.setOnCheckedChangeListener(null);
        manageCheck.setChecked("1".equals(person.optString("manage_right")));
        editCheck.setChecked("1".equals(person.optString("edit_right")));
        manageCheck.setOnCheckedChangeListener((v, checked) -> setRight(person, "manage_right", checked));
        editCheck.setOnCheckedChangeListener((v, checked) -> setRight(person, "edit_right", checked));
    }

    private static void setRight(JSONObject person, String key, boolean checked) {
        try {
            person.put(key, checked ? "1" : "0");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The rows are the settings' own auth_list objects, changed as they are ticked: put the list back as it stands. */
    public void applyPermissionSettings() {
        if (getView() == null) {
            return;
        }
        try {
            ((ApiResultListener) requireActivity()).getSettings().put("auth_list", authList());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
