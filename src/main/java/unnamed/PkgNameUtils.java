/*
 * Translates between app package names, index names and numeric task type codes, and lists the
 * index directories that exist on disk. The mappings are fixed switch tables with no shared state.
 * Each passes unknown input through or falls back to a default, and a null argument to a
 * switch-based method throws NullPointerException. The paired tables are not exact inverses, so a
 * round trip can change the value. The directory lists come from addIndexDir, which asks
 * FileUtils3 whether each named index directory exists and resolves its path.
 */
package unnamed;

import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 包名与索引名之间的转换工具类
 */
public class PkgNameUtils {
    /**
     * 包名与索引名之间的映射转换，
     * 如：com.android.gallery3d、com.huawei.photos对应的索引名为gallery，
     * com.android.mms对应的索引名为message，
     * com.android.providers.calendar对应的索引名为calendar，
     * com.android.email,com.huawei.email对应的索引名为email，
     * com.huawei.search对应的索引名为intent
     */
    public static String packageToIndexName(String packageName) {
        String indexName;
        // Several packages share one index name: both gallery packages give "gallery" and both
        // email packages give "email". Example: "com.android.mms" gives "message", and an unknown
        // package is returned unchanged.
        switch (packageName) {
            case "com.android.gallery3d":
            case "com.huawei.photos":
                indexName = "gallery";
                break;
            case "com.android.email":
            case "com.huawei.email":
                indexName = "email";
                break;
            case "com.android.mms":
                indexName = "message";
                break;
            case "com.android.providers.calendar":
                indexName = "calendar";
                break;
            case "com.example.android.notepad":
            case "com.huawei.notepad":
                indexName = "notepad";
                break;
            case "com.huawei.search":
                indexName = "intent";
                break;
            case "com.huawei.searchservice":
                indexName = "file";
                break;
            case "com.huawei.hidisk":
                indexName = "com.huawei.filemanager";
                break;
            default:
                indexName = packageName;
                break;
        }
        return indexName;
    }

    /**
     * 判断包名是否在支持列表中：在列表中返回true，反之返回false
     */
    public static boolean isAllowedPackage(String packageName) {
        // Only the seven listed packages pass. "com.android.mms" and
        // "com.android.providers.calendar" have index names above but give false here.
        switch (packageName) {
            case "com.android.gallery3d":
            case "com.huawei.photos":
            case "com.android.email":
            case "com.huawei.email":
            case "com.example.android.notepad":
            case "com.huawei.notepad":
            case "com.huawei.ohos.search":
                return true;
            default:
                return false;
        }
    }

    /**
     * 索引名与包名的映射转换，例如：索引名为message，则包名为com.android.mms
     */
    public static String indexNameToPackage(String indexName) {
        String packageName;
        // "gallery" has no case and comes back unchanged, and "email" and "notepad" give only the
        // first of their two packages. So packageToIndexName followed by this method does not
        // always return the original package.
        switch (indexName) {
            case "email":
                packageName = "com.android.email";
                break;
            case "message":
                packageName = "com.android.mms";
                break;
            case "calendar":
                packageName = "com.android.providers.calendar";
                break;
            case "notepad":
                packageName = "com.example.android.notepad";
                break;
            case "intent":
                packageName = "com.huawei.search";
                break;
            case "file":
                packageName = "com.huawei.searchservice";
                break;
            default:
                packageName = indexName;
                break;
        }
        return packageName;
    }

    /**
     * 获取任务类型码，映射关系如下：
     * calendar: 0
     * email: 1
     * com.android.providers.telephony: 2
     * notepad: 3
     * message: 4
     * file: 5
     * intent: 6
     * file.idle: 7
     * migrate: 8
     * stop: 9
     * clear: 10
     * file.fulldisk: 12
     * gallery: 13
     * thirdDonationApp: 14
     * default: 11
     */
    public static int getTaskTypeCode(String taskName) {
        int taskCode;
        // Any unknown name gets 11, so a code of 11 cannot tell which name was passed. Codes 12,
        // 13 and 14 have no reverse entry in getTaskTypeName.
        switch (taskName) {
            case "calendar":
                taskCode = 0;
                break;
            case "email":
                taskCode = 1;
                break;
            case "com.android.providers.telephony":
                taskCode = 2;
                break;
            case "notepad":
                taskCode = 3;
                break;
            case "message":
                taskCode = 4;
                break;
            case "file":
                taskCode = 5;
                break;
            case "intent":
                taskCode = 6;
                break;
            case "file.idle":
                taskCode = 7;
                break;
            case "migrate":
                taskCode = 8;
                break;
            case "stop":
                taskCode = 9;
                break;
            case "clear":
                taskCode = 10;
                break;
            case "file.fulldisk":
                taskCode = 12;
                break;
            case "gallery":
                taskCode = 13;
                break;
            case "thirdDonationApp":
                taskCode = 14;
                break;
            default:
                taskCode = 11;
                break;
        }
        return taskCode;
    }

