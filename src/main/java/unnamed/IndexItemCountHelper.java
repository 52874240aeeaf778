/*
 * Counts the documents in each package's Lucene indexes for the current user and stores the totals
 * as ParseStatistic rows. countAllIndexItems walks the user directory, then each package
 * directory, then each group directory. It opens each group's index read-only, sums numDocs per
 * package and saves one row per package. For the package named "file" it also counts documents per
 * FileType. Every save follows the same pattern: query rows by docType, insert when none exist,
 * otherwise update through ParseStatistic.withIdFrom. A single instance is shared through
 * getInstance.
 */
package unnamed;

import com.huawei.nb.database.DatabaseProxy;
import com.huawei.nb.database.bean.ParseStatistic;
import com.huawei.nb.searchmanager.service.IndexInfo;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TotalHitCountCollector;
import org.apache.lucene.store.FSDirectory;

public class IndexItemCountHelper {
    /**
     * Guards lazy creation in getInstance, so concurrent first calls still yield one instance.
     */
    private static final Object lock = new Object();
    private static IndexItemCountHelper instance;

    /**
     * Each constant pairs the value matched in the index's "type" field with the docType of the
     * row its count is stored under. For example, WORD counts documents whose type is "word" into
     * the "word_count" row.
     */
    public enum FileType {
        WORD("word", "word_count"),
        EXCEL("excel", "excel_count"),
        PPT("ppt", "ppt_count"),
        PDF("pdf", "pdf_count"),
        TXT("txt", "txt_count"),
        FOLDER("folder", "folder_count");

        private final String name;
        private final String dbDocType;

        FileType(String name, String dbDocType) {
            this.name = name;
            this.dbDocType = dbDocType;
        }

        public String getName() {
            return name;
        }

        public String getDbDocType() {
            return dbDocType;
        }
    }

