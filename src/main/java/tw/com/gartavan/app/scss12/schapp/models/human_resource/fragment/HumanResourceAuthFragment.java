/*
 * Shows a two-tab list of authorization entries, one tab per department and one per module, with a
 * banner that reports how many recent authorization changes are waiting. onViewCreated binds the
 * views, sets the listeners and the adapter, then starts both the summary request and the list
 * request. The showByDept flag is the shared state: it picks which endpoint loads the rows, how
 * bindItem fills each row and which detail screen a tap opens. Every API callback hands its result
 * to the UI thread through the host activity and drops it when the fragment is detached.
 */
package tw.com.gartavan.app.scss12.schapp.models.human_resource.fragment;

import model.ChatManager;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import widget.ShapeBuilder;

import adapter.ChatViewHolder;
import adapter.ChatListAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.models.human_resource.activity.HumanResourceDeptAuthActivity;
import tw.com.gartavan.app.scss12.schapp.models.human_resource.activity.HumanResourceLogActivity;
import tw.com.gartavan.app.scss12.schapp.models.human_resource.activity.HumanResourceModuleAuthActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import network.ApiRequest;

import app.AppContext;

import core.AppSession;

import jj.HumanResourceApi;

public class HumanResourceAuthFragment extends Fragment {
    private Context        context;
    private AppSession     session;
    /**
     * The object comes from AppContext. loadSummary and loadModuleAuth send only its id, while
     * loadDeptAuth passes the whole object.
     */
    private ChatManager       authApi;
    private LinearLayout   layoutNotification;
    private AlleTextView    tvNotification;
    private AlleTextView    btnByDept, btnByModule;
    private RecyclerView   recyclerView;
    private ChatListAdapter adapter;
    /**
     * Starts on the department view. The tab switch changes it, and updateTabStyles, loadItems,
     * bindItem and the row clicks all read it.
     */
    private boolean        showByDept = true;

    public static HumanResourceAuthFragment newInstance() {
        return new HumanResourceAuthFragment();
    }

