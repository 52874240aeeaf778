/*
 * Owns the three statisticians and the SafeHandler they run on. start creates each statistician
 * with this guarder as its scheduler, so their record calls come back through post and run on
 * taskRunner. stop stops each one, which flushes its cached data. Clearing started lets a later
 * start build fresh instances.
 */
package unnamed;

import com.huawei.nb.searchmanager.utils.logger.DSLog;

/**
 * 统计器守护类，管理各项统计器的启停及任务调度
 */
public class StatisticianGuarder implements TaskScheduler {

    private final Object lock = new Object();

    private SafeHandler taskRunner;

    private IndexSearchStatistician searchStatistician;

    private IndexStatistician indexStatistician;

    private ParseStatistician parseStatistician;

    private boolean started = false;

    public StatisticianGuarder(SafeHandler taskRunner) {
        this.taskRunner = taskRunner;
    }

    /**
     * 启动各项统计
     */
    public void start() {
        if (this.started) {
            DSLog.it("StatisticianGuarder", "Statistician guarder has already started.");
            return;
        }
        DSLog.it("StatisticianGuarder", "Statistician guarder start.");
        this.started = true;
        // Passing this guarder is how each statistician's posted work reaches taskRunner.
        this.searchStatistician = new IndexSearchStatistician(this);
        this.searchStatistician.start();
        this.indexStatistician = new IndexStatistician(this);
        this.indexStatistician.start();
        this.parseStatistician = new ParseStatistician(this);
        this.parseStatistician.start();
    }

    /**
     * 停止各项统计
     */
    public void stop() {
        // Cleared first so that a later start is not refused; the old references stay set until
        // start replaces them.
        this.started = false;
        if (this.searchStatistician != null) {
            this.searchStatistician.stop();
        }
        if (this.indexStatistician != null) {
            this.indexStatistician.stop();
        }
        if (this.parseStatistician != null) {
            this.parseStatistician.stop();
        }
    }

    public IndexSearchStatistician getSearchStatistician() {
        synchronized (this.lock) {
            return this.searchStatistician;
        }
    }

    public IndexStatistician getIndexStatistician() {
        synchronized (this.lock) {
            return this.indexStatistician;
        }
    }

    /**
     * 统计解析文件
     *
     * @param filePath 文件路径
     * @param parseTime 解析耗时
     */
    public void recordParseStatistic(String filePath, int parseTime) {
        try {
            synchronized (this.lock) {
                if (this.parseStatistician != null) {
                    // recordParse calls back into post, which takes this same lock again. Java
                    // monitors are reentrant, so the thread does not block on itself.
                    this.parseStatistician.recordParse(filePath, parseTime);
                }
            }
        } catch (Exception e) {
            // Failures are logged here and not passed back to the caller.
            DSLog.et("StatisticianGuarder", "parseStatistic exception:" + e.getMessage());
        }
    }

    public void post(Runnable run) {
        synchronized (this.lock) {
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