    /**
     * 默认索引目录列表，包含的内容如下：
     * com.android.providers.calendar：日历应用索引目录；
     * com.android.email：邮件应用索引目录；
     * com.android.mms：短信应用索引目录；
     * com.example.android.notepad：记事本应用索引目录；
     * com.huawei.searchservice：文件索引目录；
     * com.huawei.search：意图索引目录；
     */
    public static List<File> defaultIndexDirs() {
        // Directories that do not exist are skipped, so the list can hold fewer than six entries.
        // It keeps the order shown and has no gallery entry.
        List<File> indexDirs = new ArrayList<>();

        addIndexDir(indexDirs, "calendar");
        addIndexDir(indexDirs, "email");
        addIndexDir(indexDirs, "message");
        addIndexDir(indexDirs, "notepad");
        addIndexDir(indexDirs, "file");
        addIndexDir(indexDirs, "intent");

        return indexDirs;
    }

    /**
     * 临时索引目录，与默认索引目录一一对应。
     */
    public static List<File> tempIndexDirs() {
        // This list is filtered separately from defaultIndexDirs. Position i in the two lists
        // refers to the same index only when the same names exist in both.
        List<File> indexDirs = new ArrayList<>();

        addIndexDir(indexDirs, "calendar.temp");
        addIndexDir(indexDirs, "email.temp");
        addIndexDir(indexDirs, "message.temp");
        addIndexDir(indexDirs, "notepad.temp");
        addIndexDir(indexDirs, "file.temp");
        addIndexDir(indexDirs, "intent.temp");

        return indexDirs;
    }

    /**
     * The base index name of a temporary index: a trailing ".temp" is removed, so "file.temp"
     * gives "file"; any other name is returned as it is.
     */
    public static String stripTempSuffix(String indexName) {
        return indexName.endsWith(".temp")
                ? indexName.substring(0, indexName.length() - ".temp".length()) : indexName;
    }

    /**
     * name对应的索引目录存在时，将其加入列表
     */
    public static void addIndexDir(List<File> dirList, String indexName) {
        // A null path or a RuntimeException leaves the list unchanged. The error is logged, not
        // thrown, so callers can receive a partial list.
        if (FileUtils3.packageIndexDirExists(indexName)) {
            try {
                File packageIndexFolder = FileUtils3.resolveFile(
                        FileUtils3.getFilesDirPath(
                                0),
                        FileUtils3.getPackageIndexPath(
                                indexName));
                if (packageIndexFolder == null) {
                    return;
                }
                dirList.add(packageIndexFolder);
            } catch (RuntimeException ex) {
                DSLog.et("PkgNameUtils", "addIndexDir RuntimeException: %s",
                        ex.getMessage());
            }
        }
    }

    /**
     * 根据任务type的code获取对应的应用名
     */
    public static String getTaskTypeName(int taskTypeCode) {
        String taskName = "";
        // Only codes 0 to 10 map back to names. Example: getTaskTypeCode("gallery") gives 13, and
        // getTaskTypeName(13) gives "".
        switch (taskTypeCode) {
            case 0:
                taskName = "calendar";
                break;
            case 1:
                taskName = "email";
                break;
            case 2:
                taskName = "com.android.providers.telephony";
                break;
            case 3:
                taskName = "notepad";
                break;
            case 4:
                taskName = "message";
                break;
            case 5:
                taskName = "file";
                break;
            case 6:
                taskName = "intent";
                break;
            case 7:
                taskName = "file.idle";
                break;
            case 8:
                taskName = "migrate";
                break;
            case 9:
                taskName = "stop";
                break;
            case 10:
                taskName = "clear";
                break;
            default:
                // 任务码没有指定，默认采用空字符串

                break;
        }
        return taskName;
    }
}
