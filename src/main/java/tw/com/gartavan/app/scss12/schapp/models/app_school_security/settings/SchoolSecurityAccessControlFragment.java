package tw.com.gartavan.app.scss12.schapp.models.app_school_security.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import org.json.JSONObject;

import api.ApiResultListener;
import tw.com.ischool.ntpc.R;

/**
 * The pick-up settings tab ("接送設定") of SchoolSecuritySettingActivity: the pick-up hours
 * (pickup_start, pickup_end) and whether parents' arrival is announced (arrive_notice "1"/"0"),
 * shown from and written back into the settings object that the screen holds and sends.
 */
public class SchoolSecurityAccessControlFragment extends Fragment {
    private SwitchCompat arriveNoticeSwitch;
    private EditText pickupStartEditText;
    private EditText pickupEndEditText;

    public static SchoolSecurityAccessControlFragment newInstance() {
        return new SchoolSecurityAccessControlFragment();
    }

    private JSONObject settings() {
        return ((ApiResultListener) requireActivity()).getSettings();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_school_security_access_control, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        arriveNoticeSwitch = view.findViewById(R.id.arriveNoticeSwitch);
        pickupStartEditText = view.findViewById(R.id.pickupStartEditText);
        pickupEndEditText = view.findViewById(R.id.pickupEndEditText);
        JSONObject settings = settings();
        arriveNoticeSwitch.setChecked("1".equals(settings.optString("arrive_notice")));
        pickupStartEditText.setText(settings.optString("pickup_start"));
        pickupEndEditText.setText(settings.optString("pickup_end"));
    }

    /** Writes what the tab shows into the screen's settings; a tab never opened leaves them as they came. */
    public void applyAccessControlSettings() {
        if (getView() == null) {
            return;
        }
        try {
            JSONObject settings = settings();
            settings.put("arrive_notice", arriveNoticeSwitch.isChecked() ? "1" : "0");
            settings.put("pickup_start", pickupStartEditText.getText().toString());
            settings.put("pickup_end", pickupEndEditText.getText().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
