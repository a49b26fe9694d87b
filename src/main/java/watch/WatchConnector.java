package watch;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.util.Objects;

import com.yc.pedometer.sdk.BluetoothLeService;
import com.yc.pedometer.sdk.a_2;

import permission.PermissionHelper;

import ble.BleDataListener;
import ble.BleScanListener;

import app.core.AppLog;

/**
 * Must be constructed on a thread with a Looper. The eventHandler field creates its Handler during
 * construction and binds to that thread's Looper.
 */
public class WatchConnector {
    static String TAG = "WatchUtils";
    private final Activity activity;
    private a_2 bleManager;
    private BluetoothLeService bleService;
    private final String[] permissions = new String[]{
            "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"
    };

    private final int stateConnected = 1;
    private final long scanTimeout = 10000;
    private final int stateIdle = 1;
    private final int stateScanning = 2;
    private final int stateDisconnected = 3;
    private int state = stateDisconnected;
    private String deviceName;
    private String deviceAddress;

    private Handler handler;
    private Thread keepAliveThread;

    public WatchConnector(Activity activity) {
        this.activity = activity;
    }

    private void requestPermissions() {
        PermissionHelper.request(activity, null, permissions, null);
    }

    /**
     * Returns false, after a toast, only when i() reports false. The activity must implement
     * BleScanListener and BleDataListener, or the casts below throw ClassCastException.
     */
    public boolean initBle() {
        handler = new Handler();
        bleManager = a_2.g(activity);
        if (!bleManager.i()) {
            Toast.makeText(activity, "設備不支援藍牙4.0", Toast.LENGTH_SHORT).show();
            return false;
        }

        requestPermissions();
        bleManager.j((BleScanListener) activity);
        bleManager.k((BleDataListener) activity);

        // The enable request is asynchronous. Its result reaches the activity's onActivityResult
        // with request code 1, and this method carries on without waiting.
        if (!bleManager.h()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(enableBtIntent, 1);
        }

        bleService = bleManager.f();
        // The five setters run only when f() returned a service. Each one is preceded by the same
        // Objects.requireNonNull call.
        if (bleService != null) {
            Objects.requireNonNull(activity);
            bleService.D0(null);
            Objects.requireNonNull(activity);
            bleService.F0(null);
            Objects.requireNonNull(activity);
            bleService.J0(null);
            Objects.requireNonNull(activity);
            bleService.I0(null);
            Objects.requireNonNull(activity);
            bleService.E0(null);
        }

        return true;
    }

    /**
     * 搜尋裝置
     */
    public void setScanEnabled(boolean enable) {
        if (!bleManager.i()) {
            AppLog.log(TAG, "設備不支援藍牙4.0");
            return;
        }

        if (enable) {
            // Each enable drops any earlier pending m() call and posts its own for 10000 ms (10 s)
            // later. Disabling does not remove calls already posted.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    bleManager.m();
                }
            }, scanTimeout);

            bleManager.l();
            AppLog.log(TAG, "startLeScan");
        } else {   // 停止搜尋
            bleManager.m();
        }

    }

    public void disconnect() {
        bleManager.n();
    }


    private final Handler eventHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 18: // disconnected or connection failed
                    state = stateDisconnected;
                    Toast.makeText(activity, "disconnect or connect falie", Toast.LENGTH_SHORT).show();
                    // The result of e is only logged, and state stays disconnected here.
                    boolean connectResult = bleManager.e(deviceAddress);
                    AppLog.log(TAG, "connectResute0=" + connectResult);
                    break;
                case 19: // connected
                    bleService.G0(eventHandler);

                    // Calls A0 every 10 s while bleService is set. Every message 19 stops the
                    // previous such thread and starts another.
                    if (keepAliveThread != null) {
                        keepAliveThread.interrupt();
                    }
                    keepAliveThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            while (!Thread.interrupted()) {
                                try {
                                    Thread.sleep(10000);
                                } catch (InterruptedException ex) {
                                    ex.printStackTrace();
                                    return;
                                }
                                if (bleService != null) {
                                    bleService.A0();
                                }
                            }
                        }
                    });
                    keepAliveThread.start();

                    state = stateConnected;
                    Toast.makeText(activity, deviceName + " 已連接", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
}
