/*
 * Owns the background monitors of the local index service and is the scheduler they post through.
 * start builds and starts an IndexDataMonitor, an IndexRAMMonitor and a CacheMonitor, passing
 * itself so their work runs on the wrapped SafeHandler, and schedules jobs depending on user
 * switches and a config flag. post and postDelayed forward runnables to that handler under one
 * lock.
 */
package unnamed;

import android.content.Context;

import com.huawei.nb.searchmanager.job.JobSchedulerContext;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

public class IndexServiceGuarder implements TaskScheduler {
    private final SafeHandler indexService;
    private final Context context;

    private final Object lock = new Object();

    private IndexDataMonitor indexDataMonitor;
    private IndexRAMMonitor cacheMonitor;
    private CacheMonitor cacheIdleMonitor;
    /**
     * Cleared only by stop, so a repeated start skips monitor creation.
     */
    private boolean started = false;

    public IndexServiceGuarder(SafeHandler indexService, Context context) {
        this.indexService = indexService;
        this.context = context;
    }

    /**
     * 启动本地索引效率保障服务
     */
    public void start() {
        // 防止重复启动
        if (started) {
            // A repeated start does not recreate monitors but still schedules the statistic and
            // force-merge jobs on every call while any user switch is on.
            DSLog.it("IndexServiceGuarder", "Local IndexService guarder has already started.");
            SearchSwitchManager searchSwitchManager = SearchSwitchManager.getInstance();
            if (searchSwitchManager.hasAnyUserSwitchOn()) {
                // 挂载查询命中率统计调度任务
                DSLog.it("IndexServiceGuarder", "ADD SearchStatisticJob AND IndexForceMergeJob");
                JobSchedulerContext.scheduleJob(new SearchStatisticJob());
                JobSchedulerContext.scheduleJob(new IndexForceMergeJob());
            }
            return;
        }

        DSLog.it("IndexServiceGuarder", "Local IndexService guarder start.");
        started = true;
        // Default 360 minutes; a configured value of zero or less turns off IndexDataMonitor's
        // checks.
        int localIndexRefreshMinute = ConfigManager.loadConfigs().getInt("refreshMinute", 360);

        // 启动本地索引效率保障服务
        indexDataMonitor = new IndexDataMonitor(this, localIndexRefreshMinute);
        indexDataMonitor.start();

        // 内存动态校准管理器
        cacheMonitor = new IndexRAMMonitor(this, 200, 60, 5);
        cacheMonitor.start();

        // 常驻内存动态校准管理器
        int refreshCache = ConfigManager.loadConfigs().getInt("cache.monitor.refresh.second", 300);
        int officeIdle = ConfigManager.loadConfigs().getInt("cache.monitor.office.idle.second", 300);
        int otherIdle = ConfigManager.loadConfigs().getInt("cache.monitor.other.idle.second", 3600);
        int deleteIdle = ConfigManager.loadConfigs().getInt("cache.monitor.delete.idle.second", 3600);
        // Values are seconds per their config keys: refresh 300, office idle 300, other idle 3600
        // and delete idle 3600 by default.
        cacheIdleMonitor = new CacheMonitor(this, refreshCache, officeIdle, otherIdle, deleteIdle);
        cacheIdleMonitor.start();

        // 挂载查询命中率统计调度任务
        SearchSwitchManager searchSwitchManager = SearchSwitchManager.getInstance();
        if (searchSwitchManager.hasAnyUserSwitchOn()) {
            JobSchedulerContext.scheduleJob(new SearchStatisticJob());
            JobSchedulerContext.scheduleJob(new IndexForceMergeJob());
        }

        // Defaults to on, and because this is past the early return, the parser init job is
        // scheduled only on a first start, not on repeated ones.
        if (ConfigManager.loadConfigs().getBoolean("hiaiparser.init.job.switch.open", true)) {
            HiAiParserInitJob hiAiParserInitJob = new HiAiParserInitJob(context);
            JobSchedulerContext.scheduleJob(hiAiParserInitJob);
        }
    }

    /**
     * Stops and drops the monitors; a later start builds new ones. Jobs scheduled here are
     * not removed here.
     */
    public void stop() {
        started = false;
        if (indexDataMonitor != null) {
            indexDataMonitor.stop();
            indexDataMonitor = null;
        }
        if (cacheMonitor != null) {
            cacheMonitor.stop();
            cacheMonitor = null;
        }
        if (cacheIdleMonitor != null) {
            cacheIdleMonitor.stop();
            cacheIdleMonitor = null;
        }
    }

    /**
     * 返回IndexDataMonitor对象
     * @return IndexDataMonitor对象
     */
    public IndexDataMonitor getIndexDataMonitor() {
        // Null before start and after stop.
        return indexDataMonitor;
    }

    public void post(Runnable task) {
        synchronized (lock) {
            // A null task or handler drops the request silently; the lock serialises this check
            // and the post with other posts through this guarder.
            if (task == null || indexService == null) {
                return;
            }

            indexService.post(task);
        }
    }

    @Override
    public void postDelayed(Runnable task, long delayMs) {
        synchronized (lock) {
            if (task == null || indexService == null) {
                return;
            }

            // The delay is passed straight to the handler in milliseconds.
            indexService.postDelayed(task, delayMs);
        }
    }
}
