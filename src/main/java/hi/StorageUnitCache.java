package hi;

import java.util.HashMap;

/**
 * The equipment lending module's storage units (where equipment is fetched), by their uuid: each
 * a JSONObject with at least "storage_unit_name". The lending screens keep it for the booking
 * success screen, which names the place to fetch from.
 */
public class StorageUnitCache {

    public static HashMap<String, Object> units = new HashMap<>();
}
