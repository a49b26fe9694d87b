/*
 * Runs a two-step parent registration screen for the school passed in the "schObj" extra. On start
 * it requests the semester record (getBassem3), then that semester's classes (bascls). The user
 * picks a class and gives either a seat number or a birthday, plus a phone number, and requests an
 * SMS code (insertAppRegister). That reply supplies the student's parent names. The chosen parent
 * and the code are then submitted (updateAppRegister), and success swaps the form for the step-2
 * summary. Every server reply comes back through onApiResult, keyed by API name, and the fields
 * hold the selections, the shared popup and the loading dialog between calls.
 */
package tw.com.gartavan.app.scss12.schapp.account;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.AppLog;
import core.AppSettings;
import app.core.LoadingDialog;
import app.util.InputValidator;
import app.util.ViewUtils;

import util.DateUtil;

import callback.ApiCallback;

import api.ApiClient2;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import base.BaseActivity2;

/**
 * Receives its own API replies as the ApiCallback, so each ApiClient2 built with this activity
 * reports back to onApiResult or onApiError.
 */
public class AccountParentRegisterActivity extends BaseActivity2 implements ApiCallback {

    /**
     * School record parsed from the launching intent; its "name" is displayed and its "schno" goes
     * into every request, and it stays null if parsing fails.
     */
    private JSONObject schObj;
    /**
     * Student id taken from the "stdid" field of the insertAppRegister reply.
     */
    private String stdId;
    /**
     * School year and semester copied from the semester record chosen in the getBassem3 reply.
     */
    private String seyear;
    private String sesem;
    /**
     * Student name from the insertAppRegister reply, or empty when absent; shown on the step-2
     * summary.
     */
    private String stdName;
    /**
     * Class records from the bascls reply, each a JSONObject with "classname" copied into "name"
     * for display; ChoiceAdapter also writes a "selected" flag into these same objects.
     */
    private ArrayList classList;
    /**
     * One JSONObject per parent name from the insertAppRegister reply, each holding only a "name"
     * key.
     */
    private ArrayList parentNameList;
    /**
     * Starts as the first class once bascls returns; a "classid" starting with "0" makes the form
     * ask for a birthday instead of a seat number.
     */
    private JSONObject selectedClass;
    private JSONObject selectedParent;
    /**
     * Replaced by a new dialog before each request and dismissed by whichever result or error
     * callback follows.
     */
    private LoadingDialog progressDialog;
    /**
     * SMS resend cooldown; kept so onDestroy can cancel it.
     */
    private CountDownTimer countDownTimer;
    /**
     * Holds whichever choice popup is open, so ChoiceHolder's click handler can dismiss it after a
     * pick.
     */
    private AlertDialog dialog;
    /**
     * Set by classBtn or parnameBtn just before its popup opens; ChoiceHolder treats any value
     * other than "cls" as a parent pick.
     */
    private String target; // "cls" or "name"
    private final String logTag = "AccountParRegisterNewActivity";
    private final Calendar calendar = Calendar.getInstance();
    private ScrollView scrollView;
    private ImageView statusPic;
    private ConstraintLayout step1Layout;
    private ConstraintLayout step2Layout;
    private AlleTextView schnameText;
    private AlleTextView classTitleText;
    private AlleTextView classText;
    private AlleTextView parnameTitleText;
    private AlleTextView parnameText;
    private AlleTextView phoneText;
    private AlleTextView memoText;
    private AlleTextView authcodeText;
    private AlleTextView sendBtn;
    private EditText nameEdit;
    private EditText phoneEdit;
    private EditText authcodeEdit;
    private LinearLayout leftBtn;
    private LinearLayout rightBtn;
    private LinearLayout loginBtn;
    private AlleTextView name2Text;
    private AlleTextView phone2Text;
    private AlleTextView schname2Text;
    private AlleTextView dateText;
    private LinearLayout noLayout;
    /**
     * Starts from the same DateUtil.getDateString(8) call used for the request date; onDateSet
     * replaces it with the picked date built as yyyyMMdd, and it is sent only for classes whose id
     * starts with "0".
     */
    private String birthday = DateUtil.getDateString(8);
    private DatePickerDialog datePickerDialog;
    /**
     * Parses birthday back into calendar, so the date picker reopens on the last chosen date.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

    private EditText seatnoEdit;
    private LinearLayout classBtn;
    private LinearLayout parnameBtn;

    private FlexboxLayout classLayout;
    /**
     * Counts insertAppRegister replies; from the third one on, sendBtn shows the SMS-limit warning
     * before sending again.
     */
    private int retryCount=0;

