package tw.com.gartavan.app.scss12.schapp.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.gartavan.app.scss12.schapp.homepage.Homepages.await;
import static tw.com.gartavan.app.scss12.schapp.homepage.Homepages.byText;
import static tw.com.gartavan.app.scss12.schapp.homepage.Homepages.open;
import static tw.com.gartavan.app.scss12.schapp.homepage.Homepages.settle;
import static tw.com.gartavan.app.scss12.schapp.homepage.Homepages.signIn;
import static tw.com.gartavan.app.scss12.schapp.homepage.Homepages.tap;
import static tw.com.gartavan.app.scss12.schapp.homepage.Homepages.texts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import account.AccountManager;
import network.SchoolServerRule;
import tw.com.gartavan.app.scss12.schapp.account.ChangeRoleActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v1.HomepageActivityV1;
import tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v2.CustomServiceActivityV2;
import tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v2.HomepageActivityV2;
import tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v3.CustomServiceActivityV3;
import tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v3.HomepageActivityV3;
import tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v3.SelectModuleActivityV3;
import tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v4.HomepageActivityV4;
import tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v4.SelectChangeRoleActivityV4;
import tw.com.gartavan.app.scss12.schapp.homepage.custom_homepage.v4.SelectModuleActivityV4;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.appchannel.AppChannelDetailActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.apps.SubModuleActivity;
import tw.com.gartavan.app.scss12.schapp.homepage.default_homepage.setting.DeviceManagerActivity;
import tw.com.gartavan.app.scss12.schapp.screen_save.ScreenSaveSettingActivity;
import tw.com.ischool.ntpc.R;

