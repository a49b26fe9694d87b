package adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/** The list screens' adapters: rows bound from JSON items, a row's tap, and rows of several layouts. */
@RunWith(RobolectricTestRunner.class)
public class AlbumAdapterTest {

    private static RecyclerView list(Activity activity, RecyclerView.Adapter<?> adapter) {
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(adapter);
        activity.setContentView(recycler);
        layout(recycler);
        return recycler;
    }

    private static void layout(RecyclerView recycler) {
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
    }

    private static String text(RecyclerView recycler, int row, int id) {
        return ((TextView) recycler.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void rowsShowTheScreensListAndReportTheirTap() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> tapped = new ArrayList<>();
        AlbumAdapter adapter = new AlbumAdapter(activity, android.R.layout.simple_list_item_1, (holder, item, position) -> {
            TextView name = holder.getView(android.R.id.text1);
            name.setText(item.optString("name"));
            holder.itemView.setOnClickListener(v -> tapped.add(item.optString("name")));
        });
        List<JSONObject> albums = new ArrayList<>(Arrays.asList(
                new JSONObject().put("name", "運動會"), new JSONObject().put("name", "畢業典禮")));
        adapter.setData(albums);
        RecyclerView recycler = list(activity, adapter);
        assertEquals("運動會", text(recycler, 0, android.R.id.text1));

        // the screen re-sorts its own list and refreshes
        albums.sort(Comparator.comparing(a -> a.optString("name")));
        adapter.refresh();
        layout(recycler);
        assertEquals(Arrays.asList("畢業典禮", "運動會"),
                Arrays.asList(text(recycler, 0, android.R.id.text1), text(recycler, 1, android.R.id.text1)));

        recycler.getChildAt(1).performClick();
        assertEquals(Arrays.asList("運動會"), tapped);
    }

    @Test
    public void eachRowGetsTheLayoutOfItsType() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ChatListAdapter adapter = new ChatListAdapter(activity, new ChatListAdapter.ViewTypeProvider() {
            @Override
            public int getLayoutId(int viewType) {
                return viewType == 1 ? android.R.layout.simple_list_item_2 : android.R.layout.simple_list_item_1;
            }

            @Override
            public int getItemViewType(int position) {
                return position;
            }
        }, (ChatViewHolder holder, JSONObject item, int position) -> {
            TextView text = holder.findView(android.R.id.text1);
            text.setText(item.optString("msg"));
            if (position == 1) {
                TextView time = holder.findView(android.R.id.text2);
                time.setText(item.optString("time"));
            }
        });
        adapter.setJsonArray(new JSONArray("[{\"msg\":\"歡迎\"},{\"msg\":\"你好\",\"time\":\"08:00\"}]"));
        RecyclerView recycler = list(activity, adapter);
        assertEquals("歡迎", text(recycler, 0, android.R.id.text1));
        assertNull(recycler.getChildAt(0).findViewById(android.R.id.text2));
        assertEquals("08:00", text(recycler, 1, android.R.id.text2));
    }
}
