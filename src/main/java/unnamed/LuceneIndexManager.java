/*
 * Keeps one Lucene index open at a time: it turns attribute lists into documents, opens a writer
 * or a bare directory under a per-type folder of the data directory, then adds, updates and
 * deletes documents, counts them and merges segments on demand. The fields indexDir, writerConfig,
 * directory, indexWriter and indexReader are shared by all methods, so calls must follow an order.
 * Either openWriter, or openDirectory followed by deleteWithPrefix, must run before any mutation,
 * and openSearchReader needs a directory already set. commit2 ends a session by committing,
 * closing and clearing the writer and directory. Mutators report failure as false or 0 and never
 * throw IO errors.
 */
package unnamed;

import android.database.Cursor;
import android.text.TextUtils;

import com.huawei.nb.database.DatabaseProxy;
import com.huawei.nb.database.bean.DataBaseObject;
import com.huawei.nb.database.bean.IndexField;
import com.huawei.nb.database.bean.IndexMapping;
import com.huawei.nb.searchmanager.client.Attributes;
import com.huawei.nb.searchmanager.service.ServiceHolder;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.codecs.lucene87.Lucene87Codec;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.document.NumericDocValuesField;
import org.apache.lucene.document.SortedDocValuesField;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.LogByteSizeMergePolicy;
import org.apache.lucene.index.SerialMergeScheduler;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.BytesRef;

public class LuceneIndexManager implements IndexDeleter {
    /**
     * Read once when the class loads, from config key "content.index.length" with a default of
     * 100000; buildDocument truncates "content" values to this length.
     */
    private static final int maxContentLength = ConfigCenter.loadConfigs().getInt("content.index.length", 100000);

    /**
     * Set lazily to the data directory by whichever open method runs first and kept afterwards, so
     * every type's folder sits under the same root.
     */
    private File indexDir = null;

    /**
     * Written only by openDirectory and read only by deleteWithPrefix; openWriter's parameter of
     * the same name shadows this field and leaves it unchanged.
     */
    private IndexWriterConfig writerConfig = null;

    /**
     * Opened by openWriter or openDirectory, used by every reader that is opened, and closed and
     * cleared by commit2.
     */
    private Directory directory = null;

    /**
     * Null whenever no writer is open; each mutator checks it and returns false (forceMerge
     * returns 0) instead of throwing.
     */
    private IndexWriter indexWriter = null;

    /**
     * Set by openSearchReader and closed by closeReader; getDocNum and forceMerge use their own
     * short-lived readers instead.
     */
    private IndexReader indexReader = null;

    public IndexReader getIndexReader() {
        return indexReader;
    }

    protected IndexWriter getIndexWriter() {
        return indexWriter;
    }

    /**
     * Builds an equality query on column type = value against the table named after the class's
     * simple name, and returns the matching rows as instances of bsClass.
     */
    public List queryObjects(Class bsClass, String type, int value) {
        QueryBuilder args = new QueryBuilder(bsClass.getSimpleName());
        args.whereEquals(type, value);
        return DatabaseProxy.getInstance().queryList(args, bsClass);
    }

    /**
     * Each attribute becomes one stored or indexed Field whose name is mapped through
     * mapSuggestColumn; certain column names also get doc values or points so they can be sorted
     * or range-queried.
     */
    public Document buildDocument(List<Attributes> list) {
        Document document = new Document();
        for (Attributes attributes : list) {
            String fN = attributes.getIndexFieldName();
            String value = attributes.getIndexFieldValue();
            String storeFlag = attributes.getStoreStatus();
            String indexFlag = attributes.getIndexStatus();
            String columnName = IndexUtils.mapSuggestColumn(fN);
            // This IndexField exists only to carry the two status flags into createFieldType.
            IndexField fieldInHuman = new IndexField();
            fieldInHuman.setStoreStatus(storeFlag);
            fieldInHuman.setIndexStatus(indexFlag);
            FieldType fieldType = IndexUtils.createFieldType(fieldInHuman);
            // Long content is cut to maxContentLength before indexing, and term vectors are stored
            // only for this field.
            if ("content".equals(columnName)) {
                value = DbUtils.truncateText(value, maxContentLength);
                fieldType.setStoreTermVectors(true);
            }
            Field field = new Field(columnName, value, fieldType);
            document.add(field);
            // SortedDocValuesField allows sorting on these string columns; each of them must
            // appear at most once per document.
            if ("_id".equals(columnName) || "lastModifiedTime".equals(columnName) || "type".equals(columnName)) {
                document.add(new SortedDocValuesField(columnName, new BytesRef(value)));
            }
            if ("size".equals(columnName) || "timestamp".equals(columnName)) {
                // A size or timestamp value that is not a valid long throws NumberFormatException,
                // which leaves buildDocument unhandled.
                long longValue = Long.parseLong(value);
                document.add(new NumericDocValuesField(columnName, longValue));
            }
            // Timestamp is indexed twice: NumericDocValues for sorting and LongPoint for exact and
            // range queries.
            if ("timestamp".equals(columnName)) {
                document.add(new LongPoint(columnName, Long.parseLong(value)));
            }
        }
        return document;
    }

