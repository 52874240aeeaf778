/*
 * Pushes file descriptions from the local Lucene file index to HiAiFileParser during idle time,
 * and prunes index entries whose files no longer exist on disk. execute stores the context, lets
 * isUpdateAllAllowed decide from two config switches and the days since the last full run, then
 * calls updateAllFileIndex. That method opens the index into the directory and reader fields,
 * optionally clears HiAiFileParser entries under a storage prefix when isClearAllAllowed says its
 * interval has passed, then walks every live document, sending FileInfo batches and queuing
 * deletions for missing files. Both fields are released by closeIndexResources on every path, and
 * the run time is stored only when the walk completes without an abort.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.huawei.hiai.pdk.dataservice.standard.fileinfo.entity.FileInfo;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.MultiBits;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Bits;

public class FileIndexUpdateTask {
    /**
     * updateAllFileIndex and isClearAllAllowed read this, so it must be set by execute before
     * updateAllFileIndex runs.
     */
    private Context context;
    /**
     * The reader and directory live only for one updateAllFileIndex call; closeIndexResources
     * closes them and resets each to null once its close succeeds.
     */
    private DirectoryReader reader;
    private FSDirectory directory;

    /**
     * Returns 0 when the run is not due, the index directory cannot be opened or an exception ends
     * the walk, 2 when aborted midway, and 1 when the walk completes.
     */
    public int execute(Context context) {
        this.context = context;

        return isUpdateAllAllowed() ? updateAllFileIndex() : 0;
    }

    /**
     * A full run is due when at least one switch is on and either no previous run time is stored
     * ("-1" is the default sentinel) or the days since it reach the configured interval, 7 by
     * default. Example: a last run 8 days ago gives 8 >= 7, so true; 6 days gives false.
     */
    private boolean isUpdateAllAllowed() {
        DSLog.it("HiAiIDSIdleTaskHandler", "executeIdsUpdateTask start");

        ConfigCenter configs = ConfigCenter.loadConfigs();
        boolean updateIdsSwitch = configs.getBoolean("hiai.ids.update.all.task.switchremote", true);
        boolean unExistsFileClearSwitch = configs.getBoolean("not.exists.file.index.clear.switch", true);

        DSLog.it("HiAiIDSIdleTaskHandler", "HiaiIdsUpdateAllTaskSwitch updateIdsSwitch:%s,unExistsFileClearSwitch:%s",
                updateIdsSwitch, unExistsFileClearSwitch);

        if (!updateIdsSwitch && !unExistsFileClearSwitch) {
            return false;
        } else {
            String lastIdsUpdateAllTaskTime = configs.getString("last.hiai.ids.update.all.task.time", "-1");
            if ("-1".equals(lastIdsUpdateAllTaskTime)) {
                return true;
            } else {
                final String currentDate = TimeUtils.currentTimestamp();

                int interval;

                try {
                    interval = TimeUtils.daysBetween(lastIdsUpdateAllTaskTime, currentDate);
                } catch (ParseException e) {
                    // An unparsable stored time counts as 0 days, so the run is refused unless the
                    // configured interval is 0 or less.
                    interval = 0;

                    DSLog.et("HiAiIDSIdleTaskHandler",
                            "ParseException! lastSyncTime: %s, currentDate: %s, errMsg: %s",
                            lastIdsUpdateAllTaskTime,
                            currentDate,
                            e.getMessage());
                }

                if (interval >= configs.getInt("hiai.ids.update.all.task.interval.day", 7)) {
                    DSLog.it(
                            "HiAiIDSIdleTaskHandler",
                            "executeIdsUpdateTask interval: %s, allow to scan full disk files.",
                            interval);
                    return true;
                } else {
                    DSLog.it(
                            "HiAiIDSIdleTaskHandler",
                            "executeIdsUpdateTask interval: %s, not allow to scan full disk files.",
                            interval);
                    return false;
                }
            }
        }
    }

    /**
     * Same scheme as isUpdateAllAllowed, but gated on HiAiFileParser being enabled instead of on
     * switches, with its own stored time and a 30-day default.
     */
    private boolean isClearAllAllowed() {
        if (!HiAiFileParser.getInstance(context).isIdsEnabled()) {
            DSLog.it("HiAiIDSIdleTaskHandler", "HiAiParserService is no ok");
            return false;
        } else {
            ConfigCenter configs = ConfigCenter.loadConfigs();
            String lastIdsClearAllTaskTime = configs.getString("last.hiai.ids.clear.all.task.time", "-1");
            if ("-1".equals(lastIdsClearAllTaskTime)) {
                return true;
            } else {
                final String currentDate = TimeUtils.currentTimestamp();

                int interval;

                try {
                    interval = TimeUtils.daysBetween(lastIdsClearAllTaskTime, currentDate);
                } catch (ParseException e) {
                    interval = 0;

                    DSLog.et("HiAiIDSIdleTaskHandler",
                            "ParseException! lastSyncTime: %s, currentDate: %s, errMsg: %s",
                            lastIdsClearAllTaskTime,
                            currentDate,
                            e.getMessage());
                }

                if (interval >= configs.getInt("hiai.ids.clear.all.task.interval.day", 30)) {
                    DSLog.it("HiAiIDSIdleTaskHandler",
                            "IdsClearAllTask interval: %s, allow to execute.", interval);
                    return true;
                } else {
                    DSLog.it("HiAiIDSIdleTaskHandler",
                            "IdsClearAllTask interval: %s, not allow to execute.", interval);
                    return false;
                }
            }
        }
    }

    /**
     * Walks document ids 0 to maxDoc-1 in one pass. A live non-folder document with a size and a
     * name of the form prefix.type becomes a FileInfo entry when the file exists, the remote
     * switch is on and HiAiFileParser is enabled. When the file is missing and the clear switch is
     * on, it becomes a delete term on _data instead. Entries go to updateIds in batches of 64;
     * delete terms are flushed once more than 64 have accumulated.
     */
    public int updateAllFileIndex() {
        long start = System.currentTimeMillis();
        int result = 0;
        int updateCount = 0;

        if (openIndexDirectory()) {
            try {
                // The reader is a point-in-time view, so deletions issued through FileIndexManager
                // during the walk do not change maxDoc or the liveDocs read below.
                reader = DirectoryReader.open(directory);

                // The clear time is recorded right after the prefix delete, whether or not the
                // walk that follows succeeds.
                if (isClearAllAllowed()) {
                    HiAiFileParser.getInstance(context).deleteIdsByPrefix("/storage/");

                    ConfigCenter configs = ConfigCenter.loadConfigs();
                    configs.setConfig("last.hiai.ids.clear.all.task.time", TimeUtils.currentTimestamp());
                }

                List<Term> deleteTermList = new ArrayList<>();
                List<FileInfo> fileInfoList = new ArrayList<>();
                int totalDocSize = reader.maxDoc();
                // liveDocs is null when the index holds no deleted documents, which the check
                // below treats as every id being live.
                Bits liveDocs = MultiBits.getLiveDocs(reader);
                int errCount = 0;
                int dirCount = 0;

                for (int i = 0; i < totalDocSize; ++i) {
                    // Checked before every document so the walk stops as soon as indexing is no
                    // longer allowed; result 2 later skips the final flushes and leaves the stored
                    // run time unchanged, so the same interval check allows the next execute
                    // again.
                    if (!IndexBuildController.getInstance(context).isAllowBuildIndex(true)) {
                        DSLog.et("HiAiIDSIdleTaskHandler",
                                "updateAllFileIndexToHiAiIds abort, update count:%s, cost:%s",
                                updateCount,
                                System.currentTimeMillis() - start);
                        result = 2;
                        break;
                    }

                    if (liveDocs == null || liveDocs.get(i)) {
                        Document doc = reader.document(i);
                        try {
                            String size = doc.get("size");

                            // Documents typed folder or lacking a size are counted as folders and
                            // skipped; the continue also bypasses the batch check at the bottom of
                            // the loop.
                            if (!"folder".equals(doc.get("type")) && size != null) {
                                String suggestText1 = doc.get("suggest_text_1");
                                String fullName = suggestText1;
                                Pair<String, String> fileType = splitFileType(fullName);
                                // Names without a usable prefix or extension are counted as
                                // errors: "notes" splits to ("notes", "") and ".profile" to ("",
                                // "profile"), and both are rejected.
                                if (TextUtils.isEmpty(suggestText1) || TextUtils.isEmpty(fileType.first) ||
                                        TextUtils.isEmpty(fileType.second)) {
                                    ++errCount;
                                    continue;
                                }

                                String path = doc.get("_data");
                                // A missing file is never sent to HiAiFileParser; its index entry
                                // is only queued for deletion when the clear switch is on.
                                if (!new File(path).exists()) {
                                    boolean unExistsFileClearSwitch =
                                            ConfigCenter.loadConfigs().getBoolean("not.exists.file.index.clear.switch", true);
                                    if (unExistsFileClearSwitch) {
                                        deleteTermList.add(new Term("_data", path));


                                        // Deletions go out once the queue passes 64, that is at 65
                                        // terms, and the emptied list keeps collecting.
                                        if (deleteTermList.size() > 64) {
                                            long startDeleteTime = System.currentTimeMillis();
                                            new FileIndexManager().deleteFileIndex("file", deleteTermList);
                                            deleteTermList.clear();
                                            DSLog.it(
                                                    "HiAiIDSIdleTaskHandler",
                                                    "updateAllFileIndexToHiAiIds deleteIndex,cost:%s",
                                                    System.currentTimeMillis() - startDeleteTime);
                                        }

                                    }
                                } else {
                                    boolean allowRemote = ConfigCenter.loadConfigs().getBoolean("hiai.ids.update.all.task.switchremote", true);
                                    if (allowRemote && HiAiFileParser.getInstance(context).isIdsEnabled()) {
                                        // Long.parseLong on a non-numeric size throws, which the
                                        // catch below logs, so only that document is skipped and
                                        // the walk goes on.
                                        fileInfoList.add(new FileInfo.Builder().path(path).prefixName(fileType.first).type(fileType.second).fullName(fullName).size(Long.parseLong(size)).lastUpdateTime(doc.get("lastModifiedTime")).build());
                                    }
                                }
                            } else {
                                ++dirCount;
                                continue;
                            }
                        } catch (Exception e) {
                            DSLog.et("HiAiIDSIdleTaskHandler",
                                    "build FileInfo from attributes has exception, errMsg: %s",
                                    e.getMessage());
                        }

                        // send the collected file infos in batches and at the last document
                        if (fileInfoList.size() >= 64 || i == totalDocSize - 1) {
                            // Reached only for live documents that took no continue; when the last
                            // id is skipped or deleted, leftovers stay queued for the flush after
                            // the loop.
                            updateCount += fileInfoList.size();
                            HiAiFileParser.getInstance(context).updateIds(fileInfoList);
                            fileInfoList.clear();
                        }
                    }
                }

                if (result != 2) {
                    // Sends what the in-loop check missed, for instance 10 entries still queued
                    // when the last document was a folder.
                    if (!fileInfoList.isEmpty()) {
                        updateCount += fileInfoList.size();
                        HiAiFileParser.getInstance(context).updateIds(fileInfoList);
                        fileInfoList.clear();
                    }

                    // At most 64 terms can remain here, and they are applied only on a completed
                    // walk; an abort leaves them unapplied.
                    if (!deleteTermList.isEmpty()) {
                        long startDeleteTime = System.currentTimeMillis();
                        new FileIndexManager().deleteFileIndex("file", deleteTermList);
                        DSLog.it("HiAiIDSIdleTaskHandler", "updateAllFileIndexToHiAiIds deleteIndex,deleteTermList size: %s,cost:%s", deleteTermList.size(), System.currentTimeMillis() - startDeleteTime);
                    }

                    // The stored time is written only on this path, so the next isUpdateAllAllowed
                    // counts days from the end of this completed walk.
                    result = 1;
                    DSLog.it(
                            "HiAiIDSIdleTaskHandler",
                            "updateAllFileIndexToHiAiIds succeed,count:%s,totalSize:%s,folderCount:%s,errorCount:%s,cost:%s",
                            updateCount,
                            totalDocSize,
                            dirCount,
                            errCount,
                            System.currentTimeMillis() - start);
                    ConfigCenter configs = ConfigCenter.loadConfigs();
                    configs.setConfig(
                            "last.hiai.ids.update.all.task.time",
                            TimeUtils.currentTimestamp());
                }
            } catch (Exception e) {
                // Any exception outside the per-document try, such as from reader.document or
                // updateIds, ends the whole walk; queued entries and delete terms are not sent and
                // the stored time is not updated.
                DSLog.et("HiAiIDSIdleTaskHandler",
                        "updateAllFileIndexToHiAiIds has RuntimeException, exception: %s, count:%s, cost:%s",
                        e.getMessage(),
                        updateCount,
                        System.currentTimeMillis() - start);
            } finally {
                // Runs on every path once the directory was opened, including abort and failure.
                closeIndexResources();
            }
        }

        return result;
    }

    /**
     * Opens the file index directory under the app data dir. Returns true only when the directory
     * resolves, exists and reports a non-zero length, and otherwise returns false with nothing
     * opened. An IOException from resolving the canonical path and any runtime failure both yield
     * false.
     */
    private boolean openIndexDirectory() {
        boolean openResult = false;
        try {
            File dir = FileUtils3.ensureDirectory(FileUtils3.getDataDir().getCanonicalPath(),
                    FileUtils3.getPackageIndexPath("file"));
            if (null != dir && dir.exists() && dir.length() != 0) {
                directory = FSDirectory.open(Paths.get(dir.toURI()));
                openResult = true;
            }
            return openResult;
        } catch (RuntimeException e) {
            DSLog.et("HiAiIDSIdleTaskHandler",
                    "openDir has RuntimeException, packageName: %s",
                    "file");
            return false;
        } catch (IOException e) {
            DSLog.et("HiAiIDSIdleTaskHandler",
                    "openDir has IOException, packageName: %s",
                    "file");
            return false;
        }
    }

    /**
     * Closes the reader before the directory it reads from; a failed close is logged and leaves
     * that field set.
     */
    private void closeIndexResources() {
        if (reader != null) {
            try {
                reader.close();
                reader = null;
            } catch (RuntimeException | IOException e) {
                DSLog.et("HiAiIDSIdleTaskHandler",
                        "IndexReader close error, errMsg: %s",
                        e.getMessage());

            }
        }

        if (directory != null) {
            try {
                directory.close();
                directory = null;
            } catch (RuntimeException | IOException e) {
                DSLog.et("HiAiIDSIdleTaskHandler",
                        "Directory close error, errMsg: %s",
                        e.getMessage());
            }
        }
    }

    /**
     * Splits at the last dot: "report.final.pdf" gives ("report.final", "pdf"), a name with no dot
     * gives (name, ""), and an empty name gives ("", "").
     */
    private Pair<String, String> splitFileType(String fullName) {
        if (TextUtils.isEmpty(fullName)) {
            return new Pair<>("", "");
        }

        int index = fullName.lastIndexOf(".");
        if (index == -1) {
            return new Pair<>(fullName, "");
        }

        try {
            // A trailing dot, as in "a.", yields an empty type, which updateAllFileIndex counts as
            // an error.
            String prefixName = fullName.substring(0, index);
            String type = fullName.substring(index + 1);
            return new Pair<>(prefixName, type);
        } catch (Exception e) {
            DSLog.et("HiAiIDSIdleTaskHandler", "extractSuffix has exception, errMsg: %s", e.getMessage());
            return new Pair<>(fullName, "");
        }
    }
}