    /**
     * Reads the school JSON string from the intent; a JSONException leaves schObj null and is only
     * printed.
     */
    private void loadSchObj() {
        String str = getIntent().getStringExtra("schObj");
        try {
            schObj = new JSONObject(str);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills step-1 labels from HTML string resources and hides the parent-name and code inputs
     * until a code has been sent; the phone field is prefilled from the "phone" extra, or left
     * empty without it.
     */
    private void initStep1Views() {
        schnameText.setText(schObj.optString("name"));
        classTitleText.setText(Html.fromHtml(getString(R.string.classtitlestring1)));
        phoneText.setText(Html.fromHtml(getString(R.string.phonetitlestring)));
        authcodeText.setText(Html.fromHtml(getString(R.string.authcodetitlestring)));
        parnameTitleText.setText(Html.fromHtml(getString(R.string.parnametitlestring)));
        parnameTitleText.setVisibility(View.INVISIBLE);
        parnameBtn.setVisibility(View.INVISIBLE);
        authcodeText.setVisibility(View.INVISIBLE);
        authcodeEdit.setVisibility(View.INVISIBLE);

        String phone="";

        if (getIntent().hasExtra("phone")) {
            phone = getIntent().getStringExtra("phone");
        }
        phoneEdit.setText(phone);
    }

    /**
     * Opens a popup listing classList; with no classes loaded it shows an error instead, and the
     * popup is stored in dialog so a row click can close it.
     */
    private void showClassChoices() {
        if (classList == null || classList.size() < 1) {
            new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage("班級資料異常").setPositiveButton(R.string.confirm, null).show();
            return;
        }
        View choicesView = LayoutInflater.from(this).inflate(R.layout.dialog_sms_par_reg, null);
        AlertDialog.Builder choicesBuilder = new AlertDialog.Builder(this);
        choicesBuilder.setView(choicesView);
        AlleTextView titleText = choicesView.findViewById(R.id.titleText);
        RecyclerView recyclerView = choicesView.findViewById(R.id.recyclerView);
        ImageView closeBtn = choicesView.findViewById(R.id.closeBtn);
        titleText.setText("選擇班級");
        ChoiceAdapter adapter = new ChoiceAdapter(this, classList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        dialog = choicesBuilder.create();
        // A transparent window background lets the inflated layout draw its own background shape.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Same popup as the class one, but over parentNameList, which is only filled after the
     * insertAppRegister reply; before that it shows the parent-data error.
     */
    private void showParentChoices() {
        if (parentNameList == null || parentNameList.size() < 1) {
            new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage("家長資料異常").setPositiveButton(R.string.confirm, null).show();
            return;
        }
        View choicesView = LayoutInflater.from(this).inflate(R.layout.dialog_sms_par_reg, null);
        AlertDialog.Builder choicesBuilder = new AlertDialog.Builder(this);
        choicesBuilder.setView(choicesView);
        AlleTextView titleText = choicesView.findViewById(R.id.titleText);
        RecyclerView recyclerView = choicesView.findViewById(R.id.recyclerView);
        ImageView closeBtn = choicesView.findViewById(R.id.closeBtn);
        titleText.setText("選擇家長姓名");
        ChoiceAdapter adapter = new ChoiceAdapter(this, parentNameList);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        dialog = choicesBuilder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Dispatches on the API name in arg1, with arg0 the returned array and arg2 the returned
     * object; getBassem3 leads to bascls through requestSemesterData, and insertAppRegister
     * precedes updateAppRegister.
     */
    @Override
    public void onApiResult(JSONArray arg0, String arg1, JSONObject arg2) throws JSONException {
        AppLog.debug(logTag, "ApiName = " + arg1 + " para = " + arg0);
        switch (arg1) {
            case "bascls": {
                // No classes: report it and stop the loading dialog begun in loadInitialData,
                // leaving classList and selectedClass unset.
                if (arg0.length() < 1) {
                    new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage(R.string.account_register_cant_get_class).setPositiveButton(R.string.confirm, null).show();
                    progressDialog.dismiss();
                    return;
                }
                classList = new ArrayList();
                for (int i = 0; i < arg0.length(); i++) {
                    JSONObject obj = arg0.getJSONObject(i);
                    // Copies "classname" into "name" because ChoiceAdapter and classText both read
                    // "name".
                    obj.put("name", obj.opt("classname"));
                    classList.add(obj);
                }
                // Preselects the first class so the send checks pass without opening the popup;
                // the same classid test below runs again when a class is picked in ChoiceHolder.
                selectedClass = (JSONObject) classList.get(0);
                classText.setText(selectedClass.optString("name"));
                // For example, a classid "0A" shows the birthday field and hides the seat-number
                // row, while "101" does the opposite.
                if (selectedClass.optString("classid").startsWith("0")) {
                    classTitleText.setText(Html.fromHtml(getString(R.string.classtitlestring1)));
                    noLayout.setVisibility(View.GONE);
                    dateText.setVisibility(View.VISIBLE);
                    dateText.setText(DateUtil.formatDate(birthday, false, "7"));
                } else {
                    classTitleText.setText(Html.fromHtml(getString(R.string.classtitlestring2)));
                    noLayout.setVisibility(View.VISIBLE);
                    dateText.setVisibility(View.GONE);
                }

                progressDialog.dismiss();
                break;
            }
            case "getBassem3": {
                JSONObject bas = null;
                // A "real_bassem" object in the reply wins; otherwise the last element of the
                // array is used.
                if (arg2.has("real_bassem")) {
                    bas = arg2.getJSONObject("real_bassem");
                } else if (arg0.length() > 0) {
                    bas = arg0.getJSONObject(arg0.length() - 1);
                }
                if (bas == null) {
                    new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage(R.string.account_register_cant_get_bassem).setPositiveButton(R.string.confirm, null).show();
                    progressDialog.dismiss();
                    return;
                }
                seyear = bas.optString("seyear");
                sesem = bas.optString("sesem");
                // Passes the semester record itself as the class request's parameters, after schno
                // is added to it.
                requestSemesterData(bas);
                break;
            }
            case "insertAppRegister": {
                // Counted before the already-registered check, so that reply also counts toward
                // the warning threshold.
                retryCount+=1;
                progressDialog.dismiss();
                // A true "login" flag means this phone and device are already registered, so no
                // code input is revealed.
                if (arg2.has("login") && arg2.getBoolean("login")) {
                    new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage("此號碼、裝置已註冊，請直接登入").setPositiveButton(R.string.confirm, null).show();
                    return;
                }
                // A 60-second cooldown ticking each second; the button label shows the remaining
                // seconds, roughly 59 down to 1, and onFinish restores the label and re-enables
                // the button.
                countDownTimer = new CountDownTimer(60000, 1000) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                        sendBtn.setText(getString(R.string.account_register_send_again) + (millisUntilFinished / 1000) + "秒)");
                    }

                    @Override
                    public void onFinish() {
                        sendBtn.setText(R.string.account_register_send_sms_verify_code);
                        sendBtn.setEnabled(true);
                    }
                }.start();
                // Disabled here and re-enabled only by the timer's onFinish.
                sendBtn.setEnabled(false);
                parnameTitleText.setVisibility(View.VISIBLE);
                parnameBtn.setVisibility(View.VISIBLE);
                authcodeText.setVisibility(View.VISIBLE);
                authcodeEdit.setVisibility(View.VISIBLE);
                stdName = arg2.has("stdname") ? arg2.getString("stdname") : "";
                JSONArray namelist = arg2.optJSONArray("namelist");

                // Wraps each plain name string in a JSONObject with a "name" key so ChoiceAdapter
                // can show and flag it like a class.
                parentNameList = new ArrayList();
                for (int i = 0; i < namelist.length(); i++) {
                    String str = namelist.getString(i);
                    JSONObject parentObj = new JSONObject();

                    parentObj.put("name", str);

                    parentNameList.add(parentObj);
                }
                // Preselects the first parent so submitRegistration has a selectedParent without
                // opening the popup.
                selectedParent = (JSONObject) parentNameList.get(0);
                parnameText.setText(selectedParent.optString("name"));
                stdId = arg2.optString("stdid");
                // Scrolls down by a screen height so the newly shown parent and code fields come
                // into view.
                scrollView.smoothScrollTo(0, AppSettings.getInstance().getScreenHeight());
                break;
            }
            case "updateAppRegister": {
                // A "value" below 1 in the first array element means the server rejected the code,
                // so the form stays on step 1.
                if (arg0.getJSONObject(0).getInt("value") < 1) {
                    new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage("驗證碼錯誤").setPositiveButton(R.string.confirm, null).show();
                    progressDialog.dismiss();
                    return;
                }
                progressDialog.dismiss();
                // Switches to the step-2 summary and hides both navigation buttons, leaving
                // loginBtn as the way forward.
                step1Layout.setVisibility(View.GONE);
                step2Layout.setVisibility(View.VISIBLE);
                statusPic.setImageResource(R.drawable.icon_step2);
                leftBtn.setVisibility(View.INVISIBLE);
                rightBtn.setVisibility(View.INVISIBLE);
                name2Text.setText(stdName);
                phone2Text.setText(phoneEdit.getText().toString());
                schname2Text.setText(schObj.optString("name"));
                break;
            }
            // Shows the same cooldown and code input as insertAppRegister, but without the parent
            // list or the retry count.
            case "insert_app_sub_tea_register":
                progressDialog.dismiss();
                countDownTimer = new CountDownTimer(60000, 1000) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                        sendBtn.setText(getString(R.string.account_register_send_again) + (millisUntilFinished / 1000) + "秒)");
                    }

                    @Override
                    public void onFinish() {
                        sendBtn.setText(R.string.account_register_send_sms_verify_code);
                        sendBtn.setEnabled(true);
                    }
                }.start();
                sendBtn.setEnabled(false);
                authcodeText.setVisibility(View.VISIBLE);
                authcodeEdit.setVisibility(View.VISIBLE);
                break;
            // Same step-2 switch, but the summary name comes from nameEdit rather than the server
            // reply.
            case "update_app_sub_tea_register":
                progressDialog.dismiss();
                step1Layout.setVisibility(View.GONE);
                step2Layout.setVisibility(View.VISIBLE);
                statusPic.setImageResource(R.drawable.icon_step2);
                leftBtn.setVisibility(View.INVISIBLE);
                rightBtn.setVisibility(View.INVISIBLE);
                name2Text.setText(nameEdit.getText().toString());
                phone2Text.setText(phoneEdit.getText().toString());
                break;
        }
    }

    @Override
    public void onApiError(JSONObject arg0, String arg1) {

        AppLog.debug(logTag, "ApiName = " + arg1 + " para = " + arg0);

        try {
            progressDialog.dismiss();
            String msg = arg0.has("message") ? arg0.getString("message") : getString(R.string.unkoown_error);
            msg = msg.substring(msg.indexOf(":") + 1);
            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(msg).setPositiveButton(R.string.confirm, null).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds schno to the semester record and requests its class list, whose reply arrives as
     * "bascls".
     */
    private void requestSemesterData(JSONObject para) {
        try {
            para.put("schno", schObj.opt("schno"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient2 c = new ApiClient2(this);
        c.getBascls(AppSettings.getInstance().getTargetUrlBase(), para);
    }

    /**
     * Starts the load chain behind a non-cancelable loading dialog that stays up until the bascls
     * reply or an error dismisses it.
     */
    private void loadInitialData() {

        progressDialog = new LoadingDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();
        // Asks for the semester that covers today's date at this school.
        JSONObject param = new JSONObject();

        try {
            param.put("schno", schObj.opt("schno"));
            param.put("date", DateUtil.getDateString(8));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient2 c = new ApiClient2(this);
        c.getBassem3(AppSettings.getInstance().getTargetUrlBase(), param);
    }

    /**
     * Lists either classes or parent names; selection is stored as a "selected" flag inside each
     * item, so it survives reopening the popup over the same list.
     */
    public class ChoiceAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        private final Context context;
        private final ArrayList items;

        public ChoiceAdapter(Context context, ArrayList items) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ChoiceHolder viewHolder = (ChoiceHolder) holder;
            JSONObject item = (JSONObject) items.get(position);
            // optBoolean gives false when the flag was never set, so nothing is highlighted at
            // first.
            boolean selected = item.optBoolean("selected");
            viewHolder.layout.setSelected(selected);
            String name = item.optString("name");
            viewHolder.nameText.setText(name);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = inflater.inflate(R.layout.dialog_sms_par_reg_item, parent, false);
            ChoiceHolder viewHolder = new ChoiceHolder(v);
            return viewHolder;
        }

        /**
         * Each row's click both marks the item selected and applies it to the activity according
         * to target.
         */
        class ChoiceHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            AlleTextView nameText;

            ChoiceHolder(@NonNull View view) {
                super(view);
                layout = view.findViewById(R.id.layout);
                nameText = view.findViewById(R.id.nameText);

                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // getAdapterPosition returns -1 while the row is not bound to a position,
                        // so such clicks are ignored.
                        if (getAdapterPosition() < 0) {
                            return;
                        }

                        try {
                            // Clears every flag before setting one, so at most one item is marked
                            // selected.
                            for (int i = 0; i < items.size(); i++) {
                                JSONObject item = (JSONObject) items.get(i);
                                item.put("selected", false);
                            }
                            JSONObject item = (JSONObject) items.get(getAdapterPosition());
                            item.put("selected", true);
                            notifyDataSetChanged();
                            // Repeats the classid-prefix switch from the bascls handler so the
                            // birthday/seat-number fields follow the new class.
                            if (target.equals("cls")) {
                                selectedClass = item;
                                classText.setText(selectedClass.optString("name"));
                                if (selectedClass.optString("classid").startsWith("0")) {
                                    classTitleText.setText(Html.fromHtml(getString(R.string.classtitlestring1)));
                                    noLayout.setVisibility(View.GONE);
                                    dateText.setVisibility(View.VISIBLE);
                                    dateText.setText(DateUtil.formatDate(birthday, false, "7"));
                                } else {
                                    classTitleText.setText(Html.fromHtml(getString(R.string.classtitlestring2)));
                                    noLayout.setVisibility(View.VISIBLE);
                                    dateText.setVisibility(View.GONE);
                                }
                            } else {
                                selectedParent = item;
                                parnameText.setText(selectedParent.optString("name"));
                            }

                            // Closes the popup through the shared dialog field, which holds the
                            // popup opened last.
                            dialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    /**
     * Looks up all views; it must run after setContentView and before any method that touches
     * these fields.
     */
    private void bindViews() {
        scrollView = findViewById(R.id.scrollView);
        statusPic = findViewById(R.id.statusPic);
        step1Layout = findViewById(R.id.step1Layout);
        phoneText = findViewById(R.id.phoneText);
        memoText = findViewById(R.id.memoText);
        authcodeText = findViewById(R.id.authcodeText);
        sendBtn = findViewById(R.id.sendBtn);
        nameEdit = findViewById(R.id.nameEdit);
        phoneEdit = findViewById(R.id.phoneEdit);
        authcodeEdit = findViewById(R.id.authcodeEdit);
        leftBtn = findViewById(R.id.leftBtn);
        rightBtn = findViewById(R.id.rightBtn);
        step2Layout = findViewById(R.id.step2Layout);
        name2Text = findViewById(R.id.name2Text);
        phone2Text = findViewById(R.id.phone2Text);
        loginBtn = findViewById(R.id.loginBtn);

        schnameText = findViewById(R.id.schnameText);
        classTitleText = findViewById(R.id.classTitleText);
        classText = findViewById(R.id.classText);
        parnameTitleText = findViewById(R.id.parnameTitleText);
        parnameText = findViewById(R.id.parnameText);
        classLayout = findViewById(R.id.classLayout);

        seatnoEdit = findViewById(R.id.seatnoEdit);
        classBtn = findViewById(R.id.classBtn);
        parnameBtn = findViewById(R.id.parnameBtn);
        schname2Text = findViewById(R.id.schname2Text);
        dateText = findViewById(R.id.dateText);
        noLayout = findViewById(R.id.noLayout);
    }

    private void bindListeners() {
        // Each tap builds a new picker seeded from calendar.
        dateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePickerDialog = new DatePickerDialog(AccountParentRegisterActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        String yearStr = String.valueOf(year);
                        String MonthStr = String.valueOf(month + 1);
                        String DayStr = String.valueOf(dayOfMonth);
                        MonthStr = month < 9 ? "0" + MonthStr : MonthStr;
                        DayStr = dayOfMonth < 10 ? "0" + DayStr : DayStr;
                        birthday = yearStr + MonthStr + DayStr;//yyyyMMdd
                        try {
                            // Keeps calendar in step with birthday so the next picker opens on
                            // this date.
                            calendar.setTime(Objects.requireNonNull(dateFormat.parse(birthday)));
                        } catch (ParseException parseException) {
                            parseException.printStackTrace();
                        }
                        dateText.setText(DateUtil.formatDate(birthday, false, "7"));
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
                datePickerDialog.show();

            }
        });

        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isRapidClick drops repeated taps, so one tap cannot send two requests.
                if (AppSettings.getInstance().isRapidClick())
                    return;
                ViewUtils.hideKeyboard(AccountParentRegisterActivity.this, phoneEdit);

				// after three sends, warn about the SMS limit before sending again
				if (AccountParentRegisterActivity.this.retryCount>=3){
					new AlertDialog.Builder(AccountParentRegisterActivity.this)
													.setTitle(R.string.notice).setMessage("24小時之內只能發送五封驗證簡訊，達到5次時請待24小時後再試。\n\n您已連續使用三次，若沒有收到簡訊，請檢查您的手機是否已經設定阻擋簡訊廣告通知功能，例如：whoscall、手機設定電話黑名單、電信業者阻擋企業廣告簡訊等。")
													.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
														
														@Override
														public void onClick(DialogInterface dialog, int which) {
															sendSmsCode();
														}
													})
													.setNeutralButton(R.string.cancel, null)
													.show();
				}else {
					sendSmsCode();
				}


            }
        });

        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppSettings.getInstance().isRapidClick())
                    return;
                ViewUtils.hideKeyboard(AccountParentRegisterActivity.this, authcodeEdit);
                submitRegistration();
            }
        });

        // Returns the entered phone as the "account" result so the caller can log in with it.
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("account",phoneEdit.getText().toString());
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //class
        classBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppSettings.getInstance().isRapidClick())
                    return;
                target = "cls";
                showClassChoices();
            }
        });

        //parname
        parnameBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppSettings.getInstance().isRapidClick())
                    return;
                target = "name";
                showParentChoices();
            }
        });

        // The keyboard's Go action on the phone field acts like tapping send; returning false
        // leaves the default editor handling in place.
        phoneEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_GO) {
                    sendBtn.performClick();
                }
                return false;
            }
        });

        // Go on the code field submits the registration the same way as rightBtn.
        authcodeEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (i == EditorInfo.IME_ACTION_GO) {
                    rightBtn.performClick();
                }
                return false;
            }
        });
    }

    /**
     * Checks, in order, a class, a seat number for classes not starting with "0", and a non-empty,
     * well-formed phone, then requests an SMS code; each failed check shows a notice and sends
     * nothing.
     */
    private void sendSmsCode() {

        if (selectedClass == null) {
            new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage(R.string.account_register_input_class).setPositiveButton(R.string.confirm, null).show();
            return;
        }

        String classstr = selectedClass.optString("classid");

        if (!classstr.startsWith("0")) {
            if (seatnoEdit.getText().length() < 1) {
                new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage(R.string.account_register_input_seatno).setPositiveButton(R.string.confirm, null).show();
                return;
            }
        }
        if (phoneEdit.getText().length() < 1) {
            new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage(R.string.account_register_input_cellphone).setPositiveButton(R.string.confirm, null).show();
            return;
        }
        // The pattern accepts exactly ten digits starting with "09", such as 0912345678, and
        // rejects 912345678 or 09123456789.
        if (InputValidator.isInvalid("^09[0-9]{8}$", phoneEdit)) {
            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(R.string.account_register_input_correct_cellphone).setPositiveButton(R.string.confirm, null).show();
            return;
        }

        progressDialog = new LoadingDialog(this);
        progressDialog.setMessage(getString(R.string.account_register_sms_sending));
        progressDialog.setCancelable(false);
        progressDialog.show();


        JSONObject param = new JSONObject();

        try {

            String inputSeatno = seatnoEdit.getText().toString();
            // Pads a one-character seat number to two, so "7" is sent as "07"; longer input is
            // sent as typed.
            inputSeatno = inputSeatno.length() < 2 ? "0" + inputSeatno : inputSeatno;

            param.put("method", "");
            param.put("schno", schObj.opt("schno"));
            param.put("classno", classstr);
            // Sends either birthday or seatno, never both, depending on the classid prefix.
            if (classstr.startsWith("0")) {
                param.put("birthday", birthday);
            } else {
                param.put("seatno", inputSeatno);
            }
            param.put("phone", phoneEdit.getText().toString());
            param.put("deviceid", AppSettings.getInstance().getDeviceId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient2 client = new ApiClient2(this);
        client.insertAppRegister(AppSettings.getInstance().getTargetUrlBase(), param);
    }

    /**
     * Re-runs the send checks, then also needs a parent choice and a code; selectedParent only
     * exists after an insertAppRegister reply, so this step depends on the code having been
     * requested.
     */
    private void submitRegistration() {
        if (selectedClass == null) {
            new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage(R.string.account_register_input_class).setPositiveButton(R.string.confirm, null).show();
            return;
        }
        String classstr = selectedClass.optString("classid");

        if (!classstr.startsWith("0")) {
            if (seatnoEdit.getText().length() < 1) {
                new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage(R.string.account_register_input_seatno).setPositiveButton(R.string.confirm, null).show();
                return;
            }
        }
        if (phoneEdit.getText().length() < 1) {
            new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage(R.string.account_register_input_cellphone).setPositiveButton(R.string.confirm, null).show();
            return;
        }
        if (InputValidator.isInvalid("^09[0-9]{8}$", phoneEdit)) {
            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(R.string.account_register_input_correct_cellphone).setPositiveButton(R.string.confirm, null).show();
            return;
        }

        if (selectedParent == null) {
            new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage(R.string.account_register_input_parname).setPositiveButton(R.string.confirm, null).show();
            return;
        }

        if (authcodeEdit.getText().length() < 1) {
            new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage(R.string.account_register_input_verify_code).setPositiveButton(R.string.confirm, null).show();
            return;
        }

        progressDialog = new LoadingDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(false);
        progressDialog.show();

        JSONObject param = new JSONObject();

        try {

            String inputSeatno = seatnoEdit.getText().toString();
            inputSeatno = inputSeatno.length() < 2 ? "0" + inputSeatno : inputSeatno;

            param.put("method", "");
            param.put("schno", schObj.opt("schno"));
            param.put("classno", classstr);
            if (classstr.startsWith("0")) {
                param.put("birthday", birthday);
            } else {
                param.put("seatno", inputSeatno);
            }
            param.put("phone", phoneEdit.getText().toString());
            param.put("deviceid", AppSettings.getInstance().getDeviceId());
            // Adds the typed code and chosen parent name to the same fields sent with the code
            // request.
            param.put("authcode", authcodeEdit.getText().toString());
            param.put("parname", selectedParent.opt("name"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient2 client = new ApiClient2(this);
        client.updateAppRegister(AppSettings.getInstance().getTargetUrlBase(), param);
    }

    /**
     * When a child activity started with request code 100 returns OK, finishes with the phone as
     * "account", the same result as loginBtn.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 100) {
                Intent intent = new Intent();
                intent.putExtra("account",phoneEdit.getText().toString());
                setResult(RESULT_OK, intent);
                finish();
            }

        }
    }


    /**
     * Order matters: views must be bound before listeners and initial text, and schObj must be
     * loaded before initStep1Views and loadInitialData read it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_parent_register);
        AppSettings.getInstance().addActivity(this);
        loadSchObj();
        bindViews();
        bindListeners();
        initStep1Views();
        loadInitialData();
    }

    @Override
    protected void onDestroy() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        super.onDestroy();
    }
}
