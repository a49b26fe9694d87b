/*
 * Shows the equipment-repair list screen. onCreate inflates the layout and initialize wires the
 * screen in a fixed order, and findViews fills the view fields that setupList, bindClicks and
 * styleViews then read. The list is a RecyclerView fed by an AlbumAdapter whose per-row callback
 * is bindItem, which styles each row, fills its text from the item's JSON and attaches the row's
 * listeners. Row taps and the add icon lead to MaintainDetailActivity, MaintainGoBureauActivity,
 * MaintainRepairActivity or a SelectDialog, and the back icon in the navigation bar finishes the
 * screen.
 */
package tw.com.gartavan.app.scss12.schapp.models.maintain2;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.AlbumAdapter;
import adapter.ItemViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.GlobalConfig;
import app.util.ViewStyler;
import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import account.AccountManager;

import model.UserProfile;

import base.BaseActivity;

import dialog.SelectDialog;

public class Maintain2Activity extends BaseActivity {
    private GlobalConfig session;
    private UserProfile userProfile;

    private LinearLayout categoryLayout;
    private LinearLayout stateLayout;
    private LinearLayout maintainLayout;

    private AlleTextView categoryText;
    private AlleTextView stateText;
    private AlleTextView maintainText;
    private ImageView addImage;
    private RecyclerView recyclerView;
    private AlbumAdapter adapter;
    /**
     * Rows handed to the adapter through setData; each entry is a JSONObject that bindItem reads
     * its title from.
     */
    private List items = new ArrayList<>();

