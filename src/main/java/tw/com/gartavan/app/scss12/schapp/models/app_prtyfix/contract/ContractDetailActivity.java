/*
 * Shows one contract fetched from the server by its uuid, lists its equipment items in a
 * RecyclerView, and lets the user edit the memo, open edit or add screens, and send workflow
 * actions. onCreate builds the toolbar and calls initData, which reads the intent extras, binds
 * views, wires the listeners and starts the contract and equipment requests. Results come back
 * through the callback methods keyed by API name: contract content goes to bindContract, equipment
 * to showEquipList, and update results are interpreted with pendingAction. contractJson, equipList
 * and pendingAction are shared between the click handlers and the callbacks. Every child screen is
 * started with request code 1, and its return reloads both the contract and the equipment list.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_prtyfix.contract;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import util.DateUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import callback.ApiCallback;
import callback.ApiCallback2;

import request.ApiRequest2;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;

import app.core.AppLog;
import app.core.GlobalConfig;

import account.AccountManager;

import model.UserProfile;

import base.BaseActivity;

import app.util.ViewStyler;
import app.util.ViewUtils;

/**
 * The overridden onSuccess, onResponse, onFinish and onError are the hooks through which every
 * ApiRequest2 result reaches this screen, told apart by the API name string each request was sent
 * with.
 */
public class ContractDetailActivity extends BaseActivity implements ApiCallback2, ApiCallback {
    /**
     * Set in initData and read on every request for the target URL base and the access token, so
     * no request may be sent before initData has run.
     */
    private GlobalConfig appSession;
    private UserProfile accountInfo;
    private LayoutInflater inflater;

    private TextView contNameText;
    private TextView buNameText;
    private TextView buMailText;
    private TextView durText;
    private TextView moneyText;
    private TextView compNameText;
    private TextView compOwnerText;
    private TextView compPhoneText;
    private TextView compMobileText;
    private TextView compMailText;
    private TextView memoText;

    private RecyclerView recyclerView;

    private ImageView delBtn;
    private ImageView contactEditBtn;
    private ImageView memoEditBtn;
    private ImageView equipEditBtn;
    private LinearLayout equipNewBtn;

    private TextView submitBtn;
    private TextView rejectBtn;
    private TextView confirmBtn;

    /**
     * Comes from the "id" extra, defaulting to 0, and is sent as contract_id in every update body;
     * the edit screen instead gets the "id" field from the loaded contract JSON.
     */
    private int contractId;
    /**
     * Appended to the contract and equipment request paths and forwarded to the equipment detail
     * screen.
     */
    private String contractUuid;
    private String mobile;
    /**
     * Built in initData with margins converted from dp to pixels.
     */
    private LinearLayout.LayoutParams cardParams;
    private LinearLayout.LayoutParams equipParams;
    private LinearLayout.LayoutParams detailParams;

    /**
     * Holds the JSONObject of each equipment row; showEquipList replaces it wholesale and the
     * adapter and row clicks read it by position.
     */
    private ArrayList equipList = new ArrayList();
    /**
     * Starts as an empty object so dialogs opened before the contract arrives read empty strings
     * through optString; bindContract replaces it.
     */
    private JSONObject contractJson = new JSONObject();

    /**
     * Starts empty, so an update response with no recorded action takes the toast branch rather
     * than the finish branch.
     */
    private String pendingAction = "";

