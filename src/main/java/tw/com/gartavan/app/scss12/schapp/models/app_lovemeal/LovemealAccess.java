package tw.com.gartavan.app.scss12.schapp.models.app_lovemeal;

import android.content.Context;

import org.json.JSONObject;

import feature.FeatureFlags;

import app.core.AppLog;

import account.AccountManager;
import data.ModuleManager;

import model.UserProfile;

/**
 * Lovemeal 模組的角色判定與權限狀態
 *
 * <p>
 * 由登入資訊與功能權限判定使用者身份，並保存判定結果供模組使用。
 * </p>
 */
public abstract class LovemealAccess {

    /** Log tag */
    private static String TAG = "LovemealUtils";
    /** 餐點資訊物件 */
    private static JSONObject mealPack;
    /** 是否具有使用 Lovemeal 的權限 */
    private static boolean hasMealAccess = false;
    /** 是否為特權使用者 */
    private static boolean isPrivileged = false;
    /** 是否為編輯者 */
    private static boolean isEditor = false;
    /** 是否為局端管理者（學校代碼結尾 9999） */
    private static boolean isBureauAdmin = false;
    /** 是否為非校內帳號 */
    private static boolean isNonSchool = false;

    /** 登入角色字串
     *  可能值：bureau_manage / sch_manage / sch_edit / par / std
     */
    private static String role = "";
    /** 權限旗標是否就緒 */
    private static boolean flagReady = false;

    /**
     * 解析 Lovemeal 存取權限
     *
     * <p>
     * 依據登入資訊判定使用者角色，並決定是否允許進入 Lovemeal App。
     * </p>
     *
     * @param context 呼叫端 Context
     * @return true 表示允許進入 App，false 表示無權限
     */
    protected static boolean resolveRole(Context context) {
        UserProfile userProfile = AccountManager.getInstance(context).getUserProfile();
        ModuleManager moduleManager = ModuleManager.getInstance(context);

        String fullFlag = moduleManager.getPermission("app-lovemeal"); // 功能閘道檢查信息
        String schoolId = userProfile.getSchoolId(); // 學校代碼
        String loginType = userProfile.getLoginType(); // 登入角色（sch / par / std / crd）

        // Under flag 3 access is denied but the user is marked as an editor. Every other branch
        // grants access, and flag 6 also marks the user privileged.
        isPrivileged = false;
        if (FeatureFlags.hasFlag(3)) {
            hasMealAccess = false;
            isEditor = true;
        } else {
            if (schoolId.startsWith("20")) {
                hasMealAccess = true;
            } else {
                if (FeatureFlags.hasFlag(6)) {
                    hasMealAccess = true;
                    // isPrivileged is cleared at the start of each call and only set to true here.
                    isPrivileged = true;
                } else if (FeatureFlags.hasFlag(10)) {
                    hasMealAccess = true;
                } else {
                    hasMealAccess = true;
                }
            }
        }

        // ========== (局)、(校教育人員)、(家長或學生)身分的判定 ==========
        isNonSchool = FeatureFlags.hasFlag(3) && !"sch".equals(loginType);
        // Any school code ending in 9999, e.g. "3339999", counts as bureau admin.
        isBureauAdmin = schoolId.endsWith("9999");
        // 權限旗標判定完成，isEditorEnabled 自此依 isEditor 回傳
        flagReady = true;

        // Order matters: the bureau check comes first, and every later branch requires a
        // non-bureau account. A bureau admin without permission "4" gets no role.
        if (isBureauAdmin && "4".equals(fullFlag)) {
            AppLog.d(TAG, "我是局端_管理權");
            role = "bureau_manage";
        } else if (!isBureauAdmin && "sch".equals(loginType) && "4".equals(fullFlag)) {
            AppLog.d(TAG, "我是校端管理權 (校長,主任等等");
            role = "sch_manage";
        } else if (!isBureauAdmin && "3".equals(fullFlag) && AccountManager.current().isClassTeacher()) {
            AppLog.d(TAG, "我是校端編輯權 (導師");
            role = "sch_edit";
        } else if (!isBureauAdmin && "par".equals(loginType)) {
            AppLog.d(TAG, "我是家長");
            role = "par";
        } else if (!isBureauAdmin && "std".equals(loginType)) {
            AppLog.d(TAG, "我是學生");
            role = "std";
        } else if (!isBureauAdmin && "crd".equals(loginType)) {
            // crd logins share the parent role.
            AppLog.d(TAG, "我是民眾");
            role = "par";
        } else {
            AppLog.d(TAG, "都不是，掰掰");
            // role keeps whatever an earlier call stored.
            return false;
        }
        return true;
    }

    /**
     * 取得目前登入角色
     */
    protected static String getRole() {
        return role;
    }
    /**
     * 取得餐點資訊物件
     */
    protected static JSONObject getMealPack() {
        // Null until setMealPack is called; the null is only logged, not replaced.
        if(mealPack == null) {
            AppLog.d(TAG, "getMealPack null");
        }
        return mealPack;
    }
    /**
     * 是否為局端管理者
     */
    protected static boolean isBureauAdmin() {
        return isBureauAdmin;
    }
    /**
     * 是否為編輯者且權限旗標已就緒
     */
    public static boolean isEditorEnabled() {
        // Both the editor flag and flagReady must be true; flagReady is set once resolveRole has
        // read the flags.
        return isEditor && flagReady;
    }
    /**
     * 是否為編輯者
     */
    protected static boolean isEditor() {
        return isEditor;
    }
    /**
     * 是否為非校內帳號
     */
    protected static boolean isNonSchool() {
        return isNonSchool;
    }
    /**
     * 是否具有 Lovemeal 使用權限
     */
    protected static boolean hasMealAccess() {
        return hasMealAccess;
    }
    /**
     * 是否為特權使用者
     */
    protected static boolean isPrivileged() {
        return isPrivileged;
    }
    /**
     * 設定餐點資訊物件
     */
    protected static void setMealPack(JSONObject mealPack) {
        LovemealAccess.mealPack = mealPack;
    }
}
