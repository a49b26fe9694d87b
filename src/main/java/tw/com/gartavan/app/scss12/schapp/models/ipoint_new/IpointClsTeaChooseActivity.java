/*
 * Lists the students of one class and lets the teacher open the award screen for one of them.
 * onCreate sets the layout, registers the activity with GlobalConfig and runs initData. initData
 * reads the Intent extras, binds the views and, when a class id is present, loads that class's
 * students from StudentRepository into the nested StudentAdapter. Each row shows a photo and a
 * styled line of class, seat number, name and gender. Tapping a row's icon starts
 * IpointAwdActivity with the forwarded "data" JSON plus that student's details. The API callbacks
 * only log and close the progress dialog, and a failure also shows an error dialog.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.app.ProgressDialog;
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

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.makeramen.roundedimageview.RoundedImageView;

import java.util.List;

import photo.PhotoLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import callback.ApiCallback2;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.AppLog;
import app.core.GlobalConfig;

import account.AccountManager;
import data.ClassNameLookup;
import data.StudentRepository;

import model.StudentInfo;
import model.UserProfile;

import base.BaseActivity;

public class IpointClsTeaChooseActivity extends BaseActivity implements ApiCallback2 {

    /**
     * Log tag made from the class name after its last dot, so "a.b.IpointClsTeaChooseActivity"
     * becomes "IpointClsTeaChooseActivity".
     */
    private final String className = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private ProgressDialog progressDialog;
    private AlleTextView titleText;
    private RecyclerView recyclerView;
    private StudentAdapter studentAdapter;
    private GlobalConfig session;
    private UserProfile userProfile;
    /**
     * JSON parsed from the "data" extra and forwarded unchanged, as a string, in every row's click
     * Intent.
     */
    private JSONObject extraData;
    private String classId;


    private void finishActivity() {
        this.finish();
    }
    private void onBackClick(View v) {
        finishActivity();
    }


    /**
     * A missing or blank "data" extra gives an empty JSONObject. Malformed text is only printed,
     * which leaves extraData unchanged (null on first entry). classId is kept as given and may be
     * null.
     */
    private void readIntentData() {
        Intent it = getIntent();
        String intentData = it.getStringExtra("data");
        classId = it.getStringExtra("classid");
        try {
            if (StringUtil.isBlank(intentData)) {
                extraData = new JSONObject();
            } else {
                extraData = new JSONObject(intentData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * readIntentData must run before the class id is used, and bindViews must run before titleText
     * is set, or that call would hit a null view.
     */
    private void initData() {
        session = GlobalConfig.getInstance();
        userProfile = AccountManager.getInstance(this).getUserProfile();
        progressDialog = new ProgressDialog(this);
        readIntentData();
        bindViews();
        setupViews();
        titleText.setText("學生兌換");
        // The first character of the class id is the grade and the rest is the class name, e.g.
        // "301" gives "3" and "01". With no class id, no adapter or layout manager is attached and
        // the list stays empty.
        if (!StringUtil.isBlank(classId)) {
            String grade = classId.substring(0, 1);
            String clsName = classId.substring(1);
            List students = StudentRepository.getInstance(this).getStudents(grade, clsName);
            studentAdapter = new StudentAdapter(this, students);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setAdapter(studentAdapter);
        }
    }

    private void bindViews() {
        recyclerView = findViewById(R.id.recyclerView);
        titleText = findViewById(R.id.tv_title);
    }

    private void setupViews() {
    }

    /**
     * Shows only the part of the message after its first colon, e.g. "E12:Timeout" shows
     * "Timeout". With no colon, indexOf gives -1, so the whole message is shown. Errors while
     * building the dialog are caught and printed.
     */
    @Override
    public void onApiFailure(String apiName, String returnCode, JSONObject resObj) {
        AppLog.log(className, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + resObj);
        progressDialog.dismiss();
        try {
            String errMsg;
            if (resObj.has("message")) {
                errMsg = resObj.getString("message");
            } else {
                errMsg = getString(R.string.unkoown_error);
            }
            String integrationErr = errMsg.substring(errMsg.indexOf(":") + 1);
            new android.app.AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(integrationErr)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The back chevron finishes the activity. The title bar is added when the container is empty
     * and replaced otherwise, so repeated calls leave only one bar.
     */
    @Override
    protected void setupTitleBar() {
        NavigationBar titleBar = NavigationBar.createDefault();

        titleBar.addLeftView(NavigationBar.createImageView(
                this,
                R.drawable.icon_chevron_left,
                null,
                null,
                -1,
                v -> onBackClick(v)
        ));

        titleBar.setTitleText("選擇學生");

        FragmentManager fragMgr = getSupportFragmentManager();
        FragmentTransaction ft = fragMgr.beginTransaction();

        if (fragMgr.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, titleBar);
            ft.commit();
        } else {
            ft.replace(R.id.modeltopLayout, titleBar);
            ft.commit();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipoint_par_apply_new);
        GlobalConfig.getInstance().addActivity(this);
        initData();

    }

    /**
     * Every apiName falls to the default branch, so a success only logs and closes the dialog.
     */
    @Override
    public void onApiSuccess(String apiName, String returnCode, JSONObject extraData, JSONArray result) {
        AppLog.log(className, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + result + " extra = " + extraData);
        progressDialog.dismiss();
        switch (apiName) {
            default:
                break;

        }
    }

    /**
     * Binds a list of StudentInfo objects (cast on each row) to item_student rows. It reads
     * userProfile and extraData from the enclosing activity.
     */
    public class StudentAdapter extends RecyclerView.Adapter {
        private List students;
        private final LayoutInflater inflater;

        public StudentAdapter(Context context, List students) {
            inflater = LayoutInflater.from(context);
            this.students = students;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.item_student, parent, false);
            return new StudentViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            return students.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            StudentViewHolder vHolder = (StudentViewHolder) holder;
            StudentInfo stu = (StudentInfo) students.get(position);
            // classCode and seatCode are joined and the result is looked up through
            // ClassNameLookup. The looked-up text replaces the joined code as the shown class
            // name.
            int userId = stu.getUserId();
            String classCode = stu.getGrade();
            String seatCode = stu.getClassCode();
            String maskStudentNo = stu.getSeatNo();
            String maskName = stu.getName();
            String gender;
            // A gender of "1" gives 男 in blue. Any other value, including empty, gives 女 in pink.
            if (stu.getGender().equals("1")) {
                gender = "男";
            } else {
                gender = "女";
            }
            String genderColor = stu.getGender().equals("1") ? "#2085da" : "#f56b90";
            String className = classCode.concat(seatCode);
            className = ClassNameLookup.getInstance(IpointClsTeaChooseActivity.this).getClassName(className);
            String cls = className;
            String stuno = maskStudentNo;
            String stuname = maskName;
            String idNo = stu.getIdNo();
            // The school number from the signed-in profile is used both to load the row's photo
            // and in the click extras.
            String schno = userProfile.getSchno();
            PhotoLoader.load(vHolder.avatar, schno, userId);

            // The line reads "<class> <seat>號 <name> <gender>". The bold span covers the first
            // occurrence of the name in that text, and the colour span covers the first occurrence
            // of the gender character.
            String text = String.format("%s %s號 %s %s", className, maskStudentNo, maskName, gender);
            SpannableString span = new SpannableString(text);
            span.setSpan(new StyleSpan(Typeface.BOLD), text.indexOf(maskName), text.indexOf(maskName) + maskName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.setSpan(new ForegroundColorSpan(Color.parseColor(genderColor)), text.indexOf(gender), text.indexOf(gender) + gender.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            vHolder.nameText.setText(span);

            // The listener captures this row's values, so each row opens the award screen for its
            // own student.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent it = new Intent(IpointClsTeaChooseActivity.this, IpointAwdActivity.class);
                    it.putExtra("data", extraData.toString());
                    it.putExtra("function", "gift");
                    it.putExtra("permit_idno", idNo);

                    // The top_* extras describe the chosen student as an account with role "std".
                    // They carry the name, a "<class> <seat>號" subtitle, the school number and the
                    // user id.
                    it.putExtra("idFromChoose", true);
                    it.putExtra("top_name", stuname);
                    it.putExtra("top_sub_name", String.format("%s %s號", cls, stuno));
                    it.putExtra("top_account_role", "std");
                    it.putExtra("top_schno", schno);
                    it.putExtra("top_userid", userId);
                    startActivity(it);
                }
            };
            // Only the icon takes the click, not the whole row.
            vHolder.icon.setOnClickListener(listener);
        }

        /**
         * Looks up the row's views once per inflated item, so rebinding reuses them.
         */
        class StudentViewHolder extends RecyclerView.ViewHolder {
            RoundedImageView avatar;
            AlleTextView nameText;
            ImageView icon;
            LinearLayout container;

            StudentViewHolder(View itemView) {
                super(itemView);
                avatar = itemView.findViewById(R.id.img_pic);
                nameText = itemView.findViewById(R.id.tv_name);
                icon = itemView.findViewById(R.id.img_icon);
                container = itemView.findViewById(R.id.layout);
            }
        }
    }
}
