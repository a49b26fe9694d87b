package service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.core.GlobalConfig;
import network.SchoolServerRule;
import tw.com.ischool.ntpc.R;

@RunWith(RobolectricTestRunner.class)
public class CustomerServiceDialogTest {

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    @Test
    public void showsTheServersContactsAndHidesABlankMail() throws Exception {
        GlobalConfig.getInstance().setTargetUrlBase("https://school.example/");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new CustomerServiceDialog().showCustomerService(activity);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView phone = dialog.findViewById(R.id.tv_phone);
        SchoolServerRule.awaitMain(() -> phone.getText().length() > 0);

        assertEquals("02-2960-3456", phone.getText().toString());
        assertEquals("週一至週五\n08:00-17:00", ((TextView) dialog.findViewById(R.id.timeText)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.layout_mail).getVisibility());
        assertEquals("學校LINE官方帳號", ((TextView) dialog.findViewById(R.id.tv_line)).getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.pic_line_qrcode).getVisibility());
        assertTrue(server.requests().get(0).path.endsWith("web-app_program/rest/service/customer_service_info"));
    }
}
