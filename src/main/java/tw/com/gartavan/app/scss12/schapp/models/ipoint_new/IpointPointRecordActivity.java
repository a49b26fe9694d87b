/*
 * Shows one person's point-giving records for one activity and lets the user apply for points in
 * it. Intent extras supply the school number, ID number and activity JSON. From these it builds
 * the name, the photo URL and the request parameters. requestGiveRecords sends a "getGiveRecord"
 * call, and onApiSuccess fills the RecordAdapter list and the used and held totals from the reply.
 * The apply dialog sends a "newVerify" call through submitPointRequest. Both requests share one
 * ProgressDialog, which is shown before sending and dismissed in whichever ApiCallback2 method
 * ApiRequest2 calls back, keyed by the api name given to send.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import base.BaseActivity;

import callback.ApiCallback2;

import request.ApiRequest2;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.AppLog;
import app.core.GlobalConfig;

import account.AccountManager;
import wf.TitleManager;
import manager.ContactManager;

import model.UserProfile;
import model.ContactInfo;

/**
 * Implements ApiCallback2 so that each ApiRequest2 created here reports back through onApiSuccess
 * or showApiError with the name passed to send.
 */
public class IpointPointRecordActivity extends BaseActivity implements ApiCallback2 {
    /**
     * Keeps only the simple class name for log lines, e.g. "a.b.IpointPointRecordActivity" becomes
     * "IpointPointRecordActivity" by cutting after the last dot.
     */
    private final String logTag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private GlobalConfig session;
    private UserProfile userProfile;

    // UI refs
    private RoundedImageView photoView;
    /**
     * nameView gets the contact's title and name; usedPointView and holdPointView get the totals
     * from the getGiveRecord reply's extra object.
     */
    private AlleTextView nameView, usedPointView, holdPointView;
    private RecyclerView recyclerView;

    // Data / adapter
    private RecordAdapter adapter;

    // Dialog
    private ProgressDialog loadingDialog;

    // Extra
    private String schoolNo;
    /**
     * Together with schoolNo, identifies whose records are shown; both go into the photo URL and
     * the getGiveRecord parameters.
     */
    private String idNo;
    /**
     * Parsed from the "data" extra; its "uuid" goes into both requests and its "activity_name"
     * becomes the title.
     */
    private JSONObject activityData;

    // UI event handlers (method references used in setupNavigationBar)

    private void onBackClicked(View v) {
        // Delegates to closePage, which just finishes this activity.
        closePage();
    }

    private void onApplyClicked(View v) {
        // Reached only through the apply button, which setupTitleBar adds only for users with
        // apply rights.
        showPointDialog();
    }

