package com.huawei.nb.searchmanager.utils.logger;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * The service's log: printf-style messages through android.util.Log, and, once the feedback log
 * is set up, also into the rotating files that FeedbackManager hands to the feedback client.
 */
public final class DSLog {
    private static final String FEEDBACK_LOG_DIR =
            "/data/user_de/0/com.huawei.searchservice/files/feedbacklogs/run_log";

    /**
     * Volatile so that a value set by init on one thread is seen by every logging thread.
     */
    private static volatile String appTag = "HwSearchService";
    private static volatile int minPriority = Log.VERBOSE;
    private static volatile Logger feedbackLogger;

    private DSLog() {
    }

    /**
     * Sets the name the messages are logged under and the lowest android.util.Log priority that
     * is printed.
     */
    public static void init(String tag, int level) {
        appTag = tag;
        minPriority = level;
    }

    /**
     * Also writes every message from info up into run_log/, at most fileCount files of fileSize
     * bytes each.
     */
    public static synchronized void initFeedbackPrint(int fileSize, int fileCount) {
        // Only the first successful call sets up the files. Later calls change nothing, whatever
        // sizes they pass.
        if (feedbackLogger != null) {
            return;
        }
        File dir = new File(FEEDBACK_LOG_DIR);
        // mkdirs returns false for a directory that already exists, so isDirectory is checked
        // first.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.e(appTag, "feedback log directory cannot be created");
            return;
        }
        try {
            // %g is the generation number, so with fileCount 3 the files are <tag>_0.log to
            // <tag>_2.log, with _0 the newest. Append keeps what earlier runs wrote. appTag is
            // read here, so a later init does not rename the files.
            FileHandler handler = new FileHandler(FEEDBACK_LOG_DIR + "/" + appTag + "_%g.log", fileSize, fileCount, true);
            handler.setFormatter(new SimpleFormatter());
            Logger logger = Logger.getLogger(appTag + ".feedback");
            // This keeps records out of the root logger's handlers, so they go only to these
            // files.
            logger.setUseParentHandlers(false);
            logger.addHandler(handler);
            feedbackLogger = logger;
        } catch (IOException e) {
            Log.e(appTag, "feedback log cannot be opened: " + e.getMessage());
        }
    }

    public static void vt(String tag, String format, Object... args) {
        print(Log.VERBOSE, tag, format, args);
    }

    public static void dt(String tag, String format, Object... args) {
        print(Log.DEBUG, tag, format, args);
    }

    public static void it(String tag, String format, Object... args) {
        print(Log.INFO, tag, format, args);
    }

    /**
     * A key message is printed whatever the level set by init.
     */
    public static void it(boolean keyLog, String tag, String format, Object... args) {
        print(keyLog ? Log.ASSERT : Log.INFO, tag, format, args);
    }

    public static void wt(String tag, String format, Object... args) {
        print(Log.WARN, tag, format, args);
    }

    public static void et(String tag, String format, Object... args) {
        print(Log.ERROR, tag, format, args);
    }

    public static void i(String tag, String msg) {
        print(Log.INFO, tag, msg);
    }

    public static void e(String tag, String msg) {
        print(Log.ERROR, tag, msg);
    }

    /**
     * A key error, printed whatever the level set by init.
     */
    public static void ket(String tag, String msg) {
        print(Log.ASSERT, tag, msg);
    }

    public static void ke(Throwable throwable, String msg) {
        // Logged under appTag, since this method takes no tag.
        print(Log.ASSERT, appTag, msg + '\n' + Log.getStackTraceString(throwable));
    }

    private static void print(int priority, String tag, String format, Object... args) {
        // Messages are filtered before formatting, so a message below the level costs no
        // String.format.
        if (priority < minPriority) {
            return;
        }
        String msg = format(format, args);
        // ASSERT marks key messages; they are printed as errors
        int logPriority = priority == Log.ASSERT ? Log.ERROR : priority;
        Log.println(logPriority, tag, msg);
        // The field is read once, because another thread may set it while this message is written.
        Logger logger = feedbackLogger;
        // Only info, warning and error reach the files. Verbose and debug go only to the system
        // log.
        if (logger != null && logPriority >= Log.INFO) {
            // ERROR and key messages map to SEVERE, WARN to WARNING, and INFO to INFO.
            logger.log(logPriority >= Log.ERROR ? Level.SEVERE : (logPriority == Log.WARN ? Level.WARNING : Level.INFO),
                    tag + ": " + msg);
        }
    }

    /**
     * A message whose format does not fit its arguments is printed as it is, followed by them.
     */
    private static String format(String format, Object... args) {
        if (format == null) {
            return "null";
        }
        // Without arguments the format is used as it is, so a lone "%" in a plain message raises
        // no error.
        if (args == null || args.length == 0) {
            return format;
        }
        try {
            // Locale.ROOT keeps number formatting the same on every device locale, so 1.5 stays
            // "1.5".
            return String.format(Locale.ROOT, format, args);
        } catch (IllegalFormatException e) {
            return format + " " + Arrays.toString(args);
        }
    }
}
