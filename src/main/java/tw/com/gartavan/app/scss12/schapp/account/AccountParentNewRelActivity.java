/*
 * Runs a form where a signed-in parent links a new child: pick a city and school, pick a class,
 * enter a seat number or a birthday and a phone number, request an SMS code, then submit the code.
 * Startup fires the school-list, school-data and mobile requests together under one loading
 * dialog, and pendingLoads counts the replies still awaited. Every reply comes back through
 * onApiSuccess or onApiError, which switch on the request name to fill pickers, lock the phone
 * field or advance the step. The school-data reply triggers a class-list request, and
 * parseClassList then decides whether the form asks for a birthday or a seat number. After a
 * correct code, step becomes 3, and submitting again sends a getByCa request; handleAuthResult
 * saves the returned roles and closes the activity.
 */
package tw.com.gartavan.app.scss12.schapp.account;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Objects;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import callback.ApiCallback;

import api.ApiClient2;
import api.CityListApi;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import role.RoleChecker;

import app.core.AppLog;
import app.core.LoadingDialog;
import app.core.GlobalConfig;

import account.AccountManager;
import data.RoleRepository;

import model.UserProfile;

import base.BaseActivity2;

import util.DateUtil;

/**
 * Implements ApiCallback so that requests built with this activity as their callback report back
 * to onApiSuccess or onApiError, keyed by request name.
 */
public class AccountParentNewRelActivity extends BaseActivity2 implements ApiCallback {
    /**
     * Keeps only the text after the last dot of the class name, so the tag reads
     * "AccountParentNewRelActivity".
     */
    private final String logTag = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    /**
     * Holds the chosen birthday as a date so the picker reopens on the last pick; until a date is
     * picked it holds the current time.
     */
    private final Calendar calendar = Calendar.getInstance();
    /**
     * Form stage: 1 while entering details and the code, 3 once newParrel succeeds; submitStep and
     * updateStepView branch on it, and no other value is ever assigned.
     */
    private int step = 1;
    private JSONArray schoolList = new JSONArray();
    /**
     * Schools of the last picked city, in the same order as schoolNames, so one picker index
     * selects from both.
     */
    private ArrayList citySchools = new ArrayList();
    /**
     * The single empty entries here and in the next two arrays are placeholders until the school
     * list arrives; cityNames and cityIds are later filled from one map so that index i names and
     * identifies the same city.
     */
    private String[] schoolNames = new String[]{""};
    private String[] cityNames = new String[]{""};
    private String[] cityIds = new String[]{""};
    private HashMap cityList = new HashMap();
    private String schoolNo;
    /**
     * Birthday as yyyyMMdd once the date picker sets it; it is sent instead of a seat number for
     * classes whose id starts with "0".
     */
    private String birthday = DateUtil.getToday(8);
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
    private GlobalConfig userSession;
    /**
     * The class the requests use; its classid decides between birthday and seat number.
     */
    private JSONObject selectedClass = new JSONObject();
    private String schoolName;
    private String studentName;
    /**
     * Counts successful SMS requests; once it reaches 3, the send button shows a warning before
     * sending again.
     */
    private int smsSendCount = 0;
    private ArrayList classArray;
    private LoadingDialog progressDialog;
    private CountDownTimer countDownTimer;
    private UserProfile userProfile;
    private DatePickerDialog datePickerDialog;
    /**
     * Startup replies still awaited before the loading dialog closes: the mobile reply and the
     * parsed class list.
     */
    private int pendingLoads = 2;
    private ImageView statusImage;
    private LinearLayout leftBtn;
    private LinearLayout rightBtn;
    private TextView phoneUnableText;
    private ConstraintLayout step1Layout;
    private AlleTextView schoolNameText;
    private AlleTextView sendBtn;
    private AlleTextView authcodeText;
    private EditText authcodeEdit;
    private AlleTextView classText;
    private LinearLayout classBtn;
    private EditText seatnoEdit;
    private EditText phoneEdit;
    private ConstraintLayout step2Layout;
    private AlleTextView stdNameText;
    private LinearLayout loginBtn;
    private AlleTextView classTitleText;
    private AlleTextView dateText;
    private LinearLayout noLayout;
    /**
     * Kept in a field so the close button and the row click handler can dismiss it.
     */
    private AlertDialog classPickerDialog;

