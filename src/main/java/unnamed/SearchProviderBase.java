/*
 * Implements query as a fixed pipeline: reject attribute filters, fetch documents from the
 * docStore set by the subclass, then pass them to the subclass's buildCursor. truncateQuery trims
 * a query and keeps only its first line, cut to at most 150 characters.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;

import com.huawei.nb.searchmanager.client.Attributes;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.document.Document;

public abstract class SearchProviderBase implements SearchProvider {
    protected DocumentSearcher docStore;

    @Override
    public boolean isAvailable(Context context) {
        return true;
    }

    @Override
    public Cursor query(Context context, String query, String packageName, String[] queryFields, List<Attributes> attributes) {
        // 判断过滤条件，如果有属性过滤条件，不做处理
        if (attributes != null && attributes.size() != 0) {
            // Any non-empty attributes list returns null without searching.
            return null;
        }
        List<Document> docList = this.searchDocs(query, packageName, queryFields);
        return this.buildCursor(context, query, packageName, docList);
    }

    public abstract Cursor buildCursor(Context context, String query, String packageName, List<Document> docList);

    public ArrayList<Document> searchDocs(String query, String packageName, String[] queryFields) {
        if (docStore == null) {
            // With no store, this returns null, which the buildCursor implementations shown treat
            // as no hits.
            return null;
        } else {
            return docStore.searchIndex(query, packageName, queryFields);
        }
    }

    protected String truncateQuery(String query) {
        if (query == null) {
            return "";
        }
        query = query.trim();
        int truncateIndex = this.findTruncateIndex(query);
        // Example: "  hello" + line separator + "world  " becomes "hello", and a single
        // 200-character line keeps its first 150 characters. The separator is the platform's own.
        return query.substring(0, truncateIndex);
    }

    private int findTruncateIndex(String query) {
        int queryLength = 150;
        String newLineStr = System.lineSeparator();
        int newLineIndex = query.indexOf(newLineStr);
        if (newLineIndex == -1) {
            newLineIndex = query.length();
        }
        if (newLineIndex > queryLength) {
            newLineIndex = queryLength;
        }
        return newLineIndex;
    }
}
