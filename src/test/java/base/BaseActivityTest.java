package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tw.com.ischool.ntpc.R;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    /** A drawer that records which side was opened. */
    public static class Drawer extends DrawerLayout {
        int opened;

        public Drawer(Context context) {
            super(context);
        }

        @Override
        public void openDrawer(int gravity) {
            opened = gravity;
        }
    }

    /** A screen with a drawer and an empty top-bar container that titles the base's bar. */
    public static class DrawerScreen extends BaseActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            DrawerLayout drawerLayout = new Drawer(this);
            LinearLayout content = new LinearLayout(this);
            FrameLayout top = new FrameLayout(this);
            top.setId(R.id.modeltopLayout);
            content.addView(top);
            drawerLayout.addView(content, new DrawerLayout.LayoutParams(-1, -1));
            drawerLayout.addView(new FrameLayout(this), new DrawerLayout.LayoutParams(300, -1, Gravity.END));
            setContentView(drawerLayout);
        }

        @Override
        protected void setupTitleBar() {
            super.setupTitleBar();
            titleBar.setTitleText("查看排名");
        }
    }

    /** A screen that puts its own bar into the container. */
    public static class OwnBarScreen extends BaseActivity {
        final Fragment ownBar = new Fragment();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout top = new FrameLayout(this);
            top.setId(R.id.modeltopLayout);
            setContentView(top);
            getSupportFragmentManager().beginTransaction().add(R.id.modeltopLayout, ownBar).commit();
        }
    }

    @Test
    public void theDressedBarGoesIntoAnEmptyTopContainerAndOpensTheDrawer() {
        DrawerScreen screen = Robolectric.buildActivity(DrawerScreen.class).setup().get();

        Fragment bar = screen.getSupportFragmentManager().findFragmentById(R.id.modeltopLayout);
        assertSame(screen.titleBar, bar);
        assertEquals("查看排名", ((TextView) bar.getView().findViewById(R.id.title_text)).getText().toString());

        ViewGroup right = bar.getView().findViewById(R.id.right_container);
        assertSame(screen.menuButton, right.getChildAt(0));
        screen.menuButton.performClick();
        assertEquals(GravityCompat.END, ((Drawer) screen.drawerLayout).opened);

        ((ViewGroup) bar.getView().findViewById(R.id.left_container)).getChildAt(0).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aScreensOwnBarStays() {
        OwnBarScreen screen = Robolectric.buildActivity(OwnBarScreen.class).setup().get();
        assertSame(screen.ownBar, screen.getSupportFragmentManager().findFragmentById(R.id.modeltopLayout));
    }
}
