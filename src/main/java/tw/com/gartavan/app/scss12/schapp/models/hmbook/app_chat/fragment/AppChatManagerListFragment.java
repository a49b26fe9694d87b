/*
 * Lists classes with their conflict counts from the server and lets the user narrow the list by
 * grade and by class through option dialogs. onViewCreated binds the views and creates the
 * adapter. Every onResume then rebuilds the grade options, shows a loading dialog and posts the
 * getConflictClassList request. Its callback fills classMap, allClasses and filteredClasses,
 * rebuilds the class options and hands the list to the adapter. Picking an option updates
 * selectedGrade or selectedClass and calls refreshFilteredList, which rebuilds filteredClasses
 * from classMap; tapping a row opens the room list for that class when ChatHelper.canOpenRoomList
 * allows it.
 */
package tw.com.gartavan.app.scss12.schapp.models.hmbook.app_chat.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import model.ChatManager;

import widget.DialogBuilder;
import widget.ShapeBuilder;

import adapter.ChatListAdapter;
import adapter.ChatViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.models.hmbook.app_chat.AppChatManagerRoomListActivity;
import tw.com.gartavan.app.scss12.schapp.models.hmbook.app_chat.ChatHelper;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import ug.GradeNames;

import network.ApiRequest;

import app.AppContext;
import yf.ChatDataStore;

import app.core.AppLog;
import core.AppSession;

public class AppChatManagerListFragment extends Fragment {

    private final String logTag = "AppChatManagerListFragment";
    private Context context;
    private Activity activity;
    private LayoutInflater inflater;
    private AppSession session;
    private ProgressDialog loadingDialog;
    private ChatManager chatManager;

    private AlleTextView seYearOptionView, classOptionView;
    private RecyclerView classListView;

    /**
     * Keyed by clsno, so two response items with the same clsno leave only the later one here
     * while allClasses keeps both; the filtered list is built from this map.
     */
    private Map classMap = new HashMap<>();
    /**
     * Every fetched class in response order; read only when building the class option list.
     */
    private List allClasses = new ArrayList<>();
    /**
     * The list handed to the adapter; it is cleared and refilled in place on each filter change
     * and each fetch.
     */
    private List filteredClasses = new ArrayList<>();

    private JSONArray gradeOptions = new JSONArray();
    private JSONArray classOptions = new JSONArray();
    /**
     * An empty object means no grade filter; refreshFilteredList tests length() rather than
     * looking for an "all" value.
     */
    private JSONObject selectedGrade = new JSONObject();
    /**
     * Same convention as selectedGrade: empty means every class passing the grade filter.
     */
    private JSONObject selectedClass = new JSONObject();

    private ChatListAdapter adapter;

    public AppChatManagerListFragment() {
        // Required empty public constructor
    }

    public static AppChatManagerListFragment newInstance() {
        AppChatManagerListFragment fragment = new AppChatManagerListFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_app_chat_manager_list, container, false);

        AppLog.debug(logTag, "onCreateView");

        return rootView;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        AppLog.debug(logTag, "onAttach");

        this.context = context;
        this.activity = getActivity();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AppLog.debug(logTag, "onViewCreated");

