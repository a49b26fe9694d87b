/*
 * Shows a list of point-giving applications and lets the user pass or turn them down, one at a
 * time or all at once. onCreate inflates the layout and calls initViews, which reads the activity
 * record, the starting application list and the isPar flag from the launching Intent, then fills a
 * RecyclerView through ApplyAdapter. A pass or turn-down button sends an update request through
 * ApiRequest2, and the result comes back to onApiSuccess. A successful update reloads the list
 * with loadApplyList, and when the reloaded list is empty the activity closes. The shared
 * applyList and isParent fields decide what the title bar, the adapter and the pass-all action
 * show and send.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import permission.PermissionUtil;
import dialogs.PreviewDialog;

import base.BaseActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import callback.ApiCallback2;

import request.ApiRequest2;

import files.FileUtils;

import util.DateUtil;

import app.core.AppLog;
import app.core.GlobalConfig;

import account.AccountManager;
import data.ClassNameLookup;
import data.StudentRepository;

import model.AbsentPresenter;
import model.StudentInfo;
import model.UserProfile;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class IpointParApplyActivity extends BaseActivity implements ApiCallback2 {

    /**
     * Keeps the simple class name for log lines by cutting at the last dot, so
     * "a.b.IpointParApplyActivity" becomes "IpointParApplyActivity"; with no dot, lastIndexOf
     * gives -1 and the whole name is kept.
     */
    private final String tag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private AlleTextView titleText;
    private RecyclerView recyclerView;

    private ApplyAdapter adapter;
    private GlobalConfig globalConfig;
    private ProgressDialog progressDialog;
    private UserProfile userProfile;
    private final File imageFile = null;
    private FileUtils fileUtils;
    private PermissionUtil permissionUtil;
    /**
     * Activity record from the "data" extra; its "uuid" scopes the reload request and its
     * "activity_name" becomes the title bar text.
     */
    private JSONObject activityData;
    /**
     * Current applications, set first from the "applyList" extra and then replaced by each
     * "getParApply" response; passAll reads its uuids.
     */
    private JSONArray applyList;
    /**
     * From the "isPar" extra; when true, rows show review status instead of pass and turn-down
     * buttons, and the title bar has no pass-all button.
     */
    private boolean isParent;

    private void goBack() {
        finish();
    }


    /**
     * Joins every uuid in applyList into one comma-separated string so a single update request
     * covers them all.
     */
    private void passAll() {
        String uuids = "";
        for (int j = 0; j < applyList.length(); j++) {
            JSONObject object = applyList.optJSONObject(j);
            String uuid = object.optString("uuid");
            // A comma goes before each uuid, so uuids "a" and "b" build ",a,b", and the leading
            // comma is cut off below to give "a,b".
            uuids += String.format(",%s", uuid);
        }
        // With an empty applyList nothing was appended, so no request is sent.
        if (uuids.isEmpty()) {
            return;
        }
        uuids = uuids.substring(1);

        passGive(uuids);
    }

    /**
     * Missing or blank extras become an empty object or array rather than null.
     */
    private void readIntentData() {
        Intent intent = getIntent();

        String data = intent.getStringExtra("data");
        String applies = intent.getStringExtra("applyList");
        isParent = intent.getBooleanExtra("isPar", false);

        try {
            if (StringUtil.isBlank(data)) {
                activityData = new JSONObject();
            } else {
                // activityData is parsed before applyList, so if the "data" extra is malformed the
                // JSONException skips the applyList assignment as well.
                activityData = new JSONObject(data);
            }

            if (StringUtil.isBlank(applies)) {
                applyList = new JSONArray();
            } else {
                applyList = new JSONArray(applies);
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The profile, dialog and helpers are created first, and the Intent is read before the adapter
     * is built, because the title and the rows depend on isParent and applyList.
     */
    private void initViews() {
        globalConfig = GlobalConfig.getInstance();

        //// init view variable fields
        userProfile = AccountManager.from(this).getCurrentUser();
        progressDialog = new ProgressDialog(this);
        fileUtils = new FileUtils(this);
        permissionUtil = new PermissionUtil(this);
        readIntentData();

        ////// bind views
        bindViews();

        ////// set listener
        setupListeners();

        // The title text is chosen by isParent.
        titleText.setText(isParent ? "給點紀錄" : "家長給點");

        List<JSONObject> applies = new ArrayList<>();

        // Copies the JSONArray into a List because the adapter indexes a java.util.List.
        for (int i = 0; i < applyList.length(); i++) {
            try {
                applies.add(applyList.optJSONObject(i));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        adapter = new ApplyAdapter(this, applies);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }

    private void bindViews() {
        recyclerView = findViewById(R.id.recyclerView);
        titleText = findViewById(R.id.tv_title);
    }

    private void setupListeners() {
    }

    /**
     * Asks the server for the current applications of this activity; the response is handled under
     * the "getParApply" case of onApiSuccess.
     */
    private void loadApplyList() {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        try {
            JSONObject params = new JSONObject();
            params.put("method", "getParGive");
            params.put("activity_uuid", activityData.optString("uuid"));

            // When a class id is required, the numeric class id from the user profile is turned
            // into a class name, and that name is what goes in "classid"; a class id that is not a
            // number throws NumberFormatException here.
            if (RoleHelper.needsClassId()) {
                int classId = Integer.parseInt(userProfile.getClassId());
                String name = ClassNameLookup.of(this).findClass(classId).getName();
                params.put("classid", name);
            }

            new ApiRequest2(this)
                    .send("getParApply", globalConfig.getTargetUrlBase(), "web-ipoint/service/oauth_data/record/select", params, globalConfig.getAccessToken());
        } catch (Exception e) {
            // Any failure while building the request hides the progress dialog again, because no
            // callback will arrive to dismiss it.
            e.printStackTrace();
            progressDialog.dismiss();
        }
    }

    /**
     * Sends status "1" for one uuid or a comma-separated list, with the reviewer's name and idno
     * and the current time from DateUtil.getCurrentTime(14); the reply comes back as
     * "passParGive".
     */
    private void passGive(String give) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        try {
            JSONObject params = new JSONObject();
            params.put("method", "updateParGive");
            params.put("review_name", RoleHelper.reviewer.optString("name"));
            params.put("review_idno", RoleHelper.reviewer.optString("idno"));
            params.put("review_time", DateUtil.getCurrentTime(14));
            params.put("uuids", give);
            params.put("status", "1");

            new ApiRequest2(this)
                    .send("passParGive", globalConfig.getTargetUrlBase(), "web-ipoint/service/oauth_data/record/update", params, globalConfig.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Identical to passGive apart from status "7" and the "turnDownParGive" reply name, so both
     * replies take the same path in onApiSuccess.
     */
    private void turnDownGive(String give) {
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

        try {
            JSONObject params = new JSONObject();
            params.put("method", "updateParGive");
            params.put("review_name", RoleHelper.reviewer.optString("name"));
            params.put("review_idno", RoleHelper.reviewer.optString("idno"));
            params.put("review_time", DateUtil.getCurrentTime(14));
            params.put("uuids", give);
            params.put("status", "7");

            new ApiRequest2(this)
                    .send("turnDownParGive", globalConfig.getTargetUrlBase(), "web-ipoint/service/oauth_data/record/update", params, globalConfig.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onApiError(String apiName, String returnCode, JSONObject para) {
        AppLog.log(tag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + para);

        progressDialog.dismiss();

        try {
            String errorText;

            if (para.has("message")) {
                errorText = para.getString("message");
            } else {
                errorText = getString(R.string.unkoown_error);
            }

            // Keeps only the text after the first colon, so "E01:Bad token" shows as "Bad token";
            // with no colon, indexOf returns -1 and the whole message is kept.
            errorText = errorText.substring(errorText.indexOf(":") + 1);

            new AlertDialog.Builder(this).setTitle(R.string.error)
                    .setMessage(errorText)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void setupTitleBar() {
        // Builds the top bar from the activity record and isParent, so both must be set before
        // this runs.
        NavigationBar navigationBar = NavigationBar.createDefault();

        ImageView backBtn = NavigationBar.createImageView(this,
                R.drawable.icon_chevron_left,
                null,
                null,
                Color.WHITE,
                this::onBackClick);

        float leftMargin = getResources().getDimension(R.dimen.margin_plus_half);
        TextView moreBtn = NavigationBar.createTextView(this,
                "全部通過",
                leftMargin,
                Color.WHITE,
                this::onPassAllClick);

        float rightMargin = getResources().getDimension(R.dimen.margin_plus_half);

        navigationBar.addLeftView(backBtn);
        // Only non-parent users get the pass-all button, which matches the rows that show pass and
        // turn-down buttons only in that mode.
        if (!isParent) {
            navigationBar.addRightViewWithMargin(moreBtn, rightMargin);
        }
        navigationBar.setTitleText(activityData.optString("activity_name"));

        FragmentManager manager = getSupportFragmentManager();

        FragmentTransaction transaction = manager.beginTransaction();
        // Adds the bar the first time and replaces it afterwards, so repeated calls never stack
        // two bars in the same container.
        if (manager.findFragmentById(R.id.modeltopLayout) == null) {
            transaction.add(R.id.modeltopLayout, navigationBar);
            transaction.commit();
        } else {
            transaction.replace(R.id.modeltopLayout, navigationBar);
            transaction.commit();
        }
    }

    private void onBackClick(View view) {
        this.goBack();
    }

    private void onPassAllClick(View view) {
        this.passAll();
    }

    @Override
    public void onApiSuccess(String apiName, String returnCode, JSONObject extra, JSONArray para) {
        AppLog.log(tag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + para + " extra = " + extra);

        progressDialog.dismiss();

        switch (apiName) {
            case "getParApply":
                // The server list replaces applyList, so a later pass-all uses the refreshed
                // uuids.
                applyList = para;

                List<JSONObject> list = new ArrayList<>();
                // An empty result closes the activity, because nothing is left to review.
                if (para.length() > 0) {
                    for (int i = 0; i < para.length(); i++) {
                        list.add(para.optJSONObject(i));
                    }
                    adapter.updateItems(list);
                } else {
                    this.finish();
                }
                break;
            case "passParGive":
            case "turnDownParGive":
                Toast.makeText(this, "操作成功", Toast.LENGTH_SHORT).show();

                // After a pass or turn-down, the list is fetched again so the rows show the
                // server's current state.
                loadApplyList();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, because bindViews looks up views in it.
        setContentView(R.layout.activity_ipoint_par_apply_new);
        // Registers this activity with the global config.
        GlobalConfig.getInstance().addActivity(this);

        this.initViews();
    }

    /**
     * Binds each application object to a row; items is a raw List whose elements must be
     * JSONObjects, since onBindViewHolder casts them.
     */
    public class ApplyAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        private List items;

        public ApplyAdapter(Context context, List items) {
            inflater = LayoutInflater.from(context);
            this.items = items;
        }

        /**
         * Swaps in a new list and redraws every row; it is used for the "getParApply" response.
         */
        public void updateItems(List items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
            // Rows are recycled, so every view whose content or visibility varies is set again
            // here for the current item.
            JSONObject object = (JSONObject) items.get(i);
            ApplyViewHolder holder = (ApplyViewHolder) viewHolder;

            String giver = object.optString("give_name");
            String reason = object.optString("permit_name");
            String date = object.optString("date");
            String memo = object.optString("memo");
            String pic = object.optString("picture");
            String uuid = object.optString("uuid");
            int point = object.optInt("point");
            String permitIdno = object.optString("permit_idno");

            String reviewTime = object.optString("review_time");
            String reasonTypeId = object.optString("reason_type_id");

            holder.giverText.setText(String.format("由 家長 %s 申請給點", giver));

            // Looks up the reason type by "reason_type_id" in RoleHelper's table to get its name
            // and card colour; Color.parseColor throws IllegalArgumentException if the colour
            // string is malformed.
            JSONObject data = (JSONObject) RoleHelper.getReasonTypes().get(reasonTypeId);
            holder.typeText.setText(data.optString("type_name"));
            RoleHelper.setEllipsize(holder.giverText, TextUtils.TruncateAt.START, 1);
            String color = RoleHelper.getReasonColor(reasonTypeId);
            holder.typeCard.setCardBackgroundColor(Color.parseColor(color));

            // Finds the student by "permit_idno"; the school year and class name from that record
            // are concatenated, year first, to form the lookup key below.
            StudentInfo info = StudentRepository.from(IpointParApplyActivity.this).findByIdno(permitIdno);
            String grade = info.getClassName();
            String classLabel = info.getSchoolYear();
            String numb = info.getSeatNumber();

            AbsentPresenter detail = ClassNameLookup.of(IpointParApplyActivity.this).lookup(classLabel.concat(grade));

            // With a lookup result, the row shows the student name, seat number and reason;
            // otherwise it shows year, class, seat number and reason.
            if (detail != null) {
                holder.nameText.setText(String.format("%s %s ", String.format("%s %s號", detail.getStudentName(), numb), reason));
            } else {
                holder.nameText.setText(String.format("%s年%s班%s號 %s ", classLabel, grade, numb, reason));
            }

            // Both branches set all three views, so a recycled row never keeps the other mode's
            // buttons.
            if (isParent) {
                holder.yesButton.setVisibility(View.GONE);
                holder.noButton.setVisibility(View.GONE);
                holder.applyInfoText.setVisibility(View.VISIBLE);
            } else {
                holder.yesButton.setVisibility(View.VISIBLE);
                holder.noButton.setVisibility(View.VISIBLE);
                holder.applyInfoText.setVisibility(View.GONE);
            }

            holder.memoText.setText(memo);
            // Only the first 12 characters of "date" are formatted, so a shorter date string makes
            // substring throw StringIndexOutOfBoundsException.
            holder.dateText.setText(DateUtil.formatDate(date.substring(0, 12)));
            holder.pointText.setText(String.format("%d點", point));

            // A blank review time shows a pending label; otherwise the formatted review time is
            // shown with a suffix.
            if (StringUtil.isBlank(reviewTime)) {
                holder.applyInfoText.setText("審核中");
            } else {
                holder.applyInfoText.setText(DateUtil.formatReviewTime(reviewTime, false, "7") + " 通過");
            }

            if (!StringUtil.isBlank(pic)) {
                holder.picImage.setVisibility(View.VISIBLE);
                // The picture path is relative and is appended to the server base URL; that same
                // URL feeds both the thumbnail and the preview dialog.
                final String img = globalConfig.getTargetUrlBase().concat(pic);
                ((RequestBuilder) Glide.with(IpointParApplyActivity.this)
                        .load(img)
                        .error(R.drawable.icon_picture))
                        .into(holder.picImage);

                holder.picImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        PreviewDialog dialog = new PreviewDialog(IpointParApplyActivity.this, img);
                        dialog.show();
                    }
                });
            } else {
                // A row without a picture hides the image view, so a recycled row does not keep
                // the previous item's picture.
                holder.picImage.setVisibility(View.GONE);
            }

            // Toggles the detail section and swaps the chevron icon according to the section's
            // current visibility.
            holder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (holder.infoLayout.getVisibility() == View.GONE) {
                        holder.moreButton.setImageResource(R.drawable.icon_chevron_down);
                        holder.infoLayout.setVisibility(View.VISIBLE);
                    } else {
                        holder.moreButton.setImageResource(R.drawable.icon_chevron_up);
                        holder.infoLayout.setVisibility(View.GONE);
                    }
                }
            });


            // Each bind replaces the click listeners, so a recycled row acts on the uuid of the
            // item it now shows, not an earlier one.
            holder.yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    passGive(uuid);
                }
            });

            holder.noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    turnDownGive(uuid);
                }
            });
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            // Inflates without attaching, because RecyclerView attaches the row itself.
            View normalView = inflater.inflate(R.layout.item_ipoint_par_apply_new, viewGroup, false);
            ApplyViewHolder viewHolder = new ApplyViewHolder(normalView);
            return viewHolder;
        }

        class ApplyViewHolder extends RecyclerView.ViewHolder {
            AlleTextView nameText;
            AlleTextView dateText;
            AlleTextView noButton;
            AlleTextView yesButton;
            AlleTextView memoText;
            LinearLayout infoLayout;
            RoundedImageView headImage;
            ImageView picImage;
            ImageView moreButton;
            AlleTextView pointText;
            AlleTextView applyInfoText;
            AlleTextView giverText;
            AlleTextView typeText;
            CardView typeCard;

            /**
             * Looks up every row view once when the holder is created, so onBindViewHolder does no
             * findViewById calls.
             */
            ApplyViewHolder(View subview) {
                super(subview);

                ////bindviews

                nameText = subview.findViewById(R.id.tv_name);
                dateText = subview.findViewById(R.id.tv_date);
                noButton = subview.findViewById(R.id.btn_no);
                yesButton = subview.findViewById(R.id.btn_yes);
                memoText = subview.findViewById(R.id.tv_memo);
                infoLayout = subview.findViewById(R.id.layout_info);
                picImage = subview.findViewById(R.id.img_pic);
                moreButton = subview.findViewById(R.id.btn_more);
                pointText = subview.findViewById(R.id.tv_point);
                headImage = subview.findViewById(R.id.img_headpic);
                applyInfoText = subview.findViewById(R.id.tv_apply_info);
                giverText = subview.findViewById(R.id.tv_giver);
                typeText = subview.findViewById(R.id.tv_type);
                typeCard = subview.findViewById(R.id.card_type);
            }
        }
    }
}
