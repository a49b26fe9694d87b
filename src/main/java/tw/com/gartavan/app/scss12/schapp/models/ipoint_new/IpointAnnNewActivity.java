/*
 * Shows a form for creating or editing an announcement with a title, content, start and end
 * date-times and an optional picture, and sends it to the server. onCreate calls initAll, which
 * reads the intent extra (a blank "object" extra means a new announcement, otherwise the JSON is
 * edited), binds and styles the views, sets listeners, adds the menu fragment and fills the form.
 * On confirm, submitAnnounce validates the input and builds payload, then either saves directly or
 * uploads the chosen image first; the upload's success callback calls saveAnnouncement with the
 * server path. Every server reply comes back through onApiSuccess or onApiError, routed by the
 * request name.
 */
package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

import util.DateUtil;
import datetime.DatePickerHelper;
import datetime.TimePickerHelper;

import files.FileUtils;

import base.BaseActivity;

import app.core.AppLog;
import app.core.GlobalConfig;
import app.util.ViewStyler;

import java.io.File;

import permission.PermissionUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import callback.ApiCallback2;

import request.ApiRequest2;
import network.FileUploadRequest;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import account.AccountManager;

import model.UserProfile;

public class IpointAnnNewActivity extends BaseActivity implements ApiCallback2{
	/**
	 * Keeps only the text after the last dot of the class name, e.g. "a.b.IpointAnnNewActivity"
	 * gives "IpointAnnNewActivity"; with no dot, lastIndexOf returns -1 and the whole name is
	 * kept.
	 */
	private final String logTag = getClass().getName().substring(
			(getClass().getName().lastIndexOf(".") + 1));

	private GlobalConfig settings;
	private UserProfile userProfile;
	private ProgressDialog progressDialog;
	private PermissionUtil imageUploader;
	private FileUtils mediaPicker;
	private ViewStyler dimens;
	/**
	 * Pixel sizes read from dimen resources in initAll; applyBackgrounds uses them for corner
	 * radii and padding.
	 */
	float margin, marginHalf, marginQuarter, marginPlusHalf, marginDouble;
	private IpointMenuFragment menuFragment;

	// layout
	private EditText titleEdit;
	private EditText contentEdit;
	private LinearLayout picSelectButton;
	private RelativeLayout imageLayout;
	private ImageView picImage;
	private ImageView deleteImageButton;
	private LinearLayout startDateButton;
    private LinearLayout endDateButton;
	private AlleTextView startDateText;
	private AlleTextView endDateText;
	private AlleTextView confirmButton;
	private AlleTextView deleteButton;

	private JSONObject userInfo;
	/**
	 * Set when the camera option is chosen and read back in onActivityResult once the capture
	 * returns.
	 */
	private File cameraFile = null;
	private JSONObject announcement;
	/**
	 * Rebuilt by submitAnnounce with title, content and dates; saveAnnouncement then adds the
	 * remaining fields, so a save must follow a submit to send current form values.
	 */
	private JSONObject payload = new JSONObject();
	/**
	 * Server-relative path of the picture already attached in edit mode; cleared by the
	 * remove-image button and sent as-is when no new local image is chosen.
	 */
	private String pictureUrl = "";
	/**
	 * Local path of a newly picked or captured image; when it is non-blank, submitting uploads the
	 * file before saving.
	 */
	private String selectedImagePath = "";

	// mode
	private boolean isEditing = false;

	// result code
	private final int deleteResultCode = 500;
	/**
	 * Passed to setResult in onApiSuccess after a delete or a save succeeds.
	 */
	private final int addResultCode = 600;

