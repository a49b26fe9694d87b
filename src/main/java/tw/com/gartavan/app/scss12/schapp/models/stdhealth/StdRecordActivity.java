package tw.com.gartavan.app.scss12.schapp.models.stdhealth;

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
 * One student's health record, opened from the class list (StdListActivity) with the extras
 * "pid" (the student's health-record person id) and "showWebHealth". 健康紀錄 opens the student's
 * health record (HealthRecordActivity) with the pid.
 */
public class StdRecordActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_std_record);
        StudentInfo std = StudentRepository.from(this).findByPid(getIntent().getStringExtra("pid"));
        String name = std == null ? "" : std.getName();

        NavigationBar navigationBar = NavigationBar.createDefault();
        navigationBar.addLeftView(NavigationBar.createImageView(this, R.drawable.icon_chevron_left, null, null, Color.WHITE, v -> finish()));
        navigationBar.setTitleText(name);
        getSupportFragmentManager().beginTransaction().replace(R.id.modeltopLayout, navigationBar).commit();

        AlleTextView nameView = findViewById(R.id.tv_name);
        nameView.setText(std == null ? "" : String.format("%s號 %s", std.getSeatNo(), name));
        findViewById(R.id.tv_health_record).setOnClickListener(v -> startActivity(
                new Intent(this, HealthRecordActivity.class).putExtra("pid", getIntent().getStringExtra("pid"))));
    }
}
