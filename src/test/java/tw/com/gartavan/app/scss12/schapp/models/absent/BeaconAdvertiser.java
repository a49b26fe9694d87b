package tw.com.gartavan.app.scss12.schapp.models.absent;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.Set;

/** Plays an iBeacon's advertisement to the scan callbacks that Robolectric's Bluetooth LE scanner holds. */
public final class BeaconAdvertiser {

    private BeaconAdvertiser() {
    }

    public static BluetoothAdapter adapter() {
        BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
        return manager.getAdapter();
    }

    static Set<ScanCallback> scanning() {
        BluetoothLeScanner scanner = adapter().getBluetoothLeScanner();
        return shadowOf(scanner).getScanCallbacks();
    }

    /** The advertisement bytes: flags, then Apple's manufacturer data with the iBeacon frame. */
    static byte[] advertisement(String uuid, int major, int minor) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2); out.write(0x01); out.write(0x06);
        out.write(26); out.write(0xff); out.write(0x4c); out.write(0x00); out.write(0x02); out.write(0x15);
        String hex = uuid.replace("-", "");
        for (int i = 0; i < 32; i += 2) out.write(Integer.parseInt(hex.substring(i, i + 2), 16));
        out.write(major >> 8); out.write(major & 0xff); out.write(minor >> 8); out.write(minor & 0xff);
        out.write(0xc5);
        return out.toByteArray();
    }

    public static void advertise(String uuid, int major, int minor, int rssi) throws Exception {
        Method parse = ScanRecord.class.getDeclaredMethod("parseFromBytes", byte[].class);
        parse.setAccessible(true);
        ScanRecord record = (ScanRecord) parse.invoke(null, (Object) advertisement(uuid, major, minor));
        ScanResult result = new ScanResult(adapter().getRemoteDevice("00:11:22:33:44:55"), record, rssi, 0L);
        for (ScanCallback callback : scanning()) {
            callback.onScanResult(ScanSettingsCallbackType.ALL_MATCHES, result);
        }
    }

    private static final class ScanSettingsCallbackType {
        static final int ALL_MATCHES = 1;
    }
}
