package beacon;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Watches iBeacon regions with the device's Bluetooth LE scanner: a region is entered when one of
 * its beacons is received and left when none has been received for EXIT_MILLIS; each received
 * beacon of a watched region is also reported with its signal (ranging).
 */
public class BeaconScanner {

    /** A region whose beacon has not been received for this long is left. */
    static final long EXIT_MILLIS = 10_000;

    public interface MonitorListener {
        void onEnterRegion(ScanRegion region);

        void onExitRegion(ScanRegion region);
    }

    public interface RangeListener {
        void onBeaconRanged(ScannedBeacon beacon);
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<ScanRegion> regions = new ArrayList<>();
    private final Map<String, Long> lastSeen = new HashMap<>();
    private MonitorListener monitorListener;
    private RangeListener rangeListener;
    private boolean scanning;
    private boolean paused;

    private final ScanCallback callback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onResult(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                onResult(result);
            }
        }
    };

    private final Runnable exitCheck = new Runnable() {
        @Override
        public void run() {
            checkExits();
            if (scanning) {
                handler.postDelayed(this, EXIT_MILLIS / 2);
            }
        }
    };

    public BeaconScanner(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setMonitorListener(MonitorListener listener) {
        this.monitorListener = listener;
    }

    public void setRangeListener(RangeListener listener) {
        this.rangeListener = listener;
    }

    /** Watches the region too; the scan starts with the first region. */
    public void startMonitoring(ScanRegion region) {
        for (ScanRegion known : regions) {
            if (known.getKey().equals(region.getKey())) {
                return;
            }
        }
        regions.add(region);
        if (!paused) {
            startScan();
        }
    }

    /** Stops receiving while the screen is away; the regions stay as they are. */
    public void pauseScan() {
        paused = true;
        stopScan();
    }

    public void resumeScan() {
        paused = false;
        if (!regions.isEmpty()) {
            startScan();
        }
    }

    private BluetoothLeScanner scanner() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        return adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
    }

    @SuppressLint("MissingPermission")
    private void startScan() {
        if (scanning) {
            return;
        }
        BluetoothLeScanner scanner = scanner();
        if (scanner == null) {
            return;
        }
        try {
            scanner.startScan(null, new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), callback);
            scanning = true;
            handler.postDelayed(exitCheck, EXIT_MILLIS / 2);
        } catch (SecurityException e) {
            scanning = false;
        }
    }

    @SuppressLint("MissingPermission")
    private void stopScan() {
        handler.removeCallbacks(exitCheck);
        if (!scanning) {
            return;
        }
        scanning = false;
        BluetoothLeScanner scanner = scanner();
        if (scanner != null) {
            try {
                scanner.stopScan(callback);
            } catch (SecurityException ignored) {
                // the permission was taken back meanwhile: nothing is scanning
            }
        }
    }

    private void onResult(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        if (record == null) {
            return;
        }
        ScannedBeacon beacon = ScannedBeacon.parse(record.getManufacturerSpecificData(ScannedBeacon.companyId()),
                result.getRssi());
        if (beacon == null) {
            return;
        }
        for (ScanRegion region : regions) {
            if (!region.matches(beacon)) {
                continue;
            }
            boolean entered = !lastSeen.containsKey(region.getKey());
            lastSeen.put(region.getKey(), SystemClock.elapsedRealtime());
            if (entered && monitorListener != null) {
                monitorListener.onEnterRegion(region);
            }
            if (rangeListener != null) {
                // Reported under the region's spelling of the UUID, so that the keys agree.
                rangeListener.onBeaconRanged(new ScannedBeacon(region.getUuid(), beacon.getMajor(),
                        beacon.getMinor(), beacon.getRssi()));
            }
        }
    }

    private void checkExits() {
        long now = SystemClock.elapsedRealtime();
        for (ScanRegion region : new ArrayList<>(regions)) {
            Long seen = lastSeen.get(region.getKey());
            if (seen != null && now - seen >= EXIT_MILLIS) {
                lastSeen.remove(region.getKey());
                if (monitorListener != null) {
                    monitorListener.onExitRegion(region);
                }
            }
        }
    }
}