    /**
     * Uses <= rather than == so later calls, for example a class list reloaded after picking
     * another school, still just dismiss the dialog once the count has gone past zero.
     */
    private void finishPendingLoad() {
        pendingLoads--;
        if (pendingLoads <= 0) {
            progressDialog.dismiss();
        }
    }

    /**
     * Needs the views bound and userSession and userProfile set first, since it writes to views
     * and the requests read both; the starting school comes from the "schno" and "schname" intent
     * extras.
     */
    private void loadInitialData() {
        schoolNo = getIntent().getStringExtra("schno");
        schoolName = getIntent().getStringExtra("schname");
        schoolNameText.setText(schoolName);
        progressDialog = new LoadingDialog(this);
        progressDialog.setMessage(getString(R.string.account_register_sms_sending));
        progressDialog.setCancelable(false);
        progressDialog.show();
        // These three requests are sent without waiting on each other, so their replies can arrive
        // in any order.
        requestSchoolList();
        loadSchoolData();
        requestMobile();
        // The code label, code field and next button stay hidden until an SMS is sent
        // successfully.
        authcodeText.setVisibility(View.INVISIBLE);
        authcodeEdit.setVisibility(View.INVISIBLE);
        rightBtn.setVisibility(View.INVISIBLE);
    }

    private void setClickListeners() {
        dateText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                datePickerDialog = new DatePickerDialog(AccountParentNewRelActivity.this, new DatePickerDialog.OnDateSetListener() {
                    // Builds yyyyMMdd from the picked date; month is zero-based. Example: 2010,
                    // month 2, day 5 gives "2010" + "03" + "05" = "20100305".
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        String year1 = String.valueOf(year);
                        String day = String.valueOf(month + 1);
                        String month2 = String.valueOf(dayOfMonth);
                        // month below 9 means the one-based month is 1 to 9, which needs a leading
                        // zero.
                        if (month < 9) {
                            day = "0" + day;
                        }
                        if (dayOfMonth < 10) {
                            month2 = "0" + month2;
                        }
                        birthday = year1 + day + month2;
                        try {
                            // Parses the new string back so the calendar follows the pick; if
                            // parsing fails, the calendar keeps its old date.
                            calendar.setTime(Objects.requireNonNull(dateFormat.parse(birthday)));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        dateText.setText(DateUtil.formatDate(birthday, false, "7"));
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.show();
            }
        });
        sendBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Taps that isRapidClick flags are dropped here, and in the other guarded
                // listeners below.
                if (GlobalConfig.getInstance().isRapidClick()) {
                    return;
                }
                // From the fourth send on, a warning dialog appears first; confirm still sends,
                // while cancel sends nothing.
                if (smsSendCount >= 3) {
                    new android.app.AlertDialog.Builder(AccountParentNewRelActivity.this).setTitle(R.string.notice).setMessage("24小時之內只能發送五封驗證簡訊，達到5次時請待24小時後再試。\n\n您已連續使用三次，若沒有收到簡訊，請檢查您的手機是否已經設定阻擋簡訊廣告通知功能，例如：whoscall、手機設定電話黑名單、電信業者阻擋企業廣告簡訊等。").setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            requestSmsCode();
                        }
                    }).setNeutralButton(R.string.cancel, null).show();
                } else {
                    requestSmsCode();
                }
            }
        });
        rightBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (GlobalConfig.getInstance().isRapidClick()) {
                    return;
                }
                submitStep();
            }
        });
        leftBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showLeaveDialog();
            }
        });
        schoolNameText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (GlobalConfig.getInstance().isRapidClick()) {
                    return;
                }
                showCityPicker();
            }
        });
        // Action id 2 is IME_ACTION_GO: it sends only when the button is enabled, which it is not
        // during the countdown, and returning false keeps the default key handling.
        phoneEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == 2) {
                    if (sendBtn.isEnabled()) {
                        sendBtn.performClick();
                    }
                    hideKeyboard(phoneEdit);
                    return false;
                }
                return false;
            }
        });
        authcodeEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Action id 6 is IME_ACTION_DONE, which submits exactly as the next button does.
                if (actionId == 6) {
                    rightBtn.performClick();
                    hideKeyboard(authcodeEdit);
                }

                return false;
            }
        });
        // loginBtn and rightBtn both call submitStep, so the current step decides which request is
        // sent.
        loginBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (GlobalConfig.getInstance().isRapidClick()) {
                    return;
                }
                submitStep();
            }
        });
        classBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (GlobalConfig.getInstance().isRapidClick()) {
                    return;
                }
                showClassPicker();
            }
        });
    }

    private void bindViews() {
        statusImage = findViewById(R.id.statusPic);
        leftBtn = findViewById(R.id.leftBtn);
        rightBtn = findViewById(R.id.rightBtn);
        step1Layout = findViewById(R.id.step1Layout);
        schoolNameText = findViewById(R.id.schnameText);
        sendBtn = findViewById(R.id.sendBtn);
        authcodeEdit = findViewById(R.id.authcodeEdit);
        classText = findViewById(R.id.classText);
        classBtn = findViewById(R.id.classBtn);
        seatnoEdit = findViewById(R.id.seatnoEdit);
        phoneEdit = findViewById(R.id.phoneEdit);
        authcodeText = findViewById(R.id.authcodeText);
        step2Layout = findViewById(R.id.step2Layout);
        stdNameText = findViewById(R.id.stdnameText3);
        loginBtn = findViewById(R.id.loginBtn);
        classTitleText = findViewById(R.id.classTitleText);
        dateText = findViewById(R.id.dateText);
        noLayout = findViewById(R.id.noLayout);
        phoneUnableText = findViewById(R.id.phoneEdit_unable);
    }

    /**
     * At step 1 this submits the SMS code, and at step 3 it asks for registration; any other step
     * value does nothing.
     */
    private void submitStep() {
        if (step == 1) {
            submitNewParrel();
        } else if (step == 3) {
            requestCaRegistration();
        }

    }

    /**
     * Pattern.matches needs the whole text to match, not just a part of it.
     */
    private boolean doesNotMatch(String templatePattern, EditText editText) {
        return !Pattern.matches(templatePattern, editText.getText().toString());
    }

    /**
     * Copies "classname" into "name" on each object in place, because the adapter and the class
     * label read "name". The first class becomes the default choice, so the caller must pass a
     * non-empty array.
     */
    private void parseClassList(JSONArray response) throws JSONException {
        classArray = new ArrayList();

        for (int i = 0; i < response.length(); ++i) {
            JSONObject model = response.getJSONObject(i);
            model.put("name", model.opt("classname"));
            classArray.add(model);
        }
        selectedClass = (JSONObject) classArray.get(0);
        classText.setText(selectedClass.optString("name"));
        // Class ids beginning with "0" ask for a birthday and hide the seat-number row; others do
        // the reverse. The row click handler repeats this rule.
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
        finishPendingLoad();
    }

    /**
     * Dismisses the spinner first, so an empty result still hides it; in that case the activity
     * stays open.
     */
    private void handleAuthResult(JSONArray extra) throws JSONException {
        progressDialog.dismiss();
        if (extra.length() < 1) {
            return;
        }
        // Filters the first entry's roles, stores them under the current user's id and id number,
        // then closes the activity.
        JSONArray parentRoles = RoleChecker.filterRoles(this, extra.getJSONObject(0).getJSONArray("roles"));
        RoleRepository.getInstance(this).saveRoles(parentRoles, userProfile.getUserId(), userProfile.getIdNo());
        finish();
    }

    /**
     * Two schools with the same city_id give one map entry, and the city name from the later
     * school wins. schoolNames is only sized here; it is filled when a city is picked.
     */
    private void parseSchoolList(JSONArray response) throws JSONException {
        schoolList = response;
        cityList = new HashMap();
        citySchools = new ArrayList();
        schoolNames = new String[schoolList.length()];
        for (int i = 0; i < schoolList.length(); ++i) {
            JSONObject temp = (JSONObject) schoolList.get(i);
            cityList.put(temp.getString("city_id"), temp.getString("city"));
        }
        // values() and keySet() of an unchanged HashMap iterate in the same order, so cityNames[i]
        // belongs to cityIds[i].
        cityNames = ((String[]) cityList.values().toArray(new String[0]));
        cityIds = ((String[]) cityList.keySet().toArray(new String[0]));
    }

    /**
     * Step 1 runs after each successful SMS: a 60-second countdown ticking every second. Example:
     * at 42,300 ms left the button reads the send-again text, then "42", then the seconds suffix.
     * The button stays disabled until onFinish enables it again.
     */
    private void updateStepView() {
        if (step == 1) {
            countDownTimer = new CountDownTimer(60000L, 1000L) {
                @SuppressLint("StringFormatInvalid")
                public void onTick(long millisUntilFinished) {
                    String oriText = getString(R.string.account_register_send_again);
                    String newText = oriText + millisUntilFinished / 1000L + "秒)";
                    sendBtn.setText(newText);
                }

                public void onFinish() {
                    sendBtn.setText(R.string.account_register_send_sms_verify_code);
                    sendBtn.setEnabled(true);
                }
            }.start();
            sendBtn.setEnabled(false);
            rightBtn.setVisibility(View.VISIBLE);
            authcodeText.setVisibility(View.VISIBLE);
            authcodeEdit.setVisibility(View.VISIBLE);
            authcodeEdit.requestFocus();
        } else if (step == 3) {
            step1Layout.setVisibility(View.GONE);
            step2Layout.setVisibility(View.VISIBLE);
            statusImage.setImageResource(R.drawable.icon_step2);
            leftBtn.setVisibility(View.INVISIBLE);
            rightBtn.setVisibility(View.INVISIBLE);
            stdNameText.setText(studentName);
        }

    }

    /**
     * Works while only the placeholder is present, since its length is 1: picking the empty city
     * finds no schools, and showSchoolPicker then returns.
     */
    private void showCityPicker() {
        if (cityNames.length < 1) {
            return;
        }
        (new android.app.AlertDialog.Builder(this)).setCancelable(false).setTitle(R.string.account_register_select_city).setItems(cityNames, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    String cityId = cityIds[which];
                    AppLog.log(logTag, "city_id = " + cityId);
                    citySchools = new ArrayList();

                    // Collects schools of the picked city, then builds their names in the same
                    // order so the school picker's index lines up with citySchools.
                    for (int i = 0; i < schoolList.length(); ++i) {
                        JSONObject schObj = schoolList.getJSONObject(i);
                        if (schObj.optString("city_id").equals(cityId)) {
                            citySchools.add(schObj);
                        }
                    }
                    schoolNames = new String[citySchools.size()];
                    for (int i = 0; i < citySchools.size(); ++i) {
                        JSONObject temp = (JSONObject) citySchools.get(i);
                        schoolNames[i] = temp.optString("sname");
                    }
                    showSchoolPicker();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }

        }).setNegativeButton("取消", null).show();
    }

    @SuppressLint("InflateParams")
    private void showClassPicker() {
        // With no class list yet, or an empty one, a notice is shown instead of an empty picker.
        if (classArray == null || classArray.size() < 1) {
            new android.app.AlertDialog.Builder(this).setTitle(R.string.notice).setMessage("班級資料異常").setPositiveButton(R.string.confirm, null).show();
            return;
        }
        View customLayout = LayoutInflater.from(this).inflate(R.layout.dialog_sms_par_reg, null);
        AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setView(customLayout);

        // Initialize views
        AlleTextView titleText = customLayout.findViewById(R.id.titleText);
        RecyclerView recyclerView = customLayout.findViewById(R.id.recyclerView);
        ImageView closeBtn = customLayout.findViewById(R.id.closeBtn);

        // Set up RecyclerView with adapter
        titleText.setText("選擇班級");
        ClassListAdapter adapter = new ClassListAdapter(this, classArray);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // Create and show dialog
        classPickerDialog = builder.create();
        Window window = classPickerDialog.getWindow();
        // A transparent window background lets the inflated layout's own shape show instead of the
        // default dialog frame.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                classPickerDialog.dismiss();
            }
        });

        classPickerDialog.show();
    }

    /**
     * Rows are bound to the same objects as classArray, so the "selected" flags set by taps remain
     * when the picker is opened again.
     */
    public class ClassListAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        private final ArrayList classes;
        private final Context context;

        public ClassListAdapter(Context context, ArrayList classes) {
            this.inflater = LayoutInflater.from(context);
            this.context = context;
            this.classes = classes;
        }

        @Override
        public int getItemCount() {
            return classes.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ClassViewHolder classHolder = (ClassViewHolder) holder;
            JSONObject choosePhoto = (JSONObject) classes.get(position);
            // optBoolean returns false when the key is missing, so rows start unselected until
            // tapped.
            boolean is_selected = choosePhoto.optBoolean("selected");
            classHolder.layout.setSelected(is_selected);
            String classname = choosePhoto.optString("name");
            classHolder.nameText.setText(classname);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {
            LayoutInflater layoutInflater = inflater;
            View view = layoutInflater.inflate(R.layout.dialog_sms_par_reg_item, parent, false);
            return new ClassViewHolder(view);
        }

        class ClassViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layout;
            AlleTextView nameText;

            ClassViewHolder(@NonNull View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                nameText = itemView.findViewById(R.id.nameText);

                layout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // getAdapterPosition is -1 (NO_POSITION) when the row is no longer bound;
                        // such taps are ignored.
                        if (getAdapterPosition() < 0) {
                            return;
                        }
                        try {
                            int i = 0;

                            // Clear every selection, then mark the tapped class as selected
                            while (true) {
                                if (i >= classes.size()) {
                                    JSONObject class_ = (JSONObject) classes.get(getAdapterPosition());
                                    class_.put("selected", true);
                                    ClassListAdapter.this.notifyDataSetChanged();

                                    // Writes the activity's fields and views directly, so a pick
                                    // here replaces the default chosen in parseClassList.
                                    selectedClass = class_;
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
                                    classPickerDialog.dismiss();
                                    break;
                                }
                                ((JSONObject) classes.get(i)).put("selected", false);
                                ++i;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    /**
     * Picking a school stores its schno and name and reloads its data, which ends in a fresh class
     * list that resets the chosen class.
     */
    private void showSchoolPicker() {
        if (citySchools.size() < 1) {
            return;
        }
        (new android.app.AlertDialog.Builder(this)).setCancelable(false).setTitle(R.string.account_register_select_school).setItems(schoolNames, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    JSONObject temp = (JSONObject) citySchools.get(which);
                    schoolNo = temp.optString("schno");
                    schoolName = temp.optString("sname");
                    schoolNameText.setText(schoolName);
                    loadSchoolData();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }

        }).setNegativeButton("取消", null).show();
    }

    /**
     * Cannot be cancelled; the only way out is the confirm button.
     */
    private void showMessageDialog(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setCancelable(false).setPositiveButton(R.string.confirm, null).show();
    }

    /**
     * Adds the current schno to the received object, overwriting any value it held, before asking
     * for the class list.
     */
    private void sendBassemRequest(JSONObject bassem) {
        try {
            bassem.put("schno", schoolNo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        (new ApiClient2(this)).requestClassList(userSession.getTargetUrlBase(), bassem);
    }

    /**
     * Sends the school number together with today's date from DateUtil.getToday(8).
     */
    private void loadSchoolData() {
        JSONObject bassem = new JSONObject();
        try {
            bassem.put("schno", schoolNo);
            bassem.put("date", DateUtil.getToday(8));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        (new ApiClient2(this)).requestBassem(userSession.getTargetUrlBase(), bassem);
    }

    /**
     * Asks for the mobile number tied to the login; a non-blank reply locks the phone field.
     */
    private void requestMobile() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("method", "getMobile");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        (new ApiClient2(this)).callApi("getMobile", userSession.getTargetUrlBase(), obj, userSession.getAccessToken());
    }

    /**
     * Replaces progressDialog with a new one; handleAuthResult or onApiError dismisses it.
     */
    private void requestCaRegistration() {
        progressDialog = new LoadingDialog(this);
        progressDialog.setMessage(getString(R.string.account_register_sms_sending));
        progressDialog.setCancelable(false);
        progressDialog.show();

        JSONObject temp = new JSONObject();
        try {
            temp.put("method", "getByCa");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        (new ApiClient2(this)).requestProgauth(userSession.getTargetUrlBase(), temp, userSession.getAccessToken());
    }

    /**
     * Unlike the other requests, this uses the fixed base URL and sends the profile's server IP.
     */
    private void requestSchoolList() {
        JSONObject temp = new JSONObject();
        try {
            temp.put("app_type", "1");
            temp.put("server_ip", userProfile.getServerIp());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        (new ApiClient2(this)).requestSchoolList(userSession.getFixedTargetUrlBase(), temp);
    }

    /**
     * Checks in this order: phone empty, phone format, then seat number when the class needs one;
     * the first failure shows a dialog and nothing is sent. The pattern accepts ten digits
     * starting with "09", such as "0912345678".
     */
    private void requestSmsCode() {
        if (phoneEdit.getText().length() < 1) {
            (new android.app.AlertDialog.Builder(this)).setTitle(R.string.notice).setMessage(R.string.account_register_input_cellphone).setPositiveButton(R.string.confirm, null).show();
            return;
        }

        if (doesNotMatch("^09[0-9]{8}$", phoneEdit)) {
            (new android.app.AlertDialog.Builder(this)).setTitle(R.string.error).setMessage(R.string.account_register_input_correct_cellphone).setPositiveButton(R.string.confirm, null).show();
        } else {
            String classno = selectedClass.optString("classid");
            if (!classno.startsWith("0") && seatnoEdit.getText().length() < 1) {
                (new android.app.AlertDialog.Builder(this)).setTitle(R.string.notice).setMessage(R.string.account_register_input_seatno).setPositiveButton(R.string.confirm, null).show();
            } else {
                progressDialog = new LoadingDialog(this);
                progressDialog.setMessage(getString(R.string.account_register_sms_sending));
                progressDialog.setCancelable(false);
                progressDialog.show();
                JSONObject temp = new JSONObject();

                try {
                    String seatno = seatnoEdit.getText().toString();
                    // Pads to two digits: "7" becomes "07", while "12" and "123" stay unchanged.
                    if (seatno.length() < 2) {
                        seatno = "0" + seatno;
                    }

                    temp.put("method", "getNewParRelSMS");
                    temp.put("schno", schoolNo);
                    temp.put("classno", classno);
                    // Sends either birthday or seat number, never both, depending on the class id
                    // prefix.
                    if (classno.startsWith("0")) {
                        temp.put("birthday", birthday);
                    } else {
                        temp.put("seatno", seatno);
                    }

                    temp.put("phone", phoneEdit.getText().toString());
                    temp.put("deviceid", userSession.getDeviceId());
                    temp.put("idno", userProfile.getIdNo());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                (new CityListApi(this)).callApi("getParRegSMS", userSession.getTargetUrlBase(), temp, userSession.getAccessToken());
            }
        }
    }

    /**
     * Runs the same checks as requestSmsCode plus a non-empty code, and builds the same payload
     * plus "authcode" under the method "newParrel". The birthday is not checked here.
     */
    private void submitNewParrel() {
        if (phoneEdit.getText().length() < 1) {
            (new android.app.AlertDialog.Builder(this)).setTitle(R.string.notice).setMessage(R.string.account_register_input_cellphone).setPositiveButton(R.string.confirm, null).show();
        } else {
            if (doesNotMatch("^09[0-9]{8}$", phoneEdit)) {
                (new android.app.AlertDialog.Builder(this)).setTitle(R.string.error).setMessage(R.string.account_register_input_correct_cellphone).setPositiveButton(R.string.confirm, null).show();
                return;
            }

            if (authcodeEdit.getText().length() < 1) {
                (new android.app.AlertDialog.Builder(this)).setTitle(R.string.notice).setMessage(R.string.account_register_input_verify_code).setPositiveButton(R.string.confirm, null).show();
                return;
            }

            String classno = selectedClass.optString("classid");
            if (!classno.startsWith("0") && seatnoEdit.getText().length() < 1) {
                (new android.app.AlertDialog.Builder(this)).setTitle(R.string.notice).setMessage(R.string.account_register_input_seatno).setPositiveButton(R.string.confirm, null).show();
                return;
            }

            progressDialog = new LoadingDialog(this);
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.setCancelable(false);
            progressDialog.show();
            JSONObject temp = new JSONObject();

            try {
                String seatno = seatnoEdit.getText().toString();
                if (seatno.length() < 2) {
                    seatno = "0" + seatno;
                }

                temp.put("method", "newParrel");
                temp.put("schno", schoolNo);
                temp.put("classno", classno);
                if (classno.startsWith("0")) {
                    temp.put("birthday", birthday);
                } else {
                    temp.put("seatno", seatno);
                }

                temp.put("phone", phoneEdit.getText().toString());
                temp.put("deviceid", userSession.getDeviceId());
                temp.put("idno", userProfile.getIdNo());
                temp.put("authcode", authcodeEdit.getText().toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            (new CityListApi(this)).callApi("newParrel", userSession.getTargetUrlBase(), temp, userSession.getAccessToken());
        }

    }

    /**
     * Dispatches on requestName; names not listed fall through and do nothing.
     */
    @Override
    public void onApiSuccess(JSONArray response, String requestName, JSONObject extra) throws JSONException {
        AppLog.log(logTag, "ApiName = " + requestName + " para = " + response);
        AlertDialog.Builder builder=null;
        switch (requestName) {
            case "getSchoolList":
                parseSchoolList(response);
                break;
            case "getMobile":
                AppLog.log(logTag, requestName + " extra =" + extra);
                // A non-blank mobile locks the phone: the edit field is hidden but still filled,
                // so validation and payloads use that number, and tapping the shown number
                // explains the lock.
                if (response.length() > 0) {
                    JSONObject unableChangeMobileData = response.optJSONObject(0);
                    String unableChangeMobile = unableChangeMobileData.optString("mobile");
                    if (!StringUtil.isBlank(unableChangeMobile)) {
                        phoneUnableText.setText(unableChangeMobile);
                        phoneEdit.setText(unableChangeMobile);
                        phoneEdit.setVisibility(View.GONE);
                        phoneUnableText.setVisibility(View.VISIBLE);
                        String unableChangeMobileHint;
                        if (extra.has("unable_change_mobile_hint")) {
                            unableChangeMobileHint = extra.optString("unable_change_mobile_hint");
                        } else {
                            // The hint from the reply's extra is used when present; otherwise this
                            // default message is filled in with the locked number in place of %s.
                            unableChangeMobileHint = String.format("您目前登入的是%s，限以此門號新增子女，若要以別的門號新增子女，請重新註冊/登入", unableChangeMobile);
                        }
                        phoneUnableText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showMessageDialog(getString(R.string.notice), unableChangeMobileHint);
                            }
                        });
                    }
                }
                // Counts as one startup load whether or not a mobile number came back.
                finishPendingLoad();
                break;
            case "getBassem3":
                // Prefers extra.real_bassem, then the last element of the response; with neither,
                // a notice is shown and the spinner closed, and no class request is made.
                JSONObject bassem = null;
                if (extra.has("real_bassem")) {
                    bassem = extra.getJSONObject("real_bassem");
                } else if (response.length() > 0) {
                    bassem = response.getJSONObject(response.length() - 1);
                }
                if (bassem == null) {
                    builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.notice)
                            .setMessage(R.string.account_register_cant_get_bassem)
                            .setPositiveButton(R.string.confirm, null)
                            .show();
                    progressDialog.dismiss();
                    return;
                }

                sendBassemRequest(bassem);
                break;
            case "getParRegSMS":
                // Counts only successful sends, which feeds the warning at three; the student name
                // is empty when the reply lacks "stdname".
                ++smsSendCount;
                studentName = extra.has("stdname") ? extra.getString("stdname") : "";
                updateStepView();
                progressDialog.dismiss();
                break;
            case "newParrel":
                // A "value" below 1 in the first element means the code was rejected; the step
                // stays 1, so the user can retry.
                if (response.getJSONObject(0).getInt("value") < 1) {
                    new  android.app.AlertDialog.Builder(this).setTitle(R.string.notice).setMessage("驗證碼錯誤").setPositiveButton(R.string.confirm, null).show();
                    progressDialog.dismiss();
                    return;
                }
                progressDialog.dismiss();
                // step must be 3 before updateStepView so that the second layout is shown.
                step = 3;
                updateStepView();
                break;
            case "getProgauth_web":
                handleAuthResult(response);
                break;
            case "bascls":
                // An empty class list closes the spinner with a notice and leaves classArray as it
                // was.
                if (response.length() < 1) {
                    new android.app.AlertDialog.Builder(this).setTitle(R.string.notice).setMessage(R.string.account_register_cant_get_class).setPositiveButton(R.string.confirm, null).show();
                    progressDialog.dismiss();
                    return;
                }
                parseClassList(response);
                break;
        }

    }

    /**
     * Used by both the back key and the left button; leave finishes without saving, and cancel
     * keeps the form.
     */
    public void showLeaveDialog() {
        new android.app.AlertDialog.Builder(this).setTitle("提示").setMessage(R.string.account_newrel_not_finished_want_leave).setPositiveButton(R.string.leave, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }).setNeutralButton("取消", null).show();
    }

    /**
     * A null view is ignored; otherwise the keyboard attached to the view's window is hidden.
     */
    public void hideKeyboard(View view) {
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

    }

    /**
     * Always dismisses the spinner first. The two named cases show the class-data notice; any
     * other error shows the server message after its first colon, for example "E12:Wrong code"
     * becomes "Wrong code". With no colon, indexOf gives -1 and the whole message shows.
     */
    @Override
    public void onApiError(JSONObject response, String requestName) {
        AppLog.log(logTag, "ApiName = " + requestName + " para = " + response);

        try {
            progressDialog.dismiss();
            switch (requestName) {
                case "getBascls": {
                    (new android.app.AlertDialog.Builder(this)).setTitle(R.string.notice).setMessage(R.string.account_register_cant_get_class).setPositiveButton(R.string.confirm, null).show();
                    return;
                }
                case "getBassem3":
                    (new android.app.AlertDialog.Builder(this)).setTitle(R.string.notice).setMessage(R.string.account_register_cant_get_class).setPositiveButton(R.string.confirm, null).show();
                    return;
                default: {
                    String message;
                    if (response.has("message")) {
                        message = response.getString("message");
                    } else {
                        message = getString(R.string.unkoown_error);
                    }

                    String errorMsg = message.substring(message.indexOf(":") + 1);
                    (new android.app.AlertDialog.Builder(this)).setTitle(R.string.notice).setMessage(errorMsg).setPositiveButton(R.string.confirm, null).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Routes back presses through the leave confirmation instead of closing at once.
        showLeaveDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_parent_new_rel);

        // Session and profile are set before bindViews and loadInitialData, because the startup
        // requests read both.
        userSession = GlobalConfig.getInstance();
        userProfile = AccountManager.getInstance(this).getCurrentProfile();
        bindViews();
        loadInitialData();
        setClickListeners();
    }

    @Override
    protected void onDestroy() {
        // Stops the running countdown so no tick or finish touches the send button after the
        // activity is destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        super.onDestroy();
    }
}
