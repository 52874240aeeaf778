/*
 * Sends analytics events for calls and general reports on one background thread. Each report must
 * pass three switches. If the analytics instance is not yet available, the event is parked in
 * pendingReports and base URL set-up is started. Once the instance exists, parked events are sent
 * ahead of the next event. reportCall and reportEvent are the entry points, and every later step
 * runs on the executor.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.nb.searchmanager.service.ServiceHolder;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 日志上报管理类
 */
public class EventReporter extends BaseReporterManager {
    /**
     * Shared instance handed out by refreshInstance. The constructor is still public, and each new
     * object gets its own executor and pending map.
     */
    private static final EventReporter INSTANCE = new EventReporter();
    /**
     * Parked events are keyed by event id, so a later parked event with the same id replaces the
     * earlier one. For example, two reportCall events parked before the instance exists leave only
     * the second.
     */
    private final Map<String, LinkedHashMap<String, String>> pendingReports;
    /**
     * A single thread runs reports one at a time in submission order, so the pending map is filled
     * and flushed in that order.
     */
    private final ExecutorService reportExecutor;

    public EventReporter() {
        this.pendingReports = new ConcurrentHashMap<>(16);
        this.reportExecutor = Executors.newSingleThreadExecutor();
    }

    public static EventReporter refreshInstance() {
        return INSTANCE;
    }

    @SuppressWarnings({"lambda", "unchecked"})
    private void submitReport(String eventId, LinkedHashMap<String, String> map) {
        // The map is handed to the task as it is, not copied, and is read later on the executor
        // thread.
        reportExecutor.submit(new SafeRunnable("reportToHiAnalyInThread",
            () -> reportInThread(eventId, map)));
    }

    @SuppressWarnings("unchecked")
    private void reportInThread(String eventId, LinkedHashMap map) {
        reportToHiAnaly(eventId, map);
    }

    private void reportToHiAnaly(String eventId, LinkedHashMap<String, String> map) {
        // Any switch that is off drops the event entirely rather than parking it. The two config
        // switches default to on.
        if (!SearchSwitchManager.getInstance().isCurrentUserSwitchOn()) {
            DSLog.it("MainReporterManager", "reportToHiAnaly is not allowed to start in switch off status.");
            return;
        }
        if (!ConfigCenter.loadConfigs().getBoolean("hisearch.switch.on", true)) {
            DSLog.it("MainReporterManager", "reportToHiAnaly is not allowed to start in HiSearchSwitchOn off status.");
            return;
        }
        if (!ConfigCenter.loadConfigs().getBoolean("hianalytics.switch.open", true)) {
            return;
        }

        long timeBegin = System.currentTimeMillis();
        DSLog.dt("MainReporterManager", "reportToHiAnaly event id=" + eventId + ", map: " + Arrays.toString(map.entrySet().toArray()));
        if (getHiAnalyticsInstance() == null) {
            DSLog.it("MainReporterManager", "reportToHiAnaly HiAnalyticsInstance is null");
            // keep the event until the analytics instance is available
            pendingReports.put(eventId, map);
            // URL set-up runs only when getBaseUrl is empty. NetClientManager is set up once,
            // guarded by the isInit flag, before the URL is refreshed.
            if (TextUtils.isEmpty(getBaseUrl())) {
                Context appContext = ServiceHolder.getContext();
                if (!HiAnalyticsGrsClient.isInit) {
                    long grsStart = System.currentTimeMillis();
                    NetClientManager.getInstance(appContext);
                    HiAnalyticsGrsClient.isInit = true;
                    long cost = System.currentTimeMillis() - grsStart;
                    DSLog.it("MainReporterManager", "HiAnalyticsGrsClient never called, update grsUrl first, cost:" + cost);
                }
                refreshBaseUrl(appContext);
            }
            return;
        }
        // Parked events are sent first, so they reach the instance before the current event.
        buildOperConfig();
        getHiAnalyticsInstance().onEvent(0, eventId, map);
        long consume = System.currentTimeMillis() - timeBegin;
        DSLog.it("MainReporterManager", "end id=" + eventId + ",cost:" + consume);
    }

    @SuppressWarnings({"lambda", "unchecked"})
    private void buildOperConfig() {
        if (pendingReports.isEmpty()) {
            return;
        }
        pendingReports.forEach((key, value) -> releaseCachedReport(key, value));
        pendingReports.clear();
    }

    private static void releaseCachedReport(String eventId, LinkedHashMap map) {
        if (getHiAnalyticsInstance() == null) {
            return;
        }
        getHiAnalyticsInstance().onEvent(0, eventId, map);
        DSLog.it("MainReporterManager", "releaseReportCache id=" + eventId);
    }

    /**
     * Builds the fields of event "70001" in a fixed insertion order: duration from getElapsed,
     * then caller package, version, task name, reporter name and result.
     */
    public void reportCall(ReporterDataHelper reporterDataHelper) {
        LinkedHashMap<String, String> pub = new LinkedHashMap<>(16);
        pub.put("duration", String.valueOf(reporterDataHelper.getElapsed()));
        pub.put("callingApp", reporterDataHelper.getPackageName());
        pub.put("callingAppVersion", reporterDataHelper.getVersionName());
        pub.put("callingFunction", reporterDataHelper.getTaskName());
        pub.put("pkgName", reporterDataHelper.getReporterName());
        pub.put("result", reporterDataHelper.getResult());
        submitReport("70001", pub);
    }

    /**
     * Sends the caller's map as event "70002". Because the map is not copied, changing it after
     * this call can change what is sent.
     */
    public void reportEvent(LinkedHashMap<String, String> linkedHashMap) {
        submitReport("70002", linkedHashMap);
    }
}
