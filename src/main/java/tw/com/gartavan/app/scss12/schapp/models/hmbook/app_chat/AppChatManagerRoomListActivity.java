/*
 * Shows a manager the chat rooms for one class and opens a chosen room. initData reads the class
 * number and name from the launching Intent and builds the navigation bar and list. It then shows
 * a loading dialog and posts getChatListForManager to the chat select endpoint. Returned JSON
 * objects replace rooms and go to the ChatListAdapter, whose rows are filled by bindItem. Tapping
 * a row adds the class number to that room's JSON and passes it as a string to
 * AppChatRoomActivity.
 */
package tw.com.gartavan.app.scss12.schapp.models.hmbook.app_chat;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import base.BaseActivity;

import widget.DialogBuilder;
import widget.ShapeBuilder;

import com.makeramen.roundedimageview.RoundedImageView;

import adapter.ChatListAdapter;
import adapter.ChatViewHolder;

import util.DateUtil;

import java.util.ArrayList;
import java.util.List;

import image.ImageLoader;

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
import model.ChatManager;

public class AppChatManagerRoomListActivity extends BaseActivity {
    private final String logTag = "AppChatManagerRoomListActivity";
    private AlleTextView tvClassName;
    private AlleTextView tvConflictCount;
    private RecyclerView recyclerView;

