/*
 * Prepares the search service's stored state at startup. It compares the stored version code with
 * the installed app's version to decide whether to flag an index upgrade, resets retry counters on
 * stored index tasks, and loads three dictionaries into the SearchDictionary table from a
 * downloaded file or a bundled resource. It also stores the per-user index switch. Every database
 * access goes through the DatabaseProxy singleton with QueryBuilder filters. The switch observer
 * is created only by initSwitchObserver, so setIndexSwitch notifies listeners only after that
 * call.
 */
package com.huawei.nb.searchmanager.service;

import android.content.Context;

import com.huawei.nb.database.DatabaseProxy;
import com.huawei.nb.database.bean.SearchDictionary;
import com.huawei.nb.database.bean.SearchIndexSwitch;
import com.huawei.nb.database.bean.SearchTaskItem;
import com.huawei.nb.searchmanager.observer.MonitorSwitch;
import com.huawei.nb.searchmanager.utils.AppVersionUtils;
import com.huawei.nb.searchmanager.utils.TextUtils;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import unnamed.FileUtils3;
import unnamed.LineIterator;
import unnamed.ConfigManager;
import unnamed.QueryBuilder;
import unnamed.SearchSwitchManager;
import unnamed.UserUtils;

/**
 * 1.检测数据库升级，执行数据库升级处理（清洗数据库等）
 * 2.查找任务列表，修改运行次数不为0的任务为待运行
 * 3.向数据库插入词典数据
 */
public class SearchServiceConfig {
    private static final String TAG = "SearchServiceConfig";

    private Context context;

    private MonitorSwitch switchObserver;

    public SearchServiceConfig(Context context) {
        this.context = context;
    }

    /**
     * 数据库升级处理：
     *    1.检查数据库版本，并处理旧版本留下的任务
     *    2.设置need.upgrade.index标志及空闲索引开关
     */
    public void checkDatabaseVersion() {
        // "90100000" is both the fallback passed to getString and the value that selects the
        // upgrade branch below. So a missing key, if getString returns that fallback, is handled
        // like a stored "90100000".
        ConfigManager localSearchData = ConfigManager.loadConfigs();

        String databaseVersionCode = localSearchData.getString("versionCode", "90100000");

        // The installed version is turned into a String so it can be compared with the stored text
        // value.
        String manifestVersionCode = String.valueOf(AppVersionUtils.getVersionCode(context));
        DSLog.it(TAG, "databaseVersionCode: %s, manifestVersionCode: %s", databaseVersionCode, manifestVersionCode);

        // 数据库版本为空或为初始版本时，执行升级处理
        if (TextUtils.isEmpty(databaseVersionCode)
                || "90100000".equals(databaseVersionCode)) {
            // 记录需要升级索引
            localSearchData.setConfig("need.upgrade.index", true);
            // 2.1清空用户索引任务
            clearUserIndexTasks(UserUtils.getCurrentUserId());
            // 2.2开启空闲索引
            SearchSwitchManager manager = SearchSwitchManager.getInstance();
            manager.setIdleIndexing(true);
        } else {
            localSearchData.setConfig("need.upgrade.index", false);
            // 关闭空闲索引
            SearchSwitchManager manager = SearchSwitchManager.getInstance();
            manager.setIdleIndexing(false);
            // Writes only when the codes differ, so repeated starts on the same version do not
            // rewrite the config. The upgrade branch above stores no new versionCode.
            if (!manifestVersionCode.equals(databaseVersionCode)) {
                localSearchData.setConfig("versionCode", manifestVersionCode);
            }
        }
    }

    /**
     * 升级数据库后，清洗本用户下旧数据库版本的索引task
     */
    private static void clearUserIndexTasks(int userId) {
        // Removes every SearchTaskItem row whose userId matches, in one deleteAll call, and leaves
        // other users' rows alone. With no matching row, nothing is deleted or logged.
        DatabaseProxy dbProxy = DatabaseProxy.getInstance();
        QueryBuilder queryBuilder = new QueryBuilder(SearchTaskItem.class.getSimpleName());
        queryBuilder.whereEquals("userId", userId);
        List<SearchTaskItem> exclusiveExcusiveTasksInDB = dbProxy.queryList(queryBuilder, SearchTaskItem.class);
        if (!exclusiveExcusiveTasksInDB.isEmpty()) {
            // delete the remained tasks of this user in DB
            boolean isDelSuccess = dbProxy.deleteAll(exclusiveExcusiveTasksInDB, SearchTaskItem.class);
            DSLog.it(TAG, "To upgrade, delete remained index tasks of user %s, delete success: %s", userId, isDelSuccess);
        }
    }

