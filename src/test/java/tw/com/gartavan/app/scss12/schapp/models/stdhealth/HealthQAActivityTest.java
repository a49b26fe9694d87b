package tw.com.gartavan.app.scss12.schapp.models.stdhealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import account.AccountManager;
import tw.com.ischool.ntpc.R;

/** The health Q&A (the health record's book icon): the questions, an answer opening, the site link. */
@RunWith(RobolectricTestRunner.class)
public class HealthQAActivityTest {

    private JSONObject user;

    @Before
    public void signIn() throws Exception {
        String answer = new String(Files.readAllBytes(Paths.get("stubs/server/data/login.json")), StandardCharsets.UTF_8);
        user = new JSONObject(answer).getJSONObject("user");
        AccountManager.getInstance().setUser(user);
    }

    @Test
    public void aSchoolWithTheVisionModuleGetsThreeSubjectsAndATapOpensTheAnswer() throws Exception {
        HealthQAActivity qa = Robolectric.buildActivity(HealthQAActivity.class, new Intent()).setup().get();
        ShadowLooper.idleMainLooper();
        assertNotNull(withText(qa.getWindow().getDecorView(), "口腔保健小提醒"));
        View question = withText(qa.getWindow().getDecorView(), "近距離用眼多久要休息？");
        View item = (View) question.getParent().getParent();
        View answerCard = item.findViewById(R.id.cardview_answer);
        assertEquals(View.GONE, answerCard.getVisibility());
        ((View) question.getParent()).performClick();
        assertEquals(View.VISIBLE, answerCard.getVisibility());

        qa.onRefresh(1);
        assertNotNull(withText(qa.getWindow().getDecorView(), "每天要刷幾次牙？"));
        qa.findViewById(R.id.tv_link).performClick();
        assertEquals("http://hps.hphe.ntnu.edu.tw/topic/oral/hygiene/flyer/list", shadowOf(qa).getNextStartedActivity().getDataString());
    }

    @Test
    public void withoutTheVisionModuleTheOneTabShowsTheBodyQuestionsAndLinksTheBodyPage() throws Exception {
        AccountManager.getInstance().setUser(user.put("modules", new org.json.JSONArray()));
        HealthQAActivity qa = Robolectric.buildActivity(HealthQAActivity.class, new Intent()).setup().get();
        ShadowLooper.idleMainLooper();
        assertNotNull(withText(qa.getWindow().getDecorView(), "保健小提醒"));
        assertEquals(3, ((ViewGroup) qa.findViewById(R.id.linearLayout)).getChildCount());
        qa.findViewById(R.id.tv_link).performClick();
        assertEquals("http://hps.hphe.ntnu.edu.tw/topic/body/hygiene/flyer/list", shadowOf(qa).getNextStartedActivity().getDataString());
    }

    static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
