package tw.com.gartavan.app.scss12.schapp.models.app_lovemeal;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import org.json.JSONObject;

import base.BaseActivity;
import tw.com.ischool.ntpc.R;
import util.DateUtil;

/**
 * A meal voucher pack's statistics for school and bureau roles, opened from LovemealMain with the
 * "pack_uuid" extra after the pack is stored in LovemealAccess. Shows the pack's name and period;
 * "待關心名單" opens the pack's care list.
 */
public class LovemealStatList extends BaseActivity {

    private String packUuid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lovemeal_stat_list);
        packUuid = getIntent().getStringExtra("pack_uuid");

        JSONObject pack = LovemealAccess.getMealPack();
        if (pack != null) {
            ((TextView) findViewById(R.id.titleText)).setText(pack.optString("pack_name"));
            ((TextView) findViewById(R.id.dateText)).setText(DateUtil.formatDate(pack.optString("bgndate"), false, "7")
                    + " ~ " + DateUtil.formatDate(pack.optString("enddate"), false, "7"));
        }
        findViewById(R.id.careListBtn).setOnClickListener(v -> {
            Intent intent = new Intent(this, LovemealCareList.class);
            intent.putExtra("pack_uuid", packUuid);
            startActivity(intent);
        });
    }

    @Override
    protected void setupTitleBar() {
        super.setupTitleBar();
        titleBar.setTitleText("餐食券-統計列表");
    }
}
