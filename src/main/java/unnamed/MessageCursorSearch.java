/*
 * Turns Lucene documents for text and multimedia messages into a MatrixCursor of suggestion rows.
 * buildCursor first drops documents that the message store no longer confirms. Documents are split
 * by whether their _id contains "mms", and each group is queried through a CursorParser. A
 * document is kept when its stored suggest_text_4 date equals the date the store returns for the
 * same id. Each surviving document is then mapped field by field into a row laid out in
 * PROJECTION_COLUMNS order. The provider reports itself unavailable when SMS is restricted for the
 * current user.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import com.huawei.nb.searchmanager.utils.TextUtils;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexableField;

/**
 * Searches SMS and MMS documents and builds suggestion cursors
 */
public class MessageCursorSearch extends SearchProviderBase {
    /**
     * Column order of every row built by toRow. row[i] is filled from the map entry whose key
     * equals column i, and a column with no matching field stays null in that row.
     */
    private static final String[] PROJECTION_COLUMNS = new String[] {
        "_id",
        "suggest_text_1",
        "suggest_text_3",
        "suggest_text_4",
        "suggest_icon_1",
        "suggest_intent_data",
        "suggest_intent_extra_data",
        "score",
    };

    public MessageCursorSearch() {
        // docStore is inherited from SearchProviderBase and is set here to an MmsDocumentSearch.
        docStore = new MmsDocumentSearch();
    }

    @Override
    public boolean isAvailable(Context context) {
        // Returns false only when the current user is restricted from SMS; in every other case the
        // provider is available.
        if (UserUtils.isSmsRestricted(context, UserUtils.getCurrentUserId())) {
            DSLog.et("SmsIndexSearchManager", "mms permission denied");
            return false;
        }
        return true;
    }

    @Override
    public Cursor buildCursor(Context context, String query, String table, List<Document> docList) {
        // A null or empty list yields null rather than an empty cursor, so callers must handle a
        // null Cursor.
        if (docList == null || docList.size() == 0) {
            DSLog.et("SmsIndexSearchManager", "docList is null");
            return null;
        }
        final MatrixCursor cursor = new MatrixCursor(PROJECTION_COLUMNS);
        int docListSize = docList.size();
        DSLog.dt("SmsIndexSearchManager", "KeyPoint docList: inputSize:%s  %s", docListSize, query);

        // Documents the message store does not confirm are dropped here. Rows come out with all
        // multimedia documents first and then the text ones, not in input order.
        List<Document> validList = filterValidDocs(context, docList);

        for (Document newDoc : validList) {
            cursor.addRow(toRow(context, newDoc));
        }
        DSLog.dt("SmsIndexSearchManager", "KeyPoint docList: inputSize:%s validSize:%s %s", docListSize,
            validList.size(), query);
        return cursor;
    }

    /**
     * Keeps the documents whose stored date still matches the message database.
     */
    private List<Document> filterValidDocs(Context context, List<Document> docs) {
        List<Document> validDocs = new ArrayList<>();
        List<Document> mmsDocs = new ArrayList<>();
        List<Document> smsDocs = new ArrayList<>();
        List<Document> validMmsDocs = new ArrayList<>();
        List<Document> validSmsDocs = new ArrayList<>();
        // Documents with no _id are dropped. The rest are split by whether the id contains "mms":
        // "mms42" goes to the multimedia group and "42" to the text group.
        for (Document doc : docs) {
            final String sourceId = doc.get("_id");
            if (sourceId == null || sourceId.isEmpty()) {
                continue;
            }
            if (sourceId.contains("mms")) {
                mmsDocs.add(doc);
            } else {
                smsDocs.add(doc);
            }
        }
        // Each group is queried only when it is non-empty, so an input made only of text documents
        // makes no multimedia query.
        if (!mmsDocs.isEmpty()) {
            CursorParser mmsParser = new MmsParser();
            validMmsDocs = filterMmsDocs(mmsParser, context, mmsDocs);
        }
        if (!smsDocs.isEmpty()) {
            CursorParser smsParser = new SmsParser();
            validSmsDocs = filterSmsDocs(smsParser, context, smsDocs);
        }
        validDocs.addAll(validMmsDocs);
        validDocs.addAll(validSmsDocs);
        return validDocs;
    }