        bindViews(view);
    }

    @Override
    public void onResume() {
        super.onResume();

        AppLog.debug(logTag, "onResume");

        // Runs on every resume, so returning to this screen refetches the list and creates a new
        // loading dialog.
        loadData();
    }

    private void bindViews(View view) {
        seYearOptionView = view.findViewById(R.id.tv_seyear_option);
        classOptionView = view.findViewById(R.id.tv_class_option);
        classListView = view.findViewById(R.id.recyclerView);

        bindOptionClicks(view);
        // The adapter created here must exist before loadData runs, because the fetch callback and
        // refreshFilteredList both call adapter.setData.
        setupRecyclerView();
    }

    private void loadData() {
        // session is assigned here and read by fetchConflictClasses, so the fetch has to follow
        // this method.
        session = AppSession.getInstance();
        inflater = LayoutInflater.from(context);
        chatManager = AppContext.getInstance().getChatManager();
        loadingDialog = new ProgressDialog(context);
        loadingDialog.setMessage(getString(R.string.loading));

        buildGradeOptions();

        loadingDialog.show();
        fetchConflictClasses();
    }

    private void openChatRoom(JSONObject dataObj, View view) {

        // Without permission the row click does nothing; bindItem hides the arrow in the same
        // case.
        if (!ChatHelper.canOpenRoomList()) { return; }

        Intent intent = new Intent(context, AppChatManagerRoomListActivity.class);
        // Extras carry the row's class number, name and conflict count; missing fields arrive as
        // "" or 0.
        intent.putExtra("clsno", dataObj.optString("clsno"));
        intent.putExtra("classname", dataObj.optString("classname"));
        intent.putExtra("conflict_count", dataObj.optInt("conflict_count"));
        startActivity(intent);
    }

    private void onGradeOptionClick(View view) {
        showOptionDialog("grade");
    }

    private void onClassOptionClick(View view) {
        showOptionDialog("class");
    }

    private void onOptionSelected(String type, DialogInterface dialog, int which, JSONObject dataObj) {

        AppLog.debug(logTag, String.format("tag = %s, selectedOption = %s", type, dataObj));

        String name = dataObj.optString("name");
        String value = dataObj.optString("value");
        // The "all" entry that both option builders put first clears the matching selection
        // instead of being stored.
        boolean isAll = "all".equals(value);

        switch (type) {
            case "grade":
                if (isAll) {
                    selectedGrade = new JSONObject();
                    seYearOptionView.setText("\u9078\u64c7\u5e74\u7d1a");
                } else {
                    selectedGrade = dataObj;
                    seYearOptionView.setText(name);
                }

                // 重置班級選擇與選單
                selectedClass = new JSONObject();
                classOptionView.setText("\u9078\u64c7\u73ed\u7d1a");
                // Passing the raw value, including "all", makes the class dialog list only classes
                // of the new grade, or every class when "all" was chosen.
                buildClassOptions(value);
                break;

            case "class":
                if (isAll) {
                    selectedClass = new JSONObject();
                    classOptionView.setText("\u9078\u64c7\u73ed\u7d1a");
                } else {
                    selectedClass = dataObj;
                    classOptionView.setText(name);
                }
                break;
        }

        // Runs for both types, so a grade change refilters at once with the class filter already
        // cleared.
        refreshFilteredList();
    }

    private void setupRecyclerView() {
        adapter = new ChatListAdapter(context, R.layout.item_app_chat_manager_list, this::bindItem);
        classListView.setLayoutManager(new LinearLayoutManager(context));
        classListView.setAdapter(adapter);
    }

    private void bindItem(ChatViewHolder h, JSONObject targetObj, int position) {

        ConstraintLayout constraintLayout = (ConstraintLayout) h.getView(R.id.constraint_bg);
        TextView nameView = (AlleTextView) h.getView(R.id.tv_class_name);
        TextView teaNameView = (AlleTextView) h.getView(R.id.tv_teacher_name);
        AlleTextView countView = (AlleTextView) h.getView(R.id.tv_conflicts_count);
        ImageView arrowView = (ImageView) h.getView(R.id.img_arrow);

        nameView.setText(targetObj.optString("classname"));
        teaNameView.setText(targetObj.optString("teaname"));

        // A missing count reads as 0 and hides the badge; only positive counts show it.
        int displayCount = targetObj.optInt("conflict_count", 0);

        if (displayCount > 0) {
            countView.setVisibility(View.VISIBLE);
            countView.setText(String.format("\u885d\u7a81%d", displayCount));
            ShapeBuilder.with(context).backgroundColor("#FFE7BF").padding(4, 4, 8, 8).cornerRadius(20).applyTo(countView);
        } else {
            countView.setVisibility(View.GONE);
        }

        // 依權限設定箭頭顯示
        arrowView.setVisibility((!ChatHelper.canOpenRoomList()) ? View.GONE : View.VISIBLE);
        // The listener captures this row's object, so a click passes the item bound at this
        // position.
        constraintLayout.setOnClickListener(v -> openChatRoom(targetObj, v));
    }

    private void showOptionDialog(String type) {

        JSONArray dataArr = type.equals("grade") ? gradeOptions : classOptions;

        // The dialog cannot be dismissed without a choice; options are labelled by each object's
        // "name", and the chosen object goes back to onOptionSelected. Before the first successful
        // fetch, classOptions is still the empty initial array.
        DialogBuilder.with(context)
                .title("\u8acb\u9078\u64c7")
                .cancelable(false)
                .options(dataArr, "name", (dialog, which, dataObj) ->
                        onOptionSelected(type, dialog, which, dataObj)
                )
                .showOptions();
    }

    private void buildGradeOptions() {

        try {
            // Rebuilt from scratch on every resume so repeated loads do not pile up entries.
            gradeOptions = new JSONArray();

            // 加入「顯示全部」
            JSONObject allYearObj = new JSONObject();
            allYearObj.put("name", "\u986f\u793a\u5168\u90e8");
            allYearObj.put("value", "all");
            gradeOptions.put(allYearObj);

            List gradeList = ChatDataStore.getInstance().getGradeList();

            for (Object gradeNumObj : gradeList) {

                // Each grade entry is cast to String; a non-String entry throws into the catch
                // below, leaving only the options added so far.
                String gradeNo = (String) gradeNumObj;
                String gradeName = GradeNames.getName(gradeNo);

                // Grades for which GradeNames gives no display name are left out of the dialog.
                if (!StringUtil.isBlank(gradeName)) {
                    JSONObject gradeObj = new JSONObject();
                    gradeObj.put("name", gradeName);
                    gradeObj.put("value", gradeNo);
                    gradeOptions.put(gradeObj);
                }
            }
        } catch (Exception e) {
            AppLog.error(logTag, e.toString());
        }
    }

    private void buildClassOptions(String gradeNo) {

        try {
            classOptions = new JSONArray();

            // 「顯示全部」選項
            JSONObject allClassObj = new JSONObject();
            allClassObj.put("name", "\u986f\u793a\u5168\u90e8");
            allClassObj.put("value", "all");
            classOptions.put(allClassObj);

            // A blank grade behaves like "all" and lists every class.
            boolean isShowAllGrade = "all".equals(gradeNo) || StringUtil.isBlank(gradeNo);

            for (Object classObjOrig : allClasses) {

                JSONObject classObj = (JSONObject) classObjOrig;
                String value = classObj.optString("clsno");
                String name = classObj.optString("classname");

                // 若未選擇顯示全部，則僅顯示對應年級的班級
                if (!isShowAllGrade && !value.startsWith(gradeNo)) {
                    continue;
                }

                JSONObject option = new JSONObject();
                option.put("name", name);
                option.put("value", value);
                classOptions.put(option);
            }

        } catch (Exception e) {
            AppLog.error(logTag, e.toString());
        }
    }

    private void refreshFilteredList() {
        filteredClasses.clear();

        String selectedGradeNo = selectedGrade.optString("value", "");
        String selectedClassNo = selectedClass.optString("value", "");

        boolean isGradeAll = selectedGrade.length() == 0;
        boolean isClassAll = selectedClass.length() == 0;

        for (Object entryOrig : classMap.entrySet()) {

            Map.Entry pair = (Map.Entry) entryOrig;
            JSONObject classObj = (JSONObject) pair.getValue();
            String classNo = classObj.optString("clsno");
            // The grade is the first character of clsno, e.g. "305" gives "3", so only
            // single-character grade values can match. An empty clsno gives "" and is dropped
            // whenever a grade is chosen.
            String gradeNo = classNo.length() > 0 ? classNo.substring(0, 1) : "";

            // 若選定年級但不符合，略過
            if (!isGradeAll && !gradeNo.equals(selectedGradeNo)) { continue; }
            // 若選定班級但不符合，略過
            if (!isClassAll && !classNo.equals(selectedClassNo)) { continue; }

            filteredClasses.add(classObj);
        }

        // HashMap iteration order is unspecified, so sorting by the "index" stamped during the
        // fetch restores the server's order.
        Collections.sort(filteredClasses, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return Integer.compare(((JSONObject)o1).optInt("index"), ((JSONObject)o2).optInt("index"));
            }
        });

        AppLog.debug(logTag, "dataList = " + filteredClasses.toString());
        adapter.setData(filteredClasses);
    }

    private void fetchConflictClasses() {

        JSONObject contentObj = new JSONObject();

        try {
            contentObj.put("method", "getConflictClassList");
        } catch (JSONException e) {
            AppLog.error(logTag, e.toString());
        }

        ApiRequest request = new ApiRequest(AppSession.getInstance().getBaseUrl(), "web-clm2/service/oauth_data/hmbook_chat/select");
        // Authenticates with the session token and sends {"method":"getConflictClassList"} as the
        // parameters.
        request.setToken(session.getToken()).setParams(contentObj);
        request.send("POST", new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(JSONArray targetArr, JSONObject resultObj) {

                AppLog.debug(logTag, String.format("%s: extra = %s, results = %s", "getConflictClassList", resultObj, targetArr));

                // A fragment that has left its screen (its dialog went with it) has nothing to update.
                if (!isAdded()) { return; }
                loadingDialog.dismiss();

                // An empty response leaves the previous lists, options and adapter contents
                // untouched.
                if (targetArr.length() == 0) { return; }

                classMap.clear();
                filteredClasses.clear();
                allClasses.clear();

                try {
                    for (int i = 0; i < targetArr.length(); i++) {
                        JSONObject targetObj = targetArr.optJSONObject(i);
                        // Stores the response position on each item so refreshFilteredList can
                        // sort back into server order.
                        targetObj.put("index", i);
                        String clsno = targetObj.optString("clsno");
                        classMap.put(clsno, targetObj);
                        allClasses.add(targetObj);
                        filteredClasses.add(targetObj);
                    }

                    // 依目前選擇的年級重新建立班級選項
                    buildClassOptions(selectedGrade.optString("value", "all"));
                    // 依目前選擇的年級與班級顯示
                    refreshFilteredList();
                } catch (Exception e) {
                    AppLog.error(logTag, e.toString());
                }
            }

            @Override
            public void onFailure(String result) {

                AppLog.debug(logTag, String.format("%s: result = %s", "getConflictClassList", result));

                // Once the fragment has left its screen nothing is shown; otherwise the loading
                // dialog is dismissed on both paths, and the failure text is shown unchanged in an
                // error dialog.
                if (!isAdded()) { return; }
                loadingDialog.dismiss();

                DialogBuilder.with(context)
                        .title(getString(R.string.error))
                        .message(result)
                        .show();
            }
        });
    }

    private void bindOptionClicks(View view) {
        View seYearOption = view.findViewById(R.id.linear_seyear_option);
        View classOption = view.findViewById(R.id.linear_class_option);
        // Both rows open the same option dialog helper, told apart only by the type string.
        seYearOption.setOnClickListener(this::onGradeOptionClick);
        classOption.setOnClickListener(this::onClassOptionClick);
    }
}
