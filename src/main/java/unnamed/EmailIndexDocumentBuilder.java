/*
 * Builds a Lucene document from one email row of a cursor. createDocument loads the email
 * index-field definitions and index mappings through queryObjects, then passes both lists to
 * populateDocument. populateDocument walks the field definitions. For each one it gets the field
 * name from IndexUtils.mapSuggestColumn and the source column from getMappingField, then adds a
 * value whose handling depends on that field name. buildDetailUri turns the mapped cursor column
 * indexes into a content URI for the message.
 */
package unnamed;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.huawei.nb.database.bean.DataBaseObject;
import com.huawei.nb.database.bean.IndexField;
import com.huawei.nb.database.bean.IndexMapping;

import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.NumericDocValuesField;
import org.apache.lucene.document.SortedDocValuesField;
import org.apache.lucene.util.BytesRef;

/**
 * Email索引构建器
 */
public class EmailIndexDocumentBuilder extends LuceneIndexManager {
    public Document createDocument(Cursor cursor, int userId) {
        List<DataBaseObject> indexFields = queryObjects(IndexField.class, "indexType",
                ServiceType.EMAIL_SERVICE_TYPE.ordinal());
        // Both lists are filtered by the email service type's ordinal. If either list is empty, no
        // document is built and callers receive null.
        if (indexFields.isEmpty()) {
            return null;
        }
        List<DataBaseObject> indexMappings = queryObjects(IndexMapping.class, "indexMappingType",
                ServiceType.EMAIL_SERVICE_TYPE.ordinal());
        if (indexMappings.isEmpty()) {
            return null;
        }
        return populateDocument(cursor, userId, indexFields, indexMappings);
    }

    private Document populateDocument(Cursor cursor, int userId, List<DataBaseObject> indexFields,
                                      List<DataBaseObject> indexMappings) {
        Document document = new Document();
        int start = 0;
        int end = indexFields.size();
        // Each IndexField entry adds one or two fields. Null entries are skipped.
        for (; start < end; ++start) {
            IndexField indexField = (IndexField) indexFields.get(start);
            if (indexField == null) {
                continue;
            }
            String indexName = indexField.getFieldName();
            String field = IndexUtils.mapSuggestColumn(indexName);
            String mapField = getMappingField(indexName, indexMappings);
            FieldType fieldType = IndexUtils.createFieldType(indexField);
            // The id is prefixed with "id" and also stored as a SortedDocValuesField so results
            // can be sorted on it. For example, a column value of 42 becomes "id42".
            if ("_id".equals(field)) {
                String value = getStringColumn(mapField, cursor);
                document.add(new Field(field, "id" + value, fieldType));
                document.add(new SortedDocValuesField(field,
                        new BytesRef("id" + value)));
            } else if ("suggest_text_1".equals(field)) {
                document.add(new Field(field, getStringColumn(mapField, cursor), fieldType));
            } else if ("suggest_text_2".equals(field)) {
                document.add(new Field(field, getStringColumn(mapField, cursor), fieldType));
            } else if ("fromList".equals(field)) {
                String fromList = getStringColumn(mapField, cursor);
                // Address lists longer than 30000 characters keep only their first 30000, so a
                // 30005-character list loses its last 5. Null or empty values pass through
                // unchanged.
                if (!TextUtils.isEmpty(fromList) && fromList.length() > 30000) {
                    fromList = fromList.substring(0, 30000);
                }
                document.add(new Field(field, fromList, fieldType));
            } else if ("toList".equals(field)) {
                String toList = getStringColumn(mapField, cursor);
                if (!TextUtils.isEmpty(toList) && toList.length() > 30000) {
                    toList = toList.substring(0, 30000);
                }
                document.add(new Field(field, toList, fieldType));
            } else if ("ccList".equals(field)) {
                String ccList = getStringColumn(mapField, cursor);
                if (!TextUtils.isEmpty(ccList) && ccList.length() > 30000) {
                    ccList = ccList.substring(0, 30000);
                }
                document.add(new Field(field, ccList, fieldType));
            } else if ("bccList".equals(field)) {
                String bccList = getStringColumn(mapField, cursor);
                if (!TextUtils.isEmpty(bccList) && bccList.length() > 30000) {
                    bccList = bccList.substring(0, 30000);
                }
                document.add(new Field(field, bccList, fieldType));
            } else if ("suggest_text_3".equals(field)) {
                document.add(new Field(field, getStringColumn(mapField, cursor), fieldType));
            } else if ("suggest_text_4".equals(field)) {
                String timeStamp = getStringColumn(mapField, cursor);
                document.add(new Field(field, timeStamp, fieldType));
                // The timestamp is also stored as a NumericDocValuesField. Long.parseLong throws
                // if the column value is null or not a whole number, and that exception escapes
                // createDocument.
                document.add(new NumericDocValuesField(field, Long.parseLong(timeStamp)));
            } else if ("suggest_intent_data".equals(field)) {
                document.add(new Field(field, buildDetailUri(mapField, cursor), fieldType));
            } else if ("userId".equals(field)) {
                // This value comes from the userId argument, not from the cursor.
                document.add(new Field(field, UserUtils.getUserTag(userId), fieldType));
            } else {
                // Any other field name is still added, with an empty string as its value.
                document.add(new Field(field, "", fieldType));
            }
        }
        return document;
    }

    private String buildDetailUri(String mapField, Cursor cursor) {
        // mapField is read as comma-separated cursor column indexes in the order account, mailbox,
        // message. For example, "0,3,5" reads account_id from column 0, mailbox_id from column 3
        // and message_id from column 5. With fewer entries, the later parameters are left out. A
        // non-numeric entry makes Integer.parseInt throw.
        String[] colums = mapField.split(",");
        String authority = "com.android.email.provider";
        Uri.Builder builder = Uri.parse("content://" + authority + "/" + "globalsearchDetail").buildUpon();
        if (colums.length > 0) {
            builder.appendQueryParameter("account_id", cursor.getString(Integer.parseInt(colums[0])));
        }
        if (colums.length > 1) {
            builder.appendQueryParameter("mailbox_id", cursor.getString(Integer.parseInt(colums[1])));
        }
        if (colums.length > 2) {
            builder.appendQueryParameter("message_id", cursor.getString(Integer.parseInt(colums[2])));
        }
        return builder.build().toString();
    }
}
