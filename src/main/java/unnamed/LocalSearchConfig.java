package unnamed;

/**
 * Search config of the local process.
 */
public class LocalSearchConfig extends BaseSearchConfig {

    private static volatile LocalSearchConfig instance;

    private static final Object lock = new Object();

    private LocalSearchConfig() {
        processType = PROCESS_TYPE_LOCAL;
    }

    /**
     * Double-checked locking; volatile makes the instance visible after construction. init runs
     * inside the lock before the instance is returned.
     */
    public static LocalSearchConfig getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new LocalSearchConfig();
                    instance.init();
                }
            }
        }
        return instance;
    }
}
