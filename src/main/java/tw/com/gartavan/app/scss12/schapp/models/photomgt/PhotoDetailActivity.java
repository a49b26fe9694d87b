/*
 * Shows the detail screen for one photo. It reads the photo id from the launching Intent, asks the
 * server for that photo's record, and draws the image, report banner, memo, tag chips, date and
 * visibility line. The startup path runs from onCreate into initData, which binds views, reads
 * extras, builds the navigation bar, wires listeners and then calls fetchPhotoDetail. The reply
 * comes back through onApiResponse under "getPicList" and is handed to renderPhotoDetail. Editing
 * hands the same Intent to PhotoEditActivity, and any return reloads the record; reporting posts a
 * "report" request from a dialog, with a progress dialog shown until the reply or error arrives.
 */
package tw.com.gartavan.app.scss12.schapp.models.photomgt;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

import flowlayout.ItemParent;

import util.DateUtil;

import files.FileUtils;

import permission.PermissionUtil;
import dialogs.PreviewDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import callback.ApiCallback;

import network.ApiRequest;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.AppLog;
import app.core.GlobalConfig;

import account.AccountManager;

import model.UserProfile;

import base.BaseActivity;

/**
 * Implements ApiCallback so that every ApiRequest built with this activity delivers its reply
 * here; the detail fetch and the report post are told apart only by the apiName string passed when
 * sending.
 */
public class PhotoDetailActivity extends BaseActivity implements ApiCallback {

