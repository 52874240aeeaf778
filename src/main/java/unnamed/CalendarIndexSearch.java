/*
 * Turns Lucene documents from a calendar search into an Android MatrixCursor whose rows follow a
 * fixed suggestion column layout. The constructor installs a CalendarSearchEngine as the inherited
 * docStore. buildCursor walks the documents in order and asks buildRow for each row. buildRow
 * gathers a document's fields into a name-to-value map, derives a start time and a formatted time
 * range, then reads the map back in column order.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexableField;

/**
 * 日程search
 */
public class CalendarIndexSearch extends SearchProviderBase {
    /**
     * Column order of every row; buildRow fills slot i by looking up columns[i] in its map, so a
     * column with no field of that exact name stays null.
     */
    private static final String[] columns = new String[] {
        "_id", "suggest_text_1", "suggest_text_2", "event_start_time",
        "suggest_text_3", "suggest_intent_data", "suggest_intent_extra_data",
        "score", "dtend", "duration"
    };

    public CalendarIndexSearch() {
        super();
        docStore = new CalendarSearchEngine();
    }

    @Override
    public Cursor buildCursor(Context context, String table, String query, List<Document> docList) {
        // A null or empty result yields null rather than an empty cursor, so callers must handle a
        // null cursor.
        if (docList == null || docList.size() == 0) {
            DSLog.et("CalendarIndexSearchManager", "docList is null");
            return null;
        }

        DSLog.it(
                "CalendarIndexSearchManager",
                "query:%s, docList: %s",
                com.huawei.nb.searchmanager.utils.DeviceNameUtils.anonymize(query),
                Integer.valueOf(docList.size()));

        MatrixCursor cursor = new MatrixCursor(columns);
        for (int i = 0, count = docList.size(); i < count; ++i) {
            Document doc = docList.get(i);
            cursor.addRow(buildRow(context, doc));
        }

        return cursor;
    }

    private static Object[] buildRow(Context context, Document doc) {
        String defTitle = context.getResources().getString(ID.StringIds.defaultTitle);
        List<IndexableField> fields = doc.getFields();
        Object[] columnValueArr = new Object[columns.length];
        Map<String, Object> keyValuePairs = new HashMap<>();
        long startTime = 0L;
        long endTime = 0L;

        for (int i = 0, count = fields.size(); i < count; ++i) {
            IndexableField field = fields.get(i);
            String value = field.stringValue();
            String columnName = IndexUtils.mapSuggestColumn(field.name());
            // Fields are routed by their mapped column name but stored under their raw field name;
            // a blank title falls back to the default title string read above.
            if ("suggest_text_1".equals(columnName)) {
                if (value == null || value.length() == 0) {
                    value = defTitle;
                }

                keyValuePairs.put(field.name(), value);
            } else if ("suggest_text_4".equals(columnName)) {
                // A non-numeric value throws NumberFormatException here, which is not caught and
                // propagates out of buildCursor.
                startTime = Long.parseLong(value);
                keyValuePairs.put("event_start_time", Long.valueOf(startTime));
            } else if ("suggest_text_5".equals(columnName)) {
                // The end time only feeds the time range below and is never put in the map.
                endTime = Long.parseLong(value);
            } else if ("score".equals(columnName)) {
                float score = field.numericValue().floatValue();
                keyValuePairs.put(field.name(), Float.valueOf(score));
            } else {
                keyValuePairs.put(field.name(), value);
            }
        }

        // Runs after the loop so both times are known; either stays 0 when its field is absent,
        // and the result replaces any field named suggest_text_3.
        String timeRange = SearchDateUtils.formatTimeRange(context, startTime, endTime);
        keyValuePairs.put("suggest_text_3", timeRange);
        for (int i = 0; i < columns.length; i++) {
            columnValueArr[i] = keyValuePairs.get(columns[i]);
        }

        return columnValueArr;
    }
}