    /**
     * A null analyzer falls back to the primary analyzer, but that analyzer is used only when
     * writerConfig is also null; a supplied config keeps its own analyzer. On success the writer
     * is open on indexDir/type.
     */
    public boolean openWriter(String type, Analyzer analyzer, IndexWriterConfig writerConfig) {
        if (analyzer == null) {
            analyzer = AnalyzerConfig.createPrimaryAnalyzer();
        }
        if (writerConfig == null) {
            writerConfig = new IndexWriterConfig(analyzer);
            // The writer flushes a segment when the 64 MB RAM buffer or 320 buffered documents is
            // reached, whichever comes first.
            writerConfig.setUseCompoundFile(true);
            writerConfig.setRAMBufferSizeMB(64);
            writerConfig.setMaxBufferedDocs(320);
            LogByteSizeMergePolicy mergePolicy = new LogByteSizeMergePolicy();
            mergePolicy.setMergeFactor(10);
            // Segments larger than 45 MB are not chosen for normal merges; merge factor 10 merges
            // about ten segments of similar size at a time.
            mergePolicy.setMaxMergeMB(45.0);
            // The serial scheduler runs merges on the thread that triggers them, so indexing calls
            // can block during a merge.
            SerialMergeScheduler mergeScheduler = new SerialMergeScheduler();
            writerConfig.setMergeScheduler(mergeScheduler);
            writerConfig.setMergePolicy(mergePolicy);
            // BEST_COMPRESSION makes stored fields smaller but slower to read.
            Lucene87Codec codec = new Lucene87Codec(Lucene87Codec.Mode.BEST_COMPRESSION);
            writerConfig.setCodec(codec);
        }
        if (indexDir == null) {
            indexDir = FileUtils3.getDataDir();
        }

        try {
            // A null result from ensureDirectory means the per-type folder could not be created,
            // and the method returns false.
            File file = FileUtils3.ensureDirectory(indexDir.getCanonicalPath(), type);
            if (file == null) {
                return false;
            }
            directory = FSDirectory.open(Paths.get(file.toURI()));
            // Lucene's IndexWriter takes the directory's write lock; if a writer already holds it,
            // the IOException is caught here and the method returns false.
            indexWriter = new IndexWriter(directory, writerConfig);
            return true;
        } catch (RuntimeException | IOException e) {
            DSLog.et("IndexManagerService", "openWriter has error, %s", e.getMessage());
            return false;
        }
    }

    /**
     * Needs directory from a previous open call; any exception, including one from an unset
     * directory, is logged and returns false.
     */
    public boolean openSearchReader() {
        try {
            indexReader = DirectoryReader.open(directory);
            return true;
        } catch (Exception e) {
            DSLog.et("IndexManagerService", "openSearchReader has RuntimeException, errMsg: %s", e.getMessage());
            return false;
        }
    }

