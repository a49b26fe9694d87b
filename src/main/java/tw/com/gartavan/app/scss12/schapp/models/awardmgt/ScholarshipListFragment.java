/*
 * Shows a filterable list of scholarships. When the view is created it asks the server for
 * semesters and identities, and once the semester reply arrives it selects the first semester and
 * fetches the scholarship list. Every request goes through ApiRequest2 with this fragment as the
 * callback. onApiResponse hides the shared progress dialog and passes the array to handleResponse,
 * which fills the list fields. The semester and identity buttons open single-choice dialogs built
 * from those fields, and a choice updates semesterCode or identityCode and fetches the list again.
 */
package tw.com.gartavan.app.scss12.schapp.models.awardmgt;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import gk.StringEncoder;

import callback.ApiCallback2;

import request.ApiRequest2;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.AppLog;
import core.AppSettings;

import account.AccountManager;

import model.UserProfile;

import app.util.DisplayUtils;
import app.util.ViewStyler;

/**
 * Serves as the ApiCallback2 for all three requests, so onApiResponse and onApiFailure receive
 * every reply this screen gets.
 */
public class ScholarshipListFragment extends Fragment implements ApiCallback2 {
    private final String tag = "ScholarshipListFragment";
    private Context context;
    private UserProfile userProfile;
    private ViewStyler shapeBuilder;
    private ProgressDialog progressDialog;
    /**
     * Supplies the base URL and access token passed to every request below.
     */
    private AppSettings userSession = AppSettings.getInstance();
    /**
     * Read from dimension resources in onViewCreated, before bindViews and any styling run.
     */
    private float margin, marginDouble, marginHalf, marginQuarter;
    private RecyclerView scholarshipRecycler;
    private TextView noDataText;
    private LinearLayout identityButton;
    private LinearLayout semesterButton;
    private LinearLayout scholarshipListLayout;
    private LinearLayout searchLayout, schoolSearchLayout;
    private AlleTextView semesterText;
    private AlleTextView identityText;
    private ScholarshipListAdapter adapter;
    /**
     * Holds the JSONObjects of the latest list reply, sorted in place. The adapter reads this
     * field by position and keeps no copy, so any change needs a new adapter or a notify call.
     */
    private ArrayList scholarshipList = new ArrayList();
    /**
     * semesterList and semesterNames are filled in the same loop, so equal indexes match.
     * identityNames has one extra first entry for the all-identities choice, so identityNames
     * index i pairs with identityList index i - 1.
     */
    private ArrayList semesterList = new ArrayList(), semesterNames = new ArrayList(), identityList = new ArrayList(), identityNames = new ArrayList();
    /**
     * Sent to the server as seyearsem and stdreg. An empty identityCode is what the all-identities
     * choice sends.
     */
    private String identityCode = "", semesterCode = "";
    public ScholarshipListFragment() {
        // Required empty public constructor
    }
    /**
     * Takes no arguments and puts nothing in the fragment's arguments.
     */
    public static ScholarshipListFragment newInstance() {
        ScholarshipListFragment fragment = new ScholarshipListFragment();

        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppLog.debug(tag, "onViewCreated");

        // this.context is already set here because onAttach runs before onViewCreated.
        userProfile = AccountManager.getInstance(this.context).getCurrentUser();

        // One dialog is shared by all three requests. Each request shows it only if it is not
        // already showing.
        progressDialog = new ProgressDialog(context);
        shapeBuilder = ViewStyler.getInstance(context);
        marginQuarter = shapeBuilder.getDimension(R.dimen.margin_quarter);
        marginHalf = shapeBuilder.getDimension(R.dimen.margin_half);
        margin = shapeBuilder.getDimension(R.dimen.margin);
        marginDouble = shapeBuilder.getDimension(R.dimen.margin_double);
        // bindViews must run first because styleButtons and setListeners both use the button
        // fields it sets.
        bindViews(view);
        styleButtons();
        setListeners();

        // Both codes are cleared so a recreated view starts unfiltered. The semester reply then
        // fills in semesterCode.
        semesterCode = "";identityCode = "";
        // The two requests go out back to back, and nothing fixes which reply comes first. Only
        // the semester reply starts the list fetch, and identityCode is still empty at that point.
        requestSemester();
        requestIdentity();
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        AppLog.debug(tag, "onAttach");

        // Kept for the dialogs, inflaters and views created later. onViewCreated depends on it
        // being set.
        this.context = context;

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_awardmgt_scholarship_list, container, false);

