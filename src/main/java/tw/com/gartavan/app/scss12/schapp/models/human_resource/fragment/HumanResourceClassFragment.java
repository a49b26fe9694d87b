/*
 * Lists the classes of one school term and lets the user switch terms, copy the previous term's
 * classes, add, edit or delete classes. onViewCreated loads only the term list; its first entry
 * becomes selectedSeyear, and loadClasses then splits that entry's k key into a three-character
 * year and a semester to fetch the rows. Every change goes through a dialog: NavigationStyle for
 * adding and editing, DialogBuilder for the picker and for confirmations. Each dialog finishes by
 * calling loadClasses again. API callbacks post their UI work to the activity's thread and do
 * nothing once the fragment is detached.
 */
package tw.com.gartavan.app.scss12.schapp.models.human_resource.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import widget.DialogBuilder;
import widget.ShapeBuilder;

import adapter.ChatViewHolder;
import adapter.ChatListAdapter;

import hj.NavigationStyle;

import jj.HumanResourceApi;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import network.ApiRequest;

import core.AppSession;

public class HumanResourceClassFragment extends Fragment {
    private Context        context;
    private AppSession     session;
    private LinearLayout   layoutSelectSeyear;
    private LinearLayout   btnCopyPrev, btnAddClass;
    private AlleTextView    tvSeyear;
    private RecyclerView   recyclerView;
    private ChatListAdapter adapter;
    /**
     * Holds the chosen term entry. Its k value drives loadClasses and deleteClass, and its v value
     * is the label. It stays null until a term fetch returns data.
     */
    private JSONObject     selectedSeyear;
    /**
     * Despite its name, this holds the term list from fetchSeyearInfo, not the class rows. It
     * feeds the term picker and starts empty, so the picker stays closed until loading finishes.
     */
    private JSONArray      classes = new JSONArray();

    public static HumanResourceClassFragment newInstance() {
        return new HumanResourceClassFragment();
    }

    // ─── Lifecycle ───────────────────────────────────────────────

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        session   = AppSession.getInstance();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(
            R.layout.fragment_human_resource_class,
            container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        setListeners();
        setupAdapter();
        // Only term info is requested here. The class list follows once a term has been selected.
        loadSeyearInfo();
    }

    // ─── Init ────────────────────────────────────────────────────

    private void bindViews(View view) {
        layoutSelectSeyear = view.findViewById(R.id.layout_select_seyear);
        tvSeyear           = view.findViewById(R.id.tv_seyear);
        btnCopyPrev         = view.findViewById(R.id.btn_copy_prev);
        btnAddClass        = view.findViewById(R.id.btn_add_class);
        recyclerView       = view.findViewById(R.id.recyclerView);
        // The term selector gets a white rounded box with a light border. The two buttons get a
        // normal and a pressed colour each.
        ShapeBuilder
            .with(context)
            .solidColor("#ffffff")
            .cornerRadius(5f)
            .stroke(1f, "#D9D9D9")
            .applyTo(layoutSelectSeyear);
        ShapeBuilder.with(context)
            .cornerRadius(5f)
            .stateColors("#0AC4A0","#088574")
            .applyTo(btnCopyPrev);

        ShapeBuilder.with(context)
            .cornerRadius(5f)
            .stateColors("#007BA1","#005F7A")
            .applyTo(btnAddClass);
    }

    private void setListeners() {
        layoutSelectSeyear.setOnClickListener(this::onSeyearClick);
        btnCopyPrev.setOnClickListener(this::onCopyPrevClick);
        btnAddClass.setOnClickListener(this::onAddClassClick);
    }

