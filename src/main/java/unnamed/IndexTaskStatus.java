/*
 * Four named states for an index task: INIT, RUNNING, FAILED and REMAIN.
 */
package unnamed;

public enum IndexTaskStatus {
    INIT,
    RUNNING,
    FAILED,
    REMAIN
}
