package tw.com.gartavan.app.scss12.schapp.models.absent;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

import base.BaseActivity;
import data.ClassNameLookup;
import leave.ColorUtil;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.ischool.ntpc.R;
import util.DateUtil;

/**
 * The way into another class's lesson roll call, as the roll call list's "其他班級點名" button
 * opens it with the day ("selectDate"): the school's grades; a grade opens
 * AbsentAnotherClassRollCallListActivity on that day and grade.
 */
public class AbsentAnotherClassRollCallSelectActivity extends BaseActivity {

    private String selectedDate = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.models_absent_simple_page);
        selectedDate = getIntent().hasExtra("selectDate") ? getIntent().getStringExtra("selectDate") : "";

        NavigationBar bar = NavigationBar.createDefault();
        bar.addLeftView(NavigationBar.createImageView(this, R.drawable.icon_chevron_left, null, null, Color.WHITE,
                v -> finish()));
        bar.setTitleText("其他班級點名");
        getSupportFragmentManager().beginTransaction().add(R.id.modeltopLayout, bar).commit();

        ((AlleTextView) findViewById(R.id.infoText)).setText(
                String.format("%s 請選擇年級", DateUtil.format(selectedDate, "yyyy/MM/dd(E)")));
        LinearLayout list = findViewById(R.id.listLayout);
        // The positions count only the grades with a name, as the list screen's grade picker does.
        List<String> grades = ClassNameLookup.getInstance(this).getGradeCodes();
        int position = 0;
        for (String grade : grades) {
            String name = ColorUtil.toGradeName(grade);
            if (name.isEmpty()) continue;
            View row = LayoutInflater.from(this).inflate(R.layout.models_absent_simple_row, list, false);
            ((AlleTextView) row.findViewById(R.id.rowText)).setText(name);
            final int gradePosition = position++;
            row.setOnClickListener(v -> openList(gradePosition));
            list.addView(row);
        }
    }

    private void openList(int gradePosition) {
        Intent intent = new Intent(this, AbsentAnotherClassRollCallListActivity.class);
        intent.putExtra("selectDate", selectedDate);
        intent.putExtra("gradeSelectPosition", gradePosition);
        startActivity(intent);
    }
}
