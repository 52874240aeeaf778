/*
 * Process-wide holder of two single-thread executors. Each runs its tasks one at a time in
 * submission order, independently of the other. Every task is wrapped in SafeCallable, so a
 * RuntimeException gives a null result.
 */
package unnamed;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 安全执行，封装Executors，提供固定的ExecutorService
 */
public class SafeExecutors {
    private static SafeExecutors instance;
    private static final Object lock = new Object();
    private final ExecutorService primaryExecutor;
    private final ExecutorService secondaryExecutor;

    private SafeExecutors() {
        this.primaryExecutor = Executors.newSingleThreadExecutor();
        this.secondaryExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * Creates the instance lazily under the lock. The second check inside the lock makes only one
     * instance even when two threads arrive together.
     */
    public static SafeExecutors getInstance() {
        if (instance != null) {
            return instance;
        }

        synchronized (lock) {
            if (instance != null) {
                return instance;
            }

            instance = new SafeExecutors();
            return instance;
        }
    }

    /**
     * primaryExecutor
     */
    public <T> Future<T> submitToPrimary(String threadName, Callable<T> callable) {
        // The returned Future yields null if the task threw a RuntimeException.
        return primaryExecutor.submit(new SafeCallable<>(threadName, callable));
    }

    /**
     * secondaryExecutor
     */
    public <T> Future<T> submitToSecondary(String threadName, Callable<T> callable) {
        return secondaryExecutor.submit(new SafeCallable<T>(threadName, callable));
    }
}