    /**
     * Commits pending changes first so that a fresh reader sees them. For "thirdDonationApp" it
     * counts documents whose pkgName term equals pkg; for any other type it counts all live
     * documents. Returns 0 on error.
     */
    public int getDocNum(String type, String pkg) {
        IndexWriter writer = indexWriter;
        if (writer != null) {
            try {
                // A failed commit is only logged, so the count then reflects the last successful
                // commit.
                writer.commit();
            } catch (IOException e) {
                DSLog.et("IndexManagerService", "commit writer has IOException.");
            }
        }
        int numDocs = 0;
        // This local reader hides the field, is never stored, and is always closed in the finally
        // block.
        IndexReader indexReader = null;
        try {
            indexReader = DirectoryReader.open(directory);
            if ("thirdDonationApp".equals(type)) {
                IndexSearcher indexSearcher = new IndexSearcher(indexReader);
                TermQuery termQuery = new TermQuery(new Term("pkgName", pkg));
                numDocs = indexSearcher.count(termQuery);
            } else {
                numDocs = indexReader.numDocs();
            }
        } catch (IOException e) {
            DSLog.et("IndexManagerService", "get docnum for %s has error, %s",
                    type + "_" + pkg, e.getMessage());
        } finally {
            if (indexReader != null) {
                try {
                    indexReader.close();
                } catch (RuntimeException | IOException e) {
                    DSLog.et("IndexManagerService", "reader close for %s error: %s",
                            type + "_" + pkg, e.getMessage());
                }
            }
        }
        return numDocs;
    }

    /**
     * Returns 1 both after a merge and when no merge is needed, and 0 when there is no writer, the
     * folder is empty, space is short, or an IO error occurs. indexDir is non-null here because
     * the writer was opened through a method that sets it.
     */
    public int forceMerge(String type) {
        if (indexWriter == null) {
            DSLog.et("IndexManagerService", "forceMerge mWriter is null");
            return 0;
        }
        try {
            File indexFile = FileUtils3.ensureDirectory(indexDir.getCanonicalPath(), type);
            if (indexFile == null) {
                DSLog.et("IndexManagerService", "file is null.");
                return 0;
            }
            long folderSize = FileUtils3.getFolderSize(indexFile);
            if (folderSize <= 0 || !hasEnoughSpace(folderSize)) {
                DSLog.et("IndexManagerService", "The folder is empty or there's no enough space.");
                return 0;
            }

            int deletesDocs = 0;
            int nDocs = 0;
            int segmentCount = 0;
            // Opening from the writer gives a near-real-time view that includes uncommitted
            // deletes; try-with-resources closes the reader before merging.
            try (DirectoryReader indexReader = DirectoryReader.open(indexWriter)) {
                deletesDocs = indexReader.numDeletedDocs();
                nDocs = indexReader.numDocs();
                segmentCount = indexReader.getIndexCommit().getSegmentCount();
            } catch (IOException e) {
                DSLog.et("IndexManagerService", "getIndexAttributes has error, %s", e.getMessage());
                return 0;
            }
            DSLog.it("IndexManagerService", "deletesDocs " + deletesDocs
                    + " docs " + nDocs + " segmentCount " + segmentCount + " folderSize " + folderSize);
            // 根据文档数与index文件夹大小计算合并后的segment数量
            int maxSegmentNum = getMaxSegmentNum(deletesDocs, nDocs, folderSize);
            // Example: 300 MB folder, 800 live and 200 deleted documents gives a target of 4; with
            // 6 segments the index is merged down to 4.
            if (maxSegmentNum != 0 && needsMerge(deletesDocs, segmentCount, maxSegmentNum)) {
                // 存在已删除文档并且segment数量大于目标segment数量
                long start = System.currentTimeMillis();
                // forceMerge blocks until at most maxSegmentNum segments remain, and with the
                // serial scheduler the work runs on this thread.
                indexWriter.forceMerge(maxSegmentNum);
                DSLog.it("IndexManagerService", "forceMerge cost " + (System.currentTimeMillis() - start));
            } else {
                DSLog.et("IndexManagerService", "don't need to ForceMerge.");
            }
            return 1;
        } catch (CorruptIndexException e) {
            DSLog.et("IndexManagerService", "forceMerge CorruptIndexException, %s", e.getMessage());
            return 0;
        } catch (IOException e) {
            DSLog.et("IndexManagerService", "forceMerge IOException, %s", e.getMessage());
            return 0;
        }

    }