    /**
     * 恢复索引重试上限的数据为初始值
     * 如果索引任务数据库存在数据，把索引任务数据库RunTimes改成0，并更新数据库信息
     */
    public void resetIndexTaskItems() {
        DatabaseProxy dbProxy = DatabaseProxy.getInstance();
        QueryBuilder queryBuilder = new QueryBuilder(SearchTaskItem.class.getSimpleName());
        // Only rows with a nonzero runTimes are loaded, so a table where every task is already at
        // 0 returns early without an update call.
        queryBuilder.whereNotEquals("runTimes", 0);
        List<SearchTaskItem> taskItemList = dbProxy.queryList(queryBuilder, SearchTaskItem.class);
        if (taskItemList.isEmpty()) {
            return;
        }

        for (SearchTaskItem item : taskItemList) {
            item.setRunTimes(0);
        }
        // All changed items are written in a single updateAll, and a failure is only logged, not
        // retried.
        boolean updateSuccess = dbProxy.updateAll(taskItemList, SearchTaskItem.class);
        if (!updateSuccess) {
            DSLog.et(TAG, "Failed to execute checkAndResetIndexTaskItem, update success: " + updateSuccess);
        }
    }

    public void loadAllDictionaries() {
        // Fixes the type numbers: types 0 and 1 use "=" as separator and type 2 uses ";". Each
        // downloaded .txt name is paired with a bundled .dat resource as fallback.
        updateDictionary("hisearch_pinyin.txt", 0, "/intent/hisearch_pinyin.dat");
        updateDictionary("hisearch_trad_cn.txt", 1, "/intent/hisearch_trad_cn.dat");
        updateDictionary("MMBlackList.txt", 2, "/intent/MMBlackList.dat");
    }

