/*
 * Turns one note row from a Cursor into a Lucene Document for the notepad search index.
 * buildDocument first loads the notepad IndexField and IndexMapping definitions. It then splits
 * the note text in cursor column "1" into a first-line title and the remaining body. Next it walks
 * the IndexFields, maps each field name to a document field name and fills that field from the
 * title, the body, a mapped cursor column, the user tag or a derived value. Attachment paths come
 * from a NotesParser query, and the intent-data field gets a search URI built from the mapped id
 * column.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.huawei.nb.database.bean.IndexField;
import com.huawei.nb.database.bean.IndexMapping;
import com.huawei.nb.searchmanager.utils.TextUtils;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.NumericDocValuesField;
import org.apache.lucene.document.SortedDocValuesField;
import org.apache.lucene.util.BytesRef;

/**
 * 构造便签Document的工具类
 */
public class NotepadDocumentBuilder extends DocumentBuilder {
    private static final String TAG = "NotepadIndexManagerService";

    /**
     * Returns null when either definition list is empty, so callers must treat null as nothing to
     * index. Otherwise each non-null IndexField adds at least one field, except suggest_text_3
     * when its column is empty.
     */
    @Override
    public Document buildDocument(Cursor cursor, int userId, CursorParser parser, Context mContext) {
        Document doc = new Document();
        // 查出所有的IndexField
        List<IndexField> indexFields = queryObjects(IndexField.class, "indexType",
                ServiceType.NOTEPAD_SERVICE_TYPE.ordinal());
        if (indexFields.isEmpty()) {
            return null;
        }

        // 查出所有的mapping字段
        List<IndexMapping> indexMappings = queryObjects(IndexMapping.class,
                "indexMappingType", ServiceType.NOTEPAD_SERVICE_TYPE.ordinal());
        if (indexMappings.isEmpty()) {
            return null;
        }

        int indexFieldsSize = indexFields.size();
        // The full note text is read once, before the loop, because title and body feed
        // suggest_text_1, suggest_text_2 and suggest_text_4 whatever order the IndexFields arrive
        // in; inside the loop the variable is reused as scratch.
        String content = getStringColumn("1", cursor);
        String title = "";
        String subIndex = "";
        if (!TextUtils.isEmpty(content)) {
            String[] contents = content.split("\n");
            // A text made only of newlines splits into an empty array, because split drops
            // trailing empty strings, so this guard leaves title and body empty instead of
            // indexing element 0.
            if (contents.length > 0) {
                title = contents[0];
                String subContent = content.substring(title.length());
                // Example: "Shopping\nmilk\neggs" gives title "Shopping"; the substring is
                // "\nmilk\neggs", and removing its first newline leaves the body "milk\neggs". A
                // one-line note leaves the body "".
                subIndex = subContent.replaceFirst("\n", "");
            }
        }

        for (int i = 0; i < indexFieldsSize; ++i) {
            IndexField indexField = indexFields.get(i);
            if (indexField == null) {
                continue;
            }

            String indexFieldColumn = indexField.getFieldName();
            // 映射为Document中的字段名
            String column = IndexUtils.mapSuggestColumn(indexFieldColumn);
            // mappingColumn is the cursor column, written as a numeric string, from which this
            // field's value is read; buildAttachmentDetail parses it as an int.
            String mappingColumn = getMappingField(indexFieldColumn, indexMappings);
            // 获取某一个IndexField字段对应的定制化底层存储设置
            FieldType fieldType = IndexUtils.createFieldType(indexField);
            if ("suggest_intent_data".equals(column)) {
                content = buildSearchUri(mappingColumn, cursor);
                doc.add(new Field(column, content, fieldType));
            } else if ("_id".equals(column)) {
                content = getStringColumn(mappingColumn, cursor);
                // The row id gets an "id" prefix (42 becomes "id42") and is also stored as a
                // sorted doc value, so results can be sorted on this field.
                doc.add(new Field(column, "id" + content, fieldType));
                doc.add(new SortedDocValuesField(column, new BytesRef("id" + content)));
            } else if ("userId".equals(column)) {
                doc.add(new Field(column, UserUtils.getUserTag(userId), fieldType));
            } else if ("suggest_icon_1".equals(column)) {
                // The icon is a fixed thumbnail content URI followed by the mapped column's value.
                content = "content://com.google.provider.NotePad/thumbs/" + getStringColumn(mappingColumn, cursor);
                doc.add(new Field(column, content, fieldType));
            } else if ("suggest_text_1".equals(column)) {
                doc.add(new Field(column, title, fieldType));
            } else if ("suggest_text_3".equals(column)) {
                content = getStringColumn(mappingColumn, cursor);
                // An empty timestamp column adds no field at all. A non-numeric value makes
                // Long.parseLong throw NumberFormatException, which propagates out of
                // buildDocument.
                if (!TextUtils.isEmpty(content)) {
                    doc.add(new Field(column, content, fieldType));
                    // The numeric doc value lets results be sorted on this column alongside the
                    // stored text.
                    doc.add(new NumericDocValuesField(column, Long.parseLong(content)));
                }
            } else if ("attachment_details".equals(column)) {
                content = buildAttachmentDetail(mappingColumn, cursor, parser, mContext, userId);
                doc.add(new Field(column, content, fieldType));
            } else if ("visible".equals(column)) {
                // 该列不为空时不可见
                content = getStringColumn(mappingColumn, cursor);
                // For example, a null or "" column yields "1" and any non-empty value such as "5"
                // yields "0".
                content = TextUtils.isEmpty(content) ? "1" : "0";
                doc.add(new Field(column, content, fieldType));
            } else if ("suggest_text_2".equals(column)) {
                doc.add(new Field(column, subIndex, fieldType));
            } else if ("suggest_text_4".equals(column)) {
                // Locale.ROOT keeps the lowercase form the same on every device locale, so
                // characters such as dotted and dotless i do not vary between users.
                doc.add(new Field(column, title.toLowerCase(Locale.ROOT), fieldType));
            } else {
                // Field names with no dedicated branch still get an empty field, so every known
                // IndexField is present in the Document.
                doc.add(new Field(column, "", fieldType));
            }
        }
        return doc;
    }

