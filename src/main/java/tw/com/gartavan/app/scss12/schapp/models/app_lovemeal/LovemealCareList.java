/*
 * Lists the students in one meal pack who are waiting for care, and lets the user mark one of them
 * as cared for. onCreate runs setupView, which fills the header from LovemealAccess.getMealPack,
 * reads the pack uuid from the launching intent and sends the getCareList request. Every reply
 * comes back to onApiSuccess or onApiFailure, keyed by the name given when the request was sent.
 * showCareList fills careItems, which the inner CareAdapter reads by position. Confirming a row's
 * button calls postCare, and a successful "doCare" reply reloads the whole list from the server.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_lovemeal;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.AppLog;
import app.core.GlobalConfig;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.DateUtil;

import codec.Encoder;

import callback.ApiCallback2;

import request.ApiRequest2;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import account.AccountManager;

import model.UserProfile;

import base.BaseActivity;

import app.util.ViewStyler;

/**
 * The activity is the ApiCallback2 for both requests it sends, so onApiSuccess tells them apart
 * only by the name string passed to ApiRequest2.request.
 */
public class LovemealCareList extends BaseActivity implements ApiCallback2 {

    private final String TAG = "LovemealCareList";

    private GlobalConfig session;

    private ProgressDialog progressDialog;
    private RecyclerView careRecyclerView;
    private AlleTextView noDataView;
    private TextView titleView;
    private TextView dateView;

    /**
     * Holds the JSONObject rows of the last list reply; showCareList clears and refills it, and
     * CareAdapter reads it directly by position.
     */
    private ArrayList careItems = new ArrayList();

    private UserProfile userProfile;

    private String packUuid;
    private boolean mealEnabled;
    private String mealType;

    /**
     * Runs before onCreate, so the two access values are read from LovemealAccess once, when the
     * activity is built; packUuid stays "" until loadPackUuid overwrites it.
     */
    public LovemealCareList() {
        mealEnabled = LovemealAccess.hasMealAccess();
        mealType = LovemealAccess.getRole();
        packUuid = "";
    }

    private void closeScreen() {
        finish();
    }

    /**
     * Order matters: session and userProfile must be set and bindViews must run before
     * loadCareList and the setText calls, which use all of them.
     */
    private void setupView() {
        session = GlobalConfig.getInstance();
        userProfile = AccountManager.getInstance(this).getCurrentUser();
        loadPackUuid();
        setupNavigationBar();
        bindViews();

        // The header comes from the pack LovemealAccess holds, not from a server reply; optString
        // gives "" for any missing key, and both dates go through DateUtil.formatDate with the
        // same arguments.
        JSONObject packInfo = LovemealAccess.getMealPack();
        String packName = packInfo.optString("pack_name");
        String beginDate = packInfo.optString("bgndate");
        String endDate = packInfo.optString("enddate");
        beginDate = DateUtil.formatDate(beginDate, false, "7");
        endDate = DateUtil.formatDate(endDate, false, "7");

        titleView.setText(packName);

        dateView.setText(beginDate + " ~ " + endDate);
        loadCareList();
    }

    private void loadPackUuid() {
        Intent intent = getIntent();
        // getStringExtra returns null when the extra is absent; org.json's put then removes the
        // key, so the request carries no pack_uuid.
        packUuid = intent.getStringExtra("pack_uuid");
    }

    private void bindViews() {
        titleView = findViewById(R.id.titleText);
        dateView = findViewById(R.id.dateText);
        careRecyclerView = findViewById(R.id.careRecyclerView);
        noDataView = findViewById(R.id.nodata);
    }

    /**
     * Adds the bar when the container is empty and otherwise replaces the fragment already there,
     * so running this again never stacks two bars.
     */
    private void setupNavigationBar() {
        NavigationBar navigationBarFragment = NavigationBar.createDefault();
        ImageView leftView = NavigationBar.createImageView(
                this,
                R.drawable.icon_chevron_left,
                null,
                null,
                Color.WHITE,
                this::onBackClicked);
        navigationBarFragment.addLeftView(leftView);
        navigationBarFragment.setTitleText("餐食券-待關心名單");
        FragmentManager fm = getSupportFragmentManager();
        Fragment chk_fragment = fm.findFragmentById(R.id.modeltopLayout);
        if (chk_fragment == null) {
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.add(R.id.modeltopLayout, navigationBarFragment);
            fragmentTransaction.commit();
        } else {
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.replace(R.id.modeltopLayout, navigationBarFragment);
            fragmentTransaction.commit();
        }
    }

    private void onBackClicked(View view) {
        closeScreen();
    }

