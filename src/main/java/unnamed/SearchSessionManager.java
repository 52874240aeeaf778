/*
 * Keeps process-wide search state through a single lazily created instance. For local search it
 * caches one SearchSessionImpl per caller IndexInfo and one IndexWrapper per index. Lucene
 * ReaderManagers are opened on first use and counted per flag. endSearch drops readers and
 * sessions once a wrapper's count reaches zero. For other devices it creates the client session
 * server on demand and opens sessions with a timeout on a shared single-thread executor, caching
 * p2p and non-p2p sessions per device id.
 */
package unnamed;

import android.content.Context;

import com.huawei.hwddmp.servicebus.SessionAttribute;
import com.huawei.hwddmp.sessionservice.Session;
import com.huawei.hwddmp.sessionservice.SessionService;
import com.huawei.nb.searchmanager.client.ISearchSession;
import com.huawei.nb.searchmanager.distribute.callback.DistributeSearchClientCallback;
import com.huawei.nb.searchmanager.service.IndexInfo;
import com.huawei.nb.searchmanager.utils.DeviceNameUtils;
import com.huawei.nb.searchmanager.utils.IndexProgressFlag;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.lucene.index.ReaderManager;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * Search Session Manager for searching on device
 */
public class SearchSessionManager {

    private static final String TAG = "PublicSearchSessionManager";

    /**
     * volatile so that the double-checked locking in getInstance publishes a fully built instance
     * to other threads.
     */
    private static volatile SearchSessionManager instance;

    /**
     * One static thread runs every remote session open, every late-close task and the gallery
     * vector beginSearch, so these tasks queue behind one another.
     */
    private final static ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Only createSessionServer sets this, and only to true, so once a server is created no later
     * call creates another.
     */
    private boolean sessionServerReady = false;

    /**
     * Keyed by the caller's IndexInfo and shared by beginSearch, beginMultiSearch and endSearch; a
     * cached entry is reused instead of opening readers again.
     */
    private final Map<IndexInfo, SearchSessionImpl> searchSessions = new HashMap<>();

    /**
     * Keyed by each underlying index, which several sessions may share. Each wrapper records the
     * IndexInfos that use it, so endSearch can find the sessions to drop.
     */
    private final Map<IndexInfo, IndexWrapper> indexReaders = new HashMap<>();

    private static final String APP_PACKAGE_NAME = "com.huawei.searchservice";

    /**
     * Local client service name, used both to create the session server and as the source when
     * opening sessions.
     */
    private static final String DISTRIBUTE_CLIENT_SERVICE_NAME = "com.huawei.searchservice.DistributeClientSession";

    private static final String DISTRIBUTE_SERVER_SERVICE_NAME = "com.huawei.searchservice.DistributeServerSession";

    private static final String OPERATOR = "distributeSearch";

    /**
     * Attribute key under which doOpenSession stores the channel-type array.
     */
    private static final int ATTRIBUTE_KEY_CHANNEL = 0x1;

    private static final int TRANS_CHANNEL_ROUTE_TYPE = 0x1;

    /**
     * Also the p2pType value that makes doOpenSession take the single-channel p2p branch.
     */
    private static final int TRANS_CHANNEL_ROUTE_TRUST = 0x2;

    private static final int SUPPORT_ALL_DIRECT_TRANS_ROUTE_TYPE = 0x4;

    private static final int SUPPORT_ALL_TYPE = 0x1 | SUPPORT_ALL_DIRECT_TRANS_ROUTE_TYPE;

    /**
     * Seconds. Used both as the value given to SessionAttribute and as the wait on the executor
     * future.
     */
    private static final int SESSION_DEFAULT_TIMEOUT = 2;

    /**
     * openSession closes the cached p2p sessions before each new p2p open, so after a successful
     * close this map holds only the newest p2p session.
     */
    private Map<String, Session> p2pSessions = new ConcurrentHashMap<>();

