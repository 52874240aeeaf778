/*
 * Manages named file index banks through one FileIndexStore. Every write method calls
 * deleteWithPrefix with the bank name and returns 0 if it is false, runs one store operation, and
 * calls commit2 in a finally block even on early return or exception. A non-zero result from add,
 * update or delete is recorded with app type 5 and operation 0, 1 or 2; the prefix delete records
 * nothing. checkRomLimit is static and compares a bank's folder size with two limits read from
 * ConfigCenter.
 */
package unnamed;

import com.huawei.nb.searchmanager.client.Attributes;
import com.huawei.nb.searchmanager.service.ServiceHolder;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.util.Collections;
import java.util.List;

import org.apache.lucene.index.Term;

public class FileIndexManager implements FileIndexApi {
    private static final String TAG = "FileIndexManager";
    private final FileIndexStore fileStore = new FileIndexStore();
    /**
     * Read once per instance and may be null, so each recording first checks it.
     */
    private final StatisticianGuarder statistician = ServiceHolder.getStatisticianGuarder();

    @Override
    public int addFileIndex(String indexBankName, String path, List<Attributes> attrs, boolean isMigrated) {
        DSLog.it(TAG, "addFileIndex starts.");
        // While the switch is locked the add is skipped and reported as 1, before the store is
        // touched or committed.
        if (SearchSwitchManager.getInstance().isLocked()) {
            DSLog.it(TAG, "IndexForceMerge is executing, stop add file index.");
            return 1;
        }
        int returnResult = 0;
        String tempIndexBankName = indexBankName;
        // Before migration the store is opened with the ".temp" name, so "file" becomes
        // "file.temp".
        if (!isMigrated) {
            tempIndexBankName = indexBankName + ".temp";
        }
        try{
            if (!fileStore.deleteWithPrefix(tempIndexBankName)) {
                DSLog.et(TAG, "addIndex openIndex failed, returnResult: %s", returnResult);
                return returnResult;
            }
            // A path missing on disk returns 1 with nothing written; commit2 still runs in the
            // finally block.
            if (FileUtils3.fileExists(path)) {
                // The single path becomes a one-element "_data" term list and attrs a one-element
                // entity list, so adding reuses the store's bulk update.
                List<Term> paths = Collections.singletonList(new Term("_data", path));
                List<List<Attributes>> entities = Collections.singletonList(attrs);
                returnResult = fileStore.updateFileIndex(paths, entities);
            } else {
                return 1;
            }
        } catch (RuntimeException e) {
            DSLog.et(TAG, "addFileIndex has RuntimeException, errMsg: %s.", e.getMessage());
            return 0;
        } finally {
            fileStore.commit2();
        }
        DSLog.it(TAG, "addFileIndex ends, returnResult is %s.", returnResult);
        // A result of 0 is not counted in the statistics.
        if (returnResult != 0 && statistician != null) {
            statistician.getIndexStatistician().recordStatistic(5, 0);
        }
        return returnResult;
    }

    @Override
    public int updateFileIndex(String indexBankName, List<Term> paths, List<List<Attributes>> entities) {
        long startTime = System.currentTimeMillis();
        int returnResult = 0;
        // paths must be non-null, since its size is read here before the try block.
        DSLog.it(TAG, "updateFileIndex starts, docSize: %s", paths.size());
        try{
            if (!fileStore.deleteWithPrefix(indexBankName)) {
                DSLog.et(TAG, "updateFileIndex openIndex failed, docSize: %s.", paths.size());
                return returnResult;
            }
            // The paths and entities lists are handed to the store as given, and its result
            // becomes the method's result.
            returnResult = fileStore.updateFileIndex(paths, entities);
        } catch (RuntimeException e) {
            DSLog.et(TAG, "updateFileIndex has RuntimeException, docSize: %s, errMsg: %s.", paths.size(),
                e.getMessage());
            return 0;
        } finally {
            fileStore.commit2();
        }
        if (returnResult != 0 && statistician != null) {
            statistician.getIndexStatistician().recordStatistic(5, 1);
        }
        DSLog.it(TAG, "updateFileIndex ends, returnResult is %s, docSize: %s, cost: %s.",
            returnResult, paths.size(), (System.currentTimeMillis() - startTime));
        return returnResult;
    }

