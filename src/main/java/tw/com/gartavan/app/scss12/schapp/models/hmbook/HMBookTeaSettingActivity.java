/*
 * Shows and saves a class's notebook settings: whether signing is on, whether messages are on, and
 * an optional automatic time for the class. onCreate calls init, which appends the current class
 * number to the setting keys, binds the views and starts loadSettings. loadSettings and save send
 * "getText" and "insertText" requests through ApiRequest2, passing this activity, which implements
 * both callback interfaces. onApiSuccess then branches on the API name: "getText" fills the
 * switches and shows or hides each row, and "insertText" reloads the settings. The keys built in
 * init are shared by loading, display and saving, so no request runs until init has built them.
 */
package tw.com.gartavan.app.scss12.schapp.models.hmbook;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import util.DateUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

import callback.ApiCallback;
import callback.ApiCallback2;

import request.ApiRequest2;

import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.AppLog;
import core.AppSettings;

import model.UserProfile;
import model.AbsentPresenter;

import account.AccountManager;

import base.BaseActivity;

import tw.com.ischool.ntpc.R;

public class HMBookTeaSettingActivity extends BaseActivity implements ApiCallback2, ApiCallback {

	/**
	 * Keeps the text after the last dot of the fully qualified class name, for example
	 * "HMBookTeaSettingActivity", and uses it as the log tag.
	 */
	private final String simpleClassName = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);

	private AppSettings appSettings;

	/**
	 * Key prefixes that init completes with the class number, so "clm2_sign_disable_" becomes
	 * "clm2_sign_disable_301" for class "301". If there is no class data they stay bare and
	 * autoTimeKey stays empty.
	 */
	private String signDisableKey = "clm2_sign_disable_";
	private String messageEnableKey = "clm2_message_enable_";
	private String autoTimeEnableKey = "clm2_auto_time_enable_";
	private String autoTimeKey = "";

	private RelativeLayout signLayout, messageLayout, autoTimeLayout;
	private Switch signSwitch, messageSwitch, autoTimeSwitch;
	private AlleTextView timeText;

	private final String nonce = DateUtil.now(8);
	/**
	 * Time as a four-digit HHmm string such as "1430". It is set by the picker or by a loaded
	 * setting and sent by save.
	 */
	private String selectedTime = "";
	/**
	 * Starts at the current time and supplies the picker's opening hour and minute. Each pick
	 * re-parses it, so the next opening starts at the last chosen time.
	 */
	private final Calendar calendar = Calendar.getInstance();
	private final SimpleDateFormat timeFormat = new SimpleDateFormat("HHmm");
	private TimePickerDialog timePickerDialog;
	private String classNo = "";
	private UserProfile userProfile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appSettings = AppSettings.getInstance();
		appSettings.addActivity(this);
		setContentView(R.layout.models_hm_book_tea_setting);


		init();
	}

	private void init()
	{
		userProfile = AccountManager.getInstance(this).getUserProfile();
		AbsentPresenter absentPresent = AccountManager.getCurrent().getAbsentPresenter();
		// Without class data no keys, views or listeners are set up, and the only way out is the
		// dialog that finishes the activity.
		if (absentPresent != null)
		{
			classNo = absentPresent.getClassNo();
			signDisableKey = signDisableKey + absentPresent.getClassNo();
			messageEnableKey = messageEnableKey + absentPresent.getClassNo();
			autoTimeEnableKey = autoTimeEnableKey + absentPresent.getClassNo();
			autoTimeKey = String.format("clm2_auto_time_enable_%s_time", absentPresent.getClassNo());

			AppLog.debug(simpleClassName, "key1 = " + signDisableKey);
			AppLog.debug(simpleClassName, "key2 = " + messageEnableKey);

			// bindViews must run before setupAutoTimeSwitch, because the listener is attached to
			// the bound switch. loadSettings comes last because its callback writes to the bound
			// views.
			setupNavigationBar();
			bindViews();
			setupAutoTimeSwitch();
			loadSettings();
		}else
		{
			new AlertDialog.Builder(this).setTitle(R.string.error).setMessage("班級資料異常").setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finishActivity();
				}
			}).show();
		}
	}

	private void onBackClick(View v) {
		finishActivity();
	}
	private void onSaveClick(View v) {
		onSave();
	}

	private void bindViews() {
		signLayout = findViewById(R.id.layout1);
		messageLayout = findViewById(R.id.layout2);
		autoTimeLayout = findViewById(R.id.layout3);
		signSwitch = findViewById(R.id.switch1);
		messageSwitch = findViewById(R.id.switch2);
		autoTimeSwitch = findViewById(R.id.switch3);
		timeText = findViewById(R.id.timeText);
	}

	private void setupAutoTimeSwitch() {
		autoTimeSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The picker opens only when the switch is turned on. Turning it off leaves
				// selectedTime as it was.
				if (autoTimeSwitch.isChecked() == true) {
					timePickerDialog = TimePickerDialog.newInstance(
						(view1, hourOfDay, minute, second) -> {
							// Build a zero-padded HHmm string
							String hour = String.valueOf(hourOfDay);
							String min = String.valueOf(minute);
							// Pads each part to two digits, so 9:05 gives "0905". timeFormat can
							// then parse it as HHmm.
							if (hourOfDay < 10) {
								hour = "0" + hour;
							}
							if (minute < 10) {
								min = "0" + min;
							}
							selectedTime = hour + min;
							try {
								// Storing the parsed time in calendar makes the next picker open
								// at this hour and minute.
								calendar.setTime(timeFormat.parse(selectedTime));
								timeText.setText(DateUtil.formatTime(selectedTime));
							} catch (Exception e)
							{
								e.printStackTrace();
							}
						},
						calendar.get(Calendar.HOUR_OF_DAY),
						calendar.get(Calendar.MINUTE),
						true
					);

					// Steps of 1 hour, 30 minutes and 10 seconds, limited to 14:00 to 22:00, so
					// the minute can only be 00 or 30.
					timePickerDialog.setTimeInterval(1, 30, 10);
					timePickerDialog.setMinTime(14, 0, 0);
					timePickerDialog.setMaxTime(22, 0, 0);

					// Cancelling only drops the dialog reference. The switch stays checked and
					// selectedTime keeps its earlier value.
					timePickerDialog.setOnCancelListener((DialogInterface dialogInterface) -> {
						AppLog.debug("TimePicker", "Dialog was cancelled");
						timePickerDialog = null;
					});

					timePickerDialog.show(getSupportFragmentManager(), "sTimePickerDialog");

				}
			}
		});
	}

	private void setupNavigationBar() {
		NavigationBar navigationBar = NavigationBar.createDefault();

		View.OnClickListener onBackButtonClick = this::onBackClick;

		View.OnClickListener onSaveButtonClick = this::onSaveClick;

		float iconSizeImage = getResources().getDimension(R.dimen.pic_size);
		float titleTextSize = getResources().getDimension(R.dimen.text_size_title);
		float rightMargin = getResources().getDimension(R.dimen.margin_plus_half);

		Integer forColorWhite = Color.WHITE;
		ImageView closeImageView = NavigationBar.createImageView(this, R.drawable.icon_chevron_left, null, null, forColorWhite, onBackButtonClick);

		LinearLayout saveLayout = NavigationBar.createImageTextLayout(this, R.drawable.icon_content_save, iconSizeImage, iconSizeImage, forColorWhite, "儲存", titleTextSize, forColorWhite, onSaveButtonClick);

		navigationBar.addLeftView(closeImageView);
		navigationBar.addRightViewWithMargin(saveLayout, rightMargin);
		navigationBar.setTitleText("設定");

		FragmentManager fm = this.getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		// Adds the bar the first time and replaces it afterwards, so calling this again does not
		// stack a second bar in the same container.
		if(fm.findFragmentById(R.id.modeltopLayout) == null) {
			ft.add(R.id.modeltopLayout, navigationBar);
			ft.commit();
		} else {
			ft.replace(R.id.modeltopLayout, navigationBar);
			ft.commit();
		}
	}

	@Override
	public void onApiStart(JSONArray jsonArray, String s, JSONObject jsonObject)
	{
		AppLog.debug(simpleClassName, "ApiName = " + s + " para = " + jsonArray + " extra = " + jsonObject);
	}

	public void finishActivity() {
		finish();
	}

	@Override
	public void onApiError(String s, String s1, JSONObject jsonObject) {
		AppLog.debug(simpleClassName, "ApiName = " + s + " returnCode = " + s1 + " para = " + jsonObject);
		try {
			String message;
			// Falls back to a generic error text when the response has no "message".
			if (jsonObject.has("message")) {
				message = jsonObject.getString("message");
			} else {
				message = getString(R.string.unkoown_error);
			}

			// Shows only the text after the first colon, so "E01:Bad" becomes "Bad". If there is
			// no colon, indexOf returns -1 and the +1 makes it 0, so the whole message is kept.
			String alertMessage = message.substring(message.indexOf(":") + 1);

			new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(alertMessage).setPositiveButton(R.string.confirm, null).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onApiSuccess(String s, String s1, JSONObject jsonObject, JSONArray jsonArray) {
		AppLog.debug(simpleClassName, "ApiName = " + s + " returnCode = " + s1 + " para = " + jsonArray + " extra = " + jsonObject);
		switch (s) {
			case "getText":
				JSONObject result = HMBookListActivity.parseSettings(this, jsonObject);

				// optBoolean returns false for a missing key, so an unsaved class shows signing on
				// and messages off.
				boolean isSignDisabled = result.optBoolean(signDisableKey);
				boolean isMessageEnabled = result.optBoolean(messageEnableKey);

				// The sign switch is stored as a "disable" flag, so it is inverted
				signSwitch.setChecked(!isSignDisabled);
				messageSwitch.setChecked(isMessageEnabled);

				boolean isTeacherSign = result.optBoolean("clm2_teacher_sign");
				boolean isTeacherMessage = result.optBoolean("clm2_teacher_message");

				// Whether each row is shown is decided by the returned flags, separately from the
				// value of its switch.
				if (isTeacherSign) {
					signLayout.setVisibility(View.VISIBLE);
				} else {
					signLayout.setVisibility(View.GONE);
				}

				if (isTeacherMessage) {
					messageLayout.setVisibility(View.VISIBLE);
				} else {
					messageLayout.setVisibility(View.GONE);
				}

				boolean isAutoTime = result.optBoolean("clm2_teacher_auto_time");
				// The auto-time row appears only when the feature flag is set, the account is a
				// teacher, and this class already has an auto-time entry. If any of these fails,
				// the row is hidden.
				if (isAutoTime == true && AccountManager.getInstance(this).isTeacher()) {
					if (result.has(autoTimeEnableKey)) {
						autoTimeLayout.setVisibility(View.VISIBLE);
						boolean isEnabled = result.optBoolean(autoTimeEnableKey);
						autoTimeSwitch.setChecked(isEnabled);
						if (isEnabled) {
							// optString returns "" when the time key is missing, so selectedTime
							// can become empty.
							String value = result.optString(autoTimeKey);
							selectedTime = value;
							timeText.setText(DateUtil.formatTime(value));
						}else
						{
							timeText.setText("");
						}

					} else {
						autoTimeLayout.setVisibility(View.GONE);
					}
				} else {
					autoTimeLayout.setVisibility(View.GONE);
				}
				break;

			case "insertText":
				// Reloading after a successful insert refreshes the switches and rows from the
				// server.
				loadSettings();
				Toast.makeText(this, "儲存成功", Toast.LENGTH_LONG).show();
				break;

			default:
				break;
		}
	}

	@Override
	public void onApiComplete(JSONObject jsonObject, String s) {

	}

	@Override
	public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {

		// Acts only on the first back-key event, so holding the key does not call finish
		// repeatedly.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {

			finishActivity();

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	public void onSave() {
		save();
	}

	protected void loadSettings() {

		JSONObject params = new JSONObject();

		try {
			// The class number is the only filter, and it is empty when no class data was found.
			params.put("clsno",classNo);

			ApiRequest2 task = new ApiRequest2(this);

			task.request("getText", appSettings.getTargetUrlBase(), "web-clm2/service/oauth_data/text/select", params, appSettings.getAccessToken());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void save() {

		JSONObject params = new JSONObject();

		try {
			JSONArray texts = new JSONArray();

			JSONObject obj1 = new JSONObject();
			// Stored as a "disable" flag, so a checked sign switch is saved as "0" and an
			// unchecked one as "1".
			obj1.put("text_content", (signSwitch.isChecked()) ? "0" : "1");
			obj1.put("text_title", signDisableKey);
			texts.put(obj1);

			JSONObject obj2 = new JSONObject();
			obj2.put("text_content", (messageSwitch.isChecked()) ? "1" : "0");
			obj2.put("text_title", messageEnableKey);
			texts.put(obj2);

			JSONObject obj3 = new JSONObject();
			obj3.put("text_content", (autoTimeSwitch.isChecked()) ? "1" : "0");
			obj3.put("text_title", autoTimeEnableKey);
			// Packs the user id and the time into one field, separated by a comma, for example
			// "<id>,1430". The time part is empty if none was picked or loaded.
			obj3.put("text_content_1", String.format("%s,%s", userProfile.getId(), selectedTime));
			texts.put(obj3);

			params.put("texts", texts);

			ApiRequest2 task = new ApiRequest2(this);

			task.request("insertText", appSettings.getTargetUrlBase(), "web-clm2/service/oauth_data/text/insert", params, appSettings.getAccessToken());

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
