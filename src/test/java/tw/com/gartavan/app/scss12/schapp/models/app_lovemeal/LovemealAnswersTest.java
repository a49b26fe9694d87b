package tw.com.gartavan.app.scss12.schapp.models.app_lovemeal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tw.com.gartavan.app.scss12.schapp.models.app_lovemeal.LovemealTesting.*;

import android.content.Intent;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import network.ServerAddress;
import network.SchoolServerRule;
import server.SchoolServerStub;

/** The answers the shared stand-in data doesn't give: empty lists and errors. */
@RunWith(RobolectricTestRunner.class)
public class LovemealAnswersTest {

    private final TemporaryFolder data = new TemporaryFolder();

    /** The stand-in answering from the files each test writes into data. */
    @Rule
    public final ExternalResource server = new ExternalResource() {
        private SchoolServerStub stub;

        @Override
        protected void before() throws Throwable {
            data.create();
            stub = new SchoolServerStub(data.getRoot());
            System.setProperty(ServerAddress.PROPERTY, stub.start(0));
        }

        @Override
        protected void after() {
            stub.stop();
            System.clearProperty(ServerAddress.PROPERTY);
            data.delete();
        }
    };

    private void answer(String path, String json) throws Exception {
        File file = new File(data.getRoot(), path + ".json");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void noPackYetSaysSoAndCloses() throws Exception {
        answer("web-lovemeal/res/oauth_data/gen/fd_pack/fd_pack_list", "{\"result\":[]}");
        signIn("sch", "014569", "4");
        LovemealMain main = Robolectric.buildActivity(LovemealMain.class, new Intent()).setup().get();

        SchoolServerRule.awaitMain(main::isFinishing);
        assertEquals("目前尚未有任何餐食券活動", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCountyWithoutAGuideShowsNoData() throws Exception {
        answer("web-lovemeal/res/oauth_data/store/get_store_data", "{\"result\":[]}");
        signIn("sch", "014569", "4");
        LovemealVideoTutorial screen = Robolectric.buildActivity(LovemealVideoTutorial.class, new Intent()).setup().get();

        View noData = screen.findViewById(tw.com.ischool.ntpc.R.id.nodata);
        SchoolServerRule.awaitMain(() -> noData.getVisibility() == View.VISIBLE);
    }

    @Test
    public void aGuideErrorShowsTheTextAfterItsCode() throws Exception {
        answer("web-lovemeal/res/oauth_data/store/get_store_data", "{\"http_status\":400,\"message\":\"E01:查無縣市資料\"}");
        signIn("sch", "014569", "4");
        Robolectric.buildActivity(LovemealVideoTutorial.class, new Intent()).setup();

        SchoolServerRule.awaitMain(() -> message().equals("查無縣市資料"));
        assertTrue(dialog().isShowing());
    }
}
