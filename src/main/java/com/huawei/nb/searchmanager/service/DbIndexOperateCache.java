/*
 * Holds back small batches of ids for the message and email types so that crawls run on groups of
 * at least five. cacheIndexOperate either returns the ids to run now or keeps them and returns an
 * empty list. triggerCachedOperate later flushes whatever is still held through
 * GlobalSearchManager.executeDbCrawl. Both methods share cachedOperates and the processing flag,
 * and every change to a per-type list happens under operateLock.
 */
package com.huawei.nb.searchmanager.service;

import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DbIndexOperateCache {
    private static final Object operateLock = new Object();
    private static DbIndexOperateCache instance;
    private static final Object instanceLock = new Object();
    /**
     * Pending ids per type; each list is read and changed only while operateLock is held.
     */
    private final Map<String, List<String>> cachedOperates = new ConcurrentHashMap<>();
    /**
     * The field is volatile so that the unlocked pre-check in triggerCachedOperate sees a value
     * set by another thread.
     */
    private volatile boolean processing = false;

    public static boolean isCacheableType(String type) {
        return "message".equals(type) || "email".equals(type);
    }

    /**
     * The fast path returns without locking, and the second null check under instanceLock stops
     * two racing callers from each creating an instance.
     */
    public static DbIndexOperateCache getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new DbIndexOperateCache();
            }
        }
        return instance;
    }

    // Small batches are held back until at least five ids of a type have been collected
    public List<String> cacheIndexOperate(String type, int operateType, List<String> ids) {
        List<String> ret;
        // Any non-zero operateType, null or empty list, batch of five or more, or other type is
        // returned unchanged. Only type-0 batches of one to four ids are cached.
        if (operateType != 0 || ids == null || ids.size() >= 5 || ids.size() == 0 || !isCacheableType(type)) {
            return ids;
        } else {
            synchronized (operateLock) {
                List<String> cached = cachedOperates.get(type);
                if (cached == null) {
                    List<String> newCached = new ArrayList<>(5);
                    newCached.addAll(ids);
                    cachedOperates.put(type, newCached);
                    ret = Collections.emptyList();
                    DSLog.it("DBIndexOperateCache", "new cached" + ids);
                } else if (ids.size() + cached.size() >= 5) {
                    ids.addAll(cached);
                    DSLog.it("DBIndexOperateCache", "operate" + ids);
                    cachedOperates.remove(type);
                    ret = ids;
                } else {
                    // For example, one held id plus two new ones stays below five, so the new ids
                    // join the held list and the caller gets an empty list.
                    cached.addAll(ids);
                    cachedOperates.put(type, cached);
                    DSLog.it("DBIndexOperateCache", "cached" + ids);
                    return Collections.emptyList();
                }
                return ret;
            }
        }
    }

    public boolean isProcessing() {
        return processing;
    }

    public void triggerCachedOperate(GlobalSearchManager manager) {
        long start = System.currentTimeMillis();
        // The unlocked check and the recheck under operateLock together let only one thread flush
        // at a time.
        if (processing) {
            DSLog.it("DBIndexOperateCache", "triggerCachedOperate isProcessing");
            return;
        }
        synchronized (operateLock) {
            if (processing) {
                DSLog.it("DBIndexOperateCache", "triggerCachedOperate isProcessing");
                return;
            }
            processing = true;
        }
        if (cachedOperates.isEmpty()) {
            DSLog.it("DBIndexOperateCache", "triggerCachedOperate operateCache is empty");
            processing = false;
        } else {
            for (Map.Entry<String, List<String>> entry : cachedOperates.entrySet()) {
                List<String> operateIds;
                synchronized (operateLock) {
                    // The entry is removed under the lock, so a concurrent cacheIndexOperate
                    // either joined this list before removal or starts a fresh one. Null means
                    // cacheIndexOperate already took the entry for an immediate run.
                    operateIds = cachedOperates.remove(entry.getKey());
                }
                if (operateIds == null) {
                    continue;
                }
                DSLog.it("DBIndexOperateCache", "start operate" + entry.getKey() + operateIds);
                // Held ids are crawled with operate type 0, the only type they can have been
                // cached under.
                manager.executeDbCrawl(entry.getKey(), operateIds, 0);
            }
            processing = false;
            DSLog.it("DBIndexOperateCache", "triggerCachedOperate end, cost %s", (System.currentTimeMillis() - start));
        }
    }
}
