package tw.com.gartavan.app.scss12.schapp.models.stdhealth;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import photo.PhotoLoader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import qj.HealthUtil;
import callback.ApiCallback2;
import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.GlobalConfig;

import account.AccountManager;
import data.StudentRepository;

import xj.ClassInfo;
import model.StudentInfo;
import model.UserProfile;

import base.BaseActivity;

import app.util.ViewStyler;

import util.DateUtil;

/**
 * Displays detailed health and body-test records for a student.
 */
public class HealthRecordInfoActivity extends BaseActivity implements ApiCallback2 {

    private static final String KEY_BODY_TEST = "bodytest";
    private static final String KEY_STD_HEALTH = "stdhealth";
    private static final String KEY_SSHIS = "sshis";
    private static final String KEY_WEIGHT_HEIGHT = "wh";

    private String selectedKey;
    private String recordType;

    private StudentInfo student;
    private UserProfile userInfo;
    private GlobalConfig apiManager;
    private ProgressDialog progressDialog;
    private LayoutInflater inflater;
    private LinearLayout.LayoutParams layoutParams;

    private HealthRecordInfoActivity.HealthRecordAdapter adapter;

    private JSONArray bodyTestRecords;
    private JSONArray checkArray;

    private Timer scrollTimer;

    private RoundedImageView avatar;
    private ImageView iconView;
    private AlleTextView emptyView;
    private AlleTextView nameText;
    private AlleTextView genderView;
    private AlleTextView classText;
    private AlleTextView titleText;
    private RecyclerView recycler;

    private LinearLayout tabLayout;
    private LinearLayout contentLayout;
    private LinearLayout detailLayout;
    private LinearLayout summaryLayout;
    private LinearLayout chartLayout;
    private LinearLayout resultLayout;
    private LinearLayout listLayout;
    private LinearLayout remarkLayout;
    private LinearLayout dataLayout;
    private LinearLayout rowLayout;
    private LinearLayout headerLayout;
    private LinearLayout footerLayout;

    /**
     * Holds the selectable tab views in the order they were added; initData clicks entries by
     * index, so that order matters.
     */
    private final List itemList = new ArrayList<>();

    /**
     * Sets up helpers and views, then fills the student header and loads the section picked by
     * recordType. The views must be bound before the student lookup, because a missing student
     * triggers an alert and stops here.
     */
    private void initData() {
        apiManager = GlobalConfig.getInstance();
        userInfo = AccountManager.from(this)
                .getCurrentUser();
        progressDialog = new ProgressDialog(this);
        inflater = LayoutInflater.from(this);
        // A weight of 1 makes views given these params share the free space equally.
        layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
        );
        scrollTimer = new Timer();
        setupAdapter();
        bindViews();
        setupToolbar();
        bindSectionClicks();

        // selectedKey must already be set here, since it is the lookup key for the student.
        student = StudentRepository.from(this).findById(selectedKey);

        // With no student, the header, adapter and section content are all left unset.
        if (student == null) {
            showAlert(getString(R.string.notice), "找不到學生");
            return;
        }

        PhotoLoader.load(avatar, userInfo.getPhotoBaseUrl(), student.getPhotoPath());

        nameText.setText(student.getName());
        // The class lookup takes grade and class number together as a single argument.
        ClassInfo classInfo = HealthUtil.getClassInfo(this, student.getGrade() + student.getClassNo());
        classText.setText(String.format(
                "%s %s號",
                classInfo.getName(),
                student.getSeatNo()));
        // Only "1" selects the male colour and label; every other value, including an empty one,
        // shows as female.
        genderView.setTextColor(Color.parseColor(student.getSex().equals("1") ? "#53b0ff" : "#ea8bb0"));
        genderView.setText(student.getSex().equals("1") ? "男生" : "女生");

        adapter = new HealthRecordInfoActivity.HealthRecordAdapter(this, new ArrayList<>());
        recycler.setLayoutManager(new LinearLayoutManager(this));
        recycler.setAdapter(adapter);

