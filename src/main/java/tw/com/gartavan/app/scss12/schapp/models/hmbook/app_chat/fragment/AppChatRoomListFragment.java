/*
 * Shows the chat rooms for one class and subject as a scrolling list, with two pickers that narrow
 * it by teacher or student, a keyword search over each room's last message, and ways to open a
 * room or the broadcast screen. The lifecycle sets the order: onAttach stores the context,
 * onViewCreated binds views, listeners and the adapter, and every onResume posts a getChatList
 * request. The response fills chatRoomMap, allRoomList and filteredRoomList, tags each row with
 * its position as "index", and builds the picker options. Each filter rebuilds filteredRoomList
 * from chatRoomMap and sorts it by that index before handing it to the adapter.
 */
package tw.com.gartavan.app.scss12.schapp.models.hmbook.app_chat.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import model.ChatManager;

import widget.DialogBuilder;
import widget.ShapeBuilder;

import com.makeramen.roundedimageview.RoundedImageView;

import adapter.ChatListAdapter;
import adapter.ChatViewHolder;

import util.DateUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import image.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.models.hmbook.app_chat.AppChatBroadcastActivity;
import tw.com.gartavan.app.scss12.schapp.models.hmbook.app_chat.AppChatRoomActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import network.ApiRequest;

import app.AppContext;

import app.core.AppLog;
import core.AppSession;

public class AppChatRoomListFragment extends Fragment {

    private final String logTag = "AppChatRoomListFragment";
    /**
     * Maps chat_id to its room JSON; both filters read from it. If two rows share a chat_id, the
     * later one replaces the earlier here, but both stay in allRoomList.
     */
    private Map chatRoomMap = new HashMap();
    /**
     * Every room row in response order; onCancelSearchClick copies it back into the visible list.
     */
    private List allRoomList = new ArrayList();
    /**
     * The rows the adapter is currently given; the response handler and both filters clear and
     * refill it.
     */
    private List filteredRoomList = new ArrayList();
    /**
     * Picker entries shaped as {"name", "value"}, always starting with the "all" entry once a
     * non-empty response has arrived.
     */
    private JSONArray teacherOptions = new JSONArray();
    private JSONArray studentOptions = new JSONArray();
    /**
     * An empty object means no teacher filter; filterByOptions tests length() rather than the
     * value.
     */
    private JSONObject selectedTeacher = new JSONObject();
    private JSONObject selectedStudent = new JSONObject();
    private RecyclerView recyclerView;
    private ChatListAdapter adapter;
    private LayoutInflater inflater;
    private Context context;
    private Activity activity;
    private AppSession session;
    private ProgressDialog progressDialog;
    private ChatManager schoolInfo;
    private LinearLayout optionLayout, teacherOptionLayout, studentOptionLayout;
    private LinearLayout searchLayout;
    private AlleTextView tvTeacherOption, tvStudentOption;
    private ImageView ivSearch, ivBroadcast, ivCancelSearch;
    private EditText etSearch;
    /**
     * Sent with the list request, the room screen and the broadcast screen, so they must be set
     * before onResume runs.
     */
    private String classNo = "", subjectNo = "";
    /**
     * The last submitted search text; bindChatRoomItem reads it to highlight matches, so it also
     * affects rows drawn after the search.
     */
    private String keyword = "";

    public static AppChatRoomListFragment newInstance() {
        return new AppChatRoomListFragment();
    }

    /**
     * 設定 班級 / 學科
     */
    public void setClassAndSubject(JSONObject obj) {
        // optString returns an empty string for a missing key, so a blank subno shows the teacher
        // picker in initData.
        classNo = obj.optString("clsno");
        subjectNo = obj.optString("subno");
    }

    /**
     * 繫結 View
     */
    private void bindViews(View view) {
        //binding
        optionLayout = view.findViewById(R.id.linear_option);
        teacherOptionLayout = view.findViewById(R.id.linear_teacher_option);
        studentOptionLayout = view.findViewById(R.id.linear_student_option);
        searchLayout = view.findViewById(R.id.linear_search);
        tvTeacherOption = view.findViewById(R.id.tv_teacher_option);
        tvStudentOption = view.findViewById(R.id.tv_student_option);
        ivSearch = view.findViewById(R.id.img_search);
        ivBroadcast = view.findViewById(R.id.img_broadcast);
        ivCancelSearch = view.findViewById(R.id.img_cancel_search);
        etSearch = view.findViewById(R.id.et_search);
        recyclerView = view.findViewById(R.id.recyclerView);
        // The search bar starts hidden and only appears after the search icon is tapped, which
        // hides the option bar in its place.
        searchLayout.setVisibility(View.GONE);

        //bindEvents
        bindListeners();
        // Uses the context stored in onAttach, which runs before onViewCreated calls this.
        setupRecyclerView();
    }