    /**
     * Log tag holding the simple class name, so "a.b.PhotoDetailActivity" becomes
     * "PhotoDetailActivity"; with no dot, lastIndexOf gives -1 and the whole name is kept.
     */
    private final String className = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);

    /**
     * Set in loadIntentExtras from the "id" extra, and 0 when that extra is absent; it is sent
     * with both the detail request and the report payload.
     */
    private int photoId;

    ImageView photoView;

    AlleTextView memoText, dateText;

    /**
     * Captured in bindViews before any recoloring, so a real memo can switch back to the layout's
     * colors after the grey placeholder was shown in an earlier render.
     */
    private ColorStateList memoDefaultColors;

    ImageView permissionIcon;

    AlleTextView permissionText;

    private GlobalConfig session;

    private ImageView editButton;

    private LinearLayout reportButton;

    private LinearLayout reportLayout;

    private AlleTextView reportText;

    private NewTagFlowLayout tagLayout;

    /**
     * Holds JSONObjects with "type" and "title" keys that feed the tag adapter by position;
     * renderPhotoDetail replaces it on every render.
     */
    private ArrayList tagItems = new ArrayList<>();

    private LayoutInflater inflater;

    private FileUtils helper;

    private ProgressDialog progressDialog;

    private PermissionUtil uiHelper;

    private UserProfile account;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = GlobalConfig.getInstance();
        session.addActivity(this);

        setContentView(R.layout.models_photo_detail);

        // Must follow setContentView, because bindViews inside initData looks up views in this
        // layout.
        initData();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) { //取得按鍵的事件
        // Only the first back-key event (repeat count 0) closes the screen; repeats from a held
        // key go to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getRepeatCount() == 0) {
            exit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads on any result, including a cancel, so changes made in PhotoEditActivity (started
        // with request code 100) show up once the user comes back.
        fetchPhotoDetail();
    }

    private void loadIntentExtras() {
        photoId = getIntent().getIntExtra("id", 0);

        // The "idarray" extra is only logged here; no other method reads it.
        int[] array = getIntent().getIntArrayExtra("idarray");

        for (int i : array) {
            AppLog.log(className, "i = " + i);
        }
    }

    private void initData() {
        helper = new FileUtils(this);
        uiHelper = new PermissionUtil(this);
        account = AccountManager.getInstance(this).getUserProfile();

        inflater = LayoutInflater.from(this);

        // A single progress dialog is shared by the report flow: submitReport shows it, and
        // onApiResponse or onApiError dismisses it for "report".
        progressDialog = new ProgressDialog(this);
        // The order matters: views are bound before anything writes to them, and fetchPhotoDetail
        // runs last because it needs photoId from loadIntentExtras.
        bindViews();
        loadIntentExtras();
        setupNavigationBar();
        setListeners();
        fetchPhotoDetail();
    }

    private View.OnClickListener onBackClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            exit();
        }
    };

    private void bindViews() {
        tagLayout = findViewById(R.id.libflowLayout);
        photoView = findViewById(R.id.photoView);
        memoText = findViewById(R.id.memoText);
        memoDefaultColors = memoText.getTextColors();
        dateText = findViewById(R.id.dateText);
        permissionIcon = findViewById(R.id.permissionPic);
        permissionText = findViewById(R.id.permissionText);
        editButton = findViewById(R.id.editBtn);
        reportButton = findViewById(R.id.reportBtn);
        reportLayout = findViewById(R.id.reportLayout);
        reportText = findViewById(R.id.reportText);

        int screenHeight = session.getScreenHeight();
        // Caps the photo at three quarters of the screen height. The multiply comes first, so 1918
        // gives 5754 / 4 = 1438 in integer math, and the fraction is applied once.
        photoView.setMaxHeight(screenHeight * 3 / 4);
    }


    private void renderPhotoDetail(JSONArray response) throws JSONException {
        // An empty array means the server found no record, so an error alert is shown and
        // confirming it closes the screen.
        if (response.length() < 1) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage("找不到照片資料")
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            exit();
                        }
                    })
                    .show();
            return;
        }

        JSONObject jo = response.getJSONObject(0);

        String oriFilePath = jo.optString("ori_file_path");
        // The full image URL is the server base with the record's relative path appended.
        final String imageUrl = session.getTargetUrlBase().concat(oriFilePath);

        String report = jo.optString("report");
        // Report code "1" and code "2" each show the banner with their own message; every other
        // value hides it, which also clears a banner left from an earlier render.
        if (report.equals("1") || report.equals("2")) {
            String reportMsg = report.equals("1") ? "該照片已被檢舉" : "該照片已被管理員下架";
            reportText.setText(reportMsg);
            reportLayout.setVisibility(View.VISIBLE);
        } else {
            reportLayout.setVisibility(View.GONE);
        }

        // Glide loads the image sized to the screen's width and height, and setMaxHeight above
        // still limits how tall it is drawn.
        Glide.with(this)
                .load(imageUrl)
                .apply(new RequestOptions().override(session.getScreenWidth(), session.getScreenHeight()))
                .into(photoView);

        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreviewDialog dialog = new PreviewDialog(PhotoDetailActivity.this, imageUrl);
                dialog.show();
            }
        });


        String memoStr = jo.optString("memo");
        // optString yields "" for both a missing and an empty memo, and either case shows the grey
        // placeholder hint.
        if (memoStr.equals("")) {
            memoText.setTextColor(Color.parseColor("#c7c7c7"));
            memoStr = "為這張照片增添一點記事吧";
        } else {
            // Restoring the saved colors is needed because this view may have been greyed by a
            // previous render before editing.
            memoText.setTextColor(memoDefaultColors);
        }
        memoText.setText(memoStr);

        // tag_event, tag_person and tag_cls are comma-separated strings, while tagpersondesclist
        // is a JSON array of display names; optJSONArray returns null when that key is missing or
        // not an array.
        String tagEvent = jo.optString("tag_event");
        String tagPerson = jo.optString("tag_person");
        JSONArray tagPersonDescList = jo.optJSONArray("tagpersondesclist");
        String tagCls = jo.optString("tag_cls");


        // A fresh list on each render keeps a reload from adding duplicate chips.
        tagItems = new ArrayList();

        if (!tagEvent.equals("")) {
            // Each comma-separated event becomes one chip, so "trip,sports" gives two;
            // String.split drops trailing empty pieces, so "trip," gives only one.
            String[] tagEventArray = tagEvent.split(",");
            for (String event : tagEventArray) {
                try {
                    JSONObject item = new JSONObject();
                    item.put("type", "event");
                    item.put("title", event);
                    tagItems.add(item);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Person chips use the display names from tagpersondesclist, while the ids in tag_person
        // are used only for the ownership check and the viewer count.
        if (tagPersonDescList != null) {
            for (int i = 0; i < tagPersonDescList.length(); i++){
                try {
                    JSONObject item = new JSONObject();
                    String personName = tagPersonDescList.getString(i);
                    item.put("type", "person");
                    item.put("title", personName);
                    tagItems.add(item);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Becomes true when the current user's id appears among the tag_person ids, so the
        // permission text does not count the user among "others".
        boolean isOwner = false;

        if (!tagPerson.equals("")) {
            String[] tagPersonArray = tagPerson.split(",");
            for (String person : tagPersonArray) {

                if (person.equals(account.getUserId())) {
                    isOwner = true;
                }
            }
        }

        if (!tagCls.equals("")) {
            String[] classArray = tagCls.split(",");
            for (String cls : classArray) {
                try {
                    JSONObject item = new JSONObject();
                    item.put("type", "cls");
                    item.put("title", cls);
                    tagItems.add(item);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Chips are added in a fixed order: events first, then persons, then classes.
        tagLayout.setAdapter(new TagAdapter(tagItems) {

            @Override
            public View getView(ItemParent parent, int position, Object data) {
                // Casting is safe for this list because every entry added above is a JSONObject.
                return createItemView(parent, position, (JSONObject)data);
            }

            public View createItemView(ItemParent parent, int position, JSONObject object) {
                View view = inflater.inflate(R.layout.models_photo_new_lib_item, parent, false);

                LinearLayout layout = view.findViewById(R.id.layout);
                TextView tagText = view.findViewById(R.id.tagText);
                TextView titleText = view.findViewById(R.id.titleText);
                ImageView delButton = view.findViewById(R.id.delBtn);
                // The delete button is hidden because chips on this screen are read-only.
                delButton.setVisibility(View.GONE);


                // Reads the entry again from tagItems by position instead of using the passed
                // object; both come from the same list.
                JSONObject item = (JSONObject) tagItems.get(position);
                String type = item.optString("type");
                titleText.setText(item.optString("title"));

                // Event chips get "#" on blue, class chips "@" on green and person chips "@" on
                // pink; any other type keeps the layout's default background.
                switch (type) {
                    case "event":
                        tagText.setText("#");
                        layout.setBackgroundResource(R.drawable.pub_bg_blue5);
                        break;

                    case "cls":
                        tagText.setText("@");
                        layout.setBackgroundResource(R.drawable.pub_bg_green3);
                        break;

                    case "person":
                        tagText.setText("@");
                        layout.setBackgroundResource(R.drawable.pub_bg_pink3);
                        break;

                }

                return view;
            }
        });

        String displayDate = DateUtil.formatDate(jo.optString("tag_time"), false, "71");

        dateText.setText(displayDate);

        String permissionFlag = jo.optString("permission");

        // Permission "1" shows the lock and names who may view the photo; any other value shows
        // the open lock and the public label.
        if (permissionFlag.equals("1")) {
            permissionIcon.setImageResource(R.drawable.icon_lock);

            String permissionStr = account.getName().concat("可瀏覽");
            if (!tagPerson.equals("")) {
                // Example: tag_person "u1,u2,u3" gives 3, and if the user is u2 the other count is
                // 2; if the user is not tagged it stays 3.
                int tagPersonCount = tagPerson.split(",").length;
                int otherCount = isOwner ? tagPersonCount-1 : tagPersonCount;
                permissionStr = String.format("%s和其他%d人可瀏覽", account.getName(), otherCount);
            }

            permissionText.setText(permissionStr);

        } else {
            permissionIcon.setImageResource(R.drawable.icon_lock_open);
            permissionText.setText("公開");

        }

    }

    private void setListeners() {
        editButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The rapid-click check drops taps that come too close together, so the editor is
                // not opened twice.
                if (session.isRapidClick()) {
                    return;
                }
                // The activity's own Intent object is retargeted, so the editor gets the same "id"
                // and "idarray" extras.
                Intent intent = getIntent();
                intent.setClass(PhotoDetailActivity.this, PhotoEditActivity.class);
                startActivityForResult(intent, 100);
            }
        });

        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (session.isRapidClick()) {
                    return;
                }
                showReportDialog();
            }
        });
    }


    private void setupNavigationBar() {
        NavigationBar fragment = NavigationBar.createDefault();
        ImageView leftButton = NavigationBar.createImageView(this, R.drawable.icon_chevron_left, null, null, Color.WHITE, onBackClick);
        fragment.setTitleText("照片管理");
        fragment.addLeftView(leftButton);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // Adds the bar when the container is empty and replaces the existing fragment otherwise,
        // so running this again does not stack bars.
        if (fm.findFragmentById(R.id.modeltopLayout) == null) {
            transaction.add(R.id.modeltopLayout, fragment);
            transaction.commit();
        } else {
            transaction.replace(R.id.modeltopLayout, fragment);
            transaction.commit();

        }
    }

    private void showReportDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.dialog_photomgt_report, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setView(layout);

        EditText reasonEdit = layout.findViewById(R.id.memoEdit);
        TextView userText = layout.findViewById(R.id.nameText);
        TextView dateText = layout.findViewById(R.id.timeText);
        AlleTextView confirmButton = layout.findViewById(R.id.confirmBtn);
        AlleTextView cancelButton = layout.findViewById(R.id.cancelBtn);

        String re_user_name;
        // Parent logins ("par") show the name with a parent suffix; every other login shows title,
        // a space and the name.
        if (account.getLoginType().equals("par")) {
            re_user_name = account.getName().concat("的家長");
        } else {
            re_user_name = account.getTitle().concat(" ").concat(account.getName());
        }

        String reportDate = DateUtil.formatDate(DateUtil.now(14), false, "8");

        userText.setText("檢舉人 " + re_user_name);
        dateText.setText("檢舉時間 " + reportDate);

        // The reporter name and memo are read when confirm is tapped; the dialog is dismissed
        // whether or not building the payload succeeded.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (session.isRapidClick()) {
                    return;
                }

                JSONObject jo = new JSONObject();
                try {
                    jo.put("method", "report");
                    jo.put("id", photoId);
                    jo.put("re_memo", reasonEdit.getText().toString());
                    jo.put("re_user_name", re_user_name);
                    // submitReport shows the progress dialog, which the "report" reply or error
                    // later dismisses.
                    submitReport(jo);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                dialog.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }


    /**
     * Confirms to the user that the report was sent; its only button closes the dialog.
     */
    private void showReportResult() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.dialog_photomgt_report_result, null);
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setView(layout);

        AlleTextView confirmButton = layout.findViewById(R.id.confirmBtn);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @Override
    public void onApiResponse(JSONArray response, String apiName, JSONObject para) throws JSONException {
        AppLog.log(className, "ApiName = " + apiName + " para = " + response);

        // Unknown api names are ignored; "getPicList" is the tag fetchPhotoDetail uses even though
        // its method field is getPicDetail.
        switch (apiName) {
            case "getPicList":
                renderPhotoDetail(response);
                break;

            case "report":
                progressDialog.dismiss();
                showReportResult();
                break;

        }
    }

    public void exit() {
        finish();
    }

    @Override
    public void onApiError(JSONObject error, String apiName) {
        // Only the report flow shows the progress dialog, so only a report error dismisses it.
        if ("report".equals(apiName)) {
            progressDialog.dismiss();
        }
        try {
            String message;
            if (error.has("message")) {
                message = error.getString("message");
            } else {
                message = getString(R.string.unkoown_error);
            }

            // Shows the text after the first colon, so "E01: timeout" becomes " timeout"; with no
            // colon, indexOf gives -1 and the whole message is kept.
            String displayMessage = message.substring(message.indexOf(":") + 1);

            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(displayMessage)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Sends a GET with the session's base URL and access token; the reply arrives in onApiResponse
     * tagged "getPicList" and is rendered there.
     */
    protected void fetchPhotoDetail() {
        try {
            JSONObject parameter = new JSONObject();
            parameter.put("method", "getPicDetail");
            parameter.put("id", photoId);
            new ApiRequest(this)
                    .sendGet("getPicList", session.getTargetUrlBase(), parameter, session.getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the progress dialog before posting, so the report's reply or error path must dismiss
     * it.
     */
    protected void submitReport(JSONObject parameter) {
        try {
            progressDialog.show();
            new ApiRequest(this)
                    .sendPost("report", session.getTargetUrlBase(), parameter, session.getAccessToken());

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
