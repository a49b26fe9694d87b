package tw.com.gartavan.app.scss12.schapp.models.ipoint_new;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.core.GlobalConfig;
import callback.ApiCallback2;
import request.ApiRequest2;
import tw.com.ischool.ntpc.R;

/**
 * The points fragments' list page: a heading, rows of one line each, "目前無資料" when there are
 * none. A page loads its rows from the school server (load) or sets them (show); a row may open
 * something (onRowClick).
 */
abstract class IpointListFragment extends Fragment implements ApiCallback2 {

    private TextView titleText;
    private TextView noDataText;
    private final List<JSONObject> rows = new ArrayList<>();
    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_ipoint_list_row, parent, false)) { };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            JSONObject row = rows.get(position);
            ((TextView) holder.itemView.findViewById(R.id.tv_row)).setText(rowText(row));
            holder.itemView.setOnClickListener(v -> onRowClick(row));
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }
    };

    protected Bundle args() {
        return getArguments() == null ? new Bundle() : getArguments();
    }

    /** The activity the page is about: the "data" argument, else RoleHelper's. */
    protected JSONObject activityData() {
        try {
            String data = args().getString("data");
            return data == null || data.isEmpty() ? RoleHelper.getActivityData() : new JSONObject(data);
        } catch (Exception e) {
            return RoleHelper.getActivityData();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ipoint_list, container, false);
        titleText = view.findViewById(R.id.tv_title);
        noDataText = view.findViewById(R.id.nodata);
        RecyclerView list = view.findViewById(R.id.recyclerView);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(adapter);
        titleText.setText(title());
        start();
        return view;
    }

    protected abstract String title();

    /** Fills the page when its view is made. */
    protected abstract void start();

    protected abstract String rowText(JSONObject row);

    protected void onRowClick(JSONObject row) {
    }

    protected void show(List<JSONObject> list) {
        rows.clear();
        rows.addAll(list);
        adapter.notifyDataSetChanged();
        noDataText.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /** Asks the school server; the answer's rows are shown. */
    protected void load(String apiName, String path, JSONObject params) {
        try {
            params.put("method", apiName).put("activity_uuid", activityData().optString("uuid"));
            GlobalConfig config = GlobalConfig.getInstance();
            new ApiRequest2(this).send(apiName, config.getTargetUrlBase(), path, params, config.getAccessToken());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onApiSuccess(String apiName, String tag, JSONObject extra, JSONArray result) {
        if (!isAdded()) {
            return;
        }
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < result.length(); i++) {
            if (result.optJSONObject(i) != null) {
                list.add(result.optJSONObject(i));
            }
        }
        show(list);
    }

    @Override
    public void onApiError(String apiName, String tag, JSONObject error) {
        if (isAdded()) {
            show(new ArrayList<>());
            String message = error.optString("message");
            noDataText.setText(message.isEmpty() ? getString(R.string.unkoown_error) : message.substring(message.indexOf(":") + 1));
        }
    }
}
