package unnamed;

/**
 * Search config of the remote process.
 */
public class RemoteSearchConfig extends BaseSearchConfig {

    private static volatile RemoteSearchConfig instance;

    private static final Object lock = new Object();

    private RemoteSearchConfig() {
        processType = PROCESS_TYPE_REMOTE;
    }

    /**
     * Double-checked locking; volatile makes the instance visible after construction. init runs
     * inside the lock before the instance is returned.
     */
    public static RemoteSearchConfig getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new RemoteSearchConfig();
                    instance.init();
                }
            }
        }
        return instance;
    }
}
