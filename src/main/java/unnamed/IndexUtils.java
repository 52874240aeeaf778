/*
 * Helpers for a search index service. They build Lucene FieldType objects for index fields, map
 * suggestion column names to field names and check the version code of an installed package
 * against ranges. They also keep per-user and per-task bookkeeping rows in the database through
 * DatabaseProxy. The migration methods share the SearchMultiUserConfig table, where each user row
 * holds a finished flag and a last build time for each of the task codes 0, 1 and 2.
 * updateMigrateIndexStatus writes those fields, and isMigrateTaskFinished, isIndexIntervalElapsed
 * and canTriggerIndexTask read them. Likewise updateTaskRecord writes SearchTaskTimeRecord rows
 * keyed by user, task name and app name, which isTaskIntervalPassed reads and deleteTaskRecord
 * removes.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.huawei.nb.database.DatabaseProxy;
import com.huawei.nb.database.bean.IndexField;
import com.huawei.nb.database.bean.SearchMultiUserConfig;
import com.huawei.nb.database.bean.SearchTaskTimeRecord;
import com.huawei.nb.searchmanager.client.Attributes;
import com.huawei.nb.searchmanager.utils.DeviceNameUtils;
import com.huawei.nb.searchmanager.utils.TextUtils;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.document.FieldType;
import org.apache.lucene.index.IndexOptions;

/**
 * 通用的工具方法
 */
public class IndexUtils {
    private static final String TAG = "IndexUtils";

    /**
     * One shared instance for all callers. The freeze call in the static block makes any later
     * setter on it throw IllegalStateException, so a caller that needs other options must build
     * its own FieldType.
     */
    public static final FieldType analyzedFieldType = new FieldType();

    public static final FieldType storedAnalyzedFieldType = new FieldType();

    // 两种只建文档索引、分词且不含norms的字段类型，后者额外存储字段值
    static {
        analyzedFieldType.setOmitNorms(true);
        analyzedFieldType.setIndexOptions(IndexOptions.DOCS);
        analyzedFieldType.setTokenized(true);
        analyzedFieldType.freeze();

        storedAnalyzedFieldType.setOmitNorms(true);
        storedAnalyzedFieldType.setIndexOptions(IndexOptions.DOCS);
        storedAnalyzedFieldType.setStored(true);
        storedAnalyzedFieldType.setTokenized(true);
        storedAnalyzedFieldType.freeze();
    }

    /**
     * 获取SuggestCursor里对应的信息.
     *
     * @param suggestColumn SuggestCursor里的字段
     * @return 返回SuggestCursor里对应的索引field name
     */
    public static String mapSuggestColumn(String suggestColumn) {
        String fieldName;
        // A switch on a null String throws NullPointerException. The case labels match the literal
        // text including the "SearchManager." prefix, so "SearchManager.SUGGEST_COLUMN_TEXT_2"
        // gives "suggest_text_2", and any other input is returned unchanged.
        switch (suggestColumn) {
            case "SearchManager.SUGGEST_COLUMN_TEXT_1":
                fieldName = "suggest_text_1";
                break;
            case "SearchManager.SUGGEST_COLUMN_TEXT_2":
                fieldName = "suggest_text_2";
                break;
            case "SearchManager.SUGGEST_COLUMN_TEXT_3":
                fieldName = "suggest_text_3";
                break;
            case "SearchManager.SUGGEST_COLUMN_TEXT_4":
                fieldName = "suggest_text_4";
                break;
            case "SearchManager.SUGGEST_COLUMN_TEXT_5":
                fieldName = "suggest_text_5";
                break;
            case "SearchManager.SUGGEST_COLUMN_ICON_1":
                fieldName = "suggest_icon_1";
                break;
            case "SearchManager.SUGGEST_COLUMN_INTENT_DATA":
                fieldName = "suggest_intent_data";
                break;
            case "SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA":
                fieldName = "suggest_intent_extra_data";
                break;
            default:
                fieldName = suggestColumn;
                break;
        }
        return fieldName;
    }

