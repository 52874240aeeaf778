package unnamed;

import java.util.ArrayList;

import org.apache.lucene.document.Document;

/**
 * Search index
 */
public interface DocumentSearcher {
    /**
     * Search documents
     *
     * @param queryText input query
     * @param packageName calling package name
     * @param fields fields
     * @return documents searched
     */
    ArrayList<Document> searchIndex(String queryText, String packageName, String[] fields);
}
