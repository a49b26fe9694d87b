package tw.com.gartavan.app.scss12.schapp.models.app_lovemeal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tw.com.gartavan.app.scss12.schapp.models.app_lovemeal.LovemealTesting.signIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The lunch roles, from the signed-in account and its permission in the module. */
@RunWith(RobolectricTestRunner.class)
public class LovemealAccessTest {

    @Test
    public void aBureauSchoolWithManagePermissionIsTheBureauManager() throws Exception {
        signIn("sch", "3339999", "4");
        assertTrue(LovemealAccess.resolveRole(RuntimeEnvironment.getApplication()));
        assertEquals("bureau_manage", LovemealAccess.getRole());
        assertTrue(LovemealAccess.isBureauAdmin());
    }

    @Test
    public void aClassTeacherWithEditPermissionIsTheSchoolEditor() throws Exception {
        signIn("sch", "014569", "3");
        assertTrue(LovemealAccess.resolveRole(RuntimeEnvironment.getApplication()));
        assertEquals("sch_edit", LovemealAccess.getRole());
    }

    @Test
    public void aCardHolderCountsAsParent() throws Exception {
        signIn("crd", "014569", "");
        assertTrue(LovemealAccess.resolveRole(RuntimeEnvironment.getApplication()));
        assertEquals("par", LovemealAccess.getRole());
        assertTrue(LovemealAccess.hasMealAccess());
    }

    @Test
    public void aBureauAccountWithoutManagePermissionHasNoRole() throws Exception {
        signIn("par", "3339999", "3");
        assertFalse(LovemealAccess.resolveRole(RuntimeEnvironment.getApplication()));
    }
}