        AppLog.debug(tag, "onCreateView");
        return view;
    }
    @Override
    public void onResume() {
        super.onResume();

        AppLog.debug(tag, "onResume");
    }
    @Override
    public void onPause() {
        super.onPause();

        AppLog.debug(tag, "onPause");
    }

    /**
     * Binds rows straight from the outer scholarshipList and uses the outer shapeBuilder and
     * addTags for styling.
     */
    private class ScholarshipListAdapter extends RecyclerView.Adapter {
        Context context;
        private final LayoutInflater inflater;
        public ScholarshipListAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
        }
        @Override
        public int getItemCount() {
            return scholarshipList.size();
        }
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View item = inflater.inflate(R.layout.activity_awardmgt_main_scholarshiplist_items, parent, false);
            return new ScholarshipViewHolder(item);
        }
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

            ScholarshipViewHolder sViewHolder = (ScholarshipViewHolder) holder;
            // Runs on every bind, so each row gets its white rounded background and underlined
            // title again, even when recycled.
            styleTitle(sViewHolder);

            JSONObject item = (JSONObject) scholarshipList.get(position);
            String status = "";
            String expiredStatus = "";
            try {
                String apply = item.optString("apply");
                String apply_display = item.optString("apply_display");
                String name = item.optString("name");

                String startedTime = item.optString("date1");
                String endedTime = item.optString("date2");
                String date_display = item.optString("date_display");
                // The explicit "" default lets the check below tell a missing or empty field apart
                // from a real list.
                String sel_stdreg_display = item.optString("sel_stdreg_display", "");
                String[] sel_stdreg_array;
                // In Java, "".split(",") returns one empty string. This guard keeps an empty tag
                // from being drawn for that case.
                if ("".equals(sel_stdreg_display)) {
                    sel_stdreg_array = new String[0];
                } else {
                    sel_stdreg_array = sel_stdreg_display.split(",");
                }
                String people_display = item.optString("people_display");
                Boolean isNew = item.optBoolean("isNew");
                Boolean isWithin3Days = item.optBoolean("isWithin3Days");
                Boolean isExpired = item.optBoolean("isExpired");
                String uuid = item.optString("uuid");

                sViewHolder.titleText.setText(name);
                sViewHolder.peopleCountText.setText(people_display);
                sViewHolder.dateTimeText.setText(date_display);
                // These colours are reset on every bind because a recycled holder may have been
                // greyed out by an expired item.
                sViewHolder.titleText.setTextColor(Color.parseColor("#2a58a0"));
                sViewHolder.peopleCountText.setTextColor(Color.parseColor("#169dbe"));
                sViewHolder.dateTimeText.setTextColor(Color.parseColor("#797979"));
                sViewHolder.applyTipsText.setTextColor(Color.parseColor("#797979"));
                // Reset to visible because the previous binding of this holder may have hidden the
                // tag.
                sViewHolder.statusTag.setVisibility(View.VISIBLE);

                // isNew is checked first, then isWithin3Days, then isExpired. An item flagged both
                // new and expired therefore shows the green NEW! tag and is not greyed. The chosen
                // colour string is used for both the tag text and its border.
                if (isNew == true) {
                    status = "NEW!"; expiredStatus = "#62b749";
                } else if (isWithin3Days == true) {
                    status = "即將截止"; expiredStatus = "#e83e3e";
                } else { expiredStatus = "#b2b2b2";
                    if (isExpired == true) {
                        status = "已截止";
                        sViewHolder.titleText.setTextColor(Color.parseColor("#b2b2b2"));
                        sViewHolder.peopleCountText.setTextColor(Color.parseColor("#b2b2b2"));
                        sViewHolder.dateTimeText.setTextColor(Color.parseColor("#b2b2b2"));
                        sViewHolder.applyTipsText.setTextColor(Color.parseColor("#b2b2b2"));
                    } else {
                        // When none of the flags is set the tag is hidden. expiredStatus is still
                        // grey, so the stroke below uses grey on a view that cannot be seen.
                        sViewHolder.statusTag.setVisibility(View.GONE);
                    }
                }
                sViewHolder.statusTag.setText(status);
                sViewHolder.statusTag.setTextColor(Color.parseColor(expiredStatus));
                // shapeBuilder is a shared instance, and every styling chain in this class begins
                // with reset().
                shapeBuilder.reset()
                        .cornerRadius(50)
                        .stroke(1, expiredStatus)
                        .selectedStroke(1, expiredStatus)
                        .padding(0,0, 6, 6)
                        .applyTo(sViewHolder.statusTag);
                // The comma-separated names become one tag each. An expired item turns every tag
                // grey.
                addTags(new ArrayList<>(Arrays.asList(sel_stdreg_array)), sViewHolder.identityTagLayout, isExpired, "identityTag");
                sViewHolder.applyTipsText.setText(apply_display);


                sViewHolder.layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The intent carries no extras. The row's JSONObject is placed on
                        // AwardmgtDataHolder just before the detail activity is started.
                        AwardmgtDataHolder.setSelectedItem(item);
                        Intent hc = new Intent(ScholarshipListAdapter.this.context, AwardmgtDetailActivity.class);
                        startActivity(hc);
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        private class ScholarshipViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout, dateTimeLayout;
            FlexboxLayout titleLayout, identityTagLayout;
            AlleTextView titleText, statusTag, peopleCountText, dateTimeText, applyTipsText;
            public ScholarshipViewHolder(View view) {
                super(view);
                layout = view.findViewById(R.id.layout);
                titleLayout = view.findViewById(R.id.titleLayout);
                titleText = view.findViewById(R.id.scholarshipTitleText);
                statusTag = view.findViewById(R.id.statusTag);
                peopleCountText = view.findViewById(R.id.peopleCountText);
                identityTagLayout = view.findViewById(R.id.identityTagLayout);
                dateTimeLayout = view.findViewById(R.id.dateTimeLayout);
                dateTimeText = view.findViewById(R.id.dateTimeText);
                applyTipsText = view.findViewById(R.id.applyTipsText);
            }
        }
        /**
         * Underlines the title and draws the row background with a corner radius of marginHalf.
         */
        private void styleTitle(ScholarshipViewHolder sViewHolder) {
            sViewHolder.titleText.getPaint().setUnderlineText(true);
            sViewHolder.titleText.getPaint().setAntiAlias(true);
            sViewHolder.titleText.getPaint().setDither(true);
            shapeBuilder.reset().backgroundColor("#ffffff").cornerRadius(marginHalf).applyTo(sViewHolder.layout);
        }
    }
    /**
     * Clears the parent first, because a recycled FlexboxLayout still holds the tags from its
     * earlier binding. Each failing entry is skipped by the per-item catch, and the loop moves on
     * to the next one.
     */
    private void addTags(ArrayList nameArray, ViewGroup parentLayout, Boolean isExpired, String type) {
        parentLayout.removeAllViews();
        for (int i = 0 ; i < nameArray.size() ; i++) {
            try {
                String name = ((String) nameArray.get(i)).trim();
                AlleTextView newView = new AlleTextView(context);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0, (int) getResources().getDimension(R.dimen.margin_half), (int) getResources().getDimension(R.dimen.margin_half), 0);
                newView.setLayoutParams(layoutParams);

                String color;
                // Only "identityTag" is styled. Any other type adds an empty view that has margins
                // only.
                switch (type) {
                    case "identityTag":
                        if (isExpired == true) {
                            color = "#b2b2b2";
                        } else if (i % 3 == 0) {
                            color = "#ff7600";
                        } else if (i % 3 == 1) {
                            color = "#ff5050";
                        } else {
                            color = "#0093ff";
                        }
                        // The pixel dimension is converted to dp and then applied with the SP
                        // unit.
                        newView.setTextSize(TypedValue.COMPLEX_UNIT_SP, DisplayUtils.pxToDp(getResources().getDimension(R.dimen.text_size_content), context));
                        newView.setTextColor(Color.parseColor(color));
                        newView.setText(name);
                        shapeBuilder.reset()
                                .cornerRadius(50)
                                .stroke(1, color)
                                .selectedStroke(1, color)
                                .padding(marginQuarter, marginQuarter, 6, 6)
                                .applyTo(newView);
                        break;
                    default:
                        break;
                }
                parentLayout.addView(newView);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Gives both filter buttons the same bordered, rounded shape in a single call.
     */
    private void styleButtons() {
        shapeBuilder.reset()
                .cornerRadius(6)
                .stroke(1, "#b5bed3")
                .selectedStroke(1, "#b5bed3")
                .padding(5,5,5,5)
                .applyToAll(new View[]{semesterButton, identityButton});
    }
    /**
     * apiName here is the returnCode that onApiResponse passes in. The cases match the tag each
     * request passes as its sixth argument. A JSONException stops the rest of the current case.
     */
    private void handleResponse(JSONArray array, String apiName) {

        try {
            JSONObject item;
            switch (apiName) {
                case "semester":
                    semesterList.clear();
                    semesterNames.clear();

                    for (int i = 0 ; i < array.length() ; i++) {
                        item = array.getJSONObject(i);
                        semesterList.add(item);
                        semesterNames.add(item.optString("v"));
                    }
                    // The first semester becomes the default. On an empty array, getJSONObject(0)
                    // throws, the catch prints it, and no list request is made.
                    semesterText.setText(array.getJSONObject(0).optString("v"));
                    semesterCode = array.getJSONObject(0).optString("k");
                    // This is the only place the initial list fetch starts, so it always waits for
                    // the semester reply.
                    requestScholarshipList();
                    break;
                case "identity":
                    identityList.clear();
                    identityNames.clear();
                    for (int i = 0 ; i < array.length() ; i++) {
                        item = array.getJSONObject(i);
                        identityList.add(item);
                        identityNames.add(item.optString("v"));
                    }
                    // Added after the loop, so "all identities" sits at index 0 and every server
                    // entry shifts up by one.
                    identityNames.add(0, "全部身分");
                    break;
                case "scholarshiplist":
                    // Cleared before the length check, so an empty reply leaves the list empty.
                    scholarshipList.clear();

                    if (array.length() > 0) {
                        noDataText.setVisibility(View.GONE);
                        for (int i = 0 ; i < array.length() ; i++) {
                            item = array.getJSONObject(i);

                            scholarshipList.add(item);
                        }

                        // Not expired first, then newest date1 first
                        Collections.sort(scholarshipList, new Comparator() {
                            @Override
                            public int compare(Object t1, Object t2) {

                                return compareItems((JSONObject) t1, (JSONObject) t2);
                            }
                            // Turns isExpired into 0 or 1 and sorts ascending, so unexpired items
                            // come first. Ties are broken by date1 in reverse string order. For
                            // example, two unexpired items with date1 "B" and "A" compare greater
                            // than 0, so the method returns -1 and "B" comes first.
                            public int compareItems(JSONObject feed1, JSONObject feed2) {
                                int feed1IsExpired = feed1.optBoolean("isExpired") ? 1 : 0;
                                String feed1Date1 = feed1.optString("date1");

                                int feed2IsExpired = feed2.optBoolean("isExpired") ? 1 : 0;
                                String feed2Date1 = feed2.optString("date1");
                                if (feed1IsExpired > feed2IsExpired) {
                                    return 1;
                                } else if (feed1IsExpired < feed2IsExpired) {
                                    return -1;
                                } else {
                                    // The comparison is on text, so the order follows the
                                    // characters of date1 and not a parsed date.
                                    if (feed1Date1.compareTo(feed2Date1) < 0) {
                                        return 1;
                                    } else if (feed1Date1.compareTo(feed2Date1) > 0) {
                                        return -1;
                                    } else {
                                        return 0;
                                    }
                                }
                            }
                        });

                        // Each non-empty reply builds a new adapter and layout manager, replacing
                        // the ones set by any earlier reply.
                        adapter = new ScholarshipListAdapter(context);
                        scholarshipRecycler.setLayoutManager(new LinearLayoutManager(context));
                        scholarshipRecycler.setAdapter(adapter);
                    } else {
                        // An empty result shows the no-data text and tells any existing adapter
                        // that scholarshipList, already cleared above, is now empty.
                        noDataText.setVisibility(View.VISIBLE);
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    private void bindViews(View view) {
        scholarshipListLayout = view.findViewById(R.id.scholarshipListLayout);
        searchLayout = view.findViewById(R.id.searchLayout);
        schoolSearchLayout = view.findViewById(R.id.schoolSearchLayout);
        semesterButton = view.findViewById(R.id.semesterBtn);
        identityButton = view.findViewById(R.id.identityBtn);
        semesterText = view.findViewById(R.id.semesterText);
        identityText = view.findViewById(R.id.identityText);
        scholarshipRecycler = view.findViewById(R.id.scholarshipListRecyclerView);
        noDataText = view.findViewById(R.id.noDataText);
    }
    /**
     * The dialogs read the name lists at click time. Before the replies arrive the lists are empty
     * and the dialog shows no choices.
     */
    private void setListeners() {
        semesterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showChoiceDialog("semester", semesterNames);
            }
        });
        identityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showChoiceDialog("identity", identityNames);
            }
        });
    }
    private void showChoiceDialog(String apiName, ArrayList nameArray) {
        try {
            switch (apiName) {
                case "semester":
                    // The list holds only strings from optString, so this cast to String[]
                    // succeeds.
                    String[] semesterArray = (String[]) nameArray.toArray(new String[0]);
                    new AlertDialog.Builder(context)
                            .setTitle("請選擇學年期")
                            .setSingleChoiceItems(semesterArray, -1, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                    try {
                                        // The dialog index maps directly to semesterList, because
                                        // semesterNames was built from it in the same order.
                                        String semesterName = ((JSONObject)semesterList.get(i)).getString("v");
                                        semesterCode = ((JSONObject)semesterList.get(i)).getString("k");
                                        semesterText.setText(semesterName);
                                        requestScholarshipList();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).setNeutralButton("取消", null)
                            .show();
                    break;
                case "identity":
                    String[] identityArray = (String[]) nameArray.toArray(new String[0]);
                    new AlertDialog.Builder(context)
                            .setTitle("請選擇身分")
                            .setSingleChoiceItems(identityArray, -1, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                    try {
                                        String semesterName;
                                        // First entry is the "all identities" option added in front of the list
                                        if (i == 0) {
                                            // semesterName holds the identity label here. Index 0
                                            // clears identityCode, so the next list request has no
                                            // identity filter.
                                            semesterName = (String) nameArray.get(i);
                                            identityCode = "";
                                        } else {
                                            // Subtracts one to skip the prepended entry. For
                                            // example, tapping i = 2 reads identityList index 1.
                                            semesterName = ((JSONObject)identityList.get(i - 1)).getString("v");
                                            identityCode = ((JSONObject)identityList.get(i - 1)).getString("k");
                                        }

                                        identityText.setText(semesterName);
                                        requestScholarshipList();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).setNeutralButton("取消", null)
                            .show();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Sends an empty parameter object, and its reply is tagged "identity" for handleResponse.
     */
    private void requestIdentity() {
        // Shows the dialog only if it is not already up. Cancelling is turned off, so the user
        // waits for a reply or failure to close it.
        if (!progressDialog.isShowing()) {
            progressDialog.setCancelable(false);
            progressDialog.setMessage("資料處理中");
            progressDialog.show();
        }
        try {
            JSONObject jPara = new JSONObject();


            ApiRequest2 api = new ApiRequest2(this);
            api.request("getIdentity", userSession.getTargetUrlBase(), "web-awardmgt/res/oauth_data/gen/bascls/stdreg", jPara, userSession.getAccessToken(), "identity", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void requestScholarshipList() {
        if (!progressDialog.isShowing()) {
            progressDialog.setCancelable(false);
            progressDialog.setMessage("資料處理中");
            progressDialog.show();
        }


        // Packs the current semester and identity codes into one JSON object.
        JSONObject jPara = new JSONObject();
        JSONObject reqObject;

        try {
            jPara.put("seyearsem", semesterCode);
            jPara.put("stdreg", identityCode);

            reqObject = jPara;
            // jPara is replaced with an empty object, so the filters travel only in the URL.
            jPara = new JSONObject();
            // The filter JSON is encoded with StringEncoder and appended after the _b_ prefix of
            // the operator parameter.
            String urlAct = "web-awardmgt/res/oauth_data/gen/award/getawards?operator=_b_" + StringEncoder.encode(reqObject.toString());

            ApiRequest2 api = new ApiRequest2(this);
            api.request("getScholarshipList", userSession.getTargetUrlBase(), urlAct, jPara, userSession.getAccessToken(), "scholarshiplist", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void requestSemester() {
        if (!progressDialog.isShowing()) {
            progressDialog.setCancelable(false);
            progressDialog.setMessage("資料處理中");
            progressDialog.show();
        }
        try {
            JSONObject jPara = new JSONObject();


            ApiRequest2 api = new ApiRequest2(this);
            api.request("getSemester", userSession.getTargetUrlBase(), "web-awardmgt/res/oauth_data/gen/bascls/bassem", jPara, userSession.getAccessToken(), "semester", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dismisses the shared dialog on any reply. With two requests in flight, the first reply hides
     * the dialog while the other is still pending.
     */
    @Override
    public void onApiResponse(String apiName, String returnCode, org.json.JSONObject para, org.json.JSONArray array) {
        AppLog.debug(tag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + array + " extra = " + para);
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        switch (apiName) {
            case "getSemester":
            case "getScholarshipList":
            case "getIdentity":
                // Passes returnCode, not apiName, because handleResponse switches on the tag
                // string.
                handleResponse(array, returnCode);
            break;
        }
    }
    @Override
    public void onApiFailure(String apiName, String returnCode, org.json.JSONObject para) {
        AppLog.debug(tag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + para);

        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

    }
}
