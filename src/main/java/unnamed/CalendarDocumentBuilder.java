/*
 * Turns one calendar cursor row into a Lucene search document for a given user. buildDocument
 * loads the calendar IndexField and IndexMapping rows and returns null if either list is empty.
 * buildFields then maps each index field's source column to a suggestion column and fills it from
 * the cursor. An end time is computed once per row by getEventTime and addDuration and feeds two
 * of those columns.
 */
package unnamed;

import android.database.Cursor;
import android.net.Uri;

import com.huawei.nb.database.bean.DataBaseObject;
import com.huawei.nb.database.bean.IndexField;
import com.huawei.nb.database.bean.IndexMapping;
import com.huawei.nb.searchmanager.utils.TextUtils;

import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.document.NumericDocValuesField;
import org.apache.lucene.document.SortedDocValuesField;
import org.apache.lucene.util.BytesRef;

public class CalendarDocumentBuilder extends LuceneIndexManager {
    public Document buildDocument(Cursor cursor, int userId) {
        // Both lookups filter by the calendar service type's ordinal, so the stored type values
        // depend on the enum's declaration order.
        List<DataBaseObject> indexFields = queryObjects(IndexField.class, "indexType", ServiceType.CALENDAR_SERVICE_TYPE.ordinal());
        if (indexFields.isEmpty()) {
            return null;
        }

        List<DataBaseObject> indexMappingFields = queryObjects(IndexMapping.class, "indexMappingType", ServiceType.CALENDAR_SERVICE_TYPE.ordinal());
        if (indexMappingFields.isEmpty()) {
            return null;
        }
        return buildFields(cursor, userId, indexFields, indexMappingFields);

    }

    private Document buildFields(Cursor cursor, int userId, List<DataBaseObject> indexFieldList, List<DataBaseObject> indexMappingFieldList) {
        Document document = new Document();
        // Computed once before the loop and shared by the suggest_text_5 and
        // suggest_intent_extra_data columns.
        String eventTime = getEventTime(cursor);
        for (int i = 0, size = indexFieldList.size(); i < size; i++) {
            IndexField field = (IndexField) indexFieldList.get(i);
            // A null entry is skipped rather than failing the whole document.
            if (field == null) {
                continue;
            }
            String sourceColumn = field.getFieldName();
            String suggestColumn = IndexUtils.mapSuggestColumn(sourceColumn);
            String mappingField = getMappingField(sourceColumn, indexMappingFieldList);
            FieldType fieldType = IndexUtils.createFieldType(field);
            if ("mutators".equals(suggestColumn)) {
                document.add(new Field(suggestColumn, getStringColumn(mappingField, cursor), fieldType));
            } else if ("_id".equals(suggestColumn)) {
                String id = getStringColumn(mappingField, cursor);
                // The id gets an "id" prefix and is stored both as a field and as a sorted doc
                // value, so 42 becomes "id42".
                document.add(new Field(suggestColumn, "id" + id, fieldType));
                document.add(new SortedDocValuesField(suggestColumn, new BytesRef("id" + id)));
            } else if ("suggest_text_1".equals(suggestColumn)) {
                document.add(new Field(suggestColumn, getStringColumn(mappingField, cursor), fieldType));
            } else if ("suggest_text_2".equals(suggestColumn)) {
                document.add(new Field(suggestColumn, getStringColumn(mappingField, cursor), fieldType));
            } else if ("description".equals(suggestColumn)) {
                //描述信息
                document.add(new Field(suggestColumn, getStringColumn(mappingField, cursor), fieldType));
            } else if ("suggest_text_4".equals(suggestColumn)) {
                String text = getStringColumn(mappingField, cursor);
                // Empty text adds nothing; otherwise the text must parse as a long for the doc
                // value and point fields, and non-numeric text throws NumberFormatException.
                if (!TextUtils.isEmpty(text)) {
                    document.add(new Field(suggestColumn, text, fieldType));
                    document.add(new NumericDocValuesField(suggestColumn, Long.parseLong(text)));
                    document.add(new LongPoint(suggestColumn, Long.parseLong(text)));
                }
            } else if ("suggest_text_5".equals(suggestColumn)) {
                //事件完成时间
                document.add(new Field(suggestColumn, eventTime, fieldType));
            } else if ("visible".equals(suggestColumn)) {
                document.add(new Field(suggestColumn, getStringColumn(mappingField, cursor), fieldType));
            } else if ("suggest_intent_data".equals(suggestColumn)) {
                //点击后事件跳转URI
                document.add(new Field(suggestColumn, buildContentUri(mappingField, cursor, "Events"), fieldType));
            } else if ("suggest_intent_extra_data".equals(suggestColumn)) {
                // Joins the column value, the end time and two literal zeros with slashes, for
                // example "42/5401000/0/0".
                document.add(new Field(suggestColumn, getStringColumn(mappingField, cursor) + "/" + eventTime + "/" + 0 + "/" + 0, fieldType));
            } else if ("userId".equals(suggestColumn)) {
                document.add(new Field(suggestColumn, UserUtils.getUserTag(userId), fieldType));
            } else if ("dtend".equals(suggestColumn)) {
                document.add(new Field(suggestColumn, getStringColumn(mappingField, cursor), fieldType));
            } else if ("duration".equals(suggestColumn)) {
                document.add(new Field(suggestColumn, getStringColumn(mappingField, cursor), fieldType));
            } else {
                // Any suggestion column not handled above is still added, with an empty value.
                document.add(new Field(suggestColumn, "", fieldType));
            }

        }

        return document;
    }

