/*
 * Android screen that shows one contract's details and lets the user edit the contractor's work
 * contact fields, then posts them to the server. onCreate loads the layout, installs the
 * navigation bar and runs initComponents, which reads the intent extras and, in update mode,
 * requests the contract with the tag "selectcontract". Saving sends the edited fields with the tag
 * "insertcontract". Responses come back through both callback interfaces, and each routes on that
 * tag: "selectcontract" fills the form, while "insertcontract" shows a toast, sets RESULT_OK and
 * closes the screen. contractId is shared state: it starts from the "id" extra and is replaced by
 * the id of the loaded contract.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_prtyfix.contract;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import account.AccountManager;

import callback.ApiCallback;
import callback.ApiCallback2;

import base.BaseActivity;

import app.core.AppLog;
import app.core.GlobalConfig;

import model.UserProfile;

import request.ApiRequest2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;

import app.util.ViewStyler;

/**
 * Implements both ApiCallback and ApiCallback2, so responses can arrive through onResult/onError
 * or onSuccess/onFailure; the success handlers of both pairs handle the two request tags the same
 * way.
 */
public class ContractCompEditActivity extends BaseActivity implements ApiCallback2, ApiCallback {

	private EditText wrkNameEdit;
	private EditText wrkTelEdit;
	private EditText wrkExtEdit;
	private EditText wrkMobileEdit;
	private EditText wrkEmailEdit;
	private TextView contNameText;
	private TextView buNameText;
	private TextView buMailText;
	private TextView durText;
	private TextView moneyText;
	private TextView compNameText;
	private UserProfile userProfile;
	private GlobalConfig userSession = null;
	/**
	 * Defaults to 0 when the "id" extra is absent; it is sent as contract_id only when isUpdate is
	 * true.
	 */
	private int contractId;
	private boolean isUpdate;
	private String schIdNo = "";
	private String ltdCno = "";

	/**
	 * Returns true when the field has no text and shows an error dialog whose message is the
	 * field's hint, so each required field needs a hint set in the layout; returns false
	 * otherwise.
	 */
	private boolean isFieldEmpty(EditText editText) {
		if (editText.getText().length() < 1) {
			final String alertMessage = (String) editText.getHint();
			new AlertDialog.Builder(this)
					.setTitle(R.string.error)
					.setMessage(alertMessage)
					.setPositiveButton(
							R.string.confirm,
							null).show();
			return true;
		}
		return false;
	}

	/**
	 * Both extras have defaults ("id" gives 0, "isUpdate" gives false), so a launch with no extras
	 * opens an empty form and sends no load request.
	 */
	private void readIntentExtras() {
		Intent intent = getIntent();
		this.contractId = intent.getIntExtra("id", 0);
		this.isUpdate = getIntent().getBooleanExtra("isUpdate", false);
		if (this.isUpdate) {
			loadContract();
		}
	}

	/**
	 * userSession must be assigned before readIntentExtras, because loadContract reads the base
	 * URL and access token from it. bindViews must run before styleInputFields, which passes the
	 * bound fields to the styler.
	 */
	private void initComponents() {
		userSession = GlobalConfig.getInstance();
		this.userProfile = AccountManager.getInstance(this).getCurrentUser();

		readIntentExtras();

		bindViews();
		styleInputFields();
		initPlaceholder();

	}

	private void onBackClicked(View v) {
		closeScreen();
	}

	private void onSaveClicked(View v) {
		submitForm();
	}


	//style
	private void styleInputFields() {
		// Gives the five editable fields a white background, 5-unit rounded corners, a grey 1-unit
		// border and 10-unit padding on every side.
		ViewStyler.with(this)
				.backgroundColor("#ffffff")
				.cornerRadius(5f)
				.stroke(1f, "#AAAAAA")
				.padding(10f, 10f, 10f, 10f)
				.applyTo(new View[]{wrkNameEdit, wrkTelEdit, wrkExtEdit, wrkMobileEdit, wrkEmailEdit});
	}