    /**
     * Builds a GET-style query: the filter JSON is encoded into the operator parameter and sort is
     * left empty, e.g. {"pack_uuid":"p1","schno":"s1"} gives "...fd_stdpak_care?operator=<encoded
     * JSON>&sort=". Each call creates a new ProgressDialog in the shared field, which the reply
     * callbacks dismiss.
     */
    private void loadCareList() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        JSONObject para = new JSONObject();
        try {
            para.put("pack_uuid", packUuid);
            // Bureau admins send no school number, so their list is not narrowed to one school;
            // the adapter shows the school name for them for the same reason.
            if (!LovemealAccess.isBureauAdmin())
                para.put("schno", userProfile.getSchoolNo());
        } catch (JSONException e) {
            // A JSON error is only printed; the request still goes out with whatever keys were
            // put.
            e.printStackTrace();
        }
        AppLog.debug(TAG, "input_para = " + para);
        String oauth = "operator=" + Encoder.encode(para.toString()) + "&sort=";
        String url = "web-lovemeal/res/oauth_data/gen/fd_stdpak/fd_stdpak_care" + "?" + oauth;
        new ApiRequest2(LovemealCareList.this).request("getCareList", session.getTargetUrlBase(), url,
                new JSONObject(), session.getAccessToken(), 0);
    }

    // doCare
    private void postCare(String uuid) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();
        // The row uuid is appended as a path segment; the reply arrives as "doCare", which reloads
        // the list.
        String url = "web-lovemeal/res/oauth_data/gen/fd_stdpak/fd_stdpak_care" + "/uuid/" + uuid;
        new ApiRequest2(LovemealCareList.this).request("doCare", session.getTargetUrlBase(), url,
                new JSONObject(), session.getAccessToken(), 2);
    }

    /**
     * Only the first row whose care is "2" is flagged, so the header shows once, above where those
     * rows begin in the server's order; e.g. cares "1","1","2","2" flag index 2 only. The flag is
     * written into the reply's own JSONObject. A fresh adapter is set on every call instead of
     * notifying the old one.
     */
    private void showCareList(JSONArray arr) throws JSONException {
        careItems.clear();
        boolean cared = true;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject row = arr.optJSONObject(i);
            String care = row.optString("care");
            // The first row with care status "2" gets a section header
            if (cared && "2".equals(care)) {
                row.put("showHeader", true);
                cared = false;
            }
            careItems.add(row);
        }
        CareAdapter adapter = new CareAdapter(this);
        careRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        careRecyclerView.setAdapter(adapter);
    }

    /**
     * An inner class, so it reads careItems and noDataView of the enclosing activity rather than
     * holding its own copy.
     */
    class CareAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private LayoutInflater inflater;

        public CareAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * Called from getItemCount, so the no-data view follows the list size each time the
         * RecyclerView asks for the count, including after an empty reply.
         */
        private void updateEmptyView() {
            noDataView.setVisibility(careItems.size() == 0 ? View.VISIBLE : View.GONE);
        }

        /**
         * Care "1" rows get a white card, a green button and a white heart, and every other value
         * gets grey styling. Both branches set every colour and icon because holders are recycled,
         * so a row would otherwise keep the look of the row bound before it.
         */
        private void applyItemStyle(CareViewHolder holder, String care) {
            if ("1".equals(care)) {
                ViewStyler.with(LovemealCareList.this)
                        .backgroundColor("#ffffff")
                        .cornerRadius(5)
                        .applyTo(holder.layout);
                ViewStyler.with(LovemealCareList.this)
                        .backgroundColor("#79ac29")
                        .cornerRadius(5)
                        .padding(4,4, 8, 8)
                        .applyTo(holder.caredButton);

                holder.carePic.setImageResource(R.drawable.icon_heart2);
                holder.carePic.setImageTintList(ColorStateList.valueOf(Color.parseColor("#FFFFFF")));

                holder.stdNameView.setTextColor(Color.parseColor("#000000"));
                holder.stdClassView.setTextColor(Color.parseColor("#818181"));
                holder.contentView.setTextColor(Color.parseColor("#ff7f00"));
                holder.careView.setTextColor(Color.parseColor("#FFFFFF"));

            } else {
                ViewStyler.with(LovemealCareList.this)
                        .backgroundColor("#f8f8f8")
                        .cornerRadius(5)
                        .applyTo(holder.layout);
                ViewStyler.with(LovemealCareList.this)
                        .applyTo(holder.caredButton);
                holder.carePic.setImageResource(R.drawable.icon_check_circle_blue);
                holder.carePic.setImageTintList(ColorStateList.valueOf(Color.parseColor("#909090")));
                holder.stdNameView.setTextColor(Color.parseColor("#909090"));
                holder.stdClassView.setTextColor(Color.parseColor("#818181"));
                holder.contentView.setTextColor(Color.parseColor("#909090"));
                holder.careView.setTextColor(Color.parseColor("#909090"));
            }
        }

        @Override
        public int getItemCount() {
            updateEmptyView();
            return careItems.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

            // The cast relies on showCareList having added only JSONObject rows.
            JSONObject row = (JSONObject) careItems.get(position);
            CareViewHolder holder = (CareViewHolder) viewHolder;
            String uuid = row.optString("uuid");
            String care = row.optString("care");
            String careMsg = row.optString("care_msg");
            String stdClassDisplay = row.optString("std_class_display");
            String schname = row.optString("schname");
            String stdname = row.optString("stdname");
            boolean showHeader = row.optBoolean("showHeader", false);
            //Set data
            holder.stdNameView.setText(stdname);
            holder.contentView.setText(careMsg);
            // Bureau admins see the school name before the class, e.g. schname "A" and
            // std_class_display "3-1" give "A 3-1"; other users see "3-1" only.
            if (LovemealAccess.isBureauAdmin())
                holder.stdClassView.setText(schname + " " + stdClassDisplay);
            else
                holder.stdClassView.setText(stdClassDisplay);
            holder.caredHeader.setVisibility(showHeader ? View.VISIBLE : View.GONE);
            // The button is hidden only for bureau admins on care "1" rows; in all other cases it
            // stays visible, though for non-"1" rows it is disabled below.
            if ("1".equals(care) && LovemealAccess.isBureauAdmin())
                holder.caredButton.setVisibility(View.GONE);
            else
                holder.caredButton.setVisibility(View.VISIBLE);
            applyItemStyle(holder, care);

            // Only care "1" rows get a listener. Confirming sends postCare with this row's uuid
            // captured at bind time, and the neutral button has no listener, so cancelling just
            // closes the dialog.
            if ("1".equals(care)) {
                holder.caredButton.setEnabled(true);
                holder.caredButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new AlertDialog.Builder(LovemealCareList.this)
                                .setTitle(R.string.notice)
                                .setMessage("是否將該位學生設為已關心？")
                                .setPositiveButton("確認", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        postCare(uuid);
                                    }
                                })
                                .setNeutralButton("取消", null)
                                .show();
                    }
                });
            } else {
                holder.caredButton.setEnabled(false);
            }

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflating with the parent but attachToRoot false gives the row the parent's layout
            // params and leaves attaching to the RecyclerView.
            View view = inflater.inflate(R.layout.activity_lovemeal_care_list_items, parent, false);
            return new CareAdapter.CareViewHolder(view);
        }

        /**
         * Looks up each child view once per inflated row so that binding does not search the view
         * tree again.
         */
        class CareViewHolder extends RecyclerView.ViewHolder {

            RelativeLayout layout;
            TextView caredHeader;
            TextView stdNameView;
            TextView stdClassView;
            TextView contentView;
            LinearLayout caredButton;
            ImageView carePic;
            TextView careView;

            public CareViewHolder(View itemView) {
                super(itemView);
                this.layout = itemView.findViewById(R.id.layout);
                this.caredHeader = itemView.findViewById(R.id.caredHeader);
                this.stdNameView = itemView.findViewById(R.id.stdNameText);
                this.stdClassView = itemView.findViewById(R.id.stdClassText);
                this.contentView = itemView.findViewById(R.id.contentText);
                this.caredButton = itemView.findViewById(R.id.caredBtn);
                this.carePic = itemView.findViewById(R.id.carePic);
                this.careView = itemView.findViewById(R.id.careText);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before setupView, because bindViews and the navigation bar
        // container look up ids in it.
        setContentView(R.layout.activity_lovemeal_care_list);
        setupView();
    }

    @Override
    public void onApiSuccess(String ApiName, String returnCode, JSONObject para, JSONArray arr) throws JSONException {
        AppLog.debug(TAG, "ApiName = " + ApiName + " returnCode = " + returnCode + " para = " + arr + " extra = " + para);
        switch (ApiName) {
            case "doCare":
                progressDialog.dismiss();
                loadCareList();
                Toast.makeText(getBaseContext(), "關心完成", Toast.LENGTH_SHORT).show();
                break;
            case "getCareList":
                progressDialog.dismiss();
                showCareList(arr);
                break;
            case "getMealEventStatistics":
                JSONObject statistics = arr.getJSONObject(0);
                String packName = statistics.optString("pack_name", "–·–");

                String dateBetween = statistics.optString("date_between", "–·–");

                titleView.setText(packName);
                dateView.setText(dateBetween);

                break;
        }
    }

    @Override
    public void onApiFailure(String ApiName, String returnCode, JSONObject para) {
        AppLog.debug(TAG, "ApiName = " + ApiName + " returnCode = " + returnCode + " para = " + para);
        // Dismisses only a dialog that exists and is still showing, then shows the same
        // connection-failed toast whichever request failed.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        Toast.makeText(getBaseContext(), "連線失敗，請稍後再試", Toast.LENGTH_SHORT).show();
    }


}