    /**
     * 索引字段定制化.
     *
     * @param indexField 索引字段
     * @return FieldType
     */
    public static FieldType createFieldType(IndexField indexField) {
        // The four analyzed and noAnalyzed statuses all index docs, frequencies, positions and
        // offsets, and differ only in tokenization and norms. "no" turns indexing off, so such a
        // field can only be stored. The stored flag is set only when storeStatus equals "yes"
        // exactly, so null or "YES" leaves the field unstored. Unlike the static types, the result
        // is not frozen.
        FieldType fieldType = new FieldType();
        String indexStatus = indexField.getIndexStatus();
        if ("analyzed".equals(indexStatus)) {
            fieldType.setTokenized(true);
            fieldType.setIndexOptions(IndexOptions.DOCS_AND_FREQS_AND_POSITIONS_AND_OFFSETS);
            fieldType.setOmitNorms(false);
        } else if ("noAnalyzed".equals(indexStatus)) {
            fieldType.setTokenized(false);
            fieldType.setIndexOptions(IndexOptions.DOCS_AND_FREQS_AND_POSITIONS_AND_OFFSETS);
            fieldType.setOmitNorms(false);
        } else if ("no".equals(indexStatus)) {
            fieldType.setTokenized(false);
            fieldType.setIndexOptions(IndexOptions.NONE);
            fieldType.setOmitNorms(false);
        } else if ("analyzedNoNorms".equals(indexStatus)) {
            fieldType.setTokenized(true);
            fieldType.setIndexOptions(IndexOptions.DOCS_AND_FREQS_AND_POSITIONS_AND_OFFSETS);
            fieldType.setOmitNorms(true);
        } else if ("noAnalyzedNoNorms".equals(indexStatus)) {
            fieldType.setTokenized(false);
            fieldType.setIndexOptions(IndexOptions.DOCS_AND_FREQS_AND_POSITIONS_AND_OFFSETS);
            fieldType.setOmitNorms(true);
        } else if ("long".equals(indexStatus)) {
            // The "long" status returns at once with only the stored flag set, so tokenization and
            // index options keep their FieldType defaults.
            fieldType.setStored("yes".equals(indexField.getStoreStatus()));
            return fieldType;
        } else { // indexStatus 不在规定范围内
            // An unknown or null status is logged with the field name anonymized, then falls
            // through, so only the stored flag below is applied.
            DSLog.it(
                    TAG,
                    "No suitable field options, fieldName: %s, indexStatus: %s, storeStatus: %s",
                    new Object[]{
                            DeviceNameUtils.anonymize(indexField.getFieldName()), indexField.getIndexStatus(),
                            indexField.getStoreStatus()});
        }

        // store状态
        fieldType.setStored("yes".equals(indexField.getStoreStatus()));
        return fieldType;
    }

    /**
     * 判断当前迁移任务是否完成.
     *
     * @param lastBuildIndexTask 迁移任务
     * @param userId 用户标识
     * @return true 迁移任务完成; false 迁移任务未完成
     */
    public static boolean isMigrateTaskFinished(int lastBuildIndexTask,
            int userId) {
        // The task codes 0, 1 and 2 select the database, file and intent flags of the user's
        // row. With no row for the user, or any other code, the migration counts as not finished.
        DatabaseProxy dbProxy = DatabaseProxy.getInstance();
        QueryBuilder queryCondition = new QueryBuilder(
                SearchMultiUserConfig.class.getSimpleName());
        queryCondition.whereEquals("userId", userId);
        List<SearchMultiUserConfig> searchMultiUserConfigList =
                dbProxy.queryList(queryCondition,
                        SearchMultiUserConfig.class);
        // When no row exists yet for the user, for example before any updateMigrateIndexStatus
        // call, this returns false, which makes canTriggerIndexTask return true.
        if (searchMultiUserConfigList.isEmpty()) {
            return false;
        }
        // If several rows match the user, only the first one is read.
        SearchMultiUserConfig searchMultiUserConfig = searchMultiUserConfigList
                .get(0);
        boolean isMigrateTaskFinishedFlag;
        switch (lastBuildIndexTask) {
            case 0:
                isMigrateTaskFinishedFlag = searchMultiUserConfig.getDbIndexFinished();
                break;
            case 1:
                isMigrateTaskFinishedFlag = searchMultiUserConfig.getFileIndexFinished();
                break;
            case 2:
                isMigrateTaskFinishedFlag = searchMultiUserConfig.getIntentIdleFinished();
                break;
            default:
                isMigrateTaskFinishedFlag = false;
                break;
        }
        return isMigrateTaskFinishedFlag;
    }