    /**
     * Merging can temporarily need several times the index size, so at least three times the
     * folder size must be free; for example, a 100 MB folder needs 300 MB or more, and equality
     * passes.
     */
    private boolean hasEnoughSpace(long folderSize) {
        long storage = FileUtils3.getAvailableStorage(ServiceHolder.getContext());
        if (storage < 3 * folderSize) {
            return false;
        }
        return true;
    }

    /**
     * Scales the folder size by the live-document fraction, then divides by 50 MB and truncates.
     * For 10 MB, 100 live and 0 deleted documents, 10/50 truncates to 0 and is raised to 1. The
     * result is 0 only when the index holds no documents at all, live or deleted.
     */
    private int getMaxSegmentNum(int deletesDocs, int nDocs, long folderSize) {

        if (deletesDocs + nDocs == 0) {
            // 总数为0，避免除0直接返回
            return 0;
        }

        // 每个segment大小按50M计算
        long eachSegmentSize = 50 * 1024 * 1024;
        // folderSize is a long, so the multiplication and division happen in long arithmetic
        // before the cast back to int.
        int maxSegmentNum = (int) (folderSize * nDocs / ((deletesDocs + nDocs) * eachSegmentSize));
        if (maxSegmentNum == 0) {
            maxSegmentNum = 1;
        }
        DSLog.it("IndexManagerService", "getMaxSegmentNum " + maxSegmentNum);
        return maxSegmentNum;
    }

    /**
     * Example: 5 deletions, 6 segments and a target of 4 returns true; with 0 deletions it returns
     * false whatever the segment count.
     */
    private boolean needsMerge(int deletesDocs, int segmentCount, int maxSegmentNum) {
        // 存在已删除文档且segment个数大于目标segment个数
        if (deletesDocs > 0 && segmentCount > maxSegmentNum) {
            return true;
        }
        return false;
    }

    /**
     * The two telephony provider packages map to the "message" and "message.temp" folders, while
     * the analyzer is still chosen from the original package name. Only the directory and config
     * are prepared here; no writer is created.
     */
    public boolean openWriterForPkg(String pkg) {
        String type = pkg;
        if ("com.android.providers.telephony".equals(type)) {
            type = "message";
        }
        if ("com.android.providers.telephony.temp".equals(type)) {
            type = "message.temp";
        }
        Analyzer analyzer = AnalyzerProvider.createAnalyzerForType(pkg);
        return openDirectory(type, analyzer);
    }

    /**
     * Returns false for an empty type or a null analyzer. Otherwise it fills writerConfig from
     * per-type config keys, opens the package index folder and leaves indexWriter untouched.
     */
    public boolean openDirectory(String type, Analyzer analyzer) {
        if (!TextUtils.isEmpty(type) && (analyzer != null)) {
            try {
                if (indexDir == null) {
                    indexDir = FileUtils3.getDataDir();
                }
                writerConfig = new IndexWriterConfig(analyzer);
                // Every ".temp" is removed so the temporary index reads the same settings as the
                // main one; for example, "message.temp" reads "message.cacheSizeMB".
                String name = type.replace(".temp", "");
                String compoundFileKey = name + ".isUseCompoundIndexFile";
                String cacheSizeKey = name + ".cacheSizeMB";
                String bufferedDocsKey = name + ".maxBufferedDocs";
                writerConfig.setUseCompoundFile(ConfigCenter.loadConfigs().getBoolean(compoundFileKey, true));
                // Defaults are 16 MB of RAM buffer, 320 buffered documents and compound files on,
                // when the keys are missing.
                writerConfig.setRAMBufferSizeMB(ConfigCenter.loadConfigs().getDouble(cacheSizeKey, 16.0));
                writerConfig.setMaxBufferedDocs(ConfigCenter.loadConfigs().getInt(bufferedDocsKey, 320));
                LogByteSizeMergePolicy mergePolicy = new LogByteSizeMergePolicy();
                mergePolicy.setMergeFactor(10);
                mergePolicy.setMaxMergeMB(45.0);
                SerialMergeScheduler mergeScheduler = new SerialMergeScheduler();
                writerConfig.setMergeScheduler(mergeScheduler);
                writerConfig.setMergePolicy(mergePolicy);
                Lucene87Codec codec = new Lucene87Codec(Lucene87Codec.Mode.BEST_COMPRESSION);
                writerConfig.setCodec(codec);
                File file = FileUtils3.ensureDirectory(indexDir.getCanonicalPath(),
                        FileUtils3.getPackageIndexPath(type));
                if (file == null) {
                    return false;
                }
                directory = FSDirectory.open(Paths.get(file.toURI()));
                return true;
            } catch (RuntimeException | IOException e) {
                DSLog.et("IndexManagerService", "openDir has Exception, errMsg: %s", e.getMessage());
                return false;
            }
        }
        return false;
    }

