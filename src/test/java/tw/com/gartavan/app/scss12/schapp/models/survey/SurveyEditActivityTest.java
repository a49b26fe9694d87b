package tw.com.gartavan.app.scss12.schapp.models.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import account.AccountManager;
import network.SchoolServerRule;
import server.SchoolServerStub;
import tw.com.ischool.ntpc.R;

/**
 * The survey editor as the homepage opens it (module app-survey123, no extras: a new survey) and as
 * a survey list opens it to edit or copy one (isedit / iscopy and the survey's uuid), with the
 * school-server stand-in answering. The stand-in answers from a copy of stubs/server/data, so a
 * test can give one request another answer.
 */
@RunWith(RobolectricTestRunner.class)
public class SurveyEditActivityTest {

    private static final Path DATA = copyOfData();

    static {
        System.setProperty("ntpc.server.data", DATA.toString());
    }

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    private static Path copyOfData() {
        return SchoolServerRule.copyOfData("survey-data");
    }

    @AfterClass
    public static void forgetData() {
        System.clearProperty("ntpc.server.data");
    }

    private static int tests;

    /**
     * Each test starts from the stand-in's own answers, and a day after the last test's taps (the
     * app drops a tap that follows the last one too closely, and the clock starts over each test).
     */
    @Before
    public void restoreAnswers() throws IOException {
        ShadowSystemClock.advanceBy(Duration.ofDays(++tests));
        for (String name : new String[]{"getList.json", "insertList.json"}) {
            Files.copy(new File("stubs/server/data", name).toPath(), DATA.resolve(name), StandardCopyOption.REPLACE_EXISTING);
        }
        Files.deleteIfExists(DATA.resolve("oauth_upload/service/web-appparser/appparser/save.json"));
    }