    /**
     * 判断当前时间与上次生成索引的时间时间间隔是否达到最小间隔.
     *
     * @param lastBuildIndexTask 迁移任务
     * @param userId 用户标识
     * @return true时间间隔达到最小值.; false 时间间隔未达到最小值
     */
    public static boolean isIndexIntervalElapsed(int lastBuildIndexTask,
            int userId) {
        // The timestamp is taken once and used both as the upper end of the day count and as the
        // last time for unknown task codes.
        String currentTime = TimeUtils.currentTimestamp();
        DatabaseProxy dbProxy = DatabaseProxy.getInstance();
        QueryBuilder queryCondition = new QueryBuilder(
                SearchMultiUserConfig.class.getSimpleName());
        queryCondition.whereEquals("userId", userId);
        List<SearchMultiUserConfig> searchMultiUserConfigList =
                dbProxy.queryList(queryCondition, SearchMultiUserConfig.class);
        // With no row for the user the interval counts as not elapsed.
        if (searchMultiUserConfigList.isEmpty()) {
            return false;
        }
        SearchMultiUserConfig searchMultiUserConfig =
                searchMultiUserConfigList.get(0);

        String lastBuildIndexTime;
        switch (lastBuildIndexTask) {
            case 0:
                lastBuildIndexTime = searchMultiUserConfig.getLastBuildDbIndexTime();
                break;
            case 1:
                lastBuildIndexTime = searchMultiUserConfig.getLastBuildFileIndexTime();
                break;
            case 2:
                lastBuildIndexTime = searchMultiUserConfig.getLastBuildIntentIndexTime();
                break;
            default:
                // For an unknown task code the last time is set to now, so the day count compares
                // the current time with itself.
                lastBuildIndexTime = currentTime;
                break;
        }
        // An empty time means this task has no recorded build and counts as elapsed. A row
        // inserted by updateMigrateIndexStatus for another task code leaves this task's time
        // empty.
        if (TextUtils.isEmpty(lastBuildIndexTime)) {
            return true;
        }
        // This stays 0 when parsing fails, which leads to the false result below.
        int indexIntervalDays =
                0;
        try {
            indexIntervalDays =
                    TimeUtils.daysBetween(lastBuildIndexTime, currentTime);
        } catch (ParseException parseException) {
            DSLog.et(
                    TAG,
                    " checkIfAllowedMigrateIndexInCurrentDay ParseException! lastBuildIndex"
                            + "Task: " + lastBuildIndexTask
                            + " time:" + lastBuildIndexTime
                            + ", currentTime: " + currentTime
                            + ", errMsg: " + parseException.getMessage());
        }
        // Only a count above 0 allows a new task. A count of 0 or below, including the value left
        // after a parse failure, returns false.
        if (indexIntervalDays > 0) {
            DSLog.it(TAG, "indexIntervalDays is " + indexIntervalDays
                    + ", allow triggering to establish an index task:"
                    + lastBuildIndexTask + " last time:"
                    + lastBuildIndexTime);
            return true;
        }
        DSLog.it(TAG, "indexIntervalDays is " + indexIntervalDays
                + ", cannot trigger the establishment of an index task:"
                + lastBuildIndexTask + " last time:" + lastBuildIndexTime);
        return false;
    }

    /**
     * 根据迁移数据的完成状态和上次任务执行时间来判断时候触发任务执行.
     *
     * @param lastBuildIndexTask 迁移任务
     * @param userId 用户标识
     * @return true 触发任务执行; false 不触发任务执行
     */
    public static boolean canTriggerIndexTask(int lastBuildIndexTask,
            int userId) {
        // This equals !finished || elapsed. When the task is not finished it returns true without
        // running the second query. When it is finished, the result comes from the interval check,
        // which queries the table again on its own.
        return !isMigrateTaskFinished(lastBuildIndexTask, userId) ? true
                : isIndexIntervalElapsed(lastBuildIndexTask, userId) ? true
                        : false;
    }

    /**
     * 对华为全局搜索的版本校验 是否支持迁移任务需要特定版本后并且于全局搜索版本高.
     *
     * @param searchMultiUserContext Search Multi User Context
     * @return true 版本在支持范围内; false 版本不在支持范围内或获取不到版本号
     */
    public static boolean isHisearchVersionSupported(
            Context searchMultiUserContext) {
        // Null means the version could not be read, and that counts as unsupported.
        Long versionCode = getHisearchVersionCode(searchMultiUserContext);
        if (versionCode == null) {
            return false;
        }
        // The upper bound is always looked up with 0, whatever task is meant, whereas
        // isHisearchMigrationNeeded passes its task code.
        long versionCodeMax = FileUtils3.getGlobalSearchMaxVersion(0);
        DSLog.it(TAG, "get hisearch package version code: %s, versionCodeMax\uff1a%s",
                versionCode, versionCodeMax);
        // The accepted window is versionCode > 150008300 and versionCode <= versionCodeMax.
        // Example: 150008300 is rejected, and 150008301 passes when versionCodeMax is at least
        // 150008301.
        if (versionCode <= 150008300L) {
            return false;
        }
        if (versionCode > versionCodeMax) {
            return false;
        }
        return true;
    }

