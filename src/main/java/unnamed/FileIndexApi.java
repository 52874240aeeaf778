package unnamed;

import com.huawei.nb.searchmanager.client.Attributes;

import java.util.List;

import org.apache.lucene.index.Term;

/**
 * File index operations on named index banks; int results use 0 as failure and non-zero as
 * success.
 */
public interface FileIndexApi {

    /**
     * Adds the file index.
     *
     * @param indexBankName indexBankName indexBankName
     * @param path path path
     * @param attrs attrs attrs
     * @param isMigrated isMigrated isMigrated
     * @return the int
     */
    int addFileIndex(String indexBankName, String path, List<Attributes> attrs, boolean isMigrated);

    /**
     * Update bulk update file index.
     *
     * @param indexBankName indexBankName indexBankName
     * @param paths paths paths
     * @param entities entities entities
     * @return the int
     */
    int updateFileIndex(String indexBankName, List<Term> paths, List<List<Attributes>> entities);

    /**
     * Delete bulk file index.
     *
     * @param indexBankName indexBankName indexBankName
     * @param paths paths paths
     * @return the int
     */
    int deleteFileIndex(String indexBankName, List<Term> paths);

    /**
     * Delete file index according to paths prefix.
     *
     * @param indexBankName indexBankName
     * @param pathPrefix pathPrefix
     * @return the int
     */
    int deleteFileIndexWithPrefix(String indexBankName, String pathPrefix);

    /**
     * get all file index bank names.
     *
     * @return the list
     */
    List<String> listIndexNames();

    /**
     * close the node indexes.
     * @param reasonCode reasonCode
     * @param operationType operation type.
     */
    void closeFileIndex(int reasonCode, int operationType);
}
