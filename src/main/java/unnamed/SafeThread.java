/*
 * Runs one SafeRunnable on its own single-thread executor. submit can be called many times, and
 * each run follows the previous one. shutdown stops the executor in two steps.
 */
package unnamed;

import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * 封装单线程Executor，执行SafeRunnable
 */
public class SafeThread {
    private final SafeRunnable runnable;
    private final ExecutorService executor;

    public SafeThread(String threadName, Runnable runnable) {
        this.runnable = new SafeRunnable(threadName, runnable);
        this.executor = Executors.newSingleThreadExecutor();
    }

    /**
     * After shutdown, the executor rejects new submissions with RejectedExecutionException.
     */
    public Future submit() {
        return executor.submit(runnable);
    }

    /**
     * 关闭executor
     */
    public void shutdown(long timeoutInMS) {
        // First waits up to timeoutInMS for running work, then interrupts it with shutdownNow and
        // waits again. The call can therefore block for about twice the timeout.
        executor.shutdown();

        try {
            if (!executor.awaitTermination(timeoutInMS, TimeUnit.MILLISECONDS)) {
                executor.shutdownNow();
                if (!executor.awaitTermination(timeoutInMS, TimeUnit.MILLISECONDS)) {
                    DSLog.et("SafeThread", "Thread did not terminate");
                }
            }
        } catch (InterruptedException e) {
            // An interrupt during either wait forces shutdownNow and sets the interrupt flag again
            // for the caller.
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
