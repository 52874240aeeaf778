package unnamed;

import java.util.ArrayList;

import org.apache.lucene.document.Document;

/**
 * Search back end for intent queries. The contract allows a null result, so callers must handle
 * null as well as an empty list.
 */
public interface IntentDocumentSearcher {
    /**
     * Searches documents based on input arguments.
     *
     * @param pkgName package name
     * @param query query string
     * @param dataBaseFileds queryBuilder searchField array
     * @param businessType business type
     * @return a list of Lucene documents, or null.
     */
    ArrayList<Document> searchDocuments(
            String pkgName, String query, String[] dataBaseFileds, String businessType);
}
