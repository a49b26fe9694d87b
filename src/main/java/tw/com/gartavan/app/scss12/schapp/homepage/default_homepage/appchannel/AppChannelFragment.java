package tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.appchannel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import adapter.AlbumAdapter;
import adapter.ItemViewHolder;
import api.ApiClient3;
import app.core.GlobalConfig;
import callback.ApiCallback;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;
import tw.com.ischool.ntpc.R;

/**
 * The homepage's 教育放送臺 tab: the broadcasts (method "getEduAnnpushList": rows with "uuid",
 * "title", "channel_name", "pub_date") of the channels the user gets; a tap opens the broadcast
 * (AppChannelDetailActivity, its row as "data").
 */
public class AppChannelFragment extends Fragment implements ApiCallback {

    private RecyclerView recyclerView;
    private AlleTextView noDataText;
    private int topOffset;

    public static AppChannelFragment newInstance() {
        return new AppChannelFragment();
    }

    /** Space above the list, in pixels (the custom homepages' header overlaps it). */
    public void setTopOffset(int px) {
        topOffset = px;
        if (recyclerView != null) {
            recyclerView.setPadding(0, px, 0, 0);
        }
    }

    public void setPaddingTop(int px) {
        setTopOffset(px);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_app_channel, container, false);
        recyclerView = view.findViewById(R.id.recyclerView);
        noDataText = view.findViewById(R.id.tv_no_data);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setPadding(0, topOffset, 0, 0);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        requestList(this, null);
    }

    /** Asks for the broadcasts, of one channel when channelUuid is given. */
    static void requestList(ApiCallback screen, String channelUuid) {
        JSONObject params = new JSONObject();
        try {
            params.put("method", "getEduAnnpushList");
            params.put("return_type", "webapi");
            if (channelUuid != null) {
                params.put("channel_uuid", channelUuid);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        GlobalConfig config = GlobalConfig.getInstance();
        new ApiClient3(screen).request("getEduAnnpushList", config.getTargetUrlBase(), params, config.getAccessToken());
    }

    /** Lists the broadcasts; a tap opens one, with the extras given (listType: from a channel's list). */
    static void showList(Context context, RecyclerView list, AlleTextView noData, JSONArray rows, String listType) {
        noData.setVisibility(rows.length() == 0 ? View.VISIBLE : View.GONE);
        AlbumAdapter adapter = new AlbumAdapter(context, R.layout.item_app_channel, (ItemViewHolder holder, JSONObject item, int position) -> {
            ((AlleTextView) holder.getView(R.id.titleText)).setText(item.optString("title"));
            ((AlleTextView) holder.getView(R.id.subText)).setText(item.optString("channel_name") + "  " + item.optString("pub_date"));
            holder.itemView.setOnClickListener(v -> {
                Intent intent = new Intent(context, AppChannelDetailActivity.class);
                intent.putExtra("data", item.toString());
                if (listType != null) {
                    intent.putExtra("isFromList", true);
                    intent.putExtra("list_type", listType);
                }
                context.startActivity(intent);
            });
        });
        list.setAdapter(adapter);
        adapter.setData(rows);
    }

    @Override
    public void onApiSuccess(JSONArray result, String apiName, JSONObject extra) {
        if (getContext() != null && recyclerView != null) {
            showList(getContext(), recyclerView, noDataText, result, null);
        }
    }

    @Override
    public void onApiError(JSONObject error, String apiName) {
        if (noDataText != null) {
            noDataText.setVisibility(View.VISIBLE);
        }
    }
}