    @Override
    public boolean deleteWithPrefix(String pkg) {
        boolean flag = openWriterForPkg(pkg);
        if (flag) {
            try {
                indexWriter = new IndexWriter(directory, writerConfig);
                return true;
            } catch (RuntimeException | IOException e) {
                DSLog.et("IndexManagerService",
                        "create IndexWriter has error, pkgName: %s, errMsg: %s.", pkg, e.getMessage());
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Close errors are only logged.
     */
    public void closeReader() {
        if (indexReader != null) {
            try {
                indexReader.close();
            } catch (RuntimeException | IOException e) {
                DSLog.et("IndexManagerService", "IndexReader close error, errMsg: " + e.getMessage());
            }
        }
    }

    @Override
    public void commit2() {
        if (indexWriter != null) {
            try {
                indexWriter.commit();
            } catch (IOException e) {
                DSLog.et("IndexManagerService", "commit writer has IOException.");
            }
            try {
                indexWriter.close();
            } catch (IOException e) {
                DSLog.et("IndexManagerService", "close writer has IOException.");
            } catch (RuntimeException e) {
                DSLog.et("IndexManagerService", "close writer has RuntimeException: " + e.getMessage());
            } finally {
                indexWriter = null;
            }
        }
        if (directory != null) {
            try {
                directory.close();
            } catch (IOException e) {
                DSLog.et("IndexManagerService", "closeWriterDirectory has IOException.");
            } finally {
                directory = null;
            }
        }
    }

    /**
     * Returns the mapping of the first IndexMapping whose fieldName equals field, skipping nulls
     * and other types; when none match it returns null. The result is the column-number string
     * when the entry is flagged as numeric, otherwise the column name.
     */
    public String getMappingField(String field, List<? extends DataBaseObject> listCustoms) {
        Iterator<? extends DataBaseObject> iterator = listCustoms.iterator();
        IndexMapping custom;
        do {
            boolean next = iterator.hasNext();
            if (!next) {
                return null;
            }
            DataBaseObject base = iterator.next();
            if (base == null) {
                continue;
            }
            custom = null;
            if (base instanceof IndexMapping) {
                custom = (IndexMapping) base;
            }
            if (custom == null) {
                continue;
            }
            String ld = custom.getFieldName();
            if (ld != null && ld.equals(field)) {
                // Leaving the loop only through this break guarantees that custom is non-null
                // below.
                break;
            }
        } while (true);

        if (custom.getIsColumnNum()) {
            return custom.getColumnNums();
        } else {
            return custom.getColumnName();
        }
    }

    /**
     * A document matches when it matches any one id (and the user, when given); each id is
     * prefixed with "id" to match stored _id values. A null or empty list gives null, which
     * deleteByQuery rejects.
     */
    public Query buildIdQuery(List<String> list, int userId) {
        if (list != null && list.size() != 0) {
            BooleanQuery.Builder builder = new BooleanQuery.Builder();
            Iterator iterator = list.iterator();

            while (iterator.hasNext()) {
                String s = (String) iterator.next();
                String _id = "id" + s;
                Term term = new Term("_id", _id);
                Query query = new TermQuery(term);
                BooleanQuery.Builder idBuilder = new BooleanQuery.Builder();
                idBuilder.add(query, BooleanClause.Occur.MUST);
                // A userId of -1 means no user filter. Example: ids ["5","7"] with a user give
                // (_id:id5 AND userId:tag) OR (_id:id7 AND userId:tag).
                if (userId != -1) {
                    String userTag = UserUtils.getUserTag(userId);
                    Term termUserId = new Term("userId", userTag);
                    Query queryUserId = new TermQuery(termUserId);
                    idBuilder.add(queryUserId, BooleanClause.Occur.MUST);
                }
                builder.add(idBuilder.build(), BooleanClause.Occur.SHOULD);
            }

            return builder.build();
        } else {
            return null;
        }
    }

    /**
     * columnName is a comma-separated list whose first entry must be a numeric cursor column
     * index, e.g. "3,4" reads column 3. A non-numeric entry throws NumberFormatException, and null
     * or empty values become "".
     */
    public String getStringColumn(String columnName, Cursor cursor) {
        if (columnName != null) {
            String[] splitStr = columnName.split(",");
            if (splitStr.length > 0) {
                String value = cursor.getString(Integer.parseInt(splitStr[0]));
                if (TextUtils.isEmpty(value)) {
                    return "";
                }
                return value;
            }
        }
        return "";
    }

    /**
     * Uses the same index format as getStringColumn; a null columnName gives 0.
     */
    public int getIntColumn(String columnName, Cursor cursor) {
        int value = 0;
        if (columnName != null) {
            String[] splitStr = columnName.split(",");
            if (splitStr.length > 0) {
                value = cursor.getInt(Integer.parseInt(splitStr[0]));
                return value;
            }
        }
        return value;
    }

    /**
     * Deletions are buffered in the writer and become visible to new readers only after a commit
     * or a near-real-time open.
     */
    public boolean deleteByQuery(Query query) {
        if (query == null) {
            return false;
        } else {
            if (indexWriter != null) {
                try {
                    indexWriter.deleteDocuments(query);
                    return true;
                } catch (RuntimeException | IOException e) {
                    DSLog.et("IndexManagerService",
                            "deleteDocument query error, errMsg: %s", e.getMessage());
                    return false;
                }
            }
        }
        return false;
    }

    @Override
    public boolean deleteQueries(List<Query> queries) {
        if (indexWriter != null) {
            try {
                DSLog.it("IndexManagerService", "deleteDocuments, queries: %s", queries.size());
                Query[] queryList = new Query[queries.size()];
                indexWriter.deleteDocuments(queries.toArray(queryList));
                return true;
            } catch (RuntimeException | IOException e) {
                DSLog.et("IndexManagerService",
                        "deleteDocuments queries error, errMsg: %s", e.getMessage());
                return false;
            }
        }
        return false;
    }

    /**
     * Delete and add are two separate writer calls, unlike updateDocument, which replaces by a
     * single term in one atomic operation.
     */
    public boolean replaceDocument(Query query, Document doc) {
        if (indexWriter != null) {
            try {
                // 先清空指定索引
                deleteByQuery(query);
                // 然后再添加索引
                addDocument(doc);
                return true;
            } catch (RuntimeException e) {
                DSLog.et("IndexManagerService",
                        "updateDocument RuntimeException, errMsg: %s", e.getMessage());
                return false;
            }
        }
        return false;
    }

    /**
     * Lucene deletes every document containing term and adds doc atomically; if no document
     * matches, this acts as a plain add.
     */
    public boolean updateDocument(Term term, Document doc) {
        if (indexWriter != null) {
            try {
                indexWriter.updateDocument(term, doc);
                return true;
            } catch (IOException | RuntimeException e) {
                DSLog.et("IndexManagerService", "update Document exception: " + e.getMessage());
                return false;
            }
        }
        return false;
    }

    public boolean addDocument(Document doc) {
        if (indexWriter != null) {
            try {
                indexWriter.addDocument(doc);
                return true;
            } catch (RuntimeException | IOException e) {
                DSLog.et("IndexManagerService",
                        "addDocument analyzer Exception, errMsg: %s", e.getMessage());
                return false;
            }
        }
        return false;
    }

    /**
     * Only an index type that resolves to exactly one directory is measured; the byte size is
     * truncated to whole megabytes, so 5.9 MB returns 5.
     */
    public static int getFolderSize(String indexType) {
        List<File> indexDirs = new ArrayList<>();
        PkgNameUtils.addIndexDir(indexDirs, indexType);
        if (indexDirs.size() != 1) {
            return 0;
        }

        long folderSizeBytes = FileUtils3.getFileSize(indexDirs.get(0).getPath());

        long folderSizeM = folderSizeBytes / 1024 / 1024;
        return (int) folderSizeM;
    }
}
