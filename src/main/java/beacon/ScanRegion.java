package beacon;

import java.util.Locale;

/** An iBeacon that the scanner watches for: its proximity UUID, major and minor. */
public final class ScanRegion {

    private final String uuid;
    private final int major;
    private final int minor;

    private ScanRegion(String uuid, int major, int minor) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
    }

    public static ScanRegion of(String uuid, int major, int minor) {
        return new ScanRegion(uuid, major, minor);
    }

    public String getUuid() { return uuid; }

    public int getMajor() { return major; }

    public int getMinor() { return minor; }

    /** "uuid_major_minor", the same key as a ScannedBeacon of this region. */
    public String getKey() {
        return uuid + "_" + major + "_" + minor;
    }

    boolean matches(ScannedBeacon beacon) {
        return uuid.toLowerCase(Locale.ROOT).equals(beacon.getUuid().toLowerCase(Locale.ROOT))
                && major == beacon.getMajor() && minor == beacon.getMinor();
    }
}
