package base;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import common.ActivityUtils;
import tw.com.gartavan.app.scss12.schapp.pub.NavigationBar;
import tw.com.ischool.ntpc.R;

/**
 * The screens' base. It gives each screen a log tag and its drawer, and keeps the screen saver's
 * idle deadline moving while the user touches the screen. When a started screen has left its
 * R.id.modeltopLayout empty, it builds a title bar there (back button, and a menu button when the
 * screen has a drawer) that the screen dresses in its title-bar hooks.
 */
public class BaseActivity extends AppCompatActivity {

    /** The screen's log tag, its class's simple name, under the three names the screens use. */
    protected final String tag = getClass().getSimpleName();
    protected final String logTag = tag;
    protected final String TAG = tag;
    protected final String activityTag = tag;
    protected final String logTAG = tag;

    /** The first DrawerLayout in the screen's content, null when it has none (drawer: the same). */
    protected DrawerLayout drawerLayout;
    protected DrawerLayout drawer;

    /** The bar that setupTitleBar builds (titleFragment: the same bar). */
    protected NavigationBar titleBar;
    protected NavigationBar titleFragment;

    /** The bar's button that opens the end drawer; null when the screen has no drawer. */
    protected ImageView menuButton;

    private boolean titleBarBuilt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A bar the system re-created has lost its title, colour and buttons: the screen builds a
        // fresh one instead, as on a first start.
        FragmentManager manager = getSupportFragmentManager();
        if (manager.findFragmentById(R.id.modeltopLayout) != null) {
            manager.beginTransaction().remove(manager.findFragmentById(R.id.modeltopLayout)).commitNow();
        }
        initIntent();
        initStyle();
    }

    /** Reads the screen's intent; runs in onCreate before the screen's own code. */
    protected void initIntent() {
    }

    /** Styles the window; runs in onCreate after initIntent. */
    protected void initStyle() {
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        drawerLayout = findDrawer(findViewById(android.R.id.content));
        drawer = drawerLayout;
    }

    private static DrawerLayout findDrawer(View view) {
        if (view instanceof DrawerLayout) {
            return (DrawerLayout) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                DrawerLayout found = findDrawer(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Once, after onCreate's fragment transactions have run: only a screen that left its
        // modeltopLayout empty gets the bar.
        if (!titleBarBuilt) {
            titleBarBuilt = true;
            FragmentManager manager = getSupportFragmentManager();
            if (findViewById(R.id.modeltopLayout) instanceof ViewGroup
                    && manager.findFragmentById(R.id.modeltopLayout) == null) {
                initTitleBar();
                if (titleBar != null) {
                    manager.beginTransaction().add(R.id.modeltopLayout, titleBar).commitNow();
                }
            }
        }
    }

    protected void initTitleBar() {
        setupTitleBar();
    }

    /**
     * Builds the bar. The screen's override calls this first and then sets the title and adds its
     * views (setTitleText, addRightView ...): the bar shows them when it is created afterwards.
     */
    protected void setupTitleBar() {
        titleBar = NavigationBar.createDefault();
        titleFragment = titleBar;
        titleBar.addLeftView(NavigationBar.createImageView(this, R.drawable.icon_chevron_left, null, null,
                Color.WHITE, v -> getOnBackPressedDispatcher().onBackPressed()));
        if (drawerLayout != null) {
            menuButton = NavigationBar.createImageView(this, R.drawable.icon_3bar, null, null, Color.WHITE,
                    v -> drawerLayout.openDrawer(GravityCompat.END));
            titleBar.addRightView(menuButton);
        }
        onToolbarReady();
    }

    /** Called when the bar is built, before it is shown. */
    protected void onToolbarReady() {
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        ActivityUtils.resetScreenSaveTime(this);
    }
}
