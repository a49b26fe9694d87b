/*
 * Shows a list of overtime and compensatory-leave requests waiting for approval, headed by the
 * signed-in user's profile. Each row lets the user approve or return the request. On creation the
 * activity fills the profile views and requests the list with status "0". API results come back
 * through onApiResponse and onApiError, which both dismiss the shared progressDialog. A
 * "getReqovertime" response rebuilds the RecyclerView, with a header row placed before the
 * records. The mode field, set by submitResult before it sends a request, decides which toast an
 * "updateComp" response shows, and that response also reloads the list.
 */
package tw.com.gartavan.app.scss12.schapp.models.leave_agent;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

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

import network.ApiClient;
import callback.ApiCallback;
import util.DateUtil;
import account.AccountManager;
import model.UserProfile;
import base.BaseActivity;
import app.core.AppLog;
import app.core.GlobalConfig;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class LeaveAgentCompApprove extends BaseActivity implements ApiCallback {
    private GlobalConfig session;
    private UserProfile account;
    /**
     * Keeps only the text after the last dot of the class name. For example,
     * "a.b.LeaveAgentCompApprove" gives "LeaveAgentCompApprove"; a name with no dot gives index -1
     * + 1 = 0, so the whole name is kept.
     */
    private final String tag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    //UI
    private RoundedImageView accountImage;
    private AlleTextView positionText;
    private AlleTextView nameText;
    private AlleTextView sexText;
    private LinearLayout applicationLayout;
    private RecyclerView recyclerView;
    private ProgressDialog progressDialog;

    /**
     * Holds the last action sent by submitResult: 1 for approve, 2 for return. onApiResponse reads
     * it afterwards to choose the success toast.
     */
    private int mode;

    private void goBack() {
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalConfig.getInstance().addActivity(this);
        setContentView(R.layout.activity_leave_agent_comp_approve);
        this.loadData();
    }

    /**
     * The session and account must be read and findViews must run before the profile views are
     * filled below, because those views and objects are used right away.
     */
    private void loadData() {
        session = GlobalConfig.getInstance();
        account = AccountManager.getInstance(this).getCurrentUser();
        findViews();
        setupNavigationBar();
        setupExtras();

        // Any exception here, for example from a missing current user, is only printed, so the
        // list request below is still sent.
        try {
            positionText.setText(account.getPosName() == null ? "" : account.getPosName());
            nameText.setText(account.getName() == null ? "" : account.getName());
            String pic = account.getPicture();

            // An empty picture path skips loading and leaves the layout's own image. If Glide
            // fails to load the URL, it shows the default account icon instead.
            if (!"".equals(pic)) {
                String picurl = session.getTargetUrlBase() + pic;
                AppLog.debug(tag, "picurl = " + picurl);
                Glide.with(LeaveAgentCompApprove.this)
                        .load(picurl)
                        .error(R.drawable.icon_account_default)
                        .into(accountImage);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        loadApproveList();
        // The progress dialog is created and shown right after the list request is sent. The
        // response and error callbacks then dismiss it.
        progressDialog = new ProgressDialog(LeaveAgentCompApprove.this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.show();

    }

    private void onBackClick(View view) {
        this.goBack();
    }

    /**
     * Builds the adapter's list with a synthetic header object first, then the records in server
     * order. For example, 3 records give 4 items, and the header carries total 3. An empty array
     * gives only the header, with total 0. Each call installs a new adapter, replacing the old
     * list.
     */
    private void bindList(JSONArray data) throws JSONException {
        // the first item is the header showing the total count
        List jsonObjects = new ArrayList<>();
        JSONObject header = new JSONObject();
        // The presence of the "header" key, not its value, is what getItemViewType checks to pick
        // the header layout.
        header.put("header", 1);
        header.put("total", data.length());
        jsonObjects.add(header);

        for (int i = 0; i < data.length(); i++) {
            jsonObjects.add(data.getJSONObject(i));
        }

        AppLog.debug(tag, "data = " + jsonObjects);
        LeaveAgentAdapter recyclerAdapter = new LeaveAgentAdapter(this, jsonObjects);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(recyclerAdapter);
    }

    private void findViews() {
        accountImage = findViewById(R.id.accountImg);
        positionText = findViewById(R.id.positionText);
        nameText = findViewById(R.id.nameText);
        sexText = findViewById(R.id.sexText);
        applicationLayout = findViewById(R.id.applicationLinear);
        recyclerView = findViewById(R.id.recyclerView);

    }

    private void setupExtras() {

    }

    private void setupNavigationBar() {
        NavigationBar mNavigationBar = NavigationBar.createDefault();
        View.OnClickListener onBackClick =
                view -> {
                    LeaveAgentCompApprove.this.onBackClick(view);
                };
        mNavigationBar.addLeftView(
                NavigationBar.createImageView(
                        LeaveAgentCompApprove.this,
                        R.drawable.icon_chevron_left,
                        null,
                        null,
                        -1,
                        onBackClick));
        mNavigationBar.setTitleText(this.getString(R.string.leave_agent_title));

        FragmentManager fm = LeaveAgentCompApprove.this.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // If the container already holds a fragment, it is replaced instead of added, so two
        // navigation bars never stack.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, mNavigationBar);
            ft.commit();
        } else {
            ft.replace(R.id.modeltopLayout, mNavigationBar);
            ft.commit();
        }
    }

    /**
     * Dispatches on the API name. Any other name only dismisses the progress dialog.
     */
    @Override
    public void onApiResponse(JSONArray para, String apiName, JSONObject extra) throws JSONException {
        AppLog.debug(tag, "ApiName = " + apiName + " para = " + para + " extra = " + extra);
        progressDialog.dismiss();
        switch (apiName) {
            case "updateComp":
                // Uses the mode stored by submitResult: 1 shows the pass message, and any other
                // value shows the return message.
                if (mode == 1) {
                    Toast.makeText(this, R.string.pass_success, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, R.string.return_success, Toast.LENGTH_LONG).show();
                }

                // Refreshes the pending list so the row just handled disappears if the server no
                // longer reports it as pending.
                loadApproveList();

                break;
            case "getReqovertime":
                bindList(para);
                break;
        }
    }

    @Override
    public void onApiError(JSONObject jsonObject, String apiName) {
        try {
            progressDialog.dismiss();
            // Uses the server's "message" when present, otherwise a generic error string. The text
            // before the first colon is then dropped: "E01:Token expired" becomes "Token expired".
            // A message with no colon stays whole, since indexOf gives -1 and -1 + 1 = 0.
            String message = jsonObject.has("message") ? jsonObject.getString("message") : getString(R.string.unkoown_error);
            message = message.substring(message.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Renders the list that bindList builds, in which position 0 is the header object and every
     * later position is one request record.
     */
    public class LeaveAgentAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        private final List items;

        public LeaveAgentAdapter(Context context, List data) {
            this.inflater = LayoutInflater.from(context);
            this.items = data;
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        @Override
        public int getItemViewType(int position) {
            JSONObject jsonObject = (JSONObject) items.get(position);
            // View type 1 means the header and 0 means a request row. onCreateViewHolder and
            // onBindViewHolder rely on these same two values.
            return jsonObject.has("header") ? 1 : 0;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int viewType = getItemViewType(position);
            JSONObject data = (JSONObject) items.get(position);
            if (viewType == 1) {
                HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
                int total = data.optInt("total");
                headerHolder.icon.setImageResource(R.drawable.icon_approve);
                headerHolder.title.setText("加班補休單簽核");
                headerHolder.card.setVisibility(View.VISIBLE);
                // Shows the record count held in the header, for example total 3 gives "共3筆". A
                // missing total reads as 0.
                headerHolder.totalText.setText(String.format("共%d筆", total));
            } else {
                ItemViewHolder itemHolder = (ItemViewHolder) holder;
                try {

                    // Missing fields default to empty strings, and hours and minutes default to
                    // "0", so a sparse record still binds.
                    String req_posname = data.has("req_posname") ? data.getString("req_posname") : "";
                    String req_teaname = data.has("req_teaname") ? data.getString("req_teaname") : "";
                    String req_date = data.has("req_date") ? data.getString("req_date") : "";
                    String req_stime = data.has("req_stime") ? data.getString("req_stime") : "";
                    String req_etime = data.has("req_etime") ? data.getString("req_etime") : "";
                    String req_hours = data.has("req_hours") ? data.getString("req_hours") : "0";
                    String req_mins = data.has("req_mins") ? data.getString("req_mins") : "0";
                    String req_desc = data.has("req_desc") ? data.getString("req_desc") : "";
                    String charge = data.has("charge") ? data.getString("charge") : "";
                    String catagory_desc = data.has("catagory_desc") ? data.getString("catagory_desc") : "";
                    String date = DateUtil.formatDate(req_date, "yyyy-MM-dd(E)");
                    String etime = DateUtil.formatTime(req_etime);
                    String stime = DateUtil.formatTime(req_stime);
                    // Hides the time line when the record has no date. Otherwise it is shown
                    // again, which matters because recycled views may have been hidden by an
                    // earlier row.
                    if (req_date.equals("")) {
                        itemHolder.timeText.setVisibility(View.GONE);
                    } else {
                        itemHolder.timeText.setVisibility(View.VISIBLE);
                    }
                    String time = date.concat(" ").concat(stime).concat("~").concat(etime);
                    String total = "合計";
                    // Builds the duration from the strings as sent. For example, hours "2" and
                    // minutes "30" give "合計2時30分", and hours "0" with minutes "15" give "合計15分".
                    // The check is a string comparison, so only the exact text "0" counts as zero.
                    if (!req_hours.equals("0")) {
                        total = total.concat(String.format("%s時", req_hours));
                    }
                    if (!req_mins.equals("0")) {
                        total = total.concat(String.format("%s分", req_mins));
                    }
                    // When both parts are "0", the label is blanked instead of showing "合計" alone.
                    total = (req_hours.equals("0") && req_mins.equals("0")) ? "" : total;

                    String charge1 = "";
                    // Only charge "1" is treated as compensatory leave and gets a dark blue card.
                    // Any other value, including a missing one, is shown as overtime pay on an
                    // orange card.
                    if (charge.equals("1")) {
                        charge1 = "補休假";
                        itemHolder.card.setCardBackgroundColor(Color.parseColor("#1A237E"));
                    } else {
                        charge1 = "加班費";
                        itemHolder.card.setCardBackgroundColor(Color.parseColor("#FF9800"));
                    }

                    itemHolder.nameText.setText(req_posname.concat(" ").concat(req_teaname));
                    itemHolder.totalText.setText(total);
                    itemHolder.timeText.setText(time);
                    itemHolder.chargeText.setText(String.format("%s", charge1));
                    itemHolder.reasonText.setText(req_desc);

                    // Both listeners capture this row's JSON object and are set again on every
                    // bind, so a recycled holder always acts on its current record.
                    itemHolder.rejectLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showApprovalDialog(data,"reject");
                        }
                    });
                    itemHolder.approveLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showApprovalDialog(data,"approve");
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Picks the layout by view type, so header and row holders are never mixed when
            // onBindViewHolder casts them.
            if (viewType == 1) {
                View v = inflater.inflate(R.layout.activity_new_leave_agent_list_header, parent, false);
                return new HeaderViewHolder(v);
            } else {
                View v = inflater.inflate(R.layout.activity_new_leave_agent_comp_approve_list, parent, false);
                return new ItemViewHolder(v);
            }

        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            AlleTextView nameText;
            AlleTextView timeText;
            AlleTextView chargeText;
            AlleTextView reasonText;
            AlleTextView totalText;
            LinearLayout rejectLayout;
            LinearLayout approveLayout;
            CardView card;

            ItemViewHolder(View view) {
                super(view);
                nameText = view.findViewById(R.id.name);
                timeText = view.findViewById(com.youth.banner.R.id.time);
                chargeText = view.findViewById(R.id.charge);
                reasonText = view.findViewById(R.id.reason);
                rejectLayout = view.findViewById(R.id.reject);
                approveLayout = view.findViewById(R.id.approve);
                totalText = view.findViewById(R.id.total);
                card = view.findViewById(R.id.cardView);

            }
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            ImageView icon;
            AlleTextView title;
            AlleTextView totalText;
            CardView card;

            HeaderViewHolder(View view) {
                super(view);
                icon = view.findViewById(com.youth.banner.R.id.icon);
                title = view.findViewById(com.youth.banner.R.id.title);
                card = view.findViewById(R.id.cardView);
                totalText = view.findViewById(R.id.totalText);

            }
        }
    }

    /**
     * Builds a confirmation dialog for one record. The type must be "approve" or "reject": any
     * other value leaves the layout's default texts, and confirm then only closes the dialog. A
     * missing "teaname" leaves the title without a name.
     */
    private void showApprovalDialog(JSONObject jsonObject, String type) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.activity_new_leave_agent_approve_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setView(v);
        ImageView approveImg = v.findViewById(R.id.approveImg);
        AlleTextView titleText = v.findViewById(R.id.titleText);
        EditText memoEdit = v.findViewById(R.id.memoEdit);
        AlleTextView contentText = v.findViewById(R.id.contentText);
        LinearLayout cancelLinear = v.findViewById(R.id.cancelLinear);
        LinearLayout confirmLinear = v.findViewById(R.id.confirmLinear);
        ImageView confirmImage = v.findViewById(R.id.confirmImg);
        AlleTextView confirmText = v.findViewById(R.id.confirmText);
        String teaname =jsonObject.has("teaname")? jsonObject.optString("teaname"):"";
        switch (type) {
            case "approve":

                approveImg.setImageResource(R.drawable.icon_approve);
                titleText.setText(String.format("%s 加班補休單簽核",teaname));
                // The memo field is hidden for both actions, so no user-entered memo is collected.
                memoEdit.setVisibility(View.GONE);
                contentText.setText("是否要核准此加班補休單");
                contentText.setVisibility(View.VISIBLE);
                confirmText.setText("確認核准");
                confirmText.setTextColor(Color.parseColor("#2196f3"));
                break;
            case "reject":
                approveImg.setImageResource(R.drawable.icon_not_approve);
                confirmText.setText("確認退回");
                confirmText.setTextColor(Color.parseColor("#ff5252"));
                titleText.setText(String.format("%s 加班補休單退回",teaname));
                memoEdit.setVisibility(View.GONE);
                contentText.setText("是否要退回此假單");
                contentText.setVisibility(View.VISIBLE);
                break;
        }
        AlertDialog alertDialog = builder.create();
        cancelLinear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
        // Maps the dialog type to the action code that submitResult expects, approve to 1 and
        // reject to 2, and closes the dialog after sending.
        confirmLinear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (type) {
                    case "approve":
                        submitResult(1,jsonObject);
                        break;
                    case "reject":
                        submitResult(2,jsonObject);
                        break;
                }
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Requests records with status "0". The result arrives in onApiResponse under the name
     * "getReqovertime". A failure while building or sending the request is only printed.
     */
    protected void loadApproveList() {
        try {
            JSONObject postData = new JSONObject();
            postData.put("status", "0");
            ApiClient apiClient = new ApiClient(this);
            apiClient.getReqOvertime(session.getTargetUrlBase(), postData, session.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the progress dialog and stores the mode before sending, so the callback can choose its
     * toast. Mode 1 posts an approval with classify "0004", the record id as a string, its order,
     * and the signer's position, id and memo. Mode 2 posts a cancel with the numeric id and
     * req_status "-9".
     */
    protected void submitResult(int mode, JSONObject jsonObject) {
        progressDialog.show();
        this.mode = mode;
        try {
            JSONObject postData = new JSONObject();
            if (mode == 1) { //pass

                postData.put("classify", "0004");
                // getInt and getString throw when "id" or "order" is missing. The catch below then
                // prints the error and no request is sent.
                postData.put("doc_id", String.valueOf(jsonObject.getInt("id")));
                postData.put("order", jsonObject.getString("order"));
                postData.put("posid", account.getPosId());
                postData.put("result", "1"); // pass
                postData.put("signer_id", account.getUserId());
                // The memo is the signer's name followed by the fixed approval text, for example
                // "Name:「核准」".
                postData.put("memo", String.format("%s:「核准」", account.getName()));
                ApiClient apiClient = new ApiClient(this);
                apiClient.approveDocument(session.getTargetUrlBase(), postData, session.getAccessToken());

            } else if (mode == 2) { //return
                postData.put("cancelMode", "1");
                postData.put("id", jsonObject.getInt("id"));
                postData.put("req_status", "-9");

                ApiClient apiClient = new ApiClient(this);
                apiClient.cancelRequest(session.getTargetUrlBase(), postData, session.getAccessToken());

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