/** The custom homepages: their tabs, settings, module and role pickers, and the broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class CustomHomepagesTest {

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    @Test
    @org.robolectric.annotation.Config(qualifiers = "h800dp") // the settings list sits below the version block
    public void homepageV1ShowsItsTabsAndItsSettingsOpenTheirScreens() throws Exception {
        signIn("homepage", "v1", "permissions", new JSONArray().put("screen_saver"));
        HomepageActivityV1 home = open(HomepageActivityV1.class);
        await(() -> !home.getModules().isEmpty());
        List<String> shown = texts(home.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("校務大小事") && shown.contains("點名請假"));

        tap(byText(home.getWindow().getDecorView(), "設定"));
        settle();
        tap(byText(home.findViewById(R.id.container), "裝置管理"));

        assertEquals(DeviceManagerActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aBroadcastOpensFromTheBroadcastTab() throws Exception {
        signIn("homepage", "v1", "modules", new JSONArray().put(new JSONObject().put("prog_name_en", "app-annpush").put("status", "1")));
        HomepageActivityV1 home = open(HomepageActivityV1.class);
        tap(byText(home.getWindow().getDecorView(), "教育放送臺"));
        await(() -> byText(home.findViewById(R.id.container), "秋季防疫宣導") != null);

        tap(byText(home.findViewById(R.id.container), "秋季防疫宣導"));

        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(AppChannelDetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("ann-001", new JSONObject(started.getStringExtra("data")).getString("uuid"));
        AppChannelDetailActivity detail = open(AppChannelDetailActivity.class, started);
        await(() -> texts(detail.getWindow().getDecorView()).contains("秋季防疫宣導"));
        assertTrue(texts(detail.getWindow().getDecorView()).contains("全體家長"));
    }

    @Test
    public void theModuleButtonOpensThePickerAndThePickedModuleOpens() throws Exception {
        signIn("homepage", "v3", "usertype", "par", "stdid", "S1130001");
        HomepageActivityV3 home = open(HomepageActivityV3.class);
        await(() -> !home.getModules().isEmpty());

        tap(home.findViewById(R.id.moduleBtn));
        Intent picker = shadowOf(home).getNextStartedActivity();
        assertEquals(SelectModuleActivityV3.class.getName(), picker.getComponent().getClassName());
        String learning = null;
        for (String module : picker.getStringArrayListExtra("module_list")) {
            learning = module.contains("app-learning") ? module : learning;
        }
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("select_module", learning));

        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(SubModuleActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("app-learning", started.getStringExtra("prog_name_en"));
    }

    @Test
    public void thePickerReturnsTheTappedModule() throws Exception {
        signIn();
        ArrayList<String> modules = new ArrayList<>();
        modules.add(new JSONObject().put("prog_name_en", "web-schlog").put("prog_name", "學校日誌").put("description", "學校日誌")
                .put("icon", R.drawable.icon_models_blue).put("model_class", "class a.b.Schlog").toString());
        modules.add(new JSONObject().put("prog_name_en", "web-health").put("prog_name", "健康紀錄").put("description", "學生健康紀錄")
                .put("icon", R.drawable.icon_models_blue).put("model_class", "class a.b.Health").toString());
        SelectModuleActivityV4 picker = open(SelectModuleActivityV4.class, new Intent().putStringArrayListExtra("module_list", modules));

        tap(byText(picker.getWindow().getDecorView(), "健康紀錄"));

        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("web-health", new JSONObject(result.getStringExtra("select_module")).getString("prog_name_en"));
    }

    @Test
    public void theRolePickerChangesToThePickedRole() throws Exception {
        JSONArray roles = signIn().getJSONArray("roles");
        roles.getJSONObject(1).put("stdid", "1130002");
        signIn("homepage", "v4", "roles", roles);
        SelectChangeRoleActivityV4 picker = open(SelectChangeRoleActivityV4.class);
        tap(byText(picker.findViewById(R.id.recyclerView), "二年一班 07號 陳小華"));
        tap(picker.findViewById(R.id.confirmBtn));
        Intent chosen = shadowOf(picker).getResultIntent();
        assertEquals(1, chosen.getIntExtra("selectPosition", -1));

        HomepageActivityV4 home = open(HomepageActivityV4.class);
        Intent request = new Intent().setClass(home, SelectChangeRoleActivityV4.class);
        home.startActivityForResult(request, 111);
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), Activity.RESULT_OK, chosen);

        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(ChangeRoleActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("2", started.getStringExtra("ca_index"));
    }

    @Test
    public void aPickedModuleNotInTheBuildOpensNothing() throws Exception {
        signIn("homepage", "v4");
        HomepageActivityV4 home = open(HomepageActivityV4.class);
        home.startActivityForResult(new Intent().setClass(home, SelectModuleActivityV4.class), 222);
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .putExtra("select_module", new JSONObject().put("prog_name_en", "web-later").put("model_class", "class a.b.Later").toString()));

        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void theServicePanelsCloseButtonClosesIt() throws Exception {
        signIn("homepage", "v3");
        CustomServiceActivityV3 service = open(CustomServiceActivityV3.class);

        tap(service.findViewById(R.id.dialogCloseBtn));

        // The panel slides out first and finishes 250 ms later.
        await(service::isFinishing);

        CustomServiceActivityV2 panel = open(CustomServiceActivityV2.class);
        tap(panel.findViewById(R.id.dialogCloseBtn));
        await(panel::isFinishing);
    }

    @Test
    public void thePasswordLockIsReachedFromTheSettings() throws Exception {
        signIn("homepage", "v4", "permissions", new JSONArray().put("screen_saver"));
        HomepageActivityV4 home = open(HomepageActivityV4.class);
        tap(byText(home.getWindow().getDecorView(), "設定"));
        settle();
        android.view.View list = home.findViewById(R.id.container);
        ((androidx.recyclerview.widget.RecyclerView) list.findViewById(R.id.recyclerView)).scrollToPosition(5);
        settle();

        tap(byText(list, "密碼鎖定"));

        assertEquals(ScreenSaveSettingActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /** An 8 x 6 picture in a file: shown, it is not the square default icon. */
    private static File picture() throws IOException {
        File file = File.createTempFile("head", ".png");
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    private static boolean showsPicture(ImageView view) {
        Drawable shown = view.getDrawable();
        return shown != null && shown.getIntrinsicWidth() * 3 == shown.getIntrinsicHeight() * 4;
    }

    private JSONObject sent(String path) throws Exception {
        return new JSONObject(server.requests().stream().filter(r -> r.path.endsWith(path)).findFirst().get().body);
    }

    @Test
    public void aTeachersNewHeadShotIsUploadedAndShownOnHomepageV1() throws Exception {
        signIn("homepage", "v1");
        HomepageActivityV1 home = open(HomepageActivityV1.class);
        ImageView head = home.findViewById(R.id.picView);
        tap(head);
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture())));
        await(() -> showsPicture(head));

        assertEquals("1001", sent("web-people/app_tea_pic_upload/save").getString("teaid"));
    }

    @Test
    public void aParentsNewHeadShotOfTheChildIsUploadedAndShownOnHomepageV2() throws Exception {
        // The parent whose account chooses the V2 homepage (the one sign-in answer that does).
        AccountManager.getInstance().setUser(new JSONObject(new String(Files.readAllBytes(
                Paths.get("stubs/server/data/signin/homepage_v2.json")), StandardCharsets.UTF_8)).getJSONObject("user"));
        HomepageActivityV2 home = open(HomepageActivityV2.class);
        tap(home.findViewById(R.id.uploadPhotoBtn));
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        settle();
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture())));
        ImageView head = home.findViewById(R.id.picView1);
        await(() -> showsPicture(head));

        assertEquals("1130001", sent("web-stdbasicmgt/app_std_pic_upload/save").getString("stdid"));
    }
}
