/*
 * Callable wrapper that names the running thread and runs the task. A RuntimeException becomes a
 * log entry, a RuntimeFault report and a null result.
 */
package unnamed;

import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * Catches runtime exceptions thrown by the wrapped task
 *
 */
public class SafeCallable<T> implements Callable<T> {
    private final String threadName;
    private final Callable<T> task;

    public SafeCallable(String threadName, Callable<T> task) {
        this.threadName = threadName;
        this.task = task;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public T call() throws Exception {
        // A null task yields null without renaming the thread.
        if (task == null) {
            return null;
        }

        if (threadName != null) {
            // The name stays on the thread after the task ends, which matters for pooled threads.
            Thread.currentThread().setName(threadName);
        }

        try {
            // Only RuntimeException is caught. A checked exception from the task propagates to the
            // caller, such as a Future.
            return task.call();
        } catch (RuntimeException ex) {
            final String message =
                String.format(
                    Locale.ENGLISH,
                    "Thread %s got uncaught exception: %s.",
                    threadName,
                    ex.getMessage());
            DSLog.ke(ex, message);
            RuntimeFault.report("SafeThread", "call", "ExceptionUncaught", threadName, message);
        }
        return null;
    }
}
