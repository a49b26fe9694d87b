package tw.com.gartavan.app.scss12.schapp.models.app_lovemeal;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import org.json.JSONObject;

import base.BaseActivity;
import tw.com.ischool.ntpc.R;
import util.DateUtil;

/**
 * One student's meal voucher pack, opened from LovemealMain for students, parents and card
 * holders with the "pack_uuid" extra (and "fd_stdpak_uuid" from a student pack row) after the
 * pack is stored in LovemealAccess. Shows the pack's name and period; "領取說明" opens the
 * pick-up help.
 */
public class LovemealStdDetail extends BaseActivity {

    private String packUuid;
    private String stdpakUuid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lovemeal_std_detail);
        packUuid = getIntent().getStringExtra("pack_uuid");
        stdpakUuid = getIntent().getStringExtra("fd_stdpak_uuid");

        JSONObject pack = LovemealAccess.getMealPack();
        if (pack != null) {
            ((TextView) findViewById(R.id.titleText)).setText(pack.optString("pack_name"));
            ((TextView) findViewById(R.id.dateText)).setText(DateUtil.formatDate(pack.optString("bgndate"), false, "7")
                    + " ~ " + DateUtil.formatDate(pack.optString("enddate"), false, "7"));
        }
        findViewById(R.id.tutorialBtn).setOnClickListener(v -> startActivity(new Intent(this, LovemealTutorial.class)));
    }

    @Override
    protected void setupTitleBar() {
        super.setupTitleBar();
        titleBar.setTitleText("餐食券");
    }
}
