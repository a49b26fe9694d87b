package tw.com.gartavan.app.scss12.schapp.models.app_lovemeal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.gartavan.app.scss12.schapp.models.app_lovemeal.LovemealTesting.*;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tw.com.ischool.ntpc.R;

/** The two fixed guides: the milk-card help page and the meal-voucher pick-up help. */
@RunWith(RobolectricTestRunner.class)
public class LovemealGuidesTest {

    @Test
    public void milkCardHelpLoadsItsPage() throws Exception {
        signIn("sch", "014569", "4");
        LovemealMilkCardQuestionActivity screen = Robolectric.buildActivity(LovemealMilkCardQuestionActivity.class,
                new Intent()).setup().get();

        WebView page = screen.findViewById(R.id.webView);
        assertEquals("https://esa.test.example/module/ticket-welcome/module/ticket-welcome",
                shadowOf(page).getLastLoadedUrl());
        assertTrue(page.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void pickUpHelpListsTheStoresAndLinksItsText() throws Exception {
        signIn("par", "014569", "");
        LovemealTutorial screen = Robolectric.buildActivity(LovemealTutorial.class, new Intent()).setup().get();

        GridView grid = screen.findViewById(R.id.gridView);
        assertEquals(4, grid.getAdapter().getCount());
        assertEquals("全家超商", text(grid.getAdapter().getView(1, null, grid), R.id.storeText));
        TextView tutorial = screen.findViewById(R.id.tutorialText);
        Spanned spanned = (Spanned) tutorial.getText();
        ClickableSpan[] links = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        assertEquals("這裡", spanned.subSequence(spanned.getSpanStart(links[0]), spanned.getSpanEnd(links[0])).toString());
    }
}
