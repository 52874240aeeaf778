/*
 * Turns rows of a fixed eight-column shape into intent documents. A CursorParser supplies the
 * rows, and the IndexField and IndexMapping rows of the intent type say which fields to build and
 * from which column. Each document replaces any earlier one with the same _id, userId and
 * businessType. The no-argument constructor reads launcher activities, while subclasses pass their
 * own parser through the protected constructor. Whatever was written is committed in every
 * outcome, including a stop midway.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;

import com.huawei.nb.database.bean.IndexField;
import com.huawei.nb.database.bean.IndexMapping;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.TermQuery;

/**
 * Builds the intent bank from rows of (_id, userId, name, text1..text4, businessType): here the
 * launcher activities (business type 0); the subclasses read contacts, settings and gallery
 * albums. Names are also indexed as their pinyin and its abbreviation, unstored, so that the
 * intent search finds them by either.
 */
public class IntentIndexRouter extends LuceneIndexManager {
    /**
     * Column order shared by every parser here and in the subclasses; each row must fill all eight
     * columns.
     */
    protected static final String[] COLUMNS = {
        "_id", "userId", "name", "text1", "text2", "text3", "text4", "businessType"
    };

    private static final String TAG = "IntentIndexRouter";

    private final CursorParser parser;

    public IntentIndexRouter() {
        this(IntentIndexRouter::queryLauncherActivities);
    }

    protected IntentIndexRouter(CursorParser parser) {
        this.parser = parser;
    }

    private static Cursor queryLauncherActivities(Context context, List<String> ids, int userId) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        PackageManager packageManager = context.getPackageManager();
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        for (ResolveInfo info : packageManager.queryIntentActivities(intent, 0)) {
            String pkgName = info.activityInfo.packageName;
            // A null ids list takes every launcher activity; otherwise only activities whose
            // package is listed are taken.
            if (ids == null || ids.contains(pkgName)) {
                String label = String.valueOf(info.loadLabel(packageManager));
                // Example: package a.b with activity a.b.Main gives the _id "a.b/a.b.Main", and
                // the label fills both name and text4.
                cursor.addRow(new Object[]{pkgName + "/" + info.activityInfo.name, userId, label, pkgName,
                    info.activityInfo.name, "reserved", label, "0"});
            }
        }
        return cursor;
    }

    /**
     * Writes the rows into "intent", or into "intent.temp" while migrating. Returns 1 when done,
     * 2 when building is not allowed now and 0 on an error.
     */
    public int insertIndex(Context context, List<String> ids, int userId, boolean isMigrating, boolean isRebuild) {
        Cursor cursor = null;
        try {
            String bank = isMigrating ? "intent.temp" : "intent";
            // Failing to open the writer returns 0, though the finally block still runs.
            if (!openWriter(FileUtils3.getPackageIndexPath(bank), AnalyzerConfig.createDefaultNGramAnalyzer(), null)) {
                return 0;
            }
            List<IndexField> indexFields = queryObjects(IndexField.class, "indexType",
                ServiceType.INTENT_SERVICE_TYPE.ordinal());
            List<IndexMapping> indexMappings = queryObjects(IndexMapping.class, "indexMappingType",
                ServiceType.INTENT_SERVICE_TYPE.ordinal());
            cursor = parser.query(context, ids, userId);
            // A null cursor counts as nothing to index and returns 1; missing field or mapping
            // rows return 0.
            if (cursor == null || indexFields.isEmpty() || indexMappings.isEmpty()) {
                DSLog.et(TAG, "no intent rows or no intent fields");
                return cursor == null ? 1 : 0;
            }
            while (cursor.moveToNext()) {
                // Rebuilds run to the end. Other builds stop with 2 as soon as the controller
                // disallows building, which is checked before each row.
                if (!isRebuild && !IndexBuildController.getInstance(context).isAllowBuildIndex(true)) {
                    DSLog.et(TAG, "not allowed to build intent index, need charging and screen off.");
                    return 2;
                }
                Document document = buildDocument(cursor, userId, indexFields, indexMappings);
                BooleanQuery.Builder key = new BooleanQuery.Builder();
                // The key uses the document's own values, where userId is already the user tag, so
                // indexing a row again replaces its document instead of adding a second one.
                for (String keyField : new String[]{"_id", "userId", "businessType"}) {
                    key.add(new TermQuery(new Term(keyField, document.get(keyField))), BooleanClause.Occur.MUST);
                }
                if (!replaceDocument(key.build(), document)) {
                    return 0;
                }
            }
        } catch (RuntimeException e) {
            DSLog.et(TAG, "insertIndex has RuntimeException: %s.", e.getMessage());
            return 0;
        } finally {
            DbUtils.closeCursor(cursor);
            // Runs on every exit, so documents replaced before an error or a stop are committed.
            commit2();
        }
        return 1;
    }

    private Document buildDocument(Cursor cursor, int userId, List<IndexField> indexFields,
        List<IndexMapping> indexMappings) {
        Document document = new Document();
        for (IndexField indexField : indexFields) {
            String fieldName = indexField.getFieldName();
            FieldType fieldType = IndexUtils.createFieldType(indexField);
            // userId always comes from the argument, as a tag, and not from the row's column.
            String value = "userId".equals(fieldName) ? UserUtils.getUserTag(userId)
                : getStringColumn(getMappingField(fieldName, indexMappings), cursor);
            document.add(new Field(fieldName, value, fieldType));
            if ("name".equals(fieldName)) {
                String pinyin = new PinyinConverter().toPinyin(value);
                PinyinService pinyinService = new PinyinService();
                pinyinService.parse(pinyin);
                // The copies keep the name field's index options but are unstored, so they add no
                // stored values to the document.
                FieldType pinyinType = new FieldType(fieldType);
                pinyinType.setStored(false);
                // The syllables are joined, so "wei xin" is indexed as "weixin".
                document.add(new Field(fieldName, pinyin.replace(" ", ""), pinyinType));
                FieldType abbrType = new FieldType(pinyinType);
                // Abbreviations are indexed untokenized, so each one is a single whole term.
                abbrType.setTokenized(false);
                for (String abbr : pinyinService.getAbbrPinyin()) {
                    document.add(new Field(fieldName, abbr, abbrType));
                }
            }
        }
        return document;
    }
}
