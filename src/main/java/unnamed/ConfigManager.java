/*
 * Holds the local process's search config as a lazily created singleton, which loadConfigs builds
 * using double-checked locking on a volatile field.
 */
package unnamed;

/**
 * Search config of the local process.
 */
public class ConfigManager extends BaseSearchConfig {

    private static volatile ConfigManager instance;

    private static final Object lock = new Object();

    private ConfigManager() {
        processType = PROCESS_TYPE_LOCAL;
    }

    public static ConfigManager loadConfigs() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    ConfigManager created = new ConfigManager();
                    // init runs before the instance is published, so no caller sees an unloaded
                    // config.
                    created.init();
                    instance = created;
                }
            }
        }
        return instance;
    }
}