    private Map<String, Session> nonP2pSessions = new ConcurrentHashMap<>();

    private SearchSessionManager() {
    }

    /**
     * get instance
     *
     * @return SearchSessionManager
     */
    public static SearchSessionManager getInstance() {
        if (instance == null) {
            synchronized (SearchSessionManager.class) {
                if (instance == null) {
                    instance = new SearchSessionManager();
                }
            }
        }
        return instance;
    }

    /**
     * begin a single search session
     *
     * @param context context
     * @param indexInfo indexinfo
     * @param flag reference flag
     * @return search session
     */
    public ISearchSession beginSearch(Context context, IndexInfo indexInfo, int flag) {
        IndexProgressFlag.setState(1);
        long start = System.currentTimeMillis();
        // A cached session is reused, and each of its index wrappers gets another reference for
        // flag. endSearch with the same flag is what releases it.
        SearchSessionImpl session = searchSessions.get(indexInfo);
        if (session != null) {
            setReaderState(session, flag);
            return session;
        }
        // ris is null here. The session therefore covers the given index plus the default group of
        // the same package when the given group differs.
        session = openSearchSession(context, indexInfo, flag, null);
        if (session != null) {
            session.tracer.setReporterData(context, indexInfo.getPkgName(), indexInfo.getCallingPkgName());
            // Only a session with at least one opened index is cached; a null result is passed
            // back to the caller as is.
            searchSessions.put(indexInfo, session);
        } else {
            DSLog.it(TAG, "beginSearch failed: " + indexInfo);
        }
        DSLog.it(TAG, "beginSearch for %s end, time cost:%s", indexInfo.getPkgName(),
                System.currentTimeMillis() - start);
        IndexProgressFlag.setState(0);
        return session;
    }

    /**
     * create client session server
     *
     * @return true if create success
     */
    public boolean createSessionServer() {
        // Tries up to three times and stops at the first result code 0. After three non-zero codes
        // it returns false and sessionServerReady is left unchanged.
        boolean success = false;
        DistributeSearchClientCallback client = new DistributeSearchClientCallback();
        for (int i = 0; i < 3; i++) {
            DSLog.it(TAG, "Create Client Session Service!");
            int ret = SessionService.createSessionServer(APP_PACKAGE_NAME, DISTRIBUTE_CLIENT_SERVICE_NAME, client);
            if (ret == 0) {
                DSLog.it(TAG, "Create Client Session Service success.");
                success = true;
                sessionServerReady = true;
                break;
            }
            DSLog.et(TAG, "Create Client Session Service fail, resultCode:" + ret);
        }
        return success;
    }

    /**
     * open session
     *
     * @param deviceId target deviceId
     * @return session
     */
    public Session openSession(String deviceId) {
        // Delegates with the default timeout of 2 seconds.
        return openSession(deviceId, SESSION_DEFAULT_TIMEOUT);
    }