    private final String tag = "Maintain2Activity";
    /**
     * Shown as the navigation bar title by setupNavigationBar.
     */
    private String title = "設備維修";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_maintain2);
        this.initialize();
    }

    private void initialize() {
        this.session = GlobalConfig.getInstance();
        this.userProfile = AccountManager.get(this).getUserProfile();

        // findViews must run first, because the later steps dereference the view fields it assigns
        // and would throw NullPointerException if those were still unset.
        this.findViews();
        this.setupNavigationBar();
        this.setupList();
        this.bindClicks();
        this.styleViews();
    }
    private void findViews() {
        this.categoryLayout = this.findViewById(R.id.linear_category);
        this.stateLayout = this.findViewById(R.id.linear_state);
        this.maintainLayout = this.findViewById(R.id.linear_maintain);
        this.categoryText = this.findViewById(R.id.tv_category);
        this.stateText = this.findViewById(R.id.tv_state);
        this.maintainText = this.findViewById(R.id.tv_maintain);
        this.recyclerView = this.findViewById(R.id.recyclerView);
        this.addImage = this.findViewById(R.id.img_add);
    }
    private void setupNavigationBar() {
        NavigationBar nav = NavigationBar.createDefault();
        // The back icon's click is routed to onBackClick, which ends this activity through
        // closeScreen.
        nav.addLeftView(NavigationBar.createImageView(this, R.drawable.icon_chevron_left, null, null, View.NO_ID, v -> this.onBackClick(v)));
        nav.setTitleText(this.title);

        FragmentManager fragMgr = this.getSupportFragmentManager();
        FragmentTransaction tran = fragMgr.beginTransaction();
        // After the activity is recreated, the fragment manager restores its fragments, so the
        // container may already hold a bar. In that case replace swaps it out instead of stacking
        // a second bar on top.
        if (fragMgr.findFragmentById(R.id.frame_navigation_bar) == null) {
            tran.add(R.id.frame_navigation_bar, nav);
            tran.commit();
        } else {
            tran.replace(R.id.frame_navigation_bar, nav);
            tran.commit();
        }
    }
    private void setupList() {
        // The adapter calls this lambda for each row with the holder, that row's JSONObject and
        // its position, and the lambda passes all three on to bindItem.
        this.adapter = new AlbumAdapter(this, R.layout.item_maintain2_list, (holder, item, position) -> {
            this.bindItem(holder, item, position);
        });

        // A RecyclerView lays out no rows without a layout manager; LinearLayoutManager stacks
        // them in a single vertical column.
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        this.recyclerView.setAdapter(this.adapter);

        // Single sample entry for the list
        JSONObject item = new JSONObject();
        try {
            item.put("title", "test");
        } catch (JSONException e) {
            // put declares the checked JSONException, so it is rethrown unchecked. A failure then
            // stops onCreate instead of letting the screen continue with an empty list.
            throw new RuntimeException(e);
        }

        this.items.add(item);
        // The item is added before setData, so the adapter has it when the list is first laid out.
        this.adapter.setData(this.items);


    }
    private void bindClicks() {
        this.categoryLayout.setOnClickListener(v -> this.onCategoryClick(v));
        this.stateLayout.setOnClickListener(v -> this.onStateClick(v));
        this.maintainLayout.setOnClickListener(v -> this.onMaintainClick(v));
        // The add icon opens the form for a new repair request.
        this.addImage.setOnClickListener(v -> this.openRepairActivity(v));
    }
    private void styleViews() {
        // getDimension returns the size already converted to pixels for the screen density, as a
        // float. These values are used for the padding of the three filter rows.
        float sp_4 = this.getResources().getDimension(R.dimen.margin_quarter);
        float sp_8 = this.getResources().getDimension(R.dimen.margin_half);
        float sp_16 = this.getResources().getDimension(R.dimen.margin);

        // One styler configuration is applied to all three filter rows, so they share the same
        // corner radius, outline and padding.
        ViewStyler
                .from(this)
                .radius(10f)
                .stroke(1, "#000000")
                .padding(sp_4, sp_4, sp_8, sp_8)
                .applyToAll(this.categoryLayout, this.stateLayout, this.maintainLayout);

        ViewStyler
                .from(this)
                .gravity(Gravity.CENTER_HORIZONTAL)
                .gradient("#007BA1", "#005B81")
                .strokeWidth(16)
                .applyTo(this.addImage);
    }

    /**
     * Runs every time a row is bound. RecyclerView reuses holders, so the text, visibility and
     * listeners are all set again here; otherwise a reused row would keep what it showed for an
     * earlier item.
     */
    private void bindItem(ItemViewHolder holder , JSONObject item , int position){
        ConstraintLayout constraintBg = holder.getView(R.id.constraint_bg);
        AlleTextView tvState = holder.getView(R.id.tv_state);
        AlleTextView tvTitle = holder.getView(R.id.tv_title);
        AlleTextView tvType = holder.getView(R.id.tv_type);
        AlleTextView tvClass = holder.getView(R.id.tv_class);
        AlleTextView tvInfo = holder.getView(R.id.tv_info);

        LinearLayout linearAction = holder.getView(R.id.linear_action);
        AlleTextView tvReply = holder.getView(R.id.tv_reply);
        AlleTextView tvRepairOrder = holder.getView(R.id.tv_repair_order);
        AlleTextView tvGoBureau = holder.getView(R.id.tv_go_bureau);


        ViewStyler
                .from(this)
                .backgroundColor("#FFFFFF")
                .radius(5)
                .applyTo(constraintBg);

        ViewStyler
                .from(this)
                .backgroundColor("#E9F5F4")
                .cornerRadii(0,0,5,5)
                .padding(4,4,0,0)
                .applyTo(linearAction);

        ViewStyler
                .from(this)
                .backgroundColor("#E56565")
                .radius(5)
                .strokeWidth(2)
                .applyTo(tvState);

        ViewStyler
                .from(this)
                .backgroundColor("#FFFFFF")
                .radius(5)
                .strokeWidth(2)
                .stroke(1,"#415072")
                .applyTo(tvType);

        // Visibility is set on every bind so that a reused holder always shows this button.
        tvRepairOrder.setVisibility(View.VISIBLE);
        tvState.setText("處理中");
        // optString returns a fallback instead of throwing when the item has no "title" key.
        tvTitle.setText(item.optString("title"));
        tvType.setText("校園設施類");
        tvClass.setText("E406(四年9班)");
        tvInfo.setText("報修人：王小明 06/01 09:00");

        // Tapping the card and tapping reply both open the detail screen, the repair-order text
        // opens the selection dialog, and the go-bureau text opens the transfer form.
        constraintBg.setOnClickListener(v->onItemClick(v));
        tvReply.setOnClickListener(v->onReplyClick(v));
        tvRepairOrder.setOnClickListener(v->onRepairOrderClick(v));
        tvGoBureau.setOnClickListener(v->onGoBureauClick(v));
    }
    private void showDialog(){


        new SelectDialog(this, new SelectDialog.Listener() {}).show();
    }
    private void openRepairActivity(View view) {
        Intent intent = new Intent(this, MaintainRepairActivity.class);
        this.startActivity(intent);

    }
    private void openDetailActivity() {
        // The intent carries no extras, so the detail screen receives nothing about which row was
        // tapped.
        Intent intent = new Intent(this, MaintainDetailActivity.class);
        this.startActivity(intent);

    }
    private void openGoBureauActivity(){
        Intent intent = new Intent(this, MaintainGoBureauActivity.class);
        this.startActivity(intent);
    }
    private void onBackClick(View view) {
        this.closeScreen();
    }

    private void closeScreen() {
        // Finishing removes this activity from the back stack, which returns the user to the
        // previous screen.
        this.finish();
    }

    private void onItemClick(View v){
        this.openDetailActivity();
    }
    private void onReplyClick(View v){
        this.openDetailActivity();
    }
    private void onRepairOrderClick(View v){
        this.showDialog();
    }
    private void onGoBureauClick(View v){
        this.openGoBureauActivity();
    }

    private static void onCategoryClick(View view) {

    }

    private static void onStateClick(View view) {
    }

    private static void onMaintainClick(View view) {
    }
}
