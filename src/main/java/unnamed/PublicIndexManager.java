/*
 * Writes, merges and removes documents in local Lucene search indexes, and mirrors inserts,
 * updates and deletes into a Poisson index when PoissonSearchEngine's conditions hold. Most write
 * methods follow one order: find the primary-key field in the forms, open the shared
 * SearchDocumentBuilder on the index path, add, replace or delete documents by primary-key terms,
 * then call commit2 in a finally block. insertIndex and updateIndex run the Poisson work on a
 * single-thread executor beside the Lucene loop and merge both failure lists. thirdDonationApp
 * indexes get keys suffixed with a package name and pkgName-narrowed deletes. Results come back
 * either as the failed inputs or as 1/0 codes.
 */
package unnamed;

import android.content.Context;

import com.huawei.nb.database.DatabaseProxy;
import com.huawei.nb.database.bean.IndexField;
import com.huawei.nb.database.bean.PoissonIndexRecord;
import com.huawei.nb.searchmanager.client.Attributes;
import com.huawei.nb.searchmanager.client.SearchIndexData;
import com.huawei.nb.searchmanager.client.exception.SearchResult;
import com.huawei.nb.searchmanager.client.model.IndexData;
import com.huawei.nb.searchmanager.client.model.IndexForm;
import com.huawei.nb.searchmanager.service.IndexInfo;
import com.huawei.nb.searchmanager.service.PoissonSearchEngine;
import com.huawei.nb.searchmanager.utils.DeviceNameUtils;
import com.huawei.nb.searchmanager.utils.IndexProgressFlag;
import com.huawei.nb.searchmanager.utils.TextUtils;
import com.huawei.nb.searchmanager.utils.logger.DSLog;
import com.huawei.poisson.entity.DocumentLite;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

public class PublicIndexManager
{
    private static final String TAG = "PublicIndexManager";

    /**
     * Lucene document builder and writer shared by every write method here. Each method opens it
     * on an index path before use and calls commit2 in a finally block, which also runs on the
     * early returns after a failed open.
     */
    private SearchDocumentBuilder luceneWriter = new SearchDocumentBuilder();

    /**
     * Poisson index writer. insertIndex and updateIndex reach it from the executor thread through
     * updateOrInsertDocuments, while deleteIndexData and clearPoissonIndex drive it on the calling
     * thread.
     */
    private PoissonIndexManagerService poissonIndexer = new PoissonIndexManagerService();

    /**
     * 插入索引
     */
    public List<IndexData> insertIndex(IndexInfo iIndexInfo, List<IndexData> indexDataList, List<IndexForm> indexForms, boolean poisson_copy_index, boolean need_copy_index_forms) {
        // Holds the inputs that could not be indexed. The caller gets the whole input when the
        // forms have no key, when the writer fails to open or when a RuntimeException is thrown,
        // and an empty list when no item failed on either side.
        List<IndexData> failedList = new ArrayList<>();

        // Type 1 indexes skip plain adding and go through updateIndexWithMode with mode 1, so each
        // document is written with replaceDocument keyed by its primary key rather than with
        // addDocument.
        if (iIndexInfo.getType() == 1) {
            failedList = updateIndexWithMode(iIndexInfo, indexDataList, indexForms, 1, need_copy_index_forms);
            return failedList;
        }

        // 获取主键名称
        String primaryKeyName = IndexFormManager.getPrimaryKeyName(indexForms);

        // searchMode is handed to createIndexDocument. It becomes 2 for packages that
        // GallerySearchCommon accepts for Poisson and stays 0 otherwise.
        int searchMode = 0;
        if (GallerySearchCommon.checkPoissonCondition(iIndexInfo.getPkgName())) {
            searchMode = 2;
        }

        // Without a primary-key field no document can be addressed, so the unchanged input list is
        // returned as failed before any writer or thread is created.
        if (TextUtils.isEmpty(primaryKeyName)) {
            DSLog.et(TAG, "indexForms has no primary key, cannot insert");
            return indexDataList;
        }

        // One worker thread per call runs the Poisson insert. It is shut down in finally, and
        // shutdown still lets an already submitted task finish.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<List> future = null;
        failedList = new ArrayList<>();
        // A copy run writes to a sibling index: for an index path ending in /idx, the writer opens
        // /idx.migrate instead and leaves the live path alone in this call.
        String path = poisson_copy_index ? iIndexInfo.getIndexPath() + ".migrate" : iIndexInfo.getIndexPath();
        try {
            // The analyzer is derived from the forms. If the open fails, all inputs are returned
            // as failed, and finally still runs commit2 and shuts the executor down.
            boolean openSuccess = luceneWriter.openWriter(path, AnalyzerProvider.buildPerFieldAnalyzer(indexForms), null);
            if (!openSuccess) {
                return indexDataList;
            }

            // 如果涉及写入Poisson索引，则另起线程执行插入操作
            if (PoissonSearchEngine.checkPoissonCondition(iIndexInfo)) {
                // Submitted only after the writer opened, so the Poisson insert runs concurrently
                // with the Lucene loop below. Both read the same indexDataList, which this method
                // does not modify.
                future = executor.submit(() -> insertPoissonRecords(indexDataList, primaryKeyName));
            }

            // An exact, case-sensitive match on the package name. Only "gallery" makes
            // createIndexDocument receive true.
            boolean isGalleryIndex = iIndexInfo.getPkgName().equals("gallery");
            for (IndexData iData : indexDataList) {
                if (iData == null) {
                    continue;
                }

                // 传入的IndexData没有主键则无法插入索引
                String primaryKeyValue = iData.getAsString(primaryKeyName);
                // Items with a missing or empty key value are recorded as failures. Null elements
                // are skipped without being reported at all.
                if (TextUtils.isEmpty(primaryKeyValue)) {
                    DSLog.it(TAG, "IndexData has no primary key value, cannot insert.");
                    failedList.add(iData);
                    continue;
                }

                // 插入索引
                Document document = luceneWriter.createIndexDocument(iData, indexForms, isGalleryIndex, searchMode, "");
                // A false result from addDocument marks only this item as failed, and the loop
                // goes on with the rest.
                if (!luceneWriter.addDocument(document)) {
                    failedList.add(iData);
                 }
            }
            DSLog.it(TAG, "insert " + indexDataList.size() + " index in " + DeviceNameUtils.maskPath(path) + ", failed " + failedList.size());

            // future is null when the Poisson condition was false, so the Lucene result alone is
            // returned.
            if (future != null) {
                try {
                    // Blocks until the Poisson thread finishes, before finally commits the Lucene
                    // writer. If the Poisson task throws, the ExecutionException is logged and
                    // none of its items are added to the failures.
                    List failedPoissonRecords = future.get();
                    DSLog.it(TAG, "insert poisson index records done.");
                    // 将两个集合取并集
                    if (failedPoissonRecords != null && !failedPoissonRecords.isEmpty()) {
                        // Union of both failure lists: Lucene failures {A} and Poisson failures
                        // {A, B} give {A, B}. Duplicates are judged by IndexData's equals and
                        // hashCode, and the original order is lost.
                        Set<IndexData> failedSet = new HashSet<>(failedList);
                        failedSet.addAll(failedPoissonRecords);
                        failedList = new ArrayList<>(failedSet);
                    }
                } catch (InterruptedException | ExecutionException e) {
                    DSLog.et(TAG, "insert poisson index records exception: " + e.getMessage());
                }
            }
        } catch (RuntimeException e) {
            // A RuntimeException anywhere in opening, building or writing makes the whole input
            // count as failed, discarding the per-item results gathered so far.
            DSLog.et(TAG, "insertIndex RuntimeException: " + e.getMessage());
            // 出现异常视为全部新增失败
            failedList = indexDataList;
        } finally {
            // 最终完成后关闭文档写对象
            luceneWriter.commit2();
            // Runs on every path after the executor was created, including the early return when
            // the writer failed to open.
            executor.shutdown();
        }
        return failedList;
    }

