package tw.com.gartavan.app.scss12.schapp.models.survey;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import org.json.JSONException;
import org.json.JSONObject;
import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import account.AccountManager;
import callback.ApiCallback;
import base.BaseActivity;
import app.core.ActivityHost;
import app.core.AppLog;
import app.core.GlobalConfig;
import app.core.TabSelectListener;
import app.util.ViewUtils;

public class SurveyEditActivity extends BaseActivity implements ApiCallback, ActivityHost, TabSelectListener {
    private AlleTextView startDateText;
    private AlleTextView endDateText;
    private CheckBox allowCopyCheckBox;
    private CardView optionCard;
    private CardView photoCard;
    private CardView cardView;
    private SwitchCompat regSwitch;
    private SwitchCompat anonymousSwitch;
    private ItemAdapter itemAdapter;
    private AlleTextView picBtn;
    private DatePickerDialog endDatePicker;
    private CardView backCard;
    private CardView introCard;
    private CardView questionCancelBtn;
    private boolean changed;
    private CardView questionNextBtn;
    /**
     * This holds the text after the last dot of the class name. A name with no dot gives index 0,
     * so the full name is used.
     */
    private final String className = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);
    private List itemList = new ArrayList<>();
    private final List dataList = new ArrayList<>();
    private String endDate = "";
    private String startTime = "";
    private final Calendar calendar = Calendar.getInstance();
    /**
     * Dates are stored as "yyyyMMdd" and times as "HHmm", and the two are concatenated before
     * parsing, so this pattern must stay twelve digits in the same order. Changing either piece's
     * padding breaks the parse in onTimeSet.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmm");
    private boolean editing = false;
    private String fillType = "1";
    private boolean modified = false;
    private String answerState = "0";
    private String surveyId = "";
    private boolean submitted = false;
    private final ArrayList optionList = new ArrayList<>();
    private final HashMap areaMap = new HashMap<>();
    private final HashMap cityMap = new HashMap<>();
    private final HashMap schoolTypeMap = new HashMap<>();
    private final HashMap schoolMap = new HashMap<>();
    private final HashMap gradeMap = new HashMap<>();
    private final HashMap classMap = new HashMap<>();
    /**
     * The launcher is registered in a field initializer so the registration happens before the
     * activity starts, which the Activity Result API requires.
     */
    ActivityResultLauncher pickContentLauncher = registerForActivityResult(new g.f_2(), uri -> onImagePicked(this, (Uri) uri));

    static ArrayList getOptionList(SurveyEditActivity ctx) {
        return ctx.optionList;
    }

    // Registers the click, touch and check listeners of the edit screen.
    private void bindListeners() {
        picBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Repeated taps inside the rapid-click window are dropped, so only one photo
                // source dialog opens.
                if (GlobalConfig.getInstance().isRapidClick()) {
                    return;
                }
                setTargetType(SurveyEditActivity.this, "survey");
                callShowPhotoSourceDialog(SurveyEditActivity.this);
            }
        });
        
        backCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitSurvey();
            }
        });
        
        introCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty survey name stops the move to section 1. Whitespace-only text passes
                // this check.
                if (getInputEdit(SurveyEditActivity.this).getText().toString().equals("")) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(SurveyEditActivity.this);
                    dialog.setTitle(R.string.notice).setMessage("請輸入問卷名稱").setPositiveButton(R.string.confirm, null).show();
                } else {
                    ViewUtils.hideKeyboard(SurveyEditActivity.this, v);
                    // The section is switched before the tab fragment is told to reselect, so the
                    // tab strip follows the section now shown.
                    showSection(1);
                    getTabFragment(SurveyEditActivity.this).selectTab(getSelectedIndex(SurveyEditActivity.this));
                }
            }
        });
        
        questionCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSection(0);
                getTabFragment(SurveyEditActivity.this).selectTab(getSelectedIndex(SurveyEditActivity.this));
            }
        });
        
        questionNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSection(2);
                getTabFragment(SurveyEditActivity.this).selectTab(getSelectedIndex(SurveyEditActivity.this));
            }
        });
        
        startDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (GlobalConfig.getInstance().isRapidClick()) {
                    return;
                }
                
                // A new date dialog is built on every tap, seeded from the current start calendar,
                // so it opens on the last accepted value.
                setStartDatePicker(SurveyEditActivity.this, new DatePickerDialog(
                    SurveyEditActivity.this,
                    new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                            String yearStr = String.valueOf(year);
                            String monthStr = String.valueOf(month + 1);
                            String dayStr = String.valueOf(day);
                            
                            // DatePicker months are zero-based, so month + 1 is the calendar
                            // month, and month < 9 is the test for a single digit. For example,
                            // month 8 gives "09" and month 9 gives "10".
                            if (month < 9) {
                                monthStr = "0" + monthStr;
                            }
                            if (day < 10) {
                                dayStr = "0" + dayStr;
                            }
                            
                            setStartDate(SurveyEditActivity.this, yearStr + monthStr + dayStr);
                            setStartTimePicker(SurveyEditActivity.this, TimePickerDialog.newInstance(
                                (dialog, hour, minute, second) -> onTimeSet(dialog, hour, minute, second),
                                getStartCalendar(SurveyEditActivity.this).get(Calendar.HOUR_OF_DAY),
                                getStartCalendar(SurveyEditActivity.this).get(Calendar.MINUTE),
                                true));
                            // The arguments are the hour, minute and second step sizes of the
                            // wheel. onTimeSet ignores the second value.
                            getStartTimePicker(SurveyEditActivity.this).setTimeInterval(1, 1, 10);
                            getStartTimePicker(SurveyEditActivity.this).setOnCancelListener(dialog -> onTimeCancel(dialog));
                            getStartTimePicker(SurveyEditActivity.this).show(getSupportFragmentManager(), "sTimePickerDialog");
                        }

                        private void onTimeSet(TimePickerDialog dialog, int hour, int minute, int second) {
                            String hourStr = String.valueOf(hour);
                            String minuteStr = String.valueOf(minute);
                            // The picker is in 24-hour mode (the true above), so hour is 0 to 23
                            // and is padded to two digits. For example, 9 gives "09".
                            if (hour < 10) {
                                hourStr = "0" + hourStr;
                            }
                            if (minute < 10) {
                                minuteStr = "0" + minuteStr;
                            }
                            setStartTime(SurveyEditActivity.this, hourStr + minuteStr);
                            try {
                                // The date part was already stored before the time dialog opened.
                                // If parsing fails, the exception is only printed, the calendar
                                // keeps its old value and the view is not rebuilt. requireNonNull
                                // turns a null parse result into an exception instead of a silent
                                // null time.
                                getStartCalendar(SurveyEditActivity.this).setTime(Objects.requireNonNull(
                                    getDateFormat(SurveyEditActivity.this).parse(getStartDate(SurveyEditActivity.this) + getStartTime(SurveyEditActivity.this))));
                                callSetupView(SurveyEditActivity.this);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }

                        private void onTimeCancel(DialogInterface dialog) {
                            AppLog.log("TimePicker", "Dialog was cancelled");
                            // Cancelling only drops the time picker. The start date chosen a
                            // moment earlier has already been saved through setStartDate and is
                            // not rolled back, while startTime keeps its previous value.
                            setStartTimePicker(SurveyEditActivity.this, null);
                        }
                    },
                    getStartCalendar(SurveyEditActivity.this).get(Calendar.YEAR),
                    getStartCalendar(SurveyEditActivity.this).get(Calendar.MONTH),
                    getStartCalendar(SurveyEditActivity.this).get(Calendar.DAY_OF_MONTH)));
                
                getStartDatePicker(SurveyEditActivity.this).show();
            }
        });
        
        endDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (GlobalConfig.getInstance().isRapidClick()) {
                    return;
                }
                
                setDatePickerDialog(SurveyEditActivity.this, new DatePickerDialog(
                    SurveyEditActivity.this,
                    new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                            String yearStr = String.valueOf(year);
                            String monthStr = String.valueOf(month + 1);
                            String dayStr = String.valueOf(day);
                            
                            if (month < 9) {
                                monthStr = "0" + monthStr;
                            }
                            if (day < 10) {
                                dayStr = "0" + dayStr;
                            }
                            
                            setEndDate(SurveyEditActivity.this, yearStr + monthStr + dayStr);
                            setEndTimePicker(SurveyEditActivity.this, TimePickerDialog.newInstance(
                                (dialog, hour, minute, second) -> onTimeSet(dialog, hour, minute, second),
                                getEndCalendar(SurveyEditActivity.this).get(Calendar.HOUR_OF_DAY),
                                getEndCalendar(SurveyEditActivity.this).get(Calendar.MINUTE),
                                true));
                            getEndTimePicker(SurveyEditActivity.this).setTimeInterval(1, 1, 10);
                            getEndTimePicker(SurveyEditActivity.this).setOnCancelListener(dialog -> onTimeCancel(dialog));
                            getEndTimePicker(SurveyEditActivity.this).show(getSupportFragmentManager(), "eTimePickerDialog");
                        }

                        private void onTimeSet(TimePickerDialog dialog, int hour, int minute, int second) {
                            String hourStr = String.valueOf(hour);
                            String minuteStr = String.valueOf(minute);
                            if (hour < 10) {
                                hourStr = "0" + hourStr;
                            }
                            if (minute < 10) {
                                minuteStr = "0" + minuteStr;
                            }
                            setEndTime(SurveyEditActivity.this, hourStr + minuteStr);
                            try {
                                getEndCalendar(SurveyEditActivity.this).setTime(Objects.requireNonNull(
                                    getDateFormat(SurveyEditActivity.this).parse(getEndDate(SurveyEditActivity.this) + getEndTime(SurveyEditActivity.this))));
                                callSetupView(SurveyEditActivity.this);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }

                        private void onTimeCancel(DialogInterface dialog) {
                            AppLog.log("TimePicker", "Dialog was cancelled");
                            setEndTimePicker(SurveyEditActivity.this, null);
                        }
                    },
                    getEndCalendar(SurveyEditActivity.this).get(Calendar.YEAR),
                    getEndCalendar(SurveyEditActivity.this).get(Calendar.MONTH),
                    getEndCalendar(SurveyEditActivity.this).get(Calendar.DAY_OF_MONTH)));
                
                getEndDatePicker(SurveyEditActivity.this).show();
            }
        });
        
        optionCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any role other than "0" blocks editing the recipients. A JSON error while
                // loading is only printed, and no message is shown.
                if (!getSelectedRole(SurveyEditActivity.this).equals("0")) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(SurveyEditActivity.this);
                    dialog.setTitle(R.string.notice).setMessage("問卷清單已產生，不可編輯發送對象").setPositiveButton(R.string.confirm, null).show();
                } else {
                    try {
                        callLoadDraft(SurveyEditActivity.this);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        
        photoCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(SurveyEditActivity.this);
                dialog.setTitle(R.string.notice).setMessage("是否暫存問卷?").setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // This card submits with type "0", while the publish card sets "1" or "5".
                        // The type is always set immediately before callSubmit.
                        setSurveyType(SurveyEditActivity.this, "0");
                        callSubmit(SurveyEditActivity.this);
                    }
                }).setNeutralButton(R.string.cancel, null).show();
            }
        });
        
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (GlobalConfig.getInstance().isRapidClick()) {
                    return;
                }
                
                AlertDialog.Builder dialog = new AlertDialog.Builder(SurveyEditActivity.this);
                dialog.setTitle(R.string.notice).setMessage("是否發布問卷?").setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The survey type becomes "1" when queryType is "4" or the account has
                        // publish permission, and "5" otherwise. The type must be set before
                        // callSubmit, which runs next.
                        if (!getQueryType(SurveyEditActivity.this).equals("4") && !AccountManager.getInstance(SurveyEditActivity.this).hasPublishPermission()) {
                            setSurveyType(SurveyEditActivity.this, "5");
                        } else {
                            setSurveyType(SurveyEditActivity.this, "1");
                        }
                        callSubmit(SurveyEditActivity.this);
                    }
                }).setNeutralButton(R.string.cancel, null).show();
            }
        });
        
        regSwitch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Action 0 is MotionEvent.ACTION_DOWN, so the notice appears once per touch, not
                // for each move or up event. Both branches return false, which passes the touch on
                // to the switch's own handling.
                if (event.getAction() == 0 && !getSelectedRole(SurveyEditActivity.this).equals("0")) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(SurveyEditActivity.this);
                    dialog.setTitle(R.string.notice).setMessage("問卷已有人填寫，不可調整記名設定").setPositiveButton(R.string.confirm, null).show();
                    return false;
                }
                // Any touch marks the screen as changed. The checked listener below resets the
                // flag to false when isLocked is true.
                setChanged(SurveyEditActivity.this, true);
                return false;
            }
        });
        
        regSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // Labels and the send layout are updated only while isLocked returns true.
                // Otherwise the check change leaves them as they are.
                if (isLocked(SurveyEditActivity.this)) {
                    setChanged(SurveyEditActivity.this, false);
                    if (checked) {
                        getDateView(SurveyEditActivity.this).setText("記名");
                        getSendLayout(SurveyEditActivity.this).setVisibility(View.VISIBLE);
                    } else {
                        getDateView(SurveyEditActivity.this).setText("不記名");
                        getSendLayout(SurveyEditActivity.this).setVisibility(View.GONE);
                    }
                }
            }
        });
        
        // Clicks are routed to lockSurvey. The checked listener below acts only while isLocked
        // returns true.
        anonymousSwitch.setOnClickListener(v -> lockSurvey(v));
        
        anonymousSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                if (isLocked(SurveyEditActivity.this)) {
                    setChanged(SurveyEditActivity.this, false);
                    if (checked) {
                        getRangeLabelView(SurveyEditActivity.this).setText("家長個別填寫");
                    } else {
                        getRangeLabelView(SurveyEditActivity.this).setText("家長共同填寫");
                    }
                }
            }
        });
        
        // Only checking the box triggers the detail setup. Unchecking it does nothing.
        allowCopyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                if (checked) {
                    callSetupDetails(SurveyEditActivity.this);
                }
            }
        });
    }

    // Fills the spinner with the "name" field of each JSON object in the list.
    private void fillSpinner(ArrayList list, Spinner spinner) {
        // Builds one label per JSON item.
        String[] labels = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            // Each element must be a JSONObject, or the cast throws. A missing "name" gives an
            // empty label instead of failing, and an empty list leaves the spinner with no
            // entries.
            labels[i] = ((JSONObject) list.get(i)).optString("name");
        }
        
        // Installs a simple dropdown adapter.
        spinner.setAdapter(new ArrayAdapter(this, R.layout.spinner_item2, labels));
    }

    /**
     * This returns classMap.
     */
    static HashMap getSchoolNames(SurveyEditActivity ctx) {
        return ctx.classMap;
    }

    // Wires the radio button to the spinners of the given view.
    private void bindRadioButton(View view, RadioButton radioButton) {
        Spinner roleSpinner = view.findViewById(R.id.spinner);
        Spinner schoolSpinner = view.findViewById(R.id.areaSpinner);
        Spinner classSpinner = view.findViewById(R.id.citySpinner);
        Spinner scopeSpinner = view.findViewById(R.id.schtypeSpinner);
        Spinner gradeSpinner = view.findViewById(R.id.schoolSpinner);
        
        // The spinners are found by id, and the local names differ from those ids. For example,
        // schoolSpinner holds R.id.areaSpinner and roleSpinner holds R.id.spinner. The argument
        // order passed here is what onOptionSelected receives, so match by id when changing either
        // side.
        radioButton.setOnClickListener(v -> onOptionSelected(radioButton, schoolSpinner, classSpinner, scopeSpinner, gradeSpinner, roleSpinner, v));
    }

    static String getClassName(SurveyEditActivity ctx) {
        return ctx.className;
    }

    static String getStartTime(SurveyEditActivity ctx) {
        return ctx.startTime;
    }
}