    /**
     * open session
     *
     * @param deviceId target deviceId
     * @param timeOutSecond session timeout
     * @return session
     */
    public Session openSession(String deviceId, int timeOutSecond) {
        // The server is created lazily on the first open. If that fails, the call returns null
        // without touching either session cache.
        if (!sessionServerReady) {
            DSLog.it(TAG, "no session server, need to create it");
            boolean ret = createSessionServer();
            if (!ret) {
                DSLog.et(TAG, "create client session server failed");
                return null;
            }
        }
        //try the p2p session first, then the non-p2p one.
        Session session = p2pSessions.get(deviceId);
        // A cached p2p session is reused only while isAlive reports true. Otherwise every cached
        // p2p session, for any device, is closed before a new one is opened, whatever that close
        // returns.
        if (session != null && session.isAlive()) {
            DSLog.it(TAG, "openSession: find p2p session, deviceId: " + SearchHelper.maskSensitive(deviceId));
            return session;
        }
        DSLog.it(TAG, "openSession: new p2p session, deviceId: " + SearchHelper.maskSensitive(deviceId));
        closeP2pSessions();
        // openSessionWithTimeout waits up to timeOutSecond; a slower open is abandoned and closed.
        session = openSessionWithTimeout(deviceId, TRANS_CHANNEL_ROUTE_TRUST, timeOutSecond);
        //if open p2p session success, return.
        if (session != null) {
            // Only a successful p2p open is cached, and it is returned before the non-p2p cache is
            // consulted.
            p2pSessions.put(deviceId, session);
            return session;
        }
        //if p2p session open failed, open non-p2p session.
        session = nonP2pSessions.get(deviceId);
        // Reached only when the p2p open failed or timed out; a live cached non-p2p session is
        // then reused.
        if (session != null && session.isAlive()) {
            DSLog.it(TAG, "openSession: find non-p2p session, deviceId: " + SearchHelper.maskSensitive(deviceId));
            return session;
        }
        nonP2pSessions.remove(deviceId, session);
        // A null result from the loader leaves no entry, so a failed non-p2p open is retried on
        // the next call. A dead session already stored here is removed first, so it is replaced.
        return nonP2pSessions.computeIfAbsent(deviceId, key -> {
            DSLog.it(TAG, "openSession: new non-p2p session, deviceId: " + SearchHelper.maskSensitive(deviceId));
            return openSessionWithTimeout(deviceId, 0, timeOutSecond);
        });
    }

    /**
     * Test session
     *
     * @param deviceId deviceId
     * @return true if a p2p session to the target device could be opened
     */
    public boolean testSession(String deviceId) {
        if (!sessionServerReady) {
            DSLog.it(TAG, "no session server, need to create it");
            boolean ret = createSessionServer();
            if (!ret) {
                DSLog.et(TAG, "create client session server failed");
                return false;
            }
        }
        DSLog.it(TAG, "begin test, deviceId: " + SearchHelper.maskSensitive(deviceId));
        // Always attempts a fresh p2p open with the default timeout, whatever session is already
        // cached for the device.
        Session session = openSessionWithTimeout(deviceId, TRANS_CHANNEL_ROUTE_TRUST, SESSION_DEFAULT_TIMEOUT);
        if (session == null) {
            DSLog.et(TAG, "openSession failed , errorCode: " + SessionService.getErrorCode() +
                ", deviceId: " + SearchHelper.maskSensitive(deviceId));
            return false;
        }
        DSLog.it(TAG, "end test, result: true");
        // putIfAbsent keeps an existing entry, even a dead one, and the new session is then closed.
        if (p2pSessions.putIfAbsent(deviceId, session) != null) {
            SessionService.closeSession(session);
        }
        return true;
    }

    /**
     * Runs doOpenSession on the shared single thread and waits up to timeout seconds for it. Time
     * spent queued behind other tasks counts against that wait. Any exception, the timeout
     * included, yields null.
     */
    private Session openSessionWithTimeout(String deviceId, int p2pType, int timeout) {
        Future<Session> future = executor.submit(() -> doOpenSession(p2pType, deviceId, timeout));

        Session session = null;
        try {
            // On timeout the task keeps running on the executor and any session it opens later is
            // closed.
            session = future.get(timeout, TimeUnit.SECONDS);
        } catch (Exception ex) {
            DSLog.et(TAG, "doOpenSession error msg:  " + ex);
            // Queued behind the open task on the same single thread, so by the time it runs,
            // future.get() already has the late result to close.
            executor.submit(() -> {
                Session late = future.get();
                if (late != null) {
                    SessionService.closeSession(late);
                }
                return null;
            });
        }
        return session;
    }