	/**
	 * Reads only the first element of paras. An empty array shows a dialog that cannot be
	 * cancelled, and confirming it finishes the activity. Any JSONException is caught and printed,
	 * and the form keeps whatever it already showed.
	 */
	private void fillContractForm(JSONArray paras) {
		if (paras.length() < 1) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.error)
					.setMessage("找不到專案資料")
					.setPositiveButton(
							R.string.confirm,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									ContractCompEditActivity.this.finish();
								}
							}).setCancelable(false).show();
			return;
		}
		try {
			JSONObject projectTask = paras.getJSONObject(0);
			// A missing "contract" object becomes an empty one, so getInt("id") on the next line
			// throws and no field is filled.
			JSONObject contract = projectTask.has("contract") ? projectTask.getJSONObject("contract") : new JSONObject();

			this.contractId = contract.getInt("id");
			String cntNo = contract.has("cnt_no") ? contract.getString("cnt_no") : "";
			String cntName = contract.has("cnt_name") ? contract.getString("cnt_name") : "";
			// Builds the contract title from the name and number, e.g. cnt_name "Roof repair" and
			// cnt_no "C12" give "Roof repair【C12】"; a missing key gives an empty part.
			String itemName = String.format("%s【%s】", cntName, cntNo);
			String schIdNo = contract.has("sch_idno") ? contract.getString("sch_idno") : "";
			this.schIdNo = schIdNo;
			String schMobile = contract.has("sch_mobile") ? contract.getString("sch_mobile") : "";
			String sDate = contract.has("sdate") ? contract.getString("sdate") : "";
			String eDate = contract.has("edate") ? contract.getString("edate") : "";
			String sDateFormat = contract.has("sdate_format") ? contract.getString("sdate_format") : "";
			String eDateFormat = contract.has("edate_format") ? contract.getString("edate_format") : "";
			// Shows the preformatted date strings, e.g. "2020/01/01 ~ 2020/12/31"; the raw
			// sdate/edate values are read but not displayed.
			String duration = String.format("%s ~ %s", sDateFormat, eDateFormat);
			String ltdCno = contract.has("ltd_cno") ? contract.getString("ltd_cno") : "";
			this.ltdCno = ltdCno;
			String ltdWrkname = contract.has("ltd_wrkname") ? contract.getString("ltd_wrkname") : "";
			String ltdWrkMobile = contract.has("ltd_wrkmobile") ? contract.getString("ltd_wrkmobile") : "";
			String ltdWrkEmail = contract.has("ltd_wrkemail") ? contract.getString("ltd_wrkemail") : "";
			String ltdWrkTel = contract.has("ltd_wrktel") ? contract.getString("ltd_wrktel") : "";
			String ltdWrkExt = contract.has("ltd_wrkext") ? contract.getString("ltd_wrkext") : "";
			String schEmail = contract.has("sch_email") ? contract.getString("sch_email") : "";
			// getInt throws when "money" is present but not numeric, which skips filling the whole
			// form.
			int money = contract.has("money") ? contract.getInt("money") : 0;
			String buDeptName = contract.has("sch_deptname") ? contract.getString("sch_deptname") : "";
			String buStdName = contract.has("sch_teaname") ? contract.getString("sch_teaname") : "";
			String buStdTel = contract.has("sch_tel") ? contract.getString("sch_tel") : "";
			String buStdExt = contract.has("sch_ext") ? contract.getString("sch_ext") : "";
			// Joins department, teacher name, phone and extension, e.g. "Office Chen 02-1234 轉
			// 56"; an absent extension still leaves the trailing 轉.
			String buName = String.format("%s %s %s轉%s", buDeptName, buStdName, buStdTel, buStdExt);
			ltdCno = contract.has("ltd_cno") ? contract.getString("ltd_cno") : "";
			String ltdName = contract.has("ltd_name") ? contract.getString("ltd_name") : "";
			String compName = String.format("%s %s", ltdName, ltdCno);

			contNameText.setText(itemName);
			buNameText.setText(buName);
			buMailText.setText(schEmail);
			durText.setText(duration);
			// For example, money 5000 is shown as "新台幣5000元".
			moneyText.setText(String.format("新台幣%d元", money));
			compNameText.setText(compName);
			wrkNameEdit.setText(ltdWrkname);
			wrkTelEdit.setText(ltdWrkTel);
			wrkExtEdit.setText(ltdWrkExt);
			wrkMobileEdit.setText(ltdWrkMobile);
			wrkEmailEdit.setText(ltdWrkEmail);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void bindViews() {
		contNameText = findViewById(R.id.contNameText);
		buNameText = findViewById(R.id.buNameText);
		buMailText = findViewById(R.id.buMailText);
		durText = findViewById(R.id.durText);
		moneyText = findViewById(R.id.moneyText);
		compNameText = findViewById(R.id.compNameText);

		wrkNameEdit = findViewById(R.id.ltd_wrknameEdit);
		wrkTelEdit = findViewById(R.id.ltd_wrktelEdit);
		wrkExtEdit = findViewById(R.id.ltd_wrkextEdit);
		wrkMobileEdit = findViewById(R.id.ltd_wrkmobileEdit);
		wrkEmailEdit = findViewById(R.id.ltd_wrkemailEdit);
	}

	private void initPlaceholder() {

	}

	/**
	 * Only the contact name and mobile are required and are checked in that order, so at most one
	 * error dialog appears per save; telephone, extension and email may be empty.
	 */
	private void insertContract() {
		JSONObject para = new JSONObject();
		if (isFieldEmpty(wrkNameEdit)) {
			return;
		}
		if (isFieldEmpty(wrkMobileEdit)) {
			return;
		}
		try {
			para.put("ltd_wrkname", wrkNameEdit.getText().toString());
			para.put("ltd_wrktel", wrkTelEdit.getText().toString());
			para.put("ltd_wrkext", wrkExtEdit.getText().toString());
			para.put("ltd_wrkmobile", wrkMobileEdit.getText().toString());
			para.put("ltd_wrkemail", wrkEmailEdit.getText().toString());
			// Without isUpdate the request carries no contract_id, only the five contact fields.
			if(isUpdate) {
				para.put("contract_id", contractId);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The tag "insertcontract" is what onResult and onSuccess match to show the saved toast
		// and close the screen.
		new ApiRequest2(this).post("insertcontract" , userSession.getTargetUrlBase(), "web-prtyfix/service/oauth_data/contract/insert", para,  this.userSession.getAccessToken());
	}

	/**
	 * The "selectcontract" tag routes the response to fillContractForm through onResult or
	 * onSuccess.
	 */
	private void loadContract() {
		JSONObject para = new JSONObject();
		try {
			para.put("contract_id", this.contractId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		new ApiRequest2(this).post("selectcontract" , this.userSession.getTargetUrlBase(), "web-prtyfix/service/oauth_data/contract/select", para, this.userSession.getAccessToken());
	}

	@Override
	public void onResult(JSONArray paras, String apiName, JSONObject extraPara) {
		Log.i("FixaplyNewActivity", "ApiName = " + apiName + " para = " + paras);
		switch (apiName) {
			//專案查詢寫在這裡
			case "selectcontract":
				fillContractForm(paras);
				break;
			case "insertcontract":
				Toast.makeText(ContractCompEditActivity.this, "儲存成功", Toast.LENGTH_LONG).show();
				// RESULT_OK lets the screen that started this one know a save succeeded before
				// finish returns control to it.
				setResult(Activity.RESULT_OK);
				finish();
				break;
		}
	}

	//點選畫面左上角的回上頁按鈕要執行的動作
	public void closeScreen() {
		finish();
	}

	//點選畫面右上角的提交按鈕要執行動作
	public void submitForm() {
		insertContract();
	}

	@Override
	public void onError(String apiName, String returnCode, JSONObject extraPara) {
		AppLog.log("FixaplyNewActivity", "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + extraPara);
		try {
			String errorMessage = "";
			if (extraPara.has("message")) {
				errorMessage = extraPara.getString("message");
			} else {
				errorMessage = getString(R.string.unkoown_error);
			}
			// Keeps only the text after the first ':'. With no colon, indexOf gives -1, so +1
			// keeps the whole string: "E01:Bad id" becomes "Bad id".
			errorMessage = errorMessage.substring(errorMessage.indexOf(":") + 1);
			AppLog.log("FixaplyNewActivity", "message = " + errorMessage);
			Toast.makeText(ContractCompEditActivity.this, errorMessage, Toast.LENGTH_LONG).show();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onSuccess(String apiName, String returnCode, JSONObject para, JSONArray extra) {
		AppLog.log("FixaplyNewActivity", "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + extra + " extra = " + para);
		switch (apiName) {
			//專案查詢寫在這裡
			case "selectcontract":
				fillContractForm(extra);
				break;
			case "insertcontract":
				Toast.makeText(ContractCompEditActivity.this, "儲存成功", Toast.LENGTH_LONG).show();
				setResult(Activity.RESULT_OK);
				finish();
				break;
		}
	}

	@Override
	public void onFailure(JSONObject para, String apiName) {
		AppLog.logError("FixaplyNewActivity", "ApiName = " + apiName + " para = " + para);
		try {
			String errorMessage = "";
			if (para.has("message")) {
				errorMessage = para.getString("message");
			} else {
				errorMessage = getString(R.string.unkoown_error);
			}
			errorMessage = errorMessage.substring(errorMessage.indexOf(":") + 1);
			AppLog.log("FixaplyNewActivity", "message = " + errorMessage);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contract_comp_edit);
		GlobalConfig.getInstance().addActivity(this);
		setupNavigationBar();
		initComponents();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back-key event (repeat count 0) closes the screen; held-key repeats and
		// other keys go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Puts a back chevron on the left, wired through onBackClicked to closeScreen, and a save icon
	 * labelled 儲存 on the right, wired through onSaveClicked to submitForm and insertContract.
	 */
	public void setupNavigationBar() {
		NavigationBar navBar = NavigationBar.createDefault();
		View.OnClickListener onBackImgClicked = v -> ContractCompEditActivity.this.onBackClicked(v);
		View.OnClickListener onRightlickedUpdate = v -> ContractCompEditActivity.this.onSaveClicked(v);
		float iconSize = getResources().getDimension(R.dimen.pic_size);
		float titleSize = getResources().getDimension(R.dimen.text_size_title);
		float margin = getResources().getDimension(R.dimen.margin_plus_half);
		Integer securityColor = Color.WHITE;
		ImageView leftItemBack = NavigationBar.createImageView(this, R.drawable.icon_chevron_left, null, null, securityColor, onBackImgClicked);
		LinearLayout rightItemUpdate = NavigationBar.createImageTextLayout(this, R.drawable.icon_content_save, iconSize, iconSize,
				securityColor, "儲存", titleSize, securityColor, onRightlickedUpdate);
		navBar.addLeftView(leftItemBack);
		navBar.addRightViewWithMargin(rightItemUpdate, margin);
		navBar.setTitleText("專案編輯");
		FragmentManager fragmentManager = this.getSupportFragmentManager();
		FragmentTransaction t = fragmentManager.beginTransaction();
		Fragment checkView = fragmentManager.findFragmentById(R.id.modeltopLayout);
		// Adds the bar when the container is empty and replaces the existing fragment otherwise,
		// so calling this again leaves one bar instead of two.
		if (checkView == null) {
			t.add(R.id.modeltopLayout, navBar);
			t.commit();
		} else {
			t.replace(R.id.modeltopLayout, navBar);
			t.commit();
		}
	}
}
