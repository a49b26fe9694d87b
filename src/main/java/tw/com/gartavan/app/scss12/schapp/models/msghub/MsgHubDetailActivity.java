/*
 * Shows one message-hub message on a detail screen and carries out the action attached to it.
 * onCreate sets the layout, then initScreen binds the views, styles them and reads the launch
 * extras. It then either passes those extras on to MainActivity when no target URL base is set, or
 * sends a "getappmessage" request. The result comes back through onApiSuccess or onApiError:
 * success fills the views in showMessage, and failure shows a dialog that closes the screen.
 * messageData and openFromNotification are shared between the fill step and the click listeners it
 * installs.
 */
package tw.com.gartavan.app.scss12.schapp.models.msghub;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.msghub.MsgHubUtil;

import util.DateUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import callback.ApiCallback2;

import request.ApiRequest2;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.MainActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.HomePageNewActivity;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import role.RoleChecker;

import app.core.AppLog;
import core.AppSettings;

import manager.ContactManager;
import data.ModuleManager;
import account.AccountManager;

import model.ContactInfo;
import model.ModuleInfo;
import model.UserProfile;

import base.BaseActivity;

import app.util.ViewStyler;
import app.util.ViewUtils;
import config.AppConfig;

public class MsgHubDetailActivity extends BaseActivity implements ApiCallback2
{
    /**
     * Log tag made of the class name after its last dot, e.g. "a.b.MsgHubDetailActivity" gives
     * "MsgHubDetailActivity"; with no dot, lastIndexOf returns -1 and the whole name is kept.
     */
    private final String simpleName = getClass().getName().substring(getClass().getName().lastIndexOf(".") + 1);

    /**
     * First object of the fetched array, set in showMessage; the action button's listener later
     * reads its "id" from here.
     */
    private JSONObject messageData;
    /**
     * Taken from the "notification" extra; showMessage clears it right before acting on it, so the
     * automatic action runs at most once.
     */
    boolean openFromNotification;
    /**
     * Id sent in the fetch request; it is 0 when the extra is missing or empty.
     */
    private int messageId;


    private AlleTextView nameView;
    private AlleTextView timeView;
    private AlleTextView titleView;
    private AlleTextView fileView;
    private AlleTextView linkView;
    private AlleTextView contentView;
    private AlleTextView actionView;

    private ImageView statusIcon;
    private ImageView attachIcon;
    private ImageView linkIcon;
    private ImageView fileIcon;

    private RelativeLayout rootLayout;
    private LinearLayout fileLayout;
    private LinearLayout linkLayout;
    private LinearLayout actionLayout;

    /**
     * Dimension resources converted through ViewUtils.pxToDp in initScreen and used as padding in
     * setupBackgrounds.
     */
    float margin;
    float halfMargin;

    private AppSettings session;
    private UserProfile profile;


    /**
     * Both values are computed once, when the activity instance is constructed; showMessage checks
     * whether the send time starts with either one to choose its format code.
     */
    String sessionToken = DateUtil.currentDate(8);
    String encodedToken = DateUtil.addDays(sessionToken,  -1);

    /**
     * Single exit path, used by the back arrow, the back key, both error dialogs and the redirect
     * to MainActivity.
     */
    private void closeScreen()
    {
        this.finish();
    }

    /**
     * Reads the launch extras and decides whether this screen fetches the message itself or hands
     * off to MainActivity.
     */
    private void readIntentExtras()
    {
        Bundle extras = this.getIntent().getExtras();
        this.openFromNotification = extras.getBoolean("notification", false);

        String messageId = extras.getString("messageid", "");

        // A missing or empty id becomes "0"; a non-numeric id makes Integer.parseInt throw.
        if (messageId == null || messageId.equals(""))
        {
            messageId = "0";
        }

        this.messageId = Integer.parseInt(messageId);

        // With no target URL base configured, all extras, including messageid and notification,
        // are forwarded to MainActivity in a new task, and this screen closes without fetching.
        if (AppSettings.getInstance().getTargetUrlBase().isEmpty())
        {
            final Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtras(extras);
            startActivity(intent);
            this.closeScreen();
        }
        else
        {
            this.fetchMessage();
        }
    }

    /**
     * Order matters: session and profile must be set before readIntentExtras, because fetchMessage
     * reads both. bindViews must also run before styling and before any result arrives, since
     * those steps use the bound views.
     */
    private void initScreen()
    {
        this.session = AppSettings.getInstance();
        this.profile = AccountManager.getInstance(this).getProfile();

        // Dimensions come back in pixels and are turned into dp before being passed to ViewStyler.
        this.halfMargin = ViewUtils.pxToDp(this.getResources().getDimension(R.dimen.margin_half), this);
        this.margin = ViewUtils.pxToDp(this.getResources().getDimension(R.dimen.margin), this);

        this.bindViews();
        this.setupBackgrounds();
        this.readIntentExtras();
        this.setupNavigationBar();
    }

