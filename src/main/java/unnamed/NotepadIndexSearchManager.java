/*
 * Turns Lucene note documents into rows of a fixed suggestion cursor, one row per document in list
 * order. buildRow gathers each document's fields into a map keyed by column name and reformats the
 * title and time fields. It then reads that map in SUGGEST_COLUMNS order, so absent columns come
 * out null. The constructor installs a NotepadSearchEngine as docStore.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import com.huawei.nb.searchmanager.utils.DeviceNameUtils;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexableField;

public class NotepadIndexSearchManager extends SearchProviderBase {
    // Columns of the suggestion cursor
    private static final String[] SUGGEST_COLUMNS = {
            "_id",
            "suggest_text_1",
            "suggest_text_2",
            "suggest_text_3",
            "suggest_text_5",
            "suggest_icon_1",
            "suggest_intent_data",
            "suggest_intent_extra_data",
            "score"
    };

    public NotepadIndexSearchManager() {
        docStore = new NotepadSearchEngine();
    }

    @Override
    public Cursor buildCursor(Context context, String callerPackage, final String query, final List<Document> docList) {
        // A null or empty list yields null rather than an empty cursor, so callers must handle
        // null.
        if ((docList == null) || (docList.size() == 0)) {
            DSLog.et("NotepadIndexSearchManager", "docList is null");
            return null;
        }

        // The query is anonymized before it is logged.
        DSLog.it("NotepadIndexSearchManager", "query:%s ,docList: %s", DeviceNameUtils.anonymize(query), docList.size());

        // Build result cursor
        final MatrixCursor cursor = new MatrixCursor(SUGGEST_COLUMNS);
        int docCnt = docList.size();
        for (int i = 0; i < docCnt; i++) {
            cursor.addRow(buildRow(context, docList.get(i), query));
        }

        return cursor;
    }

    private Object[] buildRow(Context context, Document doc, String query) {
        List<IndexableField> fields = doc.getFields();
        int columnCount = SUGGEST_COLUMNS.length;
        Object[] rows = new Object[columnCount];
        Map<String, Object> records = new HashMap<>();
        int fieldCount = fields.size();
        for (int i = 0; i < fieldCount; i++) {
            IndexableField field = fields.get(i);
            String val = field.stringValue();
            if ("score".equals(field.name())) {
                float score = field.numericValue().floatValue();
                DSLog.it("NotepadIndexSearchManager", "get doc, score:%s", score);
                records.put(field.name(), score);
            } else if ("suggest_text_1".equals(field.name())) {
                records.put("suggest_text_1", truncateQuery(val));
            } else if ("suggest_text_3".equals(field.name())) {
                // The raw value must parse as a long, or NumberFormatException is thrown. The
                // formatted text goes to suggest_text_3 and the raw number to suggest_text_5.
                records.put("suggest_text_3", SearchDateUtils.formatRelativeTime(context, 101, Long.parseLong(val)));
                records.put("suggest_text_5", val);
            } else if (!"attachment_details".equals(field.name())) {
                records.put(field.name(), val);
            }
        }

        // With other.format.switch off, which is the default, suggest_text_2 and suggest_text_5
        // are blanked to empty strings. This overrides any values set in the loop above.
        if (!ConfigCenter.loadConfigs().getBoolean("other.format.switch", false)) {
            records.put("suggest_text_2", "");
            records.put("suggest_text_5", "");
        }

        // A column with no record, such as a document without suggest_icon_1, gets null.
        for (int i = 0; i < SUGGEST_COLUMNS.length; i++) {
            rows[i] = records.get(SUGGEST_COLUMNS[i]);
        }

        return rows;
    }
}
