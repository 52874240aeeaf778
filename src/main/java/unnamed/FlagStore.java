/*
 * Keeps boolean flags in a static in-memory map; a key that was never set reads as false.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public class FlagStore {
    private static Map<String, Boolean> flags = new HashMap<>();

    public static void setFlag(String key, boolean value) {
        flags.put(key, value);
    }

    public static boolean getFlag(String key) {
        return flags.getOrDefault(key, false);
    }
}
