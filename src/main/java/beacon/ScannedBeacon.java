package beacon;

import java.util.Locale;

/** An iBeacon advertisement that the scanner received: the beacon's identity and its signal (RSSI, dBm). */
public final class ScannedBeacon {

    private static final int APPLE = 0x004C;

    private final String uuid;
    private final int major;
    private final int minor;
    private final int rssi;

    ScannedBeacon(String uuid, int major, int minor, int rssi) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.rssi = rssi;
    }

    /**
     * Reads the iBeacon frame from the manufacturer data of Apple's company id (0x02 0x15, the
     * 16-byte UUID, major, minor, measured power); null when the data is not such a frame.
     */
    static ScannedBeacon parse(byte[] appleData, int rssi) {
        if (appleData == null || appleData.length < 23 || appleData[0] != 0x02 || appleData[1] != 0x15) {
            return null;
        }
        StringBuilder hex = new StringBuilder();
        for (int i = 2; i < 18; i++) {
            hex.append(String.format(Locale.ROOT, "%02x", appleData[i] & 0xff));
        }
        String uuid = hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-"
                + hex.substring(16, 20) + "-" + hex.substring(20);
        int major = ((appleData[18] & 0xff) << 8) | (appleData[19] & 0xff);
        int minor = ((appleData[20] & 0xff) << 8) | (appleData[21] & 0xff);
        return new ScannedBeacon(uuid, major, minor, rssi);
    }

    static int companyId() {
        return APPLE;
    }

    public String getUuid() { return uuid; }

    public int getMajor() { return major; }

    public int getMinor() { return minor; }

    public int getRssi() { return rssi; }

    /** "uuid_major_minor", the same key as the ScanRegion it belongs to. */
    public String getKey() {
        return uuid + "_" + major + "_" + minor;
    }
}