    private String buildContentUri(String index, Cursor db, String table) {
        String[] pkIndexes = index.split(",");
        Uri uri = Uri.parse("content://com.android.calendar/");
        if (pkIndexes.length > 0 && !TextUtils.isEmpty(pkIndexes[0])) {
            String pk = db.getString(Integer.parseInt(pkIndexes[0]));
            uri = uri.buildUpon().appendPath(table).appendPath(pk).build();
        }
        return uri.toString();
    }

    /**
     * Column 6 is read as the end time. Only when it is null are column 8 (duration text) and
     * column 5 (start as a long) used to derive it, so the cursor must follow that column layout.
     */
    private String getEventTime(Cursor cursor) {
        String endTimeString = cursor.getString(6);
        if (endTimeString == null) {
            String durationString = cursor.getString(8);
            long startTime = cursor.getLong(5);

            return addDuration(durationString, startTime);
        }
        return endTimeString;

    }

    /**
     * Adds a duration written like "P1DT2H" to start in milliseconds and returns the sum as text;
     * an empty duration returns start unchanged.
     */
    private static String addDuration(String duration, long start) {
        if (TextUtils.isEmpty(duration)) {
            return String.valueOf(start);
        }

        int i = 0;
        int sign = 1;
        int len = duration.length();

        int intValue = 0;

        int second = 0;
        int minute = 0;
        int hour = 0;
        int day = 0;
        int week = 0;

        // Digits accumulate until a unit letter W, D, H, M or S stores and resets them. Other
        // letters such as P and T are ignored, and digits with no trailing unit are dropped. A '-'
        // anywhere negates the whole duration, so "-P1DT2H" gives sign -1, day 1 and hour 2.
        while (i < len) {
            char c = duration.charAt(i);
            if (c == '-') {
                sign = -1;
            }
            if (c >= '0' && c <= '9') {
                intValue = intValue * 10 + (c - '0');
            }
            if (c == 'W') {
                week = intValue;
                intValue = 0;
            }
            if (c == 'D') {
                day = intValue;
                intValue = 0;
            }
            if (c == 'H') {
                hour = intValue;
                intValue = 0;
            }
            if (c == 'M') {
                minute = intValue;
                intValue = 0;
            }
            if (c == 'S') {
                second = intValue;
                intValue = 0;
            }
            i++;
        }

        // Each int is multiplied by a long constant, so the arithmetic is done in long. The
        // example above gives 86,400,000 + 7,200,000 = 93,600,000 ms, which is subtracted from
        // start.
        long duration_ms = second * 1000L + minute * 60000L + hour * 3600000L + day * 86400000L + week * 86400000L * 7L;

        return String.valueOf(start + sign * duration_ms);
    }
}
