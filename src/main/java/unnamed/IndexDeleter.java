package unnamed;

import java.util.List;

import org.apache.lucene.search.Query;

/**
 * 索引删除者
 */
public interface IndexDeleter {
    /**
     * Ensure that the index change is flushed to index file
     */
    void commit2();

    /**
     * Delete query list.
     *
     * @param queryList list of delete queries
     */
    boolean deleteQueries(List<Query> queryList);

    /**
     * Delete file with prefix.
     *
     * @param filePre target filePre to delete.
     * @return whether the deletion succeeded
     */
    boolean deleteWithPrefix(String filePre);
}
