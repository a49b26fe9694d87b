package tw.com.gartavan.app.scss12.schapp.models.absent;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

import base.BaseActivity;
import data.ClassNameLookup;
import data.StudentRepository;
import model.StudentInfo;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.ischool.ntpc.R;
import xj.ClassInfo;

/**
 * Picks a class and its student, as the leave page opens it to add a leave slip or, with
 * "is_search", to look a student up: the account's classes; a class lists its students.
 */
public class StdLeaveSelectClsStdActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.models_absent_simple_page);
        boolean search = getIntent().getBooleanExtra("is_search", false);

        NavigationBar bar = NavigationBar.createDefault();
        bar.addLeftView(NavigationBar.createImageView(this, R.drawable.icon_chevron_left, null, null, Color.WHITE,
                v -> finish()));
        bar.setTitleText(search ? "查詢學生" : "選擇請假學生");
        getSupportFragmentManager().beginTransaction().add(R.id.modeltopLayout, bar).commit();

        ((AlleTextView) findViewById(R.id.infoText)).setText("請選擇班級");
        LinearLayout list = findViewById(R.id.listLayout);
        for (ClassInfo info : ClassNameLookup.getInstance(this).getClassList()) {
            View row = LayoutInflater.from(this).inflate(R.layout.models_absent_simple_row, list, false);
            ((AlleTextView) row.findViewById(R.id.rowText)).setText(info.getName());
            row.setOnClickListener(v -> showStudents(info));
            list.addView(row);
        }
    }

    /** The class's students by seat number, e.g. "305 三年五班" gives "12號 陳一" ... */
    private void showStudents(ClassInfo info) {
        String code = info.getCode();
        String grade = code.isEmpty() ? "" : code.substring(0, 1);
        List<StudentInfo> students = StudentRepository.getInstance(this)
                .getStudents(grade, code.length() > 1 ? code.substring(1) : "");
        StringBuilder text = new StringBuilder(info.getName());
        for (StudentInfo student : students) {
            text.append(String.format("\n%s號 %s", student.getSeatNo(), student.getName()));
        }
        ((AlleTextView) findViewById(R.id.infoText)).setText(text.toString());
    }
}