    /**
     * Builds the channel-type attribute and calls SessionService.openSession. A null session is
     * logged with the service error code, and any exception is turned into null, so the future
     * completes with a session or null.
     */
    private static Session doOpenSession(int p2pType, String deviceId, int timeout) throws Exception {
        try {
            int[] type;
            //p2p sessions use a single channel type, non-p2p sessions allow several
            if (p2pType == TRANS_CHANNEL_ROUTE_TRUST) {
                type = new int[1];
                DSLog.it(TAG, "doOpenSession: open p2p session, deviceId: " + SearchHelper.maskSensitive(deviceId));
                type[0] = 3;
            } else {
                DSLog.it(TAG, "doOpenSession: open non-p2p session, deviceId: " + SearchHelper.maskSensitive(deviceId));
                // Non-p2p opens list four channel values, the route and support constants declared
                // above.
                type = new int[4];
                type[0] = TRANS_CHANNEL_ROUTE_TYPE;
                type[1] = TRANS_CHANNEL_ROUTE_TRUST;
                type[2] = SUPPORT_ALL_DIRECT_TRANS_ROUTE_TYPE;
                type[3] = SUPPORT_ALL_TYPE;
            }
            // The same timeout value given to SessionAttribute is also used by the caller as the
            // future wait.
            SessionAttribute attribute = new SessionAttribute(timeout);
            attribute.setAttribute(ATTRIBUTE_KEY_CHANNEL, type);
            Session session = SessionService.openSession(DISTRIBUTE_CLIENT_SERVICE_NAME, DISTRIBUTE_SERVER_SERVICE_NAME,
                    deviceId, OPERATOR, attribute);
            if (session == null) {
                DSLog.et(TAG, "doOpenSession: open session failed , "
                        + " errorCode: " + SessionService.getErrorCode()
                        + ", deviceId: " + SearchHelper.maskSensitive(deviceId));
            }
            return session;
        } catch (Exception e) {
            DSLog.et(TAG, "doOpenSession: open session catch exception:  " + e);
            return null;
        }
    }

    /**
     * Closes each cached p2p session and removes it when the result is 0. At the first non-zero
     * result it stops and returns false, leaving that entry and any unvisited ones in the map.
     * Removing during iteration is allowed because the map is a ConcurrentHashMap.
     */
    private boolean closeP2pSessions() {
        if (p2pSessions.isEmpty()) {
            return true;
        }
        int ret = 0;
        for (Map.Entry<String, Session> entry : p2pSessions.entrySet()) {
            String deviceId = entry.getKey();
            Session session = entry.getValue();
            if (session != null) {
                ret = SessionService.closeSession(session);
            }
            if (ret == 0) {
                DSLog.it(TAG, "closeP2pSession: close session success " + SearchHelper.maskSensitive(deviceId));
                p2pSessions.remove(deviceId);
            } else {
                DSLog.it(TAG, "closeP2pSession: close session failed " + SearchHelper.maskSensitive(deviceId));
                return false;
            }
        }
        return true;
    }

    /**
     * close session
     *
     * @param deviceId deviceId
     */
    public void closeSession(String deviceId) {
        // Closes and drops both the p2p and the non-p2p session for the device, without checking
        // the close result code.
        Session session = p2pSessions.get(deviceId);
        if (session != null) {
            SessionService.closeSession(session);
            p2pSessions.remove(deviceId);
        }
        session = nonP2pSessions.get(deviceId);
        if (session != null) {
            SessionService.closeSession(session);
            nonP2pSessions.remove(deviceId);
        }
    }

    /**
     * Adds one reference for flag to each index of a reused session, balanced by decRef in
     * endSearch.
     */
    private void setReaderState(SearchSessionImpl session, int flag) {
        for (IndexWrapper wrapper : session.getIndexList()) {
            wrapper.incRef(flag);
        }
    }

