/*
 * Turns email search hits into an Android MatrixCursor. The inherited query runs the email
 * document search, then buildCursor copies each Lucene document's stored fields, except
 * StoreContent, into one cursor row. Column names are taken from the first document only. Later
 * rows are matched to those columns by field position and padded or trimmed to the same column
 * count.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import com.huawei.nb.searchmanager.utils.DeviceNameUtils;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexableField;

public class EmailCursorSearch extends SearchProviderBase {
    public EmailCursorSearch() {
        // searchDocs in the base class delegates to this store. When it returns no documents,
        // buildCursor logs and returns a null cursor.
        this.docStore = new EmailIndexSearch();
    }

    @Override
    public Cursor buildCursor(Context context, String queryText, String packageName, List<Document> docList) {
        // Stays null when docList is null or empty, so callers get a null Cursor rather than an
        // empty one.
        MatrixCursor matrixCursor = null;
        if (docList == null || docList.size() == 0) {
            DSLog.et("EmailIndexSearchManager", "docList is null");
        } else {
            DSLog.it("EmailIndexSearchManager", "query:%s, docList: %s", DeviceNameUtils.anonymize(packageName), Integer.valueOf(docList.size()));
            List<String> columnNames = new ArrayList<>();
            int itemSize = docList.size();
            for (int i = 0; i < itemSize; i++) {
                Document doc = docList.get(i);
                List<IndexableField> fieldList = doc.getFields();
                // Sized to all fields; the row is cut to the cursor's columns when a StoreContent
                // field is skipped.
                Object[] contentValues = new Object[fieldList.size()];
                int fieldSize = fieldList.size();
                int rowIndex = 0;
                for (int j = 0; j < fieldSize; j++) {
                    IndexableField indexableField = fieldList.get(j);
                    if (!"StoreContent".equals(indexableField.name())) {
                        // Every kept field is passed through formatSuggestText with the query. For
                        // the score field the result is not used: the field's numeric value is
                        // stored as a float instead.
                        String fieldText = SearchDateUtils.formatSuggestText(context, queryText, indexableField, indexableField.stringValue());
                        if ("score".equals(indexableField.name())) {
                            contentValues[rowIndex++] = indexableField.numericValue().floatValue();
                        } else {
                            contentValues[rowIndex++] = fieldText;
                        }
                        // The cursor is created after the first document, so only that document's
                        // field names become columns.
                        if (matrixCursor == null) {
                            columnNames.add(indexableField.name());
                        }
                    }
                }
                if (matrixCursor == null) {
                    String[] columnArray = new String[columnNames.size()];
                    matrixCursor = new MatrixCursor(columnNames.toArray(columnArray));
                }
                // copyOf fits each row to the first document's column count. For example, with 4
                // columns, a later document with 5 kept fields loses its fifth value, and one with
                // 3 gets a null in the last column.
                matrixCursor.addRow(Arrays.copyOf(contentValues, matrixCursor.getColumnCount()));
            }
        }
        return matrixCursor;
    }
}