    @Override
    public int deleteFileIndex(String indexBankName, List<Term> paths) {
        DSLog.it(TAG, "deleteFileIndex starts.");
        int returnResult = 0;
        try{
            if (!fileStore.deleteWithPrefix(indexBankName)) {
                DSLog.et(TAG, "deleteIndex open index failed, returnResult: %s.", returnResult);
                return returnResult;
            }
            returnResult = fileStore.deleteFileIndex(paths);
        } catch (RuntimeException e) {
            DSLog.et(TAG, "deleteFileIndex has RuntimeException, errMsg: %s.", e.getMessage());
            return 0;
        } finally {
            fileStore.commit2();
        }
        DSLog.it(TAG, "deleteFileIndex ends, returnResult is %s.", returnResult);
        if (returnResult != 0 && statistician != null) {
            statistician.getIndexStatistician().recordStatistic(5, 2);
        }
        return returnResult;
    }

    @Override
    public int deleteFileIndexWithPrefix(String indexBankName, String pathPrefix) {
        DSLog.it(TAG, "deleteFileIndexWithPrefix starts.");
        int returnResult = 0;
        try{
            if (!fileStore.deleteWithPrefix(indexBankName)) {
                DSLog.et(TAG, "deleteIndex openIndex failed, returnResult: %s.", returnResult);
                return returnResult;
            }
            // The store's result is returned as is; unlike the other deletes, no statistic is
            // recorded.
            returnResult = fileStore.deleteFileWithPrefix(pathPrefix);
        } catch (RuntimeException e) {
            DSLog.et(TAG, "deleteFileIndexWithPrefix has RuntimeException, errMsg: %s.", e.getMessage());
            return 0;
        } finally {
            fileStore.commit2();
        }
        DSLog.it(TAG, "deleteFileIndexWithPrefix ends, returnResult is %s.", returnResult);
        return returnResult;
    }

    @Override
    public List<String> listIndexNames() {
        // A new registry is built on every call and asked for the names under "file".
        return new IndexNameRegistry().getNames("file");
    }

    @Override
    public void closeFileIndex(int reasonCode, int operationType) {
        long start = System.currentTimeMillis();
        // The commit happens regardless of the reason; only a non-zero reasonCode records a
        // weighted statistic for app type 5, operation 0, with operationType as the weight.
        fileStore.commit2();
        if (reasonCode != 0 && statistician != null) {
            statistician.getIndexStatistician().recordStatisticWeighted(5, 0, operationType);
        }
        DSLog.it(TAG, "closeFileIndex end, cost:%d", System.currentTimeMillis() - start);
    }

    /**
     * Checks the size of an index bank against the configured limits.
     *
     * @param name the index bank name
     * @return 2 if the total limit is reached, 1 if the single index limit is reached, else 0
     */
    public static int checkRomLimit(String name) {
        // The size is compared as megabytes, going by the units in the log lines.
        int currentSize = FileIndexStore.getFolderSize(name);
        // The total limit is checked first, so a size above both limits gives 2; with the
        // defaults, 600 gives 2, 350 gives 1 and 200 gives 0.
        int maxTotalIndexSize = ConfigCenter.loadConfigs().getInt(
            "max.index.total.in.mega.byte", 500);
        if (currentSize >= maxTotalIndexSize) {
            DSLog.et(TAG, "exceedRomLimit: true, indexBankName: %s, indexSize: %sMB, maxTotalIndexSize: %sMB", name,
                currentSize, maxTotalIndexSize);
            return 2;
        }
        // Both limits are read from ConfigCenter again on every call.
        int maxIndexSize = ConfigCenter.loadConfigs().getInt("max.index.rom.in.mega.byte",
            300);
        if (currentSize >= maxIndexSize) {
            DSLog.et(TAG, "exceedRomLimit: true, indexBankName: %s, indexSize: %sMB, maxIndexSize: %sMB", name,
                currentSize, maxIndexSize);
            return 1;
        }
        return 0;
    }
}
