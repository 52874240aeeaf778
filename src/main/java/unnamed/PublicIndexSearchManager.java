/*
 * Answers a query by searching through PublicSearchEngine, with or without attributes, and packs
 * the resulting Lucene documents into a MatrixCursor. The columns come from the first document's
 * field names. Each document becomes one row whose cells are looked up by those names. Fields
 * whose mapped name is "score" are stored as floats, and all other fields as strings.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import com.huawei.nb.searchmanager.client.Attributes;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexableField;

public class PublicIndexSearchManager extends SearchProviderBase {
    private PublicSearchEngine documentSearcher;

    public PublicIndexSearchManager() {
        documentSearcher = new PublicSearchEngine();
    }

    @Override
    public ArrayList<Document> searchDocs(String intentAction, String query, String[] projection) {
        return documentSearcher.searchIndex(intentAction, query, projection);
    }

    private ArrayList<Document> searchWithAttributes(String intentAction, String query, String[] projection, List<Attributes> attributes) {
        return documentSearcher.searchDocuments(intentAction, query, projection, attributes);
    }

    @Override
    public Cursor query(
            Context context, String intentAction, String query, String[] projection, List<Attributes> attributes) {
        Cursor cursor;
        List<Document> docList;
        // A non-empty attribute list selects the attribute search; a null or empty list falls back
        // to the plain index search.
        if ((attributes != null) && (attributes.size() != 0)) {
            docList = searchWithAttributes(intentAction, query, projection, attributes);
        } else {
            docList = searchDocs(intentAction, query, projection);
        }

        // intentAction is passed where buildCursor takes the calling package, and buildCursor here
        // doesn't read that argument.
        cursor = buildCursor(context, intentAction, query, docList);
        return cursor;
    }

    @Override
    public Cursor buildCursor(Context context, String callingPackage, final String query, final List<Document> docList) {
        // A null or empty list yields null rather than an empty cursor.
        if ((docList == null) || (docList.size() == 0)) {
            DSLog.et("PublicIndexSearchManager", "docList is null");
            return null;
        }

        // Build result cursor
        int docCnt = docList.size();
        // The first document alone fixes the column set. Fields absent from it are dropped from
        // every row, and later documents lacking a column get null there. Duplicate names in the
        // first document become repeated columns showing the same value.
        List<IndexableField> fields = docList.get(0).getFields();
        int columnCount = fields.size();
        String[] resultCols = new String[columnCount];
        for (int i = 0; i < columnCount; i++) {
            resultCols[i] = fields.get(i).name();
        }

        final MatrixCursor cursor = new MatrixCursor(resultCols);
        for (int i = 0; i < docCnt; i++) {
            cursor.addRow(buildRow(docList.get(i), resultCols));
        }

        return cursor;
    }

    private Object[] buildRow(Document doc, String[] columnNames) {
        // A repeated field name keeps only its last value in records.
        List<IndexableField> fields = doc.getFields();
        int columnCount = columnNames.length;
        Object[] rows = new Object[columnCount];
        Map<String, Object> records = new HashMap<>();
        int fieldCount = fields.size();
        for (int i = 0; i < fieldCount; i++) {
            IndexableField field = fields.get(i);
            String val = field.stringValue();
            // Every value is keyed by the raw field name; the mapped name only picks out a score. A
            // value reaches the row only if its key equals a column name.
            String mappedName = IndexUtils.mapSuggestColumn(field.name());
            if ("score".equals(mappedName)) {
                // A field whose mapped name is "score" must carry a numeric value, which is read
                // as a float.
                float score = field.numericValue().floatValue();
                records.put(field.name(), score);
            } else {
                records.put(field.name(), val);
            }
        }

        for (int i = 0; i < columnCount; i++) {
            rows[i] = records.get(columnNames[i]);
        }

        return rows;
    }
}