    /**
     * 是否为迁移版本范围内的版本.
     *
     * @param searchMultiUserContext Search Multi User Context
     * @param lastBuildIndexTask 迁移任务
     * @return (1)true 迁移版本 (2)false 未在迁移版本范围内或获取不到版本号
     */
    public static boolean isHisearchMigrationNeeded(
            Context searchMultiUserContext, int lastBuildIndexTask) {
        Long versionCode = getHisearchVersionCode(searchMultiUserContext);
        if (versionCode == null) {
            return false;
        }
        long globalSearchMaxVersion = FileUtils3.getGlobalSearchMaxVersion(lastBuildIndexTask);
        DSLog.it(TAG, "get migrate hisearch package versionCode: %s, versionCodeMax: %s",
                versionCode, globalSearchMaxVersion);
        // Two windows count: 130000326 <= versionCode < 150000000, and 150008301 < versionCode <=
        // globalSearchMaxVersion. Example: 140000000 gives true, while 150008301 gives false here
        // even though isHisearchVersionSupported accepts it.
        if (versionCode < 150000000L && versionCode >= 130000326L) {
            return true;
        }
        if (versionCode > 150008301L && versionCode <= globalSearchMaxVersion) {
            return true;
        }
        return false;
    }

    /**
     * 更新迁移任务的执行状态.
     *
     * @param userId 用户标识
     * @param lastBuildIndexTask 迁移任务
     * @param isFinished true:任务完成 false：任务未完成
     */
    public static void updateMigrateIndexStatus(int userId,
            int lastBuildIndexTask, boolean isFinished) {
        DatabaseProxy dbProxy = DatabaseProxy.getInstance();
        QueryBuilder queryCondition = new QueryBuilder(
                SearchMultiUserConfig.class.getSimpleName());
        queryCondition.whereEquals("userId", userId);
        List<SearchMultiUserConfig> searchMultiUserConfigList =
                dbProxy.queryList(queryCondition,
                        SearchMultiUserConfig.class);
        String currentTime = TimeUtils.currentTimestamp();
        // A new row starts with all three flags false and all three times empty, then only the
        // selected task is set. An unknown task code inserts a row with those defaults alone. The
        // empty times make isIndexIntervalElapsed treat the other tasks as elapsed.
        if (searchMultiUserConfigList.isEmpty()) {
            List<SearchMultiUserConfig> insertSearchMultiUserConfigList = new ArrayList<>();
            SearchMultiUserConfig searchMultiUserConfig = new SearchMultiUserConfig();
            searchMultiUserConfig.setUserId(userId);
            searchMultiUserConfig.setIntentIdleFinished(false);
            searchMultiUserConfig.setLastBuildIntentIndexTime("");
            searchMultiUserConfig.setDbIndexFinished(false);
            searchMultiUserConfig.setLastBuildDbIndexTime("");
            searchMultiUserConfig.setFileIndexFinished(false);
            searchMultiUserConfig.setLastBuildFileIndexTime("");
            switch (lastBuildIndexTask) {
                case 0:
                    searchMultiUserConfig.setDbIndexFinished(isFinished);
                    searchMultiUserConfig.setLastBuildDbIndexTime(currentTime);
                    break;
                case 1:
                    searchMultiUserConfig.setFileIndexFinished(isFinished);
                    searchMultiUserConfig.setLastBuildFileIndexTime(currentTime);
                    break;
                case 2:
                    searchMultiUserConfig.setIntentIdleFinished(isFinished);
                    searchMultiUserConfig.setLastBuildIntentIndexTime(currentTime);
                    break;
                default:
                    break;
            }
            insertSearchMultiUserConfigList.add(searchMultiUserConfig);
            // The write result is only logged and the method returns nothing, so callers cannot
            // tell whether the row was stored.
            boolean isInsertSuccess = dbProxy
                    .insertAll(insertSearchMultiUserConfigList,
                            SearchMultiUserConfig.class);
            DSLog.it(TAG, "updateMigrateIndexStatus, DB insert result: "
                    + isInsertSuccess + ", user: " + userId
                    + ", taskType:" + lastBuildIndexTask
                    + ", isTaskFinished:" + isFinished);
        } else {
            // Only the first matching row is changed. The whole list is passed to updateAll, so
            // any other matching rows go to it as they were read.
            searchMultiUserConfigList.get(0).setUserId(userId);
            switch (lastBuildIndexTask) {
                case 0:
                    searchMultiUserConfigList.get(0).setDbIndexFinished(isFinished);
                    searchMultiUserConfigList.get(0).setLastBuildDbIndexTime(currentTime);
                    break;
                case 1:
                    searchMultiUserConfigList.get(0).setFileIndexFinished(isFinished);
                    searchMultiUserConfigList.get(0).setLastBuildFileIndexTime(currentTime);
                    break;
                case 2:
                    searchMultiUserConfigList.get(0).setIntentIdleFinished(isFinished);
                    searchMultiUserConfigList.get(0).setLastBuildIntentIndexTime(currentTime);
                    break;
                default:
                    break;
            }
            boolean isUpdateSuccess = dbProxy.updateAll(searchMultiUserConfigList,
                    SearchMultiUserConfig.class);

            DSLog.it(TAG, "updateMigrateIndexStatus, DB update result: "
                    + isUpdateSuccess + ", user: " + userId
                    + ", taskType:" + lastBuildIndexTask
                    + ", isTaskFinished:" + isFinished);

        }
    }

