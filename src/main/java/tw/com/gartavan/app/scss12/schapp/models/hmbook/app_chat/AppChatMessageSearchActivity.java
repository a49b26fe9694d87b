/*
 * Runs a keyword search over one chat room's messages and returns the message the user picks to
 * the activity that opened it. onCreate leads into initData, which reads the room id and the
 * current member's info, then binds views, the navigation bar, listeners and the result list in
 * that order. Pressing the keyboard's search action stores the keyword and posts a searchChat
 * request. The response rows fill the shared list behind the adapter. Each bound row highlights
 * the keyword in its content. Tapping a row sends the keyword and that row's JSON back through
 * setResult and closes the screen.
 */
package tw.com.gartavan.app.scss12.schapp.models.hmbook.app_chat;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import base.BaseActivity;

import model.ChatManager;

import widget.DialogBuilder;

import adapter.ChatListAdapter;
import adapter.ChatViewHolder;

import util.DateUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import network.ApiRequest;

import app.AppContext;

import app.core.AppLog;
import core.AppSession;

/**
 * The Class AppChatMessageSearchActivity.
 */
public class AppChatMessageSearchActivity extends BaseActivity {
    private EditText searchEditText;
    private ImageView cancelSearchImage;
    private RecyclerView resultRecyclerView;
    private AppSession session;
    private ChatListAdapter messageAdapter;
    /**
     * Backing list handed to the adapter on every successful search; it is cleared and refilled in
     * place rather than replaced.
     */
    private List messages = new ArrayList();
    private ProgressDialog progressDialog;
    /**
     * Holds the current member's info; only its join_time value is sent with each search request.
     */
    private JSONObject memberInfo = new JSONObject();
    private ChatManager user;
    private String chatId = "";
    /**
     * Last submitted search text, read by the request, by row highlighting and by the returned
     * result, so all three always use the same value.
     */
    private String keyword = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_chat_message_search);
        initData();
    }

    /**
     * Initdata.
     */
    private void initData() {
        session = AppSession.getInstance();
        user = AppContext.getInstance().getChatManager();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        // The opener must pass "chat_id"; if it is absent this field becomes null and is sent as
        // such in the search request.
        chatId = getIntent().getStringExtra("chat_id");
        // Integer.parseInt throws NumberFormatException if the manager's member id is not numeric,
        // which would abort screen setup before any view is bound.
        memberInfo = ChatHelper.getMemberInfo(Integer.parseInt(user.getMemberId()));

        // Views must be bound first, because setListeners and initResultList dereference the bound
        // widgets.
        bindViews();
        initNavigationBar();
        setListeners();
        initResultList();
    }

    /**
     * Binds the views.
     */
    private void bindViews() {
        searchEditText = findViewById(R.id.et_search);
        cancelSearchImage = findViewById(R.id.img_cancel_search);
        resultRecyclerView = findViewById(R.id.recyclerView);
    }

    /**
     * Sets the listeners.
     */
    private void setListeners() {
        cancelSearchImage.setOnClickListener(this::onCancelSearchClicked);
        searchEditText.setOnEditorActionListener(this::onSearchAction);
    }

    /** The function called when the nav bar back arrow is clicked. */
    private void onNavBackClicked(View v_arg) {
        finish();
    }

    /** The register the navigation bar's callback functions. */
    private void initNavigationBar() {
        NavigationBar navBar = NavigationBar.newInstance();
        View.OnClickListener leftFirstClicked = this::onNavBackClicked;

        float navIconSize = getResources().getDimension(R.dimen.pic_size);
        float navTextSize = getResources().getDimension(R.dimen.text_size_title);
        float navMargin = getResources().getDimension(R.dimen.margin_plus_half);

        navBar.addLeftButton(NavigationBar.createIconButton(
                this,
                R.drawable.icon_chevron_left,
                null,
                null,
                -1,
                leftFirstClicked
        ));
        // The title comes from the static ChatHelper.roomName, so it shows whatever room name was
        // last stored there.
        navBar.setTitle(ChatHelper.roomName);

        // attach
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // Adds the bar when the frame is empty and replaces it otherwise, so recreating the
        // activity never stacks a second bar in the same frame.
        if (fm.findFragmentById(R.id.frame_navigation_bar) == null) {
            transaction.add(R.id.frame_navigation_bar, navBar);
            transaction.commit();
        }else{
            transaction.replace(R.id.frame_navigation_bar, navBar);
            transaction.commit();
        }
    }

    /**
     * Called when the cancel search icon is clicked.
     */
    private void onCancelSearchClicked(View view) {
        finish();
    }

    /**
     * Called when search action.
     */
    private boolean onSearchAction(TextView textView, int actionID, KeyEvent event) {
        // The keyboard is hidden for every editor action, but only the search action triggers a
        // query.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        if (actionID == EditorInfo.IME_ACTION_SEARCH) {
            keyword = searchEditText.getText().toString();
            searchMessages();
            // Returning true consumes the search action; other actions return false and fall
            // through to default handling.
            return true;
        }
        return false;
    }

    /**
     * Inits the result list.
     */
    private void initResultList() {
        // Rows are drawn by bindResultItem, which the adapter calls with each row's JSON and
        // position.
        messageAdapter = new ChatListAdapter(this, R.layout.item_app_chat_messsage_search, this::bindResultItem);
        resultRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        resultRecyclerView.setAdapter(messageAdapter);
    }

    /**
     * Bind Result Item.
     */
    private void bindResultItem(ChatViewHolder holder, JSONObject data, int position) {
        ConstraintLayout layoutBg = (ConstraintLayout) holder.getView(R.id.constraint_bg);
        TextView tvTitle = (AlleTextView) holder.getView(R.id.tv_title);
        TextView tvContent = (AlleTextView) holder.getView(R.id.tv_content);
        TextView tvDateTime = (AlleTextView) holder.getView(R.id.tv_date_time);

        tvTitle.setText(data.optString("parname"));

        String rawContent = data.optString("content");

        SpannableString spannable = new SpannableString(rawContent);
        int highlightColor = Color.parseColor("#E6953D");

        if (!TextUtils.isEmpty(keyword)) {
            // Finds every non-overlapping, case-sensitive match, restarting each search at the
            // previous match's end; with keyword "ab" and content "xabyab" it colors [1,3) and
            // [4,6), and "aa" in "aaa" colors only [0,2).
            int start = rawContent.indexOf(keyword);
            while (start >= 0) {
                int end = start + keyword.length();
                spannable.setSpan(
                        new ForegroundColorSpan(highlightColor),
                        start,
                        end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );
                start = rawContent.indexOf(keyword, end);
            }
        }

        tvContent.setText(spannable);

        String messageDate = data.optString("hmdate");
        String today = DateUtil.getToday(8);
        // When DateUtil.compare reports the message's hmdate equal to today, the reply time is
        // shown as HH:mm; otherwise it is shown as yyyy/MM/dd.
        boolean isSameDay = DateUtil.compare(today, messageDate) == 0;

        String rawTime = data.optString("rplytime");
        String format = isSameDay ? "HH:mm" : "yyyy/MM/dd";
        tvDateTime.setText(DateUtil.format(rawTime, format));

        layoutBg.setOnClickListener(view -> onResultSelected(data, view));
    }

    /**
     * Called when select item clicked.
     */
    private void onResultSelected(JSONObject data, View view) {
        Intent intent = new Intent();
        // The result is delivered only if the opener started this activity for a result; it
        // receives the keyword plus the row JSON serialized as a string.
        intent.putExtra("keyword", keyword);
        intent.putExtra("selectedData", data.toString());
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Search messages.
     */
    private void searchMessages() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("method", "searchChat");
            jsonObject.put("chat_id", chatId);
            jsonObject.put("keyword", keyword);
            // A JSONException here is only logged, and the request still goes out with whatever
            // fields were put before it.
            jsonObject.put("join_time", memberInfo.optString("join_time"));
        }catch (JSONException e){
            AppLog.error(tag, e.toString());
        }
        progressDialog.show();
        new ApiRequest(AppSession.getInstance().getBaseUrl(), "web-clm2/service/oauth_data/hmbook_chat/select")
                .setToken(session.getAccessToken())
                .setParams(jsonObject)
                .request("POST", new ApiRequest.ApiCallback() {
                    @Override
                    public void onSuccess(JSONArray results, JSONObject extra) {
                        AppLog.debug(AppChatMessageSearchActivity.this.tag, String.format("%s: extra = %s, results = %s", "searchMessage", extra, results));
                        progressDialog.dismiss();
                        // An empty result clears the list and returns early, so no rows from an
                        // earlier search stay on screen.
                        messages.clear();
                        if (results.length() == 0) {
                            messageAdapter.setData(messages);
                            return;
                        }
                        for (int i = 0; i < results.length(); i++) {
                            JSONObject result = results.optJSONObject(i);
                            messages.add(result);
                        }
                        messageAdapter.setData(messages);
                    }

                    @Override
                    public void onFailure(String error) {
                        AppLog.debug(AppChatMessageSearchActivity.this.tag, String.format("%s: result = %s", "searchMessage", error));
                        progressDialog.dismiss();
                        // The server's error text is shown as the dialog message, and the list
                        // keeps its previous contents.
                        DialogBuilder.with(AppChatMessageSearchActivity.this)
                                .setTitle(AppChatMessageSearchActivity.this.getString(R.string.error))
                                .setMessage(error)
                                .show();
                    }
                });
    }
}