    private void onBackClick(View v){
        this.closeScreen();
    }

    /**
     * The content text gets a grey rounded fill with half-margin padding; the file and link boxes
     * share a translucent white fill, a grey border and full-margin padding.
     */
    private void setupBackgrounds(){
        ViewStyler.with(this)
            .fillColor("#EEEEEE")
            .cornerRadius(5.0f)
            .padding(halfMargin, halfMargin, halfMargin, halfMargin).applyTo(this.contentView);

        ViewStyler.with(this)
                .fillColor("#b3ffffff")
                .cornerRadius(20.0f)
                .stroke(1.0f, "#BDBDBD")
                .outline(1.0f, "#BDBDBD")
                .padding(margin, margin, margin, margin)
                .applyToAll(new View[]{this.fileLayout, this.linkLayout});
    }

    /**
     * Only the first element of values is used. An empty array leaves the root layout hidden and
     * shows an error dialog whose confirm button closes the screen.
     */
    private void showMessage(JSONArray values) throws JSONException
    {
        if (values.length() > 0) {
            this.rootLayout.setVisibility(View.VISIBLE);
            this.messageData = values.getJSONObject(0);
            AppLog.debug(this.simpleName, "data = " + this.messageData);

            // Each top-level field stays "" when its key is absent, so the views below never
            // receive a missing value.
            String ownerId = "";
            String title = "";
            String sender = "";
            String content = "";

            if (this.messageData.has("vle_owen"))
            {
                ownerId = this.messageData.getString("vle_owen");

            }

            if (this.messageData.has("sms_title"))
            {
                title = this.messageData.getString("sms_title");
            }

            if (this.messageData.has("sms_schsnd"))
            {
                sender = this.messageData.getString("sms_schsnd");
            }



            // sender holds the send time; a prefix match against either token picks format code
            // "41", and anything else uses "31".
            if(sender.startsWith(sessionToken)||sender.startsWith(encodedToken)){
                sender = DateUtil.format(sender,false,"41");
            }else{
                sender = DateUtil.format(sender,false,"31");
            }

            if (this.messageData.has("sms_cont"))
            {
                content = this.messageData.getString("sms_cont");
            }

            String rawData = "";
            if (this.messageData.has("rawdata"))
            {
                rawData = this.messageData.getString("rawdata");
            }

            // rawdata is a JSON object stored as a string inside the message. Malformed text makes
            // the JSONObject constructor throw JSONException, which leaves showMessage and
            // onApiSuccess.
            if (!rawData.equals("")){

                JSONObject rawdata = new JSONObject(rawData);

                // Default labels apply when the keys are absent: "附件" (attachment) for the file
                // and "連結" (link) for the link.
                String filename = "附件";
                String file = "";
                String linename = "連結";
                String link = "";
                if (rawdata.has("filename"))
                {
                    filename= rawdata.getString("filename");
                }
                if (rawdata.has("file"))
                {
                    file = rawdata.getString("file");
                }
                if (rawdata.has("linkname"))
                {
                    linename = rawdata.getString("linkname");
                }
                if (rawdata.has("link"))
                {
                    link = rawdata.getString("link");
                }

                if(!file.equals("")){
                    AppLog.debug(this.simpleName, "file = " + file);
                    // The extension is whatever follows the last dot, e.g. "report.final.pdf"
                    // splits into [report, final, pdf] and gets the pdf icon. Matching is
                    // case-sensitive, so "PDF" falls to the generic icon, and a name with no dot
                    // is compared as a whole.
                    String [] split = file.split("\\.");
                    switch (split[split.length-1]){
                        case "doc" :
                            this.fileIcon.setImageResource(R.drawable.icon_doc);
                            break;
                        case "jpg" :
                            this.fileIcon.setImageResource(R.drawable.icon_jpg);
                            break;
                        case "mp3" :
                            this.fileIcon.setImageResource(R.drawable.icon_mp3);
                            break;
                        case "mp4" :
                            this.fileIcon.setImageResource(R.drawable.icon_mp4);
                            break;
                        case "pdf" :
                            this.fileIcon.setImageResource(R.drawable.icon_pdf);
                            break;
                        case "png" :
                            this.fileIcon.setImageResource(R.drawable.icon_png);
                            break;
                        case "ppt" :
                            this.fileIcon.setImageResource(R.drawable.icon_ppt);
                            break;
                        case "txt" :
                            this.fileIcon.setImageResource(R.drawable.icon_txt);
                            break;
                        case "xls" :
                            this.fileIcon.setImageResource(R.drawable.icon_xls);
                            break;
                        case "xml" :
                            this.fileIcon.setImageResource(R.drawable.icon_xml);
                            break;
                        case "zip" :
                            this.fileIcon.setImageResource(R.drawable.icon_zip);
                            break;
                        default:
                            this.fileIcon.setImageResource(R.drawable.icon_file);
                            break;
                    }
                }


                // For "sys_admin" the sender name is the first module whose key matches rawdata's
                // "module", or "系統訊息" (system message) when none matches. Other owners get their
                // contact name, or blank when the contact is unknown.
                if (ownerId.equals("sys_admin")){
                    String module = "";

                    if (rawdata.has("module"))
                    {
                        module = rawdata.getString("module");
                    }

                    List<ModuleInfo> modulesInfo = ModuleManager.getInstance(this).findByModule(module);
                    if (modulesInfo.size() > 0) {
                        ModuleInfo moduleInfo = modulesInfo.get(0);
                        this.nameView.setText(moduleInfo.getName());
                    }else{
                        this.nameView.setText("系統訊息");
                    }
                }else {
                    ContactInfo contactInfo = ContactManager.getInstance(this).findById(ownerId);
                    if (contactInfo != null) {
                        this.nameView.setText(contactInfo.getName());
                    }else{
                        this.nameView.setText("");
                    }
                }
                // Visibility depends on whether the "file" key is present, not on its value. An
                // empty value still shows the box, but the switch above skipped setting its icon.
                if (rawdata.has("file")){
                    this.attachIcon.setVisibility(View.VISIBLE);
                    this.fileLayout.setVisibility(View.VISIBLE);
                    this.fileView.setText(filename);

                    // Copied into a final local so the anonymous listener can capture it.
                    final String fileUrl = file;
                    this.fileView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String url = fileUrl;
                            if (!url.startsWith("http")){
                                url = "http://" + fileUrl;
                            }
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                        }
                    });

                }else{
                    // INVISIBLE keeps the icon's space in the row, whereas GONE removes the whole
                    // box from the layout.
                    this.attachIcon.setVisibility(View.INVISIBLE);
                    this.fileLayout.setVisibility(View.GONE);
                }
                if (rawdata.has("link")){
                    this.linkIcon.setVisibility(View.VISIBLE);
                    this.linkLayout.setVisibility(View.VISIBLE);
                    this.linkView.setText(linename);

                    final String linkUrl = link;
                    this.linkView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String url = linkUrl;
                            if (!url.startsWith("http")){
                                url = "http://" + linkUrl;
                            }
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                        }
                    });

                }else{
                    this.linkIcon.setVisibility(View.INVISIBLE);
                    this.linkLayout.setVisibility(View.GONE);
                }

                // A "par_attention" value of exactly "1" gives a pink highlight background; any
                // other value, or no key, gives white.
                if (rawdata.has("par_attention") && rawdata.optString("par_attention").equals("1")) {
                    this.rootLayout.setBackgroundColor(Color.parseColor("#FFD2D2"));
                } else {
                    this.rootLayout.setBackgroundColor(Color.WHITE);
                }


                // optString returns "" for a missing key, so the action row appears only when
                // "action" is present and non-empty.
                if(!rawdata.optString("action").isEmpty() ){
                    this.actionLayout.setVisibility(View.VISIBLE);

                    // "前往" (go to) is the button label unless rawdata supplies "actionname".
                    String actionName = "前往";
                    String module = "";

                    if (rawdata.has("actionname"))
                    {
                        actionName = rawdata.getString("actionname");

                    }
                    if (rawdata.has("module"))
                    {
                        module = rawdata.getString("module");
                    }
                    this.actionView.setText(actionName);
                    this.actionView.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View view) {

                            // The recipient fields go to RoleChecker.findIdentity. A null result
                            // runs the action here through MsgHubUtil. A non-null result reopens
                            // HomePageNewActivity with the message id and these fields, with
                            // notification set to true, and finishes this screen.
                            try {
                                String revrole =  rawdata.optString("revrole");
                                String revposid = rawdata.optString("revposid");
                                String revstdid = rawdata.optString("revstdid");

                                if(RoleChecker.findIdentity(revrole,revposid,revstdid)==null) {
                                    MsgHubUtil.handleAction(MsgHubDetailActivity.this, rawdata);
                                }else{
                                        Bundle extras = new Bundle();
                                        // getInt throws JSONException when the message has no
                                        // "id"; the catch below only prints it, so the click then
                                        // does nothing.
                                        extras.putString("messageid", String.valueOf(MsgHubDetailActivity.this.getMessageData().getInt("id")));
                                        extras.putString("revrole",revrole);
                                        extras.putString("revposid",revposid);
                                        extras.putString("revstdid",revstdid);

                                        extras.putBoolean("notification", true);
                                        Intent intent = new Intent(MsgHubDetailActivity.this, HomePageNewActivity.class);
                                        // CLEAR_TOP together with SINGLE_TOP reuses an existing
                                        // HomePageNewActivity in the task rather than stacking a
                                        // new copy.
                                        intent.setFlags(
                                                Intent.FLAG_ACTIVITY_CLEAR_TOP
                                                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        intent.putExtras(extras);

                                        startActivity(intent);
                                        MsgHubDetailActivity.this.finish();


                                    }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    // When opened from a notification, the action fires automatically. The flag is
                    // cleared first, so a later call to showMessage does not fire it again.
                    if (this.openFromNotification)
                    {
                        this.openFromNotification = false;
                        this.actionView.performClick();
                    }
                }
                else
                {
                    // Without an action, only the "app_authorize_weblogin" module acts on its own,
                    // and only when the screen was opened from a notification, once.
                    this.actionLayout.setVisibility(View.GONE);
                    String module = "";
                    if (rawdata.has("module"))
                    {
                        module = rawdata.getString("module");
                    }
                    if ("app_authorize_weblogin".equals(module))
                    {
                        if (this.openFromNotification)
                        {
                            this.openFromNotification = false;
                            Intent intent = new Intent();
                            MsgHubUtil.handleAction(this, rawdata);
                        }
                    }
                }

            }
            else
            {
                // With no rawdata, both icons are hidden and the sender name is resolved as above,
                // except that "sys_admin" always shows "系統訊息"; the file and link boxes are not
                // touched here.
                this.linkIcon.setVisibility(View.INVISIBLE);
                this.attachIcon.setVisibility(View.INVISIBLE);
                if (ownerId.equals("sys_admin")){
                    this.nameView.setText("系統訊息");
                }else {
                    ContactInfo contactInfo = ContactManager.getInstance(this).findById(ownerId);
                    if (contactInfo != null) {
                        this.nameView.setText(contactInfo.getName());
                    }else{
                        this.nameView.setText("");
                    }
                }
            }



            this.titleView.setText(title);
            this.timeView.setText(sender);
            this.contentView.setText(content);

            // A message with a "read_time" key counts as read.
            if (this.messageData.has("read_time"))
            {
                this.statusIcon.setImageResource(R.drawable.icon_read_msg);
            }
            else
            {
                this.statusIcon.setImageResource(R.drawable.icon_new_msg);
                // For an unread message the stored unread count drops by one with a floor of zero,
                // e.g. 3 becomes 2 while 0 or a negative value becomes 0. This happens once per
                // showMessage call.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                int badgeCount = prefs.getInt("apps_unread_count", 0);
                if (badgeCount < 1)
                {
                    badgeCount = 0;
                }
                else
                {
                    badgeCount--;
                }
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("apps_unread_count", badgeCount);
                editor.apply();
            }
        }
        else
        {
            // Empty result: a dialog says "無法取得通知資料" (notification data unavailable), and
            // confirming closes the screen.
            try
            {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.error)
                        .setMessage("無法取得通知資料")
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        closeFromDialog();
                                    }
                                }
                        )
                        .show();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Lets the anonymous action listener read the message fetched most recently.
     */
    private JSONObject getMessageData()
    {
        return this.messageData;
    }

    /**
     * Looks up every view the other methods use; it must run after setContentView in onCreate.
     */
    private void bindViews(){
        this.rootLayout = this.findViewById(R.id.layoutR);
        this.nameView = this.findViewById(R.id.nameText);
        this.timeView = this.findViewById(R.id.timeText);
        this.titleView = this.findViewById(R.id.titleText);
        this.fileView = this.findViewById(R.id.fileText);
        this.linkView = this.findViewById(R.id.linkText);
        this.contentView = this.findViewById(R.id.contentText);
        this.actionView = this.findViewById(R.id.actionText);
        this.statusIcon = this.findViewById(R.id.msgIcon);
        this.attachIcon = this.findViewById(R.id.attachIcon);
        this.linkIcon = this.findViewById(R.id.linkIcon);
        this.fileIcon = this.findViewById(R.id.fileIcon);
        this.fileLayout = this.findViewById(R.id.fileLayout);
        this.linkLayout = this.findViewById(R.id.linkLayout);
        this.actionLayout = this.findViewById(R.id.actionLayout);
    }

    /**
     * The back chevron routes to onBackClick. If a fragment already sits in the container it is
     * replaced rather than added, so there is never a second bar on top of it.
     */
    private void setupNavigationBar(){
        NavigationBar nav = NavigationBar.createDefault();
        View.OnClickListener backClick = (v) -> this.onBackClick(v);
        nav.addLeftView(NavigationBar.createImageView(this, R.drawable.icon_chevron_left, null, null, Color.WHITE, backClick));
        nav.setTitleText(this.getString(R.string.msghub_title));
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if(fragmentManager.findFragmentById(R.id.modeltopLayout)==null){
            transaction.add(R.id.modeltopLayout, nav);
            transaction.commit();
        }else {
            transaction.replace(R.id.modeltopLayout, nav);
            transaction.commit();
        }
    }



    /**
     * Shows the server message in a dialog that closes the screen. A null para throws inside the
     * try and is only printed, so no dialog appears.
     */
    @Override
    public void onApiError(String apiName, String returnCode, JSONObject para)
    {
        AppLog.debug(this.simpleName, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + para);

        try
        {
            String message = getString(R.string.unkoown_error);
            if (para.has("message"))
            {
                message = para.getString("message");
            }
            // Keeps the text after the first colon, e.g. "E01:Not found" becomes "Not found"; with
            // no colon, indexOf returns -1, so the start is 0 and the whole text is kept.
            message = message.substring(message.indexOf(":") + 1);
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    closeFromDialog();
                                }
                            }
                    )
                    .show();

            // A failed authorization request also shows a "授權失敗" (authorization failed) toast;
            // other API names are passed to MsgHubUtil.
            switch (apiName)
            {
                case "web_postLoginAuth":
                    Toast.makeText(this, "授權失敗", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    MsgHubUtil.handleApiError(apiName, returnCode, para);
                    break;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Called from the dialog buttons; it keeps the close path the same as every other exit.
     */
    private void closeFromDialog()
    {
        this.closeScreen();
    }

    /**
     * Dispatches each result by API name: the message fetch fills the screen, and the
     * authorization reply only shows a toast.
     */
    @Override
    public void onApiSuccess(String apiName, String returnCode, JSONObject para, JSONArray values) throws JSONException
    {
        AppLog.debug(this.simpleName, "ApiName = " + apiName + " returnCode = " + returnCode + " para = " + values + " extra = " + para);
        switch (apiName)
        {
            case "getappmessage":
                this.showMessage(values);
                break;
            case "web_postLoginAuth":
                // A reply value of "1" means success; AppConfig.authorizeAccepted picks between
                // "授權成功" (authorized) and "拒絕授權成功" (rejection recorded). Any other value shows
                // "授權失敗", and an empty array shows nothing.
                if (values.length() > 0)
                {
                    JSONObject valueData = values.getJSONObject(0);
                    String value = valueData.optString("value");
                    if ("1".equals(value))
                    {
                        if (AppConfig.authorizeAccepted)
                        {
                            Toast.makeText(this, "授權成功", Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            Toast.makeText(this, "拒絕授權成功", Toast.LENGTH_SHORT).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, "授權失敗", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            default:
                MsgHubUtil.handleApiSuccess(apiName, returnCode, para, values);
                break;
        }
    }

    /**
     * setContentView must come before initScreen, because bindViews finds the views in that
     * layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.models_msghub_detail);
        AppSettings.getInstance().registerActivity(this);
        this.initScreen();
    }


    /**
     * Only the first back-key event closes the screen and consumes it; repeat events from a held
     * key, and all other keys, go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0)
        {
            this.closeScreen();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Builds the request body from the app id, the message id and the user's role, adding revstdid
     * only when the role is "par". The reply arrives under the name "getappmessage". Any exception
     * is only printed, so the screen stays empty.
     */
    protected void fetchMessage()
    {
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("appid", session.getAppId());
            jsonObject.put("id", this.messageId);
            jsonObject.put("revrole", profile.getRole());
            if (profile.getRole().equals("par")) {
                jsonObject.put("revstdid", profile.getStudentId());
            }

            ApiRequest2 request = new ApiRequest2(this);
            request.sendRequest("getappmessage", session.getTargetUrlBase(), "web-msg_hub/service/oauth_data/appmessage/select", jsonObject, session.getAccessToken());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

}
