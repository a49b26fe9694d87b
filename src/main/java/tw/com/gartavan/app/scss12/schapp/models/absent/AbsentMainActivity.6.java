package tw.com.gartavan.app.scss12.schapp.models.absent;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.DateUtil;
import photo.PhotoLoader;
import callback.ApiCallback2;
import rg.ColorUtil;
import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import callback.ApiCallback;
import core.AppSettings;
import app.core.RefreshListener;
import app.core.TabSelectListener;
import data.StudentRepository;
import model.AbsentPresenter;
import base.BaseActivity;
import app.util.ViewStyler;

/**
 * Screen for absences. The nested adapters never keep their own copies of rows; they read the
 * activity's lists through static accessors on every count and bind.
 */
public class AbsentMainActivity extends BaseActivity implements ApiCallback2, ApiCallback, RefreshListener, TabSelectListener {
    private LinearLayout lsnLayout;
    private AlleTextView infoText;
    private AbsentPresenter presenter;
    private String userId;
    private RecyclerView recyclerView2;
    private ClassRollCallAdapter2 adapter;
    private int absentCount = 0;
    private List absentItems = new ArrayList<>();

    /**
     * Main list adapter with three row layouts chosen by view type.
     */
    class MainItemAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // View type 1 is the morning summary and 2 is the roll-call header. Every other value,
            // including 0 and negatives, falls through to a lesson row.
            if (viewType == 1) {
                View view = inflater.inflate(tw.com.ischool.ntpc.R.layout.models_absent_main_morning_item, parent, false);
                return new MorningHolder(view);
            } else if (viewType == 2) {
                View view = inflater.inflate(tw.com.ischool.ntpc.R.layout.models_absent_main_rollcall_item, parent, false);
                return new RollCallHolder(view);
            } else {
                View view = inflater.inflate(tw.com.ischool.ntpc.R.layout.models_absent_main_lsn_item, parent, false);
                return new LessonHolder(view);
            }
        }

        class MorningHolder extends RecyclerView.ViewHolder {
            ConstraintLayout layout;
            RelativeLayout arriveLayout;
            AlleTextView signText;
            AlleTextView lateText;
            AlleTextView unsignText;
            AlleTextView leaveText;
            AlleTextView inschText;
            AlleTextView absText;
            RelativeLayout leaveLayout;
            AlleTextView leaveSignText;
            AlleTextView leaveUnsignText;
            AlleTextView punchRateText;

            MorningHolder(@NonNull View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                arriveLayout = itemView.findViewById(R.id.arriveLayout);
                signText = itemView.findViewById(R.id.signText);
                lateText = itemView.findViewById(R.id.lateText);
                unsignText = itemView.findViewById(R.id.unsignText);
                leaveText = itemView.findViewById(R.id.leaveText);
                inschText = itemView.findViewById(R.id.inschText);
                absText = itemView.findViewById(R.id.absText);
                leaveLayout = itemView.findViewById(R.id.leaveLayout);
                leaveSignText = itemView.findViewById(R.id.leaveSignText);
                leaveUnsignText = itemView.findViewById(R.id.leaveUnsignText);
                punchRateText = itemView.findViewById(R.id.punchRateText);
            }
        }

        class RollCallHolder extends RecyclerView.ViewHolder {
            AlleTextView subRollCallTitleText;
            LinearLayout anotherClassRollCallBtn;

            RollCallHolder(@NonNull View itemView) {
                super(itemView);
                subRollCallTitleText = itemView.findViewById(tw.com.ischool.ntpc.R.id.subRollCallTitleText);
                anotherClassRollCallBtn = itemView.findViewById(tw.com.ischool.ntpc.R.id.anotherClassRollCallBtn);
            }
        }

        class LessonHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            View colorBar;
            AlleTextView lsnText;
            AlleTextView lsnTimeText;
            AlleTextView lsnTime2Text;
            AlleTextView doneText;
            AlleTextView yetDivider;
            AlleTextView yetText;
            LinearLayout statLayout;
            ImageView icon;
            AlleTextView teanameText;
            AlleTextView statusText;
            LinearLayout statusLayout;
            CardView rollcallBtn;
            CardView spanBtn;
            AlleTextView spanText;
            AlleTextView divider;
            AbsentLsnDetailAdapter detailAdapter;
            RecyclerView recyclerView;
            LinearLayout lsnInfoLayout;
            LinearLayout rollcallLayout;
            ImageView spanIcon;
            RelativeLayout spanLayout;
            AlleTextView absentText;
            AlleTextView border;
            AlleTextView newStatusText;
            CardView confirmBtn;
            CardView editBtn;

            LessonHolder(@NonNull View itemView) {
                super(itemView);

                layout = itemView.findViewById(tw.com.ischool.ntpc.R.id.layout);
                colorBar = itemView.findViewById(R.id.colorbar);
                lsnText = itemView.findViewById(R.id.lsnText);
                lsnTimeText = itemView.findViewById(R.id.lsnTimeText);
                lsnTime2Text = itemView.findViewById(R.id.lsnTime2Text);
                doneText = itemView.findViewById(R.id.doneText);
                yetDivider = itemView.findViewById(R.id.yetDivider);
                yetText = itemView.findViewById(R.id.yetText);
                statLayout = itemView.findViewById(R.id.statLayout);
                icon = itemView.findViewById(com.youth.banner.R.id.icon);
                teanameText = itemView.findViewById(R.id.teanameText);
                statusText = itemView.findViewById(R.id.statusText);
                statusLayout = itemView.findViewById(R.id.statusLayout);
                rollcallBtn = itemView.findViewById(R.id.rollcallBtn);
                spanBtn = itemView.findViewById(R.id.spanBtn);
                spanText = itemView.findViewById(R.id.spanText);
                divider = itemView.findViewById(R.id.divider);
                recyclerView = itemView.findViewById(R.id.recyclerView);
                // The nested list gets its layout manager once per holder, so binds that reuse
                // this holder don't set it again.
                recyclerView.setLayoutManager(new LinearLayoutManager(AbsentMainActivity.this, RecyclerView.VERTICAL, false));
                lsnInfoLayout = itemView.findViewById(tw.com.ischool.ntpc.R.id.lsnInfoLayout);
                rollcallLayout = itemView.findViewById(R.id.rollcallLayout);
                spanIcon = itemView.findViewById(R.id.spanIcon);
                spanLayout = itemView.findViewById(R.id.spanLayout);
                absentText = itemView.findViewById(R.id.absentText);
                border = itemView.findViewById(R.id.border);
                newStatusText = itemView.findViewById(R.id.newStatusText);
                confirmBtn = itemView.findViewById(R.id.confirmBtn);
                editBtn = itemView.findViewById(R.id.editBtn);

                // Toggles the expanded state of this lesson row
                spanBtn.setOnClickListener(view -> {
                    // The position is negative (NO_POSITION) while the row is being removed or a
                    // layout is pending. Indexing the list with it would throw, so the tap is
                    // ignored.
                    if (getAdapterPosition() < 0) return;
                    try {
                        // The display item is changed in place, so the flag survives rebinds and
                        // recycling until the list is rebuilt. optBoolean returns false for a
                        // missing key, so the first tap always expands the row.
                        JSONObject object = (JSONObject) AbsentMainActivity.getDisplayItems(AbsentMainActivity.this).get(getAdapterPosition());
                        object.put("is_span", !object.optBoolean("is_span"));
                        // Only this row is rebound, which keeps the other rows' scroll and
                        // animation state.
                        LessonHolder.this.getMainAdapter().notifyItemChanged(getAdapterPosition());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                });
            }

            /**
             * Exposes the enclosing adapter so the click lambda can notify it without a stored
             * reference.
             */
            final MainItemAdapter getMainAdapter() {
                return MainItemAdapter.this;
            }
        }
    }

    /**
     * One row per parent entry. Each row's button opens a notify dialog for that parent's class
     * and type.
     */
    class ClassRollCallAdapter2 extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        private final Context context;

        public ClassRollCallAdapter2(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            // The count is read live from the activity's list. If that list changes, the adapter
            // must be notified, or the count and the bound rows drift apart.
            return AbsentMainActivity.getParentList(AbsentMainActivity.this).size();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(tw.com.ischool.ntpc.R.layout.models_morning_absent_dialog_par_list_item, parent, false);
            return new ParHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
            ParHolder holder = (ParHolder) viewHolder;
            JSONObject object = (JSONObject) AbsentMainActivity.getParentList(AbsentMainActivity.this).get(position);
            String libNo = object.optString("parlibno");
            // The title shows the mapped value, but the click passes the raw "parlibno" to the
            // dialog.
            String libName = AppSettings.getInstance().parentTypeToCode(libNo);

            // Styling is applied on every bind, so a recycled holder always gets the same look.
            ViewStyler.from(AbsentMainActivity.this).gradient("#ff8b43", "#e1470e").stroke(3.0F).corners(5.0F, 5.0F, 10.0F, 10.0F).into(holder.sendBtn);
            holder.nameTitle.setText(libName);
            holder.nameText.setText(object.optString("name"));

            // A new listener is created per bind so it captures this row's object. A reused holder
            // therefore never sends an earlier row's data.
            holder.sendBtn.setOnClickListener(new ClickListener(this, object));
        }

        class ParHolder extends RecyclerView.ViewHolder{
            AlleTextView nameTitle;
            AlleTextView nameText;
            AlleTextView sendBtn;

            public ParHolder(@NonNull View itemView) {
                super(itemView);
                nameTitle = itemView.findViewById(R.id.nameTitle);
                nameText = itemView.findViewById(R.id.nameText);
                sendBtn = itemView.findViewById(R.id.sendBtn);
            }

        }

        class ClickListener implements View.OnClickListener{
            private final ClassRollCallAdapter2 adapter;
            private final JSONObject data;

            public ClickListener(ClassRollCallAdapter2 adapter, JSONObject data) {
                this.adapter = adapter;
                this.data = data;
            }

            @Override
            public void onClick(View v) {
                // A missing "clskey" becomes 0 and a missing "parlibno" becomes "", since optInt
                // and optString fall back instead of throwing.
                new AbsentManyNotifyDialog(context, data.optInt("clskey"), data.optString("parlibno"));
            }
        }
    }

    /**
     * One row per entry in the activity's selected list. Each row shows the student, the absence
     * type, who recorded it, and the lessons it covers.
     */
    class AbsentDetailAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        private final Context context;

        public AbsentDetailAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return AbsentMainActivity.getSelectedList(AbsentMainActivity.this).size();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.models_absent_std_main_absent_item, parent, false);
            return new AbsentDetailAdapter.AbsentHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
            AbsentDetailAdapter.AbsentHolder holder = (AbsentDetailAdapter.AbsentHolder) viewHolder;
            JSONObject absentData = (JSONObject) AbsentMainActivity.getSelectedList(AbsentMainActivity.this).get(position);

            String stuName = absentData.optString("name");
            String className = absentData.optString("classname");
            String number = absentData.optString("no");
            String absLibName = absentData.optString("abslibname");
            // Builds the name, then the class and seat number in parentheses. For example, name
            // "A", class "301" and number "5" yield "A(301 5" followed by the suffix character and
            // ")".
            String infoStr = String.format("%s(%s %s\u865f)", stuName, className, number);

            int uid = absentData.optInt("id");
            // The photo is requested only for students held in the local repository. Other rows
            // leave the image view untouched.
            if (StudentRepository.getInstance(AbsentMainActivity.this).getStudent(uid) != null)
                PhotoLoader.load(holder.image, AbsentMainActivity.getSemesterInfo(AbsentMainActivity.this).getSchoolId(), uid);

            String consult = absentData.optString("abslib");
            // optString returns "" for missing keys, so the line still formats when the recorder
            // or the time is absent.
            String con = String.format("%s\u8001\u5e2b %s\u7d00\u9304", absentData.optString("con_username"), DateUtil.formatDate(absentData.optString("con_time"), false, "6"));
            JSONArray consults = absentData.optJSONArray("lsns");
            String lsnInfo = "";
            // When "lsns" is absent or not an array, the lesson text stays empty.
            if (consults != null) {
                for (int j = 0; j < consults.length(); j++) {
                    try {
                        String consultItem = consults.getString(j);
                        lsnInfo = lsnInfo.isEmpty() ? consultItem : String.format("%s\u3001%s", lsnInfo, consultItem);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Color.parseColor throws IllegalArgumentException when the mapped string is not a
            // valid color. That would abort the bind.
            holder.libLayout.setCardBackgroundColor(Color.parseColor(ColorUtil.getColor(consult)));
            holder.nameText.setText(infoStr);
            holder.libText.setText(absLibName);
            holder.teaText.setText(con);
            holder.lsnText.setText(lsnInfo);
        }


        class AbsentHolder extends RecyclerView.ViewHolder {
            RoundedImageView image;
            AlleTextView nameText;
            AlleTextView teaText;
            AlleTextView libText;
            AlleTextView lsnText;
            AlleTextView leaveText;
            CardView libLayout;
            CardView leaveBtn;
            CardView dataLayout;
            LinearLayout layout;
            CardView notiBtn;

            AbsentHolder(@NonNull View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.image);
                nameText = itemView.findViewById(R.id.nameText);
                teaText = itemView.findViewById(R.id.teaText);
                libText = itemView.findViewById(R.id.libText);
                lsnText = itemView.findViewById(R.id.lsnText);
                leaveText = itemView.findViewById(R.id.leaveText);
                libLayout = itemView.findViewById(R.id.libLayout);
                leaveBtn = itemView.findViewById(R.id.leaveBtn);
                // These visibilities are set once here because onBindViewHolder never changes
                // them.
                leaveBtn.setVisibility(View.GONE);
                dataLayout = itemView.findViewById(R.id.dataLayout);
                dataLayout.setVisibility(View.GONE);

                layout = itemView.findViewById(R.id.layout);
                notiBtn = itemView.findViewById(R.id.notiBtn);
                notiBtn.setVisibility(View.VISIBLE);

                // A tap forwards this row's selected entry. A JSONException from forwarding is
                // only logged.
                layout.setOnClickListener(view -> {
                    try {
                        AbsentMainActivity activity = AbsentMainActivity.this;
                        AbsentMainActivity.forwardDetailData(activity,
                                (JSONObject) AbsentMainActivity.getSelectedList(activity).get(getAdapterPosition()));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                });
            }

        }
    }

}