    // ---------------- Lifecycle ----------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipoint_point_record);
        // Registers this activity with the shared GlobalConfig before any setup runs.
        GlobalConfig.getInstance().addActivity(this);
        // Everything after the layout is set lives in setupPage, which needs the views to already
        // exist.
        setupPage();
    }

    // ---------------- Setup ----------------
    private void setupPage() {
        session = GlobalConfig.getInstance();
        userProfile = AccountManager.getInstance(this).getCurrentAccount();
        loadingDialog = new ProgressDialog(this);

        // 1) Read extras first
        readIntentExtras();

        // 2) Bind views
        bindViews();

        // 3) Any view-dependent extras
        setupExtras();

        // 4) Bind data to UI
        ContactInfo cc = ContactManager.getInstance(this).findContact(idNo);
        // When no contact matches idNo, the name view keeps whatever the layout gives it.
        if (cc != null) {
            String name = String.format("%s %s",
                    TitleManager.getInstance(this).getTitle(cc.getTitleCode()),
                    cc.getName());
            nameView.setText(name);
        }

        String imgUrl = String.format("%s/central/%s/photoes/people/%s.jpg",
                session.getTargetUrlBase(),
                schoolNo,
                idNo);
        Glide.with(this)
                .load(imgUrl)
                .placeholder(R.drawable.icon_account_default)
                .into(photoView);

        // Starts with an empty list so getItemCount returns 0 until the records reply arrives and
        // setItems replaces the list.
        adapter = new RecordAdapter(this, new ArrayList<JSONObject>());
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // 5) Network or initial state
        requestGiveRecords();
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        schoolNo = intent.getStringExtra("schno");
        idNo = intent.getStringExtra("idno");
        String data = intent.getStringExtra("data");

        try {
            // A missing (null) or whitespace-only extra yields an empty object, so later optString
            // calls return "" instead of throwing.
            if (StringUtil.isBlank(data)) {
                activityData = new JSONObject();
            } else {
                activityData = new JSONObject(data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void bindViews() {
        photoView = findViewById(R.id.img_pic);
        nameView = findViewById(R.id.tv_name);
        usedPointView = findViewById(R.id.tv_point_used);
        holdPointView = findViewById(R.id.tv_point_hold);
        recyclerView = findViewById(R.id.recyclerView);
    }

    /**
     * Runs after bindViews, so any code added here may use the bound views.
     */
    private void setupExtras() {
        // Placeholder for customize hooks
    }

    // ---------------- Navbar ----------------
    @Override
    protected void setupTitleBar() {
        // Builds the top bar with a back button on the left and, for eligible users, the apply
        // text on the right.
        NavigationBar nb = NavigationBar.createDefault();

        // Buttons with method references
        ImageView back = NavigationBar.createImageView(
                this,
                R.drawable.icon_chevron_left,
                null, null,
                Color.WHITE,
                this::onBackClicked
        );

        TextView apply = NavigationBar.createTextView(
                this,
                "申請點數",
                getResources().getDimension(R.dimen.text_size_title),
                Color.WHITE,
                this::onApplyClicked
        );

        nb.addLeftView(back);
        // The apply button is added only outside teacher mode and when the user holds the apply
        // right, so showPointDialog cannot be reached otherwise.
        if (!RoleHelper.isTeacherMode() && RoleHelper.hasApplyRight()) {
            nb.addRightViewWithMargin(apply, getResources().getDimension(R.dimen.margin_plus_half));
        }
        nb.setTitleText(activityData.optString("activity_name"));

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Adds the bar when the container is empty and replaces it otherwise, so calling this
        // again swaps the bar rather than stacking a second one.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, nb);
            ft.commit();
        } else {
            ft.replace(R.id.modeltopLayout, nb);
            ft.commit();
        }
    }

    // ---------------- Networking ----------------
    private void requestGiveRecords() {
        // The dialog opened here stays up until onApiSuccess or showApiError dismisses it.
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        try {
            JSONObject para = new JSONObject();
            // The "method" value matches the api name passed to send, which is the name the
            // callbacks switch on.
            para.put("method", "getGiveRecord");
            para.put("activity_uuid", activityData.optString("uuid"));
            para.put("idno", idNo);
            para.put("schno", schoolNo);

            ApiRequest2 api = new ApiRequest2(this);
            api.send("getGiveRecord",
                    session.getTargetUrlBase(),
                    "web-ipoint/service/oauth_data/record/select",
                    para,
                    session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Callers pass only positive points, because the dialog's confirm handler filters out zero and
     * negative values.
     */
    private void submitPointRequest(int point) {
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.show();
        try {
            JSONObject para = new JSONObject();
            para.put("method", "newVerify");
            para.put("activity_uuid", activityData.optString("uuid"));
            para.put("point", point);
            // Sent with the insert request alongside the activity uuid and the chosen point count.
            para.put("prog_dir", "app-ipoint2");

            ApiRequest2 api = new ApiRequest2(this);
            api.send("newVerify",
                    session.getTargetUrlBase(),
                    "web-ipoint/service/oauth_data/pointmgt/insert",
                    para,
                    session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onApiSuccess(String apiName, String returnCode, JSONObject extra, JSONArray para) {
        AppLog.print(logTag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + para + " extra = " + extra);
        loadingDialog.dismiss();
        // Only "getGiveRecord" has a case here, so a successful "newVerify" just closes the
        // loading dialog and leaves the list and totals as they were.
        switch (apiName) {
            case "getGiveRecord":
                List<JSONObject> lists = new ArrayList<>();
                // Copies each array element into a plain list for the adapter, since setItems
                // takes a List rather than a JSONArray.
                for (int i = 0; i < para.length(); i++) {
                    lists.add(para.optJSONObject(i));
                }
                adapter.setItems(lists);

                // optInt gives 0 when a key is absent, so a reply without totals shows zero for
                // both.
                int alreadyGive = extra.optInt("already_give_sum");
                int holdPoint = extra.optInt("hold_sum");
                usedPointView.setText(RoleHelper.formatPoint(alreadyGive));
                holdPointView.setText(RoleHelper.formatPoint(holdPoint));
                break;
        }
    }

    @Override
    public void showApiError(String apiName, String returnCode, JSONObject para) {
        AppLog.print(logTag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + para);
        loadingDialog.dismiss();
        try {
            String message = para.has("message") ? para.getString("message") : getString(R.string.unkoown_error);
            // Keeps only the text after the first colon, e.g. "E12:No quota" becomes "No quota";
            // with no colon, indexOf returns -1 and the whole message is kept.
            message = message.substring(message.indexOf(":") + 1);

            // simple error dialog
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ---------------- Dialogs & Helpers ----------------
    private void closePage() {
        finish();
    }

    private void showPointDialog() {
        // Builds a cancelable stepper dialog whose point field starts at "1".
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_ipoint_new_point, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(dialogView);
        AlertDialog dialog = builder.create();

        CardView lessBtn = dialogView.findViewById(R.id.cardview_less);
        CardView plusBtn = dialogView.findViewById(R.id.cardview_plus);
        EditText ed = dialogView.findViewById(R.id.edit_point);
        CardView cancelView = dialogView.findViewById(R.id.cardview_cancel);
        CardView confirmView = dialogView.findViewById(R.id.cardview_confirm);
        TextView titleView = dialogView.findViewById(R.id.tv_title);
        TextView confirmValue = dialogView.findViewById(R.id.tv_confirm);

        titleView.setText("申請點數");
        confirmValue.setText("送出申請");
        ed.setText("1");

        // Decrements only while the value is above 1, so the minus button never takes it below 1.
        // Non-numeric text makes it do nothing.
        lessBtn.setOnClickListener(v -> {
            int p;
            try {
                p = Integer.parseInt(ed.getText().toString());
            } catch (Exception ex) {
                ex.printStackTrace();
                return;
            }
            if (p > 1) {
                ed.setText(String.valueOf(p - 1));
            }
        });

        // Increments the typed value with no upper bound; unparseable text leaves the field
        // unchanged.
        plusBtn.setOnClickListener(v -> {
            int p;
            try {
                p = Integer.parseInt(ed.getText().toString());
            } catch (Exception ex) {
                ex.printStackTrace();
                return;
            }
            ed.setText(String.valueOf(p + 1));
        });

        cancelView.setOnClickListener(v -> dialog.dismiss());

        // A parse failure returns before dismiss, so the dialog stays open for correction. A value
        // of 0 or less sends nothing but still closes the dialog.
        confirmView.setOnClickListener(v -> {
            try {
                int p1 = Integer.parseInt(ed.getText().toString());
                if(p1 > 0) {
                    submitPointRequest(p1);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return;
            }
            dialog.dismiss();
        });

        dialog.show();
    }

    // ---------------- Adapter ----------------
    public class RecordAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        private List items;

        public RecordAdapter(Context ctx, List items) {
            this.inflater = LayoutInflater.from(ctx);
            this.items = items;
        }

        public void setItems(List items) {
            // Swaps in the new list and redraws every row, because notifyDataSetChanged gives no
            // finer change information.
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_ipoint_point_record, parent, false);
            return new RecordViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Each item is a record from the getGiveRecord reply. Missing fields fall back to ""
            // or 0 via the opt getters.
            JSONObject obj = (JSONObject) items.get(position);
            RecordViewHolder vh = (RecordViewHolder) holder;
            try {
                String giveSchno = obj.optString("give_schno");
                String giveIdno = obj.optString("give_idno");
                String name = obj.optString("give_name");
                String posName = obj.optString("give_posname");
                int point = obj.optInt("point");
                String dateStr = obj.optString("date");

                // Avatar of the giver
                String imgUrl = String.format("%s/central/%s/photoes/people/%s.jpg",
                        session.getTargetUrlBase(),
                        giveSchno,
                        giveIdno);

                Glide.with(IpointPointRecordActivity.this)
                        .load(imgUrl)
                        .placeholder(R.drawable.icon_account_default)
                        .into(vh.photoView);

                vh.dateView.setText(util.DateUtil.format(dateStr, "YYY-MM-dd"));
                vh.nameView.setText(String.format("%s %s", name, posName));
                // Appends the character 點 to the formatted point value for each record.
                vh.pointView.setText(String.format("%s點", RoleHelper.formatPoint(point)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Looks up the row's views once, at creation, so binding only sets their contents.
         */
        class RecordViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            RoundedImageView photoView;
            AlleTextView dateView, nameView, pointView;

            RecordViewHolder(@NonNull View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                photoView = itemView.findViewById(R.id.img_pic);
                dateView = itemView.findViewById(R.id.tv_date);
                nameView = itemView.findViewById(R.id.tv_name);
                pointView = itemView.findViewById(R.id.tv_point);
            }
        }
    }
}
