package photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import account.AccountManager;
import app.core.GlobalConfig;
import network.SchoolServerRule;
import server.SchoolServerStub;

/** Student photos come from their school's folder on the server into the screens' views. */
@RunWith(RobolectricTestRunner.class)
public class PhotoLoaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private SchoolServerStub server;

    @Before
    public void startServer() throws Exception {
        File photo = new File(folder.getRoot(), "central/001/photoes/std/42.jpg");
        photo.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", photo);
        server = new SchoolServerStub(folder.getRoot());
        GlobalConfig.getInstance().setTargetUrlBase(server.start(0));
        AccountManager.getInstance().setUser(new JSONObject().put("usertype", "par").put("schno", "001"));
    }

    @After
    public void stopServer() {
        server.stop();
        AccountManager.getInstance().clearUser();
    }

    @Test
    public void aStudentPhotoIsLoadedIntoItsViewAndAMissingOneAnswersBlank() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageView view = new ImageView(activity);
        FrameLayout root = new FrameLayout(activity);
        root.addView(view, new FrameLayout.LayoutParams(40, 40));
        activity.setContentView(root);

        PhotoLoader.loadStudentPhoto(view, null, 42);
        SchoolServerRule.awaitMain(() -> isLoaded(view.getDrawable()));
        assertEquals("central/001/photoes/std/42.jpg", server.requests().get(0).path);

        List<String> urls = new ArrayList<>();
        new PhotoLoader().loadPhoto("001", 42, urls::add);
        new PhotoLoader().loadPhoto("001", 43, urls::add);
        SchoolServerRule.awaitMain(() -> urls.size() == 2);
        assertTrue(urls.contains(GlobalConfig.getInstance().getTargetUrlBase() + "central/001/photoes/std/42.jpg"));
        assertTrue(urls.contains(""));
    }

    /** The served 8 x 6 picture, not the square default icon. */
    private static boolean isLoaded(Drawable drawable) {
        return drawable != null && drawable.getIntrinsicWidth() * 3 == drawable.getIntrinsicHeight() * 4;
    }
}
