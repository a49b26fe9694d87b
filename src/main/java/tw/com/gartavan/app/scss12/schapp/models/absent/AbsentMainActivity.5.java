package tw.com.gartavan.app.scss12.schapp.models.absent;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import callback.ApiCallback2;
import callback.ApiCallback;
import app.core.AppLog;
import app.core.GlobalConfig;
import app.core.RefreshListener;
import app.core.TabSelectListener;
import app.util.ViewStyler;
import feature.FeatureFlags;
import util.DateUtil;
import model.AbsentPresenter;
import base.BaseActivity;
import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.models.app_absent.APPAbsentClsDetailActivity;
import tw.com.gartavan.app.scss12.schapp.models.app_absent.APPAbsentListActivity;
import tw.com.gartavan.app.scss12.schapp.models.morning_absent.MorningAbsentClassActivity;
import tw.com.gartavan.app.scss12.schapp.models.morning_absent.MorningAbsentSchoolActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class AbsentMainActivity extends BaseActivity implements
        ApiCallback2,
        ApiCallback,
        RefreshListener,
        TabSelectListener {
    private RecyclerView recyclerView2;

    private ClassRollCallAdapter adapter;

    private AbsentPresenter presenter;

    /**
     * Only "1" shows the departure-punch row on the statistics card.
     */
    String leaveMgt = "0";

    private List absentItems = new ArrayList<>();
    private ArrayList absentList2 = new ArrayList<>();

    private ArrayList classList2 = new ArrayList<>();

    private String pageTitle;

    int auditTotal = 0;
    int auditedCount = 0;

    /**
     * Adapter for the roll-call screen. View type 1 binds the punch statistics card, view type 2
     * binds the sub-title row, and any other type binds a class or lesson roll-call card.
     */
    class ClassRollCallAdapter2 extends RecyclerView.Adapter {

        private final LayoutInflater inflater;

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
            int viewType = getItemViewType(i);
            // item is the activity's own list entry at this position. The listeners below capture
            // it and are replaced on each bind, so they always act on the current item.
            JSONObject item = (JSONObject) getAbsentItems(AbsentMainActivity.this).get(i);
            if (viewType == 1) {
                AbsentMainActivity.StatsViewHolder statsHolder = (AbsentMainActivity.StatsViewHolder) holder;
                try {
                    // Each count defaults to 0 when its key is absent. getInt throws JSONException
                    // when a present value cannot be read as a number. The catch below then skips
                    // the remaining texts and listeners of this holder.
                    int stdNum = 0;
                    if (item.has("std_num")) {
                        stdNum = item.getInt("std_num");
                    }

                    int reader = 0;
                    if (item.has("sign1_read")) {
                        reader = item.getInt("sign1_read");
                    }

                    int late = 0;
                    if (item.has("sign1_late")) {
                        late = item.getInt("sign1_late");
                    }

                    int nodata = 0;
                    if (item.has("sign1_nodata")) {
                        nodata = item.getInt("sign1_nodata");
                    }

                    int leave = 0;
                    if (item.has("sign1_leave")) {
                        leave = item.getInt("sign1_leave");
                    }

                    int forget = 0;
                    if (item.has("sign1_forget")) {
                        forget = item.getInt("sign1_forget");
                    }

                    int missing = 0;
                    if (item.has("sign1_missing")) {
                        missing = item.getInt("sign1_missing");
                    }

                    String punchRate = item.optString("punch_both_rate", "0.00");
                    statsHolder.sumReadButton.setText(String.format("到校刷卡%d人", reader));
                    statsHolder.sumEmptyButton.setText(String.format("未刷卡%d人", nodata));
                    statsHolder.sumMissingButton.setText(String.format("無資料%d人", missing));
                    statsHolder.sumLeaveButton.setText(String.format("請假%d人", leave));
                    statsHolder.sumLateButton.setText(String.format("遲到%d人", late));
                    statsHolder.sumForgetButton.setText(String.format("已到校未刷%d人", forget));

                    // The departure-punch row (sign2_*) appears only when leaveMgt is exactly "1".
                    // Its counts default to 0 through optInt.
                    if ((leaveMgt.equals("1"))) {
                        statsHolder.reader2Container.setVisibility(View.VISIBLE);
                        int temp2 = item.optInt("sign2_read");
                        int nodata2 = item.optInt("sign2_nodata");

                        statsHolder.sumRead2Button.setText(String.format("離校刷卡%d人", temp2));
                        statsHolder.sumEmpty2Button.setText(String.format("未刷卡%d人", nodata2));
                    } else {
                        statsHolder.reader2Container.setVisibility(View.GONE);
                    }

                    // Reset before the flag check so that a recycled holder does not keep the rate
                    // from an earlier bind.
                    statsHolder.punchRateText.setVisibility(View.GONE);

                    if (FeatureFlags.isEnabled(6)) {
                        statsHolder.punchRateText.setVisibility(View.VISIBLE);
                        // A missing rate reads "0.00", which gives "刷卡率 0.00 %". The %% prints a
                        // literal percent sign.
                        statsHolder.punchRateText.setText(String.format("刷卡率 %s %%", punchRate));
                    }

                    statsHolder.actionContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Auth level "4" and duty teachers open the list for the current date
                            // with stats_type "1". Everyone else opens class detail with no
                            // extras.
                            if (getAuthLevel(AbsentMainActivity.this).equals("4") || isDutyTeacher(AbsentMainActivity.this)) {
                                Intent intent = new Intent(AbsentMainActivity.this, APPAbsentListActivity.class);
                                intent.putExtra("date", getDate(AbsentMainActivity.this));
                                intent.putExtra("stats_type", "1");
                                intent.putExtra("fromAbsent", true);
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(AbsentMainActivity.this, APPAbsentClsDetailActivity.class);
                                startActivity(intent);
                            }
                        }
                    });

                    // Each count button passes the same item with its own category key to
                    // handleRecordAction. "all" is wired to sumCountButton, whose text is not set
                    // here.
                    statsHolder.sumMissingButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            handleRecordAction(AbsentMainActivity.this, item, "missing");
                        }
                    });

                    statsHolder.sumForgetButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            handleRecordAction(AbsentMainActivity.this, item, "forget");
                        }
                    });

                    statsHolder.sumLeaveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            handleRecordAction(AbsentMainActivity.this, item, "leave");
                        }
                    });

                    statsHolder.sumReadButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            handleRecordAction(AbsentMainActivity.this, item, "reader");
                        }
                    });

                    statsHolder.sumEmptyButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            handleRecordAction(AbsentMainActivity.this, item, "nodata");
                        }
                    });

                    statsHolder.sumLateButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            handleRecordAction(AbsentMainActivity.this, item, "late");
                        }
                    });

                    statsHolder.sumCountButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            handleRecordAction(AbsentMainActivity.this, item, "all");
                        }
                    });

                    statsHolder.sumRead2Button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handleRecordAction(AbsentMainActivity.this, item, "reader2");
                        }
                    });

                    statsHolder.sumEmpty2Button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handleRecordAction(AbsentMainActivity.this, item, "nodata2");
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (viewType == 2) {
                RollCallTitleHolder titleHolder = (RollCallTitleHolder) holder;
                // Both flags default to false, so an item without them shows neither the title
                // text nor the button.
                boolean showTitleText = item.optBoolean("isShowSubRollCallTitleText");
                boolean showBtn = item.optBoolean("isShowAnotherClassRollCallBtn");

                AppLog.log(AbsentMainActivity.getSimpleClassName(AbsentMainActivity.this), "object = " + item);

                titleHolder.titleText.setVisibility(showTitleText ? View.VISIBLE : View.GONE);
                titleHolder.actionButton.setVisibility(showBtn ? View.VISIBLE : View.GONE);

                // Styling is applied again on every bind, not only when the holder is created.
                ViewStyler.with(AbsentMainActivity.this)
                        .setGradient("#007CA3", "#005C83")
                        .setStrokeWidth(2f)
                        .setPadding(2f, 2f, 4f, 4f)
                        .apply(titleHolder.actionButton);

                titleHolder.actionButton.setOnClickListener(view -> openAnotherClassSelect(view));
            } else {
                ClassRollCallHolder classHolder = (ClassRollCallHolder) holder;

                // Holders are recycled, so these views are reset to hidden on every bind. The
                // branches below show only what their card needs. Push history stays hidden unless
                // acr_sign_status is "0", and edit stays hidden unless it is "0" or "1".
                classHolder.finishTimeText.setVisibility(View.GONE);
                classHolder.absentCountText.setVisibility(View.GONE);
                classHolder.itemView.findViewById(R.id.border).setVisibility(View.GONE);
                classHolder.pushHistoryButton.setVisibility(View.GONE);
                classHolder.editRollCallButton.setVisibility(View.GONE);

                AppLog.log(AbsentMainActivity.getSimpleClassName(AbsentMainActivity.this), "object = " + item);

                String className = item.optString("name");
                // The branch depends only on whether "absorder" is present. A present value of 0
                // still selects the lesson card. Only a missing key yields null and the tutor or
                // school card.
                Integer absOrder = item.has("absorder") ?item.optInt("absorder") : null;
                boolean isDutyClassRollcall = item.optBoolean("isDutyClassRollcall", false);
                classHolder.lessonNameText.setText(className);
                if (absOrder == null) {
                    // A non-duty item becomes the school summary card only for auth level "4" or
                    // duty teachers. Everyone else gets the tutor class card in the else branch.
                    // isDutyClassRollcall defaults to false.
                    if (!isDutyClassRollcall && (AbsentMainActivity.getAuthLevel(AbsentMainActivity.this).equals("4") || AbsentMainActivity.isDutyTeacher(AbsentMainActivity.this))) {
                        classHolder.finishTimeText.setVisibility(View.VISIBLE);
                        classHolder.headerContainer.setBackgroundColor(Color.parseColor("#1188d9"));
                        classHolder.teacherContainer.setVisibility(View.GONE);
                        classHolder.schoolCountContainer.setVisibility(View.VISIBLE);
                        classHolder.arrowContainer.setVisibility(View.GONE);
                        classHolder.recordRecyclerView.setVisibility(View.GONE);
                        classHolder.countContainer.setVisibility(View.VISIBLE);
                        classHolder.classCountContainer.setVisibility(View.VISIBLE);
                        classHolder.recordStatusCard.setVisibility(View.INVISIBLE);
                        int symptom = item.optInt("symptom");
                        int complete = item.optInt("complete_roll_call");
                        int incomplete = item.optInt("incomplete_roll_call");
                        classHolder.finishCountText.setText(String.format("完成點名 %d班", complete));
                        classHolder.unfinishCountText.setText(String.format("尚未完成 %d班",incomplete));

                        // Flag 3 blanks the deadline line. Without it, the text shows the date
                        // from getDeadline.
                        if (FeatureFlags.isEnabled(3)) {
                            classHolder.finishTimeText.setText("");
                        } else {
                            classHolder.finishTimeText.setText(String.format("請於%s前完成點名", DateUtil.formatShortDate(getDeadline(AbsentMainActivity.this))));
                        }
                        classHolder.rollCallContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                JSONObject userInfo  = item;
                                GlobalConfig.getInstance().setUserInfo(userInfo);
                                Intent intent = new Intent(AbsentMainActivity.this, MorningAbsentSchoolActivity.class);
                                intent.putExtra("rollcall_type", "1");
                                intent.putExtra("date", getDate(AbsentMainActivity.this));
                                intent.putExtra("fromAbsent", true);
                                // Every roll-call screen here is launched with request code 11022,
                                // so results return under one code whichever card started them.
                                startActivityForResult(intent, 11022);
                            }
                        });
                    } else {
                        classHolder.headerContainer.setBackgroundColor(Color.parseColor("#1188d9"));
                        classHolder.teacherContainer.setVisibility(View.GONE);
                        classHolder.schoolCountContainer.setVisibility(View.INVISIBLE);
                        classHolder.arrowContainer.setVisibility(View.VISIBLE);
                        classHolder.recordRecyclerView.setVisibility(View.GONE);
                        classHolder.countContainer.setVisibility(View.VISIBLE);
                        classHolder.classCountContainer.setVisibility(View.GONE);
                        classHolder.recordStatusCard.setVisibility(View.VISIBLE);

                        ((RelativeLayout.LayoutParams) classHolder.finishTimeText.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, classHolder.finishTimeText.getId());
                        classHolder.itemView.findViewById(R.id.border).setVisibility(View.VISIBLE);

                        JSONObject userInfo = item;
                        // A missing tutor_set_nabsdate becomes an empty object. nabsdate then
                        // reads "" and the card offers the start button.
                        JSONObject tutorNabdate = item.has("tutor_set_nabsdate") ? item.optJSONObject("tutor_set_nabsdate") : new JSONObject();

                        String nabsdate = tutorNabdate.optString("ldatetime");

                        classHolder.absentCountText.setVisibility(View.INVISIBLE);

                        boolean isSpan = item.optBoolean("is_span");
                        boolean isClass = item.optBoolean("isclass");

                        // is_span expands the record list and shows the chevron-up icon. The list
                        // adapter is replaced only when tutor_lsnadms is present.
                        if (isSpan) {
                            classHolder.recordStatusCard.setCardBackgroundColor(Color.parseColor("#b1b1b1"));
                            classHolder.recordTitleText.setText("班級點名紀錄");
                            classHolder.recordChevronImage.setImageResource(R.drawable.icon_chevron_up);
                            classHolder.recordRecyclerView.setVisibility(View.VISIBLE);


                            JSONArray tutor_lsnadms = item.optJSONArray("tutor_lsnadms");

                            if (tutor_lsnadms != null) {
                                classHolder.recordAdapter = new LessonAdapter(AbsentMainActivity.this, tutor_lsnadms, isClass);
                                classHolder.recordRecyclerView.setAdapter(classHolder.recordAdapter);
                            }
                        } else {
                            classHolder.recordRecyclerView.setVisibility(View.GONE);
                            classHolder.recordStatusCard.setCardBackgroundColor(Color.parseColor("#38b7c7"));
                            classHolder.recordTitleText.setText("班級點名紀錄");
                            classHolder.recordChevronImage.setImageResource(R.drawable.icon_chevron_down);
                        }

                        classHolder.statusText.setVisibility(View.GONE);
                        // An empty ldatetime means roll call is not done, so the start button is
                        // shown and the finish info is hidden. Otherwise the finish line shows the
                        // teacher name and the formatted time.
                        if (nabsdate.equals("")) {
                            classHolder.startRollCallButton.setVisibility(View.VISIBLE);
                            classHolder.finishInfoContainer.setVisibility(View.GONE);
                        } else {
                            classHolder.startRollCallButton.setVisibility(View.GONE);
                            classHolder.finishInfoContainer.setVisibility(View.VISIBLE);
                            String stateText = String.format("%s %s完成點名", tutorNabdate.optString("teaname") , DateUtil.formatDateTime(nabsdate, false, "6"));

                            classHolder.finishInfoText.setText(stateText);
                        }

                        classHolder.startRollCallButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // item is the list's own object, so this rename to "班級點名"
                                    // carries into later binds and into the userInfo given to
                                    // GlobalConfig.
                                    item.put("name", "班級點名");

                                    // getBoolean throws when "isclass" is missing or not a
                                    // boolean. The catch only logs, so the launch below still
                                    // runs. Only an explicit false stops it and shows the
                                    // non-class-day dialog.
                                    if (!item.getBoolean("isclass")) {
                                        new AlertDialog.Builder(AbsentMainActivity.this)
                                                .setCancelable(false)
                                                .setTitle("提示")
                                                .setMessage(DateUtil.formatDate(getDate(AbsentMainActivity.this), "YYY-MM-dd(E)") + "非上課日")
                                                .setPositiveButton(R.string.confirm, null)
                                                .show();
                                        return;
                                    }

                                } catch (JSONException ex) {
                                    ex.printStackTrace();
                                }

                                GlobalConfig.getInstance().setUserInfo(userInfo);
                                Intent intent = new Intent(AbsentMainActivity.this, MorningAbsentClassActivity.class);
                                intent.putExtra("nowDate", getDate(AbsentMainActivity.this));
                                intent.putExtra("classid", item.optString("tutor_class"));
                                intent.putExtra("auth", getAuthLevel(AbsentMainActivity.this));
                                // A duty teacher is always sent as auth "4", which replaces the
                                // stored level.
                                if (isDutyTeacher(AbsentMainActivity.this)) {
                                    intent.putExtra("auth", "4");
                                }
                                intent.putExtra("rollcall_type", "1");

                                // sync_time and sync_status are passed together, and only when
                                // sync_time is not blank.
                                if (!org.jsoup.internal.StringUtil.isBlank(tutorNabdate.optString("sync_time"))) {
                                    intent.putExtra("sync_time", tutorNabdate.optString("sync_time"));
                                    intent.putExtra("sync_status", tutorNabdate.optString("sync_status"));
                                }

                                AppLog.log(tag, "我是 MorningAbsentClassActivity(1)");
                                AppLog.log(tag, "object = " + item.toString());
                                startActivityForResult(intent, 11022);
                            }
                        });

                        classHolder.rollCallContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // performClick runs the start button's listener even while that
                                // button is hidden, so a tap anywhere on the card always starts
                                // roll call, including after it has been finished.
                                classHolder.startRollCallButton.performClick();
                            }
                        });
                    }
                } else {
                    //可能是點名記錄統計班級
                    String itemtype = item.optString("itemtype");
                    // A lesson statistics card opens the school screen with rollcall_type "2" and
                    // the absorder. It then returns before the per-lesson card setup below.
                    if ("nablsn_stat".equals(itemtype)) {
                        classHolder.finishTimeText.setVisibility(View.VISIBLE);
                        classHolder.headerContainer.setBackgroundColor(Color.parseColor("#38b7c7"));
                        classHolder.teacherContainer.setVisibility(View.GONE);
                        classHolder.schoolCountContainer.setVisibility(View.VISIBLE);
                        classHolder.arrowContainer.setVisibility(View.GONE);
                        classHolder.recordRecyclerView.setVisibility(View.GONE);
                        classHolder.countContainer.setVisibility(View.VISIBLE);
                        classHolder.classCountContainer.setVisibility(View.VISIBLE);
                        classHolder.recordStatusCard.setVisibility(View.INVISIBLE);
                        int complete = item.optInt("complete_roll_call");
                        int incomplete = item.optInt("incomplete_roll_call");

                        String s_time = item.optString("stime");
                        String e_time = item.optString("etime");
                        String timeText = String.format("%s-%s", DateUtil.formatShortDate(s_time), DateUtil.formatShortDate(e_time));

                        classHolder.finishCountText.setText(String.format("完成點名 %d班", complete));
                        classHolder.unfinishCountText.setText(String.format("尚未完成 %d班",incomplete));

                        classHolder.finishTimeText.setText(timeText);

                        classHolder.rollCallContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                JSONObject userInfo  = item;
                                GlobalConfig.getInstance().setUserInfo(userInfo);
                                Intent intent = new Intent(AbsentMainActivity.this, MorningAbsentSchoolActivity.class);
                                intent.putExtra("rollcall_type", "2");
                                intent.putExtra("date", getDate(AbsentMainActivity.this));
                                // absOrder is non-null here because this branch requires the key.
                                // As an Integer it goes through the Serializable overload of
                                // putExtra.
                                intent.putExtra("absorder", absOrder);
                                intent.putExtra("fromAbsent", true);
                                startActivityForResult(intent, 11022);
                            }
                        });
                        return;
                    }

                    String lessionName = item.optString("lesson_name");
                    String lessonTimeText = String.format("%s-%s", DateUtil.formatShortDate(item.optString("stime")), DateUtil.formatShortDate(item.optString("etime")));

                    String eacherText = item.optString("teaname_org");

                    // The original teacher name is used first. The new name is used when the
                    // original is empty.
                    if (eacherText == null || eacherText.isEmpty()) {
                        eacherText = item.optString("teaname_new");
                    }

                    JSONObject tutorNabdate = item.has("set_nabsdate") ? item.optJSONObject("set_nabsdate") : new JSONObject();


                    String nabsdate = tutorNabdate.optString("ldatetime");

                    String classOrgNew = item.optString("lcname_org");

                    // Same fallback for the class name: lcname_org first, then lcname_new.
                    if (classOrgNew == null || classOrgNew.isEmpty()) {
                        classOrgNew = item.optString("lcname_new");
                    }
                    // Example: lesson_name "國文", classname_new "301", an empty lcname_org and
                    // lcname_new "302" give "國文 301 302".
                    String lesstitle = String.format("%s %s %s", lessionName,item.optString("classname_new"),classOrgNew);
                    // This count is shown as 曠課. In the status "0" branch, acrr's "c" replaces it
                    // when present.
                    int nabsdate_cdla = item.optInt("nabsdate_cdla");

                    String acRrollcallStatus = item.optString("acr_sign_status");
                    String acRrollcallTime = item.optString("acr_pass_time");

                    classHolder.headerContainer.setBackgroundColor(Color.parseColor("#38b7c7"));
                    classHolder.classCountContainer.setVisibility(View.GONE);
                    classHolder.teacherContainer.setVisibility(View.VISIBLE);
                    classHolder.schoolCountContainer.setVisibility(View.INVISIBLE);
                    classHolder.arrowContainer.setVisibility(View.VISIBLE);
                    classHolder.recordRecyclerView.setVisibility(View.GONE);
                    classHolder.countContainer.setVisibility(View.VISIBLE);
                    classHolder.recordStatusCard.setVisibility(View.INVISIBLE);

                    classHolder.lessonNameText.setText(lesstitle);
                    classHolder.teacherNameText.setText(eacherText);
                    classHolder.lessonTimeText.setText(lessonTimeText);
                    // The time text is filled in, but the view stays hidden.
                    classHolder.lessonTimeText.setVisibility(View.GONE);

                    classHolder.finishInfoContainer.setVisibility(View.GONE);
                    classHolder.statusText.setVisibility(View.VISIBLE);

                    // acr_sign_status "0" and "1" take precedence over set_nabsdate. Any other
                    // value, including a missing key, falls back to set_nabsdate's ldatetime.
                    if (acRrollcallStatus.equals("0")) {
                        String text = String.format("(%s %s完成點名)",item.optString("acr_stdname"), DateUtil.formatDateTime(item.optString("acr_rollcall_time"), false, "6"));

                        classHolder.pushHistoryButton.setVisibility(View.VISIBLE);
                        classHolder.editRollCallButton.setVisibility(View.VISIBLE);
                        classHolder.statusText.setText(text);
                        classHolder.statusText.setTextColor(Color.parseColor("#315a7e"));
                        classHolder.startRollCallButton.setVisibility(View.INVISIBLE);
                        JSONObject object = item.optJSONObject("acrr");
                        if (object != null && object.has("c")) {
                            nabsdate_cdla = object.optInt("c");
                        }
                    } else if (acRrollcallStatus.equals("1")) {
                        classHolder.startRollCallButton.setVisibility(View.INVISIBLE);
                        classHolder.editRollCallButton.setVisibility(View.VISIBLE);

                        String text = String.format("(%s %s完成點名)",item.optString("acr_pass_teaname"), DateUtil.formatDateTime(acRrollcallTime, false, "6"));
                        classHolder.statusText.setText(text);
                        classHolder.statusText.setTextColor(Color.parseColor("#315a7e"));
                    } else {
                        if (nabsdate.equals("")) {
                            classHolder.startRollCallButton.setVisibility(View.VISIBLE);
                            classHolder.statusText.setText("尚未完成點名");
                            classHolder.statusText.setTextColor(Color.parseColor("#cecece"));
                        } else {
                            classHolder.startRollCallButton.setVisibility(View.INVISIBLE);
                            String stateText = String.format("(%s %s完成點名)", tutorNabdate.optString("teaname") , DateUtil.formatDateTime(nabsdate, false, "6"));

                            classHolder.statusText.setText(stateText);
                            classHolder.statusText.setTextColor(Color.parseColor("#315a7e"));
                        }
                    }

                    // Example: a count of 3 gives red "曠課 3人". A count of 0 with status "1" and
                    // std_num 30 gives green "30人全到". Any other case hides the text but keeps its
                    // space.
                    if (nabsdate_cdla > 0) {
                        String postfix = String.format("曠課 %d人", nabsdate_cdla);
                        classHolder.absentCountText.setText(postfix);
                        classHolder.absentCountText.setVisibility(View.VISIBLE);
                        classHolder.absentCountText.setTextColor(Color.parseColor("#ff4141"));
                    } else if (acRrollcallStatus.equals("0") || acRrollcallStatus.equals("1")) {
                        String postfix = String.format("%d人全到", item.optInt("std_num"));
                        classHolder.absentCountText.setText(postfix);
                        classHolder.absentCountText.setVisibility(View.VISIBLE);
                        classHolder.absentCountText.setTextColor(Color.parseColor("#498e24"));
                    } else {
                        classHolder.absentCountText.setVisibility(View.INVISIBLE);
                    }



                    classHolder.startRollCallButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // Overwrites name with lesson_name in the shared item before it
                                // becomes userInfo.
                                item.put("name", item.optString("lesson_name"));
                                if (!item.getBoolean("isclass")) {
                                    new AlertDialog.Builder(AbsentMainActivity.this)
                                            .setCancelable(false)
                                            .setTitle("提示")
                                            .setMessage(DateUtil.formatDate(getDate(AbsentMainActivity.this), "YYY-MM-dd(E)") + "非上課日")
                                            .setPositiveButton(R.string.confirm, null)
                                            .show();
                                    return;
                                }

                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }

                            JSONObject userInfo  = item;
                            GlobalConfig.getInstance().setUserInfo(userInfo);
                            // "lesson" must hold a decimal integer. parseInt throws
                            // NumberFormatException for an empty or non-numeric value, and nothing
                            // here catches it.
                            int absorder = Integer.parseInt(userInfo.optString("lesson"));

                            Intent intent = new Intent(AbsentMainActivity.this, MorningAbsentClassActivity.class);
                            intent.putExtra("nowDate", getDate(AbsentMainActivity.this));
                            intent.putExtra("classid", userInfo.optString("clsno"));
                            intent.putExtra("auth", getAuthLevel(AbsentMainActivity.this));
                            if (isDutyTeacher(AbsentMainActivity.this)) {
                                intent.putExtra("auth", "4");
                            }
                            intent.putExtra("rollcall_type", "2");

                            if (!org.jsoup.internal.StringUtil.isBlank(tutorNabdate.optString("sync_time"))) {
                                intent.putExtra("sync_time", tutorNabdate.optString("sync_time"));
                                intent.putExtra("sync_status", tutorNabdate.optString("sync_status"));
                            }
                            intent.putExtra("absorder", absorder);
                            AppLog.log(tag, "我是 MorningAbsentClassActivity(2)");

                            startActivityForResult(intent, 11022);
                        }
                    });

                    classHolder.rollCallContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // performClick runs the start button's listener even when the button
                            // is INVISIBLE, so a tap on the card launches roll call in every
                            // status.
                            classHolder.startRollCallButton.performClick();
                        }
                    });

                    classHolder.pushHistoryButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showPushHistory(item);
                        }
                    });

                    classHolder.editRollCallButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                item.put("name", item.optString("lesson_name"));
                                if (!item.getBoolean("isclass")) {
                                    new AlertDialog.Builder(AbsentMainActivity.this)
                                            .setCancelable(false)
                                            .setTitle("提示")
                                            .setMessage(DateUtil.formatDate(getDate(AbsentMainActivity.this), "YYY-MM-dd(E)") + "非上課日")
                                            .setPositiveButton(R.string.confirm, null)
                                            .show();
                                    return;
                                }

                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }

                            JSONObject userInfo  = item;
                            GlobalConfig.getInstance().setUserInfo(userInfo);
                            // The same rule applies: "lesson" must parse as an int before the edit
                            // screen can open.
                            int absorder = Integer.parseInt(userInfo.optString("lesson"));

                            Intent intent = new Intent(AbsentMainActivity.this, MorningAbsentClassActivity.class);
                            intent.putExtra("nowDate", getDate(AbsentMainActivity.this));
                            intent.putExtra("classid", userInfo.optString("clsno"));
                            intent.putExtra("auth", getAuthLevel(AbsentMainActivity.this));
                            if (isDutyTeacher(AbsentMainActivity.this)) {
                                intent.putExtra("auth", "4");
                            }
                            // Same launch as the start button, plus isedit true so the screen
                            // opens an existing roll call for editing.
                            intent.putExtra("isedit", true);
                            intent.putExtra("rollcall_type", "2");

                            if (!org.jsoup.internal.StringUtil.isBlank(tutorNabdate.optString("sync_time"))) {
                                intent.putExtra("sync_time", tutorNabdate.optString("sync_time"));
                                intent.putExtra("sync_status", tutorNabdate.optString("sync_status"));
                            }
                            intent.putExtra("absorder", absorder);
                            AppLog.log(tag, "我是 MorningAbsentClassActivity(3)");
                            startActivityForResult(intent, 11022);
                        }
                    });

                }
            }

        }

        /**
         * Holder for the sub-title row. Its text and button are shown or hidden from the item's
         * flags on each bind.
         */
        class RollCallTitleHolder extends RecyclerView.ViewHolder {
            AlleTextView titleText;

            LinearLayout actionButton;

            RollCallTitleHolder(View view) {
                super(view);
                this.titleText = view.findViewById(R.id.subRollCallTitleText);
                this.actionButton = view.findViewById(R.id.anotherClassRollCallBtn);
            }
        }

    }
}