    /**
     * Builds a SearchSessionImpl over the indexes from getIndexInfoList, opening or reusing an
     * IndexWrapper for each and recording the caller's IndexInfo on it. An index whose directory
     * cannot be opened is skipped, and null is returned only when none opened. For gallery
     * searches the session's beginSearch runs on the shared executor alongside this work.
     */
    private SearchSessionImpl openSearchSession(Context context, IndexInfo indexInfo, int flag,
            List<String> ris) {
        long start = System.currentTimeMillis();
        List<IndexInfo> indexInfoList = getIndexInfoList(indexInfo, ris);
        SearchSessionImpl session = new SearchSessionImpl(context, indexInfo);

        Future<Boolean> futureVector = null;

        futureVector = GallerySearchCommon.checkGallerySearchCondition(indexInfo)?
                executor.submit(session::beginSearch) : null;

        List<IndexWrapper> wrappers = new ArrayList<>(indexInfoList.size());

        for (IndexInfo index : indexInfoList) {
            Directory directory = null;
            try {
                IndexWrapper wrapper = indexReaders.get(index);
                if (wrapper == null) {
                    DSLog.it(TAG, "first time to open IndexReader on "
                            + DeviceNameUtils.anonymize(index.getIndexPath()));
                    // getIndexDirectory throws IOException for a missing or empty path, which
                    // drops only this index.
                    directory = FSDirectory.open(Paths.get(getIndexDirectory(index.getIndexPath()).toURI()));
                    ReaderManager reader = new ReaderManager(directory);
                    // A new wrapper gets no incRef call here, unlike a reused one.
                    wrapper = new IndexWrapper(index, directory, reader);
                    indexReaders.put(index, wrapper);
                } else {
                    wrapper.incRef(flag);
                    // directory stays null for a reused wrapper, so the catch block never closes a
                    // directory owned by a cached wrapper.
                    directory = null;
                }
                wrapper.addIndexInfo(indexInfo);
                wrappers.add(wrapper);
            } catch (IOException e) {
                DSLog.et(TAG, "open Directory and IndexReader IOException: no segments* file found");
                // Only a directory opened in this iteration is closed, for example when the
                // ReaderManager constructor threw after FSDirectory.open succeeded.
                if (directory != null) {
                    try {
                        directory.close();
                    } catch (IllegalStateException | IOException e1) {
                        DSLog.et(TAG, "close Directory failed: " + e1.getMessage());
                    }
                }
            }
        }
        DSLog.it(TAG, "beginSearch for %s time cost,text:%s", indexInfo.getPkgName(),
                System.currentTimeMillis() - start);
        if (wrappers.isEmpty()) {
            return null;
        }

        session.setIndexList(wrappers);

        if (futureVector != null) {
            try {
                // Waits at most 500 ms after all readers are opened. A timeout or failure is only
                // logged, and the session is returned anyway.
                futureVector.get(500, TimeUnit.MILLISECONDS);
            } catch (Exception ex) {
                DSLog.et(TAG, "beginSearch for " + indexInfo.getPkgName() + ", vector open error msg:  " + ex);
            }
        }

        return session;
    }

    /**
     * For package "thirdApp" with a non-empty ris, returns one default-group IndexInfo per entry,
     * built from the owner, "defaultGroup" and that entry. Otherwise it returns indexInfo itself,
     * plus one default-group IndexInfo for the same package when its group is not "defaultGroup".
     * Group "g1" of package p gives [indexInfo, (owner, defaultGroup, p)].
     */
    private List<IndexInfo> getIndexInfoList(IndexInfo indexInfo, List<String> ris) {
        long start = System.currentTimeMillis();
        if ("thirdApp".equals(indexInfo.getPkgName()) && ris != null && !ris.isEmpty()) {
            List<IndexInfo> result = new ArrayList<>(ris.size());
            for (String ri : ris) {
                result.add(new IndexInfo(indexInfo.getOwner(), "defaultGroup", ri));
            }
            DSLog.it(TAG, "getIndexInfoList for pkg:%s,size:%s,cost:%s", indexInfo.getPkgName(), result.size(),
                    System.currentTimeMillis() - start);
            return result;
        }
        List<IndexInfo> result = new ArrayList<>(1);
        result.add(indexInfo);
        if (!"defaultGroup".equals(indexInfo.getGroupId())) {
            result.add(new IndexInfo(indexInfo.getOwner(), "defaultGroup", indexInfo.getPkgName()));
        }
        DSLog.it(TAG, "getIndexInfoList for pkg:%s,cost:%s", indexInfo.getPkgName(),
                System.currentTimeMillis() - start);
        return result;
    }

