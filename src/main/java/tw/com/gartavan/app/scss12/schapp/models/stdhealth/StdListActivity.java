/*
 * Lists the students of one class and opens a health record screen for the student that is tapped.
 * onCreate sets the layout and calls initContent, which installs the navigation bar fragment,
 * attaches an empty StudentAdapter to the RecyclerView and fills it from StudentRepository when
 * AccountManager holds an AbsentPresenter. The presenter's class code is split into its first
 * character and the rest to query the repository. The adapter reads the activity's account to load
 * photos and its launch intent to choose between the older and the current record activity.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdhealth;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;

import java.util.List;

import photo.PhotoLoader;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.GlobalConfig;

import data.StudentRepository;
import account.AccountManager;

import model.StudentInfo;
import model.AbsentPresenter;
import model.UserProfile;

import health.HealthUtil;

import base.BaseActivity;

public class StdListActivity extends BaseActivity {

    private GlobalConfig appSession;
    private UserProfile account;

    private RecyclerView recyclerView;
    private StudentAdapter adapter;


    /**
     * Standard Android entry point.
     *
     * @param savedInstanceState previous saved state, or null if the activity is new
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_std_list);
        GlobalConfig.getInstance().addActivity(this);
        initContent();
    }

    /**
     * Initialize the activity content once the layout is inflated.
     */
    private void initContent() {
        appSession = GlobalConfig.getInstance();
        // account has to be set before the adapter binds rows, because onBindViewHolder reads its
        // school code for each photo.
        account = AccountManager.from(this).getCurrentAccount();
        recyclerView = findViewById(R.id.recyclerView);

        initToolbar();
        // The adapter is attached before any data arrives. When there is no AbsentPresenter, the
        // list stays empty because getItemCount returns 0 for null items.
        adapter = new StdListActivity.StudentAdapter(this);  // 先初始化一次
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        AbsentPresenter absentPresenter = AccountManager.getInstance().getAbsentPresenter();
        if (absentPresenter != null) {
            StudentRepository studentRepository = StudentRepository.from(this);
            // For example, a class code "301" is queried as "3" and "01".
            List<StudentInfo> studentList = studentRepository.getStudents(absentPresenter.getClassCode().substring(0, 1), absentPresenter.getClassCode().substring(1));
            adapter.setItems(studentList);
        }
    }

    /** Handle back-press style navigation for the top-left back icon. */
    private void onBackClicked(View view) {
        goBack();
    }

    private void initToolbar() {
        NavigationBar navigationBar = NavigationBar.createDefault();

        View.OnClickListener btnOnClick = this::onBackClicked;

        ImageView btn_leftNav = NavigationBar.createImageView(this, R.drawable.icon_chevron_left, null, null, Color.WHITE, btnOnClick);
        navigationBar.addLeftView(btn_leftNav);

        navigationBar.setTitleText(HealthUtil.getInstance().getTitle(this, true));
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Adds the navigation bar on first creation, or replaces a fragment the manager already
        // holds in the container.
        Fragment modelTopFragment = fragmentManager.findFragmentById(R.id.modeltopLayout);
        if (modelTopFragment == null) {
            transaction.add(R.id.modeltopLayout, navigationBar);
            transaction.commit();
        } else {
            transaction.replace(R.id.modeltopLayout, navigationBar);
            transaction.commit();
        }
    }

    public class StudentAdapter extends RecyclerView.Adapter {
        private List<StudentInfo> items;
        private final LayoutInflater inflater;

        public StudentAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * Replaces the list reference and redraws every row through a full data-set change.
         */
        public void setItems(List<StudentInfo> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return (items == null) ? 0 : items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            StudentViewHolder viewHolder = (StudentViewHolder) holder;
            StudentInfo std = items.get(position);
            Integer studentId = std.getStudentId();
            String studentNumber = std.getSeatNo();
            String name = std.getName();
            String pid = std.getPid();
            // A sex value of "1" gives the first label in blue, and any other value gives the
            // second label in pink.
            String gender = (std.getSex().equals("1")) ? "男" : "女";
            String genderColor = (std.getSex().equals("1")) ? "#2085da" : "#f56b90";

            PhotoLoader.loadStudentPhoto(viewHolder.pictureView, account.getSchoolCode(), studentId);
            // Name setting
            String studentNumberText = String.format("%s號 %s %s", studentNumber, name, gender);
            SpannableString spannableString = new SpannableString(studentNumberText);
            spannableString.setSpan(new StyleSpan(Typeface.BOLD), studentNumberText.indexOf(name), studentNumberText.indexOf(name) + name.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            // The gender is found with lastIndexOf because it is the final token, so a matching
            // character earlier in the name is not coloured.
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor(genderColor)), studentNumberText.lastIndexOf(gender), studentNumberText.lastIndexOf(gender) + gender.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            viewHolder.nameView.setText(spannableString);

            viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The record screen receives the student's pid and a false "showWebHealth"
                    // flag.
                    Intent intent = new Intent();
                    intent.putExtra("pid", pid);
                    intent.putExtra("showWebHealth", false);
                    // The target depends on this activity's own "is_old" extra. When the extra is
                    // absent, it defaults to the current StdRecordActivity.
                    if (getIntent().getBooleanExtra("is_old", false)) {
                        intent.setClass(StdListActivity.this, tw.com.gartavan.app.scss12.schapp.models.stdhealth_old.StdRecordActivity.class);
                    } else {
                        intent.setClass(StdListActivity.this, StdRecordActivity.class);
                    }
                    startActivity(intent);
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflating against the parent without attaching applies the row's layout attributes
            // while leaving RecyclerView to add the view itself.
            View itemView = inflater.inflate(R.layout.item_student, parent, false);
            return new StdListActivity.StudentAdapter.StudentViewHolder(itemView);
        }

        /**
         * Caches the row's container, photo and name views so that binding does not repeat the
         * lookups.
         */
        class StudentViewHolder extends RecyclerView.ViewHolder {
            LinearLayout itemLayout;
            RoundedImageView pictureView;
            AlleTextView nameView;

            StudentViewHolder(View itemView) {
                super(itemView);
                itemLayout = itemView.findViewById(R.id.layout);
                pictureView = itemView.findViewById(R.id.img_pic);
                nameView = itemView.findViewById(R.id.tv_name);
            }
        }
    }

    /**
     * Return to the previous screen.
     */
    public void goBack() {
        finish();
    }
}
