/*
 * Runs as a background service that, when the "is_agency" preference is true at creation, checks
 * once a minute whether the time stored in "agency_time" is more than 30 minutes past and, if so,
 * opens SmsPopupActivity. The runnable reposts itself before doing any work and reads
 * "agency_time" fresh on each run, so the checks continue until onDestroy removes them.
 */
package tw.com.gartavan.app.scss12.schapp.account;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;

import app.core.AppLog;

import util.DateUtil;

public class AgencyService extends Service {


    String tag = "AgencyService";

    private boolean isAgency;
    private String agencyTime;

    Handler handler = new Handler();


    // 每分鐘檢查一次越位代管是否已到期
    Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            // Rescheduling first keeps the minute loop alive even when the checks below return
            // early.
            handler.postDelayed(checkRunnable, 60000);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AgencyService.this);

            //登入當下時間
            agencyTime = prefs.getString("agency_time", "");

            //未設定代管時間
            if(agencyTime.isEmpty()){
                AppLog.log(tag, "AgencyService 越位代管檢查未啟動");
                return;
            }

            AppLog.log(tag, "AgencyService agency_time = " + agencyTime);

            //計算登入30分鐘後時間
            String dealine = DateUtil.addTime(agencyTime, 12, 30, "yyyyMMddHHmm");

            AppLog.log(tag, "AgencyService dealine = " + dealine);

            //現在時間
            String now = DateUtil.getNow(12);
            AppLog.log(tag, "AgencyService now = " + now);

            // Both values are digit strings in yyyyMMddHHmm form, so comparing them as numbers
            // matches chronological order.
            double _dealine = Double.parseDouble(dealine);
            double _now = Double.parseDouble(now);
            
            //現在時間已超過期限
            if (_dealine < _now) {
                AppLog.log(tag, "AgencyService 越位登入30分鐘時間到");
               //開啟 SmsPopupActivity
                Intent intent = new Intent(AgencyService.this, SmsPopupActivity.class);
                // Starting an activity from a service context requires FLAG_ACTIVITY_NEW_TASK.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(intent);

            }

        }
    };

    public AgencyService() {
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }



    @Override
    public void onCreate() {
        super.onCreate();
        AppLog.log(tag, "AgencyService");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        isAgency = prefs.getBoolean("is_agency", false);
        AppLog.log(tag, "AgencyService is_agency = " + isAgency);

        // The flag is read only here, so a later change to "is_agency" takes effect only when the
        // service is created again.
        if (isAgency) {
            AppLog.log(tag, "AgencyService postDelayed ");
            handler.post(checkRunnable);
        }
        else{
            AppLog.log(tag, "AgencyService remove ");
            handler.removeCallbacks(checkRunnable);
        }
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(checkRunnable);
        super.onDestroy();
    }

}