    /**
     * Returns "" unless the flag column holds 1. It then reads the attachment id from the next
     * column (mapping "5" reads column "6") and asks NotesParser for the matching attachment rows.
     * The result is column "0" of the first row, or "" when the id is empty, no row is found or
     * the parser is not a NotesParser.
     */
    private String buildAttachmentDetail(String mappingColumn, Cursor cursor, CursorParser cursorParser,
        Context context, int userId) {
        String attachmentDetail = "";
        int attachmentExist = getIntColumn(mappingColumn, cursor);
        if (attachmentExist != 1) {
            return attachmentDetail;
        }

        // 附件uuid位于附件标志列的下一列
        String attachmentUuid = String.valueOf(Integer.parseInt(mappingColumn) + 1);
        String prefixUuid = getStringColumn(attachmentUuid, cursor);
        if (prefixUuid == null || prefixUuid.isEmpty()) {
            DSLog.et(TAG, "buildAttachmentDetail prefixUuid is empty.");
            return "";
        }

        String filePath = null;
        if (cursorParser instanceof NotesParser) {
            NotesParser notesParser = (NotesParser) cursorParser;
            Cursor attachCursor = notesParser.queryAttachments(context, Collections.singletonList(prefixUuid), userId);
            // The try/finally closes the attachment cursor on every path, including the early
            // return for an empty result.
            try {
                if (attachCursor == null || attachCursor.getCount() == 0) {
                    DSLog.et(TAG, "buildAttachmentDetail attachCursor is empty.");
                    return "";
                }
                // Only the first matching row is used; further attachment rows are ignored.
                if (attachCursor.moveToNext()) {
                    filePath = getStringColumn("0", attachCursor);
                }
            } finally {
                if (attachCursor != null) {
                    attachCursor.close();
                }
            }
        }
        return filePath != null ? filePath : attachmentDetail;
    }

    /**
     * Builds the fixed search content URI with the query parameters NoteEditor=search and id set
     * to the mapped column's value, for example id=42.
     */
    private String buildSearchUri(String column, Cursor cursor) {
        return Uri.parse("content://com.google.provider.NotePad/search")
            .buildUpon()
            .appendQueryParameter("NoteEditor", "search")
            .appendQueryParameter("id", getStringColumn(column, cursor))
            .build()
            .toString();
    }
}
