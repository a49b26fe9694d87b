/*
 * Lists the venues the user manages, each row with a use-record button and, where allowed, an
 * open-door button. onCreate builds the navigation bar and a SignLogLoader. The loader's callback
 * hands the row list to showItems, which rebuilds the adapter, and the adapter binds each row
 * through bindItem. Opening a door first asks for confirmation; openDoor then registers the row's
 * equipment with the loader and asks it to load the log for the row's lsnsub_id. A "signlog"
 * result reaching onApiResult is shown as a list dialog, and failures show the server's message.
 * The use-record button starts ClassmgtUseRecordActivity with the row's lsnsub_id.
 */
package tw.com.gartavan.app.scss12.schapp.models.classmgt;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.AlbumAdapter;
import adapter.ItemViewHolder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.internal.StringUtil;

import callback.ApiCallback2;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.AppLog;
import app.core.GlobalConfig;

import account.AccountManager;
import data.ModuleManager;

import model.UserProfile;

import base.BaseActivity;

import app.util.AlertDialogBuilder;

public class ClassmgtActivity extends BaseActivity implements ApiCallback2 {
    /**
     * The simple class name, used as the log tag. "a.b.ClassmgtActivity" yields
     * "ClassmgtActivity", because everything up to the last dot is dropped.
     */
    final private String className = getClass().getName().substring(getClass().getName().lastIndexOf(".")+1);

    private GlobalConfig session;
    private UserProfile userProfile;
    private String webUrl = "";
    private ProgressDialog progressDialog;

    private RecyclerView recyclerView;
    private AlleTextView emptyText;

    /**
     * Raw list of row objects, replaced wholesale each time showItems runs.
     */
    private List items = new ArrayList();
    private AlbumAdapter adapter;
    /**
     * Supplies the row list and decides whether open-door buttons may show; also receives
     * equipment and log requests from openDoor.
     */
    private SignLogLoader signLogLoader;
    private final Calendar cal = Calendar.getInstance();

    private void showSignLog(JSONArray data) {
        // The entries have no click handler; only the "確定" button closes the dialog.
        new AlertDialog.Builder(this).setTitle(R.string.classmgt_pass_record).setItems(buildSignLogItems(data), null).setNegativeButton("確定", null).show();
    }