    private AppSession session;
    private ProgressDialog loadingDialog;
    private ChatManager apiConfig;
    private ChatListAdapter roomAdapter;
    /**
     * Holds the JSONObject rows last received from the server; the same list is handed to the
     * adapter, and openChatRoom writes into these objects.
     */
    private List rooms = new ArrayList();
    /**
     * Never null after initData, because a missing "clsno" extra becomes an empty string, so it
     * can always be put into the request body and the room JSON.
     */
    private String clsNo = "";
    private String className = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_chat_manager_room_list);
        initData();
    }

    /**
     * Order matters: className must be read before setupNavigationBar and initViews use it, and
     * initViews must create roomAdapter before loadChatList can deliver results into it. The
     * dialog shown here is dismissed by either callback.
     */
    private void initData() {
        session = AppSession.getInstance();
        apiConfig = AppContext.get().getChatManager();
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage(getString(R.string.loading));
        clsNo = getIntent().getStringExtra("clsno");
        if (clsNo == null) {
            clsNo = "";
        }
        // Unlike clsNo, a missing "classname" extra is left null, and String.format then renders
        // it as "null" inside the title.
        className = getIntent().getStringExtra("classname");
        setupNavigationBar();
        initViews();
        loadingDialog.show();
        loadChatList();
    }

    private void onBackClick(View view) {
        finish();
    }

    private void initViews() {
        tvClassName = findViewById(R.id.tv_class_name);
        tvConflictCount = findViewById(R.id.tv_conflict_count);
        recyclerView = findViewById(R.id.recyclerView);

        // The conflict count comes only from the caller, defaulting to 0 when the extra is absent;
        // loadChatList never updates it.
        int conflictCount = getIntent().getIntExtra("conflict_count", 0);

        tvClassName.setText(className);
        tvConflictCount.setText(String.format("衝突%s", conflictCount));

        ShapeBuilder.with(this)
                .solid("#FFE7BF")
                .padding(4, 4, 8, 8)
                .radius(25)
                .into(tvConflictCount);

        setupRecyclerView();
    }

    private void setupRecyclerView() {
        // bindItem is the row binder, so every row the adapter binds is filled through it.
        roomAdapter = new ChatListAdapter(this, R.layout.item_app_chat_room_list, this::bindItem);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(roomAdapter);
    }

    private void setupNavigationBar() {
        NavigationBar nav = NavigationBar.newInstance();

        View.OnClickListener l = this::onBackClick;

        nav.setLeftButton(NavigationBar.createImageButton(this,
                R.drawable.icon_chevron_left,
                null, null, -1, l));
        // The title joins ChatHelper.title and the class name, e.g. a class name of 301 gives the
        // title followed by "(301)".
        nav.setTitle(String.format("%s(%s)", ChatHelper.title, className));
        
        // The bar goes into modeltopLayout through one of two transaction calls, chosen by whether
        // getSupportFragmentManager().j0 returns null for that container.
        FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
        if (getSupportFragmentManager().findFragmentById(R.id.modeltopLayout) == null) {
            tx.add(R.id.modeltopLayout, nav);
        } else {
            tx.replace(R.id.modeltopLayout, nav);
        }
        tx.commit();
    }

    private void bindItem(ChatViewHolder holder, JSONObject room, int position) {
        ConstraintLayout constraintBg = (ConstraintLayout) holder.getView(R.id.constraint_bg);
        View viewMark = (View) holder.getView(R.id.view_mark);
        RoundedImageView imgPic = (RoundedImageView) holder.getView(R.id.img_pic);
        AlleTextView tvStdClass = (AlleTextView) holder.getView(R.id.tv_std_class);
        AlleTextView tvStdSeat = (AlleTextView) holder.getView(R.id.tv_std_seat);
        AlleTextView tvStdName = (AlleTextView) holder.getView(R.id.tv_std_name);
        AlleTextView tvGroupCount = (AlleTextView) holder.getView(R.id.tv_group_count);
        AlleTextView tvTeaName = (AlleTextView) holder.getView(R.id.tv_tea_name);
        AlleTextView tvContent = (AlleTextView) holder.getView(R.id.tv_content);
        AlleTextView tvDateTime = (AlleTextView) holder.getView(R.id.tv_date_time);
        AlleTextView tvMessageCount = (AlleTextView) holder.getView(R.id.tv_message_count);

        ShapeBuilder.with(this)
                .solid("#C44848")
                .padding(0, 0, 6, 6)
                .radius(20)
                .into(tvMessageCount);

        // Sensitive rooms get the side mark and a tinted background; both branches set values
        // explicitly because a recycled holder keeps the previous row's state.
        boolean isSensitive = room.optBoolean("is_sensitive", false);
        viewMark.setVisibility(isSensitive ? View.VISIBLE : View.GONE);
        String bgColor = isSensitive ? "#FFF4F1" : "#FFFFFF";
        constraintBg.setBackgroundColor(Color.parseColor(bgColor));

        int pic = room.optInt("stdid");
        ImageLoader.loadStudentPhoto(imgPic, apiConfig.getSchoolCode(), pic);

        tvStdClass.setText(room.optString("classname"));
        String seat = room.optString("no");
        tvStdSeat.setText(String.format("%s號", seat));
        tvStdName.setText(room.optString("stdname"));
        tvTeaName.setText(String.format("%s(%s)", room.optString("teaname"), room.optString("lcname")));

        // Text and badge are reset first so that a room without "last_rply" does not show the
        // previous room's message in a reused holder.
        tvContent.setText("");
        tvDateTime.setText("");
        tvMessageCount.setVisibility(View.GONE);

        JSONObject reply = room.optJSONObject("last_rply");
        if (reply != null) {
            tvContent.setText(reply.optString("content", ""));
            
            String hmDate = reply.optString("hmdate");
            String today = DateUtil.now(8);
            // When compareDate returns 0, the reply's hmdate is the same day as DateUtil.now(8).
            // Such replies show only the time from rplytime, e.g. "14:05"; others show a
            // yyyy/MM/dd date.
            boolean isToday = DateUtil.compareDate(today, hmDate) == 0;

            String formatDateTime = DateUtil.format(reply.optString("rplytime"),
                    isToday ? "HH:mm" : "yyyy/MM/dd");
            tvDateTime.setText(formatDateTime);
        }

        int memberCount = room.optInt("member_count", 0);
        tvGroupCount.setText(String.valueOf(memberCount));

        // The listener captures this row's JSONObject, so rebinding the holder to another room
        // replaces it.
        constraintBg.setOnClickListener(v -> openChatRoom(room, v));
    }

    /**
     * Adds the class number to the room JSON before serialising it. Because room is the object
     * stored in rooms, the key also stays on the list item. A put failure is only logged, and the
     * room still opens without the key.
     */
    private void openChatRoom(JSONObject room, View v) {
        try {
            room.put("clsno", clsNo);
        } catch (Exception e) {
            AppLog.error(logTag, e.toString());
        }
        Intent it = new Intent(this, AppChatRoomActivity.class);
        it.putExtra("chatRoomData", room.toString());
        startActivity(it);
    }

    
    /**
     * A put failure is only logged, so the request is still sent with whatever keys were added.
     */
    private void loadChatList() {
        JSONObject args = new JSONObject();
        try {
            args.put("method", "getChatListForManager");
            args.put("clsno", clsNo);
        } catch (JSONException ex) {
            AppLog.error(logTag, ex.toString());
        }
        new ApiRequest(AppSession.getInstance().getServerUrl(),
                "web-clm2/service/oauth_data/hmbook_chat/select")
                .token(session.getToken())
                .body(args)
                .request("POST", new ApiRequest.ApiCallback() {
                    @Override
                    public void onSuccess(JSONArray ary, JSONObject ext) {
                        AppLog.debug(logTag, String.format("%s: extra = %s, results = %s", "getChatListForManager", ext, ary));
                        loadingDialog.dismiss();
                        // An empty result closes the dialog and returns without clearing rooms.
                        // The list keeps what it showed before, which is nothing on the first
                        // load.
                        if (ary.length() == 0) return;
                        rooms.clear();
                        for (int i = 0; i < ary.length(); i++) {
                            JSONObject room = ary.optJSONObject(i);
                            rooms.add(room);
                        }
                        roomAdapter.setItems(rooms);
                    }

                    @Override
                    public void onFailure(String result) {
                        AppLog.debug(logTag, String.format("%s: result = %s", "getChatListForManager", result));
                        loadingDialog.dismiss();
                        DialogBuilder.with(AppChatManagerRoomListActivity.this)
                                .setTitle(getString(R.string.error))
                                .setMessage(result)
                                .show();
                    }

                });
    }
}