    private void setupAdapter() {
        adapter = new ChatListAdapter(
            context,
            R.layout.item_human_resource_auth,
            this::bindClassItem);

        recyclerView.setLayoutManager(
            new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
    }

    // ─── Data ────────────────────────────────────────────────────

    private void loadSeyearInfo() {

        HumanResourceApi.fetchSeyearInfo(
            session,

            new ApiRequest.ApiCallback() {

                @Override
                public void onSuccess(JSONArray data, JSONObject extra) {

                    // An empty response leaves selectedSeyear null and classes empty. The label
                    // then keeps its layout text and no class request is made.
                    if (data.length() > 0) {

                        // Both fields are assigned on the callback thread, before the hop to the
                        // UI thread.
                        classes = data;

                        selectedSeyear =
                            data.optJSONObject(0);

                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> showSeyear());
                        }
                    }
                }
                private void showSeyear() {
                    tvSeyear.setText(
                        selectedSeyear.optString("v")
                    );

                    // The class load is chained after the label update so it always uses the term
                    // just shown.
                    loadClasses();
                }

                @Override
                public void onError(String msg) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> showLoadFailed());
                    }                }
                private void showLoadFailed() {
                    tvSeyear.setText("載入失敗");
                }
            });
    }

    private void loadClasses() {

        // Returns early when no term is known yet, for example if a dialog callback fires before
        // the term info arrives.
        if (selectedSeyear == null) return;

        String seyearKey =
            selectedSeyear.optString("k");

        // A term key needs at least four characters: the first three are the year and the rest is
        // the semester, so 1132 gives year 113 and semester 2. Shorter keys stop here without a
        // request, including the empty string optString returns for a missing k.
        if (seyearKey.length() < 4) return;

        String seyear =
            seyearKey.substring(0, 3);

        String sesem =
            seyearKey.substring(3);

        HumanResourceApi.fetchClasses(
            session,
            seyear,
            sesem,
            new ApiRequest.ApiCallback() {

                @Override
                public void onSuccess(JSONArray data, JSONObject extra) {

                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> showClasses(data));
                    }                }

                private void showClasses(JSONArray data) {
                    // A null or empty response clears the list, so rows from the previous term are
                    // not kept.
                    if (data == null
                        || data.length() == 0) {

                        adapter.setJsonArray(
                            new JSONArray()
                        );

                        return;
                    }

                    adapter.setJsonArray(data);
                }

                @Override
                public void onError(String msg) {

                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> showEmpty());
                    }                }

                // Errors also clear the list, so rows belonging to another term are never left on
                // screen.
                private void showEmpty() {
                    adapter.setJsonArray(
                        new JSONArray()
                    );
                }
            }
        );
    }

    // ─── Action handlers ─────────────────────────────────────────

    private void onSeyearClick(View v) {
        // There is nothing to pick until the term info has loaded.
        if (classes.length() == 0) return;
        DialogBuilder.with(context)
            .title("選擇學年學期")
            .items(classes, "v",
                (dialog, which, item) -> {
                    selectedSeyear = item;
                    tvSeyear.setText(
                        item.optString("v"));
                    loadClasses();
                })
            .showList();
    }

    private void onCopyPrevClick(View v) {
        DialogBuilder.with(context)
            .title("提示")
            .message("是否要複製上學期的班級資料到本學期？")
            .positiveButton("確定", this::onCopyPrevConfirmed)
            .negativeButton("取消", null)
            .show();
    }

    /**
     * Takes the button's View only to match the positive-button listener shape.
     */
    private void onCopyPrevConfirmed(View v) {
        copyPrevClasses();
    }

    private void onAddClassClick(View v) {

        // Opens NavigationStyle without a row object, and reloadAfterDialog serves as its
        // completion callback to refresh the list.
        new NavigationStyle(
            context,
            this::reloadAfterDialog
        ).show();
    }

    private void onEditClassClick(JSONObject item, View v) {

        // Opens the same dialog as adding, but given the tapped row's object, with loadClasses as
        // the refresh callback.
        new NavigationStyle(
            context,
            item,
            this::loadClasses
        ).show();
    }

    private void reloadAfterDialog() {
        loadClasses();
    }

    private void onDeleteClassClick(
        JSONObject item, View v) {
        // Deletion only proceeds from the positive button, which passes the captured row object on
        // to deleteClass.
        DialogBuilder.with(context)
            .title("系統提示")
            .message("確定要刪除此班級嗎？")
            .positiveButton("確定", view -> onDeleteConfirmed(item, view))
            .negativeButton("取消", null)
            .show();
    }

    private void onDeleteConfirmed(JSONObject item, View v) {
        deleteClass(item);
    }

    private void bindClassItem(
        ChatViewHolder h,
        JSONObject item,
        int position) {

        AlleTextView tvName  = h.findView(R.id.tv_name);
        AlleTextView tvBadge = h.findView(R.id.tv_badge);
        ImageView imgEdit   = h.findView(R.id.img_edit);
        ImageView imgDelete = h.findView(R.id.img_delete);
        ImageView imgArrow  = h.findView(R.id.img_arrow);

        // The row label joins the class id and the class name with a single space.
        String classId = item.optString("classid");
            String className = item.optString("classname");

            tvName.setText(classId + " " + className);

        String teacher = item.optString("teaname");

        // The literal text "null" is treated the same as an empty teacher, so the badge falls back
        // to the not-assigned label.
        if (teacher.isEmpty() || "null".equals(teacher)) {
            teacher = "";
        }

        tvBadge.setVisibility(View.VISIBLE);

        tvBadge.setText(
            teacher.isEmpty()
                ? "尚未指派"
                : teacher
        );

        tvBadge.setTextColor(
            Color.parseColor("#333333")
        );

        // The badge in this shared item layout is restyled as plain text, with no background and
        // no padding.
        tvBadge.setBackground(null);

        tvBadge.setPadding(0, 0, 0, 0);

        // The edit and delete icons are shown and the arrow is hidden, because this layout is also
        // used by the authorization list.
        imgEdit.setVisibility(View.VISIBLE);

        imgDelete.setVisibility(View.VISIBLE);

        imgArrow.setVisibility(View.GONE);

        // Listeners are set again on every bind so that recycled rows act on their current item.
        imgEdit.setOnClickListener(v ->
            onEditClassClick(item, v)
        );

        imgDelete.setOnClickListener(v ->
            onDeleteClassClick(item, v)
        );

        //卡片背景
        ShapeBuilder.with(context)
            .solidColor("#FFFFFF")
            .cornerRadius(5f)
            .applyTo(h.itemView);

//加 margin
        if (h.itemView.getLayoutParams()
            instanceof
            ViewGroup.MarginLayoutParams) {

            // Margins are in pixels, 20 left and right and 10 top and bottom. They are applied
            // only when the parent's layout params support margins.
            ViewGroup.MarginLayoutParams params =
                (ViewGroup.MarginLayoutParams)
                    h.itemView.getLayoutParams();

            params.setMargins(
                20,
                10,
                20,
                10
            );

            // Setting the params again makes the view pick up the changed margins.
            h.itemView.setLayoutParams(params);
        }
    }
    // ─── API ─────────────────────────────────────────────────────

    private void copyPrevClasses() {

        HumanResourceApi.copyPrevClasses(
            session,

            new ApiRequest.ApiCallback() {
                @Override
                public void onSuccess(JSONArray data, JSONObject extra) {

                    // copiedCount falls back to 0 both when extra is null and when the key is
                    // missing.
                    int copiedCount =
                        extra != null
                            ? extra.optInt("copiedCount")
                            : 0;

                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> showCopySuccess(copiedCount));
                    }                }

                private void showCopySuccess(int copiedCount) {

                    DialogBuilder.with(context)
                        .title("提示")
                        .message("成功複製了 "
                            + copiedCount
                            + " 筆班級資料"
                        )
                        .positiveButton("確定", null)
                        .show();

                    // The reload starts right after the dialog is shown, so the list refreshes
                    // behind it.
                    loadClasses();
                }

                @Override
                public void onError(String msg) {

                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> showError(msg));
                    }                }
                private void showError(String msg) {

                    Toast.makeText(
                        context,
                        msg,
                        Toast.LENGTH_SHORT
                    ).show();
                }            });
    }

    private void deleteClass(JSONObject item) {
        try {
            // Uses the same split as loadClasses, so 1132 gives 113 and 2. A key shorter than
            // three characters makes substring throw, and the catch below handles that by
            // reloading.
            String seyearK = selectedSeyear.optString("k");
            String seyear  = seyearK.substring(0, 3);
            String sesem   = seyearK.substring(3);
            JSONObject param = new JSONObject();
            // The request sends the row's uuid and classid together with the selected term's year
            // and semester.
            param.put("uuid",    item.optString("uuid"));
            param.put("classid", item.optString("classid"));
            param.put("seyear",  seyear);
            param.put("sesem",   sesem);

            HumanResourceApi.deleteClass(session, param, new ApiRequest.ApiCallback() {
                @Override
                public void onSuccess(JSONArray data, JSONObject extra) {

                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> showDeleteSuccess());
                    }                }

                private void showDeleteSuccess() {
                    Toast.makeText(context, "刪除成功", Toast.LENGTH_SHORT).show();
                    // Reloading after success removes the deleted row from the list.
                    loadClasses();
                }

                @Override
                public void onError(String msg) {

                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> showError(msg));
                    }                }

                private void showError(String msg) {
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    // The list reloads on failure too, so what is shown matches the server's
                    // current data.
                    loadClasses();
                }            });
        } catch (Exception e) { e.printStackTrace(); loadClasses(); }
    }
}