    /**
     * 获取Poisson记录插入结果
     */
    private List insertPoissonRecords(List<IndexData> indexDataList, String primaryKeyName) throws Exception
    {
        // Runs on the executor thread. It receives the same list and key name as the Lucene loop,
        // and the list it returns is merged into the failures.
        return poissonIndexer.updateOrInsertDocuments(indexDataList, primaryKeyName);
    }

    /**
     * A positive result is the number of documents over the limit. With getDocNum giving 120 and
     * maxDocNumFor giving 100, the excess is 20; zero or a negative value means the index is
     * within the limit.
     */
    private int getExcessDocCount(IndexInfo iIndexInfo)
    {
        int indexSize = luceneWriter.getDocNum(iIndexInfo.getPkgName(), iIndexInfo.getGroupId());
        return indexSize - PublicSearchEngine.maxDocNumFor(iIndexInfo.getGroupId(), 1);
    }

    /**
     * 索引合并
     */
    public int forceMerge(IndexInfo iIndexInfo)
    {
        // While the service is busy, 1 is returned without opening the writer or merging anything.
        if (SearchSwitchManager.getInstance().isServiceBusy()) {
            DSLog.it(TAG, "index migrate is executing, stop force merge.");
            return 1;
        }
        DSLog.it(TAG, "index forceMerge start for:%s", iIndexInfo.getPkgName());
        int mmSize = 0;
        // The lock is taken before the try, so the finally block releases it on success, on a
        // failed open and on an exception alike.
        SearchSwitchManager.getInstance().setLocked(true);
        String indexPath = iIndexInfo.getIndexPath();
        String packageName = iIndexInfo.getPkgName();

        try {
            // The merge does not use the forms, so the analyzer is built from the package name
            // alone.
            Analyzer analyzer = AnalyzerProvider.createAnalyzer(packageName, null);
            boolean openSuccess = luceneWriter.openWriter(indexPath, analyzer, null);
            if (!openSuccess) {
                DSLog.et(TAG, "openWriter failed.");
                return 0;
            }
            // mmSize is whatever forceMerge reports for the path. A failed open or an exception
            // returns 0 instead.
            mmSize = luceneWriter.forceMerge(indexPath);
            DSLog.it(TAG, "index forceMerge end for:%s", iIndexInfo.getPkgName());
        } catch (RuntimeException e) {
            DSLog.et(TAG, "forceMerge RuntimeException: " + e.getMessage());
            return 0;
        } finally {
            luceneWriter.commit2();
            SearchSwitchManager.getInstance().setLocked(false);
        }

        return mmSize;
    }

    /**
     * 更新索引
     */
    public  List<IndexData> updateIndex(IndexInfo iIndexInfo,List<IndexData> indexDataList, List<IndexForm> indexForms, boolean need_copy_index)
    {
        // Same flow as insertIndex, but each document replaces the one matching its key term. The
        // returned list holds the failed inputs.
        List<IndexData> failedList = new ArrayList<>();
        // As in insertIndex, type 1 indexes are handled entirely by updateIndexWithMode with mode
        // 1.
        if (iIndexInfo.getType() == 1) {
            failedList = updateIndexWithMode(iIndexInfo, indexDataList, indexForms, 1, need_copy_index);
            return failedList;
        }
        long start = System.currentTimeMillis();
        int searchMode = 0;
        if (GallerySearchCommon.checkPoissonCondition(iIndexInfo.getPkgName())) {
            searchMode = 2;
        }

        ExecutorService executor = Executors.newSingleThreadExecutor();
        // 获取主键名称
        String primaryKeyName = IndexFormManager.getPrimaryKeyName(indexForms);
        if (TextUtils.isEmpty(primaryKeyName)) {
            DSLog.et(TAG, "indexForms has no primary key, cannot update");
            return indexDataList;
        }

        failedList = new ArrayList<>();
        String indexPath = iIndexInfo.getIndexPath();

        Future<List> future = null;
        long openWriterCost = 0;
        long insertCost = 0;
        long closeCostCost = 0;

        try {
            boolean openSuccess = luceneWriter.openWriter(indexPath, AnalyzerProvider.buildPerFieldAnalyzer(indexForms), null);
            if (!openSuccess) {
                return indexDataList;
            }
            // The timing values feed only the log line after finally. Each stays 0 when the step
            // it measures did not run.
            openWriterCost = System.currentTimeMillis() - start;
            // 如果需要写入Poisson索引，则另起线程执行插入操作
            if (PoissonSearchEngine.checkPoissonCondition(iIndexInfo)) {
                // The Poisson update runs beside the Lucene replacement loop. Its result is read
                // only after the writer was committed and the executor shut down.
                future = executor.submit(() -> updatePoissonRecords(indexDataList, primaryKeyName));
            }

            boolean isGalleryIndex = iIndexInfo.getPkgName().equals("gallery");

            long insertStart = System.currentTimeMillis();

            for (IndexData iData : indexDataList) {
                if (iData == null) {
                    continue;
                }

                // 传进来的IndexData没有主键值，无法更新，跳过
                String primaryKeyValue = iData.getAsString(primaryKeyName);
                if (TextUtils.isEmpty(primaryKeyValue)) {
                    DSLog.et(TAG, "IndexData has no primary key value, cannot update");
                    failedList.add(iData);
                    continue;
                }
                DSLog.it(TAG, "update index, primary key value: " + primaryKeyValue);
                // A term on the primary-key field with the raw key value. It selects the document
                // that replaceDocument will replace.
                Term newTerm = new Term(primaryKeyName, primaryKeyValue);

                // Poisson模式下主键值需要转换后再作为Term
                if (searchMode == 2) {
                    // In Poisson mode the lookup term uses the key after stripSuffixSegments, so
                    // the replacement targets documents matching the stripped key rather than the
                    // raw value.
                    String newPrimaryKeyValue = GallerySearchCommon.stripSuffixSegments(primaryKeyValue);
                    newTerm = new Term(primaryKeyName, newPrimaryKeyValue);
                }

                // 更新索引
                Term oldTerm = newTerm;
                Document document = luceneWriter.createIndexDocument(iData, indexForms, isGalleryIndex,
                                                                     searchMode, "");
                // A false result marks only this item as failed; the other items are still
                // replaced.
                boolean stat = luceneWriter.replaceDocument(new TermQuery(oldTerm), document);
                if (!stat) {
                    DSLog.et(TAG, "update index failed, primary key value: " + primaryKeyValue);
                    failedList.add(iData);
                }
            }
            long insertEnd = System.currentTimeMillis();
            insertCost = insertEnd -insertStart;
        } catch (RuntimeException e) {
            DSLog.et(TAG, "update index RuntimeException: " + e.getMessage());
            // A RuntimeException makes the whole input count as failed. The Poisson future is
            // still awaited below.
            failedList = indexDataList;
        } finally {
            // 最终完成后关闭文档写对象
            long closeStart = System.currentTimeMillis();
            // The commit is timed on its own, so the log shows how much of the total cost commit2
            // takes.
            luceneWriter.commit2();
            long closeEnd = System.currentTimeMillis();
            closeCostCost = closeEnd - closeStart;
            // shutdown does not cancel the submitted Poisson task, so future.get below still
            // returns its result.
            executor.shutdown();
        }

        DSLog.it(TAG,
            "[update lucene index time] success size:%d,failed size:%d,openWriter:%d,insertAll:%d,closeWriter:%d,totalCost:%d",
                           indexDataList.size(), failedList.size(), openWriterCost, insertCost, closeCostCost,
                           System.currentTimeMillis() - start);

        if (future != null) {
            try {
                // Waits for the Poisson update after the Lucene side has already been committed.
                // The Lucene work is finished whether the Poisson side succeeds, fails or is
                // interrupted.
                List failedPoissonRecords = future.get();
                if (failedPoissonRecords != null && !failedPoissonRecords.isEmpty()) {
                    // 两个集合取并集
                    Set<IndexData> failedSet = new HashSet<>(failedList);
                    failedSet.addAll(failedPoissonRecords);
                    failedList = new ArrayList<>(failedSet);
                }
            } catch (InterruptedException | ExecutionException e) {
                DSLog.et(TAG, "update poisson index records exception: " + e.getMessage());
            }
        }
        DSLog.it(TAG, "[update all index time] index path:%s, size:%d, failed size:%d, cost:%d",
                           DeviceNameUtils.maskPath(indexPath), indexDataList.size(), failedList.size(),
                           System.currentTimeMillis() - start);
        return failedList;
    }

