/*
 * Static helpers for an Android search service: they build index and data paths, convert between
 * storage path forms, classify files by extension and path, measure sizes, and apply a downloaded
 * parameter file to two configuration stores. Environment type 0 reads ConfigManager keys ending
 * in "local" and type 1 reads ConfigCenter keys ending in "remote". Most indexability checks go
 * from getFileExtension (canonical path, last dot, lowercased) through getAllowedFormatMap and the
 * forbidden-prefix lookup, and "txt" files are judged by their location rather than by a format
 * set. loadBaseParamConfig moves the latest parameter file into a tmp directory, routes each key
 * to one or both stores, removes every known key the file left out, and sets SharedPreferences
 * flags so file observers can be restarted.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.TextUtils;

import com.huawei.android.os.SystemPropertiesEx;
import com.huawei.nb.database.bean.UniqueSearchConfig;
import com.huawei.nb.searchmanager.utils.DeviceNameUtils;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.store.FSDirectory;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * FileUtils
 *
 */
public final class FileUtils3 {
    private static final String TAG = "FileUtils";

    /**
     * Extensions are compared in lowercase, so this literal matches "a.TXT" as well; a txt file is
     * judged by its path prefix instead of by any configured format set.
     */
    private static final String FILE_NAME_TXT = "txt";

    /**
     * Selects ConfigManager and the "local" key suffix; where a method has an else branch, any
     * other value falls through to the remote store.
     */
    private static final int TYPE_LOCAL_ENV = 0;
    /**
     * Selects ConfigCenter and the "remote" key suffix; getAllowedFormatMap and getForbiddenPaths
     * test for 0 and 1 exactly, so a third value yields an empty map or a null set there.
     */
    private static final int TYPE_REMOTE_ENV = 1;

    /**
     * key of the allowed index content format set
     */
    private static final String ALLOWED_INDEX_CONTENT_FORMAT_SET_KEY = "ALLOWED_INDEX_CONTENT_FORMAT_SET";
    /**
     * Stored per environment with the suffix appended directly, e.g. "ALLOWED_PPT_FORMAT_SETlocal"
     * in ConfigManager and "ALLOWED_PPT_FORMAT_SETremote" in ConfigCenter.
     */
    private static final String ALLOWED_PPT_FORMAT_SET_KEY = "ALLOWED_PPT_FORMAT_SET";
    private static final String ALLOWED_WORD_FORMAT_SET_KEY = "ALLOWED_WORD_FORMAT_SET";
    private static final String ALLOWED_EXCEL_FORMAT_SET_KEY = "ALLOWED_EXCEL_FORMAT_SET";
    private static final String ALLOWED_OTHER_FORMAT_SET_KEY = "ALLOWED_OTHER_FORMAT_SET";
    private static final String LOCAL_ENV_SUFFIX = "local";
    private static final String REMOTE_ENV_SUFFIX = "remote";
    /**
     * Used when the store has no value. It is split on "," without trimming, so a configured value
     * with spaces would produce entries such as " docx" that never equal an extension.
     */
    private static final String DEFAULT_WORD_FORMAT_SET = "doc,docx,dot,dotx,docm,dotm,wps,wpt";
    private static final String DEFAULT_PPT_FORMAT_SET = "ppt,pptx,pot,pps,potx,ppsx,pptm,ppsm,dps,dpt";
    private static final String DEFAULT_EXCEL_FORMAT_SET = "xls,xlsx,xlt,xltx,xlsm,xltm,xlsb,et,ett,csv";
    private static final String DEFAULT_OTHER_FORMAT_SET =
            "mp3,m4a,wav,flac,wma,rar,zip,7z,apk,png,gif,jpeg,jpg,psd,mov,mp4,mkv,avi,3gp,epub,mobi,azw3";
    /**
     * Dual key whose value is a comma list; getDepthTimeoutContentTypes splits it, and
     * markFormatParamChange flags an observer restart when it changes.
     */
    private static final String DEPTH_SEARCH_TIMOUT_CONTENT_TYPE = "DEPTH_SEARCH_TIMOUT_CONTENT_TYPE";
    /**
     * The default is the word, ppt and excel defaults in that order plus "pdf", so it lists the
     * same document extensions that isDocumentFile accepts by default.
     */
    private static final String DEFAULT_DEPTH_SEARCH_TIMEOUT_CONTENT_TYPE =
            "doc,docx,dot,dotx,docm,dotm,wps,wpt,ppt,pptx,pot,pps,potx,ppsx,pptm,ppsm,dps,dpt,"
                    + "xls,xlsx,xlt,xltx,xlsm,xltm,xlsb,et,ett,csv,pdf";
    private static final String KEY_TEMPERATURE_CONTROL_BASELINE_ALLOWS_SEARCH =
            "Temperature_Control_Baseline_Allows_Search";
    /**
     * Both stores fall back to false, while isTemperatureControlAllowsSearch returns true for an
     * environment type that is neither 0 nor 1.
     */
    private static final boolean DEFAULT_TEMPERATURE_CONTROL_BASELINE_ALLOWS_SEARCH = false;
    /**
     * Entries are separated by "|" and matched in isNoNeedWatch against each path segment by
     * prefix or suffix, case-sensitively, so "log" also excludes a segment named "Catalog".
     */
    private static final String DEFAULT_NO_NEED_WATCH_DIRECTORY =
            "RCS|BetaClub|com.huawei.lcagent|KingKong|com.huawei.hwpreview|com.huawei.hsl|com.huawei.works|mtr|"
                    + "meminfo|log|logs|corelog|cache|AresRT|DVR|sentry|backups|Backucup|hw_product|hw_init|Themes|"
                    + "Log|Logs|LOG|LOGS";
    /**
     * Each "|" entry is a path relative to the Android/data directory; isInAndroidDataWhitelist
     * appends it straight after getAndroidDataDir, which already ends with a separator.
     */
    private static final String DEFAULT_ANDROID_DATA_SCAN_WHITELIST =
            "com.tencent.mobileqq/Tencent/QQfile_recv|com.tencent.minihd.qq/Tencent/QQ_Images|"
                    + "com.tencent.minihd.qq/Tencent/QQfile_recv|com.tencent.qqmusic/files/qqmusic/song|"
                    + "com.tencent.mm/MicroMsg/Download|com.xunlei.downloadprovider/files/ThunderDownload|"
                    + "com.xunlei.hddownloadprovider/files/ThunderDownload|"
                    + "com.huawei.fastapp/files/fastappEngine/com.huawei.health.ecg.collection/ecg_pdf|"
                    + "com.tencent.tim/Tencent/TIMfile_recv|com.tencent.mtt/files/com_qq_e_download|"
                    + "com.tencent.mtt/files/com_qq_e_download/apk|com.tencent.mtt/files/\u5b89\u88c5\u5305|"
                    + "com.tencent.mtt/files/com_qq_e_download/video|com.android.chrome/files/Download|"
                    + "com.cat.readall/files/Download|com.ecitic.bank.mobile/files";
    /**
     * Returned by getGlobalSearchMaxVersion for type 0 when unset, for type 1 when unset, and for
     * any other type.
     */
    private static final long DEFAULT_GLOBAL_SEARCH_MAX_VER = 200000000L;
    private static final String DEFAULT_NOT_DONATION_PACKAGES = "com.huawei.test.datamanager.plrdtest";
    private static final boolean DEFAULT_DONATION_MIGRATE_V2_ENABLED = true;
    private static final int DEFAULT_BATTERY_TEMP_LIMIT = 37;
    private static final int DEFAULT_THERMAL_LEVEL = 0;
    private static final int DEFAULT_CV_STRICT_THERMAL_LEVEL = 2;
    /**
     * Default for both the emulated and the external observe depth in either store, and the
     * baseline used when markFormatParamChange compares old and new depths.
     */
    private static final int INITIAL_MAX_OBSERVE_DEPTH = 7;
    /**
     * Default for "max.cached.observers.v2" when it is unset; markObserverParamChange uses it to
     * compare the old and new sizes.
     */
    private static final int INITIAL_MAX_OBSERVER_SIZE = 10000;
    private static final String SEARCH_TXT_STRATEGY = "search.txt.strategy";
    /**
     * Read as an integer with default 0 by getStorageRoot and toMediaRwPath; any value below 11
     * (including the default) selects the /data/media and /mnt/media_rw path forms.
     */
    private static final String SEARCH_VERSION = "ro.system.build.version.release";

    /**
     * Entries separated by "|"; getForbiddenPaths lowercases them, and each is matched as a prefix
     * of the lowercased file path.
     */
    private static final String DEFAULT_FORBIDDEN_PATHS =
            "/storage/emulated/0/Android/data/|/data/media/0/Android/data/";

    private static final String FILE_HIDDEN = ".";

    /**
     * The platform separator ("/" on Android), used to find the last name segment and, joined with
     * a dot, to spot hidden segments such as "/.thumbs".
     */
    private static final String FILE_NAME = File.separator;
    /**
     * All four prefixes end with a separator, so a replaceFirst swap keeps the user or volume
     * segment aligned: "/storage/emulated/0/a" becomes "/data/media/0/a". They contain no regex
     * metacharacters, so replaceFirst treats them literally.
     */
    private static final String STORAGE_EMULATED_PATH = "/storage/emulated/";
    static final String STORAGE_DATA_MEDIA_PATH = "/data/media/";
    static final String STORAGE_PATH = "/storage/";
    static final String STORAGE_MEDIA_RW_PATH = "/mnt/media_rw/";

