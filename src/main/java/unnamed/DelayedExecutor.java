package unnamed;

/**
 * Runs a task after a delay given in milliseconds.
 */
public interface DelayedExecutor {
    void postDelayed(Runnable task, long delayMs);
}
