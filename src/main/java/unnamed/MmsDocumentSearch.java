/*
 * Answers each search by creating a new MmsSearchEngine and passing the query text, package and
 * fields to it unchanged.
 */
package unnamed;

import java.util.ArrayList;

import org.apache.lucene.document.Document;

/**
 * Delegates searches to a new MmsSearchEngine
 */
public class MmsDocumentSearch extends MmsSearchEngine {
    @Override
    public ArrayList<Document> searchIndex(String queryText, String calledPkg, String[] boostFields) {
        return new MmsSearchEngine().searchIndex(queryText, calledPkg, boostFields);
    }
}