        switch (recordType) {
            case KEY_STD_HEALTH:
                titleText.setText("健康照護");
                loadRecords("stdhealth");
                break;
            case KEY_WEIGHT_HEIGHT:
                iconView.setImageResource(R.drawable.icon_health_height);
                titleText.setText("健康量測");
                addRecordItem("視力檢查");
                addRecordItem("身高體重");
                ((View) itemList.get(1)).callOnClick();
                break;
            case KEY_BODY_TEST:
                iconView.setImageResource(R.drawable.icon_bodytest);
                titleText.setText("體適能");
                // loadRecords reads checkArray, so the body-test records have to be assigned to it
                // before the call.
                checkArray = bodyTestRecords;
                loadRecords("bodytest");
                break;
            case KEY_SSHIS:
                iconView.setImageResource(R.drawable.icon_health_check2);
                titleText.setText("身體診察");
                recycler.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
                // A missing "sshis_data" or "check" falls back to an empty object. gradeid then
                // reads 0 and date1 reads empty, so the date label is used.
                for (int i = 0; i < checkArray.length(); i++) {
                    JSONObject jo = checkArray.optJSONObject(i);
                    JSONObject sshisData = jo.has("sshis_data") ?
                            jo.optJSONObject("sshis_data") : new JSONObject();
                    JSONObject check = sshisData.has("check") ?
                            sshisData.optJSONObject("check") : new JSONObject();
                    int gradeID = check.optInt("gradeid");
                    String date1 = check.optString("date1");
                    // Only grades 1, 4, 7 and 10 get a grade label; any other grade is labelled
                    // with its check date.
                    switch (gradeID) {
                        case 1:
                            addRecordItem("一年級");
                            break;
                        case 4:
                            addRecordItem("四年級");
                            break;
                        case 7:
                            addRecordItem("七年級");
                            break;
                        case 10:
                            addRecordItem("十年級");
                            break;
                        default:
                            addRecordItem(DateUtil.format(date1, "YYY/MM/dd"));
                            break;
                    }
                }
                ((View) itemList.get(0)).callOnClick();
                break;
        }
    }

    // Accessors used by the nested classes
    static LinearLayout contentLayoutOf(HealthRecordInfoActivity activity) {
        return activity.contentLayout;
    }

    /**
     * Builds the adapter list from checkArray, tagging each record with its position as "header".
     * A record that throws is skipped and the rest still load.
     */
    private void loadRecords(String type) {
        List list = new ArrayList<>();
        for (int i = 0; i < checkArray.length(); i++) {
            try {
                JSONObject jo = checkArray.optJSONObject(i);
                int id = jo.optInt("id");
                String parReadTime = jo.optString("par_readtime");
                String dirReadTime = jo.optString("dir_readtime");
                String prnReadTime = jo.optString("prn_readtime");
                String tlReadTime = jo.optString("tl_readtime");

                // Only the health-care section marks records as read. The else-if chain sends at
                // most one update per record: the first role that matches and has an empty read
                // time. For example, a parent whose par_readtime is blank sends "parent_read" and
                // nothing else.
                if (type.equals(KEY_STD_HEALTH)) {
                    if (userInfo.getUserType().equals("par") && StringUtil.isBlank(parReadTime)) {
                        updateHealthAccount(id, "parent_read");
                    }
                    else if (HealthUtil.directorRole.equals(userInfo.getJobTitle()) && StringUtil.isBlank(dirReadTime)) {
                        updateHealthAccount(id, "director");
                    }
                    else if (userInfo.getJobTitle().equals("校長") && StringUtil.isBlank(prnReadTime)) {
                        updateHealthAccount(id, "principle");
                    }
                    else if (HealthUtil.teamLeaderRole.equals(userInfo.getJobTitle()) && StringUtil.isBlank(tlReadTime)) {
                        updateHealthAccount(id, "teamleader");
                    }
                }

                jo.put("header", i);
                list.add(jo);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        // With no records the adapter keeps its current data and emptyView keeps its current
        // visibility.
        if (list.size() > 0) {
            emptyView.setVisibility(View.GONE);
            adapter.setData(list, type);
        }
    }

    static LinearLayout footerLayoutOf(HealthRecordInfoActivity activity) {
        return activity.footerLayout;
    }

    private void onBackClick(View view) {
        goBack();
    }

    static LinearLayout summaryLayoutOf(HealthRecordInfoActivity activity) {
        return activity.summaryLayout;
    }

    private void showMessageDialog(String title, String message) {
        View view = LayoutInflater.from(this).inflate(R.layout.activity_std_record_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Cancelable, so back or an outside tap also closes the dialog, just as the enter button
        // does.
        builder.setCancelable(true);
        builder.setView(view);

        final LinearLayout layout = view.findViewById(R.id.layout);
        TextView titleView = view.findViewById(com.youth.banner.R.id.title);
        TextView messageView = view.findViewById(R.id.context);
        TextView enterButton = view.findViewById(R.id.enterBtn);

        ViewStyler.from(this)
                .backgroundColor("#ffffff")
                .cornerRadius(60.0F)
                .apply(layout);

        final AlertDialog dialog = builder.create();

        titleView.setText(title);
        messageView.setText(message);
        enterButton.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    static LinearLayout resultLayoutOf(HealthRecordInfoActivity activity) {
        return activity.resultLayout;
    }

    /**
     * Shows care advice for "tooth", "sight" or "wh". With any other type, remindInfo stays null
     * and the dialog shows only its frame and close button.
     */
    private void showHealthRemindDialog(String type, boolean isNormal, boolean isFat) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_health_remind, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(view);

        TextView titleView = view.findViewById(R.id.tv_dialog_title);
        ImageView closeButton = view.findViewById(R.id.img_close);
        TextView resultTitle = view.findViewById(R.id.tv_title);
        TextView resultContext = view.findViewById(R.id.tv_subtitle);
        LinearLayout childLayout = view.findViewById(R.id.linear_cnt);

        AlertDialog dialog = builder.create();

        JSONObject remindInfo = null;
        switch (type) {
            case "tooth" -> {
                titleView.setText("口腔保健建議");
                remindInfo = HealthUtil.getToothAdvice(this, isNormal);
            }
            case "sight" -> {
                titleView.setText("視力保健建議");
                remindInfo = HealthUtil.getSightAdvice(this, isNormal);
            }
            case "wh" -> {
                titleView.setText("健康體位建議");
                // isNormal wins over isFat. When both are false, the "thin" advice is shown.
                if (isNormal) remindInfo = HealthUtil.getBodyAdvice(this, "normal");
                else if (isFat) remindInfo = HealthUtil.getBodyAdvice(this, "fat");
                else remindInfo = HealthUtil.getBodyAdvice(this, "thin");
            }
        }

        if (remindInfo != null) {
            String title = remindInfo.optString("title");
            String context = remindInfo.optString("subtitle");
            JSONArray contextList = remindInfo.optJSONArray("list");
            // A missing "list" becomes an empty array, so no items are added.
            if (contextList == null) contextList = new JSONArray();

            resultTitle.setText(title);

            // An empty subtitle hides its view rather than leaving a blank line.
            if (context.isEmpty()) {
                resultContext.setVisibility(View.GONE);
            } else {
                resultContext.setVisibility(View.VISIBLE);
                resultContext.setText(context);
            }

            for (int i = 0; i < contextList.length(); i++) {
                View item = LayoutInflater.from(this).inflate(R.layout.item_health_remind, null);
                LinearLayout layout1 = item.findViewById(R.id.linear_type1);
                TextView index1 = item.findViewById(R.id.tv_index1);
                TextView cnt1 = item.findViewById(R.id.tv_cnt1);
                LinearLayout layout2 = item.findViewById(R.id.linear_type2);
                TextView index2 = item.findViewById(R.id.tv_index2);
                TextView cnt2 = item.findViewById(R.id.tv_cnt2);

                // index1 is styled on every item, even when that item ends up showing the second
                // layout.
                ViewStyler.from(this)
                        .style(1)
                        .backgroundColor("#18afbc")
                        .apply(index1);

                JSONObject jo = contextList.optJSONObject(i);
                int index = jo.optInt("index");
                String cnt = jo.optString("cnt");
                // This flag chooses between the two item layouts. An absent key reads as false,
                // which gives the first layout.
                boolean isSpecial = jo.optBoolean("85210");
                if (isSpecial) {
                    layout1.setVisibility(View.GONE);
                    layout2.setVisibility(View.VISIBLE);
                    index2.setText(String.valueOf(index));
                    cnt2.setText(cnt);
                } else {
                    layout1.setVisibility(View.VISIBLE);
                    layout2.setVisibility(View.GONE);
                    index1.setText(String.valueOf(index));
                    cnt1.setText(cnt);
                }

                childLayout.addView(item);
            }
        }

        closeButton.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    static LinearLayout tabLayoutOf(HealthRecordInfoActivity activity) {
        return activity.tabLayout;
    }

}
