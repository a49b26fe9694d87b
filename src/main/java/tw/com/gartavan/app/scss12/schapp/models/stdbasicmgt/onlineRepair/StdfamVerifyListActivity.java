/*
 * Lists pending family-verification requests, each row showing a student and the applicant, and
 * opens StdfamVerifyActivity for the tapped row. initViews builds the loading dialog, the
 * navigation bar and a ChatListAdapter whose rows are filled by bindItem. The request itself is
 * sent from onResume, so the list loads on first display and again each time the user returns from
 * a detail screen. Every outcome other than a non-empty list ends either silently or in a dialog
 * whose confirm button closes the screen.
 */
package tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt.onlineRepair;

import model.ChatManager;
import model.StudentInfo;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import base.BaseActivity;

import com.makeramen.roundedimageview.RoundedImageView;

import adapter.ChatListAdapter;
import adapter.ChatViewHolder;

import image.ImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import network.ApiRequest;

import app.AppContext;
import manager.StudentManager;
import tw.com.gartavan.app.scss12.schapp.models.stdbasicmgt.StdfamVerifyActivity;

import app.core.AppLog;
import core.AppSession;

import widget.DialogBuilder;

public class StdfamVerifyListActivity extends BaseActivity {

    private ChatManager settings;
    private ChatListAdapter adapter;
    /**
     * Non-cancelable spinner shown for the whole request; both callback paths dismiss it, and it
     * is never dismissed anywhere else.
     */
    private ProgressDialog loadingDialog;
    private AppSession session;
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stdfam_verify_list);
        AppSession.getInstance().addActivity(this);

        // 初始化
        initViews();

    }

    @Override
    protected void onResume() {
        super.onResume();


        // Clears the old rows before reloading so stale entries, such as a request just reviewed
        // on the detail screen, are not shown while the new response is pending.
        adapter.setItems(new JSONArray());
        loadVerifyList();

    }

    private void initViews() {

        session = AppSession.getInstance();
        settings = AppContext.getInstance().getChatManager();

        loadingDialog = new ProgressDialog(this);
        // The user cannot dismiss the spinner, so the screen stays blocked until onSuccess or
        // onFailure runs.
        loadingDialog.setCancelable(false);
        loadingDialog.setMessage(getString(R.string.loading));

        recyclerView = findViewById(R.id.recyclerView);


        setupNavigationBar();
        // The lambda routes every row bind to bindItem, which receives the JSONObject the adapter
        // holds for that position.
        adapter = new ChatListAdapter(this, R.layout.item_stdfam_verify, (itemView, data, position) -> bindItem(itemView, data, position));
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

    }

    private void loadVerifyList() {
        loadingDialog.show();
        new ApiRequest(session.getApiUrl(), "web-stdbasicmgt/res/stdfam_verify/get_list")
                .setToken(session.getToken())
                .execute("GET", new ApiRequest.ApiCallback() {
                    @Override
                    public void onSuccess(JSONArray results, JSONObject extra) {
                        AppLog.debug(TAG, String.format("%s: extra = %s, results = %s", "getStdfamVerify", extra, results));
                        // Dismissed before any early return below, so no success path leaves the
                        // spinner up.
                        loadingDialog.dismiss();

                        // An empty results array returns without a message, leaving the list
                        // cleared in onResume empty.
                        if (results.length() == 0) return;

                        // 取得 list 資料
                        JSONArray list = results.optJSONObject(0).optJSONArray("list");
                        // No pending requests: the dialog's only button closes the screen instead
                        // of showing an empty list.
                        if (list.length() == 0) {

                            DialogBuilder.create(StdfamVerifyListActivity.this)
                                    .setMessage("查無報修申請")
                                    .setPositiveButton(getString(R.string.confirm), view -> onEmptyConfirmClick(view))
                                    .show();
                            return;
                        }

                        // Replaces the adapter's items with the received array as a whole.
                        adapter.setItems(list);
                    }

                    private void onEmptyConfirmClick(View view) {
                        finish();
                    }

                    @Override
                    public void onFailure(String result) {
                        loadingDialog.dismiss();

                        DialogBuilder.create(StdfamVerifyListActivity.this)
                                .setMessage(result)
                                .setPositiveButton(getString(R.string.confirm), view -> onConfirmClick(view))
                                .show();

                    }

                    private void onConfirmClick(View view) {
                        finish();
                    }
                });
    }

    /**
     * Fills one row from its JSON entry and makes the row open the detail screen with that same
     * entry.
     */
    private void bindItem(ChatViewHolder itemView, JSONObject data, int position) {

        ConstraintLayout layout = itemView.getView(R.id.layout);
        RoundedImageView imgPhoto = itemView.getView(R.id.img_pic);
        AlleTextView tvTitle = itemView.getView(R.id.tv_title);
        AlleTextView tvContent = itemView.getView(R.id.tv_content);

        String schno = data.optString("schno");
        String classname = data.optString("classname");
        String seat = data.optString("seat");
        String stdname = data.optString("stdname");
        int stdid = data.optInt("stdid");

        String parname = data.optString("parname");

        // Gender comes from the locally cached StudentInfo, not from the row JSON: "1" gives 男,
        // any other non-null value gives 女, and a missing student or gender leaves it empty.
        String sex = "";
        StudentInfo std = StudentManager.getInstance().getStudent(stdid);
        if (std != null && std.getGender() != null) {
            if ("1".equals(std.getGender())) {
                sex = "男";
            } else {
                sex = "女";
            }
        }

        // For classname "301", seat "5" and name "X", the title is "3015號 X 男"; with no gender it
        // ends in a trailing space and no span is added.
        String title = String.format("%s%s號 %s %s", classname, seat, stdname, sex);

        SpannableStringBuilder spannable = new SpannableStringBuilder(title);
        if (!sex.isEmpty()) {
            // The gender is always the last part of the title, so lastIndexOf colours that final
            // character even if the same character appears earlier in the name.
            int start = title.lastIndexOf(sex);
            int end = start + sex.length();
            String colorCode = "男".equals(sex) ? "#4C7FE0" : "#FF769B";
            spannable.setSpan(
                    new ForegroundColorSpan(Color.parseColor(colorCode)),
                    start,
                    end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        }

        ImageLoader.loadStudentPhoto(imgPhoto, schno, stdid);
        tvTitle.setText(spannable);
        tvContent.setText(String.format("申請者 %s", parname));


        // The listener captures this row's data, so a recycled view always opens the entry it was
        // last bound to.
        layout.setOnClickListener(view -> openVerifyDetail(data, view));

    }

    private void openVerifyDetail(JSONObject data, View view) {
        Intent intent = new Intent(this, StdfamVerifyActivity.class);
        // The detail screen gets the whole row as a JSON string under "data" and must parse it
        // back.
        intent.putExtra("data",  data.toString());
        startActivity(intent);
    }

    /**
     * Builds a navigation bar with a back chevron that only finishes this screen and a fixed
     * title, then hands it to a fragment transaction for the modeltopLayout container.
     */
    private void setupNavigationBar() {
        NavigationBar navBar = NavigationBar.newInstance();
        navBar.setLeftButton(NavigationBar.createButton(
                this,
                R.drawable.icon_chevron_left,
                null,
                null,
                Color.WHITE,
                v -> onBackClick(v)
        ));
        navBar.setTitle("學生資料管理");

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if(fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, navBar);
            ft.commit();
        }else{
            ft.replace(R.id.modeltopLayout, navBar);
            ft.commit();
        }
    }

    private void onBackClick(View view) {
        finish();
    }

}