    /**
     * Builds one line per log entry. Each line starts with "name", or with "cardnumber" when the
     * name is empty, followed by logtime cut to at most 19 characters. An empty array gives no
     * lines. A missing name or cardnumber counts as empty. If an entry is not an object, the loop
     * stops and the remaining slots stay null.
     */
    private String[] buildSignLogItems(JSONArray data) {
        if (data.length() < 1) {
            return new String[0];
        }

        String[] logs = new String[data.length()];
        try {
            for (int i = 0; i < data.length(); i++) {
                JSONObject item = data.getJSONObject(i);

                String logtime = "";
                if (item.has("logtime"))
                    logtime = item.getString("logtime");
                // The "\r\n" puts the time on its own line under the name or card number in the
                // dialog.
                if (item.optString("name").length() > 0)
                    logs[i] = item.optString("name") + ": \r\n" + logtime.substring(0, Math.min(19, logtime.length()));
                else
                    logs[i] = item.optString("cardnumber") + ": \r\n" + logtime.substring(0, Math.min(19, logtime.length()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return logs;
    }

    private void showItems(List _items) {
        items = _items;
        // The empty-state text is visible exactly when the list has no items.
        if (items.size() > 0) {
            emptyText.setVisibility(View.GONE);
        }
        else {
            emptyText.setVisibility(View.VISIBLE);
        }
        // Each call builds a new adapter and layout manager. The adapter calls bindItem for every
        // row using the item layout given here.
        adapter = new AlbumAdapter(this, R.layout.models_classmgt_simple_adapter_item, (holder, item, position) -> bindItem(holder, item, position));
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        adapter.setItems(items);
    }

    private void openDoor(JSONObject item, int lsnsubId, View v) {
        try {
            // "eqips" is a JSON array stored as a string inside the row. A blank value skips
            // equipment registration, but the log is still requested.
            String eqipsStr = item.optString("eqips");
            if (!StringUtil.isBlank(eqipsStr)) {
                JSONArray eqips = new JSONArray(eqipsStr);
                for (int i=0; i<eqips.length(); i++) {
                    // optJSONObject gives null for an entry that is not an object, and that null
                    // is passed to the loader as is.
                    JSONObject eqip = eqips.optJSONObject(i);
                    signLogLoader.addEquipment(eqip);
                }
            }
            // The id is sent as its decimal text, so 42 becomes "42".
            signLogLoader.loadLog(String.valueOf(lsnsubId));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void confirmOpenDoor(JSONObject item, int lsnsubId, View v) {
        // Not cancelable, so only the two buttons close it, and only the positive one goes on to
        // openDoor.
        AlertDialogBuilder.create(this)
                .setCancelable(false)
                .setTitle(getString(R.string.notice))
                .setMessage(getString(R.string.classmgt_open_door_check))
                .setPositiveButton(getString(R.string.confirm), (view) -> openDoor(item, lsnsubId, view))
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
    }

    private void openPassRecord(int lsnsubId, View v) {
        Intent intent = new Intent(this, ClassmgtUseRecordActivity.class);
        // Passed as an int extra under the key "lsnsub_id".
        intent.putExtra("lsnsub_id", lsnsubId);
        startActivity(intent);
    }

    private void onBackClick (View v) {
        closeActivity();
    }

    private void bindItem(ItemViewHolder holder, JSONObject item, int position) {
        AlleTextView classroom = (AlleTextView) holder.findView(R.id.administration_classroom);
        AlleTextView classadmin = (AlleTextView) holder.findView(R.id.administration_people);
        AlleTextView passRecord = (AlleTextView) holder.findView(R.id.administration_passRecord);
        AlleTextView openDoor = (AlleTextView) holder.findView(R.id.administration_openDoor);

        try {
            String classroom_val = item.optString("classroom");
            String classadmin_val = item.optString("classadmin");
            String eqips_val = item.optString("eqips");
            // optInt returns 0 when "lsnsub_id" is missing or not a number, and that 0 is then
            // used for both buttons.
            int lsnsubId = item.optInt("lsnsub_id");

            classroom.setText(classroom_val);
            // An empty administrator is shown as "無".
            classadmin_val = classadmin_val.equals("")?"無":classadmin_val;
            classadmin.setText("管理人："+classadmin_val);

            // Listeners are set on every bind and capture this row's item and id, so a reused row
            // view acts for the row it now shows.
            openDoor.setOnClickListener((view) -> confirmOpenDoor(item, lsnsubId, view));
            passRecord.setOnClickListener((view) -> openPassRecord(lsnsubId, view));

            // The button shows only when the loader allows opening and the row lists at least one
            // equipment entry.
            if (signLogLoader.canOpenDoor()) {
                // An empty or malformed "eqips" string throws here. The catch then hides the
                // button.
                JSONArray eqips = new JSONArray(eqips_val);
                if (eqips.length() > 0) {
                    openDoor.setVisibility(View.VISIBLE);
                } else {
                    openDoor.setVisibility(View.GONE);
                }
            } else {
                openDoor.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            openDoor.setVisibility(View.GONE);
            e.printStackTrace();
        }
    }

    private void setupNavigation() {
        NavigationBar navigation = NavigationBar.createDefault();
        navigation.addLeftView(NavigationBar.createImageView(this, R.drawable.icon_chevron_left, null, null, Color.WHITE,v -> onBackClick(v)));
        // The title is the resource string followed by "場地管理".
        navigation.setTitleText(getString(R.string.classmgt_title) + "場地管理");
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction t = fm.beginTransaction();
        if(fm.findFragmentById(R.id.modeltopLayout) == null) {
            t.add(R.id.modeltopLayout, navigation);
            t.commit();
        } else{
            t.replace(R.id.modeltopLayout, navigation);
            t.commit();
        }
    }

    public void closeActivity() {
        finish();
    }

    @Override
    public void onApiFailure(String _apiName, String _returnCode, JSONObject jsonObject) {
        AppLog.log(className, "ApiName = " + _apiName + " returnCode = " + _returnCode + " para = " + jsonObject);
        try {
            String msg = "";
            if (jsonObject.has("message"))
                msg = jsonObject.getString("message");
            else
                msg = getString(R.string.unkoown_error);
            // Keeps the text after the first colon. "E01:No access" becomes "No access", and a
            // message without a colon is kept whole.
            String message = msg.substring(msg.indexOf(":") + 1);
            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage(message).setPositiveButton(R.string.confirm, null).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onApiResult(String _apiName, String _returnCode, JSONObject extra, JSONArray jsonArray) {
        AppLog.log(className, "ApiName = " + _apiName + " returnCode = " + _returnCode + " para = " + jsonArray + " extra = " + extra);
        // Only "signlog" results are handled; any other name is logged and ignored.
        switch (_apiName) {
            case "signlog":
                showSignLog(jsonArray);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.models_classmgt_index);

        session = GlobalConfig.getInstance();
        userProfile = AccountManager.getInstance().getProfile();
        webUrl = ModuleManager.getInstance().getModuleUrl("web-classmgt");

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));

        recyclerView = findViewById(R.id.recyclerView);
        emptyText = findViewById(R.id.nodata);

        setupNavigation();

        // The loader is created after the views are bound. Its callback feeds every row list it
        // produces into showItems.
        signLogLoader = new SignLogLoader(this);
        signLogLoader.setCallback((items) -> showItems(items));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press of the back key is handled here. It finishes the activity and
        // returns true so the event goes no further. Repeats and other keys go to the default
        // handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            closeActivity();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
