/*
 * Starts and stops a RAM monitor and a ROM monitor for the remote index process. It also acts as
 * their task scheduler, forwarding posted work to the SafeHandler it was built with. The monitor
 * thresholds come from ConfigCenter, with defaults when a key is missing.
 */
package unnamed;

import com.huawei.nb.searchmanager.utils.logger.DSLog;

/**
 * 远程进程IndexService守护类
 */
public class RemoteIndexServiceGuarder implements TaskScheduler {

    private final Object lock = new Object();

    private final SafeHandler taskRunner;

    private IndexRAMMonitor ramMonitor;

    private IndexROMMonitor romMonitor;

    public RemoteIndexServiceGuarder(SafeHandler taskRunner) {
        this.taskRunner = taskRunner;
    }

    /**
     * 启动索引内存和索引空间监控器
     */
    public void start() {
        synchronized (this.lock) {
            DSLog.it("RemoteIndexServiceGuarder", "start IndexRAMMonitor and IndexROMMonitor.");
            // Falls back to 200 when the key is absent. The monitor receives this guarder as its
            // scheduler.
            int memThreshold = ConfigCenter.loadConfigs().getInt("remote.process.ram.threshold.sizeMB", 200);
            this.ramMonitor = new IndexRAMMonitor(this, memThreshold, 5, 5, true);
            this.ramMonitor.start();

            // Falls back to 200 * 1024, which is 204800.
            int romThreshold = ConfigCenter.loadConfigs().getInt("index.database.threshold.sizeKB", 200 * 1024);
            this.romMonitor = new IndexROMMonitor(this, romThreshold, 500);
            this.romMonitor.start();
        }
    }

    /**
     * 停止索引内存和索引空间监控器
     */
    public void stop() {
        // Each monitor is stopped and its reference cleared, so getRomMonitor returns null until
        // start runs again.
        if (this.ramMonitor != null) {
            this.ramMonitor.stop();
            this.ramMonitor = null;
        }
        if (this.romMonitor != null) {
            this.romMonitor.stop();
            this.romMonitor = null;
        }
    }

    public IndexROMMonitor getRomMonitor() {
        return this.romMonitor;
    }

    public void post(Runnable run) {
        synchronized (this.lock) {
            // A null task, or a missing runner, is dropped without any error.
            if (run != null && this.taskRunner != null) {
                this.taskRunner.post(run);
            }
        }
    }

    @Override
    public void postDelayed(Runnable run, long delayTime) {
        synchronized (this.lock) {
            if (run != null && this.taskRunner != null) {
                this.taskRunner.postDelayed(run, delayTime);
            }
        }
    }
}
