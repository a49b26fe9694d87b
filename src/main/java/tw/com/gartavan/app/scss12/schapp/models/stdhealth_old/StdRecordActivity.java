package tw.com.gartavan.app.scss12.schapp.models.stdhealth_old;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import base.BaseActivity;
import data.StudentRepository;
import model.StudentInfo;

/**
 * One student's health record, opened from the class list (StdListActivity, the earlier module)
 * with the extras "pid" (the student's health-record person id) and "showWebHealth". Each kind of
 * record opens HealthRecordActivity with the student's pid and the kind as "tabname".
 */
public class StdRecordActivity extends BaseActivity {

    private static final int[] TABS = {R.id.sshis_wh, R.id.sshis_sight, R.id.sshis_checks1, R.id.sshis_checks2,
            R.id.sshis_lab, R.id.sshis_bloodcheck, R.id.sshis_xray};
    private static final String[] TAB_NAMES = {"sshis_wh", "sshis_sight", "sshis_checks1", "sshis_checks2",
            "sshis_lab", "sshis_bloodcheck", "sshis_xray"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.old_activity_std_record);
        String pid = getIntent().getStringExtra("pid");
        StudentInfo std = StudentRepository.from(this).findByPid(pid);
        String name = std == null ? "" : std.getName();

        NavigationBar navigationBar = NavigationBar.createDefault();
        navigationBar.addLeftView(NavigationBar.createImageView(this, R.drawable.icon_chevron_left, null, null, Color.WHITE, v -> finish()));
        navigationBar.setTitleText(name);
        getSupportFragmentManager().beginTransaction().replace(R.id.modeltopLayout, navigationBar).commit();

        AlleTextView nameView = findViewById(R.id.tv_name);
        nameView.setText(std == null ? "" : String.format("%s號 %s", std.getSeatNo(), name));

        for (int i = 0; i < TABS.length; i++) {
            String tabName = TAB_NAMES[i];
            findViewById(TABS[i]).setOnClickListener(v -> startActivity(new Intent(this, HealthRecordActivity.class)
                    .putExtra("pid", pid).putExtra("tabname", tabName)));
        }
    }
}