    private static void answer(String name, JSONObject json) throws IOException {
        Files.createDirectories(DATA.resolve(name).getParent());
        Files.write(DATA.resolve(name), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---- the program's way in ----

    /** A teacher signed in to a school that has the survey module (publish permission optional). */
    private static void signIn(boolean publish) throws JSONException {
        JSONArray permissions = new JSONArray();
        if (publish) {
            permissions.put("survey_publish");
        }
        AccountManager.getInstance().setUser(new JSONObject().put("usertype", "sch").put("idno", "T123456789")
                .put("name", "林老師").put("schname", "新北國小").put("schno", "014569").put("clsno", "301")
                .put("target_url", "https://school.example/").put("access_token", "token-1")
                .put("permissions", permissions)
                .put("modules", new JSONArray().put(new JSONObject().put("prog_name_en", "app-survey123").put("value", "1"))));
    }

    /** As the homepage's module list opens it: no extras. */
    private static Intent newSurvey() {
        return new Intent(RuntimeEnvironment.getApplication(), SurveyEditActivity.class);
    }

    private static Intent existing(String flag) {
        return newSurvey().putExtra(flag, true).putExtra("uuid", "S100");
    }

    private SurveyEditActivity open(Intent intent) throws Exception {
        SurveyEditActivity activity = Robolectric.buildActivity(SurveyEditActivity.class, intent).setup().get();
        // The question types come with the survey (getList), the common groups with getGroup.
        SchoolServerRule.awaitMain(() -> tags(activity).getChildCount() > 0
                && !SurveyEditActivity.getPositionList(activity).isEmpty());
        settle();
        return activity;
    }

    /** A survey as the list screen's uuid finds it: registered, one target, two questions. */
    private static JSONObject savedSurvey(int finished, String cronStatus) throws JSONException {
        JSONObject survey = new JSONObject().put("uuid", "S100").put("name", "校園安全問卷").put("memo", "請家長填寫")
                .put("impt", "S002").put("status", "1").put("cover", "").put("stime", "202501010800")
                .put("etime", "209912311700").put("send_mail", "1").put("registered", "1").put("par_multi_reply", "1")
                .put("cron_status", cronStatus).put("calc", new JSONObject().put("finished", finished))
                .put("sendto", new JSONArray().put(new JSONObject().put("role", "tea").put("pos_id", "02")))
                .put("question", new JSONArray()
                        .put(new JSONObject().put("uuid", "Q1").put("index", 0).put("type", "text").put("name", "姓名")
                                .put("necessary", "1"))
                        .put(new JSONObject().put("uuid", "Q2").put("index", 1).put("type", "radio").put("name", "滿意嗎")
                                .put("necessary", "0").put("value", new JSONArray()
                                        .put(new JSONObject().put("name", "是")).put(new JSONObject().put("name", "否")))));
        return new JSONObject().put("result", new JSONArray().put(survey))
                .put("impt_array", new JSONArray().put(new JSONObject().put("title", "不匯入").put("value", ""))
                        .put(new JSONObject().put("title", "家長滿意度調查").put("value", "S001"))
                        .put(new JSONObject().put("title", "校園安全問卷").put("value", "S002")));
    }

    // ---- taps and looks ----

    private static void settle() {
        for (int i = 0; i < 5; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A tap, well after the last one (the app drops taps that follow too closely). */
    private static void tap(View view) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        view.performClick();
        settle();
    }

    private static ViewGroup tags(Activity activity) {
        return activity.findViewById(R.id.qTagFlowLayout);
    }

    private static View tag(Activity activity, String name) {
        ViewGroup tags = tags(activity);
        for (int i = 0; i < tags.getChildCount(); i++) {
            TextView title = tags.getChildAt(i).findViewById(R.id.titleText);
            if (name.equals(title.getText().toString())) {
                return tags.getChildAt(i);
            }
        }
        throw new AssertionError("no question type " + name);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        return dialog;
    }

    private static String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    private static void confirm() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    private static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("no row " + position, holder);
        return holder.itemView;
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    private SchoolServerStub.Request sent(String apiName) throws InterruptedException {
        SchoolServerRule.awaitMain(() -> find(apiName) != null);
        return find(apiName);
    }

    private SchoolServerStub.Request find(String apiName) {
        SchoolServerStub.Request found = null;
        for (SchoolServerStub.Request request : server.requests()) {
            if (apiName.equals(request.apiName) || request.path.endsWith(apiName)) {
                found = request;
            }
        }
        return found;
    }

    private int count(String apiName) {
        int n = 0;
        for (SchoolServerStub.Request request : server.requests()) {
            n += apiName.equals(request.apiName) ? 1 : 0;
        }
        return n;
    }

    /** Names the survey and goes on to the question design. */
    private static void nameAndNext(SurveyEditActivity activity) {
        type(activity, R.id.tTitleEdit, "校園安全問卷");
        tap(activity.findViewById(R.id.tNextBtn));
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The publish section, through the question design's next button. */
    private static void toPublish(SurveyEditActivity activity) {
        nameAndNext(activity);
        tap(activity.findViewById(R.id.qNextBtn));
    }

    /** Picks the end date and then the end time, as the two pickers that open do. */
    private static void pickEnd(SurveyEditActivity activity, int year, int month, int day, int hour, int minute) {
        tap(activity.findViewById(R.id.sEdateText));
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(year, month, day);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        TimePickerDialog time = (TimePickerDialog) activity.getSupportFragmentManager().findFragmentByTag("eTimePickerDialog");
        assertNotNull(time);
        time.getOnTimeSetListener().onTimeSet(time, hour, minute, 0);
        time.dismiss();
        settle();
    }

    /** Turns on 記名 the way a finger does: the touch, then the switch's own click. */
    private static void register(SurveyEditActivity activity) {
        SwitchCompat registered = activity.findViewById(R.id.sRegSwitch);
        registered.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        registered.performClick();
        settle();
    }

    /** The recipients dialog: a kind (radio) and, in its list, the entry at position. */
    private static void addTarget(SurveyEditActivity activity, String kind, int listId, int position) {
        tap(activity.findViewById(R.id.sPersonBtn));
        AlertDialog people = dialog();
        ViewGroup kinds = people.findViewById(R.id.radioContainerFlexLayout);
        RadioButton radio = null;
        for (int i = 0; i < kinds.getChildCount(); i++) {
            if (kind.equals(((RadioButton) kinds.getChildAt(i)).getText().toString())) {
                radio = (RadioButton) kinds.getChildAt(i);
            }
        }
        assertNotNull("no kind " + kind, radio);
        tap(radio);
        Spinner list = people.findViewById(listId);
        assertEquals(View.VISIBLE, list.getVisibility());
        list.setSelection(position);
        tap(people.findViewById(R.id.addBtn));
    }

    private static JSONObject body(SchoolServerStub.Request request) throws JSONException {
        return new JSONObject(request.body);
    }

    // ---- jobs ----

    @Test
    public void homepageOpensANewSurveyWithTheSchoolsChoices() throws Exception {
        signIn(true);
        SurveyEditActivity activity = open(newSurvey());

        assertEquals("草稿", text(activity, R.id.tStatusText));
        Spinner imports = activity.findViewById(R.id.tImptSpinner);
        assertEquals(3, imports.getAdapter().getCount());
        assertEquals("家長滿意度調查", imports.getAdapter().getItem(1));
        assertEquals(9, tags(activity).getChildCount());
        assertEquals("發布", text(activity, R.id.sNextText));
        assertEquals("{\"uuid\":\"\",\"method\":\"getList\"}", sent("getList").body);
        assertEquals("token-1", sent("getOption").token);
        assertEquals("webapi", body(sent("getOption")).getString("return_type"));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aTextQuestionIsAddedThenEdited() throws Exception {
        signIn(true);
        SurveyEditActivity activity = open(newSurvey());
        nameAndNext(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.qLayout).getVisibility());
        assertEquals("校園安全問卷", text(activity, R.id.qTitleText));

        tap(tag(activity, "單行文字"));
        AlertDialog question = dialog();
        assertEquals("新增第1題（單行文字）", text(question.getWindow().getDecorView(), R.id.titleText));
        type(question.getWindow().getDecorView(), R.id.titleEdit, "您的姓名");
        ((SwitchCompat) question.findViewById(R.id.requiredSwitch)).setChecked(true);
        tap(question.findViewById(R.id.confirmBtn));

        RecyclerView questions = activity.findViewById(R.id.qRecyclerView);
        assertEquals(1, questions.getAdapter().getItemCount());
        assertEquals("01", text(row(questions, 0), R.id.indexText));
        assertEquals("您的姓名＊", text(row(questions, 0), R.id.titleText));

        tap(row(questions, 0).findViewById(R.id.editBtn));
        AlertDialog edit = dialog();
        assertEquals("編輯第1題（單行文字）", text(edit.getWindow().getDecorView(), R.id.titleText));
        assertEquals("您的姓名", text(edit.getWindow().getDecorView(), R.id.titleEdit));
        type(edit.getWindow().getDecorView(), R.id.titleEdit, "學生姓名");
        tap(edit.findViewById(R.id.confirmBtn));
        assertEquals(1, questions.getAdapter().getItemCount());
        assertEquals("學生姓名＊", text(row(questions, 0), R.id.titleText));
    }

    @Test
    public void aChoiceQuestionGetsOptionsAndAJump() throws Exception {
        signIn(true);
        SurveyEditActivity activity = open(newSurvey());
        nameAndNext(activity);
        tap(tag(activity, "單行文字"));
        type(dialog().getWindow().getDecorView(), R.id.titleEdit, "您的姓名");
        tap(dialog().findViewById(R.id.confirmBtn));

        tap(tag(activity, "單選題"));
        AlertDialog question = dialog();
        type(question.getWindow().getDecorView(), R.id.titleEdit, "是否參加");
        tap(question.findViewById(R.id.addBtn));
        tap(question.findViewById(R.id.addBtn));
        RecyclerView options = question.findViewById(R.id.recyclerView);
        assertEquals("2.", text(row(options, 1), R.id.indexText));
        type(row(options, 0), R.id.editText, "參加");
        type(row(options, 1), R.id.editText, "不參加");
        tap(question.findViewById(R.id.confirmBtn));

        RecyclerView questions = activity.findViewById(R.id.qRecyclerView);
        RecyclerView values = row(questions, 1).findViewById(R.id.recyclerView);
        assertEquals("參加", text(row(values, 0), R.id.radioButton));

        // The first option jumps to question 1.
        tap(row(values, 0).findViewById(R.id.linkBtn));
        AlertDialog jump = dialog();
        assertEquals("選擇 參加 將跳題至", text(jump.getWindow().getDecorView(), R.id.titleText));
        RecyclerView targets = jump.findViewById(R.id.recyclerView);
        assertEquals("無跳題", text(row(targets, 0), R.id.titleText));
        assertEquals("01 您的姓名", text(row(targets, 1), R.id.titleText));
        tap(row(targets, 1).findViewById(R.id.titleText));
        tap(jump.findViewById(R.id.confirmBtn));

        values = row(questions, 1).findViewById(R.id.recyclerView);
        assertEquals("跳至 第01題", text(row(values, 0), R.id.linkText));
        JSONObject saved = (JSONObject) SurveyEditActivity.getQuestionList(activity).get(1);
        assertEquals(0, saved.getJSONArray("value").getJSONObject(0).getInt("skip_logic"));
    }

    @Test
    public void aMatrixQuestionGetsRowsAndAnAnswerScale() throws Exception {
        signIn(true);
        SurveyEditActivity activity = open(newSurvey());
        nameAndNext(activity);

        tap(tag(activity, "矩陣題"));
        AlertDialog question = dialog();
        type(question.getWindow().getDecorView(), R.id.titleEdit, "對學校的看法");
        tap(question.findViewById(R.id.addBtn));
        type(row(question.findViewById(R.id.recyclerView), 0), R.id.editText, "教學");
        tap(question.findViewById(R.id.likeBtn));
        assertEquals(5, ((RecyclerView) question.findViewById(R.id.squareRecyclerView)).getAdapter().getItemCount());
        tap(question.findViewById(R.id.confirmBtn));

        RecyclerView questions = activity.findViewById(R.id.qRecyclerView);
        View matrixRow = row(row(questions, 0).findViewById(R.id.recyclerView), 0);
        assertEquals("教學", text(matrixRow, R.id.titleText));
        RecyclerView answers = matrixRow.findViewById(R.id.recyclerView);
        assertEquals(5, answers.getAdapter().getItemCount());
        assertEquals("非常不喜歡", text(row(answers, 0), R.id.radioButton));
    }

    @Test
    public void introductionRatingAndPageBreakAreAddedAndAPageBreakRemoved() throws Exception {
        signIn(true);
        SurveyEditActivity activity = open(newSurvey());
        nameAndNext(activity);

        tap(tag(activity, "引言"));
        type(dialog().getWindow().getDecorView(), R.id.titleEdit, "填寫說明");
        type(dialog().getWindow().getDecorView(), R.id.memoEdit, "請依實際情形作答");
        tap(dialog().findViewById(R.id.confirmBtn));

        tap(tag(activity, "星級評分"));
        AlertDialog rating = dialog();
        type(rating.getWindow().getDecorView(), R.id.titleEdit, "整體滿意度");
        tap(rating.findViewById(R.id.subBtn));
        assertEquals("4", text(rating.getWindow().getDecorView(), R.id.numText));
        tap(rating.findViewById(R.id.confirmBtn));

        tap(tag(activity, "分頁記號"));

        RecyclerView questions = activity.findViewById(R.id.qRecyclerView);
        assertEquals(3, questions.getAdapter().getItemCount());
        assertEquals("請依實際情形作答", text(row(questions, 0), R.id.introText));
        assertEquals(4, ((android.widget.RatingBar) row(questions, 1).findViewById(R.id.ratingBar)).getNumStars());
        tap(row(questions, 2).findViewById(R.id.delBtn));
        assertEquals(2, questions.getAdapter().getItemCount());
    }

    @Test
    public void aDraftIsSavedWithItsQuestions() throws Exception {
        signIn(true);
        SurveyEditActivity activity = open(newSurvey());
        type(activity, R.id.tContentEdit, "請於期限內填寫");
        nameAndNext(activity);
        tap(tag(activity, "數字題"));
        type(dialog().getWindow().getDecorView(), R.id.titleEdit, "家中人數");
        tap(dialog().findViewById(R.id.confirmBtn));
        tap(activity.findViewById(R.id.qNextBtn));
        assertEquals("校園安全問卷", text(activity, R.id.sTitleText));
        pickEnd(activity, 2099, 11, 31, 17, 30);
        assertEquals("188/12/31 17:30", text(activity, R.id.sEdateText));

        tap(activity.findViewById(R.id.sCancelBtn));
        assertEquals("是否暫存問卷?", message());
        confirm();

        JSONObject saved = body(sent("insertList"));
        assertEquals("校園安全問卷", saved.getString("name"));
        assertEquals("請於期限內填寫", saved.getString("memo"));
        assertEquals("0", saved.getString("status"));
        assertEquals("209912311730", saved.getString("etime"));
        assertEquals("0", saved.getString("registered"));
        assertEquals(0, saved.getJSONArray("sendto").length());
        assertEquals("T123456789", saved.getString("teaidno"));
        assertEquals("", saved.getString("impt"));
        assertFalse(saved.has("uuid"));
        JSONObject question = saved.getJSONArray("question").getJSONObject(0);
        assertEquals("number", question.getString("type"));
        assertEquals("家中人數", question.getString("name"));
        SchoolServerRule.awaitMain(activity::isFinishing);
        assertEquals("新增成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRegisteredSurveyIsPublishedToTheChosenTargets() throws Exception {
        signIn(true);
        SurveyEditActivity activity = open(newSurvey());
        toPublish(activity);
        register(activity);
        assertEquals("記名", text(activity, R.id.sRegText));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sendLayout).getVisibility());

        addTarget(activity, "教職員", R.id.spinner, 2);
        RecyclerView targets = activity.findViewById(R.id.recyclerView);
        assertEquals(" 導師 教職員", text(row(targets, 0), R.id.titleText));

        pickEnd(activity, 2099, 0, 15, 8, 0);
        tap(activity.findViewById(R.id.sNextBtn));
        assertEquals("是否發布問卷?", message());
        confirm();

        JSONObject saved = body(sent("insertList"));
        assertEquals("1", saved.getString("status"));
        assertEquals("1", saved.getString("registered"));
        assertEquals("{\"pos_id\":\"02\",\"role\":\"tea\"}", saved.getJSONArray("sendto").getJSONObject(0).toString());
        SchoolServerRule.awaitMain(activity::isFinishing);
        assertEquals(0, count("insertGroup"));
    }

    @Test
    public void chosenTargetsAreAlsoSavedAsACommonGroup() throws Exception {
        signIn(true);
        SurveyEditActivity activity = open(newSurvey());
        toPublish(activity);
        register(activity);
        addTarget(activity, "家長", R.id.spinner, 1);
        tap(activity.findViewById(R.id.sCommonCheck));
        AlertDialog group = dialog();
        assertEquals(" 家長 王小明", text(group.getWindow().getDecorView(), R.id.positionText));
        type(group.getWindow().getDecorView(), R.id.nameEdit, "301家長");
        tap(group.findViewById(R.id.saveBtn));
        assertFalse(group.isShowing());

        pickEnd(activity, 2099, 0, 15, 8, 0);
        tap(activity.findViewById(R.id.sNextBtn));
        confirm();

        JSONObject target = body(sent("insertList")).getJSONArray("sendto").getJSONObject(0);
        assertEquals(501, target.getInt("stdid"));
        assertEquals("301", target.getString("clsno"));
        JSONObject saved = body(sent("insertGroup"));
        assertEquals("301家長", saved.getString("group_name"));
        assertEquals("par", saved.getJSONArray("sendto").getJSONObject(0).getString("role"));
        SchoolServerRule.awaitMain(activity::isFinishing);
        assertEquals("新增成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCommonGroupBringsAllItsTargets() throws Exception {
        signIn(true);
        SurveyEditActivity activity = open(newSurvey());
        toPublish(activity);
        register(activity);
        addTarget(activity, "常用對象", R.id.spinner, 1);

        RecyclerView targets = activity.findViewById(R.id.recyclerView);
        assertEquals(2, targets.getAdapter().getItemCount());
        assertEquals(" 一年級 學生", text(row(targets, 0), R.id.titleText));
        assertEquals(" 二年級 學生", text(row(targets, 1), R.id.titleText));
    }

    @Test
    public void aSurveyIsEditedDroppingOneOfItsQuestions() throws Exception {
        answer("getList.json", savedSurvey(0, "0"));
        signIn(true);
        SurveyEditActivity activity = open(existing("isedit"));

        assertEquals("校園安全問卷", ((EditText) activity.findViewById(R.id.tTitleEdit)).getText().toString());
        assertEquals("填寫中", text(activity, R.id.tStatusText));
        assertEquals(2, ((Spinner) activity.findViewById(R.id.tImptSpinner)).getSelectedItemPosition());
        assertTrue(((SwitchCompat) activity.findViewById(R.id.sRegSwitch)).isChecked());
        assertTrue(((CheckBox) activity.findViewById(R.id.sMailcheckBox)).isChecked());
        assertEquals("家長個別填寫", text(activity, R.id.sParText));
        assertEquals(" 導師 教職員", text(row(activity.findViewById(R.id.recyclerView), 0), R.id.titleText));
        RecyclerView questions = activity.findViewById(R.id.qRecyclerView);
        assertEquals(2, questions.getAdapter().getItemCount());

        tap(activity.findViewById(R.id.tNextBtn));
        tap(row(questions, 0).findViewById(R.id.delBtn));
        tap(activity.findViewById(R.id.qNextBtn));
        tap(activity.findViewById(R.id.sCancelBtn));
        confirm();

        JSONObject saved = body(sent("insertList"));
        assertEquals("S100", saved.getString("uuid"));
        assertEquals("S002", saved.getString("impt"));
        assertEquals("202501010800", saved.getString("stime"));
        assertEquals("1", saved.getString("send_mail"));
        assertEquals("1", saved.getString("par_multi_reply"));
        JSONArray sent = saved.getJSONArray("question");
        assertEquals(2, sent.length());
        assertEquals("Q2", sent.getJSONObject(0).getString("uuid"));
        assertEquals(0, sent.getJSONObject(0).getInt("index"));
        assertEquals("{\"uuid\":\"Q1\",\"isdel\":true}", sent.getJSONObject(1).toString());
        SchoolServerRule.awaitMain(activity::isFinishing);
        assertEquals("編輯成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCopyStartsAfreshWithoutTheOriginalsIds() throws Exception {
        answer("getList.json", savedSurvey(3, "1"));
        signIn(true);
        SurveyEditActivity activity = open(existing("iscopy"));
        toPublish(activity);

        // The original's answers and generated list don't bind the copy.
        tap(activity.findViewById(R.id.sPersonBtn));
        assertNotNull(dialog().findViewById(R.id.radioContainerFlexLayout));
        dialog().dismiss();
        tap(activity.findViewById(R.id.sCancelBtn));
        confirm();

        JSONObject saved = body(sent("insertList"));
        assertFalse(saved.has("uuid"));
        assertFalse(saved.getJSONArray("question").getJSONObject(0).has("uuid"));
        assertEquals(2, saved.getJSONArray("question").length());
        SchoolServerRule.awaitMain(activity::isFinishing);
        assertEquals("複製成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCoverPhotoIsUploadedBeforeTheSurveyIsSaved() throws Exception {
        signIn(true);
        SurveyEditActivity activity = open(newSurvey());
        pickCover(activity);

        toPublish(activity);
        pickEnd(activity, 2099, 0, 15, 8, 0);
        tap(activity.findViewById(R.id.sCancelBtn));
        confirm();

        SchoolServerStub.Request upload = sent("appparser/save");
        assertEquals("oauth_upload/service/web-appparser/appparser/save", upload.path);
        assertEquals("central/webapi/upload/web-survey123/cover.jpg", body(sent("insertList")).getString("cover"));
    }

    @Test
    public void aQuestionsPictureIsUploadedWithTheSurvey() throws Exception {
        signIn(true);
        SurveyEditActivity activity = open(newSurvey());
        nameAndNext(activity);
        tap(tag(activity, "日期"));
        AlertDialog question = dialog();
        type(question.getWindow().getDecorView(), R.id.titleEdit, "出生日期");
        pickPhoto(activity, question.findViewById(R.id.picBtn));
        assertEquals(View.VISIBLE, question.findViewById(R.id.picLayout).getVisibility());
        tap(question.findViewById(R.id.confirmBtn));
        RecyclerView questions = activity.findViewById(R.id.qRecyclerView);
        assertEquals(View.VISIBLE, row(questions, 0).findViewById(R.id.coverImage).getVisibility());

        tap(activity.findViewById(R.id.qNextBtn));
        pickEnd(activity, 2099, 0, 15, 8, 0);
        tap(activity.findViewById(R.id.sCancelBtn));
        confirm();

        assertTrue(sent("appparser/save").body.contains("web-survey123"));
        JSONObject sentQuestion = body(sent("insertList")).getJSONArray("question").getJSONObject(0);
        assertEquals("central/webapi/upload/web-survey123/cover.jpg", sentQuestion.getString("cover"));
        assertFalse(sentQuestion.has("upload"));
    }

    /** 上傳封面, 圖片庫, and the photo chosen in the system's picker. */
    private static void pickCover(SurveyEditActivity activity) throws IOException {
        pickPhoto(activity, activity.findViewById(R.id.tPicBtn));
    }

    private static void pickPhoto(SurveyEditActivity activity, View button) throws IOException {
        tap(button);
        shadowOf(dialog()).clickOnItem(1);
        settle();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        File photo = new File(activity.getCacheDir(), "cover.jpg");
        Files.write(photo.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        settle();
    }

    // ---- rules and error paths ----

    @Test
    public void aSurveyWithoutANameStaysOnItsSettings() throws Exception {
        signIn(true);
        SurveyEditActivity activity = open(newSurvey());
        tap(activity.findViewById(R.id.tNextBtn));
        assertEquals("請輸入問卷名稱", message());
        assertEquals(View.GONE, activity.findViewById(R.id.qLayout).getVisibility());
    }

    @Test
    public void questionDialogsKeepIncompleteQuestionsOpen() throws Exception {
        signIn(true);
        SurveyEditActivity activity = open(newSurvey());
        nameAndNext(activity);

        tap(tag(activity, "日期"));
        AlertDialog date = dialog();
        tap(date.findViewById(R.id.confirmBtn));
        assertEquals("請輸入標題", message());
        assertTrue(date.isShowing());

        tap(tag(activity, "多選題"));
        AlertDialog choice = dialog();
        type(choice.getWindow().getDecorView(), R.id.titleEdit, "興趣");
        tap(choice.findViewById(R.id.confirmBtn));
        assertEquals("請新增題目選項", message());

        tap(tag(activity, "矩陣題"));
        AlertDialog matrix = dialog();
        type(matrix.getWindow().getDecorView(), R.id.titleEdit, "看法");
        tap(matrix.findViewById(R.id.addBtn));
        tap(matrix.findViewById(R.id.confirmBtn));
        assertEquals("請新增答案選項", message());
        assertEquals(0, SurveyEditActivity.getQuestionList(activity).size());
    }

    @Test
    public void ratingStarsStayBetweenOneAndTen() throws Exception {
        signIn(true);
        SurveyEditActivity activity = open(newSurvey());
        nameAndNext(activity);
        tap(tag(activity, "星級評分"));
        AlertDialog rating = dialog();
        for (int i = 0; i < 7; i++) {
            tap(rating.findViewById(R.id.addBtn));
        }
        assertEquals("10", text(rating.getWindow().getDecorView(), R.id.numText));
        for (int i = 0; i < 12; i++) {
            tap(rating.findViewById(R.id.subBtn));
        }
        assertEquals("1", text(rating.getWindow().getDecorView(), R.id.numText));
    }

    @Test
    public void aSurveyNeedsAnEndAfterItsStart() throws Exception {
        signIn(true);
        SurveyEditActivity activity = open(newSurvey());
        toPublish(activity);
        assertEquals("請選擇時間", text(activity, R.id.sEdateText));
        tap(activity.findViewById(R.id.sNextBtn));
        confirm();
        assertEquals("請選擇填寫結束時間", message());

        pickEnd(activity, 2000, 0, 1, 0, 0);
        tap(activity.findViewById(R.id.sNextBtn));
        confirm();
        assertEquals("結束時間不得小於起始時間", message());
        assertEquals(0, count("insertList"));
    }

    @Test
    public void aRegisteredSurveyNeedsTargets() throws Exception {
        signIn(true);
        SurveyEditActivity activity = open(newSurvey());
        toPublish(activity);
        register(activity);
        pickEnd(activity, 2099, 0, 15, 8, 0);
        tap(activity.findViewById(R.id.sNextBtn));
        confirm();
        assertEquals("請選擇問卷對象", message());
        assertEquals(0, count("insertList"));
    }

    @Test
    public void withoutPublishPermissionASurveyIsSentForReview() throws Exception {
        signIn(false);
        SurveyEditActivity activity = open(newSurvey());
        assertEquals("送審", text(activity, R.id.sNextText));
        toPublish(activity);
        pickEnd(activity, 2099, 0, 15, 8, 0);
        tap(activity.findViewById(R.id.sNextBtn));
        confirm();
        assertEquals("5", body(sent("insertList")).getString("status"));
    }

    @Test
    public void anAnsweredSurveyKeepsItsQuestionsAndAGeneratedListItsTargets() throws Exception {
        answer("getList.json", savedSurvey(2, "1"));
        signIn(true);
        SurveyEditActivity activity = open(existing("isedit"));
        nameAndNext(activity);

        assertEquals(View.INVISIBLE, row(activity.findViewById(R.id.qRecyclerView), 0).findViewById(R.id.delBtn).getVisibility());
        tap(tag(activity, "單行文字"));
        assertEquals("問卷已有人填寫，不可編輯題目", message());

        tap(activity.findViewById(R.id.qNextBtn));
        tap(activity.findViewById(R.id.sPersonBtn));
        assertEquals("問卷清單已產生，不可編輯發送對象", message());
    }

    @Test
    public void aRefusedSaveShowsTheServersWordsAndMayBeSentAgain() throws Exception {
        answer("insertList.json", new JSONObject().put("result", new JSONArray().put(new JSONObject().put("value", 0)))
                .put("message", "問卷名稱重複"));
        signIn(true);
        SurveyEditActivity activity = open(newSurvey());
        toPublish(activity);
        pickEnd(activity, 2099, 0, 15, 8, 0);
        tap(activity.findViewById(R.id.sCancelBtn));
        confirm();
        sent("insertList");
        SchoolServerRule.awaitMain(() -> "問卷名稱重複".equals(String.valueOf(shadowOf(dialog()).getMessage())));
        assertFalse(activity.isFinishing());

        tap(activity.findViewById(R.id.sCancelBtn));
        confirm();
        SchoolServerRule.awaitMain(() -> count("insertList") == 2);
    }

    @Test
    public void aCoverTheServerRefusesStopsTheSave() throws Exception {
        answer("oauth_upload/service/web-appparser/appparser/save.json",
                new JSONObject().put("http_status", 400).put("message", "E12:副檔名不在白名單"));
        signIn(true);
        SurveyEditActivity activity = open(newSurvey());
        pickCover(activity);
        toPublish(activity);
        pickEnd(activity, 2099, 0, 15, 8, 0);
        tap(activity.findViewById(R.id.sCancelBtn));
        confirm();

        sent("appparser/save");
        SchoolServerRule.awaitMain(() -> "只提供副檔名為pdf, xls, xlsx, doc, docx的檔案上傳".equals(String.valueOf(shadowOf(dialog()).getMessage())));
        assertEquals(0, count("insertList"));
    }

    @Test
    public void aCommonGroupNeedsAName() throws Exception {
        signIn(true);
        SurveyEditActivity activity = open(newSurvey());
        toPublish(activity);
        register(activity);
        CheckBox common = activity.findViewById(R.id.sCommonCheck);
        tap(common);
        AlertDialog group = dialog();
        tap(group.findViewById(R.id.saveBtn));
        assertEquals("請輸入群組名稱", ShadowToast.getTextOfLatestToast());
        assertTrue(group.isShowing());
        tap(group.findViewById(R.id.cancelBtn));
        assertFalse(common.isChecked());
    }

    @Test
    public void backStepsToThePreviousSectionThenLeaves() throws Exception {
        signIn(true);
        SurveyEditActivity activity = open(newSurvey());
        toPublish(activity);
        activity.onTopBarBack();
        settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.qLayout).getVisibility());
        activity.onTopBarBack();
        activity.onTopBarBack();
        assertTrue(activity.isFinishing());
    }
}