    /**
     * 更新下载的词典， 或者从本地更新词典
     * @param downLoadFileName 下载的词典文件名
     * @param type 词典类型
     * @param defaultFilePath 内置词典资源路径
     */
    public void updateDictionary(String downLoadFileName, int type, String defaultFilePath) {
        // The separator goes to String.split, which treats it as a regular expression. Neither "="
        // nor ";" has a special regex meaning, so both split literally.
        String split = "=";
        if (type == 2) {
            split = ";"; // 黑名单用分号分割
        }
        DSLog.it(TAG, "start  updateDatabase for " + defaultFilePath);

        DatabaseProxy dbProxy = DatabaseProxy.getInstance();

        // 设置历史文件， 下载的文件，跟原文件
        String downloadFileSourceFolderPath = FileUtils3.getSearchServiceDataDir() + File.separator + "dict";
        // latest holds a newly downloaded file and tmp holds the copy that is actually read. A
        // file in latest replaces whatever tmp held before anything is read.
        String downloadFileHisPath = downloadFileSourceFolderPath + File.separator + "latest" + File.separator + downLoadFileName;
        String downloadFileTmpPath = downloadFileSourceFolderPath + File.separator + "tmp"
                + File.separator + downLoadFileName;
        // move file from latest to tmp
        if (FileUtils3.fileExists(downloadFileHisPath)) {
            if (FileUtils3.fileExists(downloadFileTmpPath)) {
                boolean deleteSuccess = FileUtils3.clearDirectory(new File(downloadFileTmpPath));
                if (!deleteSuccess) {
                    DSLog.et(TAG, "failed deleted dat file in tmp");
                }
            } else {
                String responseDirPath = downloadFileSourceFolderPath + File.separator + "tmp";
                FileUtils3.createDirectoryIfAbsent(new File(responseDirPath));
            }
            // 移动本地文件到tmp
            FileUtils3.renameFile(downloadFileHisPath, downloadFileTmpPath);
        }

        // 查询该类型的词典数据
        QueryBuilder queryBuilder = new QueryBuilder(SearchDictionary.class.getSimpleName());
        queryBuilder.whereEquals("type", type);
        // Existing rows of this type are fetched first because both branches need them: the
        // download branch deletes them, and the fallback branch checks whether any exist before
        // loading.
        List<SearchDictionary> searchDictList = dbProxy.queryList(queryBuilder, SearchDictionary.class);

        // 从下载目录插入词典数据
        if (FileUtils3.fileExists(downloadFileTmpPath)) {
            // Whenever a tmp file exists, whether just moved from latest or left by an earlier
            // call, it wins over the bundled resource. Nothing here removes it, so a later call
            // with no new download reloads the table from it again.
            if (!searchDictList.isEmpty()) {
                boolean isSuccess = dbProxy.deleteAll(searchDictList, SearchDictionary.class);
                // If old rows cannot be deleted, the method stops before inserting, so the table
                // keeps its previous contents instead of mixing old and new entries.
                if (!isSuccess) {
                    DSLog.et(TAG, "end updateDatabase for file:%s, clean history data failed", downLoadFileName);
                    return;
                }
            }
            // read Dictionary from downloaded file
            List<SearchDictionary> searchDictionaryList = this.readDictionaryFile(downloadFileTmpPath, split, type);
            // turn the new dictionary data to DB
            insertDictionaries(searchDictionaryList);
            DSLog.it(TAG, "end updateDatabase for download file:%s, dataSize:%s", downLoadFileName, searchDictionaryList.size());
        } else {
            // 插入本地词典, DB表为空时，直接插入
            if (searchDictList.isEmpty()) {
                // The bundled resource is loaded only into an empty table of this type, so it
                // never overwrites entries that came from a download.
                List<SearchDictionary> searchDictionaryList = readDictionaryFile(defaultFilePath, split, type);
                // turn the intent dictionary to DB
                insertDictionaries(searchDictionaryList);
                DSLog.it(TAG, "end updateDatabase for origin file:%s, dataSize:%s", defaultFilePath, searchDictionaryList.size());
            } else {
                DSLog.it(TAG, "searchDictList is not empty,no need to updateDatabase for origin file:%s, dataSize:%s", defaultFilePath, searchDictList.size());
            }
        }
    }

    /**
     * 插入词典表，每批1000条
     * @param searchDictionaryList searchDictionaryList
     */
    public void insertDictionaries(List<SearchDictionary> searchDictionaryList) {
        DatabaseProxy dbProxy = DatabaseProxy.getInstance();
        int dicItemListSize = searchDictionaryList.size();
        int fromIndex = 0;
        while (fromIndex < dicItemListSize) {
            // Inserts in slices of at most 1000. For 2500 entries the sublists are [0,1000),
            // [1000,2000) and [2000,2500), with the last end clamped by Math.min. An empty list
            // makes no insert call and logs a total of 0.
            int toIndex = fromIndex + 1000;
            dbProxy.bulkInsert2(searchDictionaryList.subList(fromIndex, Math.min(dicItemListSize, toIndex)), SearchDictionary.class);
            fromIndex = toIndex;
        }
        DSLog.it(TAG, "insert SearchDictionary success,total size: %s", dicItemListSize);
    }