    /**
     * Matches multimedia documents by their _id with "mms" removed, queried through
     * MmsIndexManager. A document is kept when its suggest_text_4 equals the date column of the
     * store row with that _id. A null cursor or a missing date or _id column returns an empty
     * list, so every document in the group is dropped.
     */
    private List<Document> filterMmsDocs(CursorParser cursorParser, Context context, List<Document> docs) {
        Map<String, String> sourceIdMap = new HashMap<>();
        Map<String, String> dateFromMmsDb = new HashMap<>();
        List<String> sourceIds = new ArrayList<>();
        List<Document> validDocList = new ArrayList<>();
        for (Document doc : docs) {
            final String sourceId = doc.get("_id");
            if (sourceId == null || sourceId.isEmpty()) {
                continue;
            }
            // replace removes every occurrence of "mms", so an _id of exactly "mms" becomes empty
            // and is skipped.
            String realId = sourceId.replace("mms", "");
            if (realId == null || realId.isEmpty()) {
                continue;
            }
            sourceIdMap.put(sourceId, realId);
        }
        // Duplicate _id values collapse into one map entry and one queried id, but every document
        // is still checked in the loop below.
        sourceIds.addAll(sourceIdMap.values());
        MmsIndexManager indexManager = new MmsIndexManager();
        Cursor cursor = indexManager.queryCursor(context, cursorParser, sourceIds, 1);
        if (cursor == null) {
            return validDocList;
        }
        try {
            int dateColumnIndex = cursor.getColumnIndex("date");
            int idColumnIndex = cursor.getColumnIndex("_id");
            if (dateColumnIndex < 0 || idColumnIndex < 0) {
                return validDocList;
            }
            while (cursor.moveToNext()) {
                String date = cursor.getString(dateColumnIndex);
                String id = cursor.getString(idColumnIndex);
                if (id == null || id.isEmpty()) {
                    continue;
                }
                // When two rows carry the same id, the later row's date overwrites the earlier
                // one.
                dateFromMmsDb.put(id, date);
            }
            for (Document doc : docs) {
                String realId = sourceIdMap.get(doc.get("_id"));
                String docDate = doc.get("suggest_text_4");
                // realId is null for a document skipped above, and getOrDefault then returns null,
                // so such a document survives only with an empty date.
                String dateFromDb = dateFromMmsDb.getOrDefault(realId, null);
                if (docDate == null) {
                    continue;
                } else if (docDate.isEmpty() && dateFromDb == null) {
                    validDocList.add(doc);
                } else if (docDate.equals(dateFromDb)) {
                    validDocList.add(doc);
                } else {
                    DSLog.et("SmsIndexSearchManager", "KeyPoint isValidInMmsDb format error");
                }
            }
        } finally {
            // The cursor is closed on every path after the null check, including the early return
            // for missing columns.
            cursor.close();
        }
        return validDocList;
    }

