/*
 * Periodically flushes the shared FileIndexOperateCache through the GlobalSearchManager once its
 * stored timestamps grow too old. start() enables the monitor and posts the first check to the
 * scheduler. Each checkCache run tests three separate ages and then reposts itself, so checks form
 * a chain spaced checkIntervalSec apart. stop() only clears the flag, which ends the chain at the
 * next reschedule.
 */
package unnamed;

import android.content.Context;

import com.huawei.nb.searchmanager.service.FileIndexOperateCache;
import com.huawei.nb.searchmanager.service.GlobalSearchManager;
import com.huawei.nb.searchmanager.service.ServiceHolder;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

public class CacheMonitor {
    private final Context context;
    private final TaskScheduler scheduler;
    private final int checkIntervalSec;
    private final int pageMaxAgeSec;
    private final int idleTimeoutSec;
    private final int sizeCheckSec;

    /**
     * Read only by scheduleCheck. A check already posted when stop() is called still runs its
     * flushes once, then posts nothing.
     */
    private boolean enabled = false;

    public CacheMonitor(TaskScheduler scheduler,
                        int checkIntervalSec,
                        int pageMaxAgeSec,
                        int idleTimeoutSec,
                        int sizeCheckSec) {
        this.context = ServiceHolder.getContext();
        this.scheduler = scheduler;
        this.checkIntervalSec = checkIntervalSec;
        this.pageMaxAgeSec = pageMaxAgeSec;
        this.idleTimeoutSec = idleTimeoutSec;
        this.sizeCheckSec = sizeCheckSec;
    }

    public void start() {
        enabled = true;
        DSLog.it("CacheMonitor", "Cache Monitor is enabled");
        scheduleCheck();
    }

    public void stop() {
        enabled = false;
    }

    private void scheduleCheck() {
        if (!enabled || scheduler == null) {
            return;
        }
        scheduler.postDelayed(() -> checkCache(), checkIntervalSec * 1000L);
    }

    private void checkCache() {
        // Each flag adds an age in seconds to a stored cache time and compares it with now. With
        // pageMaxAgeSec 30 and an office time of T ms, office files flush once now exceeds T +
        // 30000.
        boolean officeCacheFlag =
                FileIndexOperateCache.getInstance().getOfficeCacheTime() + pageMaxAgeSec * 1000L < System.currentTimeMillis();
        if (officeCacheFlag) {
            FileIndexOperateCache.getInstance()
                    .flushOfficeFiles(GlobalSearchManager.getInstance(context));
        }
        boolean itemCacheFlag =
                FileIndexOperateCache.getInstance().getOtherCacheTime() + idleTimeoutSec * 1000L < System.currentTimeMillis();
        if (itemCacheFlag) {
            FileIndexOperateCache.getInstance()
                    .flushOtherFiles(GlobalSearchManager.getInstance(context));
        }
        boolean sizeCacheFlag =
                FileIndexOperateCache.getInstance().getCacheTime() + sizeCheckSec * 1000L < System.currentTimeMillis();
        if (sizeCacheFlag) {
            FileIndexOperateCache.getInstance()
                    .flushCachedOperations(GlobalSearchManager.getInstance(context));
        }
        scheduleCheck();
    }
}
