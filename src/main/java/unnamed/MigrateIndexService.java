/*
 * Builds and migrates search indexes for each user, covering notepad, email, calendar, SMS and
 * MMS, app/settings/gallery/contact intents, and files on storage. Most entry points loop over
 * SearchIndexSwitch entries and call the matching searcher, router or migrator only for users
 * whose switch is on. Their results are reduced to 1 for success, 0 for failure and 2, which the
 * file path logs as a timeout. File migration either walks directories breadth-first or reads
 * MediaStore rows, and it sends paths in batches to FileIndexMigrator. It then covers non-emulated
 * volumes and a white list kept in shared preferences, and it holds the SearchSwitchManager busy
 * flag while it runs. updateIndexDirectory swaps a package's temp index folder into place and
 * keeps a backup until the swap succeeds.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Binder;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;

import com.huawei.android.os.SystemPropertiesEx;
import com.huawei.nb.database.bean.SearchIndexSwitch;
import com.huawei.nb.searchmanager.utils.DeviceNameUtils;
import com.huawei.nb.searchmanager.utils.TextUtils;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class MigrateIndexService {
    /**
     * Context used by every searcher, router and migrator call, and for the content resolver and
     * shared preferences; it is set once by the constructor.
     */
    private Context context;
    public MigrateIndexService(Context context) {
        this.context = context;
    }

    /**
     * Indexes notepad data for each user whose switch is on, using one NotesSearcher for all users
     * and a null id list. The first result other than 1 is returned at once, so later users in the
     * list are not indexed; an empty list, or one with every switch off, returns 1.
     */
    protected int migrateNotepad(boolean isRebuild, List<SearchIndexSwitch> switches) {
        NotesSearcher notepadDbWrapper = new NotesSearcher();
        for (SearchIndexSwitch item : switches) {
            int userId = item.getUserId();
            boolean notepadSwitch = item.getSwitchOn();
            if (notepadSwitch) {
                DSLog.it("MigrateIndexService", "notepad migrate for userId: %s", userId);
                int ret = notepadDbWrapper.indexWithFlag(context, null, userId, isRebuild);
                if (ret != 1) {
                    return ret;
                }
            }
        }
        return 1;
    }

    /**
     * Same per-user loop as migrateNotepad but for email through EmailSearcher: it stops at the
     * first result other than 1 and returns it, otherwise it returns 1.
     */
    protected int migrateEmail(boolean isRebuild, List<SearchIndexSwitch> switches) {
        EmailSearcher emailDbWrapper = new EmailSearcher();
        for (SearchIndexSwitch item : switches) {
            int userId = item.getUserId();
            boolean emailSwitch = item.getSwitchOn();
            if (emailSwitch) {
                DSLog.it("MigrateIndexService", "email migrate for userId: %s", userId);
                int ret = emailDbWrapper.indexWithFlag(context, null, userId, isRebuild);
                if (ret != 1) {
                    return ret;
                }
            }
        }
        return 1;
    }

    /**
     * Same per-user loop for calendar through CalendarSearcher, with the same early return on the
     * first result other than 1.
     */
    protected int migrateCalendar(boolean isRebuild, List<SearchIndexSwitch> switches) {
        CalendarSearcher calendarSearcher = new CalendarSearcher();
        for (SearchIndexSwitch item : switches) {
            int userId = item.getUserId();
            boolean calendarSwitch = item.getSwitchOn();
            if (calendarSwitch) {
                DSLog.it("MigrateIndexService", "calendar migrate for userId: %s", userId);
                int ret = calendarSearcher.indexWithFlag(context, null, userId, isRebuild);
                if (ret != 1) {
                    return ret;
                }
            }
        }
        return 1;
    }

    /**
     * Rebuilds SMS and MMS only for the user derived from Binder's calling uid and ignores
     * per-user switches. SMS is indexed with no id list, while MMS is limited to the ids from
     * getRebuildIdList, which can be null.
     */
    protected int migrateRebuildIndex(boolean isRebuild) {
        int userId = UserUtils.getUserId(Binder.getCallingUid());

        SmsSearcher smsDbWrapper = new SmsSearcher();
        int rbCountSms = smsDbWrapper.indexWithFlag(context, null, userId, isRebuild);

        MmsSearcher mmsDbWrapper = new MmsSearcher();
        List<String> idList = getRebuildIdList(mmsDbWrapper);
        int rbCountMms = mmsDbWrapper.indexWithFlag(context, idList, userId, isRebuild);

        // Combines both results by multiplication. 1*1 = 1 records status slot 0 as true and
        // returns 1; any 0 returns 0; any other product, such as 1*2 = 2 or 2*2 = 4, records false
        // and is collapsed to 2.
        int ret  = rbCountSms * rbCountMms;
        if (ret == 1) {
            IndexUtils.updateMigrateIndexStatus(userId, 0, true);
            return ret;
        } else if (ret == 0) {
            IndexUtils.updateMigrateIndexStatus(userId, 0, false);
            return ret;
        } else {
            IndexUtils.updateMigrateIndexStatus(userId, 0, false);
            return 2;
        }
    }

    /**
     * Returns 0 or 2 at the first user that ends the loop early, and 1 otherwise. An empty list,
     * or one with every switch off, returns 1 without updating any status.
     */
    protected int migrateIntent(List<SearchIndexSwitch> switches, boolean isRebuild) {
        // 1. App intent
        int appParserResult = 0;
        IntentIndexRouter appIrp = new IntentIndexRouter();

        // 2. Contact intent
        int contactParserResult = 0;
        IntentIndexRouterAlt contactIrp = new IntentIndexRouterAlt();

        // 3. Settings intent
        int settingsParserResult = 0;
        SettingsIndexMigrator indexMigrator = new SettingsIndexMigrator();

        // 4. Gallery album intent
        int galleryParserResult = 0;
        IntentIndexRouterThird galleryIrp  = new IntentIndexRouterThird();

        // For each user whose switch is on, the app, settings, gallery album and contact sources
        // run in that order. Only the app router receives isRebuild; the other three always get
        // false as their last argument.
        for (SearchIndexSwitch item : switches) {
            int userId = item.getUserId();
            boolean galleryIntentSwitch = item.getSwitchOn();
            if (galleryIntentSwitch) {
                appParserResult = appIrp.insertIndex(context, null, userId, true, isRebuild);
                DSLog.it("MigrateIndexService", "migrateIntent appParserResult: %s", appParserResult);

                settingsParserResult = indexMigrator.insertIndex(context, null, userId,
                        true, false);
                DSLog.it("MigrateIndexService", "migrateIntent settingsParserResult: %s",
                        settingsParserResult);

                // Gallery album intent
                galleryParserResult = galleryIrp.insertIndex(context, null, userId,
                        true, false);
                DSLog.it("MigrateIndexService", "migrateIntent galleryParserResult: %s",
                        galleryParserResult);

                // Contact intent
                contactParserResult = contactIrp.insertIndex(context, null, userId, true, false);
                DSLog.it("MigrateIndexService", "migrateIntent contactParserResult: %s",
                        contactParserResult);
            } else {
                continue;
            }

            // Update the migrate index status
            int ret = appParserResult * settingsParserResult *
                    galleryParserResult * contactParserResult;
            // Status slot 2 is recorded as true only when all four results are 1; for example,
            // results 1, 1, 2, 1 multiply to 2 and record false.
            IndexUtils.updateMigrateIndexStatus(userId, 2, ret == 1);

            // In rebuild mode only a non-1 app result ends the loop with 0. Failures of the other
            // three sources are recorded in the status, but the next user is still processed.
            if (isRebuild && appParserResult != 1) {
                return 0; // if app intent parser return none-success, return immediately
            } else if (!isRebuild) {
                // Outside rebuild, the product is tested first, so a 0 from any source wins over a
                // 2: results 0 and 2 together return 0. A 2 without any 0 returns 2, and values
                // other than 0 and 2 let the loop go on.
                if (ret == 0) {
                    return 0; // if migrate parser return none-success, return immediately
                }
                if (appParserResult == 2 || settingsParserResult == 2
                        || galleryParserResult == 2 || contactParserResult == 2) {
                    return 2;
                }
            }
        }
        return 1;
    }

    /**
     * Returns 1 without scanning while SearchSwitchManager reports a lock, so a running force
     * merge is not reported as a failure. Otherwise the service is marked busy, and every return
     * after that point clears the busy flag first.
     */
    protected int migrateFile(boolean isRebuild, List<SearchIndexSwitch> switches) {
        if (SearchSwitchManager.getInstance().isLocked()) {
            DSLog.it("MigrateIndexService", "IndexForceMerge is executing, stop migrate file.");
            return 1;
        }

        SearchSwitchManager.getInstance().setServiceBusy(true);

        for (SearchIndexSwitch item : switches) {
            int userId = item.getUserId();
            boolean fileSwitch = item.getSwitchOn();
            if (fileSwitch) {
                DSLog.it("MigrateIndexService", "file migrate for userId: %s", userId);
                final String externalStorage;
                // The per-user root depends on the release property. Below 11, including when the
                // property cannot be read and the default 0 applies, the /data/media path is used;
                // otherwise it is /storage/emulated, so user 10 on release 12 gets
                // /storage/emulated/10.
                if (SystemPropertiesEx.getInt("ro.system.build.version.release", 0) < 11) {
                    externalStorage = "/data/media/" + userId;
                } else {
                    externalStorage = "/storage/emulated/" + userId;
                }

                // Remove the leftover temp file index
                File indexPath = FileUtils3.resolveFile(FileUtils3.getFilesDirPath(0),
                        FileUtils3.getPackageIndexPath("file.temp"));
                // Removes the file.temp index folder under files directory 0 before scanning; the
                // delete is skipped when resolveFile returns null. The same folder is targeted for
                // every user.
                if (indexPath != null) {
                    FileUtils3.deleteDirectory(indexPath);
                }
                // Scan and build file indexes
                int result;
                // A rebuild queries MediaStore and flushes batches of 50 paths. An incremental run
                // walks the directory tree with batches of 10, and there IndexBuildController can
                // stop the walk early.
                if (isRebuild) {
                    result = migrateByContentResolver(externalStorage, 50);
                } else {
                    result = scanAndBuildFileIndexes(isRebuild,
                            externalStorage, 10);
                }
                // A failure or timeout for one user returns at once, which leaves later users,
                // external volumes and the white list unscanned. A result of 1 records status slot
                // 1 as true for that user, and any other value passes on without a status update.
                if (result == 0) {
                    DSLog.et("MigrateIndexService", "Scan and build file indexes failed.");
                    SearchSwitchManager.getInstance().setServiceBusy(false);
                    return 0;
                } else if (result == 1) {
                    DSLog.it("MigrateIndexService", "Scan and build file indexes succeeded.");
                    IndexUtils.updateMigrateIndexStatus(userId, 1, true);
                } else if (result == 2) {
                    DSLog.et("MigrateIndexService", "Scan and build file indexes timeout.");
                    SearchSwitchManager.getInstance().setServiceBusy(false);
                    return 2;
                }
            }
        }

        // After the user loop, each non-emulated volume is walked with batches of 50. These
        // results are ignored, so the method still returns 1 once the white list is done.
        List<String> paths = StorageVolumeUtils.getStorageVolumePaths(
                context, MigrateIndexService::isExternalVolume);
        for (String path : paths) {
            scanAndBuildFileIndexes(isRebuild, path, 50);
        }
        migrateWhiteListFiles();
        SearchSwitchManager.getInstance().setServiceBusy(false);
        return 1;
    }

    /**
     * Volume filter for getStorageVolumePaths that keeps only volumes not reported as emulated,
     * since emulated user storage is covered by the per-user loop.
     */
    private static boolean isExternalVolume(StorageVolume volume) {
        return !volume.isEmulated();
    }

    /**
     * 扫描并构建文件索引
     * @return 正常完成返回 1；异常为 0；超时为 2.
     */
    private int scanAndBuildFileIndexes(boolean isRebuild, String rootPath, int dataPerInsert) {
        // Breadth-first walk in which directories are polled from a FIFO queue and their
        // subdirectories are appended, so shallower levels are handled first. An empty rootPath
        // leaves the queue empty, and the method logs zero counters and returns 1.
        long startTime = System.currentTimeMillis();

        Set<String> fileFormatSet = FileUtils3.getAllowedDocumentFormats(1);
        Set<String> fileOtherFormatSet =
                FileUtils3.getAllowedOtherFormats(1);
        Set<String> forbiddenFormatSet =
                FileUtils3.getForbiddenPaths(1);
        // Scan the directory
        Queue<String> directoryQueue = new LinkedBlockingQueue<>();
        // isPrimary and the depth limit are computed once from rootPath and applied to everything
        // found below it.
        boolean isPrimary = FileUtils3.isPrimaryStorage(rootPath);
        int maxLevel = FileUtils3.getMaxObserveDepth(
                isPrimary, 1);

        int countMaxLevel = 0;
        if (!TextUtils.isEmpty(rootPath)) {
            directoryQueue.add(rootPath);
        }

        FileIndexMigrator indexMigrator = new FileIndexMigrator();
        indexMigrator.setNoNeedIdle(!isRebuild);
        List<String> fileToMigrate = new ArrayList<String>();
        // Clears the file.temp flag so a value left from an earlier run cannot stop this scan; the
        // flag is checked again after each batch.
        FlagStore.setFlag("file.temp", false);
        long validTimeCost = 0;
        long indexTimeCost = 0;

        // Starts at 1. It becomes 0 on a failed batch, 2 when building is refused, and 1 when the
        // switch is off or the flag stops the scan.
        int getResult = 1;
        int filesTotal = 0;
        int countDir = 0;
        int countValid = 0;
        int countHidden = 0;
        int indexCount = 0; // 实际文件索引数量
        scanLoop:
        while (!directoryQueue.isEmpty()) {
            // The global switch is read from ConfigCenter before each directory. Turning it off
            // ends the scan with 1, but the pending batch is still flushed after the loop.
            if (!ConfigCenter.loadConfigs().getBoolean("hisearch.switch.on", true)) {
                DSLog.et("MigrateIndexService", "not allow build index, isCurrentUserSwitch: false.");
                getResult = 1;
                break;
            }
            String currentDir = directoryQueue.poll();
            // Only incremental runs ask IndexBuildController whether building is still allowed. A
            // refusal ends the scan with 2, which migrateFile logs as a timeout; rebuild runs
            // never make this check.
            if (!isRebuild && !IndexBuildController.getInstance(context).isAllowBuildIndex(true)) {
                getResult = 2;
                break;
            }

            // Depth is whatever countPathSeparators returns. A directory at or beyond maxLevel is
            // dropped together with its whole subtree, so with maxLevel 6 a directory that counts
            // 6 is skipped and counted in countMaxLevel.
            if (FileUtils3.countPathSeparators(currentDir, 1) >= maxLevel) {
                countMaxLevel++;
                // Skip directories deeper than the max level
                continue;
            }
            File fileDir = FileUtils3.resolveFile(currentDir);
            if (fileDir != null) {
                // A directory for which isNoNeedWatch returns false is skipped before listing, so
                // none of its children are indexed or queued.
                if (!FileUtils3.isNoNeedWatch(currentDir, 1)) {
                    continue;
                }
                // A non-hidden directory for which isExcludedPath is true is passed to indexFile
                // as a folder entry. A failure there is only logged, and the children are still
                // listed.
                if (!FileUtils3.isHiddenFile(fileDir)
                        && FileUtils3.isExcludedPath(currentDir)) {

                    if (indexMigrator.indexFile(context,
                            FileUtils3.toEmulatedStoragePath(currentDir), isPrimary) == 0) {
                        DSLog.et("MigrateIndexService", "migrate a folder fail, folderPath: %s",
                                DeviceNameUtils.anonymize(currentDir));
                    }
                }
                List<File> files;
                // Files.list reads a single level, and try-with-resources closes the stream. A
                // directory that cannot be listed is logged and skipped instead of failing the
                // scan.
                try (Stream<Path> paths = Files.list(Paths.get(currentDir))) {
                    files = paths.map(Path::toFile).collect(Collectors.toList());
                } catch (Exception e) {
                    DSLog.it("MigrateIndexService", "fileDir listFiles exception:" +
                            DeviceNameUtils.anonymize(e.getMessage()));
                    continue;
                }
                if (CollectionUtils2.isEmpty(files)) {
                    continue;
                }
                filesTotal += files.size();
                for (File file : files) {
                    if (FileUtils3.isHiddenFile(file)) {
                        countHidden++;
                        continue;
                    }
                    // This break leaves only the child loop, so the rest of this directory is
                    // skipped. If building is still refused, the check at the top of the while
                    // loop ends the scan with 2 on its next pass.
                    if (!isRebuild && !IndexBuildController.getInstance(context).isAllowBuildIndex(true)) {
                        getResult = 2;
                        break;
                    }

                    // Process each file or directory
                    String filePath = file.getPath();
                    // Subdirectories are queued rather than descended into and counted in
                    // countDir; every other entry counts toward countValid.
                    if (file.isDirectory() && !TextUtils.isEmpty(filePath)) {
                        countDir++;
                        directoryQueue.add(filePath);
                        continue;
                    }
                    countValid++;

                    // Check allowed
                    long validTimeStart = System.currentTimeMillis();
                    // A file goes on only if isDocumentFormat accepts it against the allowed
                    // document set, the allowed other set and the forbidden set; time spent on
                    // rejected files is added to validTimeCost.
                    if (!FileUtils3.isDocumentFormat(filePath,
                            fileFormatSet, fileOtherFormatSet, forbiddenFormatSet)) {
                        validTimeCost += System.currentTimeMillis() - validTimeStart;
                        continue;
                    }

                    // Process text files
                    if (FileUtils3.isTextFileSearchable(filePath)) {
                        // Files for which isTextFileSearchable returns true are left out of the
                        // batch.
                        continue;
                    } else {
                        validTimeCost += System.currentTimeMillis() - validTimeStart;
                    }

                    // 索引构建，存量同步，仅需要对可搜索的文件构建索引
                    long indexStart = System.currentTimeMillis();
                    indexCount++;
                    // 文件索引迁移批处理
                    String emulatePath = FileUtils3.toEmulatedStoragePath(filePath);
                    fileToMigrate.add(emulatePath);
                    if (fileToMigrate.size() >= dataPerInsert) {
                        int migrateFileCount;
                        // 文件索引数据批量处理
                        migrateFileCount = indexMigrator.migrateFiles(
                                context, fileToMigrate, isPrimary, !isRebuild);
                        // A failed batch sets the result to 0, but the scan carries on with the
                        // following files.
                        if (migrateFileCount == 0) {
                            getResult = 0;
                            DSLog.et("MigrateIndexService", "migrate filePathList fail");
                        }
                        fileToMigrate.clear();
                        // When the migrator has set the file.temp flag, the whole scan stops with
                        // 1. The batch list was cleared just before, so the flush after the loop
                        // has nothing left to send.
                        if (FlagStore.getFlag("file.temp")) {
                            DSLog.et("MigrateIndexService",
                                    "scanAndBuildFileIndexes file index data out of config.");
                            getResult = 1;
                            break scanLoop;
                        }
                    }
                    indexTimeCost += System.currentTimeMillis() - indexStart;
                }
            }
        }
        // Flushes the last partial batch on every exit from the loop, including the switch-off and
        // refused cases.
        if (!fileToMigrate.isEmpty()) {
            int migrateFileCount;
            long indexStart = System.currentTimeMillis();
            migrateFileCount = indexMigrator.migrateFiles(context, fileToMigrate,
                    isPrimary, !isRebuild);
            if (migrateFileCount == 0) {
                getResult = 0;
                DSLog.et("MigrateIndexService", "migrate filePathList fail");
            }
            indexTimeCost += System.currentTimeMillis() - indexStart;
        }
        // Counters and timings are logged once. indexTimeCost covers queuing and batch calls, and
        // validTimeCost covers format checks.
        long totalTimeCost = System.currentTimeMillis() - startTime;
        DSLog.it("MigrateIndexService", "migrate all file:%d, countDir:%d," +
                        "countValid:%d,countMaxLevel:%d,countHidden:%d,validTimeCost:%d," +
                        "indexCount:%d,index time cost:%d, total time cost: %d", filesTotal,
                countDir, countValid, countMaxLevel, countHidden, validTimeCost, indexCount,
                indexTimeCost, totalTimeCost);
        return getResult;
    }


    /**
     * 使用 contentResolver 代替遍历目录树
     */
    private int migrateByContentResolver(String rootPath, int dataPerInsert) {

        // Rebuild path that reads the DATA column of every row in MediaStore's external files
        // table, with no selection, so rootPath only decides isPrimary and maxLevel. A null
        // document format set returns 1 before the try, so nothing is queried or logged.
        Set<String> fileFormatSet = FileUtils3.getAllowedDocumentFormats(1);
        Set<String> fileOtherFormatSet =
                FileUtils3.getAllowedOtherFormats(1);
        Set<String> forbiddenFormatSet =
                FileUtils3.getForbiddenPaths(1);
        ContentResolver contentResolver = context.getContentResolver();
        Cursor contentCursor = null;
        long startTime = System.currentTimeMillis();
        if (fileFormatSet == null) {
            return 1;
        }
        int filesTotal = 0;
        int countDir = 0;
        int countValid = 0;
        int countMaxLevel = 0;
        int countHidden = 0;
        long validTimeCost = 0;
        long indexTimeCost = 0;
        int indexCount = 0; // 实际文件索引数量
        try {
            // A null cursor returns 0; the finally block still logs the zero counters.
            contentCursor = contentResolver.query(MediaStore.Files.getContentUri("external"),
                    new String[] {FileColumns._ID, FileColumns.DATA}, null, null, null);
            if (contentCursor == null) {
                DSLog.et("MigrateIndexService", "contentResolver get contentCursor failed.");
                return 0;
            }
            int columnIndex = contentCursor.getColumnIndex(FileColumns.DATA);

            File file;
            int rc = 1;

            FileIndexMigrator indexMigrator = new FileIndexMigrator();
            boolean isPrimary = FileUtils3.isPrimaryStorage(rootPath);
            int maxLevel = FileUtils3.getMaxObserveDepth(isPrimary, 1);
            List<String> fileToMigrate = new ArrayList<String>();
            // Cap on how many files are queued for indexing, read from ConfigCenter with a default
            // of 100000.
            int maxIndexFileNum = ConfigCenter.loadConfigs()
                    .getInt("max.index.total.file.num", 100000);

            // Rows are visited by position, and each row has its own try. A row that throws, for
            // example a null path making new File fail, is logged and skipped without ending the
            // loop.
            for (int i = 0; i < contentCursor.getCount(); i++) {
                try {
                    // Turning off the global switch stops reading rows with 1, and the pending
                    // batch is still flushed below.
                    if (!ConfigCenter.loadConfigs().getBoolean("hisearch.switch.on", true)) {
                        DSLog.et("MigrateIndexService", "not allow build index, isCurrentUserSwitch: false.");
                        rc = 1;
                        break;
                    }
                    contentCursor.moveToPosition(i);
                    filesTotal++;
                    String path = contentCursor.getString(columnIndex);
                    file = new File(path);
                    // Directories at or beyond maxLevel are counted in countMaxLevel and skipped.
                    // Any path beyond maxLevel is then dropped without counting, so a file exactly
                    // at maxLevel is kept while a directory at that depth is not.
                    if (file.isDirectory()) {
                        // the level can not larger than config value
                        if (FileUtils3.countPathSeparators(path, 1) >= maxLevel) {
                            countMaxLevel++;
                            // Skip directories deeper than the max level
                            continue;
                        }
                    }
                    // the level can not lager than config value
                    if (FileUtils3.countPathSeparators(path, 1) > maxLevel) {
                        continue;
                    }
                    // Skip the hidden files or dictionary
                    if (FileUtils3.isHiddenPath(path)) {
                        countHidden++;
                        continue;
                    }
                    // only recursive directories that allow watching files
                    if (!FileUtils3.isNoNeedWatch(path, 1)) {
                        continue;
                    }
                    // Rows reaching here are not hidden anywhere in their path and passed
                    // isNoNeedWatch. Any such row, directory or file, for which isExcludedPath is
                    // true is sent to indexFile before the directory check.
                    if (FileUtils3.isExcludedPath(path)) {
                        if (indexMigrator.indexFile(
                                this.context,
                                FileUtils3.toEmulatedStoragePath(path), isPrimary) == 0) {
                            DSLog.et("MigrateIndexService", "migrate a folder fail, folderPath: %s",
                                    DeviceNameUtils.anonymize(path));
                        }
                    }

                    // Check if the path is a directory
                    if (file.isDirectory()) {
                        countDir++;
                        continue;
                    }
                    countValid++;

                    // Check allowed
                    long validTimeStart = System.currentTimeMillis();
                    if (!FileUtils3.isDocumentFormat(
                            path,
                            fileFormatSet, fileOtherFormatSet, forbiddenFormatSet)) {
                        validTimeCost += System.currentTimeMillis() - validTimeStart;
                        continue;
                    }

                    // Process text files
                    if (FileUtils3.isTextFileSearchable(path)) {
                        continue;
                    } else {
                        validTimeCost += System.currentTimeMillis() - validTimeStart;
                    }
                    // total file index number statistics, not more than configuration values
                    if (indexCount > maxIndexFileNum) {
                        // Reached once indexCount exceeds the cap. The test runs before the
                        // increment and uses >, so with 100000 the check passes at 100000, the
                        // count reaches 100001, and the next matching file stops the loop with 1.
                        DSLog.et("MigrateIndexService",
                                "not allow build index, index file num:%s out of max config:%s.",
                                indexCount, maxIndexFileNum);
                        rc = 1;
                        break;
                    }
                    // 索引构建，存量同步，仅需要对可搜索的文件构建索引
                    long indexStart = System.currentTimeMillis();
                    indexCount++;
                    // 文件索引迁移批处理
                    fileToMigrate.add(FileUtils3.toEmulatedStoragePath(path));
                    // Batches use false as the last argument, the same value !isRebuild gives,
                    // since this path serves rebuilds. A failed batch sets rc to 0 without
                    // stopping the loop.
                    if (fileToMigrate.size() >= dataPerInsert) {
                        // 文件索引数据批量处理
                        int migrateFileCount = indexMigrator
                                .migrateFiles(this.context, fileToMigrate, isPrimary, false);
                        if (migrateFileCount == 0) {
                            rc = 0;
                            DSLog.et("MigrateIndexService", "migrate filePathList fail");
                        }
                        fileToMigrate.clear();
                    }
                    indexTimeCost += System.currentTimeMillis() - indexStart;
                } catch (Exception e) {
                    DSLog.et("MigrateIndexService", "get file by cursor failed: " + e.getMessage());
                }
            }
            // Flushes the remaining partial batch after the last row or after a break.
            if (!fileToMigrate.isEmpty()) {
                int migrateFileCount;
                long indexStart = System.currentTimeMillis();
                migrateFileCount = indexMigrator.migrateFiles(this.context, fileToMigrate,
                        isPrimary, false);
                if (migrateFileCount == 0) {
                    rc = 0;
                    DSLog.et("MigrateIndexService", "migrate filePathList fail");
                }
                indexTimeCost += System.currentTimeMillis() - indexStart;
            }
            return rc;
        } catch (Exception exception) {
            // An exception outside the per-row try, such as one from the query, returns 0. The
            // finally block closes the cursor and logs the counters on every exit from the try.
            DSLog.et("MigrateIndexService", "contentResolver get file failed:" + exception.getMessage());
            return 0;
        } finally {
            if (contentCursor != null) {
                contentCursor.close();
            }
            long totalTimeCost = System.currentTimeMillis() - startTime;
            DSLog.it("MigrateIndexService", "[CONTENTRESOLVER]migrate all file:%d, countDir:%d," +
                            "countValid:%d,countMaxLevel:%d,countHidden:%d,validTimeCost:%d," +
                            "indexCount:%d,index time cost:%d, total time cost: %d", filesTotal,
                    countDir, countValid, countMaxLevel, countHidden, validTimeCost, indexCount,
                    indexTimeCost, totalTimeCost);
        }
    }

    /**
     * Migrate the file indexes of the file observer white list.
     */
    private void migrateWhiteListFiles() {
        // Reads the string set stored under file in the file_observer_whitelist preferences;
        // MODE_MULTI_PROCESS makes the framework reload values written by another process. Without
        // a set, there is nothing to migrate.
        SharedPreferences sharedPreferences =
                context.getSharedPreferences("file_observer_whitelist",
                        Context.MODE_MULTI_PROCESS);
        Set<String> uriSetSp = sharedPreferences.getStringSet("file", null);
        if (uriSetSp != null) {
            DSLog.it("MigrateIndexService", "migrate white list file indexes");
        } else {
            DSLog.it("MigrateIndexService", "file observer white list shared_prefs is null");
            return;
        }
        FileIndexMigrator indexMigrator = new FileIndexMigrator();

        // Each entry is handled one level deep: first the entry itself, then its direct children,
        // with no recursion and no batching. The switch check before each entry ends the whole
        // method.
        for (String whiteListPath : uriSetSp) {
            if (!ConfigCenter.loadConfigs().getBoolean("hisearch.switch.on", true)) {
                DSLog.et("MigrateIndexService", "not allow build index, isCurrentUserSwitch: false.");
                return;
            }
            File fileDir = FileUtils3.resolveFile(whiteListPath);
            if (fileDir == null) {
                continue;
            }
            String path = fileDir.getPath();
            // Here isPrimary comes from the path prefix instead of isPrimaryStorage: paths under
            // /data/media/ or /storage/emulated/ count as primary.
            boolean isPrimary = path.startsWith("/data/media/") || path.startsWith("/storage/emulated/");
            if (FileUtils3.isExcludedPath(path)) {
                if (indexMigrator.indexFile(
                        this.context,
                        FileUtils3.toEmulatedStoragePath(path), isPrimary) == 0) {
                    DSLog.et("MigrateIndexService", "migrate a folder fail, folderPath: %s",
                            DeviceNameUtils.anonymize(path));
                }
            }
            List<File> files;
            // A path that cannot be listed, including one that names a file rather than a
            // directory, is logged and skipped.
            try (Stream<Path> paths = Files.list(Paths.get(path))) {
                files = paths.map(Path::toFile).collect(Collectors.toList());
            } catch (Exception e) {
                DSLog.it("MigrateIndexService", "fileDir listFiles exception:" +
                        DeviceNameUtils.anonymize(e.getMessage()));
                continue;
            }
            for (File file : files) {
                if (FileUtils3.isHiddenFile(file)) {
                    continue;
                }
                String pathInside = file.getPath();
                if (FileUtils3.isExcludedPath(pathInside)) {
                    if (indexMigrator.indexFile(
                            this.context, FileUtils3.toEmulatedStoragePath(pathInside), isPrimary) == 0) {
                        DSLog.et("MigrateIndexService", "migrate a folder fail, folderPath: %s",
                                DeviceNameUtils.anonymize(pathInside));
                    }
                }
                // A child reaches indexFile only if it is a regular file, isIndexable accepts it
                // and isInAndroidDataWhitelist passes. A true isTextFileSearchable excludes it, as
                // in the scans, and each file is indexed on its own call.
                if (!file.isFile() ||
                        !FileUtils3.isIndexable(pathInside, 1) ||
                        !FileUtils3.isInAndroidDataWhitelist(pathInside, 0)) {
                    continue;
                }
                if (FileUtils3.isTextFileSearchable(pathInside)) {
                    continue;
                }
                // migrate file index
                int migrateFileCount = indexMigrator
                        .indexFile(this.context,
                                FileUtils3.toEmulatedStoragePath(pathInside), isPrimary);
                if (migrateFileCount == 0) {
                    DSLog.et("MigrateIndexService", "migrate a white list file index fail");
                }
            }
        }
    }

    // Query the ids of the mms to rebuild.
    private List<String> getRebuildIdList(MmsSearcher mmsDbWrapper) {
        // Collects the first column of each row from queryCursor(context, null, 2) and skips null
        // values. A null or empty cursor returns null, which the caller passes on as the MMS id
        // list. A RuntimeException while reading returns the ids read so far, and finally closes
        // the cursor on every path.
        List<String> rebuildIdList = new ArrayList<>();
        Cursor dataCursor = null;
        try {
            dataCursor = mmsDbWrapper.queryCursor(context, null, 2);
            if (dataCursor == null || dataCursor.getCount() <= 0) {
                DSLog.et("MigrateIndexService", "getRebuildIdList: cursor is null, return null");
                return null;
            }
            while (dataCursor.moveToNext()) {
                String id = dataCursor.getString(0);
                if (id != null) {
                    rebuildIdList.add(id);
                }
            }
        } catch (RuntimeException e) {
            DSLog.et("MigrateIndexService", "getRebuildIdList has RuntimeException, errMsg: %s", e.getMessage());
        } finally {
            if (dataCursor != null) {
                dataCursor.close();
            }
        }
        return rebuildIdList;
    }

    /**
     * description: update index directory.
     */
    public int updateIndexDirectory(String packageName) {
        // The origin, temp and backup paths are all built under the files directory. The renames
        // act on their parent directories, so each step moves a whole folder rather than the leaf
        // path.
        String filesDirPath = FileUtils3.getFilesDirPath(0);
        File originPath = new File(filesDirPath,
                FileUtils3.getPackageIndexPath(packageName));
        File tempPath = new File(filesDirPath,
                FileUtils3.getPackageIndexPath(packageName + ".temp"));
        File backupPath = new File(filesDirPath,
                FileUtils3.getPackageIndexPath(packageName + ".backup"));
        // If the temp directory cannot be created, the method returns 1 and changes nothing else.
        if (!FileUtils3.createDirectoryIfAbsent(tempPath)) {
            DSLog.wt("MigrateIndexService", "updateIndexDirectory, make temp dir fail");
            return 1;
        }
        // delete the previous backup directory if exist
        deleteIndexPath(backupPath.getParentFile());
        // origin index path exist, backup for exception
        if (originPath.exists()) {
            // rename to backup path
            if (!originPath.getParentFile().renameTo(backupPath.getParentFile())) {
                DSLog.wt("MigrateIndexService", "updateIndexDirectory, backup origin index fail");
            }
            // originPath is deleted after the backup rename whether or not that rename worked, so
            // the old index survives in the backup folder only when the rename succeeded.
            deleteIndexPath(originPath);
        }
        // delete the expire index directory
        deleteIndexPath(new File(filesDirPath, PkgNameUtils.packageToIndexName(packageName)));
        // Index folders named by packageToIndexName and by the bare package name directly under
        // the files directory are removed, so they do not remain beside the new index.
        deleteIndexPath(new File(filesDirPath, packageName));
        // temp path replace origin path
        if (tempPath.getParentFile().renameTo(originPath.getParentFile())) {
            // delete backup directory
            deleteIndexPath(backupPath.getParentFile());
            // The backup is removed only after the temp folder has taken the original's place.
            return 1;
        } else {
            // When the final rename fails, 0 is returned and the backup folder is kept.
            DSLog.et("MigrateIndexService", "updateIndexDirectory, temp path rename to origin path fail");
            return 0;
        }
    }

    /**
     * Deletes through FileUtils3.deleteDirectory and only logs a failure, so the steps in
     * updateIndexDirectory go on either way.
     */
    private void deleteIndexPath(File filePath) {
        if (!FileUtils3.deleteDirectory(filePath)) {
            DSLog.et("MigrateIndexService", "deleteIndexPath fail");
        }
    }
}