    // ─── Lifecycle ───────────────────────────────────────────────

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        // These are set in onAttach so they already exist when onViewCreated sends its requests.
        session   = AppSession.getInstance();
        authApi      = AppContext.getInstance().getChatManager();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_human_resource_auth, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The order matters: views must be bound before listeners attach, and the adapter must
        // exist before any load, because the list callbacks end in adapter.setList.
        bindViews(view);
        setListeners();
        setupAdapter();
        loadSummary();
        loadItems();
    }

    // ─── Init ────────────────────────────────────────────────────

    private void bindViews(View view) {
        layoutNotification = view.findViewById(R.id.layout_notification);
        tvNotification     = view.findViewById(R.id.tv_notification);
        btnByDept          = view.findViewById(R.id.btn_by_dept);
        btnByModule        = view.findViewById(R.id.btn_by_module);
        recyclerView       = view.findViewById(R.id.recyclerView);
        // Styling runs right after binding so the first frame matches the default department tab.
        updateTabStyles();
    }

    private void setListeners() {
        btnByDept.setOnClickListener(this::onDeptTabClick);
        btnByModule.setOnClickListener(this::onModuleTabClick);
        layoutNotification.setOnClickListener(this::onLogClick);
    }

    private void setupAdapter() {
        // Each row inflates item_human_resource_auth and is filled by bindItem.
        adapter = new ChatListAdapter(
            context,
            R.layout.item_human_resource_auth,
            this::bindItem);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
    }

    // ─── Data loading ────────────────────────────────────────────

    private void loadSummary() {

        HumanResourceApi.fetchSummary(
            session,
            authApi.getId(),

            new ApiRequest.ApiCallback() {

                @Override
                public void onSuccess(JSONArray data, JSONObject extra) {

                    // The callback can arrive after the fragment is detached. With no activity
                    // there is no UI thread to post to, so the result is dropped.
                    if (getActivity() == null) return;

                    getActivity().runOnUiThread(() -> showSummary(data));
                }

                private void showSummary(JSONArray data) {
                    // The notice text carries the number of entries returned, for example 3
                    // entries put 3 into the message.
                    tvNotification.setText(
                        String.format(
                            "30日內職務權限異動資料 %s筆，請點選確認",
                            data.length()
                        )
                    );

                    // When the count is zero the banner is hidden, so the log can only be opened
                    // while there are changes to review.
                    layoutNotification.setVisibility(
                        data.length() > 0
                            ? View.VISIBLE
                            : View.GONE
                    );
                }

                // On failure the banner keeps its layout state and no message appears.
                @Override
                public void onError(String msg) { /* 靜默 */ }
            });
    }

    private void loadItems() {
        // This runs at start and after every tab change. The flag decides which endpoint fills the
        // single shared adapter.
        adapter.setList(new ArrayList<>());
        if (showByDept) loadDeptAuth();
        else            loadModuleAuth();
    }

    private void loadDeptAuth() {

        HumanResourceApi.fetchDeptAuth(
            session,
            authApi,

            new ApiRequest.ApiCallback() {

                @Override
                public void onSuccess(JSONArray data, JSONObject extra) {
                    if (getActivity() == null) return;
                    getActivity().runOnUiThread(() -> {
                        if (showByDept) onDataReceived(data);
                    });
                }

                @Override
                public void onError(String msg) { /* 靜默 */ }
            });
    }

    private void loadModuleAuth() {

        HumanResourceApi.fetchModuleAuth(
            session,
            authApi.getId(),

            new ApiRequest.ApiCallback() {

                @Override
                public void onSuccess(JSONArray data, JSONObject extra) {
                    if (getActivity() == null) return;
                    getActivity().runOnUiThread(() -> {
                        if (!showByDept) onDataReceived(data);
                    });
                }

                @Override
                public void onError(String msg) { /* 靜默 */ }
            });
    }

    /**
     * Builds the row list on the UI thread. Null data gives an empty list, and entries
     * that are not JSON objects are skipped, so [{..}, 5, {..}] yields two rows. The handoff
     * to the adapter runs on the UI thread as well.
     */
    private void onDataReceived(JSONArray data) {

        List<JSONObject> list = new ArrayList<>();

        if (data != null) {

            for (int i = 0; i < data.length(); i++) {

                JSONObject obj = data.optJSONObject(i);

                if (obj != null) list.add(obj);
            }
        }

        if (getActivity() != null)
            getActivity().runOnUiThread(() -> submitList(list));
    }

    private void submitList(List<JSONObject> list) {
        adapter.setList(list);
    }

    // ─── Tab switching ───────────────────────────────────────────

    private void onDeptTabClick(View v) {

        // Tapping the tab that is already active returns early, so no repeated request is sent.
        if (showByDept) return;

        showByDept = true;

        updateTabStyles();
        loadItems();
    }

    private void onModuleTabClick(View v) {

        if (!showByDept) return;

        showByDept = false;

        updateTabStyles();
        loadItems();
    }

    /**
     * The active tab gets a #007BA1 fill and border with white text. The inactive tab gets a white
     * fill, a #E8EAEB border and #888888 text.
     */
    private void updateTabStyles() {

        // tab1 (科室)
        ShapeBuilder.with(context)
            .cornerRadius(15f)
            .solidColor(showByDept ? "#007BA1" : "#FFFFFF")
            .stroke(1f, showByDept ? "#007BA1" : "#E8EAEB")
            .pressedStroke(1f, showByDept ? "#007BA1" : "#E8EAEB")
            .applyTo(btnByDept);

        btnByDept.setTextColor(
            Color.parseColor(showByDept ? "#FFFFFF" : "#888888"));

        // tab2 (模組)
        ShapeBuilder.with(context)
            .cornerRadius(15f)
            .solidColor(!showByDept ? "#007BA1" : "#FFFFFF")
            .stroke(1f, !showByDept ? "#007BA1" : "#E8EAEB")
            .pressedStroke(1f, showByDept  ? "#E8EAEB" : "#007BA1")
            .applyTo(btnByModule);

        btnByModule.setTextColor(
            Color.parseColor(showByDept ? "#888888" : "#FFFFFF"));
    }

    /**
     * showByDept is read when each row binds, so rows always follow the tab that is current at
     * bind time.
     */
    private void bindItem(ChatViewHolder h,
                          JSONObject item,
                          int position) {

        AlleTextView tvName  = h.findView(R.id.tv_name);
        AlleTextView tvBadge = h.findView(R.id.tv_badge);

        if (showByDept) {

            // 科室權限：只有名字
            tvName.setText(item.optString("deptName"));
            // Rows are recycled and the module branch makes the badge visible, so the badge must
            // be hidden again here.
            tvBadge.setVisibility(View.GONE);

            // 科室權限綁定點擊事件
            h.itemView.setOnClickListener(v ->
                onDeptItemClick(item, v));

        } else {

            // 模組權限：名字 + 人數 badge
            tvName.setText(item.optString("progName"));

            // Any missing count defaults to 0. For example auth1=2 and auth3=1, with no auth2 or
            // auth4, gives 3, shown with the 人 suffix.
            int total = item.optInt("auth1", 0)
                + item.optInt("auth2", 0)
                + item.optInt("auth3", 0)
                + item.optInt("auth4", 0);

            tvBadge.setVisibility(View.VISIBLE);
            tvBadge.setText(total + "人");

            ShapeBuilder.with(context)
                .cornerRadius(10f)
                .stroke(1f, "#007BA1")
                .pressedStroke(1f, "#007BA1")
                .cornerRadii(0f, 0f, 10f, 10f)
                .applyTo(tvBadge);

            // 模組權限綁定點擊事件
            h.itemView.setOnClickListener(v ->
                onModuleItemClick(item, v));
        }
    }

    // ─── Display ─────────────────────────────────────────────────

    private void onDeptItemClick(JSONObject item, View v) {
        // The detail screen receives the department id and name as string extras. A missing key
        // becomes an empty string through optString.
        Intent intent = new Intent(context,
            HumanResourceDeptAuthActivity.class);
        intent.putExtra("deptId",   item.optString("deptId"));
        intent.putExtra("deptName", item.optString("deptName"));
        startActivity(intent);
    }

    private void onModuleItemClick(JSONObject item, View v) {
        Intent intent = new Intent(context,
            HumanResourceModuleAuthActivity.class);
        // This is the module counterpart: progId and progName are passed on, with empty strings
        // for missing keys.
        intent.putExtra("progId",   item.optString("progId"));
        intent.putExtra("progName", item.optString("progName"));
        startActivity(intent);
    }

    /**
     * The change log can only be reached through the notification banner.
     */
    private void onLogClick(View v) {
        startActivity(
            new Intent(context,
                HumanResourceLogActivity.class));
    }

}
