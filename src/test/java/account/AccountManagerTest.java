package account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.core.GlobalConfig;
import data.ModuleManager;
import data.RoleRepository;
import model.UserProfile;

@RunWith(RobolectricTestRunner.class)
public class AccountManagerTest {

    /** A parent signed in at one school, with a second role at another (see UserProfile's keys). */
    static JSONObject signInAnswer() throws JSONException {
        JSONObject first = new JSONObject().put("role", "par").put("ca_index", "1").put("schno", "014569")
                .put("schname", "新北國小").put("stdid", "501").put("posname", "家長");
        JSONObject second = new JSONObject().put("role", "sch").put("ca_index", "2").put("schno", "014570")
                .put("schname", "新北國中").put("posname", "導師").put("pro_classid", "305")
                .put("access_token", "token-2");
        return new JSONObject(first.toString())
                .put("usertype", "par").put("idno", "A123456789").put("name", "王小明")
                .put("target_url", "https://school.example/").put("access_token", "token-1")
                .put("roles", new JSONArray().put(first).put(second))
                .put("permissions", new JSONArray().put("par_reg"))
                .put("modules", new JSONArray().put(new JSONObject().put("prog_name_en", "web-absent")
                        .put("value", "4").put("url", "https://school.example/absent")));
    }

    @Test
    public void signInIsKeptAcrossARestartUntilSignOut() throws JSONException {
        AccountManager.getInstance().setUser(signInAnswer());
        String deviceId = GlobalConfig.getInstance().getDeviceId();

        // A restart: new instances read what was kept.
        AccountManager restarted = new AccountManager();
        assertTrue(restarted.getUserProfile() != null);
        assertEquals("王小明", restarted.getCurrentUser().getName());
        assertEquals("par", restarted.getUserProfile().getRole());
        GlobalConfig config = new GlobalConfig();
        assertEquals("https://school.example/", config.getServerUrl());
        assertEquals("token-1", config.getToken());
        assertTrue(config.getPermissionMap().containsKey("par_reg"));
        assertTrue(config.getModules().containsKey("web-absent"));
        assertEquals("4", ModuleManager.getInstance().getValue("web-absent"));
        assertEquals(2, RoleRepository.getInstance().getRoles().size());

        AccountManager.getInstance().clearUser();
        assertNull(new AccountManager().getUserProfile());
        assertNull(AccountManager.getInstance().getUserProfile());
        assertEquals("", config.getTargetUrlBase());
        assertEquals("", config.getAccessToken());
        assertTrue(config.getPermissionMap().isEmpty());
        assertEquals("", ModuleManager.getInstance().getValue("web-absent"));
        assertTrue(RoleRepository.getInstance().getRoles().isEmpty());
        assertEquals("the device keeps its id", deviceId, config.getDeviceId());
    }

    @Test
    public void choosingARoleMakesItTheAccounts() throws JSONException {
        AccountManager accounts = AccountManager.getInstance();
        accounts.setUser(signInAnswer());
        assertFalse(accounts.isTeacher());

        accounts.applyCa(RoleRepository.getInstance().getRoles().get(1).getJson());
        UserProfile user = new AccountManager().getUserProfile();
        assertEquals("2", user.getCurrentCaIndex());
        assertEquals("sch", user.getUserType());
        assertEquals("014570", user.getSchoolNo());
        assertEquals("王小明", user.getName());
        assertEquals("token-2", GlobalConfig.getInstance().getAccessToken());
        assertTrue(accounts.isClassTeacher());

        // Roles saved for the account carry its ids where the server gave none.
        RoleRepository.getInstance().saveRoles(new JSONArray().put(new JSONObject().put("role", "sch")), "u7", user.getIdno());
        assertEquals("u7", RoleRepository.getInstance().getRoles().get(0).getUserId());
        assertEquals("A123456789", RoleRepository.getInstance().getRoles().get(0).getJson().optString("idno"));
    }
}
