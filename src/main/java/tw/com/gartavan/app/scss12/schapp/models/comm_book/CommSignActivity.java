/*
 * Shows each student's parent-signature status for one date in a list, and lets the user send a
 * notice for that date. onCreate calls setupViews, which binds the views, attaches the top bar and
 * date bar fragments, sets up the RecyclerView with a SignAdapter and requests the list for the
 * starting date. Requests go through ApiRequest3 with this activity as the callback. onApiResult
 * and onApiError handle the replies by the names passed when sending, and both dismiss the shared
 * loading dialog shown at request time. signDate is the state shared by the date change callback,
 * list loading and the notice request.
 */
package tw.com.gartavan.app.scss12.schapp.models.comm_book;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import account.AccountManager;

import base.BaseActivity;

import callback.ApiCallback;

import app.core.AppLog;
import core.DateChangeListener;
import app.core.GlobalConfig;

import model.UserProfile;

import request.ApiRequest3;

import topbar.TopBarListener;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.models.comm_book.top_bar.TopBarFragment;
import tw.com.gartavan.app.scss12.schapp.pub.ModelDatebar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import util.DateUtil;

public class CommSignActivity extends BaseActivity
                              implements ApiCallback,
                                         TopBarListener,
                                         DateChangeListener {
    /**
     * The log tag is the text after the last dot of the class name, e.g. a.b.CommSignActivity
     * gives CommSignActivity. A name with no dot is kept whole, since lastIndexOf returns -1 and
     * the substring starts at 0.
     */
    private final String simpleName = this.getClass()
                                          .getName()
                                          .substring(this.getClass()
                                                         .getName()
                                                         .lastIndexOf(".") + 1);
    private               GlobalConfig      session;
    private               UserProfile       userProfile;
    /**
     * One dialog is reused by every request: loadSignList and sendNotiSign show it, and
     * onApiResult and onApiError dismiss it.
     */
    private               ProgressDialog    loadingDialog;
    private               LayoutInflater    inflater;
    private               AlleTextView      clsNameView;
    private               CardView          notiCard;
    private               SignAdapter       adapter;
    /**
     * setupViews and onDateChanged assign this, and sendNotiSign sends it.
     */
    private               String            signDate     = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_comm_sign);

        GlobalConfig
                .getInstance()
                .addActivity(this);

        // Setup runs only after setContentView, because bindViews looks up views that come from
        // activity_comm_sign.
        this.setupViews();
    }


    private RecyclerView recyclerView;

    /**
     * Order matters here. bindViews must run before setupListeners and the RecyclerView calls,
     * which use the bound views. signDate is set before loadSignList, so a later notice uses the
     * same date. The starting date comes from the same DateUtil.getDate(8) expression that the
     * date bar receives, so the list and the bar begin on one date.
     */
    private void setupViews() {
        this.session       = GlobalConfig.getInstance();
        this.userProfile    = AccountManager
                .getInstance(this)
                .getProfile();
        this.loadingDialog = new ProgressDialog(this);
        this.inflater      = LayoutInflater.from(this);
        this.bindViews();
        this.setupListeners();
        this.setupTopBar();
        this.setupDatebar();
        this.adapter       = new SignAdapter(this);
        this.recyclerView
                .setLayoutManager(new LinearLayoutManager(this));
        this.recyclerView
                .setAdapter(this.adapter);
        // getStringExtra returns null when the launching Intent has no duty_clsname extra.
        this.clsNameView
                .setText(this.getIntent()
                             .getStringExtra("duty_clsname"));
        this.signDate      = DateUtil.getDate(8);
        this.loadSignList(
                this.signDate);
    }

    /**
     * Adds the date bar the first time and replaces it when the FragmentManager already holds a
     * fragment in that container, such as one restored after the activity is recreated. This keeps
     * two bars from stacking in the same container.
     */
    private void setupDatebar() {
        FragmentManager manager    = this.getSupportFragmentManager();
        FragmentTransaction transaction =
                manager
                        .beginTransaction();
        if (manager.findFragmentById(R.id.modelDatePickerLayout) == null) {
            transaction
                    .add(R.id.modelDatePickerLayout, new ModelDatebar(this,
                                                                    DateUtil.getDate(8),
                                                                    "#5951cd",
                                                                    "1",
                                                                    true,
                                                                    "yyyy-MM-dd(E)"));
            transaction.commit();
        } else {
            transaction
                    .replace(R.id.modelDatePickerLayout, new ModelDatebar(this,
                                                                    DateUtil.getDate(8),
                                                                    "#5951cd",
                                                                    "1",
                                                                    true,
                                                                    "yyyy-MM-dd(E)"));
            transaction.commit();
        }
    }

    private void bindViews() {
        this.clsNameView = this.findViewById(R.id.tv_clsname);
        this.notiCard    = this.findViewById(R.id.cardview_noti);
        this.recyclerView = this.findViewById(R.id.recyclerView);
    }

    /**
     * The notice card sends a request for whatever date signDate holds when it is tapped, so after
     * a date change it targets the newly chosen day.
     */
    private void setupListeners() {
        this.notiCard
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CommSignActivity.this
                                .sendNotiSign();
                    }
                });
    }

    /**
     * Makes the same add-or-replace choice as setupDatebar, for the top bar container. The icon
     * and title are set after commit, which does not run the fragment's onCreateView at once, so
     * TopBarFragment stores them until its views exist. Any exception is printed and the activity
     * carries on without a configured bar.
     */
    private void setupTopBar() {
        try {
            FragmentManager manager = this.getSupportFragmentManager();
            FragmentTransaction transaction =
                    manager.beginTransaction();
            Fragment target = manager.findFragmentById(R.id.modeltopLayout);
            TopBarFragment fragment = new TopBarFragment(this);
            if (target == null) {
                transaction.add(R.id.modeltopLayout, fragment);
                transaction.commit();
            } else {
                transaction.replace(R.id.modeltopLayout, fragment);
                transaction.commit();
            }
            fragment
                    .setLeftIcon(R.drawable.icon_chevron_left)
                    .setTitle("家長簽名");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Shows the loading dialog and asks for the sign list of the given date with method list.
     * onApiResult receives the reply as getSignSch. If building the parameters fails, the error is
     * printed and the request still goes out with the fields already set.
     */
    private void loadSignList(String target) {
        this.loadingDialog
                .setMessage(this.getString(R.string.loading));
        this.loadingDialog
                .show();
        JSONObject param = new JSONObject();
        try {
            param.put("method", "list");
            param.put("sign_date", target);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ApiRequest3 request = new ApiRequest3(this);
        request.query("getSignSch", this.session.getTargetUrlBase(), param, this.session.getAccessToken());
    }

    /**
     * Sends notiSign for signDate. onApiResult uses no data from the reply: it only logs it and
     * dismisses the dialog.
     */
    private void sendNotiSign() {
        this.loadingDialog
                .setMessage(this.getString(R.string.loading));
        this.loadingDialog
                .show();
        JSONObject param = new JSONObject();
        try {
            param.put("sign_date", this.signDate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ApiRequest3 request = new ApiRequest3(this);
        request.send("notiSign", this.session.getTargetUrlBase(), param, this.session.getAccessToken());
    }


    @Override
    public void onBack() {
        this.finish();
    }

    @Override
    public void onRightClick() {
    }

    @Override
    public void onDateChanged(String target) {
        // Storing the date before loading keeps signDate in step with the list on screen, so a
        // later notice targets the date being shown.
        this.signDate = target;
        this.loadSignList(target);
    }


    @Override
    public void onTabSelected(String tag,
                              int index) {
    }




    @Override
    public void onApiError(
            JSONObject extra,
            String apiName) {
        // Only the dialog is closed, so the list keeps the rows from the last successful load. A
        // failure while dismissing is printed rather than thrown.
        try {
            this.loadingDialog
                    .dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onApiResult(
            JSONArray jsonArray,
            String apiName,
            JSONObject extra) {

        // Every reply is logged before it is handled, including the extra object.
        AppLog.log(this.simpleName, "ApiName = " + apiName + ", para = " + jsonArray + ", extra = " + extra);
        this.loadingDialog
                .dismiss();
        // Any other name passes through with no effect beyond the log line and the dismissal
        // above.
        switch (apiName) {
            case "getSignSch" :
                // An empty array clears the list, so no rows from the previously loaded date stay
                // on screen.
                if (jsonArray.length() > 0) {
                    this.adapter
                            .setSigns(jsonArray);
                } else {
                    this.adapter
                            .setSigns(new JSONArray());
                }
                break;
            // The notice reply needs no handling beyond the dismissal above.
            case "notiSign" :
                break;
        }
    }

    /**
     * Non-static inner adapter that holds the current rows as a JSONArray of objects.
     * onCreateViewHolder always builds a SignViewHolder, which is why onBindViewHolder can cast
     * without checking.
     */
    public class SignAdapter extends RecyclerView.Adapter {
        /**
         * Starts empty, so getItemCount is 0 until the first reply arrives.
         */
        private JSONArray               signs    = new JSONArray();
        private final LayoutInflater    inflater;

        public SignAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        public void setSigns(JSONArray target) {
            // The array is kept by reference, not copied, and notifyDataSetChanged redraws every
            // row rather than only the changed ones.
            this.signs = target;
            this.notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return this.signs
                       .length();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder,
                                     int position) {
            // Each missing key reads as an empty string through optString. Any exception while
            // binding is printed, and the reused views keep whatever text they already held. One
            // example is a non-object entry, for which optJSONObject returns null.
            SignViewHolder signHolder = (SignViewHolder) holder;
            try {
                JSONObject jsData   = this.signs
                                          .optJSONObject(position);
                String     name     = jsData
                                          .optString("name");
                String     seatNo   = jsData
                                          .optString("seat_no");
                String     signTime = jsData
                                          .optString("sign_time");
                String     parName  = jsData
                                          .optString("par_name");
                // Puts the seat number and name on one line, e.g. seat_no "12" and name "A" give
                // "12號 A".
                signHolder
                        .nameView
                        .setText(
                                String.format("%s號 %s", seatNo, name));
                // A blank sign_time marks the student as unsigned. The time view is cleared
                // explicitly because row views are reused and could still show another student's
                // time.
                if (StringUtil.isBlank(signTime)) {
                    signHolder
                            .signView
                            .setText("未簽名");
                    signHolder
                            .signView
                            .setTextColor(Color.parseColor("#de8375"));
                    signHolder
                            .timeView
                            .setText("");
                } else {
                    // For a signed row, the parent's name goes before the fixed suffix, and
                    // sign_time is reformatted to month/day hour:minute. Which input formats are
                    // accepted depends on DateUtil.format.
                    signHolder
                            .signView
                            .setText(String.format("%s已簽名", parName));
                    signHolder
                            .signView
                            .setTextColor(Color.parseColor("#4e46b4"));
                    signHolder
                            .timeView
                            .setText(DateUtil.format(signTime, "MM/dd HH:mm"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                                          int viewType) {
            View itemView = this.inflater
                                    .inflate(R.layout.item_comm_sign, parent, false);
            return new SignViewHolder(itemView);
        }

        /**
         * Looks up the three text views once per row view, so binding does not search the view
         * tree again.
         */
        class SignViewHolder
                extends RecyclerView.ViewHolder {
            AlleTextView nameView;
            AlleTextView signView;
            AlleTextView timeView;

            SignViewHolder(View itemView) {
                super(itemView);
                this.nameView = itemView
                                       .findViewById(R.id.tv_name);
                this.signView = itemView
                                       .findViewById(R.id.tv_sign);
                this.timeView = itemView
                                       .findViewById(R.id.tv_time);
            }
        }
    }
}
