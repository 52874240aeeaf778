package unnamed;

import com.huawei.hiai.pdk.utils.HiAILog;

/**
 * Logger wrapper
 *
 */
public class HiAiLogger {
    /**
     * HiAI Print Debug Log
     *
     * @param tag tag
     * @param log log
     */
    public static void logDebug(String tag, String log) {
        HiAILog.d(tag, log);
    }

    /**
     * HiAI Print Verbose Log
     *
     * @param tag tag
     * @param log log
     */
    public static void logVerbose(String tag, String log) {
        HiAILog.v(tag, log);
    }

    /**
     * HiAI Print Warning Log
     *
     * @param tag tag
     * @param log log
     */
    public static void logWarn(String tag, String log) {
        HiAILog.w(tag, log);
    }

    /**
     * HiAI Print Verbose Log
     *
     * @param tag tag
     * @param log log
     */
    public static void logVerboseAlt(String tag, String log) {
        HiAILog.v(tag, log);
    }
}
