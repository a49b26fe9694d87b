package tw.com.gartavan.app.scss12.schapp.models.absent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import callback.ApiCallback2;
import base.BaseActivity;
import callback.ApiCallback;
import app.core.AppLog;
import app.core.GlobalConfig;
import app.core.RefreshListener;
import app.core.TabSelectListener;
import model.AbsentPresenter;
import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.models.morning_absent.MorningAbsentClassActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import util.DateUtil;

public class AbsentMainActivity extends BaseActivity implements ApiCallback2, ApiCallback, RefreshListener, TabSelectListener {

    private RecyclerView recyclerView2;
    private int doneCount = 0;
    private List absentItems = new ArrayList();
    private ArrayList absentList2 = new ArrayList();
    private ArrayList classList2 = new ArrayList();
    int auditTotal = 0;
    int auditedCount = 0;
    private AbsentPresenter presenter;

    /**
     * Lists one day's lessons with their roll-call state, and opens MorningAbsentClassActivity to
     * take roll call for the tapped lesson.
     */
    class LessonAdapter extends RecyclerView.Adapter {

        private final LayoutInflater inflater;
        private final List lessons = new ArrayList();
        /**
         * Set only in the constructor. Starting a roll call on another day's data needs a new
         * adapter.
         */
        private boolean classDay = true;

        public LessonAdapter(Context context, JSONArray lsns, boolean classDay) {
            this.inflater = LayoutInflater.from(context);
            this.classDay = classDay;

            // Entries that fail getJSONObject are skipped, so lessons can be shorter than lsns.
            // Adapter positions index lessons, not the source array.
            for (int i = 0; i < lsns.length(); i++) {
                try {
                    lessons.add(lsns.getJSONObject(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public int getItemCount() {
            return lessons.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int i) {
            JSONObject data = (JSONObject) lessons.get(i);
            LessonViewHolder holder = (LessonViewHolder) viewHolder;

            String lessonName = data.optString("lesson_name");
            String stime = data.optString("stime");
            String etime = data.optString("etime");
            String lsntime = String.format("%s-%s", DateUtil.formatTime(stime), DateUtil.formatTime(etime));
            String orgTeacherName = data.optString("teaname_org");
            String tname = orgTeacherName == null || orgTeacherName.isEmpty() ? data.optString("teaname_new") : orgTeacherName;

            JSONObject setNabsDate = data.optJSONObject("set_nabsdate");
            String nabsTime = setNabsDate.optString("ldatetime");

            String orgRoom = data.optString("lcname_org");
            String lcname = orgRoom == null || orgRoom.isEmpty() ? data.optString("lcname_new") : orgRoom;

            String clsname = data.optString("classname_new");

            String lsnText = String.format("%s %s %s", lessonName, clsname, lcname);
            String absentText = String.format("曠課 %d人", data.optInt("nabsdate_cdla"));

            holder.lessonNameText.setText(lsnText);
            holder.lessonTimeText.setText(lsntime);
            holder.teacherNameText.setText(tname);

            // An empty ldatetime means no roll call has been recorded for this lesson yet. The row
            // then offers the button instead of the teacher and time status.
            if (nabsTime.equals("")) {
                holder.rollcallButton.setVisibility(View.VISIBLE);
                holder.statusLayout.setVisibility(View.GONE);
                holder.absentText.setVisibility(View.GONE);
            } else {
                holder.rollcallButton.setVisibility(View.GONE);
                holder.statusLayout.setVisibility(View.VISIBLE);
                holder.absentText.setVisibility(View.VISIBLE);
                String statusText = String.format("%s %s完成點名", setNabsDate.optString("teaname"), DateUtil.formatDateTime(nabsTime, false, "6"));
                holder.statusText.setText(statusText);
            }

            // This runs after the roll-call branch and overrides the absentText visibility set
            // there. A finished roll call with zero absences still hides the count.
            if (data.optInt("nabsdate_cdla") > 0) {
                holder.absentText.setVisibility(View.VISIBLE);
            } else {
                holder.absentText.setVisibility(View.GONE);
            }
            holder.absentText.setText(absentText);

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = inflater.inflate(R.layout.models_absent_main_lesson_item, viewGroup, false);
            return new LessonViewHolder(view);
        }

        class LessonViewHolder extends RecyclerView.ViewHolder {

            ConstraintLayout layout;
            AlleTextView lessonNameText;
            AlleTextView lessonTimeText;
            AlleTextView teacherNameText;
            AlleTextView statusText;
            AlleTextView absentText;
            LinearLayout statusLayout;
            CardView rollcallButton;

            LessonViewHolder(View itemView) {
                super(itemView);

                layout = itemView.findViewById(R.id.layout);
                lessonNameText = itemView.findViewById(R.id.lsnText);
                lessonTimeText = itemView.findViewById(R.id.lsnTimeText);
                teacherNameText = itemView.findViewById(R.id.teanameText);
                statusText = itemView.findViewById(R.id.statusText);
                absentText = itemView.findViewById(R.id.absentText);
                statusLayout = itemView.findViewById(R.id.statusLayout);
                rollcallButton = itemView.findViewById(R.id.rollcallBtn);

                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap anywhere on the row goes through the button's listener, so both
                        // paths share the same position guard, class-day check and launch.
                        rollcallButton.performClick();
                    }
                });

                rollcallButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // getAdapterPosition() is negative while the row is being removed or
                        // rebound, and indexing lessons with it would fail, so the tap is ignored.
                        if (getAdapterPosition() < 0) {
                            return;
                        }
                        JSONObject user = (JSONObject) lessons.get(getAdapterPosition());
                        try {
                            // This writes into the same JSONObject the adapter holds, and it runs
                            // before the class-day check, so even a blocked tap leaves "name" set
                            // on the list entry.
                            user.put("name", user.optString("lesson_name"));
                            // On a non-class day the dialog returns before setUserInfo and the
                            // launch, so the global user info and the next screen stay untouched.
                            if (!classDay) {
                                new AlertDialog.Builder(AbsentMainActivity.this)
                                        .setCancelable(false)
                                        .setTitle("提示")
                                        .setMessage(DateUtil.formatDate(getNowDate(AbsentMainActivity.this), "YYY-MM-dd(E)") + "非上課日")
                                        .setPositiveButton(R.string.confirm, null)
                                        .show();
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        GlobalConfig.getInstance().setUserInfo(user);

                        // The lesson number is carried to the next screen as the int extra
                        // "absorder".
                        int intelNum = Integer.parseInt(user.optString("lesson"));
                        Intent intent = new Intent(AbsentMainActivity.this, MorningAbsentClassActivity.class);
                        intent.putExtra("nowDate", getNowDate(AbsentMainActivity.this));
                        intent.putExtra("classid", user.optString("clsno"));
                        intent.putExtra("auth", getAuth(AbsentMainActivity.this));

                        // overrides the auth level with "4"
                        if (hasGroupAuth(AbsentMainActivity.this)) {
                            intent.putExtra("auth", "4");
                        }
                        intent.putExtra("rollcall_type", "2");
                        intent.putExtra("absorder", intelNum);

                        AppLog.debug(tag, "我是 MorningAbsentClassActivity(4)");
                        startActivityForResult(intent, 11022);
                    }
                });
            }
        }
    }


}