    public static IndexItemCountHelper getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new IndexItemCountHelper();
            }
            return instance;
        }
    }

    /**
     * Wraps countAllIndexItems so that any Exception it throws, including database errors, is
     * logged rather than propagated. On success it logs the elapsed milliseconds.
     */
    public void calculateAllPkgIndexItemCount() {
        try {
            long startMillis = System.currentTimeMillis();
            countAllIndexItems();
            long costMillis = System.currentTimeMillis() - startMillis;
            DSLog.it("IndexItemCountHelper", "calAllPkgIndexItemCountTask cost:" + costMillis);
        } catch (Exception e) {
            DSLog.et("IndexItemCountHelper", "calAllPkgIndexItemCountTask exception:" + e.getMessage());
        }
    }

    public void countAllIndexItems() {
        int userId = UserUtils.getCurrentUserId();
        String dirPath = FileUtils3.getUserDirPath(userId);
        File userIndexFile = new File(dirPath);

        // A missing path and a plain file both end the whole count, since every package is listed
        // from this directory.
        if (!(userIndexFile.exists() && userIndexFile.isDirectory())) {
            DSLog.et("IndexItemCountHelper", "userIndexFile is invalid.");
            return;
        }

        List<File> pkgFiles = FileUtils3.listDirFiles(dirPath);
        if ((pkgFiles == null) || (pkgFiles.size() == 0)) {
            DSLog.et("IndexItemCountHelper", "pkgFiles is invalid.");
            return;
        }

        for (File pkgFile : pkgFiles) {
            if ((pkgFile == null) || (!pkgFile.isDirectory())) {
                continue;
            }

            String pkgName = pkgFile.getName();
            if (pkgName == null || pkgName.isEmpty() || pkgName.equals("gallery_poisson")) {
                continue;
            }

            // A package whose directory size is 0 gets no row, so any row it already has is left
            // unchanged.
            long pkgSize = FileUtils3.getPackageDirSize(pkgName);
            if (pkgSize == 0) {
                continue;
            }
            List<File> groupFiles = FileUtils3.listDirFiles(pkgFile.getPath());
            if ((groupFiles == null) || (groupFiles.size() == 0)) {
                DSLog.et("IndexItemCountHelper", "groupFiles is invalid.");
                continue;
            }

            // startMillis covers all groups of the package. saveStatistic measures from it, so the
            // stored time includes opening and reading every group's index.
            long startMillis = System.currentTimeMillis();
            int filesNum = 0;
            // Stays false unless at least one group index opened and was read. A package whose
            // groups all fail therefore writes no row instead of a zero count.
            boolean countOk = false;
            for (File groupFile : groupFiles) {
                if ((groupFile == null) || (!groupFile.isDirectory())) {
                    DSLog.et("IndexItemCountHelper", "groupFile is invalid.");
                    continue;
                }
                String groupId = groupFile.getName();

                IndexInfo indexInfo = new IndexInfo(userId, groupId, pkgName);
                FSDirectory fsDir = null;
                DirectoryReader indexReader = null;
                try {
                    // The index path from IndexInfo is resolved under the canonical data
                    // directory. A null result skips this group without touching filesNum.
                    File indexFile = FileUtils3.ensureDirectory(FileUtils3.getDataDir().getCanonicalPath(),
                            indexInfo.getIndexPath());
                    if (indexFile == null) {
                        continue;
                    }
                    fsDir = FSDirectory.open(Paths.get(indexFile.toURI()));
                    indexReader = DirectoryReader.open(fsDir);
                    // numDocs excludes deleted documents, so filesNum is the live document count
                    // summed over groups; groups of 40 and 60 give 100.
                    filesNum += indexReader.numDocs();

                    if (pkgName.equals("file")) {
                        // Runs while the reader is still open; the finally block closes it only
                        // afterwards.
                        countDocumentsByType(indexReader);
                    }
                    countOk = true;
                } catch (Exception e) {
                    DSLog.it("IndexItemCountHelper", "getIndexNumDocsStatistic exception: " + e.getMessage());
                } finally {
                    closeQuietly(fsDir, indexReader);
                }
            }

            if (countOk) {
                saveStatistic(pkgName, (int) pkgSize, filesNum, startMillis);
            }
        }
    }

    /**
     * The reader is closed before the directory it was opened on. Close failures of either caught
     * kind are only logged, so this helper in the finally block does not break the group loop.
     */
    private void closeQuietly(FSDirectory fsDir, DirectoryReader indexReader) {
        if (indexReader != null) {
            try {
                indexReader.close();
            } catch (RuntimeException e) {
                DSLog.et("IndexItemCountHelper", "IndexReader close error, errMsg: %s", e.getMessage());
            } catch (IOException e) {
                DSLog.et("IndexItemCountHelper", "IndexReader close error, errMsg: %s", e.getMessage());
            }
        }
        if (fsDir != null) {
            try {
                fsDir.close();
            } catch (RuntimeException e) {
                DSLog.et("IndexItemCountHelper", "Directory close error, errMsg: %s", e.getMessage());
            } catch (IOException e) {
                DSLog.et("IndexItemCountHelper", "Directory close error, errMsg: %s", e.getMessage());
            }
        }
    }

    /**
     * Builds one row keyed by docType "IDX_" plus the package name, so package "file" maps to
     * "IDX_file". Average, maximum and minimum time all get the same single elapsed value, since
     * each run yields one measurement.
     */
    private void saveStatistic(String pkgName, int pkgSize, int filesNum, long startMillis) {
        DatabaseProxy databaseProxy = DatabaseProxy.getInstance();
        List<ParseStatistic> parseStatistics = new ArrayList<>();
        ParseStatistic parseStatistic = new ParseStatistic();
        parseStatistic.setFileNum(filesNum);

        parseStatistic.setDocType(toDocType(pkgName));
        int costTime = (int) (System.currentTimeMillis() - startMillis);
        parseStatistic.setAvgExecTime(costTime);
        parseStatistic.setMaxExecTime(costTime);
        parseStatistic.setMinExecTime(costTime);
        parseStatistic.setDescription(pkgName);
        parseStatistic.setHasReported(false);
        parseStatistic.setLifeTime(0);
        parseStatistics.add(parseStatistic);

        // Size is stored in KB, so 5,242,880 bytes becomes 5120. The row object is already in
        // parseStatistics, so these setters still reach the insert.
        int sizeKb = pkgSize / 1024;
        parseStatistic.setAvgFileSize(sizeKb);
        parseStatistic.setMaxFileSize(sizeKb);
        QueryBuilder queryBuilder = new QueryBuilder(ParseStatistic.class.getSimpleName());
        queryBuilder.whereEquals("docType", toDocType(pkgName));
        List<ParseStatistic> finalParseStatistic = databaseProxy.queryList(queryBuilder, ParseStatistic.class);
        // If no row with this docType exists yet, the row is inserted. Otherwise the new values
        // pass through withIdFrom together with the found rows and are written by updateAll.
        if (finalParseStatistic.isEmpty()) {
            databaseProxy.insertAll(parseStatistics, ParseStatistic.class);
        } else {
            parseStatistic = ParseStatistic.withIdFrom(finalParseStatistic,
                    parseStatistic);
            databaseProxy.updateAll(Collections.singletonList(parseStatistic),
                    ParseStatistic.class);
        }
    }

    /**
     * Counts hits for each FileType with a TermQuery on the "type" field and a
     * TotalHitCountCollector, which counts matches without collecting documents. Each count is
     * stored under that type's dbDocType row. The caller owns the reader and must keep it open
     * during this call.
     */
    public void countDocumentsByType(IndexReader indexReader) {
        DSLog.it("IndexItemCountHelper", "getFileTypeNumDocsStatistic start");
        ParseStatistic parseStatistic = new ParseStatistic();
        DatabaseProxy databaseProxy = DatabaseProxy.getInstance();
        try {
            long startMillis = System.currentTimeMillis();
            IndexSearcher indexSearcher = new IndexSearcher(indexReader);

            for (FileType fileType : FileType.values()) {
                List<ParseStatistic> parseStatistics = new ArrayList<>();
                Term term = new Term("type", fileType.getName());
                TermQuery termQuery = new TermQuery(term);
                TotalHitCountCollector totalHitCollector = new TotalHitCountCollector();
                indexSearcher.search(termQuery, totalHitCollector);
                int wordFileCount = totalHitCollector.getTotalHits();
                parseStatistic.setFileNum(wordFileCount);
                parseStatistic.setDocType(fileType.getDbDocType());
                // costTime is measured from the single startMillis taken before the loop, so each
                // type's value is cumulative. If the word pass takes 5 ms and the excel pass 3 ms,
                // excel records 8.
                int costTime = (int) (System.currentTimeMillis() - startMillis);
                parseStatistic.setAvgExecTime(costTime);
                parseStatistic.setMaxExecTime(costTime);
                parseStatistic.setMinExecTime(costTime);
                parseStatistic.setHasReported(false);
                parseStatistics.add(parseStatistic);
                QueryBuilder queryBuilder = new QueryBuilder(ParseStatistic.class.getSimpleName());
                queryBuilder.whereEquals("docType", fileType.getDbDocType());
                List<ParseStatistic> finalParseStatistic =
                        databaseProxy.queryList(queryBuilder, ParseStatistic.class);
                if (finalParseStatistic.isEmpty()) {
                    databaseProxy.insertAll(parseStatistics, ParseStatistic.class);
                } else {
                    databaseProxy.updateAll(Collections.singletonList(ParseStatistic.withIdFrom(finalParseStatistic,
                            parseStatistic)), ParseStatistic.class);
                }
            }
        } catch (Exception e) {
            DSLog.et("IndexItemCountHelper", "getFileTypeNumDocsStatistic exception: " + e.getMessage());
        }
    }

    /**
     * Stores a given count and time under the fixed docType "dirPriority_count" with the same
     * insert-or-update pattern. Any exception is logged, never thrown.
     */
    public void countDirectoryPriority(int count, int priorityTime) {
        try {
            DSLog.it("IndexItemCountHelper", "directoryPriorityCount start");
            ParseStatistic parseStatistic = new ParseStatistic();
            DatabaseProxy databaseProxy = DatabaseProxy.getInstance();
            List<ParseStatistic> parseStatistics = new ArrayList<>();
            parseStatistic.setFileNum(count);

            String docType = "dirPriority_count";
            parseStatistic.setDocType(docType);
            parseStatistic.setAvgExecTime(priorityTime);
            parseStatistic.setMaxExecTime(priorityTime);
            parseStatistic.setMinExecTime(priorityTime);
            parseStatistic.setHasReported(false);
            DSLog.it("IndexItemCountHelper", "parseStatistic: " + parseStatistic);
            parseStatistics.add(parseStatistic);
            QueryBuilder queryBuilder = new QueryBuilder(ParseStatistic.class.getSimpleName());
            queryBuilder.whereEquals("docType", docType);
            List<ParseStatistic> dbData = databaseProxy.queryList(queryBuilder, ParseStatistic.class);
            if (dbData.isEmpty()) {
                databaseProxy.insertAll(parseStatistics, ParseStatistic.class);
            } else {
                parseStatistic = ParseStatistic.withIdFrom(dbData, parseStatistic);
                databaseProxy.updateAll(Collections.singletonList(parseStatistic),
                        ParseStatistic.class);
            }
        } catch (Exception e) {
            DSLog.it("IndexItemCountHelper", "directoryPriorityCount exception: " + e.getMessage());
        }
    }

    private String toDocType(String pkgName) {
        return "IDX_" + pkgName;
    }
}
