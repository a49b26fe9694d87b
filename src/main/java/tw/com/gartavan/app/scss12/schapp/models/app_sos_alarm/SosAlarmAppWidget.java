/*
 * Shows a home-screen widget with a title, a tappable SOS button and network and location status
 * labels, and opens the main screen when the button is tapped. onUpdate renders each widget
 * through updateWidget. The button sends a broadcast back to this same provider, and onReceive
 * turns that broadcast into an activity launch after setting the launched-from-widget flag.
 */
package tw.com.gartavan.app.scss12.schapp.models.app_sos_alarm;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import requests.CertSettingsStore;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.MainActivity;

import app.core.GlobalConfig;

public class SosAlarmAppWidget extends AppWidgetProvider {

    /**
     * Returns true only when fine or coarse location permission is granted and the device's
     * location setting is on. It checks the setting, not whether a position has actually been
     * obtained.
     */
    private boolean isLocationAvailable(Context context) {
        // 1. 檢查定位權限
        int fineLocationPermission = ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION);
        boolean HasLocationPermission = fineLocationPermission == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!HasLocationPermission) {
            return false;
        }

        // 2. 檢查定位服務
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return false;
        }

        // API 28 added a single master switch check. Older versions count location as on if either
        // the GPS or the network provider is enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return locationManager.isLocationEnabled();
        } else {
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
    }

    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.sos_alarm_app_widget);

        views.setTextViewText(R.id.titleText, String.format("（測試版）%s 警報系統", context.getString(R.string.app_name)));

        // 設置點擊事件
        Intent intent = new Intent(context, SosAlarmAppWidget.class);
        intent.setAction("OPEN_APP");
        // Request code 0 with FLAG_UPDATE_CURRENT makes every widget instance share one
        // PendingIntent. Recent Android versions require a mutability flag to be given, hence
        // FLAG_IMMUTABLE.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        views.setOnClickPendingIntent(R.id.sosBtn, pendingIntent);

        // 更新網路狀態
        GlobalConfig session = GlobalConfig.getInstance();
        // The labels capture the state only at update time. They change only when updateWidget
        // runs again.
        if (session.isNetworkAvailable(context)) {
            views.setTextViewText(R.id.networkStatusText, "已連線");
            views.setTextColor(R.id.networkStatusText, Color.parseColor("#2B805C"));
        } else {
            views.setTextViewText(R.id.networkStatusText, "未連線");
            views.setTextColor(R.id.networkStatusText, Color.parseColor("#DC2924"));
        }

        // 更新定位狀態
        boolean locationAvailable = isLocationAvailable(context);
        if (locationAvailable) {
            views.setTextViewText(R.id.gpsStatusText, "已定位");
            views.setTextColor(R.id.gpsStatusText, Color.parseColor("#2B805C"));
        } else {
            views.setTextViewText(R.id.gpsStatusText, "未定位");
            views.setTextColor(R.id.gpsStatusText, Color.parseColor("#DC2924"));
        }

        // Nothing is shown until the built RemoteViews is pushed here. The earlier set calls only
        // fill the local object.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass dispatches the system widget broadcasts, such as updates reaching
        // onUpdate, so it must run for every intent before the custom action is handled.
        super.onReceive(context, intent);
        if ("OPEN_APP".equals(intent.getAction())) {
            try {
                // The flag is set before the activity starts so that MainActivity can see it when
                // it launches.
                CertSettingsStore.setLaunchedFromWidget(true);

                // 開啟 App
                Intent launchIntent = new Intent(context, MainActivity.class);
                // A receiver has no activity task, so NEW_TASK is needed to start one. CLEAR_TASK
                // makes MainActivity the only activity in that task.
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(launchIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // An empty array does nothing. Each id gets its own RemoteViews built from the same
        // current status.
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }
}
