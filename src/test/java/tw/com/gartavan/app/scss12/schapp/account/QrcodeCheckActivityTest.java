package tw.com.gartavan.app.scss12.schapp.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.gartavan.app.scss12.schapp.account.AccountTests.sent;
import static tw.com.gartavan.app.scss12.schapp.account.AccountTests.signInDemo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.TextView;


import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import network.SchoolServerRule;
import qrcode.QrCodeGenerator;
import tw.com.ischool.ntpc.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrcodeCheckActivityTest {

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    /** Opens the scanner, and the camera "takes" a photo of a QR code of this text. */
    private static Activity scan(String text) throws Exception {
        Activity activity = Robolectric.buildActivity(QrcodeCheckActivity.class).setup().get();
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap code = new QrCodeGenerator(activity).encode(text);
        // The camera app writes the file that the app's FileProvider address names.
        File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), photo.getLastPathSegment());
        try (OutputStream out = new FileOutputStream(file)) {
            code.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        return activity;
    }

    @Test
    public void aTeacherConfirmsTheParentsRegistrationCode() throws Exception {
        signInDemo();
        JSONObject parent = new JSONObject().put("method", "qrcodeParRegCheck").put("authcode", "A1B2C3")
                .put("phone", "0912345678").put("deviceid", "parent-device");
        Activity activity = scan(new String(Base64.encode(parent.toString().getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE),
                StandardCharsets.UTF_8));

        JSONObject body = sent(server, "qrcodeParRegCheck");
        assertEquals("A1B2C3", body.getString("authcode"));
        assertEquals("014601", body.getString("schno"));
        TextView result = activity.findViewById(R.id.resultText);
        SchoolServerRule.awaitMain(() -> result.getText().toString().equals("已完成家長註冊驗證"));
    }

    @Test
    public void aWebPagesSignInCodeAsksTheUserToAllowIt() throws Exception {
        signInDemo();
        Activity activity = scan(new JSONObject().put("uuid", "sso-42").put("title", "校務系統網頁登入")
                .put("auth_type", "web").toString());

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AuthorizeWebLoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("sso-42", next.getStringExtra("uuid"));
        assertEquals("web", next.getStringExtra("auth_type"));
    }
}