    /**
     * 读取词典文件
     * @param filePath .txt文件路径或.dat资源路径
     * @param split 键值分隔符
     * @param type 词典类型
     * @return 读取到的词典数据
     */
    public List<SearchDictionary> readDictionaryFile(String filePath, String split, int type) {
        // The 30000 cap counts accepted entries only. Blank lines and lines that do not split into
        // exactly two parts do not use it up.
        final int maxSize = 30000;
        final int maxLineLength = 1024;
        InputStream inputStream = null;
        BufferedReader bufferedReader = null;
        List<SearchDictionary> dictList = new ArrayList<>();
        LineIterator it = null;
        InputStreamReader inputStreamReader = null;
        try {
            // A path ending in .txt is opened from the file system, and one ending in .dat is read
            // as a classpath resource relative to this class. Any other ending leaves the stream
            // null and yields an empty list.
            if (filePath.endsWith(".txt")) {
                inputStream = new FileInputStream(filePath);
            } else if (filePath.endsWith(".dat")){
                inputStream = SearchServiceConfig.class.getResourceAsStream(filePath);
            }

            if (null == inputStream) {
                DSLog.et(TAG, "read aiModel file: %s inputStream is null", filePath);
                return dictList;
            }
            inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
            bufferedReader = new BufferedReader(inputStreamReader);
            int linePointer = 0;
            it = new LineIterator(bufferedReader);
            while (it.hasNext()) {
                if (linePointer >= maxSize) {
                    break;
                }
                String temp = it.readLine();
                if (TextUtils.isEmpty(temp)) {
                    continue;
                }
                // Lines longer than 1024 chars are cut before splitting, so a separator beyond
                // that point is lost and such a line may then be rejected below.
                if (temp.length() > maxLineLength) {
                    temp = temp.substring(0, maxLineLength);
                }
                // split drops trailing empty parts. "key=value" gives two parts and is kept, and
                // "=value" gives ["", "value"] and is kept with an empty name. "key=" gives one
                // part and "a=b=c" gives three, so both are skipped.
                String[] split2 = temp.split(split);
                if (split2.length != 2) {
                    continue;
                }
                linePointer++;
                SearchDictionary dict = new SearchDictionary();
                dict.setName(split2[0]);
                dict.setValue(split2[1]);
                dict.setType(type);
                dictList.add(dict);
            }
        } catch (RuntimeException | FileNotFoundException e) {
            DSLog.et(TAG, "readDictionary Exception:" + e.getMessage());
        } finally {
            // Each of the four is passed to closeQuietly on every exit path, including the early
            // return for a null stream.
            FileUtils3.closeQuietly(inputStreamReader);
            FileUtils3.closeQuietly(bufferedReader);
            FileUtils3.closeQuietly(inputStream);
            FileUtils3.closeQuietly(it);
        }
        return dictList;
    }

    /**
     * 初始化开关监听者
     */
    public void initSwitchObserver() {
        switchObserver = new MonitorSwitch(context);
    }

    /**
     * 设置指定用户的索引开关，并通知开关变化
     * @param userId userId
     * @param isOn isOn
     */
    public void setIndexSwitch(int userId, boolean isOn) {
        DatabaseProxy databaseProxy = DatabaseProxy.getInstance();
        QueryBuilder queryBuilder = new QueryBuilder(SearchIndexSwitch.class.getSimpleName());
        queryBuilder.whereEquals("userId", userId);
        List<SearchIndexSwitch> indexSwitchList = databaseProxy.queryList(queryBuilder, SearchIndexSwitch.class);
        // With no row for this user, one new row is inserted. Otherwise only the first matching
        // row's flag is changed, though the whole list is passed to updateAll.
        if (indexSwitchList.isEmpty()) {
            List<SearchIndexSwitch> switchArrayList = new ArrayList<>();
            SearchIndexSwitch searchIndexSwitch = new SearchIndexSwitch();
            searchIndexSwitch.setUserId(userId);
            searchIndexSwitch.setSwitchOn(isOn);
            switchArrayList.add(searchIndexSwitch);
            boolean success = databaseProxy.insertAll(switchArrayList, SearchIndexSwitch.class);
            DSLog.it(TAG, "insert SearchIndexSwitch DB, insert success: %s, switch on: %s", success, isOn);
        } else {
            SearchIndexSwitch indexSwitch = indexSwitchList.get(0);
            indexSwitch.setSwitchOn(isOn);
            boolean success = databaseProxy.updateAll(indexSwitchList, SearchIndexSwitch.class);
            DSLog.it(TAG, "update SearchIndexSwitch DB, update success: %s, switch on: %s", success, isOn);
        }
        // notify switch changed
        if (switchObserver != null) {
            switchObserver.onSwitchChanged(isOn);
            DSLog.it(TAG, "notifySwitchChanged, switch on: %s", isOn);
        }
    }

}
