package tw.com.gartavan.app.scss12.schapp.models.stdhealth;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.AppLog;
import app.core.GlobalConfig;

import callback.ApiCallback2;

import request.ApiRequest2;
import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import base.BaseActivity;

import model.UserProfile;

/**
 * 健康紀錄明細資訊
 */
public class HealthRecordInfoActivity extends BaseActivity implements ApiCallback2 {
    private LinearLayout detailContainer, blockPar, blockSwim;
    private LinearLayout headDetailLayout;
    private GlobalConfig apiManager;
    private ProgressDialog progressDialog;
    private String recordType, selectedKey;
    private UserProfile userInfo;
    private AlleTextView titleText;
    /**
     * Keeps only the simple class name, e.g. "x.y.HealthRecordInfoActivity" becomes
     * "HealthRecordInfoActivity".
     */
    private final String TAG = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".") + 1);

    static LinearLayout getDetailContainer(HealthRecordInfoActivity activity) {
        return activity.detailContainer;
    }

    static LinearLayout getBlockPar(HealthRecordInfoActivity activity) {
        return activity.blockPar;
    }

    /**
     * 顯示訊息
     */
    private void showAlert(String title, String message) {
        new AlertDialog.Builder(HealthRecordInfoActivity.this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    /**
     * 依選取的health_acc資料
     */
    private void updateHealthAccount(int id, String mark) {
        // A failed put is only logged, so the request is still sent with whatever fields were
        // added before the failure.
        JSONObject data = new JSONObject();
        try {
            data.put("method", "read");
            data.put("id", id);
            data.put("idno", userInfo.getIdno());
            data.put("type", mark);
            data.put("name", userInfo.getName());
            data.put("_posname", userInfo.getPosName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppLog.d(TAG, "data = " + data);
        // "update_health_acc" is the name handed back as the first argument of onApiSuccess and
        // onApiFailure.
        new ApiRequest2(HealthRecordInfoActivity.this).request("update_health_acc", apiManager.getTargetUrlBase(),
                "web-stdhealth/service/oauth_data/health_acc/update", data,
                apiManager.getAccessToken());
    }

    public void finishActivity() {
        finish();
    }

    @Override
    public void onApiFailure(String s, String s1, JSONObject jsonObject) {
        AppLog.d(TAG, "ApiName = " + s + " returnCode = " + s1 + " para = " + jsonObject);
        String message;
        try {
            // The dialog is dismissed before the message is read, so a failure while reading the
            // message still closes it.
            progressDialog.dismiss();
            if (jsonObject.has("message")) {
                message = jsonObject.getString("message");
            } else {
                message = this.getString(R.string.unkoown_error);
            }
            // Keeps the text after the first colon, e.g. "E01:查無資料" gives "查無資料". Without a colon,
            // indexOf returns -1 and the whole message is kept.
            message = message.substring(message.indexOf(":") + 1);
            showAlert(getString(R.string.error), message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onApiSuccess(String s, String s1, JSONObject jsonObject, JSONArray jsonArray) {
        AppLog.d(TAG, "ApiName = " + s + " returnCode = " + s1 + " para = " + jsonArray + " extra = " + jsonObject);
        progressDialog.dismiss();
        switch (s) {
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_health_record_info);
        GlobalConfig.getInstance().addActivity(this);
        initData();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    public class HealthRecordAdapter extends RecyclerView.Adapter {
        private List data;
        private Boolean[] headers;
        private List list;         // 记录所有被选中的header下面的items，传給RecyclerView
        private String type;
        private final LayoutInflater layoutInflater;
        private final int HEADER = 0,
                WH = 1,
                BT = 2,
                STD = 3;
        /**
         * The index is the numeral shown, from 0 up to 12; a larger index is out of range.
         */
        private final String[] number_unit = {"零", "一", "二", "三", "四", "五", "六", "七", "八", "九", "十", "十一", "十二"};
        /**
         * Index 0 gives an empty string, 1 gives "上" and 2 gives "下".
         */
        private final String[] time_unit = {"", "上", "下"};
        /**
         * This array and swim_rank_animal run in parallel: the same index, 0 to 4, picks a rank's
         * icon and its animal name.
         */
        private final int[] swim_rank_img = new int[]{
                R.drawable.icon_swim_rank1,
                R.drawable.icon_swim_rank2,
                R.drawable.icon_swim_rank3,
                R.drawable.icon_swim_rank4,
                R.drawable.icon_swim_rank5
        };
        private final String[] swim_rank_animal = new String[]{
                "海馬",
                "水獺",
                "海龜",
                "海豚",
                "旗魚"
        };

        public HealthRecordAdapter(Context context, List list) {
            layoutInflater = LayoutInflater.from(context);
            this.list = list;
        }

        static Boolean[] getHeaders(HealthRecordAdapter adapter) {
            return adapter.headers;
        }

        /**
         * 依收闔按鈕状態更新Recyclerview
         */
        private void update_items() {
            // Rebuilds the flat row list from data and the current expand state in headers. Each
            // item's "header" value indexes headers, so it must lie in 0..data.size()-1; a missing
            // value reads as 0.
            list = new ArrayList();
            switch (type) {
                case "wh":
                    for (int i = 0; i < data.size(); i++) {
                        JSONObject item = (JSONObject) data.get(i);
                        int grade = item.optInt("gradeid");
                        String sem = item.optString("sem");
                        try {
                            // Writes the fields back in normalized form: gradeid as an int (0 when
                            // missing or not numeric) and sem as a string.
                            item.put("gradeid", grade);
                            item.put("sem", sem);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        String last_height;
                        String last_weight;
                        // The "last_" values come from the next entry in data. The final entry has
                        // none after it, so it gets no last_height or last_weight.
                        if (i != data.size() - 1) {
                            try {
                                JSONObject last_wh = (JSONObject) data.get(i + 1);
                                last_wh = last_wh.has("wh") ? last_wh.optJSONObject("wh") : new JSONObject();
                                last_height = last_wh.optString("height");
                                last_weight = last_wh.optString("weight");
                                item.put("last_height", last_height);
                                item.put("last_weight", last_weight);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        list.add(item);
                        if (headers[item.optInt("header")]) {
                            // The wh object is shown as a detail row only while it has no "header"
                            // key; otherwise getItemViewType treats it as a header.
                            list.add(item.optJSONObject("wh"));
                        }
                    }
                    AppLog.d(getLogTag(HealthRecordInfoActivity.this), "wh this.list = " + list);
                    break;
                case "bodytest":
                case "swim":
                    AppLog.d(getLogTag(HealthRecordInfoActivity.this), "data = " + data);
                    for (int i = 0; i < data.size(); i++) {
                        try {
                            JSONObject item = (JSONObject) data.get(i);
                            list.add(item);
                            if (headers[item.optInt("header")]) {
                                // Copies the item through its JSON text and drops "header" from
                                // the copy. The header row stays unchanged, and the copy is typed
                                // as a detail row.
                                JSONObject detail = new JSONObject(item.toString());
                                detail.remove("header");
                                list.add(detail);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    AppLog.d(getLogTag(HealthRecordInfoActivity.this), "this.list = " + list);
                    break;
                case "sight":
                    list.addAll(data);
                    break;
                case "stdhealth":
                    for (int i = 0; i < data.size(); i++) {
                        JSONObject item = (JSONObject) data.get(i);
                        list.add(item);
                        if (headers[item.optInt("header")]) {
                            JSONArray datalist = item.has("datalist") ? item.optJSONArray("datalist") : new JSONArray();
                            for (int j = 0; j < datalist.length(); j++) {
                                list.add(datalist.optJSONObject(j));
                            }
                        }
                    }
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        @Override
        public int getItemViewType(int position) {
            // A null entry is treated as an empty object and so falls through to the record-type
            // checks.
            JSONObject item = list.get(position) != null ? (JSONObject) list.get(position) : new JSONObject();

            if (item.has("header")) {
                return HEADER;
            }
            if (getRecordType(HealthRecordInfoActivity.this).equals("stdhealth")) {
                return STD;
            }
            if (getRecordType(HealthRecordInfoActivity.this).equals("wh")) {
                return WH;
            }
            if (getRecordType(HealthRecordInfoActivity.this).equals("bodytest")) {
                return BT;
            }
            // "swim" and "sight" rows without a "header" key also end up here, since they have no
            // view type of their own.
            return HEADER;
        }

        /**
         * Call this after changing headers so the rows are rebuilt before the view redraws.
         */
        public void refresh() {
            update_items();
            notifyDataSetChanged();
        }

        /**
         * 设置数据源
         *
         * @param type stdhealth、sight、wh、bodytest、swim
         */
        public void setData(List data, String type) {
            this.data = data;
            this.type = type;
            headers = new Boolean[data.size()];
            // A Boolean[] starts filled with null, and unboxing null in update_items would throw.
            // This fill ensures every entry starts collapsed.
            Arrays.fill(headers, false);
            // For wh and bodytest the first entry starts expanded, so data must not be empty for
            // these types.
            if (type.equals("wh") || type.equals("bodytest")) {
                headers[0] = true;
            }
            update_items();
            notifyDataSetChanged();
        }
    }
}
