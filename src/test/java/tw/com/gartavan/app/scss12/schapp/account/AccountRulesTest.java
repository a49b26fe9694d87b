package tw.com.gartavan.app.scss12.schapp.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.util.InputValidator;
import role.RoleChecker;

/** The rules the account screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

    @Test
    public void aMobileNumberIsTenDigitsStartingWith09() {
        EditText phone = new EditText(RuntimeEnvironment.getApplication());
        phone.setText("0912345678");
        assertFalse(InputValidator.isInvalid("^09[0-9]{8}$", phone));
        phone.setText("091234567");
        assertTrue(InputValidator.mismatches("^09[0-9]{8}$", phone));
        phone.setText("0812345678");
        assertTrue(InputValidator.isInvalid("^09[0-9]{8}$", phone));
    }

    @Test
    public void onlyTheRolesTheAppHasScreensForAreKept() throws Exception {
        JSONArray roles = new JSONArray()
                .put(new JSONObject().put("role", "par").put("ca_index", "1"))
                .put(new JSONObject().put("role", "adm").put("ca_index", "2"))
                .put(new JSONObject().put("role", "sch").put("ca_index", "3"));

        JSONArray kept = RoleChecker.filterRoles(RuntimeEnvironment.getApplication(), roles);
        assertEquals(2, kept.length());
        assertEquals("3", kept.getJSONObject(1).getString("ca_index"));
    }

    @Test
    public void aParentsRegistrationCodeIsReadFromItsUrlSafeBase64() throws Exception {
        String code = android.util.Base64.encodeToString(
                "{\"method\":\"qrcodeParRegCheck\",\"authcode\":\"A1B2C3\"}".getBytes("UTF-8"), android.util.Base64.URL_SAFE);
        assertEquals("A1B2C3", QrcodeCheckActivity.parentCode(code).getString("authcode"));
        assertEquals(null, QrcodeCheckActivity.parentCode("{\"uuid\":\"sso-42\"}"));
    }
}
