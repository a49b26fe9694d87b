/*
 * Lets a school user choose one or more classes from a two-column grid and then opens the pickup
 * status screen for those classes. After the view is created, the fragment wires up its views and
 * adapter and requests the class list from the server. onApiSuccess hands that list to
 * showClassList, which counts the selected classes, updates the enter button and passes the list
 * back to the adapter. Each item keeps its selection in its own JSON object under "isSelect". The
 * select-all flag and per-item taps change those objects and then call refreshClassList. The enter
 * button joins the selected ids and names into intent extras.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_school_security.main;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.AlbumAdapter;
import adapter.ItemViewHolder;

import callback.ApiCallback2;

import com.bumptech.glide.Glide;

import app.core.AppLog;
import app.core.GlobalConfig;

import util.DateUtil;

import java.util.ArrayList;
import java.util.List;

import account.AccountManager;

import model.UserProfile;

import request.ApiRequest2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import role.RoleChecker;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.models.app_school_security.SchoolSecuritySchoolPickUpStatusActivity;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.util.AlertDialogBuilder;
import app.util.ViewStyler;

public class SchoolSecuritySchoolMainFragment extends Fragment implements ApiCallback2 {
    private final String logTag = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);
    private Context context;
    private ConstraintLayout titleLayout;
    private AlleTextView titleText;
    private AlleTextView schoolNameText;
    private AlleTextView selectAllButton;
    private RecyclerView classListView;
    private AlbumAdapter classAdapter;
    private AlleTextView gotoCheckButton;
    private GlobalConfig userSession;
    private UserProfile userProfile;
    private ProgressDialog progressDialog;
    private float marginQuarter;
    private float marginHalf;
    private float margin;
    private float marginPlusHalf;
    private float marginDouble;
    private ViewStyler sizeHelper;
    /**
     * These values are filled by loadSettingValues on every resume from the settings RoleChecker
     * currently holds.
     */
    int classCount;
    int schoolCode;
    int gradeCount;
    int schoolYear;
    String schoolName;
    String randomToken;
    /**
     * While true, every refresh marks every class as selected; a tap that deselects a class clears
     * it, so that class is not selected again on the next refresh.
     */
    private boolean selectAllFlag = false;

    private void loadSettingValues() {
        // Integer.parseInt throws NumberFormatException if a setting is not numeric, and nothing
        // here catches it, so it propagates out of onResume.
        this.classCount = Integer.parseInt(RoleChecker.getClassCount());
        this.schoolCode = Integer.parseInt(RoleChecker.getSchoolCode());
        this.gradeCount = Integer.parseInt(RoleChecker.getGradeCount());
        this.schoolYear = Integer.parseInt(RoleChecker.getSchoolYear());
        this.schoolName = RoleChecker.getSchoolName();
        // Stores a timestamp string taken from DateUtil's time at zone 8.
        this.randomToken = String.valueOf(DateUtil.toTimestamp(DateUtil.getTimeAtZone(8)));
    }

    public static SchoolSecuritySchoolMainFragment newInstance() {
        return new SchoolSecuritySchoolMainFragment();
    }

    private void refreshClassList() {
        // Re-runs the count and the adapter update on the adapter's current items, so changes to
        // the JSON objects reach the screen and the button text.
        this.showClassList(this.classAdapter.getItems());
    }

    private void showClassList(List<JSONObject> classList) {

        try {
            // Example: with three classes and one of them selected, the count is 1 while the flag
            // is false; once the flag is set, all three are marked and the count is 3.
            int totalSelectFlag = 0;
            for (JSONObject dataObj : classList) {
                if (this.selectAllFlag) {
                    dataObj.put("isSelect", true);
                    totalSelectFlag += 1;
                } else {
                    if (dataObj.optBoolean("isSelect")) {
                        totalSelectFlag += 1;
                    }
                }
            }

            // The count is written into the enter button, e.g. "已選2班 進入" when two classes are
            // selected.
            this.gotoCheckButton.setText(String.format("已選%s班 進入", totalSelectFlag));
            this.classAdapter.setItems(classList);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void styleGotoButton() {
        this.sizeHelper.newStyle()
                .setBackgroundColors("#FF9193", "#DF7173")
                .setCornerRadius(50.0F)
                .setPadding(this.marginPlusHalf)
                .applyTo(this.gotoCheckButton);
    }

    /**
     * Binds one grid cell: it sets the class name, the margins for the cell's column, the selected
     * or unselected style and icon, and a tap handler that toggles the selection.
     */
    private void bindClassItem(ItemViewHolder holder, JSONObject dataObj, int position) {
        try {
            LinearLayout classOptionLayout = (LinearLayout) holder.findView(R.id.classOptionLayout);
            ImageView selectTagView = (ImageView) holder.findView(R.id.selectTag);
            AlleTextView classNameText = (AlleTextView) holder.findView(R.id.classNameText);
            boolean isSelect = dataObj.optBoolean("isSelect");
            String classid = dataObj.optString("classid");
            classNameText.setText(dataObj.optString("classname"));

            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) classOptionLayout.getLayoutParams();
            // In the two-column grid, even positions are in the left column and odd positions in
            // the right. The outer edges get a quarter margin and the facing inner edges a half
            // margin each, so the gap between the columns is two half margins.
            if (position % 2 == 0) {
                layoutParams.leftMargin = this.context.getResources().getDimensionPixelOffset(R.dimen.margin_quarter);
                layoutParams.rightMargin = this.context.getResources().getDimensionPixelOffset(R.dimen.margin_half);

            } else {
                layoutParams.leftMargin = this.context.getResources().getDimensionPixelOffset(R.dimen.margin_half);
                layoutParams.rightMargin = this.context.getResources().getDimensionPixelOffset(R.dimen.margin_quarter);
            }

            classOptionLayout.setLayoutParams(layoutParams);

            // Selected cells get a pink fill with a stroke, and unselected cells a white fill with
            // none; both use the same corner radius and padding, so the size of a cell does not
            // change when it is toggled.
            if (isSelect) {
                this.sizeHelper.newStyle()
                        .setBackgroundColors("#FFDCDC", "#DFBCBC")
                        .setCornerRadius(8.0F)
                        .setStroke(1.0F, "#FF9FA1")
                        .setPressedStroke(1.0F, "#FF9FA1")
                        .setPadding(this.marginDouble)
                        .applyTo(classOptionLayout);

                Glide.with(this.context).load(R.drawable.icon_school_security_selected_tag).into(selectTagView);

            } else {
                this.sizeHelper.newStyle()
                        .setBackgroundColors("#FFFFFF", "#E8E8E8")
                        .setCornerRadius(8.0F)
                        .setPadding(this.marginDouble)
                        .applyTo(classOptionLayout);
                Glide.with(this.context).load(R.drawable.icon_school_security_unselect_tag).into(selectTagView);
            }

            classOptionLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // isSelect is the value captured when the cell was bound; the tap writes
                        // the opposite value into the shared JSON object and then refreshes the
                        // list.
                        if (isSelect) {
                            // Clearing the flag is needed here, or the refresh would mark the
                            // class as selected again right away.
                            selectAllFlag = false;
                            dataObj.put("isSelect", false);
                        } else {
                            dataObj.put("isSelect", true);
                        }
                        refreshClassList();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void bindViews(View v) {
        this.titleLayout = v.findViewById(R.id.schoolTitleLayout);
        this.schoolNameText = v.findViewById(R.id.schoolNameText);
        this.titleText = v.findViewById(R.id.titleText);
        this.selectAllButton = v.findViewById(R.id.selectAllBtn);
        this.classListView = v.findViewById(R.id.classListRecyclerView);
        this.gotoCheckButton = v.findViewById(R.id.gotoCheckPickUpStatusBtn);
    }

    private void setupClickListeners() {
        this.selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAllFlag = true;
                refreshClassList();
            }
        });

        this.gotoCheckButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // The separator is chosen by whether the string built so far is blank: ids 101
                    // and 102 with names A and B give "101,102" and "A/B".
                    String classidStr = "";
                    String classnameStr = "";
                    for (int i = 0; i < classAdapter.getItems().size(); i++) {
                        JSONObject dataObj = classAdapter.getItems().get(i);
                        boolean isSelect = dataObj.optBoolean("isSelect");
                        String classid = dataObj.optString("classid");
                        String classname = dataObj.optString("classname");
                        if (isSelect) {
                            classidStr += (String.format(classidStr.isBlank() ? "%s" : ",%s", classid));
                            classnameStr += (String.format(classnameStr.isBlank() ? "%s" : "/%s", classname));
                        }
                    }
                    // With no class selected, a non-cancelable prompt asks the user to choose one
                    // and no screen is opened.
                    if (StringUtil.isBlank(classidStr)) {
                        AlertDialogBuilder.with(context)
                                .setCancelable(false).setMessage("請選擇班級。").show();
                    } else {
                        Intent intent = new Intent(
                                context,
                                SchoolSecuritySchoolPickUpStatusActivity.class);
                        // The joined ids and names go to the pickup status screen as the extras
                        // "classids" and "classnames".
                        intent.putExtra("classids", classidStr);
                        intent.putExtra("classnames", classnameStr);
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void setupRecyclerView() {
        this.schoolNameText.setText(this.userProfile.getSchoolName());
        // Each item is bound by bindClassItem with its JSON object and its position.
        this.classAdapter = new AlbumAdapter(
                this.context, R.layout.models_school_security_school_class_list_item,
                (holder, dataObj, position) -> this.bindClassItem(holder, dataObj, position));

        // The grid uses two columns, which the even/odd margin rule in bindClassItem relies on.
        this.classListView.setLayoutManager(new GridLayoutManager(this.context, 2));
        this.classListView.setAdapter(this.classAdapter);
    }

    private void loadClassData() {
        try {
            // The dialog is created here, before the request is sent, and both API callbacks
            // dismiss it.
            this.progressDialog = new ProgressDialog(this.context);
            this.progressDialog.setMessage(this.getString(R.string.loading));
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
            JSONObject para = new JSONObject();

            ApiRequest2 apiRequest = new ApiRequest2(this);
            // The response is matched in onApiSuccess by the name "getClassData"; the request body
            // is an empty object.
            apiRequest.send("getClassData",
                    this.userSession.getTargetUrlBase(),
                    "web-pickup/res/pickup_v2/get_class",
                    para,
                    this.userSession.getAccessToken(),
                    1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The setting values are read again on every resume, so changes RoleChecker received while
        // the fragment was hidden are picked up.
        this.loadSettingValues();
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Uses the context stored in onAttach, which runs before onViewCreated.
        this.userProfile = AccountManager.getInstance(this.context).getCurrentUser();
        this.sizeHelper = ViewStyler.getInstance(this.context);
        this.marginQuarter = this.sizeHelper.getDimension(R.dimen.margin_quarter);
        this.marginHalf = this.sizeHelper.getDimension(R.dimen.margin_half);
        this.margin = this.sizeHelper.getDimension(R.dimen.margin);
        this.marginPlusHalf = this.sizeHelper.getDimension(R.dimen.margin_plus_half);
        this.marginDouble = this.sizeHelper.getDimension(R.dimen.margin_double);
        // The views must be bound before the listeners, the button style and the adapter setup use
        // them.
        this.bindViews(view);
        this.setupClickListeners();
        this.styleGotoButton();
        this.setupRecyclerView();
        // Runs last, because the response handler needs classAdapter and gotoCheckButton to be
        // ready.
        this.loadClassData();
    }

    // ─── ApiCallback2 ──────────────────────────────────────────────────────────

    @Override
    public void onApiFailure(String method, String category, JSONObject para) {
        AppLog.debug(logTag, "ApiName = " + method + " returnCode = " + category + " para = " + para);
        try {
            if (this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
            String errorMsg;
            if (para.has("message")) {
                errorMsg = para.getString("message");
            } else {
                errorMsg = this.getString(R.string.unkoown_error);
            }
            // The text after the first colon becomes the message; if there is no colon, the whole
            // message is kept.
            errorMsg = errorMsg.substring(errorMsg.indexOf(":") + 1);
            AlertDialogBuilder.with(this.context)
                    .setTitle(this.getString(R.string.error))
                    .setMessage(errorMsg)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onApiSuccess(String method, String category, JSONObject user, JSONArray result) throws JSONException {
        AppLog.debug(logTag, "ApiName = " + method + " returnCode = " + category + " para = " + result + " extra = " + user);
        if (this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }

        switch (method) {
            case "getClassData":
                // An empty result leaves the grid empty and the button text as it came from the
                // layout.
                if (result.length() > 0) {
                    List<JSONObject> classList = new ArrayList<>();
                    for (int i = 0; i < result.length(); i++) {
                        classList.add(result.getJSONObject(i));
                    }
                    this.showClassList(classList);
                }
                break;
            default:
                break;
        }
    }

    // ─── Lifecycle ─────────────────────────────────────────────────────────────

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        AppLog.debug(this.logTag, "onAttach");
        this.userSession = GlobalConfig.getInstance();
        // The stored context is used for the dialogs, Glide, the adapter and resource lookups.
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The view is inflated without attaching it to the container, which the fragment manager
        // attaches itself.
        return inflater.inflate(R.layout.fragment_school_security_school_main, container, false);
    }
}
