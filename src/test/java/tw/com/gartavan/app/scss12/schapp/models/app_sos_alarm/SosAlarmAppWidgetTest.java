package tw.com.gartavan.app.scss12.schapp.models.app_sos_alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import tw.com.gartavan.app.scss12.schapp.MainActivity;
import tw.com.ischool.ntpc.R;

/** The SOS widget as the home screen hosts it: drawn by onUpdate, its button's broadcast opens the launcher. */
@RunWith(RobolectricTestRunner.class)
public class SosAlarmAppWidgetTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private View placeWidget() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(SosAlarmAppWidget.class, R.layout.sos_alarm_app_widget);
        return widgets.getViewFor(id);
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void tapOnSosButtonOpensLauncher() {
        View widget = placeWidget();
        assertEquals("（測試版）校園聯絡簿 警報系統", text(widget, R.id.titleText));
        assertEquals("已連線", text(widget, R.id.networkStatusText));

        widget.findViewById(R.id.sosBtn).performClick();
        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("OPEN_APP", sent.getAction());

        // the host delivers the button's broadcast back to the provider
        new SosAlarmAppWidget().onReceive(app, sent);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void withoutLocationPermissionShowsNotLocated() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals("未定位", text(placeWidget(), R.id.gpsStatusText));
    }

    @Test
    public void coarsePermissionAndLocationOnShowsLocated() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        assertEquals("已定位", text(placeWidget(), R.id.gpsStatusText));
    }

    @Test
    public void otherBroadcastsOpenNothing() {
        new SosAlarmAppWidget().onReceive(app, new Intent("SOMETHING_ELSE"));
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }
}