    /**
     * 初始化 View 資料
     */
    private void initData() {
        // Runs from onResume, after bindViews, because it changes the visibility of views bound
        // there.
        session = AppSession.getInstance();
        inflater = LayoutInflater.from(context);
        schoolInfo = AppContext.getInstance().getChatManager();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.loading));
        //teacherOptionLayout 有班級 / 科目代表是在教學清單,要隱藏
        teacherOptionLayout.setVisibility(StringUtil.isBlank(subjectNo) ? View.VISIBLE : View.GONE);
        // The student picker and the broadcast icon appear only when the chat manager reports the
        // user type "sch".
        studentOptionLayout.setVisibility("sch".equals(schoolInfo.getUserType()) ? View.VISIBLE : View.GONE);
        ivBroadcast.setVisibility("sch".equals(schoolInfo.getUserType()) ? View.VISIBLE : View.GONE);

        // The dialog is dismissed in both onSuccess and onError of the request that follows.
        progressDialog.show();
        loadChatRoomList();
    }

    /**
     * 開啟聊天室
     * @param o 聊天室資料
     */
    private void openChatRoom(JSONObject o, View v) {
        //other data
        try {
            // Writes into the same JSON object held in chatRoomMap, so these keys stay on the row
            // after the room is opened.
            o.put("clsno", classNo);
            o.put("selected_subno", subjectNo);
        } catch (Exception e) {
            AppLog.error(logTag, e.toString());
        }

        Intent intent = new Intent(context, AppChatRoomActivity.class);
        intent.putExtra("chatRoomData", o.toString());
        startActivity(intent);
    }

    /**
     * listener for searchEditor
     */
    private boolean onSearchEditorAction(TextView v, int actionId, KeyEvent event) {
        // The keyboard is hidden for every editor action, not only for search.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
        // Returning false for other actions leaves them to the default editor handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            //get search text
            keyword = etSearch.getText().toString();
            // An empty keyword matches every room that has a last_rply object, because
            // contains("") is always true.
            filterByKeyword();
            return true;
        }
        return false;
    }

    /**
     * listener for teacherOptionLayout 選老師
     */
    private void onTeacherOptionClick(View v) {
        showOptionPicker("teacher");
    }

    /**
     * listener for studentOptionLayout 選學生
     */
    private void onStudentOptionClick(View v) {
        showOptionPicker("student");
    }

    /**
     * listener for ivSearch 按下搜尋 icon
     */
    private void onSearchIconClick(View v) {
        optionLayout.setVisibility(View.GONE);
        searchLayout.setVisibility(View.VISIBLE);
    }

    /**
     * listener for ivBroadcast 按下廣播 icon
     */
    private void onBroadcastClick(View v) {
        //jump to AppChatBroadcastActivity.class
        Intent intent = new Intent(context, AppChatBroadcastActivity.class);
        intent.putExtra("clsno", classNo);
        intent.putExtra("subno", subjectNo);
        startActivity(intent);
    }


    /**
     * listener for ivCancelSearch 取消搜尋
     */
    private void onCancelSearchClick(View v) {
        optionLayout.setVisibility(View.VISIBLE);
        searchLayout.setVisibility(View.GONE);
        //clear searchText & keyword
        etSearch.setText("");
        keyword = "";
        // Restores every loaded row in response order. It does not reapply the teacher or student
        // choice, and their labels are left as they were.
        filteredRoomList = new ArrayList(allRoomList);
        adapter.setData(filteredRoomList);
    }
    private void bindListeners() {
        // Called from bindViews, so these listeners are attached again each time the view is
        // created.
        etSearch.setOnEditorActionListener((v, actionId, event) -> onSearchEditorAction(v, actionId, event));
        teacherOptionLayout.setOnClickListener(v -> onTeacherOptionClick(v));
        studentOptionLayout.setOnClickListener(v -> onStudentOptionClick(v));
        ivSearch.setOnClickListener(v -> onSearchIconClick(v));
        ivBroadcast.setOnClickListener(v -> onBroadcastClick(v));
        ivCancelSearch.setOnClickListener(v -> onCancelSearchClick(v));
    }

    private void setupRecyclerView() {
        //bindView
        adapter = new ChatListAdapter(
                context,
                R.layout.item_app_chat_room_list,
                (holder, o, i) -> bindChatRoomItem(holder, o, i)
        );
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
    }

    /**
     * 顯示 - 選項 option picker
     * @param tag "teacher" 或 "student"
     */
    private void showOptionPicker(String tag) {
        // Any tag other than "teacher" uses the student options.
        JSONArray options = tag.equals("teacher") ? teacherOptions : studentOptions;
        //show dialog
        DialogBuilder.with(context)
                .setTitle("請選擇")
                .setCancelable(false)
                .setItems(options, "name", (dialog, which, selectedOption) -> {
                    // The callback receives the chosen option object, whose "value" is "all" for
                    // the default entry.
                    onOptionSelected(tag, dialog, which, selectedOption);
                })
                .showList();
    }


    /**
     * 取得聊天室資料
     */
    private void loadChatRoomList() {
        String url = "web-clm2/service/oauth_data/hmbook_chat/select";
        JSONObject data = new JSONObject();
        try {
            data.put("method", "getChatList");
            data.put("clsno", classNo);
            data.put("subno", subjectNo);
        } catch (JSONException e) {
            AppLog.error(logTag, e.toString());
        }

        // The base URL comes from the session, and the path is relative to it.
        ApiRequest rq = new ApiRequest(AppSession.getInstance().getApiUrl(), url);
            rq.setAccessToken(session.getAccessToken())
            .setParams(data)
            .request("POST", new ApiRequest.ApiCallback() {
                @Override
                public void onSuccess(JSONArray results, JSONObject extra) {
                    String method = "getChatRoomList";
                    AppLog.debug(logTag, String.format("%s: extra = %s, results = %s", method, extra, results));

                    // The dialog is dismissed before the empty check, so an empty response still
                    // closes it.
                    progressDialog.dismiss();
                    // An empty result returns before anything is cleared, so the previous rooms,
                    // options and list stay on screen.
                    if (results.length() == 0) {
                        return;
                    }

                    chatRoomMap.clear();
                    filteredRoomList.clear();
                    allRoomList.clear();

                    teacherOptions = new JSONArray();
                    studentOptions = new JSONArray();
                    try {
                        // The same default object goes into both option arrays. Picking it in
                        // either picker clears only that picker's selection.
                        JSONObject defaultOption = new JSONObject();
                        defaultOption.put("name", "顯示全部");
                        defaultOption.put("value", "all");
                        teacherOptions.put(defaultOption);
                        studentOptions.put(defaultOption);

                        //檢查教師 / 學生重複
                        Set<String> teacherSet = new HashSet<>();
                        Set<Integer> studentSet = new HashSet<>();
                        String space = " ";
                        for (int i = 0; i < results.length(); i++) {
                            JSONObject roomData = results.optJSONObject(i);
                            // Records the response position so the filters can restore server
                            // order after iterating the unordered HashMap. For example, if rows 2
                            // and 0 match, they are shown as 0 then 2.
                            roomData.put("index", i);
                            String chat_id = roomData.optString("chat_id");
                            chatRoomMap.put(chat_id, roomData);

                            //去除重複教師
                            String subno = roomData.optString("subno");
                            // Teachers are deduplicated by subno, so the label comes from the
                            // first room with that subno. Two rooms with subno X give one option
                            // named after the first room's teaname(lcname).
                            if (!teacherSet.contains(subno)) {
                                String teaname = roomData.optString("teaname");
                                String lcname = roomData.optString("lcname");
                                JSONObject teacherOption = new JSONObject();
                                teacherOption.put("name", teaname + "(" + lcname + ")");
                                teacherOption.put("value", subno);
                                teacherOptions.put(teacherOption);
                                teacherSet.add(subno);
                            }

                            //去除重複學生
                            int stdid = roomData.optInt("stdid");
                            // Students are deduplicated by the integer stdid. Rows without a stdid
                            // all read as 0 and collapse into one option.
                            if (!studentSet.contains(stdid)) {
                                String no = roomData.optString("no");
                                String stdname = roomData.optString("stdname");
                                JSONObject studentOption = new JSONObject();
                                studentOption.put("name", no + "號" + space + stdname);
                                studentOption.put("value", stdid);
                                studentOptions.put(studentOption);
                                studentSet.add(stdid);
                            }

                            //add to data list
                            allRoomList.add(roomData);
                            filteredRoomList.add(roomData);
                        }

                        // Any JSON error stops the loop early and skips this call, leaving the
                        // lists partly filled.
                        if (selectedTeacher.length() > 0 || selectedStudent.length() > 0) {
                            filterByOptions();
                        } else {
                            adapter.setData(filteredRoomList);
                        }
                    } catch (Exception e) {
                        AppLog.error(logTag, e.toString());
                    }

                }

                @Override
                public void onError(String errMsg) {
                    String method = "getChatRoomList";
                    AppLog.debug(logTag, String.format("%s: result = %s", method, errMsg));
                    progressDialog.dismiss();
                    DialogBuilder.with(context)
                            .setTitle(getString(R.string.error))
                            .setMessage(errMsg)
                            .show();
                }
            });
    }

    /**
     * Called by the adapter for each row. It must reset every text field, because a row view may
     * still hold another room's values.
     */
    private void bindChatRoomItem(ChatViewHolder holder, final JSONObject data, int position) {
        //binding
        ConstraintLayout constraintBg = holder.findViewById(R.id.constraint_bg); //整體 背景
        View viewMark = holder.findViewById(R.id.view_mark); //沒用
        RoundedImageView imgPic = holder.findViewById(R.id.img_pic); //學生頭貼
        AlleTextView tvStdClass = holder.findViewById(R.id.tv_std_class); //學生班級
        AlleTextView tvStdSeat = holder.findViewById(R.id.tv_std_seat); //學生座號
        AlleTextView tvStdName = holder.findViewById(R.id.tv_std_name); //學生姓名
        AlleTextView tvGroupCount = holder.findViewById(R.id.tv_group_count); //群組人數
        AlleTextView tvTeaName = holder.findViewById(R.id.tv_tea_name); //教師姓名 & 科目
        AlleTextView tvContent = holder.findViewById(R.id.tv_content); //最後一則訊息
        AlleTextView tvTime = holder.findViewById(R.id.tv_date_time); //時間
        AlleTextView tvMessageCount = holder.findViewById(R.id.tv_message_count); //顯示，若 > 0

        //設定未讀通知數背景
        ShapeBuilder.with(context)
                .setColor("#C44848")
                .setPadding(0f, 0f, 6f, 6f)
                .setRadius(20f)
                .applyTo(tvMessageCount);

        //set data
        ImageLoader.loadStudentPhoto(imgPic, schoolInfo.getSchoolId(), data.optInt("stdid"));
        tvStdClass.setText(data.optString("classname"));
        tvStdSeat.setText(String.format("%s號", data.optString("no")));
        tvStdName.setText(data.optString("stdname"));
        tvTeaName.setText(String.format("%s(%s)", data.optString("teaname"), data.optString("lcname")));
        tvContent.setText("");
        tvTime.setText("");

        //set last_rply data
        JSONObject last_rply = new JSONObject();
        try {
            // last_rply is read as a string and parsed here. If that fails, the catch leaves
            // content and time blank instead of skipping the whole row.
            last_rply = new JSONObject(data.optString("last_rply"));
            String content = last_rply.optString("content");

            String lastReply = content;
            String targetStr = keyword;
            SpannableString spannable = new SpannableString(lastReply);
            int color = Color.parseColor("#E6953D");
            // Each occurrence of the keyword is coloured. For keyword "ab" in "abcab", the spans
            // cover [0,2) and [3,5).
            if (!TextUtils.isEmpty(targetStr)) {
                int startIndex = lastReply.indexOf(targetStr);
                while (startIndex >= 0) {
                    int endIndex = startIndex + targetStr.length();
                    ForegroundColorSpan colorSpan = new ForegroundColorSpan(color);
                    spannable.setSpan(colorSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // The next search starts at the end of the previous match, so overlaps are not
                    // double-marked: "aa" in "aaa" only marks [0,2).
                    startIndex = lastReply.indexOf(targetStr, endIndex);
                }
            }

            tvContent.setText(spannable);

            String hmDate = last_rply.optString("hmdate");
            String today = DateUtil.getToday(8);
            // Shows only the time when hmdate equals today's date, and otherwise the full date.
            boolean isToday = DateUtil.compareDate(today, hmDate) == 0;
            String dateTimePattern = isToday ? "HH:mm" : "yyyy/MM/dd"; //如果是當天顯示 00:00 ，反之顯示日期
            tvTime.setText(DateUtil.format(last_rply.optString("rplytime"), dateTimePattern));
        } catch (Exception e) {
            AppLog.error(logTag, e.toString());
        }

        tvGroupCount.setText(String.valueOf(data.optInt("member_count")));
        // A missing unread_count defaults to 0, which hides the badge.
        int unreadCount = data.optInt("unread_count", 0);
        tvMessageCount.setVisibility(unreadCount == 0 ? View.GONE : View.VISIBLE);
        tvMessageCount.setText(String.valueOf(unreadCount));

        //set listener
        constraintBg.setOnClickListener(v -> openChatRoom(data, v));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppLog.debug(logTag, "onViewCreated");
        // bindViews must run before onResume's initData, because initData uses views and the
        // adapter created here.
        bindViews(view);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_app_chat_room_list, container, false);
        AppLog.debug(logTag, "onCreateView");
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        AppLog.debug(logTag, "onAttach");
        // Stored for later use by dialogs, intents and the adapter, since they are built outside
        // the lifecycle callbacks.
        this.context = context;
        this.activity = getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.debug(logTag, "onResume");
        // Runs on every resume, so coming back from a room shows the progress dialog and reloads
        // the list.
        initData();
    }

    /**
     * for filter Tool Bar
     * @param tag "teacher" 或 "student"
     * @param selectedOption 選到的選項
     */
    private void onOptionSelected(String tag, DialogInterface dialog, int which, JSONObject selectedOption) {
        AppLog.debug(logTag, "tag = " + tag + "selectedOption = " + selectedOption);
        String text = selectedOption.optString("name");
        String value = selectedOption.optString("value");
        // The "all" option, whose value comes from the default entry built in onSuccess, resets
        // the selection to an empty object and restores the placeholder label.
        boolean isDefault = "all".equals(value);
        switch (tag) {
            case "teacher":
                if (isDefault) {
                    selectedTeacher = new JSONObject();
                    tvTeacherOption.setText("選擇教師");
                }

                else {
                    selectedTeacher = selectedOption;
                    tvTeacherOption.setText(text);
                }

                break;
            case "student":
                if (isDefault) {
                    selectedStudent = new JSONObject();
                    tvStudentOption.setText("選擇學生");
                }

                else {
                    selectedStudent = selectedOption;
                    tvStudentOption.setText(text);
                }

                break;
        }

        //然後要做篩選
        filterByOptions();
    }

    private void filterByOptions() {
        filteredRoomList.clear();
        // optString turns the integer stdid option value into text, so it can be compared with the
        // row's stdid read as a string below.
        String selectedTeacherValue = selectedTeacher.optString("value", "");
        String selectedStudentValue = selectedStudent.optString("value", "");
        // A filter is active only when a non-default option has been chosen; the teacher and
        // student filters are combined with AND.
        boolean hasTeacherFilter = selectedTeacher.length() > 0;
        boolean hasStudentFilter = selectedStudent.length() > 0;
        // Rebuilds from every room, so the keyword filter is not carried over. Each kind of filter
        // replaces the other's result.
        for (Object o : chatRoomMap.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            JSONObject roomData = (JSONObject) entry.getValue();
            String subno = roomData.optString("subno");
            String stdid = roomData.optString("stdid");
            boolean matchesTeacher = !hasTeacherFilter || subno.equals(selectedTeacherValue);
            boolean matchesStudent = !hasStudentFilter || stdid.equals(selectedStudentValue);
            if (matchesTeacher && matchesStudent) {
                filteredRoomList.add(roomData);
            }
        }

        // sort
        Collections.sort(filteredRoomList, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject o1, JSONObject o2) {
                // Restores the order of the server response, because HashMap iteration order is
                // unrelated to it.
                return Integer.compare(o1.optInt("index"), o2.optInt("index"));
            }
        });

        AppLog.debug(logTag, "dataList = " + filteredRoomList.toString());
        adapter.setData(filteredRoomList);
    }

    /**
     * for filter search Bar
     */
    private void filterByKeyword() {
        AppLog.debug(logTag, "keyword = " + keyword);
        filteredRoomList.clear();
        // Also rebuilds from all rooms, ignoring any chosen teacher or student.
        for (Object o : chatRoomMap.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            JSONObject roomData = (JSONObject) entry.getValue();
            JSONObject reply = roomData.optJSONObject("last_rply");
            // Rooms whose last_rply is absent, or is not a JSON object, never match any keyword.
            if (reply != null) {
                String content = reply.optString("content", "");
                // The match is case-sensitive and uses plain substring search, the same as the
                // highlighting in bindChatRoomItem.
                if (content.contains(keyword)) {
                    filteredRoomList.add(roomData);
                }
            }
        }

        // sort
        Collections.sort(filteredRoomList, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject o1, JSONObject o2) {
                return Integer.compare(o1.optInt("index"), o2.optInt("index"));
            }
        });
        adapter.setData(filteredRoomList);
    }
}
