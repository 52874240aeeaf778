/*
 * Holds the remote process's search config as a lazily created singleton, which loadConfigs builds
 * using double-checked locking on a volatile field.
 */
package unnamed;

/**
 * Search config of the remote process.
 */
public class ConfigCenter extends BaseSearchConfig {

    private static volatile ConfigCenter instance;

    private static final Object lock = new Object();

    private ConfigCenter() {
        processType = PROCESS_TYPE_REMOTE;
    }

    public static ConfigCenter loadConfigs() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    ConfigCenter config = new ConfigCenter();
                    // init runs before the instance is published, so no caller sees an unloaded
                    // config.
                    config.init();
                    instance = config;
                }
            }
        }
        return instance;
    }
}
