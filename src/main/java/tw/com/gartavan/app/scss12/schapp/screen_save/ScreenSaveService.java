/*
 * A started service polls every 10 seconds. It reads the screen-save threshold from ActivityUtils
 * and parses it and the string from DateUtil.getNowString(14) as numbers. When the second value is
 * larger and ActivityUtils.shouldShowScreenSave allows it, it launches ScreenSaveActivity as a new
 * task kept out of recents. Polling starts in onCreate and is removed in onDestroy.
 */
package tw.com.gartavan.app.scss12.schapp.screen_save;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import util.DateUtil;

import common.ActivityUtils;

/**
 * 定時檢查是否需要顯示螢幕保護
 */
public class ScreenSaveService extends Service
{
        /**
         * With no arguments, the Handler binds to the thread that creates the service, so every
         * check runs on that thread.
         */
        Handler handler = new Handler();

        Runnable checkRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                // Rescheduling first keeps the 10-second loop alive even when run() returns early
                // because no threshold is set.
                handler.postDelayed(checkRunnable, 10000);

                // 1. 取得設定的門檻值
                String thresholdStr = ActivityUtils.getScreenSaveTime(ScreenSaveService.this);

                // 未設定時不啟動保護
                if (thresholdStr.isEmpty()) return;

                // 2. 取得目前的數值
                String currentIdleStrFromYY = DateUtil.getNowString(14);
                // Both values go through Double.parseDouble, so a non-numeric string throws out of
                // run(). By then the next check is already posted.
                double idleSeconds = Double.parseDouble(currentIdleStrFromYY);

                double thresholdSeconds = Double.parseDouble(thresholdStr);


                // 3. 比較邏輯：目前數值大於門檻值
                if (idleSeconds > thresholdSeconds)
                {
                    // 4. 確認目前可以顯示螢幕保護
                    if (ActivityUtils.shouldShowScreenSave(ScreenSaveService.this))
                    {
                        // 5. 啟動螢幕保護
                        Intent intent = new Intent(ScreenSaveService.this, ScreenSaveActivity.class);
                        // NEW_TASK is needed to start an activity from a Service context.
                        intent.setFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                        );
                        startActivity(intent);
                    }
                }
            }
        };

        @Override
        public IBinder onBind(Intent intent)
        {
            // Binding is not supported; only the started form of the service is used.
            return null;
        }

        @Override
        public void onCreate()
        {
            // Polling is posted only if showing is allowed when the service is created. Otherwise
            // nothing runs until the service is created again.
            super.onCreate();
            // 服務開始時，開始每 10 秒檢查一次
            if (ActivityUtils.shouldShowScreenSave(this))
                handler.post(checkRunnable);
            else
                handler.removeCallbacks(checkRunnable);
        }

        @Override
        public void onDestroy()
        {
            // 服務停止時，移除檢查任務
            handler.removeCallbacks(checkRunnable);
            super.onDestroy();
        }
    }
