package tw.com.gartavan.app.scss12.schapp.tools.flowLayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import flow.FlowViewHolder;

/** The tag layout: a tapped tag is selected and reported, and tags wrap into rows. */
@RunWith(RobolectricTestRunner.class)
public class TagFlowLayoutTest {

    /** Tags of 100 x 40 px; the one at selected[0] is drawn selected, as the leave screen draws its place. */
    private static TagAdapter<String> tags(List<String> items, int[] selected) {
        return new TagAdapter<String>(items) {
            @Override
            public View getView(FlowViewHolder parent, int position, String item) {
                TextView tag = new TextView(parent.getContext());
                tag.setText(item);
                tag.setLayoutParams(new ViewGroup.MarginLayoutParams(100, 40));
                tag.setSelected(position == selected[0]);
                return tag;
            }

            @Override
            public void onSelected(int position, View view) {
                super.onSelected(position, view);
                selected[0] = position;
                notifyDataChanged();
            }
        };
    }

    @Test
    public void aTappedTagIsSelectedAndReported() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TagFlowLayout flow = new TagFlowLayout(activity);
        int[] selected = {-1};
        List<Integer> reported = new ArrayList<>();
        flow.setAdapter(tags(Arrays.asList("日本", "美國", "其他"), selected));
        flow.setOnTagClickListener((view, position, parent) -> reported.add(position));

        flow.getChildAt(1).performClick();
        assertEquals(1, selected[0]);
        assertEquals(Arrays.asList(1), reported);
        assertEquals(3, flow.getChildCount());
        assertTrue(flow.getChildAt(1).isSelected());
        assertFalse(flow.getChildAt(0).isSelected());
    }

    @Test
    public void tagsWrapIntoRowsOfTheLayoutsWidth() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TagFlowLayout flow = new TagFlowLayout(activity);
        flow.setAdapter(tags(Arrays.asList("一", "二", "三"), new int[]{-1}));
        flow.measure(View.MeasureSpec.makeMeasureSpec(250, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        flow.layout(0, 0, 250, flow.getMeasuredHeight());

        assertEquals(80, flow.getMeasuredHeight());
        assertEquals(100, flow.getChildAt(1).getLeft());
        assertEquals(0, flow.getChildAt(2).getLeft());
        assertEquals(40, flow.getChildAt(2).getTop());
    }
}
