package tw.com.gartavan.app.scss12.schapp.models.comm_book;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

import account.AccountManager;
import app.core.GlobalConfig;
import base.BaseActivity;
import common.MenuConfig;
import model.UserProfile;
import sidebar.SideBarListener;
import topbar.TopBarListener;
import tw.com.gartavan.app.scss12.schapp.models.comm_book.side_bar.SideBarFragment;
import tw.com.gartavan.app.scss12.schapp.models.comm_book.top_bar.TopBarFragment;
import tw.com.ischool.ntpc.R;

/**
 * The contact book's main screen, opened from the homepage's module list: its top bar and its side
 * bar of functions (MenuConfig.functions: "01" a new post, "02" the parents' signatures of the
 * teacher's class), each opening its screen.
 */
public class CommMainActivity extends BaseActivity implements SideBarListener, TopBarListener {

    /** Whether the side bar shows function "05" to school staff. */
    public static boolean schoolFunctionEnabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comm_main);
        GlobalConfig.getInstance().addActivity(this);

        MenuConfig.functions.clear();
        MenuConfig.functions.add(function("01", "新增貼文", R.drawable.icon_comm_ann_side));
        MenuConfig.functions.add(function("02", "家長簽名", R.drawable.icon_comm_sign_side));

        TopBarFragment topBar = new TopBarFragment(this).setLeftIcon(R.drawable.icon_chevron_left).setTitle("聯絡簿");
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.modeltopLayout, topBar)
                .replace(R.id.sideBarLayout, new SideBarFragment(this))
                .commit();
    }

    private static JSONObject function(String ptyNo, String name, int icon) {
        JSONObject item = new JSONObject();
        try {
            item.put("pty_no", ptyNo).put("pty_name", name).put("img_res_side", icon);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return item;
    }

    @Override
    public void onFunctionSelected(String ptyNo) {
        UserProfile user = AccountManager.getInstance(this).getUserProfile();
        switch (ptyNo) {
            case "01":
                startActivity(new Intent(this, CommAnnAddActivity.class));
                break;
            case "02":
                startActivity(new Intent(this, CommSignActivity.class).putExtra("duty_clsname", user.getClassName()));
                break;
        }
    }

    @Override
    public void closePage() {
        finish();
    }
}