    /**
     * A regex for a literal pipe, because DbUtils.splitString receives a pattern and an unescaped
     * "|" would mean alternation of empty strings.
     */
    private static final String KEY_LINE_SEPARATOR = "\\|";
    private static final String KEY_HI_AI_PARSER_SERVICE_MIGRATION_TIMEOUT =
            "hi.ai.parser.service.migration.timeout";
    /**
     * observer params key set
     */
    public static final Set<String> LOCAL_PARAM_KEY_SET = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "idleThreshold", "intentIdleThreshold", "poissonIdleThreshold", "fullDiskFileIndexThreshold",
            "index.sync.interval.day", "max.observe.fileForder.size", "max.cached.observers", "full.disk.file.index.interval.day",
            "MAX_STORE_SIZE_PER_APP", "MAX_STORE_SIZE_DONATION", "android.data.observer.whitelist",
            "android.data.observer.depth", "hiaiparser.init.job.switch.open", "observer.cache.file.type",
            "observer.cache.file.size", "hosp.not.donation.packages", "file.index.delete.cache", "dpi.handler.switch",
            "office.file.cache.size", "other.file.cache.size", "do.index.at.searching",
            "priority.content.index.at.searching", "directory.priority.info.collect.interval.day",
            "write.office.file.index.interval.millis", "instant.write.office.file.index.strategy.switch",
            "recent.received.file.op.interval.millis", "max.cached.observers.v2", "dpi.handler.switch.new",
            "feedback.log.local.process.switch", "index.monitor.auto.gc.threshold", "migrate.idle.threshold",
            "refreshMinute", "hiai.ids.update.all.task.threshold", "retrieve.permission.check",
            "idleTriggerRepeatThreshold","clear.cache.interval.day","clear.cache.time.out",
            "fusion.search.clear.cache.time"
            )));

    /**
     * search param key set
     */
    public static final Set<String> REMOTE_PARAM_KEY_SET = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "intent.search.result.size", "search.result.size", "group.search.result.size",
            "index.download.interval.day", "MAX_AVAILABLE_STORE_SIZE", "ALLOWED_INDEX_CONTENT_FORMAT_SET",
            "group.search.use_new_buildmethod", "poissonEngineSettings",
            "MAX_DONATION_INDEX_NUM", "content.index.length", "FOLDER_BLACK_LIST", "FOLDER_WHITE_LIST",
            "no.need.check.file.size.format", "file.promote.time.range", "file.size.max.value.in.bytes",
            "highlight.switch", SEARCH_TXT_STRATEGY,
            "hianalytics.switch.open", "file.max.prefetch.cache.size", "ids.switch",
            "search.donation.num.per.thread", "highlight.merge", "file.size.scaling.factor",
            "hi.ai.parser.service.timeout", KEY_HI_AI_PARSER_SERVICE_MIGRATION_TIMEOUT,
            "log.detector.max.length", "log.detector.max.match","log.detector.reg.exp",
            "full.disk.file.scan.interval.day", "file.size.percentiles", "max.index.total.in.mega.byte",
            "file.size.percentile.types", "full.disk.file.scan.switch", "file.size.default.max.value.in.bytes",
            "max.index.rom.in.mega.byte", "dpi.handler.support.suffices", "dpi.handler.reg.exp",
            "hiai.ids.update.all.task.interval.day","hiai.ids.clear.all.task.interval.day",
            "max.index.total.file.num", "hiai.ids.observer.switch", "hiai.ids.cloud.file.switch",
            "not.exists.file.index.clear.switch", "gallery.video.semantics.timeout",
            "gallery.video.semantics.switch", "gallery.video.semantics.search.extend.times",
            "delayed.file.crawl.max.item"
    )));

    /**
     * dual param key set
     */
    public static final Set<String> DUAL_PARAM_KEY_SET = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            ALLOWED_PPT_FORMAT_SET_KEY, ALLOWED_OTHER_FORMAT_SET_KEY,
            ALLOWED_WORD_FORMAT_SET_KEY, ALLOWED_EXCEL_FORMAT_SET_KEY, "max.observe.emulated.depth",
            "max.observe.external.depth", "poissonIdleTaskOpen", "galleryPoissonSearchMainSwitch",
            "max.scan.time.milliseconds", "forbidden.txt.path", "globalSearchDomesticMaxVersion",
            "MAX_DONATION_NUM_FOR_PKG", "hidden.file.switch", "donation.migrate.switch",
            "donation.migrate.v2.switch", "feedback.log.switch", "feedback.log.file.size",
            "feedback.log.file.num", "no.need.watch.directory", "battery.temperature.limit",
            "thermal.default.level", "cv.strict.thermal.level", "hiai.ids.update.all.task.switch",
            "android.data.scan.whitelist", DEPTH_SEARCH_TIMOUT_CONTENT_TYPE,
            "Temperature_Control_Baseline_Allows_Search", "Cached_Operate_Timeout",
            "Schedule_Index_Task_Timeout"
    )));

    /**
     * Unmodifiable, so the four names are fixed when the class loads and callers cannot add to
     * them.
     */
    public static final Set<String> APP_NAMES_ALLOWED_DEEP_SCAN =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList("calendar", "email", "notepad", "message")));

    /**
     * Unmodifiable one-key set; membership tests are the only way to use it.
     */
    public static final Set<String> ADAPT_FILE_OBSERVER_SWITCH_PARAM_KEY_SET =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList("adapt.file.observer.switch")));

    /**
     * last update file list
     */
    public static final Set<String> LAST_TIME_SET = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "last.download.file.time", "other.format.switch", "last.sync.index.time",
            "last.full.disk.file.index.time", "last.sync.thirdApp.index.time", "last.full.disk.file.scan.time",
            "last.directory.priority.info.collect.time", "need.upgrade.index", "authorityList.last.update.time",
            "versionCode", "hisearch.switch.on", "last.hiai.ids.update.all.task.time",
            "last.hiai.ids.clear.all.task.time", "last.clear.cache.time"
            )));

    /**
     * Canonicalizes filePath alone; returns null for an empty path or when canonicalization fails.
     */
    public static File resolveFile(String filePath) {
        return resolveFile(filePath, null);
    }

    /**
     * resolveFile
     *
     * @param filePath file path
     * @param fileName file name
     * @return resolve result
     */
    public static File resolveFile(final String filePath, final String fileName) {
        // Empty or null input short-circuits before any File is built, so callers get null rather
        // than the canonical working directory.
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }

        File file = null;
        try {
            // With no child name the path is resolved alone; otherwise the child is resolved
            // relative to filePath. getCanonicalFile removes "." and ".." and resolves symlinks,
            // so "/storage/emulated/0/a/../b.txt" yields "/storage/emulated/0/b.txt".
            if (TextUtils.isEmpty(fileName)) {
                file = new File(filePath).getCanonicalFile();
            } else {
                file = new File(filePath, fileName).getCanonicalFile();
            }
        } catch (IOException ioe) {
            // On IOException the error is logged and null is returned, which every caller in this
            // class treats as "no such file".
            DSLog.et(TAG, "getFile IOException: %s", ioe.getMessage());
        }

        return file;
    }

    /**
     * ensure file directory correct
     *
     * @param parent parent path
     * @param child child file name
     * @return correct
     */
    public static File ensureDirectory(String parent, String child) {
        // Same as makeDirectory with creation requested; the result can still name a directory
        // that does not exist if mkdirs failed.
        return makeDirectory(parent, child, true);
    }

    /**
     * ensure directory exists
     *
     * @param parent parent path
     * @param child child path
     * @param shouldCreate whether make directory
     * @return File
     */
    public static File makeDirectory(final String parent, final String child, final boolean shouldCreate) {
        // Both parts are required; with either empty nothing touches the filesystem and null is
        // returned.
        if (TextUtils.isEmpty(parent) || TextUtils.isEmpty(child)) {
            return null;
        }

        File file = null;
        try {
            // The File is built before any filesystem call, so a SecurityException from exists or
            // mkdirs still returns this non-null object.
            file = new File(parent, child);
            if (!file.exists() && shouldCreate) {
                // A failed mkdirs is only logged at verbose level and the File is returned anyway,
                // so callers that need the directory must check exists themselves.
                if (!file.mkdirs()) {
                    DSLog.vt(TAG, "file directory create failed!");
                }
            }
        } catch (SecurityException se) {
            DSLog.et(TAG, "makeRootDirectory file has occurs SecurityException: %s", se.getMessage());
        }

        return file;
    }

    /**
     * get data directory
     *
     * @return data directory
     */
    public static File getDataDir() {
        // Files directory of user 0; getFilesDirPath ignores the calling user for this case.
        return new File(getFilesDirPath(0));
    }

    /**
     * get file directory path
     *
     * @param userId user id
     * @return files directory path
     */
    public static String getFilesDirPath(final int userId) {
        String filePath = "";
        // User 0 derives from getSearchServiceDataDir; other users get "/data/user/<id>/<service
        // package>/files", e.g. userId 10 gives "/data/user/10/…/files".
        if (userId == 0) {
            filePath = getSearchServiceDataDir() + File.separator + "files";
        } else {
            filePath = "/data/user/" + userId
                + "/com.huawei.searchservice/" + "files";
        }
        return filePath;
    }

    /**
     * get folder path by package name
     *
     * @param pkgName package name
     * @return folder path
     */
    public static String getPackageIndexPath(String pkgName) {
        // Relative path resolved against getFilesDirPath(0) by this class; the leading "0" is
        // fixed whatever the user, e.g. "0/com.example.app/defaultGroup".
        return "0" + File.separator + pkgName + File.separator + "defaultGroup";
    }

    /**
     * get poisson default group name
     *
     * @return poisson default group name
     */
    public static String getPoissonDefaultGroupPath() {
        // Absolute path of the gallery group, e.g. "<data
        // dir>/files/0/gallery_poisson/defaultGroup".
        return getFilesDirPath(0) + File.separator + "0" + File.separator + "gallery_poisson"
                + File.separator + "defaultGroup";
    }

    /**
     * get model path
     *
     * @return model path
     */
    public static String getMmModelPath() {
        // Ends with a separator so callers can append a model file name directly.
        return getSearchServiceDataDir() + File.separator + "mmmodel" + File.separator;
    }

    /**
     * get package indexDir relative path
     *
     * @param pkgName package name
     * @return path
     */
    public static String getPackageRelativePath(String pkgName) {
        // Same as getPackageIndexPath without the trailing "defaultGroup" segment.
        return "0" + File.separator + pkgName;
    }

    /**
     * judge whether package index exist
     *
     * @param pkgName package name
     * @return true - exist, false - not exist
     */
    public static boolean packageIndexDirExists(final String pkgName) {
        // An empty package name counts as no index, which avoids checking the "0//defaultGroup"
        // path.
        if (TextUtils.isEmpty(pkgName)) {
            return false;
        }

        boolean isExists = false;
        try {
            // Checks "<files>/0/<pkg>/defaultGroup"; a SecurityException from exists is logged and
            // reported as not existing.
            isExists = new File(getFilesDirPath(0),
                getPackageIndexPath(pkgName)).exists();
        } catch (SecurityException se) {
            DSLog.et(TAG,
                "pkgIndexDirExist SecurityException: %s", se.getMessage());
        }

        return isExists;
    }

    /**
     * judge whether package index directory is empty
     *
     * @param pkgName package name
     * @return true - empty or not exist, false - has files
     */
    public static boolean isPackageIndexDirEmpty(String pkgName) {
        // Returns true for an empty name, a path that cannot be canonicalized, a missing
        // directory, an unlistable directory (listFiles returns null) or one with no entries.
        if (TextUtils.isEmpty(pkgName)) {
            return true;
        }
        final File dir = resolveFile(getFilesDirPath(0), getPackageIndexPath(pkgName));
        if (dir == null || !dir.exists()) {
            return true;
        }
        File[] files = dir.listFiles();
        if (files == null || files.length == 0) {
            return true;
        }
        return false;
    }

    /**
     * judge file whether exist
     *
     * @param filePath file path
     * @return true - exist, false - not exist
     */
    public static boolean fileExists(final String filePath) {
        // The path goes through toMediaRwPath first, so on releases below 11
        // "/storage/emulated/0/x" is checked as "/data/media/0/x"; PatternSyntaxException is
        // caught because that conversion uses replaceFirst.
        try {
            if (TextUtils.isEmpty(filePath)) {
                return false;
            }
            File file = new File(toMediaRwPath(filePath));
            if (file.exists()) {
                return true;
            }
        } catch (PatternSyntaxException | SecurityException ex) {
            DSLog.et(TAG, "fileExist has Exception: %s", ex.getMessage());
        }
        return false;
    }

    /**
     * get media user id
     *
     * @param path file path
     * @return userId
     */
    public static String getMediaUserId(final String path) {
        // With no path the current user id is the answer.
        if (TextUtils.isEmpty(path)) {
            return String.valueOf(UserUtils.getCurrentUserId());
        }

        // Example on a release below 11: "/storage/emulated/10/DCIM/a.jpg" becomes
        // "/data/media/10/DCIM/a.jpg", the second pattern matches, and "10" is cut out before the
        // next "/". On 11 and later no conversion happens, neither pattern matches, and the
        // current user is returned.
        String mediaRWPath = toMediaRwPath(path);
        // The first pattern covers the bare user root with no trailing segment, e.g.
        // "/data/media/0" gives "0".
        if (mediaRWPath.matches("^/data/media/(\\d+)$")) {
            return mediaRWPath.substring(STORAGE_DATA_MEDIA_PATH.length());
        } else if (mediaRWPath.matches("^/data/media/(\\d+)/.*")) {
            String temp = mediaRWPath.substring(STORAGE_DATA_MEDIA_PATH.length());
            return temp.substring(0, temp.indexOf("/"));
        }

        return String.valueOf(UserUtils.getCurrentUserId());
    }

    /**
     * get file user path
     *
     * @param userId user id
     * @return path
     */
    public static String getUserDirPath(int userId) {
        // A per-user folder under user 0's files directory, e.g. userId 10 gives "<data
        // dir>/files/10".
        return getFilesDirPath(0) + File.separator + userId;
    }

    /**
     * delete directory
     *
     * @param file directory
     * @return true - success, false - fail
     */
    public static boolean clearDirectory(final File file) {
        // Deletes everything below file but not file itself; a missing path or one whose listing
        // is null counts as success.
        boolean result = true;
        if (file.exists()) {
            File[] childFiles = file.listFiles();
            if (childFiles != null) {
                for (File childFile : childFiles) {
                    // Child directories are emptied first, because File.delete fails on a
                    // non-empty directory.
                    if (childFile.isDirectory()) {
                        // The non-short-circuit & keeps result false once any step fails, yet
                        // every remaining child is still attempted.
                        result = result & clearDirectory(childFile);
                    }
                    if (!childFile.delete()) {
                        DSLog.et(TAG, "deleteFile, Failed to delete");
                        result = false;
                    }
                }
            }
        }
        return result;
    }

    /**
     * delete temp index directory
     */
    public static void deleteTmpIndexDirs() {
        // Each temporary index directory is removed fully; a failure is logged with the parent
        // folder name and the loop continues with the next directory.
        List<File> tmpDirs = PkgNameUtils.tempIndexDirs();
        if (tmpDirs.isEmpty()) {
            return;
        }
        for (File dir : tmpDirs) {
            if (!deleteDirectory(dir)) {
                DSLog.et(TAG, "delete fail: %s", dir.getParentFile().getName());
            }
        }
        DSLog.et(TAG, "deleteTmpIndexDir success");
    }

    /**
     * delete directory
     *
     * @param dir directory
     * @return delete result
     */
    public static boolean deleteDirectory(final File dir) {
        // A missing directory is treated as already deleted.
        if (!dir.exists()) {
            return true;
        }
        // Contents go first because delete on a non-empty directory fails; if any child survives,
        // the directory itself is left in place and false is returned.
        if (!clearDirectory(dir)) {
            DSLog.et(TAG, "deleteDir, deleteFile fail");
            return false;
        }
        if (!dir.delete()) {
            DSLog.et(TAG, "deleteDir fail");
            return false;
        }
        return true;
    }

    /**
     * get file name
     *
     * @param path file path
     * @return file name return
     */
    public static String getFileTitle(final String path) {
        // Only directories and files whose extension is indexable under the remote configuration
        // get a title; anything else gets "".
        if (!isDirectoryPath(path) && !isIndexable(path, TYPE_REMOTE_ENV)) {
            return "";
        }

        // resolveFile already returns a canonical file, so the path below matches the path it
        // resolved.
        File file = resolveFile(path);
        if (file == null) {
            return "";
        }
        String canonicalPath;
        try {
            canonicalPath = file.getCanonicalPath();
        } catch (IOException ioe) {
            DSLog.et(TAG, "getFileTitle has Exception: %s", ioe.getMessage());
            return "";
        }

        String name = null;
        // Takes the text after the last separator, e.g. "/storage/emulated/0/Docs/a.pdf" gives
        // "a.pdf"; for the root "/" the index is 0 and the length 1, so name stays null and "" is
        // returned.
        int end = canonicalPath.lastIndexOf(FILE_NAME);
        if (canonicalPath.length() > end + 1) {
            name = canonicalPath.substring(end + 1);
        }
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        return name;
    }

    /**
     * get android data whitelist paths
     *
     * @return android data whitelist paths
     */
    public static Set<String> getAndroidDataWhitelistPaths() {
        // Reads the plain (unsuffixed) key from ConfigManager, splits it on "|", and prefixes each
        // entry with the storage root plus a separator: entry "com.example.app/files" on release
        // 11 for user 0 becomes "/storage/emulated/0/com.example.app/files".
        String rootPath = getStorageRoot();
        ConfigManager configManager = ConfigManager.loadConfigs();
        String androidDataPathsString =
                configManager.getString("android.data.observer.whitelist", "");
        List<String> paths =
                DbUtils.splitString(androidDataPathsString, KEY_LINE_SEPARATOR);
        final Set<String> whiteSet = new HashSet<>();
        if (CollectionUtils2.isEmpty(paths)) {
            return whiteSet;
        }
        paths.forEach(path -> {
            addPathToSet(whiteSet, rootPath, path);
        });
        return whiteSet;
    }

    /**
     * Raw Set parameter; the caller passes a Set<String> and only strings are added.
     */
    private static void addPathToSet(final Set set, final String rootPath, final String path) {
        set.add(rootPath + FILE_NAME + path);
    }

    /**
     * get storage root
     *
     * @return storage root
     */
    public static String getStorageRoot() {
        // Release below 11 (or the default 0) yields "/data/media/<user>", otherwise
        // "/storage/emulated/<user>", with no trailing separator.
        if (SystemPropertiesEx.getInt(SEARCH_VERSION, 0) < 11) {
            return STORAGE_DATA_MEDIA_PATH + UserUtils.getCurrentUserId();
        } else {
            return STORAGE_EMULATED_PATH + UserUtils.getCurrentUserId();
        }
    }

    /**
     * get android data root
     *
     * @return android data root
     */
    public static String getAndroidDataDir() {
        // Ends with a separator, so isInAndroidDataWhitelist can append a relative whitelist entry
        // without adding one.
        return getStorageRoot() + File.separator + "Android"
            + File.separator + "data" + File.separator;
    }

    /**
     * judge the document and txt format.
     *
     * @param filePath file path
     * @param wordFormatSet format set checked last
     * @param pptFormatSet format set checked before it
     * @param txtFormatSet forbidden path prefixes for txt files
     * @return true - is, false - other
     */
    public static boolean isDocumentFormat(
            String filePath, Set<String> wordFormatSet, Set<String> pptFormatSet, Set<String> txtFormatSet) {
        if (filePath == null) {
            return false;
        }
        // The last dot is taken over the whole path, not the name, so "/a.b/file" gives "b/file",
        // which matches no set.
        int pos = filePath.lastIndexOf('.');
        if (pos == -1) {
            return false;
        }
        String fileTypeName = filePath.substring(pos + 1).toLowerCase(Locale.ENGLISH);
        if (TextUtils.isEmpty(fileTypeName)) {
            return false;
        }
        // The txtFormatSet argument holds forbidden path prefixes, not extensions; a txt file
        // counts as a document only when it lies outside all of them.
        if (FILE_NAME_TXT.equals(fileTypeName)) {
            return isOutsideForbiddenPaths(filePath, txtFormatSet);
        }
        // Only the ppt and word sets are consulted here; excel extensions and "pdf" fall through
        // to false.
        if (pptFormatSet.contains(fileTypeName)) {
            return true;
        }
        if (wordFormatSet.contains(fileTypeName)) {
            return true;
        }
        return false;
    }

    /**
     * get forbidden txt paths
     *
     * @param envType environment type
     * @return forbidden path prefixes
     */
    public static Set<String> getForbiddenPaths(final int envType) {
        // Reads the suffixed key from the matching store with the built-in prefixes as default;
        // for a type other than 0 or 1 neither branch runs and null is returned.
        String pathStr = null;
        if (envType == TYPE_LOCAL_ENV) {
            ConfigManager configManager = ConfigManager.loadConfigs();
            pathStr = configManager.getString("forbidden.txt.pathlocal", DEFAULT_FORBIDDEN_PATHS);
        }
        if (envType == TYPE_REMOTE_ENV) {
            ConfigCenter configCenter = ConfigCenter.loadConfigs();
            pathStr = configCenter.getString("forbidden.txt.pathremote", DEFAULT_FORBIDDEN_PATHS);
        }

        // A configured empty string also yields null, which isOutsideForbiddenPaths treats as
        // "nothing forbidden".
        if (TextUtils.isEmpty(pathStr)) {
            return null;
        }

        // Lowercased once here so isOutsideForbiddenPaths can compare against the lowercased file
        // path with startsWith.
        pathStr = pathStr.toLowerCase(Locale.ROOT);
        List<String> pathList = DbUtils.splitString(pathStr, KEY_LINE_SEPARATOR);
        return pathList == null ? Collections.emptySet() : new HashSet<>(pathList);
    }

    /**
     * get allowed document format
     *
     * @param envType environment type
     * @return allowed set
     */
    public static Set<String> getAllowedDocumentFormats(int envType) {
        // getAllowedFormatMap returns an empty map for an environment type other than 0 or 1, so
        // fewer than three entries means the type was not recognised and null is returned.
        Map allowMap = getAllowedFormatMap(envType);
        Set<String> allowedSet = new HashSet<>();
        if (allowMap.size() < 3) {
            return null;
        }

        String suffix;
        if (envType == TYPE_LOCAL_ENV) {
            suffix = LOCAL_ENV_SUFFIX;
        } else {
            suffix = REMOTE_ENV_SUFFIX;
        }
        try {
            // The union of the word, ppt and excel sets plus "pdf"; txt and the "other" formats
            // are excluded. A missing map entry makes addAll throw NullPointerException, which is
            // caught and turned into null.
            allowedSet.addAll((Set<String>) allowMap.get(ALLOWED_WORD_FORMAT_SET_KEY + suffix));
            allowedSet.addAll((Set<String>) allowMap.get(ALLOWED_PPT_FORMAT_SET_KEY + suffix));
            allowedSet.addAll((Set<String>) allowMap.get(ALLOWED_EXCEL_FORMAT_SET_KEY + suffix));
            allowedSet.add("pdf");
        } catch (NullPointerException npe) {
            DSLog.et(TAG, "key is not useful + %s: ", npe.getMessage());
            return null;
        }
        return allowedSet;
    }

    /**
     * get allowed other format
     *
     * @param envType environment type
     * @return allowed set
     */
    public static Set<String> getAllowedOtherFormats(int envType) {
        // Type 0 reads ConfigManager; any other value, not just 1, reads ConfigCenter. The comma
        // list becomes a HashSet, so duplicate entries collapse.
        Set<String> allowedSet = null;
        if (envType == TYPE_LOCAL_ENV) {
            ConfigManager configManager = ConfigManager.loadConfigs();
            String key = ALLOWED_OTHER_FORMAT_SET_KEY + LOCAL_ENV_SUFFIX;
            String otherFormatSetStr = configManager.getString(key,
                DEFAULT_OTHER_FORMAT_SET);
            allowedSet = new HashSet<>(Arrays.asList(otherFormatSetStr.split(",")));
        } else {
            ConfigCenter configCenter = ConfigCenter.loadConfigs();
            String key = ALLOWED_OTHER_FORMAT_SET_KEY + REMOTE_ENV_SUFFIX;
            String otherFormatSetStr = configCenter.getString(key,
                DEFAULT_OTHER_FORMAT_SET);
            allowedSet = new HashSet<>(Arrays.asList(otherFormatSetStr.split(",")));
        }
        return allowedSet;
    }

    /**
     * judge whether the file is a word, ppt, excel or pdf document.
     *
     * @param filePath file path
     * @param envType environment type
     * @return true - is, false - other
     */
    public static boolean isDocumentFile(final String filePath, final int envType) {
        // Only a non-empty extension can match; a path with no dot, or one that fails
        // canonicalization, returns false.
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        String fileType = getFileExtension(filePath);
        if (TextUtils.isEmpty(fileType)) {
            return false;
        }
        Map allowMap = getAllowedFormatMap(envType);
        if (allowMap.size() < 3) {
            return false;
        }
        String suffix;
        if (envType == TYPE_LOCAL_ENV) {
            suffix = LOCAL_ENV_SUFFIX;
        } else {
            suffix = REMOTE_ENV_SUFFIX;
        }
        try {
            Set<String> wordSet = (Set<String>) allowMap.get(ALLOWED_WORD_FORMAT_SET_KEY + suffix);
            Set<String> pptSet = (Set<String>) allowMap.get(ALLOWED_PPT_FORMAT_SET_KEY + suffix);
            Set<String> excelSet = (Set<String>) allowMap.get(ALLOWED_EXCEL_FORMAT_SET_KEY + suffix);
            // Accepts word, ppt, excel or pdf but not txt, unlike isDocumentOrTxt.
            return wordSet.contains(fileType) || pptSet.contains(fileType) || excelSet.contains(fileType)
                    || "pdf".equals(fileType);
        } catch (NullPointerException npe) {
            DSLog.et(TAG, "key is not useful + %s: ", npe.getMessage());
            return false;
        }
    }

    /**
     * is indexable file
     *
     * @param filePath file path
     * @param envType environment type
     * @param allowedDocumentsOnly only allow documents format
     * @return true - index, false - not index
     */
    public static boolean isIndexableFile(
        final String filePath, final int envType, final boolean allowedDocumentsOnly) {
        // The checks run in a fixed order: empty path, empty extension, txt by location, "other"
        // formats, then documents.
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        String fileType = getFileExtension(filePath);
        if (TextUtils.isEmpty(fileType)) {
            return false;
        }

        // Loaded before the txt test, so the config store is read even for txt files that never
        // use this set.
        Set<String> allowedOtherFormatSet = getAllowedOtherFormats(envType);

        // For txt the result depends only on the forbidden prefixes: true when the path lies
        // outside all of them.
        if (FILE_NAME_TXT.equals(fileType)) {
            return isForbiddenPath(filePath, envType);
        }

        // Example: "/storage/emulated/0/Music/a.mp3" is accepted here through the default other
        // set when allowedDocumentsOnly is false; when it is true the file falls through to
        // isDocumentOrTxt and returns false.
        if (!allowedDocumentsOnly && allowedOtherFormatSet.contains(fileType)) {
            return true;
        }

        return isDocumentOrTxt(fileType, envType);
    }

    /**
     * is indexable file
     *
     * @param filePath file path
     * @param envType environment
     * @return true is indexable
     */
    public static boolean isIndexable(final String filePath, final int envType) {
        // Allows the "other" formats as well as documents.
        return isIndexableFile(filePath, envType, false);
    }

    /**
     * check the path against forbidden path prefixes
     *
     * @param filePath file path
     * @param forbiddenPaths forbidden path prefixes
     * @return true - not under any forbidden path, false - forbidden
     */
    private static boolean isOutsideForbiddenPaths(final String filePath, Set<String> forbiddenPaths) {
        // A null or empty prefix set forbids nothing.
        if (CollectionUtils2.isEmpty(forbiddenPaths)) {
            return true;
        }
        // Example with the default prefixes: "/Storage/Emulated/0/Android/Data/x/a.txt" lowercases
        // to a path that starts with "/storage/emulated/0/android/data/" and is rejected.
        String filePathLowerCase = filePath.toLowerCase(Locale.ROOT);
        for (String s : forbiddenPaths) {
            if (filePathLowerCase.startsWith(s)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Remove txt files whose content matches the log pattern
     *
     * @param filePaths file paths, changed in place
     */
    public static void removeBlacklistedFolders(List<String> filePaths) {
        // Removes, in place, each path for which isTextFileSearchable is true, i.e. txt files
        // whose leading content matches the log pattern; the list must be mutable.
        if (CollectionUtils2.isEmpty(filePaths)) {
            return;
        }
        filePaths.removeIf(FileUtils3::isTextFileSearchable);
    }

    /**
     * judge whether a txt file's content matches the log pattern.
     *
     * @param filePath file path
     * @return true - txt file matching the log pattern, false - other
     */
    public static boolean isTextFileSearchable(final String filePath) {
        // The config store is loaded even for non-txt files, which return false below.
        String fileType = getFileExtension(filePath);
        ConfigCenter configCenter = ConfigCenter.loadConfigs();
        int maxLength = configCenter.getInt("log.detector.max.length", 10000);
        if (FILE_NAME_TXT.equals(fileType)) {
            // A one-element array acts as an out-parameter that readTextPrefix fills with at most
            // maxLength of leading content (10000 by default).
            String[] contentPrefixArr = new String[1];
            contentPrefixArr[0] = "";
            // If the prefix cannot be read the file is reported as not matching and is kept by
            // removeBlacklistedFolders.
            if (TxtParser.getInstance().readTextPrefix(filePath, maxLength, contentPrefixArr)) {
                return TxtParser.getInstance().matchesLogPattern(contentPrefixArr[0], filePath);
            }
        }
        return false;
    }

    /**
     * forbidden path
     *
     * @param filePath file path
     * @param envType environment type
     * @return true - not in a forbidden path, false - forbidden path
     */
    private static boolean isForbiddenPath(final String filePath, final int envType) {
        // Despite the name, true means the path is outside every forbidden prefix and may be
        // indexed.
        Set<String> forbiddenPaths = getForbiddenPaths(envType);
        return isOutsideForbiddenPaths(filePath, forbiddenPaths);
    }

    /**
     * get file extension
     *
     * @param filePath file name
     * @return file extension
     */
    public static String getFileExtension(final String filePath) {
        // The extension comes from the canonical path, so a symlink is judged by its target's
        // name; an empty or unresolvable path yields "".
        File file = resolveFile(filePath);
        return getCanonicalFileExtension(file);
    }

    /**
     * Whether the file is the lock file that an office editor keeps beside an open document
     * ("~$name.docx", ".~lock.name.odt#"); it holds no content to index.
     *
     * @param filePath file path
     * @return true - lock file, false - other
     */
    public static boolean isLockedFile(final String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        // Only the final name segment is tested, so a directory named "~$x" higher up does not
        // make the file count.
        String fileName = new File(filePath).getName();
        return fileName.startsWith("~$") || fileName.startsWith(".~lock.");
    }

    /**
     * Shared by getFileExtension; null or a canonicalization failure gives "".
     */
    private static String getCanonicalFileExtension(final File file) {
        if (file == null) {
            return "";
        }

        String apsPath;
        try {
            apsPath = file.getCanonicalPath();
        } catch (IOException exp) {
            DSLog.et(TAG, "getFileType has Exception: %s.", exp.getMessage());
            return "";
        }

        // The last dot anywhere in the path counts, so "/a.b/c" gives "b/c"; lowercasing uses
        // Locale.ENGLISH so results do not change with the device locale.
        int pos = apsPath.lastIndexOf('.');
        if (pos == -1) {
            return "";
        }
        return apsPath.substring(pos + 1).toLowerCase(Locale.ENGLISH);
    }

    /**
     * strip extension from a file name, based on the last dot
     *
     * @param fileName file name
     * @return stripped file name
     */
    public static String stripExtension(final String fileName) {
        // fileName must be non-null. Cuts at the last dot: "a.tar.gz" gives "a.tar", and ".bashrc"
        // gives "".
        int pos = fileName.lastIndexOf('.');
        if (pos == -1) {
            return fileName;
        }
        return fileName.substring(0, pos);
    }

    /**
     * Maps a lowercase extension to "word", "ppt", "excel", "pdf" or "txt" using the remote sets;
     * checks run in that order, so an extension listed in two sets gets the first label, and an
     * unknown one gets "".
     */
    public static String getFileTypeName(String mimeEnd) {
        if (TextUtils.isEmpty(mimeEnd)) {
            return "";
        }
        Map allowMap = getAllowedFormatMap(TYPE_REMOTE_ENV);
        if (allowMap.size() < 3) {
            return "";
        }
        try {
            Set<String> wordSet =
                    (Set<String>) allowMap.get(ALLOWED_WORD_FORMAT_SET_KEY + REMOTE_ENV_SUFFIX);
            Set<String> pptSet =
                    (Set<String>) allowMap.get(ALLOWED_PPT_FORMAT_SET_KEY + REMOTE_ENV_SUFFIX);
            Set<String> excelSet =
                    (Set<String>) allowMap.get(ALLOWED_EXCEL_FORMAT_SET_KEY + REMOTE_ENV_SUFFIX);
            if (wordSet.contains(mimeEnd)) {
                return "word";
            }
            if (pptSet.contains(mimeEnd)) {
                return "ppt";
            }
            if (excelSet.contains(mimeEnd)) {
                return "excel";
            }
            if ("pdf".equals(mimeEnd)) {
                return "pdf";
            }
            if (FILE_NAME_TXT.equals(mimeEnd)) {
                return "txt";
            }
        } catch (NullPointerException npe) {
            DSLog.et(TAG, "key is not useful + %s: ", npe.getMessage());
            return "";
        }
        return "";
    }

    /**
     * get file map
     *
     * @param envType environment
     * @return return key-value
     */
    public static Map getAllowedFormatMap(int envType) {
        // A fresh raw map holds up to three Set<String> values, loaded from the store on every
        // call; keys are the set key plus the environment suffix.
        Map formatMap = new HashMap();
        if (envType == TYPE_LOCAL_ENV) {
            ConfigManager configManager = ConfigManager.loadConfigs();
            String wordSetKey = ALLOWED_WORD_FORMAT_SET_KEY + LOCAL_ENV_SUFFIX;
            // The stored comma list or the built-in default is split on "," with no trimming or
            // lowercasing, so configured entries must already be lowercase to match extensions.
            String supportWordFormatSetStr =
                configManager.getString(wordSetKey, DEFAULT_WORD_FORMAT_SET);
            Set<String> supportWordFormatSet =
                new HashSet<>(Arrays.asList(supportWordFormatSetStr.split(",")));
            formatMap.put(wordSetKey, supportWordFormatSet);

            String pptSetKey = ALLOWED_PPT_FORMAT_SET_KEY + LOCAL_ENV_SUFFIX;
            String supportPptFormatSetStr =
                configManager.getString(pptSetKey, DEFAULT_PPT_FORMAT_SET);
            Set<String> supportPptFormatSet =
                new HashSet<>(Arrays.asList(supportPptFormatSetStr.split(",")));
            formatMap.put(pptSetKey, supportPptFormatSet);

            String excelSetKey = ALLOWED_EXCEL_FORMAT_SET_KEY + LOCAL_ENV_SUFFIX;
            String supportExcelFormatSetStr =
                configManager.getString(excelSetKey, DEFAULT_EXCEL_FORMAT_SET);
            Set<String> supportExcelFormatSet =
                new HashSet<>(Arrays.asList(supportExcelFormatSetStr.split(",")));
            formatMap.put(excelSetKey, supportExcelFormatSet);
        }

        // A type other than 0 or 1 skips both blocks and returns an empty map, which every caller
        // detects with size() < 3.
        if (envType == TYPE_REMOTE_ENV) {
            ConfigCenter configCenter = ConfigCenter.loadConfigs();
            String wordSetKey = ALLOWED_WORD_FORMAT_SET_KEY + REMOTE_ENV_SUFFIX;
            String supportWordFormatSetStr =
                configCenter.getString(wordSetKey, DEFAULT_WORD_FORMAT_SET);
            Set<String> supportWordFormatSet =
                new HashSet<>(Arrays.asList(supportWordFormatSetStr.split(",")));
            formatMap.put(wordSetKey, supportWordFormatSet);

            String pptSetKey = ALLOWED_PPT_FORMAT_SET_KEY + REMOTE_ENV_SUFFIX;
            String supportPptFormatSetStr =
                configCenter.getString(pptSetKey, DEFAULT_PPT_FORMAT_SET);
            Set<String> supportPptFormatSet =
                new HashSet<>(Arrays.asList(supportPptFormatSetStr.split(",")));
            formatMap.put(pptSetKey, supportPptFormatSet);

            String excelSetKey = ALLOWED_EXCEL_FORMAT_SET_KEY + REMOTE_ENV_SUFFIX;
            String supportExcelFormatSetStr =
                configCenter.getString(excelSetKey, DEFAULT_EXCEL_FORMAT_SET);
            Set<String> supportExcelFormatSet =
                new HashSet<>(Arrays.asList(supportExcelFormatSetStr.split(",")));
            formatMap.put(excelSetKey, supportExcelFormatSet);
        }
        return formatMap;
    }

    /**
     * check file type
     *
     * @param path File path
     * @return file type
     */
    public static boolean isDirectoryPath(String path) {
        // Canonicalizes first, so a symlink to a directory counts as a directory; an empty or
        // unresolvable path returns false.
        File file = resolveFile(path);
        if (file == null) {
            return false;
        }
        return file.isDirectory();
    }

    /**
     *  check file type
     * @param path file path
     * @return if file path ia allow folder
     */
    public static boolean isExcludedPath(String path) {
        // Only directories qualify
        boolean isDir = isDirectoryPath(path);
        // True only for an existing directory that passes both the blacklist and the whitelist
        // tests below.
        if (!isDir) {
            return false;
        }

        // Reject paths containing a blacklisted folder name
        for (String item : getBlackListFolders()) {
            // A substring test on the lowercased path: "/storage/emulated/0/Download/com.app"
            // contains the entry "com" and is rejected.
            if (path.toLowerCase(Locale.ROOT).contains(item)) {
                return false;
            }
        }

        // Match the whitelisted folder itself or any folder below it
        for (String item : getWhiteListFolders()) {
            // The whitelist is anchored to user 0's emulated root, and the separator check keeps
            // "/storage/emulated/0/DownloadX" from matching "Download".
            String emulatedSpot = "/storage/emulated/0/" + item;
            if (emulatedSpot.equals(path) || path.startsWith(emulatedSpot + File.separator)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return whitelisted folder names
     */
    public static List<String> getWhiteListFolders() {
        // Entries are split on "," without trimming; the match in isExcludedPath is
        // case-sensitive, so "download" would not match a "Download" folder.
        ConfigCenter configCenter = ConfigCenter.loadConfigs();
        String whiteFolders = configCenter.getString("FOLDER_WHITE_LIST",
                "Documents,Download,Pictures,DCIM,Music,Sounds,Movies,Huawei Share,Fonts");
        String[] whiteFolderArray = whiteFolders.split(",");
        final List<String> whiteList = new ArrayList<>(whiteFolderArray.length);
        whiteList.addAll(Arrays.asList(whiteFolderArray));
        return whiteList;
    }

    /**
     * @return blacklisted folder names
     */
    public static List<String> getBlackListFolders() {
        // Same split as the whitelist; the result is a fresh mutable list on each call.
        ConfigCenter configCenter = ConfigCenter.loadConfigs();
        String blackFolders = configCenter.getString("FOLDER_BLACK_LIST",
                "cache,com,config,bins,ringtone,thumb,log,hidden,DVR,sentry");
        String[] blackFoldersArray = blackFolders.split(",");
        final List<String> whiteList = new ArrayList<>(blackFoldersArray.length);
        whiteList.addAll(Arrays.asList(blackFoldersArray));
        return whiteList;
    }

    /**
     *  confirm file need to content index
     * @param filePath filePath
     * @return if with index
     */
    public static boolean isIndexableContent(final String filePath) {
        // Directories are rejected before the extension is read, so a folder named "x.pdf" does
        // not qualify.
        if (TextUtils.isEmpty(filePath) || isDirectoryPath(filePath)) {
            return false;
        }
        String fileType = getFileExtension(filePath);
        ConfigCenter configCenter = ConfigCenter.loadConfigs();
        // Reads the plain, unsuffixed key from ConfigCenter; its default differs from the
        // word/ppt/excel defaults, for instance it includes "potm" but not "wps" or "csv".
        String allowedContentFormat = configCenter.getString(ALLOWED_INDEX_CONTENT_FORMAT_SET_KEY,
                "doc,docx,xls,xlsx,ppt,pptx,txt,pdf,xltx,xltm,xlsm,xlt,pptm,potx,potm,dotx,dotm,docm");
        Set<String> allowedSet = new HashSet<>(Arrays.asList(allowedContentFormat.split(",")));
        return allowedSet.contains(fileType);
    }

    /**
     * Convert file path to loc path
     *
     * @param path file path
     * @return loc path
     */
    public static String toEmulatedStoragePath(String path) {
        // Runs whatever the release: "/data/media/0/a" becomes "/storage/emulated/0/a" and
        // "/mnt/media_rw/ABCD-1234/x" becomes "/storage/ABCD-1234/x"; other paths are returned
        // unchanged.
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        if (path.startsWith(STORAGE_DATA_MEDIA_PATH)) {
            return path.replaceFirst(STORAGE_DATA_MEDIA_PATH, STORAGE_EMULATED_PATH);
        }
        if (path.startsWith(STORAGE_MEDIA_RW_PATH)) {
            return path.replaceFirst(STORAGE_MEDIA_RW_PATH, STORAGE_PATH);
        }
        return path;
    }

    /**
     * Convert file path to media
     *
     * @param path file path
     * @return file path
     */
    public static String toMediaRwPath(String path) {
        // Empty input yields "" rather than null, so fileExists ends up testing new File("").
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        String convertPath = path;
        if (SystemPropertiesEx.getInt(SEARCH_VERSION, 0) < 11) {
            // The emulated prefix is tested first because "/storage/" is also a prefix of it;
            // reversing the order would turn "/storage/emulated/0" into
            // "/mnt/media_rw/emulated/0".
            if (convertPath.startsWith(STORAGE_EMULATED_PATH)) {
                convertPath = convertPath.replaceFirst(STORAGE_EMULATED_PATH, STORAGE_DATA_MEDIA_PATH);
            } else if (convertPath.startsWith(STORAGE_PATH)) {
                convertPath = convertPath.replaceFirst(STORAGE_PATH, STORAGE_MEDIA_RW_PATH);
            }
        }
        return convertPath;
    }

    /**
     * is primary board path
     *
     * @param path board path
     * @return true - primary board, false - other board
     */
    public static boolean isPrimaryStorage(String path) {
        // True for canonical paths under /data/media/ or /storage/emulated/; a removable volume
        // such as "/storage/ABCD-1234/x" returns false.
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        String apsPath;
        try {
            // resolveFile already canonicalizes, so the second getCanonicalPath call returns the
            // same path and is guarded only by its checked exception.
            File file = resolveFile(path);
            if (file == null) {
                return false;
            }
            apsPath = file.getCanonicalPath();
        } catch (IOException exp) {
            DSLog.et(TAG, "isPrimaryStorage has Exception: %s", exp.getMessage());
            return false;
        }
        if (apsPath.startsWith(STORAGE_DATA_MEDIA_PATH) || apsPath.startsWith(STORAGE_EMULATED_PATH)) {
            return true;
        }
        return false;
    }

    /**
     * check scan full task is timeout or not
     *
     * @param scanStartTime start time
     * @return true - timeout, false - no timeout
     */
    public static boolean isScanTimeout(final long scanStartTime) {
        ConfigManager configManager = ConfigManager.loadConfigs();
        // Reads the local dual key with a default of 300000 ms (five minutes): a scan started at
        // 1000 times out once the clock reaches 301000.
        long maxScanTimeMillis = configManager.getLong("max.scan.time.millisecondslocal", 300000L);
        return System.currentTimeMillis() >= scanStartTime + maxScanTimeMillis;
    }

    /**
     * judge file whether hidden
     *
     * @param file file
     * @return true when null, hidden or named with a leading dot
     */
    public static boolean isHiddenFile(final File file) {
        // A null file counts as hidden, so callers skip it without a separate null check.
        return file == null || file.isHidden() || file.getName().startsWith(FILE_HIDDEN);
    }

    /**
     * judge file whether hidden
     *
     * @param filePath file path
     * @return file whether hidden
     */
    public static boolean isHiddenPath(String filePath) {
        // Also catches hidden ancestors: "/a/.thumbs/b.jpg" contains "/." and counts as hidden
        // even though the name "b.jpg" does not start with a dot.
        return isHiddenFile(new File(filePath))
            || filePath.contains(FILE_NAME + FILE_HIDDEN);
    }

    /**
     * get max observe depth
     *
     * @param isRelativePath true for the emulated depth, false for the external depth
     * @param envType environment type
     * @return depth
     */
    public static int getMaxObserveDepth(boolean isRelativePath, int envType) {
        // Both depths are read from the chosen store; type 0 uses ConfigManager and any other
        // value uses ConfigCenter.
        int maxObserveEmulatedDepth = 0;
        int maxObserveExternalDepth = 0;
        if (envType == TYPE_LOCAL_ENV) {
            ConfigManager configManager = ConfigManager.loadConfigs();
            maxObserveEmulatedDepth = configManager.getInt(
                "max.observe.emulated.depthlocal", INITIAL_MAX_OBSERVE_DEPTH);
            maxObserveExternalDepth = configManager.getInt(
                "max.observe.external.depthlocal", INITIAL_MAX_OBSERVE_DEPTH);
        } else {
            ConfigCenter configCenter = ConfigCenter.loadConfigs();
            maxObserveEmulatedDepth = configCenter.getInt(
                "max.observe.emulated.depthremote", INITIAL_MAX_OBSERVE_DEPTH);
            maxObserveExternalDepth = configCenter.getInt(
                "max.observe.external.depthremote", INITIAL_MAX_OBSERVE_DEPTH);
        }
        // isRelativePath selects the emulated depth; false selects the external depth.
        if (isRelativePath) {
            return maxObserveEmulatedDepth;
        } else {
            return maxObserveExternalDepth;
        }
    }

    /**
     * list files
     * @param dirPath dir path
     * @return files list
     */
    public static List<File> listDirFiles(String dirPath) {
        // Existence is checked through fileExists, which converts the path on releases below 11,
        // while the listing below uses dirPath as given.
        if (!fileExists(dirPath)) {
            return null;
        }
        List<File> fileList = null;
        try {
            // try-with-resources closes the stream, which holds an open directory handle; on any
            // exception the error is logged and null is returned, the same result as a missing
            // directory.
            try (Stream<File> filesPathStream = Files.list(Paths.get(dirPath))
                    .map(Path::toFile)) {
                fileList = filesPathStream.collect(Collectors.toList());
            }
        } catch (Exception e) {
            DSLog.it(TAG, "fileDir listFiles exception:" + DeviceNameUtils.anonymize(e.getMessage()));
        }
        return fileList;
    }

    /**
     * count path separators
     *
     * @param path file path
     * @param envType environment type
     * @return separator count, or the max emulated observe depth for a null path
     */
    public static int countPathSeparators(String path, int envType) {
        // A null path reports the emulated maximum depth, so a caller comparing against that limit
        // treats it as already at the limit.
        if (path == null) {
            return getMaxObserveDepth(true, envType);
        }
        int depth = 0;
        int strLen = path.length();
        // Counts separator characters: "/storage/emulated/0/a/b.txt" gives 5, and a trailing
        // separator adds one more.
        for (int index = 0; index < strLen; ++index) {
            char ch = path.charAt(index);
            if (ch == File.separatorChar) {
                ++depth;
            }
        }
        return depth;
    }

    /**
     * when need create directory
     * @param indexDir directory
     * @return is need create directory
     */
    public static boolean createDirectoryIfAbsent(File indexDir) {
        // True when the directory already exists or mkdirs created it; a failure is logged and
        // returned as false.
        boolean result = true;
        if (!indexDir.exists()) {
            result = indexDir.mkdirs();
            if (!result) {
                DSLog.et(TAG, "create index directory failed");
            }
        }
        return result;
    }

    /**
     * Close closeable quietly.
     *
     * @param closeable closeable
     */
    public static void closeQuietly(final Closeable closeable) {
        // A null argument is ignored; an IOException from close is logged and not rethrown.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ioe) {
                DSLog.et(TAG, "Failed to close closeable");
            }
        }
    }

    /**
     * type 1 asks for available blocks and type 0 for total blocks; any other type leaves the
     * count at 0. Missing services, a missing volume or a RuntimeException also give 0.
     */
    private static long getStorageSize(Context context, int type) {
        long fileSize = 0L;
        try {
            StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            if (storageManager == null) {
                return fileSize;
            }
            StorageVolume storageVolume = storageManager.getPrimaryStorageVolume();
            if (storageVolume == null) {
                return fileSize;
            }
            String storagePath = StorageVolumeUtils.getStorageVolumePath(storageVolume);
            StatFs storageStats = new StatFs(storagePath);
            long size = storageStats.getBlockSizeLong();
            if (type == 1) {
                fileSize = storageStats.getAvailableBlocksLong();
            } else if (type == 0) {
                fileSize = storageStats.getBlockCountLong();
            }
            // Block count times block size: 1000 available blocks of 4096 bytes give 4096000
            // bytes.
            fileSize *= size;
        } catch (RuntimeException ex) {
            DSLog.et(TAG, "getStoreSize error: %s", ex.getMessage());
        }
        return fileSize;
    }

    /**
     * get system storage size
     * @param context context
     * @return store size
     */
    public static long getAvailableStorage(Context context) {
        // Free space of the primary volume in bytes, or 0 when it cannot be read.
        return getStorageSize(context, 1);
    }

    /**
     * get file directory size
     *
     * @param dir file directory
     * @return file directory size
     */
    public static long getFolderSize(final File dir) {
        // Sums file lengths recursively; a null or missing directory gives 0.
        long totalSize = 0;
        List<File> fileList = null;
        try {
            if (dir != null && dir.exists()) {
                // A listing failure returns 0 for this directory only; when this call is nested,
                // the parent keeps the sizes it has already added.
                try (Stream<Path> pathStream = Files.list(dir.toPath())) {
                    fileList = pathStream.map(Path::toFile).collect(Collectors.toList());
                } catch (Exception e) {
                    DSLog.it(TAG, "getFolderSize listFiles exception:" + e.getMessage());
                    return 0L;
                }
                if (fileList != null) {
                    for (File file : fileList) {
                        if (file != null) {
                            // Subdirectories recurse while plain files add their length; each
                            // level closes its own stream before recursing.
                            if (file.isDirectory()) {
                                totalSize += getFolderSize(file);
                            } else {
                                totalSize += file.length();
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            DSLog.et(TAG, "getFolderSize error: %s", ex.getMessage());
        }
        return totalSize;
    }

    /**
     * judge whether the extension is a word, ppt, excel, pdf or txt format.
     *
     * @param mimeEnd mime end parameter
     * @param envType environment type
     * @return true - is, false - other
     */
    public static boolean isDocumentOrTxt(final String mimeEnd, final int envType) {
        // Fewer than three map entries means an unrecognised environment type, and the answer is
        // false.
        Map allowMap = getAllowedFormatMap(envType);
        if (allowMap.size() < 3) {
            return false;
        }
        String suffix;
        if (envType == TYPE_LOCAL_ENV) {
            suffix = LOCAL_ENV_SUFFIX;
        } else {
            suffix = REMOTE_ENV_SUFFIX;
        }
        try {
            Set<String> wordSet = (Set<String>) allowMap.get(ALLOWED_WORD_FORMAT_SET_KEY + suffix);
            Set<String> pptSet = (Set<String>) allowMap.get(ALLOWED_PPT_FORMAT_SET_KEY + suffix);
            Set<String> excelSet = (Set<String>) allowMap.get(ALLOWED_EXCEL_FORMAT_SET_KEY + suffix);
            // Like isDocumentFile, but "txt" also counts; the extension must already be lowercase
            // because the sets and literals are compared exactly.
            return wordSet.contains(mimeEnd) || pptSet.contains(mimeEnd) || excelSet.contains(mimeEnd)
                    || "pdf".equals(mimeEnd) || FILE_NAME_TXT.equals(mimeEnd);
        } catch (NullPointerException npe) {
            DSLog.et(TAG, "key is not useful + %s: ", npe.getMessage());
            return false;
        }
    }

    /**
     * get file size
     *
     * @param filePath file path
     * @return folderSize
     */
    public static long getFileSize(String filePath) {
        long folderSize = 0;
        // Null, empty or whitespace-only paths give 0 before any filesystem access.
        if (filePath == null || TextUtils.isEmpty(filePath.trim())) {
            return folderSize;
        }
        File file = resolveFile(filePath);
        if (file == null || !file.exists()) {
            return folderSize;
        }
        // Directories are summed with getFolderSize; for a regular file the length comes from the
        // canonical file.
        if (file.isDirectory()) {
            folderSize = getFolderSize(file);
        } else {
            folderSize = file.length();
        }
        return folderSize;
    }

    /**
     * get file size
     *
     * @param pkgName package name
     * @return packageDirSize
     */
    public static long getPackageDirSize(String pkgName) {
        long packageDirSize = 0;
        // The size of "<files>/0/<pkg>/defaultGroup", or 0 when the package name is blank or the
        // directory is missing.
        if (pkgName == null || TextUtils.isEmpty(pkgName.trim())) {
            return packageDirSize;
        }
        String path = FileUtils3.getFilesDirPath(0) + File.separator
                + FileUtils3.getPackageIndexPath(pkgName);
        packageDirSize = FileUtils3.getFileSize(path);
        return packageDirSize;
    }

    /**
     * judge index whether correct
     *
     * @param indexDir index directory
     * @return judge result
     */
    public static boolean isIndexDirBroken(final File indexDir) {
        // A null directory is reported as not broken, so callers do not rebuild anything for it.
        if (indexDir == null) {
            return false;
        }
        boolean isBroken = false;
        FSDirectory fsDir = null;
        DirectoryReader reader = null;
        try {
            try {
                // A failure to open the directory itself means broken; the early return still runs
                // the finally block below.
                fsDir = FSDirectory.open(Paths.get(indexDir.getCanonicalFile().toURI()));
            } catch (IOException | RuntimeException ioe) {
                DSLog.et(TAG, "failed to open indexDir: %s", indexDir.getParentFile().getName());
                return true;
            }
            try {
                // The reader is opened only as a probe: an index with no readable commit fails
                // here and is reported as broken.
                reader = DirectoryReader.open(fsDir);
            } catch (IOException | RuntimeException ioe) {
                DSLog.et(TAG, "failed to open indexDir: %s", indexDir.getParentFile().getName());
                isBroken = true;
            }
        } finally {
            // Both handles are closed whether or not opening succeeded, since closeQuietly accepts
            // null.
            closeQuietly(fsDir);
            closeQuietly(reader);
        }
        return isBroken;
    }

    /**
     * Rename file
     * @param srcPath resource path
     * @param dstPath destination path
     */
    public static void renameFile(String srcPath, String dstPath) {
        File sourceFile = new File(srcPath);
        File targetFile = new File(dstPath);
        // renameTo reports failure by returning false rather than throwing; it is logged as a
        // warning and the caller is not told.
        if (!sourceFile.renameTo(targetFile)) {
            DSLog.wt(TAG, "failed to move files from latest to tmp");
        }
    }

    /**
     * Close stream silently.
     *
     * @param closeable stream
     */
    public static void closeStream(final Closeable closeable) {
        // Behaves like closeQuietly: a null argument is ignored and close failures are only
        // logged.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ioe) {
                DSLog.et(TAG, "Failed to close closeable.");
            }
        }
    }

    /**
     * read file text
     * @param filePath file path
     * @return file text
     */
    public static String readFileText(String filePath) {
        StringBuilder str = new StringBuilder();
        InputStreamReader isr = null;
        BufferedReader br = null;
        try {
            // Decodes as UTF-8 and joins lines with no separator, so a JSON file split across
            // lines becomes one string; any IOException, including a missing file, returns "".
            isr = new InputStreamReader(new FileInputStream(filePath), "utf-8");
            br = new BufferedReader(isr);
            String lineTxt = null;
            while ((lineTxt = br.readLine()) != null) {
                str.append(lineTxt);
            }
            return str.toString();
        } catch (IOException ioe) {
            return "";
        } finally {
            // Closing the BufferedReader also closes the wrapped reader, so the second close has
            // nothing left to release.
            closeStream(br);
            closeStream(isr);
        }
    }

    /**
     * loadBaseParamConfig
     *
     * @param context Context
     */
    public static void loadBaseParamConfig(Context context) {
        // The "latest" file is the input and "tmp" holds the copy that gets read; moving it means
        // the same file is not applied again on the next call.
        String dictPath = getSearchServiceDataDir() + File.separator + "dict" + File.separator
                + "latest" + File.separator + "base_param_config.txt";
        String tmpPath = getSearchServiceDataDir() + File.separator + "dict" + File.separator
                + "tmp" + File.separator + "base_param_config.txt";
        if (fileExists(dictPath)) {
            // When a file already sits at the tmp path the tmp directory exists, so only the else
            // branch needs to create it before the move.
            if (fileExists(tmpPath)) {
                boolean isSuccess = clearDirectory(new File(tmpPath));
                if (!isSuccess) {
                    DSLog.it(TAG, "file deleted json in tmp");
                }
            } else {
                File tmpDir = new File(getSearchServiceDataDir() + File.separator + "dict" + File.separator + "tmp");
                createDirectoryIfAbsent(tmpDir);
            }
            // Reading happens from the tmp path after the move; if renameTo fails, readFileText
            // returns "" and the JSON parse below fails and is caught.
            renameFile(dictPath, tmpPath);
            String paramStr = readFileText(tmpPath);
            applyParamConfigJson(context, paramStr);
        }
        DSLog.it(TAG, "finish load base_param_config file ");
    }

    private static void applyParamConfigJson(Context context, String paramStr) {
        try {
            // The text must be a JSON array whose elements each read as a JSON object with string
            // "key" and "value" fields.
            JSONArray jsonArray = new JSONArray(paramStr);
            Set<String> paramKeySet = new HashSet<>(jsonArray.length());
            Set<String> needRestartFlagParamKeySet = new HashSet<String>();
            for (int index = 0; index < jsonArray.length(); index++) {
                String value = jsonArray.getString(index);
                JSONObject jsonObject = new JSONObject(value);
                String key = jsonObject.getString("key");
                String myValue = jsonObject.getString("value");
                // Local keys are written to ConfigManager unsuffixed, remote keys to ConfigCenter
                // unsuffixed, and dual keys to both with "local" and "remote" appended; keys in no
                // set are ignored and left out of paramKeySet.
                if (LOCAL_PARAM_KEY_SET.contains(key)) {
                    // The mark helper must run before setConfig because it reads the old value,
                    // writes the new one and reads back to detect a change; the following
                    // setConfig repeats that write.
                    markObserverParamChange(key, myValue, needRestartFlagParamKeySet);
                    ConfigManager configManager = ConfigManager.loadConfigs();
                    configManager.setConfig(key, myValue);
                    paramKeySet.add(key);
                } else if (REMOTE_PARAM_KEY_SET.contains(key)) {
                    ConfigCenter configCenter = ConfigCenter.loadConfigs();
                    configCenter.setConfig(key, myValue);
                    paramKeySet.add(key);
                } else if (DUAL_PARAM_KEY_SET.contains(key)) {
                    markFormatParamChange(key, myValue, needRestartFlagParamKeySet);
                    ConfigManager configManager = ConfigManager.loadConfigs();
                    configManager.setConfig(key + "local", myValue);
                    ConfigCenter configCenter = ConfigCenter.loadConfigs();
                    configCenter.setConfig(key + "remote", myValue);
                    paramKeySet.add(key);
                }
            }

            // Every known key missing from this file is removed so its code default applies again;
            // an array with no known keys leaves paramKeySet empty and nothing is removed.
            resetUnusedParams(paramKeySet);
            if (jsonArray.length() > 0) {
                // MODE_MULTI_PROCESS makes other processes reload the file, which they need in
                // order to see the flags set here.
                SharedPreferences sharedPreferences = context.getSharedPreferences(
                    "search_common_config", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // Set for any non-empty array, even one whose keys were all ignored; the restart
                // flags are added only when a helper detected an effective change.
                editor.putBoolean("IsParamUpdated", true);
                if (needRestartFlagParamKeySet.contains("recursive_file_observers")) {
                    editor.putBoolean("restartRecursiveFileObservers", true);
                }
                if (needRestartFlagParamKeySet.contains("whitelist_file_observers")) {
                    editor.putBoolean("restartWhitelistFileObservers", true);
                }
                // commit writes synchronously, so the flags are stored before this method returns.
                editor.commit();
            }
        } catch (Exception ex) {
            DSLog.et(TAG, "value is error." + ex.getMessage());
        }
    }

    /**
     * Writes the new value itself so it can compare the effective value before and after; only the
     * two observer keys below can raise a restart flag.
     */
    private static void markObserverParamChange(String key, String myValue, Set<String> needRestartFlagParamKeySet) {
        ConfigManager configManager = null;
        switch (key) {
          case "max.cached.observers.v2":
              configManager = ConfigManager.loadConfigs();
              int oldMaxObserverSize = configManager.getInt(
                    "max.cached.observers.v2", INITIAL_MAX_OBSERVER_SIZE);
              configManager.setConfig(key, myValue);
              // Only a shrink restarts the recursive observers: 10000 to 8000 sets the flag, while
              // 10000 to 12000 does not.
              if (oldMaxObserverSize > configManager.getInt("max.cached.observers.v2",
                        INITIAL_MAX_OBSERVER_SIZE)) {
                  needRestartFlagParamKeySet.add("recursive_file_observers");
              }
              break;
          case "android.data.observer.whitelist":
              configManager = ConfigManager.loadConfigs();
              String oldAndroidDataObserverWhitelistString =
                            configManager.getString("android.data.observer.whitelist", "");
              configManager.setConfig(key, myValue);
              String newAndroidDataObserverWhitelistString =
                            configManager.getString("android.data.observer.whitelist", "");
              // Any textual change of the whitelist, including reordering, restarts the whitelist
              // observers.
              if (!TextUtils.equals(oldAndroidDataObserverWhitelistString, newAndroidDataObserverWhitelistString)) {
                  needRestartFlagParamKeySet.add("whitelist_file_observers");
              }
              break;
          default:
        }
    }

    /**
     * For each listed dual key, reads the old local and remote values, writes the new value to
     * both stores, reads them back, and flags a restart of the recursive observers if either
     * effective value changed.
     */
    private static void markFormatParamChange(String key, String myValue, Set<String> needRestartFlagParamKeySet) {
        ConfigManager configManager = null;
        switch (key) {
          case ALLOWED_OTHER_FORMAT_SET_KEY:
              configManager = ConfigManager.loadConfigs();
              String oldOtherFormatSetString = configManager.getString(key + LOCAL_ENV_SUFFIX, DEFAULT_OTHER_FORMAT_SET);
              ConfigCenter oldOtherFormatSetConfigCenter = ConfigCenter.loadConfigs();
              String oldOtherFormatSetRemoteString =
                      oldOtherFormatSetConfigCenter.getString(key + REMOTE_ENV_SUFFIX, DEFAULT_OTHER_FORMAT_SET);
              configManager.setConfig(key + LOCAL_ENV_SUFFIX, myValue);
              oldOtherFormatSetConfigCenter.setConfig(key + REMOTE_ENV_SUFFIX, myValue);
              String newOtherFormatSetString =
                      configManager.getString(key + LOCAL_ENV_SUFFIX, DEFAULT_OTHER_FORMAT_SET);
              String newOtherFormatSetRemoteString =
                      configManager.getString(key + REMOTE_ENV_SUFFIX, DEFAULT_OTHER_FORMAT_SET);
              if (!TextUtils.equals(oldOtherFormatSetString, newOtherFormatSetString)
                        || !TextUtils.equals(oldOtherFormatSetRemoteString, newOtherFormatSetRemoteString)) {
                  needRestartFlagParamKeySet.add("recursive_file_observers");
              }
              break;
          case "max.observe.emulated.depth":
              configManager = ConfigManager.loadConfigs();
              int oldMaxObserveEmulatedDepth = configManager.getInt(
                    "max.observe.emulated.depth" + LOCAL_ENV_SUFFIX, INITIAL_MAX_OBSERVE_DEPTH);
              ConfigCenter oldMaxObserveEmulatedDepthConfigCenter = ConfigCenter.loadConfigs();
              int oldMaxObserveEmulatedDepthRemote = oldMaxObserveEmulatedDepthConfigCenter.getInt(
                    "max.observe.emulated.depth" + REMOTE_ENV_SUFFIX, INITIAL_MAX_OBSERVE_DEPTH);
              configManager.setConfig("max.observe.emulated.depth" + LOCAL_ENV_SUFFIX, myValue);
              oldMaxObserveEmulatedDepthConfigCenter.setConfig("max.observe.emulated.depth" + REMOTE_ENV_SUFFIX,
                    myValue);
              int newMaxObserveEmulatedDepth = configManager.getInt(
                    "max.observe.emulated.depth" + LOCAL_ENV_SUFFIX, INITIAL_MAX_OBSERVE_DEPTH);
              int newMaxObserveEmulatedDepthRemote = oldMaxObserveEmulatedDepthConfigCenter.getInt(
                    "max.observe.emulated.depth" + REMOTE_ENV_SUFFIX, INITIAL_MAX_OBSERVE_DEPTH);
              // Compared as parsed integers with default 7, so "7" replacing an unset value does
              // not count as a change.
              if (oldMaxObserveEmulatedDepth != newMaxObserveEmulatedDepth
                        || oldMaxObserveEmulatedDepthRemote != newMaxObserveEmulatedDepthRemote) {
                  needRestartFlagParamKeySet.add("recursive_file_observers");
              }
              break;
          case "max.observe.external.depth":
              configManager = ConfigManager.loadConfigs();
              int oldMaxObserveExternalDepth = configManager.getInt(
                    "max.observe.external.depth" + LOCAL_ENV_SUFFIX, INITIAL_MAX_OBSERVE_DEPTH);
              ConfigCenter oldMaxObserveExternalDepthConfigCenter = ConfigCenter.loadConfigs();
              int oldMaxObserveExternalDepthRemote = oldMaxObserveExternalDepthConfigCenter.getInt(
                    "max.observe.external.depth" + REMOTE_ENV_SUFFIX, INITIAL_MAX_OBSERVE_DEPTH);
              configManager.setConfig("max.observe.external.depth" + LOCAL_ENV_SUFFIX, myValue);
              oldMaxObserveExternalDepthConfigCenter.setConfig("max.observe.external.depth" + REMOTE_ENV_SUFFIX,
                    myValue);
              int newMaxObserveExternalDepth = configManager.getInt(
                    "max.observe.external.depth" + LOCAL_ENV_SUFFIX, INITIAL_MAX_OBSERVE_DEPTH);
              int newMaxObserveExternalDepthRemote = oldMaxObserveExternalDepthConfigCenter.getInt(
                    "max.observe.external.depth" + REMOTE_ENV_SUFFIX, INITIAL_MAX_OBSERVE_DEPTH);
              if (oldMaxObserveExternalDepth != newMaxObserveExternalDepth
                        || oldMaxObserveExternalDepthRemote != newMaxObserveExternalDepthRemote) {
                  needRestartFlagParamKeySet.add("recursive_file_observers");
              }
              break;
          case DEPTH_SEARCH_TIMOUT_CONTENT_TYPE:
              configManager = ConfigManager.loadConfigs();
              String oldDepthSearchTimeoutContentTypeLocalString = configManager.getString(
                            DEPTH_SEARCH_TIMOUT_CONTENT_TYPE + LOCAL_ENV_SUFFIX,
                            DEFAULT_DEPTH_SEARCH_TIMEOUT_CONTENT_TYPE);
              ConfigCenter oldDepthSearchTimeoutContentTypeRemoteConfigCenter =
                            ConfigCenter.loadConfigs();
              String oldDepthSearchTimeoutContentTypeRemoteString = oldDepthSearchTimeoutContentTypeRemoteConfigCenter
                        .getString(DEPTH_SEARCH_TIMOUT_CONTENT_TYPE + REMOTE_ENV_SUFFIX,
                           DEFAULT_DEPTH_SEARCH_TIMEOUT_CONTENT_TYPE);
              configManager.setConfig(DEPTH_SEARCH_TIMOUT_CONTENT_TYPE + LOCAL_ENV_SUFFIX, myValue);
              oldDepthSearchTimeoutContentTypeRemoteConfigCenter.setConfig(DEPTH_SEARCH_TIMOUT_CONTENT_TYPE + REMOTE_ENV_SUFFIX, myValue);
              String newDepthSearchTimeoutContentTypeLocal = configManager.getString(DEPTH_SEARCH_TIMOUT_CONTENT_TYPE + LOCAL_ENV_SUFFIX,
                            DEFAULT_DEPTH_SEARCH_TIMEOUT_CONTENT_TYPE);
              String newDepthSearchTimeoutContentTypeRemote = oldDepthSearchTimeoutContentTypeRemoteConfigCenter
                        .getString(DEPTH_SEARCH_TIMOUT_CONTENT_TYPE + REMOTE_ENV_SUFFIX,
                           DEFAULT_DEPTH_SEARCH_TIMEOUT_CONTENT_TYPE);
              if (!TextUtils.equals(oldDepthSearchTimeoutContentTypeLocalString, newDepthSearchTimeoutContentTypeLocal)
                        || !TextUtils.equals(oldDepthSearchTimeoutContentTypeRemoteString,
                                newDepthSearchTimeoutContentTypeRemote)) {
                   needRestartFlagParamKeySet.add("recursive_file_observers");
              }
              break;
          case KEY_TEMPERATURE_CONTROL_BASELINE_ALLOWS_SEARCH:
              configManager = ConfigManager.loadConfigs();
              boolean oldSearchBasicAlgorithmSwitchLocal = configManager.getBoolean(
                         KEY_TEMPERATURE_CONTROL_BASELINE_ALLOWS_SEARCH + LOCAL_ENV_SUFFIX,
                         DEFAULT_TEMPERATURE_CONTROL_BASELINE_ALLOWS_SEARCH);
              ConfigCenter oldSearchBasicAlgorithmSwitchRemoteConfigCenter =
                         ConfigCenter.loadConfigs();
              boolean oldSearchBasicAlgorithmSwitchRemote = oldSearchBasicAlgorithmSwitchRemoteConfigCenter
                         .getBoolean(
                            KEY_TEMPERATURE_CONTROL_BASELINE_ALLOWS_SEARCH + REMOTE_ENV_SUFFIX,
                            DEFAULT_TEMPERATURE_CONTROL_BASELINE_ALLOWS_SEARCH);
              configManager.setConfig(KEY_TEMPERATURE_CONTROL_BASELINE_ALLOWS_SEARCH + LOCAL_ENV_SUFFIX, myValue);
              oldSearchBasicAlgorithmSwitchRemoteConfigCenter.setConfig(KEY_TEMPERATURE_CONTROL_BASELINE_ALLOWS_SEARCH + REMOTE_ENV_SUFFIX,
                            myValue);
              boolean newSearchBasicAlgorithmSwitchLocal = configManager.getBoolean(
                            KEY_TEMPERATURE_CONTROL_BASELINE_ALLOWS_SEARCH + LOCAL_ENV_SUFFIX,
                            DEFAULT_TEMPERATURE_CONTROL_BASELINE_ALLOWS_SEARCH);
              boolean newSearchBasicAlgorithmSwitchRemote = oldSearchBasicAlgorithmSwitchRemoteConfigCenter
                            .getBoolean(
                                KEY_TEMPERATURE_CONTROL_BASELINE_ALLOWS_SEARCH + REMOTE_ENV_SUFFIX,
                                     DEFAULT_TEMPERATURE_CONTROL_BASELINE_ALLOWS_SEARCH);
              // Compared as parsed booleans with default false, so writing "false" over an unset
              // key does not trigger a restart.
              if (oldSearchBasicAlgorithmSwitchLocal != newSearchBasicAlgorithmSwitchLocal
                        || oldSearchBasicAlgorithmSwitchRemote != newSearchBasicAlgorithmSwitchRemote) {
                  needRestartFlagParamKeySet.add("recursive_file_observers");
              }
              break;
          case "no.need.watch.directory":
              configManager = ConfigManager.loadConfigs();
              String oldNoNeedWatchDirectoryLocalString = configManager.getString(
                        "no.need.watch.directory" + LOCAL_ENV_SUFFIX,
                        DEFAULT_NO_NEED_WATCH_DIRECTORY);
              ConfigCenter oldNoNeedWatchDirectoryRemoteConfigCenter = ConfigCenter.loadConfigs();
              String oldNoNeedWatchDirectoryRemoteString = oldNoNeedWatchDirectoryRemoteConfigCenter
                            .getString("no.need.watch.directory" + REMOTE_ENV_SUFFIX,
                                   DEFAULT_NO_NEED_WATCH_DIRECTORY);
              configManager.setConfig("no.need.watch.directory" + LOCAL_ENV_SUFFIX, myValue);
              oldNoNeedWatchDirectoryRemoteConfigCenter.setConfig("no.need.watch.directory" + REMOTE_ENV_SUFFIX, myValue);
              String newNoNeedWatchDirectoryLocalString = configManager.getString("no.need.watch.directory"
                        + LOCAL_ENV_SUFFIX, DEFAULT_NO_NEED_WATCH_DIRECTORY);
              String newNoNeedWatchDirectoryRemoteString = configManager
                            .getString("no.need.watch.directory" + REMOTE_ENV_SUFFIX,
                                    DEFAULT_NO_NEED_WATCH_DIRECTORY);
              if (!TextUtils.equals(oldNoNeedWatchDirectoryLocalString, newNoNeedWatchDirectoryLocalString)
                        || !TextUtils.equals(oldNoNeedWatchDirectoryRemoteString,
                        newNoNeedWatchDirectoryRemoteString)) {
                  needRestartFlagParamKeySet.add("recursive_file_observers");
              }
              break;
          case "android.data.scan.whitelist":
              configManager = ConfigManager.loadConfigs();
              String oldAndroidDataScanWhiteListLocalString =
                        configManager.getString("android.data.scan.whitelist" + LOCAL_ENV_SUFFIX,
                            DEFAULT_ANDROID_DATA_SCAN_WHITELIST);
              ConfigCenter oldAndroidDataScanWhiteListRemoteConfigCenter =
                        ConfigCenter.loadConfigs();
              String oldAndroidDataScanWhiteListRemoteString =
                        oldAndroidDataScanWhiteListRemoteConfigCenter.getString("android.data.scan.whitelist" + REMOTE_ENV_SUFFIX,
                            DEFAULT_ANDROID_DATA_SCAN_WHITELIST);
              configManager.setConfig("android.data.scan.whitelist" + LOCAL_ENV_SUFFIX, myValue);
              oldAndroidDataScanWhiteListRemoteConfigCenter.setConfig("android.data.scan.whitelist" + REMOTE_ENV_SUFFIX,
                        myValue);
              String newAndroidDataScanWhiteListLocalString = configManager.getString(
                        "android.data.scan.whitelist" + LOCAL_ENV_SUFFIX, DEFAULT_ANDROID_DATA_SCAN_WHITELIST);
              String newAndroidDataScanWhiteListRemoteString = ConfigCenter.loadConfigs()
                      .getString("android.data.scan.whitelist" + REMOTE_ENV_SUFFIX,
                          DEFAULT_ANDROID_DATA_SCAN_WHITELIST);
              if (!TextUtils.equals(oldAndroidDataScanWhiteListLocalString, newAndroidDataScanWhiteListLocalString)
                            || !TextUtils.equals(oldAndroidDataScanWhiteListRemoteString,
                                    newAndroidDataScanWhiteListRemoteString)) {
                  needRestartFlagParamKeySet.add("recursive_file_observers");
              }
              break;
          default:
        }
    }

    /**
     * An empty or null set returns at once, so a file with no recognised keys never wipes the
     * stores.
     */
    private static void resetUnusedParams(Set<String> usedParamKeySet) {
        if (CollectionUtils2.isEmpty(usedParamKeySet)) {
            return;
        }
        // Every local key the file omitted is removed from ConfigManager, even ones the file never
        // touched before.
        for (String key : LOCAL_PARAM_KEY_SET) {
            if (!usedParamKeySet.contains(key)) {
                ConfigManager configManager = ConfigManager.loadConfigs();
                configManager.removeConfigItem(key);
            }
        }
        for (String key : REMOTE_PARAM_KEY_SET) {
            if (!usedParamKeySet.contains(key)) {
                ConfigCenter configCenter = ConfigCenter.loadConfigs();
                configCenter.removeConfigItem(key);
            }
        }
        // Dual keys are removed under both suffixed names, mirroring how applyParamConfigJson
        // stored them.
        for (String key : DUAL_PARAM_KEY_SET) {
            if (!usedParamKeySet.contains(key)) {
                ConfigManager configManager = ConfigManager.loadConfigs();
                configManager.removeConfigItem(key + LOCAL_ENV_SUFFIX);
                ConfigCenter configCenter = ConfigCenter.loadConfigs();
                configCenter.removeConfigItem(key + REMOTE_ENV_SUFFIX);
            }
        }
    }

    /**
     * check whether the path needs to be watched
     *
     * @param filePath file Paths
     * @param type             type
     * @return false if a path segment matches a directory that need not be watched
     */
    public static boolean isNoNeedWatch(final String filePath, final int type) {
        // Returns false (do not watch) for an empty path or a matching segment, and true
        // otherwise.
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }

        String blacklistDirLocal = "";
        if (type == TYPE_LOCAL_ENV) {
            ConfigManager configManagerLocal = ConfigManager.loadConfigs();
            blacklistDirLocal = configManagerLocal.getString("no.need.watch.directorylocal", DEFAULT_NO_NEED_WATCH_DIRECTORY);
        }
        String blackListDirRemote = "";
        if (type == TYPE_REMOTE_ENV) {
            ConfigCenter configCenterRemote = ConfigCenter.loadConfigs();
            blackListDirRemote = configCenterRemote.getString("no.need.watch.directoryremote", DEFAULT_NO_NEED_WATCH_DIRECTORY);
        }
        // Only the store matching type is read; for any other type the local string stays "" and
        // that is what gets split.
        String mergethis = type == TYPE_REMOTE_ENV ? blackListDirRemote : blacklistDirLocal;
        List<String> blackListDirList = DbUtils.splitString(
                mergethis, KEY_LINE_SEPARATOR);
        Set<String> noNeedWatchDirSet = blackListDirList == null ? Collections.emptySet()
                : new HashSet<>(blackListDirList);
        // Splitting "/storage/emulated/0/Logs/a" yields "", "storage", "emulated", "0", "Logs",
        // "a"; "Logs" starts with the entry "Log", so the path is not watched.
        String[] filePathArr = filePath.split(File.separator);
        Set<String> pathSet = new HashSet<>(Arrays.asList(filePathArr));

        for (String dir : noNeedWatchDirSet) {
            for (String path : pathSet) {
                // Prefix or suffix matching is broader than equality: the entry "cache" also
                // excludes a segment named "mycache" or "cachefiles".
                if (path.startsWith(dir) || path.endsWith(dir)) {
                    DSLog.et(TAG, "folder is no need watch: %s", DeviceNameUtils.anonymize(filePath));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * check whether a path under Android/data is in the scan whitelist
     *
     * @param filePath file path
     * @param envType env type
     * @return true when whitelisted, outside Android/data, or no whitelist configured
     */
    public static boolean isInAndroidDataWhitelist(final String filePath, final int envType) {
        // An empty path is rejected, but an empty whitelist admits every path.
        if (TextUtils.isEmpty(filePath)) {
            DSLog.et(TAG, "isInAndroidDataWhiteList, file path empty.");
            return false;
        }
        List<String> whitelist = getAndroidDataScanWhitelist(envType);
        Set<String> whiteSet;
        if (whitelist == null) {
            whiteSet = Collections.emptySet();
        } else {
            whiteSet = new HashSet<>(whitelist);
        }
        if (CollectionUtils2.isEmpty(whiteSet)) {
            return true;
        }
        String androidDataDir = getAndroidDataDir();
        // Only paths under the current user's Android/data directory are filtered; everything else
        // passes.
        if (!filePath.startsWith(androidDataDir)) {
            return true;
        }
        // Each entry becomes an absolute prefix, e.g. "com.example.app/files" becomes
        // "<root>/Android/data/com.example.app/files", and a file passes when its path starts with
        // any of them.
        Set<String> whitePaths = whiteSet.stream()
                .map(item -> joinPath(androidDataDir, item))
                .collect(Collectors.toSet());
        for (String whitePath : whitePaths) {
            if (!TextUtils.isEmpty(whitePath) && filePath.startsWith(whitePath)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Plain concatenation that relies on parent already ending with a separator, as
     * getAndroidDataDir's result does.
     */
    private static String joinPath(String parent, String child) {
        return parent + child;
    }

    /**
     * get android data scan whitelist
     *
     * @param envType env type
     * @return whitelist entries
     */
    public static List<String> getAndroidDataScanWhitelist(int envType) {
        // Type 0 reads the local key, type 1 the remote key, and any other type splits "".
        String whitelistLocal =
                envType == TYPE_LOCAL_ENV ? ConfigManager.loadConfigs().getString(
                        "android.data.scan.whitelist" + LOCAL_ENV_SUFFIX, DEFAULT_ANDROID_DATA_SCAN_WHITELIST) : "";
        return DbUtils.splitString(envType == TYPE_REMOTE_ENV ? ConfigCenter.loadConfigs().getString(
                "android.data.scan.whitelist" + REMOTE_ENV_SUFFIX, DEFAULT_ANDROID_DATA_SCAN_WHITELIST) : whitelistLocal,
                KEY_LINE_SEPARATOR);
    }

    /**
     * check has Permission
     *
     * @param packageName          package name
     * @param currentCheckFileType current check file type
     * @param context              context
     * @param isGlobal             whether to read the global config first
     * @return true when has permission
     */
    public static boolean checkHisearchPermission(String packageName, String currentCheckFileType, final Context context, boolean isGlobal) {
        long start = System.currentTimeMillis();
        List<String> servicePermAndVCode = getRetrievePermissionEntry(currentCheckFileType, isGlobal);
        // Missing or malformed configuration grants access; only an entry with exactly permission,
        // minimum and maximum is enforced.
        if (CollectionUtils2.isEmpty(servicePermAndVCode) || servicePermAndVCode.size() != 3) {
            return true;
        }

        String servicoPermission = servicePermAndVCode.get(0);
        String minCheckSearchVersion = servicePermAndVCode.get(1);
        String maxCheckSearchVersion = servicePermAndVCode.get(2);

        if (com.huawei.nb.searchmanager.utils.TextUtils.isEmpty(servicoPermission)) {
            return true;
        }

        // Outside the version range the check is skipped and access granted, so a denial needs the
        // installed version to lie in range and the permission not granted.
        if (!isHisearchVersionInRange(minCheckSearchVersion, maxCheckSearchVersion, context)) {
            DSLog.it(
                TAG, "search client: %s hisearchPermissionCheck false,cost:%s", packageName,
                (System.currentTimeMillis() - start));
            return true;
        }

        // the service Permission for current CheckPermissionfileType
        if (context.getPackageManager().
            checkPermission(servicoPermission, packageName) == PackageManager.PERMISSION_GRANTED) {
            DSLog.it(
                TAG, "search client: %s hisearchPermissionCheck true,cost:%s", packageName,
                (System.currentTimeMillis() - start));
            return true;
        }
        DSLog.et(TAG, "search client: %s executeEmuiSearch cannot obtain service permission: %s, cost:%s ",
            packageName, currentCheckFileType, (System.currentTimeMillis() - start));
        return false;
    }

    /**
     * get Retrieve    permission Entry
     *
     * @param currentCheckFileType file type to check
     * @param isGlobal whether to read the global config first
     * @return list
     */
    private static List<String> getRetrievePermissionEntry(String currentCheckFileType, boolean isGlobal) {
        String key = "retrieve.permission.check";
        String acString = null;
        if (isGlobal) {
            // With isGlobal the first ConfigCenter row for the key wins; when it is absent, or
            // isGlobal is false, ConfigManager supplies the value or the built-in default.
            List<UniqueSearchConfig> configList = ConfigCenter.loadConfigs().queryConfigs(key);
            if (configList != null && !configList.isEmpty()) {
                acString = ((UniqueSearchConfig) configList.get(0)).getValue();
            }
        }

        if (acString == null) {
            acString = ConfigManager.loadConfigs().getString(key,
                "calendar:android.permission.READ_CALENDAR:110106556:110107000," +
                    "message:android.permission.READ_SMS:110106556:110107000");
        }

        if (com.huawei.nb.searchmanager.utils.TextUtils.isEmpty(acString)) {
            return null;
        }

        List<String> permissionEntry = null;
        // Entries are "type:permission:min:max" separated by commas; the first entry with exactly
        // four fields and a matching type wins, e.g. "calendar" yields the READ_CALENDAR
        // permission with bounds 110106556 and 110107000.
        String[] permAndVCodeArray = acString.split(",");
        for (String item : permAndVCodeArray) {
            if (com.huawei.nb.searchmanager.utils.TextUtils.isEmpty(item)) {
                continue;
            }
            String[] fElements = item.split(":");
            if (fElements.length == 4 && currentCheckFileType.equals(fElements[0])) {
                permissionEntry = new ArrayList<>(3);
                permissionEntry.add(fElements[1]);
                permissionEntry.add(fElements[2]);
                permissionEntry.add(fElements[3]);
                break;
            }
        }
        return permissionEntry;
    }

    private static boolean isHisearchVersionInRange(String minSearchVersion, String maxSearchVersion, Context context) {
        long searchVersionCode;
        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            DSLog.et(TAG, "package manager is null");
            return false;
        }
        PackageInfo pkgSearchInfo;
        try {
            // The package is looked up among system packages only; if it is absent, the lookup
            // fails and the range check reports false.
            pkgSearchInfo = pm.getPackageInfo("com.huawei.search", PackageManager.MATCH_SYSTEM_ONLY);
        } catch (PackageManager.NameNotFoundException nfe) {
            DSLog.et(TAG, "checkHisearchPermission throws NameNotFoundException for " + nfe.getMessage());
            return false;
        }

        if (pkgSearchInfo == null) {
            DSLog.et(TAG, "pkgInfo is null for com.huawei.search");
            return false;
        }

        searchVersionCode = pkgSearchInfo.versionCode;
        DSLog.it(TAG, "get hisearch package versioncode:" + searchVersionCode);

        long minVersion = com.huawei.nb.searchmanager.utils.TextUtils.convertString2Long(minSearchVersion);
        long maxVersion = com.huawei.nb.searchmanager.utils.TextUtils.convertString2Long(maxSearchVersion);
        // Lower bound inclusive and upper bound exclusive: with bounds 110106556 and 110107000,
        // version 110106556 is in range and 110107000 is not.
        return searchVersionCode >= minVersion && searchVersionCode < maxVersion;
    }

    /**
     * get max pkg num for donation package
     *
     * @param envType env type
     * @return configured value, empty when unset
     */
    public static String getMaxDonationNumForPkg(int envType) {
        // Type 0 reads the local key and type 1 the remote key; both default to "" when unset, and
        // any other type returns "".
        String maxDonationNumForPkgLocal =
                envType == TYPE_LOCAL_ENV ? ConfigManager.loadConfigs().getString(
                        "MAX_DONATION_NUM_FOR_PKG" + LOCAL_ENV_SUFFIX, "") : "";
        return envType == TYPE_REMOTE_ENV ? ConfigCenter.loadConfigs().getString(
                "MAX_DONATION_NUM_FOR_PKG" + REMOTE_ENV_SUFFIX, "") : maxDonationNumForPkgLocal;
    }

    /**
     * get global search max version
     *
     * @param envType env type
     * @return version
     */
    public static long getGlobalSearchMaxVersion(int envType) {
        // Both stores default to 200000000, and any other type returns the same default.
        long globalSearchMaxVerLocal =
                envType == TYPE_LOCAL_ENV ? ConfigManager.loadConfigs().getLong(
                        "globalSearchDomesticMaxVersion" + LOCAL_ENV_SUFFIX, DEFAULT_GLOBAL_SEARCH_MAX_VER) : DEFAULT_GLOBAL_SEARCH_MAX_VER;
        return envType == TYPE_REMOTE_ENV ? ConfigCenter.loadConfigs().getLong(
                "globalSearchDomesticMaxVersion" + REMOTE_ENV_SUFFIX, DEFAULT_GLOBAL_SEARCH_MAX_VER) : globalSearchMaxVerLocal;
    }

    /**
     * judge package whether support donation
     *
     * @param pkgName package name
     * @return true - not support, false - support
     */
    public static boolean isNotDonationPackage(String pkgName) {
        ConfigManager configManager = ConfigManager.loadConfigs();
        // The value is an exact, case-sensitive comma list of package names; an empty configured
        // value means no package is excluded.
        String ignorePkgList =
            configManager.getString("hosp.not.donation.packages", DEFAULT_NOT_DONATION_PACKAGES);
        if (ignorePkgList != null && !"".equals(ignorePkgList)) {
            String[] temp = ignorePkgList.split(",");
            for (String item : temp) {
                if (pkgName.equals(item)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * check Donation Migrate v2 is enabled or not
     *
     * @param envType env type
     * @return true - enabled, false - not enabled
     */
    public static boolean isDonationMigrateV2Enabled(int envType) {
        // Both stores default to true, but a type other than 0 or 1 returns false.
        boolean isDonationMigrateV2EnabledLocal =
                envType == TYPE_LOCAL_ENV ? ConfigManager.loadConfigs().getBoolean(
                        "donation.migrate.v2.switch" + LOCAL_ENV_SUFFIX, DEFAULT_DONATION_MIGRATE_V2_ENABLED) : false;
        return envType == TYPE_REMOTE_ENV ? ConfigCenter.loadConfigs().getBoolean(
                "donation.migrate.v2.switch" + REMOTE_ENV_SUFFIX, DEFAULT_DONATION_MIGRATE_V2_ENABLED) : isDonationMigrateV2EnabledLocal;
    }

    /**
     * get battery temperature limit
     *
     * @param envType env type
     * @return temperature limit
     */
    public static int getBatteryTempLimit(int envType) {
        // Both stores and any other type default to 37.
        int batteryTempLimitLocal =
                envType == TYPE_LOCAL_ENV ? ConfigManager.loadConfigs().getInt(
                        "battery.temperature.limit" + LOCAL_ENV_SUFFIX, DEFAULT_BATTERY_TEMP_LIMIT) : DEFAULT_BATTERY_TEMP_LIMIT;
        return envType == TYPE_REMOTE_ENV ? ConfigCenter.loadConfigs().getInt(
                "battery.temperature.limit" + REMOTE_ENV_SUFFIX, DEFAULT_BATTERY_TEMP_LIMIT) : batteryTempLimitLocal;
    }

    /**
     * get thermal default level
     *
     * @param envType env type
     * @return thermal level
     */
    public static int getThermalDefaultLevel(int envType) {
        // Both stores and any other type default to level 0.
        int thermalDefaultLevelLocal =
                envType == TYPE_LOCAL_ENV ? ConfigManager.loadConfigs().getInt(
                        "thermal.default.level" + LOCAL_ENV_SUFFIX, DEFAULT_THERMAL_LEVEL) : DEFAULT_THERMAL_LEVEL;
        return envType == TYPE_REMOTE_ENV ? ConfigCenter.loadConfigs().getInt(
                "thermal.default.level" + REMOTE_ENV_SUFFIX, DEFAULT_THERMAL_LEVEL) : thermalDefaultLevelLocal;
    }

    /**
     * get cv thermal strict level
     *
     * @param envType env type
     * @return thermal level
     */
    public static int getCvStrictThermalLevel(int envType) {
        // Both stores and any other type default to level 2.
        int cvStrictThermalLevelLocal =
                envType == TYPE_LOCAL_ENV ? ConfigManager.loadConfigs().getInt(
                        "cv.strict.thermal.level" + LOCAL_ENV_SUFFIX, DEFAULT_CV_STRICT_THERMAL_LEVEL) : DEFAULT_CV_STRICT_THERMAL_LEVEL;
        return envType == TYPE_REMOTE_ENV ? ConfigCenter.loadConfigs().getInt(
                "cv.strict.thermal.level" + REMOTE_ENV_SUFFIX, DEFAULT_CV_STRICT_THERMAL_LEVEL) : cvStrictThermalLevelLocal;
    }

    /**
     * read asset text.
     * @param context context
     * @param fileName file name
     * @return text
     */
    public static String readAssetText(Context context, String fileName) {
        if (context == null) {
            return "";
        }
        AssetManager assetManager = context.getAssets();
        if (assetManager == null) {
            return "";
        }
        // try-with-resources closes the asset stream; a missing asset raises IOException and
        // returns "".
        try (BufferedReader bufferedReader = new BufferedReader(
                new InputStreamReader(assetManager.open(fileName), StandardCharsets.UTF_8))) {
            String line;
            StringBuilder buffer = new StringBuilder(16);
            // Unlike readFileText, each line keeps a trailing platform line separator, so the
            // result ends with one when the asset has any lines.
            while ((line = bufferedReader.readLine()) != null) {
                buffer.append(line).append(System.lineSeparator());
            }
            return buffer.toString();
        } catch (IOException ioe) {
            DSLog.et(TAG, "bufferedReader.readLine IOException");
            return "";
        }
    }

    /**
     * get the content types whose depth search may time out
     *
     * @param envType env type
     * @return contentlist
     */
    public static List<String> getDepthTimeoutContentTypes(int envType){
        // Type 0 reads the local key and type 1 overwrites with the remote key; any other type
        // stays "" and returns an empty list.
        String depthTimeoutType =
                envType == TYPE_LOCAL_ENV ? ConfigManager.loadConfigs().getString(
                        DEPTH_SEARCH_TIMOUT_CONTENT_TYPE + LOCAL_ENV_SUFFIX, DEFAULT_DEPTH_SEARCH_TIMEOUT_CONTENT_TYPE) : "";
        depthTimeoutType = envType == TYPE_REMOTE_ENV ? ConfigCenter.loadConfigs().getString(
                DEPTH_SEARCH_TIMOUT_CONTENT_TYPE + REMOTE_ENV_SUFFIX, DEFAULT_DEPTH_SEARCH_TIMEOUT_CONTENT_TYPE) : depthTimeoutType;
        if (TextUtils.isEmpty(depthTimeoutType)) {
            return Collections.emptyList();
        }
        DSLog.it(TAG, "depthTimeoutContentType depthTimeoutType:", depthTimeoutType);
        // Arrays.asList gives a fixed-size list, so callers cannot add or remove entries; entries
        // are not trimmed.
        return Arrays.asList(depthTimeoutType.split(","));
    }

    /**
     * is Temperature Control Algorithm allows searches
     *
     * @param envType env type
     * @return whether search is allowed
     */
    public static boolean isTemperatureControlAllowsSearch(int envType) {
        // Both stores default to false, but a type other than 0 or 1 returns true.
        boolean isTemperatureControlAllowsSearchLocal =
                envType == TYPE_LOCAL_ENV ? ConfigManager.loadConfigs().getBoolean(
                        KEY_TEMPERATURE_CONTROL_BASELINE_ALLOWS_SEARCH + LOCAL_ENV_SUFFIX, DEFAULT_TEMPERATURE_CONTROL_BASELINE_ALLOWS_SEARCH) : true;
        return envType == TYPE_REMOTE_ENV ? ConfigCenter.loadConfigs().getBoolean(
                KEY_TEMPERATURE_CONTROL_BASELINE_ALLOWS_SEARCH + REMOTE_ENV_SUFFIX, DEFAULT_TEMPERATURE_CONTROL_BASELINE_ALLOWS_SEARCH) : isTemperatureControlAllowsSearchLocal;
    }

    /**
     * Returns the given default value.
     *
     * @param context context
     * @param pkgName package name
     * @param key key
     * @param defaultValue default value
     * @param userId user id
     * @return defaultValue
     */
    public static String getLocalConfigValue(Context context, String pkgName, String key, String defaultValue,
            int userId) {
        // Every argument except defaultValue is ignored, so callers get their fallback back
        // unchanged.
        return defaultValue;
    }

    /**
     * Returns the given default value.
     *
     * @param context context
     * @param pkgName package name
     * @param key key
     * @param defaultValue default value
     * @param userId user id
     * @return defaultValue
     */
    public static String getRemoteConfigValue(Context context, String pkgName, String key, String defaultValue,
            int userId) {
        // Same as getLocalConfigValue: the default value is returned unchanged.
        return defaultValue;
    }

    /**
     * get search service data directory
     *
     * @return data directory path
     */
    public static String getSearchServiceDataDir() {
        // Fixed private data directory of the service; the files directory, model directory and
        // parameter dict paths are built from it.
        return "/data/data/com.huawei.searchservice";
    }

}
