package tw.com.gartavan.app.scss12.schapp.models.absent_rfid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import data.SignRepository;
import tw.com.gartavan.app.scss12.schapp.models.absent.AbsentScreens;
import tw.com.gartavan.app.scss12.schapp.models.absent.AbsentTestUsers;
import tw.com.ischool.ntpc.R;

/** The counter where a student signs in late by typing their number on the keypad. */
@RunWith(RobolectricTestRunner.class)
public class AbsentRfidSignActivityTest {

    private AbsentRfidSignActivity activity;
    private View root;

    @Before
    public void open() throws Exception {
        AbsentTestUsers.signInTeacher();
        activity = Robolectric.buildActivity(AbsentRfidSignActivity.class, new Intent()).setup().get();
        root = activity.getWindow().getDecorView();
    }

    private void type(String digits) {
        int[] keys = {R.id.num0, R.id.num1, R.id.num2, R.id.num3, R.id.num4,
                R.id.num5, R.id.num6, R.id.num7, R.id.num8, R.id.num9};
        for (char c : digits.toCharArray()) {
            root.findViewById(keys[c - '0']).performClick();
        }
    }

    @Test
    public void aKnownNumberShowsTheStudentAndConfirmingKeepsTheSign() throws Exception {
        type("1130019");
        root.findViewById(R.id.backspace).performClick();
        assertEquals("113001", ((EditText) root.findViewById(R.id.input)).getText().toString());
        AbsentScreens.tap(root, "查詢");
        String shown = AbsentScreens.joined(root);
        assertTrue(shown, shown.contains("王小明"));
        assertTrue(shown, shown.contains("12號"));
        assertTrue(shown, shown.contains("三年五班"));
        assertEquals(View.GONE, root.findViewById(R.id.keyboardLayout).getVisibility());
        AbsentScreens.tap(root, "確定");
        assertEquals("113001", SignRepository.getInstance(RuntimeEnvironment.getApplication()).getSigns()
                .getJSONObject(0).getString("stdno"));
        assertEquals("", ((EditText) root.findViewById(R.id.input)).getText().toString());
        assertEquals(View.VISIBLE, root.findViewById(R.id.keyboardLayout).getVisibility());
    }

    @Test
    public void anEmptyOrUnknownNumberSaysSo() throws Exception {
        AbsentScreens.tap(root, "查詢");
        assertTrue(AbsentScreens.joined(root).contains("請輸入學號"));
        type("999");
        AbsentScreens.tap(root, "查詢");
        assertTrue(AbsentScreens.joined(root).contains("學號999查無此學生"));
        assertEquals(0, SignRepository.getInstance(RuntimeEnvironment.getApplication()).getSigns().length());
    }

    @Test
    public void leavingTakesTheUsersPassword() throws Exception {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.pwdEdit)).setText("0000");
        AbsentScreens.tap(dialog.getWindow().getDecorView(), "確定");
        assertEquals("密碼錯誤", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.pwdEdit)).setText("1234");
        AbsentScreens.tap(dialog.getWindow().getDecorView(), "確定");
        assertEquals("密碼正確", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
