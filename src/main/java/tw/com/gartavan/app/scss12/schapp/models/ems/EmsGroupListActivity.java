package tw.com.gartavan.app.scss12.schapp.models.ems;

import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.GlobalConfig;
import base.BaseActivity;
import callback.ApiCallback;
import rk.EmsRequest;
import tw.com.ischool.ntpc.R;

/**
 * One air conditioning group ("uuid", "name" from the group list): its control button opens
 * EmsGroupSheetDialog, whose send card hands the command to sendControl, which sends it for the
 * group.
 */
public class EmsGroupListActivity extends BaseActivity implements ApiCallback {

    private String groupUuid = "";
    private String groupName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getStringExtra("uuid") != null) groupUuid = getIntent().getStringExtra("uuid");
        if (getIntent().getStringExtra("name") != null) groupName = getIntent().getStringExtra("name");
        setContentView(R.layout.models_ems_page);
        Button control = new Button(this);
        control.setText(R.string.ems_group_control);
        control.setOnClickListener(view -> {
            EmsGroupSheetDialog sheet = EmsGroupSheetDialog.getInstance();
            Bundle args = new Bundle();
            args.putString("title", groupName);
            sheet.setArguments(args);
            sheet.show(getSupportFragmentManager(), "EmsGroupSheetDialog");
        });
        ((LinearLayout) findViewById(R.id.ems_list)).addView(control);
    }

    @Override
    protected void setupTitleBar() {
        super.setupTitleBar();
        titleBar.setTitleText(groupName);
    }

    /** Sends the sheet's command (mode, temperature_set, power_state, fan_speed) for this group. */
    public void sendControl(JSONObject command) throws JSONException {
        command.put("group_uuid", groupUuid);
        new EmsRequest(this).sendGroupControl(GlobalConfig.getInstance().getTargetUrlBase(), command,
                GlobalConfig.getInstance().getAccessToken());
    }

    @Override
    public void onApiSuccess(JSONArray result, String apiName, JSONObject extra) {
        Toast.makeText(this, R.string.ems_control_sent, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onApiError(JSONObject error, String apiName) {
        String message = error == null ? "" : error.optString("message");
        Toast.makeText(this, message.substring(message.indexOf(":") + 1), Toast.LENGTH_SHORT).show();
    }
}
