/*
 * Delayed-run contract, in milliseconds, that IndexServiceGuarder implements on its handler.
 */
package unnamed;

public interface TaskScheduler {
    void postDelayed(Runnable task, long delayMs);
}
