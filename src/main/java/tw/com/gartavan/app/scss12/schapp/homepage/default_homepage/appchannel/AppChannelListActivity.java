package tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.appchannel;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import base.BaseActivity;
import callback.ApiCallback;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.ischool.ntpc.R;

/**
 * One channel's broadcasts (the broadcast's 設定 button). Extra "data": the channel {"uuid",
 * "channel_name", "channel_logo", "schno", "type"}. A tap opens the broadcast.
 */
public class AppChannelListActivity extends BaseActivity implements ApiCallback {

    private JSONObject channel = new JSONObject();
    private RecyclerView recyclerView;
    private AlleTextView noDataText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_channel_list);
        try {
            channel = new JSONObject(getIntent().getStringExtra("data"));
        } catch (JSONException | NullPointerException e) {
            channel = new JSONObject();
        }
        recyclerView = findViewById(R.id.recyclerView);
        noDataText = findViewById(R.id.tv_no_data);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    protected void setupTitleBar() {
        super.setupTitleBar();
        titleBar.setTitleText(channel.optString("channel_name"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppChannelFragment.requestList(this, channel.optString("uuid"));
    }

    @Override
    public void onApiSuccess(JSONArray result, String apiName, JSONObject extra) {
        AppChannelFragment.showList(this, recyclerView, noDataText, result, channel.optString("type"));
    }

    @Override
    public void onApiError(JSONObject error, String apiName) {
        noDataText.setVisibility(android.view.View.VISIBLE);
    }
}
