/*
 * Runnable wrapper that names the running thread and runs the task. A RuntimeException is reported
 * through the log and RuntimeFault instead of reaching the thread.
 */
package unnamed;

import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.util.Locale;

/**
 * Catches runtime exceptions thrown by the wrapped task
 *
 */
public final class SafeRunnable implements Runnable {
    private final String threadName;
    private final Runnable task;

    /**
     * Constructor of SafeRunnable
     *
     * @param threadName threadName
     * @param task task
     */
    public SafeRunnable(String threadName, Runnable task) {
        this.threadName = threadName;
        this.task = task;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {
        // A null task does nothing and leaves the thread name unchanged.
        if (task == null) {
            return;
        }

        if (threadName != null) {
            // The new name stays on the thread after run returns.
            Thread.currentThread().setName(threadName);
        }

        try {
            // Errors and other Throwables that are not RuntimeExceptions still propagate.
            task.run();
        } catch (RuntimeException ex) {
            final String message =
                String.format(
                    Locale.ENGLISH,
                    "Thread %s got uncaught exception: %s.",
                    threadName,
                    ex.getMessage());
            DSLog.ke(ex, message);
            RuntimeFault.report("SafeThread", "run", "ExceptionUncaught", threadName, message);
        }
    }
}