    /**
     * 获取Poisson记录更新结果
     */
    private List updatePoissonRecords(List<IndexData> indexDataList, String primaryKeyName) throws Exception
    {
        // Same call as insertPoissonRecords, so the Poisson side gets no separate insert or update
        // path from this class.
        return poissonIndexer.updateOrInsertDocuments(indexDataList, primaryKeyName);
    }

    /**
     * 根据传入的模式插入和更新索引数据
     *
     * @param mode 0: 直接插入文档，1: 按照主键更新文档
     */
    private List<IndexData> updateIndexWithMode(IndexInfo iIndexInfo, List<IndexData> indexDataList, List<IndexForm> indexForms,int mode, boolean need_copy_index)
    {
        // Handles type 1 indexes for both insertIndex and updateIndex, which pass mode 1. Mode 0
        // adds each document and mode 1 replaces the one matching its key term. It also fills
        // missing expiration timestamps, adds analyzed fields for donation data, and trims
        // documents beyond the size limit before the commit.
        long start = System.currentTimeMillis();
        String primaryKeyName = IndexFormManager.getPrimaryKeyName(indexForms);
        if (TextUtils.isEmpty(primaryKeyName)) {
            DSLog.et(TAG, "indexForms has no primary key, cannot update");
            return indexDataList;
        }

        List<IndexData> failedList = new ArrayList<>();
        String indexPath = iIndexInfo.getIndexPath();

        long openWriterCost = 0;
        long insertCost = 0;
        long closeCostCost = 0;
        int deleteSucceedSize = 0;
        long deleteDataExceedThreshold = 0;

        try {
            boolean openSuccess = luceneWriter.openWriter(indexPath, AnalyzerProvider.buildPerFieldAnalyzer(indexForms), null);
            if (!openSuccess) {
                return indexDataList;
            }
            openWriterCost = System.currentTimeMillis() - start;

            // Flags for the two donation package names, compared exactly against the package name
            // of the IndexInfo.
            boolean isThirdAppTemp = "thirdDonationApp.temp".equals(
                    iIndexInfo.getPkgName());
            boolean isThirdApp = "thirdDonationApp".equals(iIndexInfo.getPkgName());
            boolean needSetAserList
                    = isThirdApp || isThirdAppTemp;
            // The operation index is recognised by the group id, independent of the two package
            // flags above.
            boolean isOperationIndex = "thirdDonationApp".equals(
                    iIndexInfo.getGroupId());
            // For package thirdDonationApp, analyzed fields are added only when the caller asks
            // for a copy.
            boolean needCopyAllPkgName = isThirdApp && need_copy_index;
            boolean needCopyTempPkgName
                    = isThirdAppTemp && !isOperationIndex;
            // Trace for package thirdDonationApp in group thirdDonationApp: isThirdApp and
            // isOperationIndex are true, so documentMode is 1, groupPkgName is taken from each
            // item's pkgName, and keys are not suffixed. For packages outside the two donation
            // names, documentMode is 0 and groupPkgName stays the group id.
            int documentMode = isThirdApp || needCopyTempPkgName ? 1 : 0;
            String groupPkgName = iIndexInfo.getGroupId();

            long deleteStart = System.currentTimeMillis();
            Analyzer secondaryAnalyzer = null;
            MultiFieldQueryBuilder tokenizer = null;
            // Built once per call and only for the two donation packages. These are also the only
            // cases in which addAnalyzedFields is called below.
            if (needSetAserList) {
                secondaryAnalyzer = AnalyzerConfig.createSecondaryAnalyzer();
                tokenizer = new MultiFieldQueryBuilder(
                        DonationUtils.getDonationSearchFields(), secondaryAnalyzer, null);
            }
            for (IndexData iData : indexDataList) {
                if (iData == null) {
                    continue;
                }
                // 如果分组是三方应用，则使用数据自身的pkgName
                if (isOperationIndex) {
                    // groupPkgName is reassigned for each item here and is then used to build that
                    // item's document.
                    groupPkgName = iData.getAsString("pkgName");
                }

                // replace all indexData pkgName string
                boolean needReplaceAll = FileUtils3.isDonationMigrateV2Enabled(0) && needSetAserList;
                if (needReplaceAll) {
                    iData.put("pkgName", groupPkgName);
                }

                // Items that already carry expirationDateTimeStamp are left as they are. Items
                // with no expirationDate get the current time plus 2592000000 ms, which is thirty
                // days; otherwise expirationDate is parsed.
                if (!iData.getValues().containsKey("expirationDateTimeStamp")) {
                    final long MONTH_OF_MILLISECOND = 2592000000L;
                    long timeValue = System.currentTimeMillis() + MONTH_OF_MILLISECOND;
                    if (!iData.getValues().containsKey("expirationDate")) {
                        iData.put("expirationDateTimeStamp", timeValue);
                    } else {
                        String expirationDateStr = iData.getAsString("expirationDate");
                        try {
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                                    "yyyy.MM.dd");
                            // Parsed as year.month.day with dots, in the default time zone, giving
                            // midnight of that day in milliseconds. A string that does not parse
                            // is logged, and the item keeps no timestamp rather than getting the
                            // thirty-day default.
                            timeValue = simpleDateFormat.parse(expirationDateStr).getTime();
                            iData.put("expirationDateTimeStamp", timeValue);
                        } catch (ParseException e) {
                            DSLog.et(TAG, "expirationDate parse ParseException: " + e.getMessage());
                        }
                    }
                }
                // 获取需要更新的primaryKey值
                String primaryKeyValue = iData.getAsString(primaryKeyName);

                // 传入的IndexData没有主键则无法更新索引
                if (TextUtils.isEmpty(primaryKeyValue)) {
                    DSLog.et(TAG, "IndexData has no primary key value, cannot update");
                    failedList.add(iData);
                    continue;
                }

                // 更新索引
                boolean stat = true;
                // Documents built here always get false for the gallery flag. The group package
                // name is handed to createIndexDocument; in the operation index this is the item's
                // own package.
                Document document = luceneWriter.createIndexDocument(iData, indexForms, false,
                                                                     documentMode,
                                                                     groupPkgName);
                // Extra tokenized fields are added for thirdDonationApp only when copying, and for
                // thirdDonationApp.temp every time.
                if (needCopyAllPkgName || isThirdAppTemp) {
                    addAnalyzedFields(iData, document, tokenizer, secondaryAnalyzer);
                }

                if (mode == 0) {
                    stat = luceneWriter.addDocument(document);
                }

                if (mode == 1) {
                    Term newTerm; // Lucene中主键字段的名称
                    // Outside the operation index, donation keys are matched with the package name
                    // appended: key k1 in group g becomes the term k1g. The operation index and
                    // other packages use the raw key.
                    if (needSetAserList && !isOperationIndex) {
                        // 三方应用索引需要拼接pkgName
                        newTerm = new Term(primaryKeyName, primaryKeyValue + groupPkgName);
                    } else {
                        newTerm = new Term(primaryKeyName, primaryKeyValue);
                    }
                    stat = luceneWriter.replaceDocument(new TermQuery(newTerm), document);
                }

                if (!stat) {
                    DSLog.et(TAG, "update index failed, primary key value: " + primaryKeyValue);
                    failedList.add(iData);
                }
            }

            // The temporary donation index skips the size trim. Every other index removes
            // documents over its limit after the writes and before commit2.
            if (isThirdAppTemp) {
                deleteSucceedSize = 0;
                deleteDataExceedThreshold = 0L;
            } else {
                long deleteDataStart = System.currentTimeMillis();
                deleteSucceedSize = deleteExcessData(iIndexInfo, primaryKeyName);
                deleteDataExceedThreshold = System.currentTimeMillis() - deleteDataStart;
            }
            long deleteEnd = System.currentTimeMillis();
            // insertCost covers the item loop plus the trim, measured from before the analyzer
            // setup.
            insertCost = deleteEnd - deleteStart;
        } catch (RuntimeException e) {
            DSLog.et(TAG, "update index RuntimeException: " + e.getMessage());
            failedList = indexDataList;
        } finally {
            // 最终完成后关闭文档写对象
            long closeStart = System.currentTimeMillis();
            luceneWriter.commit2();
            closeCostCost = System.currentTimeMillis() - closeStart;
        }
        DSLog.it(TAG,
            "[update lucene index time] success size:%d,failed size:%d,deleteSucceedSize:%d,openWriter:%d,insertAll:%d,closeWriter:%d,deleteDataExceedThreshold:%s,totalCost:%d",
                           indexDataList.size(), failedList.size(), deleteSucceedSize, openWriterCost, insertCost,
                           closeCostCost, deleteDataExceedThreshold, System.currentTimeMillis() - start);
        return failedList;
    }

    /**
     * 删除超出文档数量阈值的数据，返回删除成功的数量
     */
    private int deleteExcessData(IndexInfo iIndexInfo, String primaryKeyName)
    {
        // Returns how many excess documents were deleted. The result is 0 when the IndexInfo is
        // null, when the index is within its limit, or when the search returns null.
        if (iIndexInfo == null) {
            return 0;
        }
        int deleteSucceedSize = 0;
        int maxNum = getExcessDocCount(iIndexInfo);
        if (maxNum > 0) {
            // The search asks for exactly maxNum documents, the excess count, for this package and
            // group. Which documents it picks is decided by searchByPackage.
            PublicSearchEngine publicSearchEngine = new PublicSearchEngine();
            // 查询超出阈值需要删除的数据
            List<IndexData> needDeleteData
                    = publicSearchEngine.searchByPackage(iIndexInfo.getPkgName(), maxNum, iIndexInfo.getGroupId());
            if (needDeleteData != null) {
                // Starts at the number found and drops by one for each failed delete, so 20 found
                // with 2 failures reports 18.
                deleteSucceedSize = needDeleteData.size();
                for (IndexData iData : needDeleteData) {
                    if (iData == null) {
                        continue;
                    }
                    // 需要删除的primaryKey值
                    String primaryKeyValue = iData.getAsString(primaryKeyName);
                    Term newTerm = new Term(primaryKeyName, primaryKeyValue);
                    // Deletes by the primary-key term through the writer already opened by the
                    // caller, so the removals go into the same commit2 as the writes.
                    boolean stat = luceneWriter.deleteByQuery(new TermQuery(newTerm));
                    if (!stat) {
                        deleteSucceedSize--;
                        DSLog.it(TAG, "deleteDocument error primaryKey: %s", primaryKeyValue);
                    }
                }
                DSLog.it(TAG,
                    "package %s, group %s, doc num exceeded threshold, needDeleteData:%s, deleteSucceedSize:%s",
                                   iIndexInfo.getPkgName(), iIndexInfo.getGroupId(), Integer.valueOf(needDeleteData.size()),
                                   Integer.valueOf(deleteSucceedSize));
            }
        }
        return deleteSucceedSize;
    }

    /**
     * 为映射表中的字段增加分词后的搜索field
     */
    private void addAnalyzedFields(IndexData iData, Document document,
                                        MultiFieldQueryBuilder tokenizer, Analyzer analyzer)
    {
        // Builds the n-gram analyzer on every call. Both it and the tokenizer must be non-null;
        // otherwise the document gets no extra fields.
        Analyzer ngramAnalyzer = AnalyzerConfig.createNGramAnalyzer(1);
        if (tokenizer == null || ngramAnalyzer == null) {
            return;
        }
        new PinyinConverter();
        Set<Map.Entry<String, String>> entries
                = DonationUtils.donationFieldMap.entrySet();
        // Each entry maps a source field in the item to the name of the field added to the
        // document. Entries whose source value is null are skipped.
        for (Map.Entry<String, String> entry : entries) {
            if (iData.getAsString(entry.getKey()) == null) {
                continue;
            }
            List<String> analyzerList = tokenizer.tokenize(iData.getAsString(entry.getKey()), entry.getKey(), ngramAnalyzer);
            // An empty token list ends the whole method, so entries later in the map iteration add
            // nothing for this document.
            if (CollectionUtils2.isEmpty(analyzerList)) {
                return;
            }
            IndexField indexField = new IndexField();
            // The field type comes from an IndexField marked analyzed and is then made unstored.
            // The added values can be searched but are not stored with the document.
            indexField.setIndexStatus("analyzed");
            FieldType fieldType = IndexUtils.createFieldType(indexField);
            String fieldName = entry.getValue();
            fieldType.setStored(false);
            // One field instance is added per token under the same name, so a value yielding
            // tokens t1, t2 and t3 adds three fields named by the map value.
            for (String str : analyzerList) {
                document.add(new Field(fieldName, str, fieldType));
            }
        }
    }

    /**
     * 删除索引
     */
    public List<IndexData> deleteIndexData(IndexInfo iIndexInfo, final List<IndexData> indexDataList, List<IndexForm> indexForms)
    {
        // Deletes all keyed items from Lucene in one batch and, when the Poisson condition holds,
        // one by one from the Poisson index. It returns the union of failures; null or empty input
        // is returned as it is.
        long start = System.currentTimeMillis(); //初始时间
        if (indexDataList == null || indexDataList.isEmpty()) {
            return indexDataList;
        }

        // 获取主键名称
        String primaryKeyName = IndexFormManager.getPrimaryKeyName(indexForms);

        if (TextUtils.isEmpty(primaryKeyName)) {
            DSLog.et(TAG, "indexForms has no primary key, cannot delete");
            return indexDataList;
        }

        // Decides only the key transform. Whether the Poisson index itself is touched is checked
        // separately with PoissonSearchEngine below.
        boolean isPoisson = GallerySearchCommon.checkPoissonCondition(iIndexInfo.getPkgName());
        String indexPath = iIndexInfo.getIndexPath();
        List<IndexData> failedList = new ArrayList<>();
        List<IndexData> failedPoissonRecords = new ArrayList<>();
        try {
            long startLucene = System.currentTimeMillis();

            // 打开Lucene index writer
            boolean openSuccess = luceneWriter.openWriter(indexPath, AnalyzerProvider.buildPerFieldAnalyzer(indexForms), null);
            if (!openSuccess) {
                return indexDataList;
            }

            // Only the package name thirdDonationApp triggers suffixing. The group id is appended,
            // so key k1 in group g is deleted as the term k1g.
            boolean needOperationIndex = "thirdDonationApp".equals(
                    iIndexInfo.getPkgName());
            String groupPkgName = iIndexInfo.getGroupId();

            List<Query> queries = new ArrayList<>();
            for (IndexData iData : indexDataList) {
                if (iData == null) {
                    continue;
                }

                // 传进来的IndexData没有主键值，无法删除索引
                String primaryKeyValue = iData.getAsString(primaryKeyName);
                if (TextUtils.isEmpty(primaryKeyValue)) {
                    DSLog.it(TAG, "IndexData has no primary key value, cannot delete");
                    failedList.add(iData);
                } else {
                    DSLog.dt(TAG, "delete index, primary key value: " + primaryKeyValue);
                    if (needOperationIndex) {
                        // 如果是三方应用索引，需要拼接pkgName
                        primaryKeyValue = primaryKeyValue + groupPkgName;
                    }
                    // 删除索引
                    Term newTerm = new Term(primaryKeyName, primaryKeyValue);
                    // For Poisson packages, the suffixed or raw key then goes through
                    // stripSuffixSegments, the same form that updateIndex uses for its lookup.
                    if (isPoisson) {
                        String newPrimaryKeyValue = GallerySearchCommon.stripSuffixSegments(primaryKeyValue);
                        newTerm = new Term(primaryKeyName, newPrimaryKeyValue);
                    }
                    TermQuery query = new TermQuery(newTerm);
                    queries.add(query);
                }
            }

            // All term queries go through one deleteQueries call. A false result marks the whole
            // input as failed, including items already listed for a missing key.
            boolean stat = luceneWriter.deleteQueries(queries);
            if (!stat) {
                DSLog.et(TAG, "delete index failed");
                failedList = indexDataList;
            }

            long deleteLuceneCost = System.currentTimeMillis() - startLucene;

            DSLog.it(TAG,
                           "delete " + indexDataList.size() + " index" + " in " + DeviceNameUtils.maskPath(indexPath)
                                   + ", failed " + failedList.size() + " cost:" + deleteLuceneCost);

            if (PoissonSearchEngine.checkPoissonCondition(iIndexInfo)) {
                long startPoisson = System.currentTimeMillis();
                // Runs after the Lucene batch, on the calling thread. The per-item deletes are
                // bracketed by beginIndexProcess before the loop and by syncIndex then
                // endIndexProcess after it.
                poissonIndexer.beginIndexProcess();
                DatabaseProxy databaseProxy = DatabaseProxy.getInstance();
                for (IndexData iData : indexDataList) {
                    if (iData == null) {
                        continue;
                    }

                    String primaryKeyValue = iData.getAsString(primaryKeyName);
                    if (TextUtils.isEmpty(primaryKeyValue)) {
                        DSLog.it(TAG, "IndexData has no primary key value, cannot delete");
                        failedPoissonRecords.add(iData);
                        continue;
                    }
                    // With the idle task enabled, items that have no PoissonIndexRecord row are
                    // skipped without a Poisson delete and are not counted as failed. Rows that
                    // are found are removed from the database before the document is deleted.
                    if (GallerySearchCommon.isPoissonIdleTaskEnabled()) {
                        QueryBuilder queryBuilder = new QueryBuilder(PoissonIndexRecord.class.getSimpleName());
                        queryBuilder.whereEquals("did", primaryKeyValue);
                        List<PoissonIndexRecord> poissonIndexRecordsList
                                = databaseProxy.queryList(queryBuilder, PoissonIndexRecord.class);
                        if (poissonIndexRecordsList.isEmpty()) {
                            continue;
                        }
                        DSLog.it(TAG, "delete poissonIndexRecordsList DB, delete success: %s.",
                                       databaseProxy.deleteAll(poissonIndexRecordsList, PoissonIndexRecord.class));
                    }

                    try {
                        // A nonzero return code or any exception marks only this item as failed,
                        // and the loop goes on.
                        DocumentLite record = poissonIndexer.buildDocument(iData);
                        int retCode = poissonIndexer.deleteDocument(record);

                        if (retCode != 0) {
                            DSLog.et(TAG, "delete index failed. value:" + primaryKeyValue);
                            failedPoissonRecords.add(iData);
                        }
                    } catch (Exception e) {
                        DSLog.et(TAG, "delete poisson index exception." + e.getMessage());
                        failedPoissonRecords.add(iData);
                    }
                }

                poissonIndexer.syncIndex();
                poissonIndexer.endIndexProcess();

                // 将两个集合取并集
                if (!failedPoissonRecords.isEmpty()) {
                    // Same union as in insertIndex: duplicates from both sides collapse and the
                    // order is lost.
                    Set<IndexData> failedSet = new HashSet<>(failedList);
                    failedSet.addAll(failedPoissonRecords);
                    failedList = new ArrayList<>(failedSet);
                }
                long deletePoissonCost = System.currentTimeMillis() - startPoisson;
                DSLog.it(TAG, "delete poisson " + indexDataList.size() + " index, failed "
                               + failedPoissonRecords.size() + ", cost " + deletePoissonCost);
            }

            long end = System.currentTimeMillis(); //结束时间
            long run_time = end - start; //程序的运行
            DSLog.it(TAG,
                           "delete all cost:" + run_time);
        } catch (RuntimeException e) {
            DSLog.et(TAG, "deleteIndex RuntimeException: " + e.getMessage());
            failedList = indexDataList;
        } finally {
            // 最终完成后关闭文档写对象
            luceneWriter.commit2();
        }

        return failedList;
    }

    public List<String> deleteByTerm(IndexInfo iIndexInfo, String field, List<String> valueList,
                                          List<IndexForm> indexForms) {
        // Deletes documents whose field equals any listed value. It returns the values that
        // failed, which is either the whole list or nothing.
        List<String> failedList = new ArrayList<>();

        // Null or empty input is returned unchanged without opening the writer.
        if(valueList == null || valueList.isEmpty()) {
            DSLog.it(TAG,"valueList is null or is empty");
            return valueList;
        }

        DSLog.it(TAG,"start deleteByTerm path=%s, field=%s, valueList size=%d",
                               DeviceNameUtils.maskPath(iIndexInfo.getIndexPath()), field, valueList.size());

        try {
            // 打开Lucene index writer
            boolean openSuccess = luceneWriter.openWriter(iIndexInfo.getIndexPath(), AnalyzerProvider.buildPerFieldAnalyzer(indexForms), null);
            if (!openSuccess) {
                return valueList;
            }

            boolean needOperationIndex = "thirdDonationApp".equals(iIndexInfo.getPkgName());
            String groupPkgName = iIndexInfo.getGroupId();
            boolean isPrimaryKey = field.equals(IndexFormManager.getPrimaryKeyName(indexForms));
            boolean isPkgName = "pkgName".equals(field);

            List<Query> queryArray = new ArrayList<>();
            for (String value : valueList) {
                if (TextUtils.isEmpty(value)) {
                    DSLog.it(TAG,"value is null can not delete");
                    continue;
                }
                // For package thirdDonationApp each value becomes a conjunction. A key value v in
                // group g becomes the key term vg alone; a pkgName value stays a single pkgName
                // term; any other field f adds a required pkgName:g clause, so only that group's
                // documents match.
                if (needOperationIndex) {
                    BooleanQuery.Builder booleanQuery = new BooleanQuery.Builder();
                    if (isPrimaryKey) {
                        // 如果是主键，需要拼接pkgName
                        value = value + groupPkgName;
                    }

                    // 既不是主键也不是pkgName字段时，限定pkgName
                    if (!isPrimaryKey && !isPkgName) {
                        TermQuery pkgName = new TermQuery(new Term("pkgName", groupPkgName));
                        booleanQuery.add(pkgName, BooleanClause.Occur.MUST);
                    }
                    TermQuery term = new TermQuery(new Term(field, value));
                    booleanQuery.add(term, BooleanClause.Occur.MUST);
                    queryArray.add(booleanQuery.build());
                } else {
                    // Other packages delete by the plain field term. Empty values are skipped
                    // above without being reported.
                    queryArray.add(new TermQuery(new Term(field, value)));
                }
            }

            // The batch succeeds or fails as a whole. The failed list is therefore empty or holds
            // every input value, including skipped empty ones.
            if (!luceneWriter.deleteQueries(queryArray)) {
                DSLog.et(TAG,"deleteByTerm: delete index failed");
                failedList = valueList;
            }
        } catch (RuntimeException e) {
            DSLog.et(TAG,"deleteByTerm: deleteIndex RuntimeException: " + e.getMessage());
            failedList = valueList;
        } finally {
            // 最终完成后关闭文档写对象
            luceneWriter.commit2();
        }

        return failedList;
    }

    /**
     * 在Lucene index中删除Query指定的文档
     *
     * @param queryJsonStr 指定查询的Query语句，采用JSON格式
     * @return 0表示删除失败，1表示删除成功
     */
    public int deleteByQuery(IndexInfo iIndexInfo, String queryJsonStr, List<IndexForm> indexForms, boolean deleteIndex) {
        // 解析传进来的queryJsonStr
        String indexName = iIndexInfo.getPkgName();
        DSLog.it(TAG,"start deleteByQuery path=%s, queryJsonStr=%s",
                               DeviceNameUtils.maskPath(iIndexInfo.getIndexPath()), DeviceNameUtils.anonymize(queryJsonStr));
        // The JSON query is parsed and turned into a Lucene query before the writer opens, so a
        // query that fails to parse returns 0 without touching the index.
        PublicQueryBuilder queryBuilder = new PublicQueryBuilder(indexName);
        if (!queryBuilder.parse(queryJsonStr)) {
            return 0;
        }
        // 根据QueryBuilder解析结果得到Lucene的Query结构体
        BooleanQuery query
                = queryBuilder.buildQuery(indexName, AnalyzerProvider.buildPerFieldAnalyzer(indexForms), null, deleteIndex, false);
        if (query == null) {
            DSLog.et(TAG,"query is null, cannot delete");
            return 0;
        }

        // 删除索引
        boolean stat = false;
        try {
            // 打开Lucene index writer
            boolean openSuccess = luceneWriter.openWriter(iIndexInfo.getIndexPath(), AnalyzerProvider.buildPerFieldAnalyzer(indexForms), null);
            if (!openSuccess) {
                return 0;
            }
            boolean needOperationIndex = "thirdDonationApp".equals(iIndexInfo.getPkgName());
            String groupPkgName = iIndexInfo.getGroupId();
            // For package thirdDonationApp with a different group id, the parsed query is wrapped
            // so that both it and pkgName equal to the group must match. With group
            // thirdDonationApp the query is used unchanged.
            if (needOperationIndex && !"thirdDonationApp".equals(groupPkgName)) {
                Term term = new Term("pkgName", groupPkgName);
                TermQuery pkgNameQuery = new TermQuery(term);
                BooleanQuery.Builder booleanQueryBuilder = new BooleanQuery.Builder();
                booleanQueryBuilder.add(pkgNameQuery, BooleanClause.Occur.MUST);
                booleanQueryBuilder.add(query, BooleanClause.Occur.MUST);
                query = booleanQueryBuilder.build();
            }
            // An exception leaves stat false, so the method returns 0 after commit2 has run.
            stat = luceneWriter.deleteByQuery(query);
        } catch (RuntimeException e) {
            DSLog.et(TAG,"deleteByQuery: deleteIndex RuntimeException: " + e.getMessage());
        } finally {
            // 最终完成后关闭文档写对象
            luceneWriter.commit2();
        }
        if (!stat) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Resets the Poisson index in this order: init resources, clear, free, copy the model files,
     * init again. It returns 1 only when the second init returns 0 and the index version is
     * recorded; otherwise it returns 0. The database clear result is only logged.
     */
    private int clearPoissonIndex(Context context) {
        int retCode = 0;
        boolean retClearDB = true;
        long start = System.currentTimeMillis();
        try {
            PoissonSearchEngine.getInstance().initCommonResources();
            poissonIndexer.clearIndex();
            PoissonSearchEngine.getInstance().freeCommonResources();
            // The model files are copied while the resources are freed, before the second
            // initialization that decides the result.
            PoissonIndexManagerService.copyPoissonModelFiles();
            boolean isPoisson = PoissonSearchEngine.getInstance().initCommonResources() == 0;
            // The version written is a fixed constant. A false return from setPoissonIndexVersion
            // leaves retCode at 0, although the index was already cleared above.
            if (isPoisson && IndexFormManager.setPoissonIndexVersion(context, "gallery_poisson", 1000036204)) {
                retCode = 1;
            }
            // Clearing the record table depends on the idle-task switch and does not change the
            // return code.
            if (GallerySearchCommon.isPoissonIdleTaskEnabled()) {
                retClearDB = DatabaseProxy.getInstance().clearTable(PoissonIndexRecord.class);
                DSLog.it(TAG, "clear PoissonIndexRecord DB, success: " + retClearDB);
            }
        } catch (Exception e) {
            DSLog.et(TAG, "clearPoissonIndex fail: " + e.getMessage());
            retCode = 0;
        }
        DSLog.it(TAG,
                       "Keypoint clear PoissonIndexRecord DB, PoissonSearchEngine ret: " + retCode
                               + " databaseProxy ret:" + retClearDB + " cost:" + (System.currentTimeMillis() - start));
        return retCode;
    }

    /**
     * 根据deviceIds清除索引
     */
    public int clearIndex(IndexInfo iIndexInfo, Map<String, List<String>> deviceIds, int from, Context context)
    {
        // indexName holds the index path. It is used both for deleting the directory and for
        // opening the writer.
        String indexName = iIndexInfo.getIndexPath();
        // Whether Lucene data is cleared depends only on the reason code in from; see
        // shouldClearLuceneIndex.
        boolean isNeedClearLucene = shouldClearLuceneIndex(iIndexInfo, from);
        // With no device filter the whole index is cleared. The Poisson side goes first when its
        // conditions and the code allow it, and the Lucene directory is deleted only when the code
        // requires it. A failed Poisson clear returns 0 before any Lucene files are touched.
        if (deviceIds == null || deviceIds.isEmpty()) {
            DSLog.it(TAG,
                           "deviceIds is null or empty, clear all index: " + DeviceNameUtils.maskPath(indexName));
            if (PoissonSearchEngine.checkIndexCondition(iIndexInfo) && shouldClearPoissonIndex(from)) {
                int ret = clearPoissonIndex(context);
                if (ret != 1) {
                    return 0;
                }
            }

            // A code that concerns only the Poisson index still reports success here, after the
            // Poisson clear.
            if (!isNeedClearLucene) {
                DSLog.it(TAG, "Keypoint no need clear lucene index: "
                        + DeviceNameUtils.maskPath(indexName) + ", mode:" + from);
                return 1;
            }

            return deleteIndexFile(indexName);
        }

        // With a device filter the Poisson index is never cleared, and nothing happens unless the
        // code requires clearing Lucene.
        if (!isNeedClearLucene) {
            DSLog.it(TAG, "Keypoint no need clear lucene index: "
                    + DeviceNameUtils.maskPath(indexName) + ", mode:" + from);
            return 1;
        }
        DSLog.it(TAG, "clear index: " + DeviceNameUtils.maskPath(indexName) + ", deviceIds: " + deviceIds);

        // 取第一个字段名和值列表都有效的条目
        String fieldName = null;
        List<String> valueList = null;
        // Only the first entry with a non-empty key and a non-empty list is used, and map order
        // decides which one that is. For {a: [], b: [x]} the delete is by b:x.
        for (Map.Entry<String, List<String>> entry : deviceIds.entrySet()) {
            String key = entry.getKey();
            List<String> values = entry.getValue();
            if (!TextUtils.isEmpty(key) && values != null && !values.isEmpty()) {
                fieldName = key;
                valueList = values;
                break;
            }
        }
        // With no usable entry the method returns 0 without opening the writer.
        if (valueList == null) {
            return 0;
        }

        List<Query> queryArray = new ArrayList<>();
        for (String str : valueList) {
            if (TextUtils.isEmpty(str)) {
                continue;
            }
            queryArray.add(new TermQuery(new Term(fieldName, str)));
        }

        boolean stat = false;
        try {
            // 打开Lucene index writer
            boolean openSuccess = luceneWriter.openWriter(indexName, null, null);
            if (!openSuccess) {
                return 0;
            }

            // The result is 1 only when the batch delete reports true. A failed open or an
            // exception gives 0.
            stat = luceneWriter.deleteQueries(queryArray);
            if (!stat) {
                DSLog.et(TAG,"clear index failed");
                stat = false;
            } else {
                stat = true;
            }
        } catch (RuntimeException e) {
            DSLog.et(TAG,"clearIndex RuntimeException: " + e.getMessage());
        } finally {
            luceneWriter.commit2();
        }

        if (!stat) {
            return 0;
        }
        return 1;
    }

    private boolean shouldClearLuceneIndex(IndexInfo iIndexInfo, int from) {
        // Lucene data is cleared for the all-index and text-index incompatibility codes. The
        // IndexInfo is not consulted.
        return from == SearchResult.ALL_INDEX_UNCOMPATI_ERROR.getRetCode()
                || from == SearchResult.TEXT_INDEX_UNCOMPATI_ERROR.getRetCode();
    }

    private boolean shouldClearPoissonIndex(int from) {
        // Poisson data is cleared for the all-index and Poisson incompatibility codes, so the
        // all-index code clears both sides.
        return from ==  SearchResult.ALL_INDEX_UNCOMPATI_ERROR.getRetCode()
                || from == SearchResult.POSSION_INDEX_UNCOMPATI_ERROR.getRetCode();
    }

    public int deleteIndexById(int id)
    {
        // The numeric id is used as the directory name: id 7 is resolved as "7" against the files
        // directory by deleteIndexFile.
        return deleteIndexFile("" + id);
    }

    public int deleteIndexByName(String indexName)
    {
        return deleteIndexFile(indexName);
    }

    /**
     * 插入索引到Lucene中，返回约定格式的索引内容列表
     *
     * @param indexName 指定插入索引的索引名称
     * @param indexDataList 业务层传进来的插入索引内容
     * @param fieldNameList 插入索引的字段名称
     * @return 返回按约定格式构造的，包含索引插入结果的索引内容列表
     */
    public List<SearchIndexData> insertSearchIndex(String indexName, List<SearchIndexData> indexDataList,
                                                        List<Attributes> fieldNameList) {
        // Adds each non-null item as a new document. It returns one status object per processed
        // item, holding only the add result and none of the item's fields.
        List<SearchIndexData> retList = new ArrayList<>();
        SearchIndexData searchIndexDataNew = null;
        try {
            // Open the lucene writer first
            boolean openSuccess = luceneWriter.deleteWithPrefix(indexName);
            // A false result from deleteWithPrefix returns an empty list, the same result as an
            // empty input.
            if (!openSuccess) {
                return retList;
            }

            // insert each indexData
            for (SearchIndexData iData : indexDataList) {
                if (iData == null) {
                    continue;
                }
                searchIndexDataNew = new SearchIndexData();
                // 插入索引
                Document document = luceneWriter.createDocument(iData, fieldNameList);
                // No key term is used here, unlike in updateSearchIndex; each item goes through
                // addDocument.
                boolean stat = luceneWriter.addDocument(document);
                searchIndexDataNew.setStatus(stat);
                retList.add(searchIndexDataNew);
            }
        } catch (RuntimeException e) {
            // 出现异常时将最后处理的一条标记为失败
            if (searchIndexDataNew != null) {
                // The object for the item in progress is marked failed and appended. Items after
                // it get no entry, so the list can be shorter than the input.
                searchIndexDataNew.setStatus(false);
                retList.add(searchIndexDataNew);
            }
        } finally {
            luceneWriter.commit2();
        }
        return retList;
    }

    /**
     * 更新索引到Lucene中
     *
     * @param indexName 指定更新索引的索引名称
     * @param indexDataList 业务层传进来的更新索引内容
     * @param fieldNameList 插入索引的字段名称
     * @return 1表示更新成功，0表示失败
     */
    public int updateSearchIndex(String indexName, List<SearchIndexData> indexDataList,
                                          List<Attributes> fieldNameList) {
        // Replaces documents by their primary-key value. It returns 1 unless opening fails or a
        // RuntimeException occurs; the individual replaceDocument results are not checked.
        String fieldStr;
        String tmpStr;
        int status = 1;
        try {
            // The progress flag is 1 for the duration of the update and is set back to 0 in
            // finally on every exit path.
            IndexProgressFlag.setState(1);
            // Open the lucene writer first
            boolean openSuccess = luceneWriter.deleteWithPrefix(indexName);
            if (!openSuccess) {
                return 0;
            }

            // The key field comes from the attributes and defaults to _id.
            String keyField = getPrimaryKeyName(fieldNameList);
            Term newTerm; // 更新的Lucene Term
            TermQuery termQuery;
            // update each indexData
            for (SearchIndexData iData : indexDataList) {
                if (iData == null) {
                    continue;
                }

                // 更新索引
                Map<?, ?> fieldMap = iData.getFieldMap();
                if (fieldMap == null || fieldMap.isEmpty()) {
                    continue;
                }
                for (Map.Entry<?, ?> entry : fieldMap.entrySet()) {
                    fieldStr = (String) entry.getKey();
                    // Only the map entry naming the key field triggers a replacement. Items whose
                    // map lacks that key are skipped with neither a write nor a failure.
                    if (!keyField.equals(fieldStr)) {
                        continue;
                    }
                    // Keys and values are cast to String, so a non-String entry throws
                    // ClassCastException, which is caught below as a RuntimeException and gives 0.
                    tmpStr = (String) entry.getValue();
                    newTerm = new Term(keyField, tmpStr);
                    termQuery = new TermQuery(newTerm);
                    Document document = luceneWriter.createDocument(iData, fieldNameList);
                    luceneWriter.replaceDocument(termQuery, document);
                }
            }
        } catch (RuntimeException e) {
            // finally still runs commit2 and resets the flag before this value reaches the caller.
            status = 0;
            return status;
        } finally {
            luceneWriter.commit2();
            IndexProgressFlag.setState(0);
        }
        return status;
    }

    /**
     * 根据主键值列表从Lucene中删除索引
     *
     * @param indexName 指定删除索引的索引名称
     * @param keyList 业务层传进来的删除索引内容
     * @param fieldNameList 插入索引的字段名称
     * @return 1表示删除成功，0表示失败
     */
    public int deleteIndexByKeys(String indexName, String[] keyList, List<Attributes> fieldNameList) {
        // Deletes documents by primary key. It returns 1 on success and 0 on a failed open,
        // missing attributes, a failed batch or an exception.
        int status = 1;
        try {
            IndexProgressFlag.setState(1);
            // With no keys, the whole package index directory is deleted instead and its 1/0
            // result is returned. finally still resets the flag and calls commit2.
            if (keyList == null || keyList.length == 0) {
                String id = FileUtils3.getPackageIndexPath(indexName);
                return deleteIndexFile(id);
            }
            // Open the lucene writer first
            boolean openSuccess = luceneWriter.deleteWithPrefix(indexName);
            // A missing attribute list returns 0, although getPrimaryKeyName would otherwise fall
            // back to _id.
            if (!openSuccess || fieldNameList == null || fieldNameList.isEmpty()) {
                return 0;
            }

            List<Query> queryList = new ArrayList<>();
            // delete each indexData
            String keyField = getPrimaryKeyName(fieldNameList);
            TermQuery query;
            Term term;
            // Each key becomes one term query on the key field, and all of them are deleted in a
            // single call.
            for (String keyStr : keyList) {
                term = new Term(keyField, keyStr);
                query = new TermQuery(term);
                queryList.add(query);
            }
            boolean stat = luceneWriter.deleteQueries(queryList);
            if (!stat) {
                status = 0;
            }
        } catch (RuntimeException e) {
            DSLog.et(TAG, "deleteIndex RuntimeException, errMsg: %s", e.getMessage());
            status = 0;
        } finally {
            // 最终完成后关闭文档写对象
            luceneWriter.commit2();
            IndexProgressFlag.setState(0);
        }
        return status;
    }

    public int deleteIndexFile(String indexName)
    {
        // The name is resolved against the files directory returned for 0. A null resolution
        // returns 0 without deleting anything.
        File indexFile = FileUtils3.resolveFile(FileUtils3.getFilesDirPath(0), indexName);
        if (indexFile == null) {
            return 0;
        }
        boolean result = FileUtils3.deleteDirectory(indexFile);
        DSLog.it(TAG, "delete index file result: %s", result);
        // Returns 1 when deleteDirectory reports success and 0 otherwise.
        return result ? 1 : 0;
    }

    private String getPrimaryKeyName(List<Attributes> attributeList) {
        // Scans the attributes in order and takes the index field name of the first one flagged as
        // primary key. A null or empty list, or a list with no flagged entry, yields _id.
        String primaryKeyName = "_id";
        if (attributeList == null || attributeList.isEmpty()) {
            return primaryKeyName;
        }

        for (Attributes tmpAttributes : attributeList) {
            if (tmpAttributes == null) {
                continue;
            }
            if (tmpAttributes.isPrimaryKey()) {
                primaryKeyName = tmpAttributes.getIndexFieldName();
                break;
            }
        }
        return primaryKeyName;
    }
}