	/**
	 * A missing or blank "object" extra starts a new, empty announcement; otherwise the extra is
	 * parsed as the announcement being edited, and a parse failure is only printed.
	 */
	private void readIntentExtras(){
		Intent intent = getIntent();

		userInfo = RoleHelper.getUserInfo();

		String json = intent.getStringExtra("object");
		try {
			if(StringUtil.isBlank(json)){
				isEditing = false;
				announcement = new JSONObject();
			}else{
				isEditing = true;
				announcement = new JSONObject(json);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * readIntentExtras must run before fillForm, which reads isEditing and announcement; bindViews
	 * must run before the styling, listener and fill steps, which all use the view fields; the
	 * margins must be set before applyBackgrounds.
	 */
	private void initAll(){
		settings = GlobalConfig.getInstance();
		userProfile = AccountManager.getInstance(this).getUserProfile();
		progressDialog = new ProgressDialog(this);
		dimens = ViewStyler.from(this);
		margin = dimens.dp(R.dimen.margin);
		marginHalf = dimens.dp(R.dimen.margin_half);
		marginQuarter = dimens.dp(R.dimen.margin_quarter);
		marginPlusHalf = dimens.dp(R.dimen.margin_plus_half);
		marginDouble = dimens.dp(R.dimen.margin_double);
		mediaPicker = new FileUtils(this);
		imageUploader = new PermissionUtil(this);

		readIntentExtras();
		bindViews();
		applyBackgrounds();
		setListeners();
		initMenuFragment();
		fillForm();
	}

	/**
	 * Inputs and date buttons get white rounded boxes with a grey border; the picture and confirm
	 * buttons get teal pressed-state colours and the delete button red ones.
	 */
	private void applyBackgrounds() {
		dimens.newStyle().solidColor("#ffffff").cornerRadius(marginHalf).stroke(1f, "#e0e0e0").pressedStroke(1f, "#e0e0e0").padding(margin, margin, margin, margin).applyToAll(new View[]{titleEdit, contentEdit, startDateButton, endDateButton});
		dimens.newStyle().pressColors("#05b2ab", "#05928b").cornerRadius(marginHalf).padding(margin, margin, margin, margin).applyTo(picSelectButton);
		dimens.newStyle().pressColors("#f86161", "#d84141").cornerRadius(margin).padding(margin, margin, margin, margin).applyTo(deleteButton);
		dimens.newStyle().pressColors("#05b2ab", "#05928b").cornerRadius(margin).padding(margin, margin, margin, margin).applyTo(confirmButton);
	}

	private void bindViews() {
		titleEdit = findViewById(R.id.edit_name);
		contentEdit = findViewById(R.id.edit_memo);
		imageLayout = findViewById(R.id.layout_img);
		picSelectButton = findViewById(R.id.btn_pic_select);
		picImage = findViewById(R.id.img_pic);
		deleteImageButton = findViewById(R.id.btn_del_img);
		startDateButton = findViewById(R.id.btn_sdate);
		endDateButton = findViewById(R.id.btn_edate);
		startDateText = findViewById(R.id.tv_sdate);
		endDateText = findViewById(R.id.tv_edate);
		confirmButton = findViewById(R.id.btn_confirm);
		deleteButton = findViewById(R.id.btn_delete);
	}

	/**
	 * Each date button opens a date picker, then a time picker, then writes the combined value
	 * into its text view as "YYY/MM/dd HH:mm"; submitAnnounce later parses that displayed text, so
	 * the display format and the submit parsing must stay in step.
	 */
	private void setListeners(){
		startDateButton.setOnClickListener(new View.OnClickListener() {
			private void applyDateTime(String date, String time) {
				startDateText.setText(DateUtil.format(date + time, "YYY/MM/dd HH:mm"));
			}

			private void pickTime(String date) {
				// The start time picker opens at "0800", the end picker at "1800".
				TimePickerHelper timePickerHelper = new TimePickerHelper(IpointAnnNewActivity.this, "0800",
						time -> applyDateTime(date, time));
				timePickerHelper.show();
			}

			@Override
			public void onClick(View v) {
				DatePickerHelper dialog = new DatePickerHelper(IpointAnnNewActivity.this, DateUtil.now(8), "",
						date -> pickTime(date));
				dialog.show();
			}
		});

		endDateButton.setOnClickListener(new View.OnClickListener() {

			private void applyDateTime(String date, String time) {
				endDateText.setText(DateUtil.format(date + time, "YYY/MM/dd HH:mm"));
			}

			private void pickTime(String date) {
				TimePickerHelper timePickerHelper = new TimePickerHelper(IpointAnnNewActivity.this, "1800", time -> applyDateTime(date, time));
				timePickerHelper.show();
			}

			@Override
			public void onClick(View view) {
				DatePickerHelper dialog = new DatePickerHelper(IpointAnnNewActivity.this, DateUtil.now(8), "", date -> pickTime(date));
				dialog.show();
			}
		});

		picSelectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showImageSourceDialog();
			}
		});

		// Clears both the local path and the server path, so the next submit saves with an empty
		// picture.
		deleteImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				picSelectButton.setVisibility(View.VISIBLE);
				imageLayout.setVisibility(View.GONE);
				selectedImagePath = "";
				pictureUrl = "";
				picImage.setImageResource(R.drawable.icon_picture);
			}
		});

		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitAnnounce();
			}
		});

		// Deletion runs only after the user confirms in the dialog.
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new AlertDialog.Builder(IpointAnnNewActivity.this).setTitle(getString(R.string.notice))
						.setMessage("確定刪除此則公告嗎？").setCancelable(true)
						.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								deleteAnnouncement();
							}
						}).setNegativeButton(R.string.cancel, null).show();
			}
		});
	}

	/**
	 * If the container is empty the fragment is added; if one is already there, for example after
	 * the activity is recreated, it is replaced with the new instance.
	 */
	private void initMenuFragment() {
		androidx.fragment.app.FragmentManager fragmentManager = this.getSupportFragmentManager();
		androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		Fragment fragment = fragmentManager.findFragmentById(R.id.menulist);

		if(fragment == null){
			menuFragment = new IpointMenuFragment(this,settings);
			fragmentTransaction.add(R.id.menulist, menuFragment);
			fragmentTransaction.commit();
		}else{
			menuFragment = new IpointMenuFragment(this,settings);
			fragmentTransaction.replace(R.id.menulist, menuFragment);
			fragmentTransaction.commit();
		}
	}

	/**
	 * Registered as a field initialiser so the launcher exists before the activity starts, which
	 * registerForActivityResult requires.
	 */
	private ActivityResultLauncher pickImageLauncher =
			registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia(), uri -> onImagePicked((Uri) uri));

	private void onImagePicked(Uri uri) {
		// A null URI means the user closed the picker without choosing; the resolved path is kept
		// only if a file exists there.
		if (uri != null) {
			AppLog.log("PhotoPicker", "Selected URI: " + uri);

			String path = FileUtils.getPath(this, uri);

			if (new File(path).exists()) {
				selectedImagePath = path;
				showPreview(path);
			} else {
				showAlert("錯誤", "找不到檔案");
			}
		} else {
			AppLog.log("PhotoPicker", "No media selected");
		}
	}

	private void showImageSourceDialog() {
		String[] items = {"相機", "圖片庫"};

		new AlertDialog.Builder(this)
				.setTitle("請選擇照片來源")
				.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The dialog closes at once; item 0 opens the camera and keeps the target
						// file for onActivityResult, item 1 launches the photo picker, whose
						// result arrives in onImagePicked.
						dialog.dismiss();
						switch (which) {
							case 0:
								cameraFile = imageUploader.openCamera();
								break;
							case 1:
								mediaPicker.pickImage(pickImageLauncher);
								break;
						}
					}
				})
				.setNeutralButton("取消", null)
				.show();
	}

	private void showPreview(String path) {
		picSelectButton.setVisibility(View.GONE);
		imageLayout.setVisibility(View.VISIBLE);

		// Limits the preview to one fifth of the screen in each dimension.
		picImage.setMaxWidth(settings.getScreenWidth() / 5);
		picImage.setMaxHeight(settings.getScreenHeight() / 5);

		File file = new File(path);
		if (file.exists()) {
			Glide.with(this)
					.load(file.getAbsolutePath())
					.error(R.drawable.icon_picture)
					.into(picImage);
		}
	}

	private void fillForm(){
		// Only edit mode changes the form: it shows the delete button, displays the stored dates
		// in the picker format, and loads any existing picture from the server base URL plus its
		// relative path.
		if (isEditing){
			deleteButton.setVisibility(View.VISIBLE);
			String start = announcement.optString("sdate");
			String end = announcement.optString("edate");
			startDateText.setText(DateUtil.format(start, "YYY/MM/dd HH:mm"));
			endDateText.setText(DateUtil.format(end, "YYY/MM/dd HH:mm"));
			titleEdit.setText(announcement.optString("title"));
			contentEdit.setText(announcement.optString("content"));
			pictureUrl = announcement.optString("picture");
			if (!StringUtil.isBlank(pictureUrl)){
				picSelectButton.setVisibility(View.GONE);
				imageLayout.setVisibility(View.VISIBLE);
				Glide.with(this).load(settings.getTargetUrlBase().concat(pictureUrl)).error(R.drawable.icon_picture).into(picImage);
			}
		}
	}

	private void submitAnnounce(){
		String title = titleEdit.getText().toString();
		String content = contentEdit.getText().toString();
		// Strips separators from the displayed value, e.g. "113/05/01 08:00" becomes
		// "11305010800".
		String sdate = startDateText.getText().toString().replaceAll("/", "").replaceAll(":", "").replaceAll(" ", "");
		String edate = endDateText.getText().toString().replaceAll("/", "").replaceAll(":", "").replaceAll(" ", "");

        if(StringUtil.isBlank(title)){
            showAlert(getString(R.string.notice), "請輸入公告標題");
            return;
        }
        if(StringUtil.isBlank(content)){
            showAlert(getString(R.string.notice), "請輸入公告內容");
            return;
        }
        if(StringUtil.isBlank(sdate)){
            showAlert(getString(R.string.notice), "請輸入公告起始時間");
            return;
        }
        if(StringUtil.isBlank(edate)){
            showAlert(getString(R.string.notice), "請輸入公告結束時間");
            return;
        }
		// Both strings have the same fixed-width digit layout, so a string comparison orders them
		// by time; a start equal to or later than the end is rejected.
		if(sdate.compareToIgnoreCase(edate) >= 0){
			showAlert(getString(R.string.notice), "起始時間不可\"超過\"或\"等於\"結束時間");
			return;
		}

		try {
			payload = new JSONObject();
			payload.put("title", title);
			payload.put("content", content);
			// the first three digits are the ROC year; add 1911 for the Gregorian year
			payload.put("sdate", String.format("%s%s", Integer.parseInt(sdate.substring(0, 3)) + 1911, sdate.substring(3)));
			// For example "11305010800" gives 113 + 1911 = 2024 followed by "05010800", i.e.
			// "202405010800".
			payload.put("edate", String.format("%s%s", Integer.parseInt(edate.substring(0, 3)) + 1911, edate.substring(3)));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Without a new local image the save goes out at once with the current pictureUrl, which
		// may be empty; otherwise it continues in onApiSuccess after the upload returns.
		if(StringUtil.isBlank(selectedImagePath)){
			saveAnnouncement(pictureUrl);
		}else{
			uploadImage(selectedImagePath, 0);
		}
    }

	private void showAlert(String title, String msg){
		new AlertDialog.Builder(this).setTitle(title)
				.setMessage(msg).setCancelable(false)
				.setPositiveButton(R.string.confirm, null).show();
	}

	/**
	 * Adds the owner uuid from userInfo, the picture path and a fixed program directory to
	 * payload; announce_uuid is added only in edit mode. Both adding and editing use the request
	 * name "newAnnounce", and onApiSuccess handles the reply.
	 */
	private void saveAnnouncement(String pictureUrl) {
		if(!progressDialog.isShowing()){
			progressDialog.setMessage(getString(R.string.loading));
			progressDialog.show();
		}

		try {
			payload.put("activity_uuid", userInfo.optString("uuid"));
			payload.put("picture", pictureUrl);
			payload.put("prog_dir", "app-ipoint2");
			if (isEditing){
				payload.put("announce_uuid", announcement.optString("uuid"));
			}
			ApiRequest2 request = new ApiRequest2(this);
			String oauthToken = settings.getAccessToken();
			request.request("newAnnounce", settings.getTargetUrlBase(), "web-ipoint/service/oauth_data/announce/update", payload, oauthToken);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends only the uuid of the announcement being edited, under the request name
	 * "removeAnnounce".
	 */
	private void deleteAnnouncement() {
		if(!progressDialog.isShowing()){
			progressDialog.setMessage(getString(R.string.loading));
			progressDialog.show();
		}

		try {
			JSONObject params = new JSONObject();
			params.put("announce_uuid", announcement.optString("uuid"));

			ApiRequest2 request = new ApiRequest2(this);
			String oauthToken = settings.getAccessToken();
			request.request("removeAnnounce", settings.getTargetUrlBase(), "web-ipoint/service/oauth_data/announce/delete", params, oauthToken);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The request name carries the index, e.g. "uploadData_0"; onApiSuccess splits on "_" to
	 * recognise it. When offline, the dialog is dismissed and a toast is shown without sending
	 * anything.
	 */
	protected void uploadImage(String imgPath, int i){
		if(!progressDialog.isShowing()){
			progressDialog.setMessage(getString(R.string.loading));
			progressDialog.show();
		}

		try {
			if (settings.isNetworkAvailable(this)) {

				JSONObject params = new JSONObject();

				params.put("file", imgPath);
				params.put("db", "false");
				params.put("file", "true");
				params.put("folder_name", "upload");

				String apiName = "uploadData_" + i;
				FileUploadRequest request = new FileUploadRequest(this);
				request.upload(apiName,settings.getTargetUrlBase(),
						"oauth_upload/service/web-appparser/appparser/save",
						params, settings.getAccessToken(), imgPath);

			}else{
				progressDialog.dismiss();
				Toast.makeText(this,R.string.no_network, Toast.LENGTH_SHORT).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	@Override
	public void onApiError(String apiName, String returnCode, JSONObject errorJSON) {
		AppLog.log(logTag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + errorJSON);
		if(progressDialog.isShowing()){
			progressDialog.dismiss();
		}

		try {
			String errorMsg = errorJSON.has("message")?errorJSON.getString("message"):getString(R.string.unkoown_error);
			// drop the text before the first colon
			String content = errorMsg.substring(errorMsg.indexOf(":") + 1);
			new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(content)
					.setPositiveButton(R.string.confirm, null).show();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void initTitleBar() {
		super.initTitleBar();
		titleBar.setTitle("積點公告");
	}

	@Override
	public void onApiSuccess(String apiName, String returnCode, JSONObject dataJSON,
				  JSONArray data) throws JSONException {
		AppLog.log(logTag, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + data + " extra = " + dataJSON);
		if(progressDialog.isShowing()){
			progressDialog.dismiss();
		}

		switch (apiName) {
			case "newAnnounce":
				JSONObject row = data.optJSONObject(0);
				if (row.optInt("value") > 0){
					Toast.makeText(this, "新增公告成功", Toast.LENGTH_SHORT).show();
					setResult(addResultCode);
					finish();
				}else{
					Toast.makeText(this, dataJSON.optString("msg", "新增公告失敗"), Toast.LENGTH_SHORT).show();
				}
				break;
			case "removeAnnounce":
				Toast.makeText(this, "刪除成功", Toast.LENGTH_SHORT).show();
				setResult(deleteResultCode);
				finish();
				break;
			default:
				// Upload replies take file_list[0].filefullpath and keep it from "/central"
				// onward, e.g. "/x/central/a.jpg" becomes "/central/a.jpg", then save with that
				// path; if any part is missing nothing more happens.
				String api = apiName.split("_")[0];
				if (api.equals("uploadData")){
					if (data.length() > 0){
						JSONObject jsonObject = data.getJSONObject(0);
						if(!jsonObject.isNull("file_list")){
							JSONArray jsonArray = jsonObject.getJSONArray("file_list");
							if (jsonArray.length() > 0){
								JSONObject fileJson = jsonArray.getJSONObject(0);
								if(!fileJson.isNull("filefullpath")){
									String filefullPath = fileJson.getString("filefullpath");
									filefullPath = filefullPath.substring(filefullPath.indexOf("/central"));
									saveAnnouncement(filefullPath);
								}
							}
						}
					}
				}
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// result of the camera capture
		if (requestCode == 9981 && resultCode == Activity.RESULT_OK) {
			// processPhoto runs on the captured file before its path is kept and previewed; if
			// cameraFile is null the user is asked to try again.
			if(cameraFile != null){
				AppLog.log(logTag, GlobalConfig.getInstance().getScreenWidth() + ", "
						+ cameraFile.getAbsolutePath());
				imageUploader.processPhoto(cameraFile);

				selectedImagePath = cameraFile.getAbsolutePath();
				showPreview(cameraFile.getAbsolutePath());
			}else{
				showAlert("錯誤", "請重新嘗試");
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ipoint_ann_new_new);
		// Registers this activity in the shared GlobalConfig list.
		GlobalConfig.getInstance().addActivity(this);


		initAll();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the end-side drawer if it is open and otherwise finishes; the method returns
		// false once it has handled the back key, and other keys go to the default handling.
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
		try {
			if (drawer.isDrawerOpen(Gravity.END)) {
				drawer.closeDrawer(Gravity.END);
			} else {
				finish();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