    /**
     * 获取字段对应的值.
     *
     * @param indexFieldName 字段名
     * @param attrList 属性列表
     * @return 属性列表中对应字段的值
     */
    public static String getAttributeValue(String indexFieldName,
            List<Attributes> attrList) {
        // The first attribute whose field name equals indexFieldName wins, and no match gives "".
        // attrList must not be null.
        for (Attributes attr : attrList) {
            if (attr.getIndexFieldName().equals(indexFieldName)) {
                return attr.getIndexFieldValue();
            }
        }
        return "";
    }

    /**
     * 去除回车等.
     *
     * @param str 输入字符串
     * @return 替换回车等符号后的字符串
     */
    public static String flattenLineBreaks(String str) {
        if (str == null) {
            return "";
        }
        // replaceAll reads the separator as a regular expression. On Android the separator is
        // "\n", so "a\nb" gives "a b", while "a\r\nb" gives "a\r b".
        return str.replaceAll(System.lineSeparator(), " ");
    }

    /**
     * 判断时间间隔是否达到指定的阈值.
     *
     * @param userId 用户ID.
     * @param duration 时间间隔.
     * @param taskName 任务名.
     * @param appName 应用名.
     * @return true:通过检查,可以进行处理任务. false：未通过检查,不能处理任务.
     */
    public static boolean isTaskIntervalPassed(int userId, int duration, String taskName,
            String appName) {
        QueryBuilder queryCondition =
                new QueryBuilder(SearchTaskTimeRecord.class.getSimpleName());
        queryCondition.whereEquals("userId", userId).and().whereEquals("taskName", taskName).and()
                .whereEquals("appName", appName);
        DatabaseProxy dbProxy = DatabaseProxy.getInstance();
        List<SearchTaskTimeRecord> records = dbProxy.queryList(queryCondition,
                SearchTaskTimeRecord.class);
        // A task with no record has never run, so it passes.
        if (records.isEmpty()) {
            DSLog.it(TAG, userId + "_" + taskName + "_" + appName + " hasn't executed.");
            return true;
        }
        SearchTaskTimeRecord record = records.get(0);
        String lastExeTime = record.getLastExeTime();
        // A record with an empty last time also passes.
        if (TextUtils.isEmpty(lastExeTime)) {
            DSLog.it(TAG, "lastExeTime of " + userId + "_" + taskName + "_" + appName + " is empty.");
            return true;
        }
        Integer lastResult = record.getStatus();
        try {
            String currentTime = TimeUtils.currentTimestamp();
            boolean isReached = TimeUtils.isIntervalReached(lastExeTime, currentTime, duration);
            // The task is blocked only when the interval is not reached and the last status is
            // non-null and non-zero. Example: status 1 inside the interval gives false, while
            // status 0 or null inside the interval gives true.
            if (!isReached && (lastResult != null) && (lastResult.intValue() != 0)) {
                DSLog.it(TAG, "the interval is not enough");
                return false;
            }
            DSLog.it(TAG, "the interval is enough or last time failed.");
            return true;
        } catch (ParseException e) {
            // If either timestamp fails to parse, the task is not allowed to run.
            DSLog.et(TAG, "exceedInterval failed. " + e.getMessage());
            return false;
        }
    }

