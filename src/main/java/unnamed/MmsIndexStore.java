/*
 * Turns one row of an MMS cursor into a Lucene document, guided by two configuration sets read for
 * the MMS service type. One set lists which fields to emit with their store and index flags; the
 * other maps each field to cursor columns. Each field's value comes from a cursor column, from a
 * caller-supplied value, or from a derived string such as an intent URI. Fields that are not
 * recognised are still added with an empty value. Small helpers read the first column named in a
 * comma-separated mapping and replace nulls with defaults.
 */
package unnamed;

import android.database.Cursor;
import android.net.Uri;

import com.huawei.nb.database.bean.IndexField;
import com.huawei.nb.database.bean.IndexMapping;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.document.NumericDocValuesField;
import org.apache.lucene.document.SortedDocValuesField;
import org.apache.lucene.util.BytesRef;

public class MmsIndexStore  extends LuceneIndexManager{



    /**
     * Returns null when either configuration list is empty; otherwise it emits one field per
     * non-null IndexField entry, in list order.
     */
    public Document buildMmsDocument(Cursor cursor, String smsId, String title, String sender, String subject) {
        Document document = new Document();
        Class type = IndexField.class;
        int indexType = ServiceType.MMS_SERVICE_TYPE.ordinal();
        List listFields = this.queryObjects(type, "indexType", indexType);

        Class typeMapping = IndexMapping.class;
        int mappingType = ServiceType.MMS_SERVICE_TYPE.ordinal();
        List listCustoms = this.queryObjects(typeMapping, "indexMappingType", mappingType);
        if (!listFields.isEmpty() && !listCustoms.isEmpty()) {
            // A null "text" column sets flag, which later adds subject=true to the intent URI.
            String mark = cursor.getString(cursor.getColumnIndex("text"));
            boolean flag = mark == null;
            int listSize = listFields.size();

            for (int i = 0; i < listSize; ++i) {
                IndexField field = (IndexField) listFields.get(i);
                if (field != null) {
                    String fN = field.getFieldName();
                    String columnName = IndexUtils.mapSuggestColumn(fN);
                    String columnField = this.getMappingField(fN, listCustoms);
                    FieldType fieldType = IndexUtils.createFieldType(field);
                    // This column uses getStringColumn, so its mapping must be a numeric column
                    // index, while the name-based helpers below expect column names.
                    if ("_id".equals(columnName)) {
                        String _id = this.getStringColumn(columnField, cursor);
                        // The "mms" prefix is applied to both the indexed field and its sort
                        // value, so row 12 becomes "mms12" in both places.
                        document.add(new Field(columnName, "mms" + _id, fieldType));
                        document.add(new SortedDocValuesField(columnName, new BytesRef("mms" + _id)));
                    } else if ("source_id".equals(columnName)) {
                        String sourceId = this.getStringColumn(columnField, cursor);
                        document.add(new Field(columnName, sourceId, fieldType));
                    } else if ("title".equals(columnName)) {
                        document.add(new Field(columnName, subject, fieldType));
                    } else if ("suggest_text_3".equals(columnName)) {
                        String bodyText = this.getStringColumn(columnField, cursor);
                        bodyText = IndexUtils.flattenLineBreaks(bodyText);
                        document.add(new Field(columnName, bodyText, fieldType));
                    } else if ("address".equals(columnName)) {
                        document.add(new Field(columnName, sender, fieldType));
                    } else if ("suggest_text_1".equals(columnName)) {
                        document.add(new Field(columnName, title, fieldType));
                    } else if ("suggest_text_4".equals(columnName)) {
                        // The date string is parsed as a long twice; a null column gives "", and
                        // parsing that throws NumberFormatException out of this method.
                        String dateValue = this.getColumnString(columnField, cursor);
                        document.add(new Field(columnName, dateValue, fieldType));
                        document.add(new NumericDocValuesField(columnName, Long.parseLong(dateValue)));
                        document.add(new LongPoint(columnName, Long.parseLong(dateValue)));
                    } else if ("table_to_use".equals(columnName)) {
                        String value = this.getColumnText(columnField, cursor);
                        document.add(new Field(columnName, value, fieldType));
                    } else if ("suggest_intent_data".equals(columnName)) {
                        String value = this.buildIntentData(columnField, cursor, flag);
                        document.add(new Field(columnName, value, fieldType));
                    } else if ("suggest_intent_extra_data".equals(columnName)) {
                        String value = this.getColumnOrDefault(columnField, cursor, subject);
                        document.add(new Field(columnName, value, fieldType));
                    } else if ("suggest_icon_1".equals(columnName)) {
                        document.add(new Field(columnName, smsId, fieldType));
                    } else {
                        document.add(new Field(columnName, "", fieldType));
                    }
                }
            }

            return document;
        } else {
            return null;
        }
    }

    /**
     * Reinterprets the characters as ISO-8859-1 bytes and decodes them as UTF-8, then replaces the
     * platform line separator with spaces. A null title gives "", and an encoding failure returns
     * the input unchanged.
     */
    public String getTitle(String title) {
        if (title != null) {
            try {
                title = new String(title.getBytes("ISO8859_1"), "utf-8");
                return title.replaceAll(System.lineSeparator(), " ");
            } catch (UnsupportedEncodingException e) {
                DSLog.et("MmsIndexManagerService", "getTitle has exception, errMsg: %s", e.getMessage());
                return title;
            }
        } else {
            return "";
        }
    }

    private String buildIntentData(String columnField, Cursor cursor, boolean keyDefault) {
        String[] fields = columnField.split(",");
        Uri uri = Uri.parse("content://com.android.mms.SuggestionsProvider/mms/");
        if (keyDefault) {
            uri = uri.buildUpon().appendQueryParameter("subject", "true").build();
        }

        if (fields.length > 0) {
            String sourceId = cursor.getString(cursor.getColumnIndex(fields[0]));
            uri = uri.buildUpon()
                    .appendQueryParameter("source_id", sourceId)
                    .appendQueryParameter("table_to_use", "2")
                    .build();
        }

        return uri.toString();
    }

    /**
     * Falls back to keyDefault, the caller's subject, when the column value is null.
     */
    private String getColumnOrDefault(String columnField, Cursor cursor, String keyDefault) {
        String[] fields = columnField.split(",");
        String columnValue = null;
        if (fields.length > 0) {
            columnValue = cursor.getString(cursor.getColumnIndex(fields[0]));
        }

        return columnValue != null ? columnValue : keyDefault;
    }

    /**
     * A null column value becomes "" so it can go straight into a Field.
     */
    private String getColumnString(String columnField, Cursor cursor) {
        String[] fields = columnField.split(",");
        String columnValue = null;
        if (fields.length > 0) {
            columnValue = cursor.getString(cursor.getColumnIndex(fields[0]));
        }
        return columnValue == null ? "" : columnValue;
    }

    /**
     * Behaves exactly like getColumnString: the first mapped column is read by name and null
     * becomes "".
     */
    private String getColumnText(String columnField, Cursor cursor) {
        String[] fields = columnField.split(",");
        String columnValue = null;
        if (fields.length > 0) {
            columnValue = cursor.getString(cursor.getColumnIndex(fields[0]));
        }
        return columnValue == null ? "" : columnValue;
    }
}
