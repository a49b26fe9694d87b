package tw.com.gartavan.app.scss12.schapp.models.maintain2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import account.AccountManager;
import dialog.ScoreDialog;
import dialog.SelectDialog;
import tw.com.ischool.ntpc.R;

/**
 * The equipment repair screens as the homepage opens them (Maintain2Activity, no extras): the
 * list's row actions, the repair order's details, the transfer and application forms.
 */
@RunWith(RobolectricTestRunner.class)
public class Maintain2Test {

    @Before
    public void signIn() throws Exception {
        AccountManager.getInstance().setUser(new JSONObject().put("usertype", "sch").put("idno", "T123456789")
                .put("target_url", "https://school.example/").put("access_token", "token-fix"));
    }

    private static Maintain2Activity openList() {
        Maintain2Activity activity = Robolectric.buildActivity(Maintain2Activity.class, new Intent()).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return activity;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void aRowOpensItsDetailsAndItsForms() {
        Maintain2Activity activity = openList();
        View row = ((RecyclerView) activity.findViewById(R.id.recyclerView)).getChildAt(0);
        assertEquals("處理中", text(row, R.id.tv_state));
        assertEquals("test", text(row, R.id.tv_title));

        row.findViewById(R.id.tv_reply).performClick();
        assertEquals(MaintainDetailActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        row.findViewById(R.id.tv_go_bureau).performClick();
        assertEquals(MaintainGoBureauActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.img_add).performClick();
        assertEquals(MaintainRepairActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        row.findViewById(R.id.tv_repair_order).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof SelectDialog);
    }

    @Test
    public void theDetailsShowTheTransferAndRepairSectionsThatFold() {
        MaintainDetailActivity activity = Robolectric.buildActivity(MaintainDetailActivity.class, new Intent()).setup().get();
        assertEquals("維修單標題", text(activity.getWindow().getDecorView(), R.id.tv_title));
        View content = activity.findViewById(R.id.linear_content);
        assertEquals("已修復", text(content, R.id.tv_status));

        activity.findViewById(R.id.linear_title).performClick();
        assertEquals(View.GONE, content.getVisibility());
        activity.findViewById(R.id.linear_title_person).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.linear_person).getVisibility());

        activity.findViewById(R.id.tv_go_bureau).performClick();
        assertEquals(MaintainGoBureauActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aScoreHandsItsStarsAndCommentToTheOpener() throws Exception {
        JSONObject[] given = new JSONObject[1];
        ScoreDialog dialog = new ScoreDialog(RuntimeEnvironment.getApplication(), record -> given[0] = record);
        dialog.show();
        ((RatingBar) dialog.findViewById(R.id.ratingBar)).setRating(4);
        ((EditText) dialog.findViewById(R.id.memoEdit)).setText("修得很快");

        dialog.findViewById(R.id.confirmBtn).performClick();

        assertNotNull(given[0]);
        assertEquals(4, given[0].getInt("score"));
        assertEquals("修得很快", given[0].getString("memo"));
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void theDetailsScoreButtonOpensTheScoreDialog() {
        MaintainDetailActivity activity = Robolectric.buildActivity(MaintainDetailActivity.class, new Intent()).setup().get();
        activity.findViewById(R.id.tv_add_score).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ScoreDialog);
    }

    @Test
    public void theDamageCountStaysAtOneOrMore() {
        MaintainGoBureauActivity activity = Robolectric.buildActivity(MaintainGoBureauActivity.class, new Intent()).setup().get();
        EditText damage = activity.findViewById(R.id.et_damage);
        assertEquals("0", damage.getText().toString());

        activity.findViewById(R.id.img_add).performClick();
        activity.findViewById(R.id.img_add).performClick();
        assertEquals("2", damage.getText().toString());
        activity.findViewById(R.id.img_reduce).performClick();
        activity.findViewById(R.id.img_reduce).performClick();
        assertEquals("1", damage.getText().toString());
    }

    @Test
    public void theApplicationMarksItsRequiredFieldsInRed() {
        MaintainRepairActivity activity = Robolectric.buildActivity(MaintainRepairActivity.class, new Intent()).setup().get();
        TextView category = activity.findViewById(R.id.tv_title_category);
        assertEquals("維修類別*", category.getText().toString());
        Spanned title = (Spanned) category.getText();
        ForegroundColorSpan[] red = title.getSpans(0, title.length(), ForegroundColorSpan.class);
        assertEquals(1, red.length);
        assertEquals(Color.RED, red[0].getForegroundColor());
        assertEquals(4, title.getSpanStart(red[0]));
        assertEquals("維修地點*", text(activity.getWindow().getDecorView(), R.id.tv_title_address));
    }
}
