package unnamed;

import com.huawei.nb.searchmanager.client.Attributes;
import com.huawei.nb.searchmanager.utils.DeviceNameUtils;
import com.huawei.nb.searchmanager.utils.TextUtils;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.WildcardQuery;

/**
 * 文件索引管理者
 */
public class FileIndexStore extends LuceneIndexManager {
    /**
     * Add file index.
     *
     * @param attributeList document list to add.
     * @return 1 if all inserts succeed, 0 if an insert failed
     */
    public int addFileIndex(List<List<Attributes>> attributeList) {
        // The result starts at 1, so an empty list, or a list whose files are all skipped as
        // missing, counts as success. A RuntimeException stops the remaining inserts and sets
        // the result to 0.
        int result = 1;
        if (CollectionUtils2.isEmpty(attributeList)) {
            return result;
        }
        try {
            for (List<Attributes> list : attributeList) {
                String filePath = IndexUtils.getAttributeValue("_data", list);
                // Entries with no _data path, or whose file does not exist, are skipped without
                // affecting the result.
                if (TextUtils.isEmpty(filePath) || !FileUtils3.fileExists(filePath)) {
                    DSLog.et("FileIndexManagerService", "file not exist, filepath: %s",
                            DeviceNameUtils.anonymize(filePath));
                    continue;
                }
                // A false from addDocument sets the result to 0, but the loop goes on and later
                // entries are still inserted.
                if (!addDocument(buildDocument(list))) {
                    result = 0;
                    DSLog.et("FileIndexManagerService", "insert file index fails, filepath: %s",
                            DeviceNameUtils.anonymize(filePath));
                }
            }
        } catch (RuntimeException exception) {
            result = 0;
            DSLog.et("FileIndexManagerService", "addFileIndex error, errMsg: %s.", exception.getMessage());
        }

        return result;
    }

    /**
     * Update file index document.
     *
     * @param attributeList document list to update.
     * @param terms         query list
     * @return 0x100 if the insert succeeded, combined with 512 if the delete also succeeded; 0 otherwise
     */
    public int updateFileIndex(List<Term> terms, List<List<Attributes>> attributeList) {
        int result = 0;
        try {
            // Bit 512 marks a successful delete and bit 0x100 a successful insert. For example,
            // both succeeding gives 0x300, while a failed delete with a successful insert gives
            // 0x100. If the insert fails the result is 0, even when the delete succeeded.
            int deleteResult = deleteFileIndex(terms) > 0 ? 512 : 0;
            // addFileIndex returns 1 for an empty list, so an update with no attributes still sets
            // 0x100.
            if (addFileIndex(attributeList) > 0) {
                result = deleteResult | 0x100;
            }
        } catch (RuntimeException exception) {
            DSLog.et("FileIndexManagerService", "updateFileIndex error, errMsg: %s.", exception.getMessage());
        }
        return result;
    }

    /**
     * Delete documents.
     *
     * @param termList query list
     * @return 1 if success, 0 if failed
     */
    public int deleteFileIndex(List<Term> termList) {
        // An empty or null term list deletes nothing and reports success.
        if (CollectionUtils2.isEmpty(termList)) {
            return 1;
        }
        List<Query> queryList = new ArrayList<>(termList.size());
        for (Term term : termList) {
            // Each term becomes its own single-clause query. Documents matching any of the terms
            // are deleted.
            BooleanQuery.Builder termsBuilder = new BooleanQuery.Builder();
            termsBuilder.add(new TermQuery(term), BooleanClause.Occur.MUST);
            queryList.add(termsBuilder.build());
        }
        // A delete that matches nothing still leaves 1. Only an exception gives 0.
        int result = 1;
        try {
            getIndexWriter().deleteDocuments(queryList.toArray(new Query[termList.size()]));
            // The commit makes the deletion durable. Any exception from either the delete or the
            // commit yields 0.
            getIndexWriter().commit();
        } catch (RuntimeException | IOException exception) {
            result = 0;
            DSLog.et("FileIndexManagerService", "deleteFileIndex error, errMsg: %s.", exception.getMessage());
        }
        return result;
    }

    /**
     * Delete file with prefix.
     *
     * @param filePre target filePre to delete.
     * @return 512 if success, 8192 if fails
     */
    public int deleteFileWithPrefix(String filePre) {
        int result = 512;
        try {
            // Deletes every document whose _data value starts with filePre. Wildcard characters
            // inside filePre are not escaped, so they are interpreted as wildcards.
            Query query = new WildcardQuery(new Term("_data", filePre + "*"));
            getIndexWriter().deleteDocuments(query);
            getIndexWriter().commit();
        } catch (RuntimeException | IOException exception) {
            result = 8192;
            DSLog.et("FileIndexManagerService", "deleteFileWithPrefix has Exception, errMsg: %s.",
                    exception.getMessage());
        }
        return result;
    }
}