    /**
     * 数据库更新任务上次执行信息.
     *
     * @param userId 用户ID.
     * @param taskName 任务名
     * @param appName 应用名.
     * @param result 结果标志位
     */
    public static void updateTaskRecord(int userId, String taskName, String appName, int result) {
        DatabaseProxy dbProxy = DatabaseProxy.getInstance();
        QueryBuilder queryCondition =
                new QueryBuilder(SearchTaskTimeRecord.class.getSimpleName());
        queryCondition.whereEquals("userId", userId).and().whereEquals("taskName", taskName).and()
                .whereEquals("appName", appName);
        List<SearchTaskTimeRecord> records = dbProxy.queryList(queryCondition,
                SearchTaskTimeRecord.class);
        String currentTime = TimeUtils.currentTimestamp();
        // The write is an upsert keyed by user, task name and app name, and it always stamps the
        // current time with the given status.
        if (records.isEmpty()) {
            SearchTaskTimeRecord record = new SearchTaskTimeRecord();
            record.setUserId(userId);
            record.setTaskName(taskName);
            record.setAppName(appName);
            record.setStatus(result);
            record.setLastExeTime(currentTime);
            List<SearchTaskTimeRecord> recordList = new ArrayList<>();
            recordList.add(record);
            boolean isInsertSuccess = dbProxy.insertAll(recordList, SearchTaskTimeRecord.class);
            DSLog.it(TAG, "updateTaskRecord, DB insert result: " + isInsertSuccess
                    + ", user: " + userId + ", taskName: "
                    + taskName, new Object[]{" appName:" + appName});
        } else {
            // Only the first matching record is changed. Its key fields are reset to the same
            // values the query filtered on.
            records.get(0).setUserId(userId);
            records.get(0).setTaskName(taskName);
            records.get(0).setAppName(appName);
            records.get(0).setStatus(result);
            records.get(0).setLastExeTime(currentTime);
            boolean isUpdateSuccess = dbProxy.updateAll(records, SearchTaskTimeRecord.class);
            DSLog.it(TAG, "updateTaskRecord, DB update result: " + isUpdateSuccess
                    + ", user: " + userId + ", taskName: " + taskName);
        }
    }

    /**
     * 根据用户id和任务名删除任务记录.
     *
     * @param userId 用户ID.
     * @param taskName 任务名.
     * @return 是否删除成功
     */
    public static boolean deleteTaskRecord(int userId, String taskName) {
        QueryBuilder queryCondition =
                new QueryBuilder(SearchTaskTimeRecord.class.getSimpleName());
        // The filter leaves out appName, so one call removes this user's records for the task
        // under every app name.
        queryCondition.whereEquals("userId", userId).and().whereEquals("taskName", taskName);
        DatabaseProxy dbProxy = DatabaseProxy.getInstance();
        List<SearchTaskTimeRecord> records = dbProxy.queryList(queryCondition,
                SearchTaskTimeRecord.class);
        if (records.isEmpty()) {
            DSLog.it(TAG, "no record in SearchTaskTimeRecord of userTask: " + userId + "_" + taskName);
            // Having nothing to delete counts as success.
            return true;
        }
        boolean isDeleteSuccess = dbProxy.deleteAll(records, SearchTaskTimeRecord.class);
        DSLog.it(TAG, "delete SearchTaskTimeRecord of userTask: " + userId + "_" + taskName
                + ", delete success: " + isDeleteSuccess);
        return isDeleteSuccess;
    }

    /**
     * Returns null, after logging, when the package manager is unavailable, the package is not
     * installed or no package info comes back. Otherwise the int versionCode is widened to a Long.
     */
    private static Long getHisearchVersionCode(Context searchMultiUserContext) {
        PackageManager packageManager = searchMultiUserContext.getPackageManager();
        if (packageManager == null) {
            DSLog.et(TAG, "package manager is null");
            return null;
        }

        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo("com.huawei.search",
                    1048576);
        } catch (PackageManager.NameNotFoundException e) {
            DSLog.et(TAG, "checkIfFolderIndexIsAllowed throws NameNotFoundException for %s",
                    e.getMessage());
            return null;
        }

        if (packageInfo == null) {
            DSLog.et(TAG, "packageInfo is null for %s", "com.huawei.search");
            return null;
        }
        return (long) packageInfo.versionCode;
    }
}