    /**
     * Must run after bindViews, because every listener is attached to a field that bindViews
     * fills.
     */
    private void setupListeners() {
        contactEditBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ContractDetailActivity.this, ContractNewActivity.class);
                // Users whose role is "com" are sent to the company edit screen instead of
                // ContractNewActivity.
                if(getUserInfo().getRole().equals("com")) {
                    intent.setClass(ContractDetailActivity.this, ContractCompEditActivity.class);
                }
                // The id is read from the loaded contract; if the button is pressed before the
                // contract arrives, getInt throws, the exception is only printed, and the intent
                // starts without the id and update flag.
                try {
                    intent.putExtra("id", getContract().getInt("id"));
                    intent.putExtra("isUpdate", true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Request code 1 is shared by all child screens; onActivityResult does not check
                // it and always reloads.
                startActivityForResult(intent, 1);
            }
        });
        memoEditBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMemoDialog();
            }
        });
        equipNewBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openConlibNew();
            }
        });
        delBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showActionDialog("remove");
            }
        });
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showActionDialog("submit");
            }
        });
        rejectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showActionDialog("reject");
            }
        });
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showActionDialog("confirm");
            }
        });
    }

    /**
     * Rebuilds equipList from the response array; an element that is not a JSON object is logged
     * and skipped, so the list can be shorter than the array.
     */
    private void showEquipList(JSONArray eqip) {
        equipList = new ArrayList();
        AppLog.debug("ContractDetailActivity", "eqip = " + eqip);
        for(int i = 0; i < eqip.length(); i++) {
            JSONObject each = null;
            try {
                each = eqip.getJSONObject(i);
                equipList.add(each);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        AppLog.debug("ContractDetailActivity", "mineList = " + equipList);
        // A new adapter is installed on each call instead of notifying the old one, which is how a
        // reload after a child screen refreshes the rows.
        EquipAdapter adapter = new EquipAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setNestedScrollingEnabled(true);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Declared as an inner class so it reads the activity's equipList and inflater directly; its
     * item count always matches the list that showEquipList last built.
     */
    public class EquipAdapter extends RecyclerView.Adapter {
        private String[] colors = {"#dd5353", "#0088b1", "#0ac4a0"};

        public EquipAdapter(Context context) {

        }

        @Override
        public int getItemCount() {
            return equipList.size();
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            int itemType = getItemViewType(position);
            // The cast holds because showEquipList only adds results of getJSONObject.
            JSONObject content = (JSONObject) equipList.get(position);
            EquipViewHolder eholder = (EquipViewHolder)holder;
            try {
                String eqipname = "";
                // Each optional field is read only when present, so a missing key shows as an
                // empty string instead of throwing.
                if(content.has("eqipname")){
                    eqipname = content.getString("eqipname");
                }
                String specName = "";
                if(content.has("eqipspec")){
                    specName = content.getString("eqipspec");
                }
                String sdate = "";
                if(content.has("sdate")){
                    sdate = content.getString("sdate");
                }
                String edate = "";
                if(content.has("edate")){
                    edate = content.getString("edate");
                }
                // Both dates go through DateUtil.formatDate with the same arguments, and a missing
                // date is passed as an empty string.
                String dateRange = String.format("%s 至 %s",  DateUtil.formatDate(sdate, true, "72"), DateUtil.formatDate(edate, true, "72"));

                String amountStr = "";
                if(content.has("amount")){
                    amountStr = content.getString("amount");
                }
                String unitStr = "";
                if(content.has("unit")){
                    unitStr = content.getString("unit");
                }
                String fixType = "";
                if(content.has("fixtype")){
                    fixType = content.getString("fixtype");
                }
                // optInt yields 0 when fixday is missing or not a number.
                int fixDay = content.optInt("fixday");
                String fixName = "";
                // A fixtype of "1" or "2" picks one of two day-count suffixes after the fixday
                // number, so fixtype "2" with fixday 30 gives 30 followed by the second suffix;
                // any other fixtype leaves the label empty.
                if(fixType.equals("1")){
                    fixName = String.format("%d個工作天",fixDay);
                }else if(fixType.equals("2")){
                    fixName = String.format("%d個日曆天",fixDay);
                }

                // Name and spec are joined with the spec in brackets, for example "Pump【A1】";
                // amount and unit are joined with no separator, so "3" and "pcs" give "3pcs".
                eholder.a.setText(String.format("%s【%s】", eqipname, specName));
                eholder.c.setText(amountStr +  unitStr);
                eholder.b.setText(dateRange);
                eholder.d.setText(fixName);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Uses the activity's inflater, which initData sets before the equipment request is
            // sent, so it exists by the time a response builds this adapter.
            View view = inflater.inflate(R.layout.activity_contract_detail_group_item,parent,false);
            EquipViewHolder holder = new EquipViewHolder(view);
            return holder;
        }

        class EquipViewHolder extends RecyclerView.ViewHolder {
            TextView a;
            TextView b;
            TextView c;
            TextView d;
            LinearLayout e;
            LinearLayout f;

            EquipViewHolder(View itemView) {
                super(itemView);
                a = itemView.findViewById(R.id.libNameText);
                b = itemView.findViewById(R.id.durDateText);
                c = itemView.findViewById(R.id.amountText);
                d = itemView.findViewById(R.id.fixTypeText);
                e = itemView.findViewById(R.id.equipLayout);
                f = itemView.findViewById(R.id.layout);
                // The listener is attached once per holder and looks up the position at click
                // time, so a recycled holder opens the item it currently shows.
                f.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        JSONObject content = (JSONObject) equipList.get(getAdapterPosition());
                        openEquipDetail(content);
                    }
                });
            }
        }

    }

    /**
     * Opens a dialog prefilled with the contract name and current memo; confirming posts a "memo"
     * update with the edited text and closes the dialog at once, and the outcome is reported later
     * by the update callback as a toast.
     */
    private void showMemoDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_contract_memo, null);
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setView(view);

        TextView titleText = view.findViewById(R.id.titleText);
        EditText memoEdit = view.findViewById(R.id.memoEdit);
        TextView cancelBtn = view.findViewById(R.id.cancelBtn);
        TextView confirmBtn = view.findViewById(R.id.confirmBtn);

        // Styles the memo box, confirm and cancel buttons with background, corner, padding and
        // stroke settings through ViewStyler.
        ViewStyler.with(this).backgroundColor("#ffffff").cornerRadius(5).padding(10, 10, 10, 10).stroke(1, "#AAAAAA").applyTo(memoEdit);
        ViewStyler.with(this).stateColors("#DEF1FC","#1565c0").cornerRadius(5).padding((float) 8, (float) 8, (float) 3, (float) 3).applyTo(confirmBtn);
        ViewStyler.with(this).stateColors("#ffffff", "#dddddd").cornerRadius(2).padding(10, 10, 5, 5).stroke(1, "#E0E0E0").applyTo(cancelBtn);

        titleText.setText(contractJson.optString("cnt_name"));
        memoEdit.setText(contractJson.optString("memo"));

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    JSONObject args = new JSONObject();
                    args.put("method", "memo");
                    args.put("contract_id", getContractId());
                    args.put("memo", memoEdit.getText().toString());
                    pendingAction = "memo";

                    // The memo goes through the same update endpoint as the workflow actions, told
                    // apart by the "method" field.
                    sendUpdateContract(args);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Asks for confirmation of a workflow action; on confirm it posts the action name as "method"
     * together with contract_id, while the neutral button has no listener and only closes the
     * dialog.
     */
    private void showActionDialog(String action) {
        String actionTxt = "";
        // The four known actions each get their own verb label; any other value leaves the label
        // empty but still sends the request on confirm.
        switch (action) {
            case "submit":
                actionTxt = "提交";
                break;
            case "reject":
                actionTxt = "退回";
                break;
            case "confirm":
                actionTxt = "通過";
                break;
            case "remove":
                actionTxt = "刪除";
                break;
        }
        // The contract name comes from contractJson, so before the contract loads the message ends
        // with an empty name.
        String msg = String.format("是否%s專案- %s", actionTxt, contractJson.optString("cnt_name"));
        new AlertDialog.Builder(this)
                .setTitle(R.string.notice)
                .setMessage(msg)
                .setPositiveButton(
                        R.string.confirm,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                try {
                                    JSONObject args = new JSONObject();
                                    args.put("method", action);
                                    args.put("contract_id", getContractId());

                                    // Recorded before the request goes out, so the update response
                                    // can tell a delete from other actions. The memo dialog sets
                                    // it to "memo".
                                    pendingAction = action;

                                    sendUpdateContract(args);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                )
                .setNeutralButton(
                        R.string.cancel,
                        null
                )
                .show();
    }

    /**
     * Passes the item's cnt_no and mlibno, plus the contract's name, status, uuid and the mobile
     * value, to the equipment detail screen; its return triggers a reload through
     * onActivityResult.
     */
    private void openEquipDetail(JSONObject content) {
        String cntNo = content.optString("cnt_no");
        String mlibno = content.optString("mlibno");

        Intent intent = new Intent(this, ContractEquipDetailActivity.class);
        intent.putExtra("cnt_no", cntNo);
        intent.putExtra("mlibno", mlibno);
        intent.putExtra("cnt_name", contractJson.optString("cnt_name"));
        intent.putExtra("cnt_status", contractJson.optString("status"));
        intent.putExtra("contract_uuid", contractUuid);
        intent.putExtra("mobile", mobile);
        startActivityForResult(intent, 1);
    }

    /**
     * Takes cnt_no from the loaded contract, so pressing the button before the contract arrives
     * passes an empty string.
     */
    private void openConlibNew() {
        String cntNo = contractJson.optString("cnt_no");
        Intent intent = new Intent(this, ContractConlibNewActivity.class);
        intent.putExtra("cnt_no", cntNo);
        startActivityForResult(intent, 1);
    }

    /**
     * The GET path ends with the contract uuid; if the extra was absent, string concatenation
     * appends "null". The name "getContractContent" routes the response to bindContract.
     */
    private void loadContract() {
        String path = "web-maintain/res/oauth_data/jtable/prty_contract/data/" + contractUuid;
        JSONObject params = new JSONObject();
        new ApiRequest2(this).get("getContractContent", appSession.getTargetUrlBase(), path, params, appSession.getAccessToken(), 0);
    }

    private void loadEquips() {
        // The mobile value travels as a query parameter inside the path string, and the params
        // object is left empty.
        String path = "web-maintain/res/oauth_data/prty_api/getContractEqips/" + contractUuid + "?mobile=" + mobile;
        JSONObject params = new JSONObject();
        new ApiRequest2(this).get("getContractEqips", appSession.getTargetUrlBase(), path, params, appSession.getAccessToken(), 0);
    }

    /**
     * Every change, memo or workflow action, posts to this one endpoint under the event name
     * "updatecontract"; the body's "method" field says which change is meant.
     */
    private void sendUpdateContract(JSONObject args) {
        String api = "web-prtyfix/service/oauth_data/contract/update";
        String event = "updatecontract";

        new ApiRequest2(this).post(event, appSession.getTargetUrlBase(), api, args, appSession.getAccessToken());
    }

    /**
     * Order matters: the session and inflater come first, extras are read before the requests that
     * use the uuid and mobile, and views are bound before listeners are attached to them.
     */
    private void initData() {
        appSession = GlobalConfig.getInstance();
        accountInfo = AccountManager.getInstance(this).getCurrentUser();
        inflater = LayoutInflater.from(this);

        // Margins of 4, 8 and 16 dp are converted to pixels for the three layout parameter sets.
        int padding0 = 0;
        int padding2 = (int) ViewUtils.dpToPx(4, this);
        int padding4 = (int) ViewUtils.dpToPx(8, this);
        int padding6 = (int) ViewUtils.dpToPx(16, this);
        cardParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardParams.setMargins(0,padding4,padding0,padding0);
        equipParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        equipParams.setMargins(padding4,padding2,padding0,padding0);
        detailParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        detailParams.setMargins(padding6,padding2,padding0,padding0);

        readIntentExtras();

        //取得view
        bindViews();
        //監聽事件
        setupListeners();

        loadContract();
        loadEquips();
    }

    private void readIntentExtras() {
        // contractId falls back to 0 when the extra is absent, while the uuid and mobile become
        // null.
        contractId = getIntent().getIntExtra("id", 0);
        contractUuid = getIntent().getStringExtra("contract_uuid");
        mobile = getIntent().getStringExtra("mobile");
    }

    private void bindViews() {
        contNameText = findViewById(R.id.contNameText);
        buNameText = findViewById(R.id.buNameText);
        buMailText = findViewById(R.id.buMailText);
        durText = findViewById(R.id.durText);
        moneyText = findViewById(R.id.moneyText);
        compNameText = findViewById(R.id.compNameText);
        compOwnerText = findViewById(R.id.compOwnerText);
        compPhoneText = findViewById(R.id.compPhoneText);
        compMobileText = findViewById(R.id.compMobileText);
        compMailText = findViewById(R.id.compMailText);
        memoText = findViewById(R.id.memoText);
        recyclerView = findViewById(R.id.recyclerView);

        delBtn = findViewById(R.id.delBtn);
        contactEditBtn = findViewById(R.id.contactEditBtn);
        memoEditBtn = findViewById(R.id.memoEditBtn);
        equipEditBtn = findViewById(R.id.equipEditBtn);
        equipNewBtn = findViewById(R.id.equipNewBtn);
        submitBtn = findViewById(R.id.submitBtn);
        rejectBtn = findViewById(R.id.rejectBtn);
        confirmBtn = findViewById(R.id.confirmBtn);
    }

    /**
     * Uses only the first element of the response array; the dialog's button finishes the screen,
     * and the early return leaves every text view unfilled.
     */
    private void bindContract(JSONArray contract) {
        contractJson = contract.optJSONObject(0);
        // an empty result is treated as "contract not found"
        if (contractJson == null) {
            contractJson = new JSONObject();
        }
        if (contractJson.length() == 0) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage("找不到專案資料")
                    .setPositiveButton(
                            R.string.confirm,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    finish();
                                }
                            }
                    )
                    .setCancelable(false)
                    .show();
            return;
        }

        try {
            // Each field is read only when its key is present, defaulting to an empty string, so
            // partial records still display.
            String contName = contractJson.has("cnt_name") ? contractJson.getString("cnt_name") : "";
            String contNo = contractJson.has("cnt_no") ? contractJson.getString("cnt_no") : "";
            String contText = String.format("%s【%s】", contName, contNo);

            String buDept = contractJson.has("sch_deptname") ? contractJson.getString("sch_deptname") : "";
            String buTea = contractJson.has("sch_teaname") ? contractJson.getString("sch_teaname") : "";
            String buTel = contractJson.has("sch_tel") ? contractJson.getString("sch_tel") : "";
            String buExt = contractJson.has("sch_ext") ? contractJson.getString("sch_ext") : "";
            // The department and its trailing space are dropped when empty; dept "Admin", teacher
            // "T", tel "1234" and ext "56" give "Admin T 1234" followed by the extension label and
            // "56".
            String buName = ("".equals(buDept) ? "" : buDept + " " ) + String.format("%s %s 分機%s", buTea, buTel, buExt);

            String sdate = contractJson.has("sdate") ? contractJson.getString("sdate") : "";
            String edate = contractJson.has("edate") ? contractJson.getString("edate") : "";
            String dureText = String.format("%s ~ %s", DateUtil.formatDate(sdate, true, "72"), DateUtil.formatDate(edate, true, "72"));

            String ltdCno = contractJson.has("ltd_cno") ? contractJson.getString("ltd_cno") : "";
            String ltdName = contractJson.has("ltd_name") ? contractJson.getString("ltd_name") : "";
            String compName = String.format("%s %s", ltdName, ltdCno);
            // Contact name, mobile and email show a dash placeholder when the key is missing or
            // the value is empty.
            String compOwner = contractJson.has("ltd_wrkname") && !contractJson.getString("ltd_wrkname").isEmpty() ? contractJson.getString("ltd_wrkname") : "–––";
            String compMobile = contractJson.has("ltd_wrkmobile") && !contractJson.getString("ltd_wrkmobile").isEmpty() ? contractJson.getString("ltd_wrkmobile") : "–––";
            String compMail = contractJson.has("ltd_wrkemail") && !contractJson.getString("ltd_wrkemail").isEmpty() ? contractJson.getString("ltd_wrkemail") : "–––";
            // The extension label always appears, even when both the phone and the extension are
            // missing.
            String compPhone = String.format("%s 分機%s",
                    contractJson.has("ltd_wrktel") ? contractJson.getString("ltd_wrktel") : "",
                    contractJson.has("ltd_wrkext") ? contractJson.getString("ltd_wrkext") : "");

            String buMail = contractJson.has("sch_email") && !contractJson.getString("sch_email").isEmpty() ? contractJson.getString("sch_email") : "–––";
            // getInt throws when money is not numeric; because all setText calls come after the
            // reads, any such failure leaves every view as it was.
            int money = contractJson.has("money") ? contractJson.getInt("money") : 0;

            String memo = contractJson.has("memo") && !contractJson.getString("memo").isEmpty() ? contractJson.getString("memo") : "–––";
            String status = contractJson.optString("status");

            contNameText.setText(contText);
            buNameText.setText(buName);
            buMailText.setText(buMail);
            durText.setText(dureText);
            // Money is shown as a whole number inside a fixed currency label.
            moneyText.setText(String.format("新台幣%d元", money));

            compNameText.setText(compName);
            compOwnerText.setText(compOwner);
            compPhoneText.setText(compPhone);
            compMobileText.setText(compMobile);
            compMailText.setText(compMail);

            memoText.setText(memo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onNavBackClick(View view) {
        finishPage2();
    }

    private UserProfile getUserInfo() {
        return accountInfo;
    }

    private JSONObject getContract() {
        return contractJson;
    }

    private int getContractId() {
        return contractId;
    }

    /**
     * Handles only the update result, with the same remove-or-toast decision as onResponse.
     */
    @Override
    public void onSuccess(JSONArray retArray, String apiName, JSONObject extra) {
        Log.i("ContractDetailActivity","ApiName = " + apiName + " para = " + retArray + " extra = " + extra);
        switch (apiName) {
            case "updatecontract": {
                // After a remove, RESULT_OK tells the caller to refresh and this screen closes;
                // other actions leave the screen open without reloading the contract.
                if (pendingAction.equals("remove")) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    Toast.makeText(this, "儲存成功", Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }

    /**
     * Adds the toolbar fragment when the container is empty and replaces it otherwise, so a repeat
     * call never stacks two toolbars; the back chevron ends up calling finish through
     * onNavBackClick.
     */
    public void setupToolbar() {
        NavigationBar toolbarFragment = NavigationBar.createDefault();

        toolbarFragment.addLeftView(NavigationBar.createImageView(this, R.drawable.icon_chevron_left, null, null, Color.WHITE, v -> onNavBackClick(v)));

        toolbarFragment.setTitleText("專案詳情");

        FragmentManager fm = this.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            ft.add(R.id.modeltopLayout, toolbarFragment);
            ft.commit();
        } else {
            ft.replace(R.id.modeltopLayout, toolbarFragment);
            ft.commit();
        }
    }

    public void finishPage2() {
        finish();
    }

    @Override
    public void onFinish(String apiName, String status, JSONObject extra) {
        AppLog.debug("ContractDetailActivity", "ApiName = " + apiName + " returnCode = " + status + " para = " + extra);
        onError(extra, apiName);
    }

    @Override
    public void onResponse(String apiName, String status, JSONObject extra, JSONArray para) {
        AppLog.debug("ContractDetailActivity", "ApiName = " + apiName + " returnCode = " + status + " para = " + para + " extra = " + extra);
        switch(apiName) {
            case "getContractContent":
                bindContract(para);
                break;
            case "getContractEqips":
                AppLog.debug("ContractDetailActivity", "here_para = " + para);
                AppLog.debug("ContractDetailActivity", "here_extra = " + extra);
                showEquipList(para);
                break;
            case "updatecontract": {
                if (pendingAction.equals("remove")) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    Toast.makeText(this, "儲存成功", Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }

    @Override
    public void onError(JSONObject para, String apiName) {
        AppLog.error("ContractDetailActivity", "ApiName = " + apiName + " para = " + para);
        String msg = null;
        try {
            if (para.has("message")) {
                msg = para.getString("message");
            } else {
                msg = getString(R.string.unkoown_error);
            }
            int q = msg.indexOf(":");
            msg = msg.substring(q+1);
            AppLog.debug("ContractDetailActivity", "message = " + msg);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
        }

        loadContract();
        loadEquips();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_contract_detail);
        GlobalConfig.getInstance().addActivity(this);

        setupToolbar();
        initData();
    }

    @Override
    public boolean onKeyDown(int iKeyCode, KeyEvent event) {
        if ((iKeyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            finish();
            return true;
        }
        return super.onKeyDown(iKeyCode, event);
    }
}