    /**
     * Unlike the multimedia path, this matches documents by their source_id field and queries the
     * parser directly for the current user. A document without a source_id is left out of the
     * query but is still checked below. It survives only if its date is empty.
     */
    private List<Document> filterSmsDocs(CursorParser cursorParser, Context context, List<Document> docs) {
        Map<String, String> sourceIdMap = new HashMap<>();
        Map<String, String> dateFromSmsDb = new HashMap<>();
        List<String> sourceIds = new ArrayList<>();
        List<Document> validDocList = new ArrayList<>();
        for (Document doc : docs) {
            final String sourceId = doc.get("source_id");
            if (sourceId == null || sourceId.isEmpty()) {
                continue;
            }
            sourceIds.add(sourceId);
        }
        Cursor cursor = cursorParser.query(context, sourceIds, UserUtils.getCurrentUserId());
        if (cursor == null) {
            return validDocList;
        }
        try {
            int dateColumnIndex = cursor.getColumnIndex("date");
            // date2 is optional; when it is missing, its index is -1 and it is not read.
            int date2ColumnIndex = cursor.getColumnIndex("date2");
            int sourceIdIndex = cursor.getColumnIndex("source_id");
            if (dateColumnIndex < 0 || sourceIdIndex < 0) {
                return validDocList;
            }
            while (cursor.moveToNext()) {
                String date = cursor.getString(dateColumnIndex);
                String id = cursor.getString(sourceIdIndex);
                if (id == null || id.isEmpty()) {
                    continue;
                }
                // An empty or null date falls back to date2 when that column exists: date "" with
                // date2 "1700" stores "1700". A date still null afterwards leaves the id out of
                // the map, while an empty string is stored as is.
                if ((date == null || date.isEmpty()) && date2ColumnIndex >= 0) {
                    date = cursor.getString(date2ColumnIndex);
                }
                if (date == null) {
                    continue;
                }
                dateFromSmsDb.put(id, date);
            }
            for (Document doc : docs) {
                String sourceId = doc.get("source_id");
                String docDate = doc.get("suggest_text_4");
                String dateFromDb = dateFromSmsDb.getOrDefault(sourceId, null);
                if (docDate == null) {
                    continue;
                } else if (docDate.isEmpty() && dateFromDb == null) {
                    validDocList.add(doc);
                } else if (docDate.equals(dateFromDb)) {
                    validDocList.add(doc);
                } else {
                    DSLog.et("SmsIndexSearchManager", "KeyPoint isValidInMmsDb format error");
                }
            }
        } finally {
            // Closed on every path after the null check, including the early return for missing
            // columns.
            cursor.close();
        }
        return validDocList;
    }

    /**
     * Copies each stored field into a map keyed by the suggest column name returned from
     * IndexUtils.mapSuggestColumn. Dates are formatted and the score is read as a float along the
     * way. The map is then laid out in PROJECTION_COLUMNS order. A field whose mapped key matches
     * no branch is stored under its raw field name, so it reaches the row only if that raw name is
     * itself a projection column, such as _id.
     */
    private Object[] toRow(Context context, Document doc) {
        final List<IndexableField> fields = doc.getFields();
        final Object[] row = new Object[PROJECTION_COLUMNS.length];
        final Map<String, Object> map = new HashMap<>();

        int size = fields.size();
        for (int i = 0; i < size; i++) {
            IndexableField field = fields.get(i);
            String value = field.stringValue();
            String key = IndexUtils.mapSuggestColumn(field.name());
            if ("suggest_intent_data".equals(key)) {
                map.put("suggest_intent_data", value);
            } else if ("suggest_text_4".equals(key)) {
                // Dates are stored as epoch numbers; an empty value is kept as is, any other
                // non-numeric value throws NumberFormatException and aborts the whole cursor.
                String time = TextUtils.isEmpty(value)
                    ? value
                    : SearchDateUtils.formatRelativeTime(context, 102, Long.parseLong(value));
                map.put("suggest_text_4", time);
            } else if ("suggest_text_1".equals(key)) {
                map.put("suggest_text_1", value);
            } else if ("suggest_text_3".equals(key)) {
                // An empty suggest_text_3 falls back to the document's title field, which may
                // itself be null.
                if (TextUtils.isEmpty(value)) {
                    value = doc.get("title");
                }
                map.put("suggest_text_3", value);
            } else if ("suggest_icon_1".equals(key)) {
                map.put("suggest_icon_1", value);
            } else if ("score".equals(key)) {
                // The score field must hold a numeric value. It is stored under the raw field
                // name, not the mapped key.
                float score = field.numericValue().floatValue();
                map.put(field.name(), score);
            } else {
                map.put(field.name(), value);
            }
        }
        // Fields sharing a mapped key overwrite each other in the map, so the last one in field
        // order reaches the row.
        for (int i = 0; i < PROJECTION_COLUMNS.length; i++) {
            row[i] = map.get(PROJECTION_COLUMNS[i]);
        }
        return row;
    }
}
