/*
 * Owns a HandlerThread and a Handler on its looper that runs posted tasks in order. start2 must be
 * called before posting, and stop ends the thread. All three methods share one lock.
 */
package unnamed;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.huawei.nb.searchmanager.utils.logger.DSLog;

/**
 * Runs tasks on a dedicated handler thread
 *
 */
public class SafeHandler {
    private final String name;
    private final Object lock = new Object();
    private HandlerThread handlerThread = null;
    private Handler handler = null;

    public SafeHandler(String name) {
        this.name = name;
    }

    /**
     * Does nothing when already started. After stop, a call starts a new thread.
     */
    public void start2() {
        synchronized (lock) {
            if (handler != null) {
                return;
            }
            handlerThread = new HandlerThread(name);
            handlerThread.start();
            Looper looper = handlerThread.getLooper();
            // If the looper is not available, tasks run on the main looper instead.
            if (looper == null) {
                looper = Looper.getMainLooper();
            }

            handler = new Handler(looper);
        }
    }

    /**
     * Clearing handler makes later posts log and drop their task. quit ends the looper and
     * discards messages still queued.
     */
    public void stop() {
        synchronized (lock) {
            if (handler == null) {
                return;
            }

            handler = null;
            handlerThread.quit();
            handlerThread = null;
        }
    }

    public void post(Runnable task) {
        postDelayed(task, 0);
    }

    /**
     * post delayed
     *
     * @param task task
     * @param delayMillis delayMillis
     */
    public void postDelayed(Runnable task, long delayMillis) {
        // A null task is ignored. A task posted before start2 or after stop is logged and dropped,
        // not queued.
        if (task == null) {
            return;
        }

        synchronized (lock) {
            if (handler != null) {
                // Message.obtain with a Runnable sets it as the callback, so the handler runs the
                // task once the delay ends.
                Message message = Message.obtain(handler, task);
                handler.sendMessageDelayed(message, delayMillis);
            } else {
                DSLog.et("SafeHandler", "Failed to run delayed, error: handler is null.");
            }
        }
    }
}