    /**
     * Resolves path under the canonical data directory. A null result, a missing file or a zero
     * length throws IOException, so callers treat it like an unreadable index.
     */
    private File getIndexDirectory(String path) throws IOException {
        File file = FileUtils3.makeDirectory(FileUtils3.getDataDir().getCanonicalPath(),
                path, false);
        if (file == null || !file.exists() || file.length() == 0L) {
            throw new IOException("index path " + path + " does not exist");
        }
        return file;
    }

    /**
     * Close the search session
     *
     * @param indexInfo indexinfo
     * @param session search session info
     * @param flag reference flag
     */
    public void endSearch(IndexInfo indexInfo, ISearchSession session, int flag) {
        IndexProgressFlag.setState(1);
        long start = System.currentTimeMillis();
        // The cached session is looked up first; the passed session is used only when nothing is
        // cached and it is a SearchSessionImpl.
        SearchSessionImpl searchSession = searchSessions.get(indexInfo);
        if (searchSession == null && session instanceof SearchSessionImpl) {
            searchSession = (SearchSessionImpl) session;
        }
        if (searchSession == null) {
            DSLog.et(TAG, "session had been end: " + indexInfo);
            return;
        }

        for (IndexWrapper indexWrapper : searchSession.getIndexList()) {
            indexWrapper.decRef(flag);
            // When a wrapper's count falls to zero, its reader entry is removed. Every cached
            // session recorded on that wrapper, not only this caller's, is removed and its
            // executors shut down.
            if (indexWrapper.getRefCount() <= 0) {
                DSLog.it(TAG, "remove indexWrapper: " + indexWrapper.getIndexInfo().getIndexPath());
                indexReaders.remove(indexWrapper.getIndexInfo());
                for (IndexInfo info : indexWrapper.getIndexInfos()) {
                    SearchSessionImpl sessionImpl = searchSessions.remove(info);
                    if (sessionImpl == null) {
                        continue;
                    }
                    DSLog.it(TAG, "remove search session: " + info.getIndexPath());
                    sessionImpl.shutdownExecutors();
                }
            }
        }

        DSLog.it(TAG, "endSearch for %s done, cost:%s ", indexInfo.getPkgName(),
                System.currentTimeMillis() - start);
        IndexProgressFlag.setState(0);
    }

    /**
     * begin a multi-index search session
     *
     * @param context context
     * @param indexInfo indexinfo
     * @param flag reference flag
     * @param indexIds indexIds
     * @return search session
     */
    public ISearchSession beginMultiSearch(Context context, IndexInfo indexInfo, int flag,
            List<String> indexIds) {
        // Works like beginSearch but passes indexIds, so a "thirdApp" caller searches one
        // default-group index per id. A session already cached for the same IndexInfo is reused
        // whatever indexIds holds.
        IndexProgressFlag.setState(1);
        long start = System.currentTimeMillis();
        SearchSessionImpl session = searchSessions.get(indexInfo);
        if (session != null) {
            setReaderState(session, flag);
            IndexProgressFlag.setState(0);
            return session;
        }
        session = openSearchSession(context, indexInfo, flag, indexIds);
        if (session != null) {
            session.tracer.setReporterData(context, indexInfo.getPkgName(), indexInfo.getCallingPkgName());
            searchSessions.put(indexInfo, session);
        } else {
            DSLog.it(TAG, "beginMultiSearch failed: " + indexInfo);
        }
        DSLog.it(TAG, "beginMultiSearch end, time cost: " + (System.currentTimeMillis() - start));
        IndexProgressFlag.setState(0);
        return session;
    }
}
