package tw.com.gartavan.app.scss12.schapp.models.app_school_security.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;

import account.AccountManager;
import adapter.AlbumAdapter;
import adapter.ItemViewHolder;
import model.UserProfile;
import tw.com.gartavan.app.scss12.schapp.models.app_school_security.SchoolSecurityBehalfPickUpApplyActivity;
import tw.com.gartavan.app.scss12.schapp.models.app_school_security.SchoolSecurityStudentPickUpRecordListActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.ischool.ntpc.R;

/**
 * The parent's page of the kindergarten security module: the account's children (the sign-in
 * answer's "students"), each opening its pick-up records, and the button that authorises someone
 * else to pick up.
 */
public class SchoolSecurityParentMainFragment extends Fragment {
    private Context context;
    private UserProfile userProfile;
    private AlbumAdapter studentAdapter;

    public static SchoolSecurityParentMainFragment newInstance() {
        return new SchoolSecurityParentMainFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_school_security_parent_main, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        userProfile = AccountManager.getInstance(context).getCurrentUser();
        RecyclerView studentList = view.findViewById(R.id.studentListRecyclerView);
        studentAdapter = new AlbumAdapter(context, R.layout.models_school_security_parent_student_item, this::bindStudent);
        studentList.setLayoutManager(new LinearLayoutManager(context));
        studentList.setAdapter(studentAdapter);
        studentAdapter.setData(userProfile.getList("students"));
        view.findViewById(R.id.behalfPickUpApplyBtn).setOnClickListener(
                v -> startActivity(new Intent(context, SchoolSecurityBehalfPickUpApplyActivity.class)));
    }

    private void bindStudent(ItemViewHolder holder, JSONObject student, int position) {
        LinearLayout layout = holder.findView(R.id.layout);
        AlleTextView classNameText = holder.findView(R.id.classNameText);
        AlleTextView studentNameText = holder.findView(R.id.studentNameText);
        // The sign-in answer's students carry the grade and the class within it (3 and 05: "305").
        String className = student.optString("clsname", student.optString("year") + student.optString("clsno"));
        classNameText.setText(className);
        studentNameText.setText(student.optString("name"));
        layout.setOnClickListener(v -> {
            // The record list reads the student as the class list's rows carry it: id, idno, classname, name.
            JSONObject studentData = new JSONObject();
            try {
                studentData.put("id", student.optInt("stdid"));
                studentData.put("idno", student.optString("idno"));
                studentData.put("classname", className);
                studentData.put("name", student.optString("name"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            Intent intent = new Intent(context, SchoolSecurityStudentPickUpRecordListActivity.class);
            intent.putExtra("studentData", studentData.toString());
            startActivity(intent);
        });
    }
}
