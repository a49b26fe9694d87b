package tw.com.gartavan.app.scss12.schapp.models.hmbook;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import account.AccountManager;
import app.core.GlobalConfig;
import callback.ApiCallback2;
import config.AppMode;
import model.UserProfile;
import request.ApiRequest2;
import tw.com.gartavan.app.scss12.schapp.models.hmbook.app_chat.fragment.AppChatManagerListFragment;
import tw.com.gartavan.app.scss12.schapp.models.hmbook.app_chat.fragment.AppChatRoomListFragment;
import tw.com.ischool.ntpc.R;

/**
 * One class's contact book on a day, opened from the school-wide class list (extras nowDate,
 * data: the class row as JSON, clm2_teacher_public, prog_name_en). It shows the class, its
 * teacher and the day, and under them the class's chat rooms (AppChatRoomListFragment for the
 * row's clsno/subno, or the teacher's own), or for a manager without a class row the classes with chat conflicts
 * (AppChatManagerListFragment). deleteRecord deletes a record (DeleteClickListener asks first).
 */
public class HMBookListActivity extends HMBookPlainScreen implements ApiCallback2 {

    /**
     * The contact book's settings from the "getText" answer: its rows {text_title, text_content,
     * text_content_1} as one object, text_title -> its content ("1"/"0" as true/false, any other
     * text as it is), and for a row with text_content_1 ("userId,HHmm") also text_title + "_time"
     * -> the time after the comma.
     */
    public static JSONObject parseSettings(Context context, JSONObject answer) {
        JSONObject settings = new JSONObject();
        JSONArray rows = answer == null ? null : answer.optJSONArray("result");
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            String title = row == null ? "" : row.optString("text_title");
            if (title.isEmpty()) {
                continue;
            }
            String content = row.optString("text_content");
            try {
                if (content.equals("1") || content.equals("0")) {
                    settings.put(title, content.equals("1"));
                } else {
                    settings.put(title, content);
                }
                String extra = row.optString("text_content_1");
                if (!extra.isEmpty()) {
                    settings.put(title + "_time", extra.substring(extra.indexOf(",") + 1));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return settings;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            return;
        }
        JSONObject group = group();
        if (AppMode.isAdmin() && group.length() == 0) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.frame_content, AppChatManagerListFragment.newInstance()).commit();
        } else {
            AppChatRoomListFragment rooms = AppChatRoomListFragment.newInstance();
            rooms.setClassAndSubject(group);
            getSupportFragmentManager().beginTransaction().add(R.id.frame_content, rooms).commit();
        }
    }

    /**
     * The class row the caller passed (extra data); without one, the signed-in teacher's own class
     * and subject (the profile's clsno, clsname, name and subno); empty for a manager.
     */
    private JSONObject group() {
        JSONObject own = new JSONObject();
        UserProfile user = AccountManager.getInstance().getUserProfile();
        try {
            if (!extra("data").isEmpty()) {
                return new JSONObject(extra("data"));
            }
            if (!AppMode.isAdmin() && user != null) {
                own.put("clsno", user.getClassNo()).put("classname", user.getClassName())
                        .put("teaname", user.getName()).put("subno", user.getJson().optString("subno"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return own;
    }

    @Override
    protected String title() {
        return "電子聯絡簿";
    }

    @Override
    protected String lines() {
        JSONObject group = group();
        return String.format("%s %s\n%s", group.optString("classname"), group.optString("teaname"), extra("nowDate")).trim();
    }

    /** Deletes the record with this uuid. */
    public void deleteRecord(String uuid) {
        try {
            JSONObject params = new JSONObject();
            params.put("uuid", uuid);
            new ApiRequest2(this).request("deleteHomeBook", GlobalConfig.getInstance().getTargetUrlBase(),
                    "web-clm2/service/oauth_data/hmbook/delete", params, GlobalConfig.getInstance().getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onApiSuccess(String apiName, String tag, JSONObject extra, JSONArray result) {
        Toast.makeText(this, "刪除成功", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onApiError(String apiName, String tag, JSONObject error) {
        Toast.makeText(this, error.optString("message"), Toast.LENGTH_SHORT).show();
    }
}
