/*
 * Writes the notepad bank through a NotepadDocumentBuilder. insertIndex adds one document per
 * provider row, deleteIndex removes documents by id and user, and updateIndex runs delete and then
 * insert for the same ids. Each path commits the builder in every outcome and returns 1 on success
 * and 0 on failure; insertIndex returns 2 when building stops midway.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;

import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

/**
 * Maintains the notepad index bank; documents are keyed by "_id" with an "id" prefix plus a
 * "userId" tag, as in the calendar bank.
 */
public class NotepadIndexManager extends BaseIndexManager {
    private static final String TAG = "NotepadIndexManager";
    private NotepadDocumentBuilder indexStore;

    public NotepadIndexManager() {
        this.indexStore = new NotepadDocumentBuilder();
    }

    @Override
    public int insertIndex(CursorParser parser, Context context, List<String> queryIds, int userId,
        boolean isMigrationComplete, boolean isFirstTime) {
        DSLog.it(TAG, "insertIndex starts.");
        Cursor cursor = null;
        try {
            // The bank name depends on the migration state; a false here returns 0 before any
            // query is made.
            if (!indexStore.deleteWithPrefix(isMigrationComplete ? "notepad" : "notepad.temp")) {
                return 0;
            }
            cursor = parser.query(context, queryIds, userId);
            // When checkCursor gives 0, the documents that buildIdQuery selects for these ids and
            // this user are removed, and the call succeeds.
            if (checkCursor(cursor) == 0) {
                Query deleteQuery = indexStore.buildIdQuery(queryIds, userId);
                indexStore.deleteByQuery(deleteQuery);
                return 1;
            }
            while (cursor.moveToNext()) {
                // Only a later full build (queryIds null, not the first time) can be stopped by
                // the controller; targeted inserts and the first build always run to the end.
                if (!isFirstTime && queryIds == null
                    && !IndexBuildController.getInstance(context).isAllowBuildIndex(true)) {
                    DSLog.et(TAG, "not allowed to build notepad index, need charging and screen off.");
                    return 2;
                }
                Document document = indexStore.buildDocument(cursor, userId, parser, context);
                // A single null document or failed add ends the whole run with 0, but earlier
                // documents are still committed by the finally block.
                if (document == null || !indexStore.addDocument(document)) {
                    DSLog.et(TAG, "build notepad index error");
                    return 0;
                }
            }
        } catch (RuntimeException e) {
            DSLog.et(TAG, "insertIndex has RuntimeException: %s.", e.getMessage());
            return 0;
        } finally {
            DbUtils.closeCursor(cursor);
            indexStore.commit2();
        }
        DSLog.it(TAG, "insertIndex ends successfully.");
        statisticIndexOp(2, 0);
        return 1;
    }

    @Override
    public int deleteIndex(List<String> deleteIds, int userId) {
        DSLog.it(TAG, "deleteIndex starts.");
        // When checkList gives 0, nothing is deleted, yet pending changes are committed and 1 is
        // returned.
        if (checkList(deleteIds) == 0) {
            indexStore.commit2();
            return 1;
        }
        try {
            if (!indexStore.deleteWithPrefix("notepad")) {
                return 0;
            }
            List<Query> queries = new ArrayList<>();
            for (String id : deleteIds) {
                BooleanQuery.Builder combinedQuery = new BooleanQuery.Builder();
                // Example: id 7 becomes the term _id:id7, matched together with the user's tag.
                combinedQuery.add(new TermQuery(new Term("_id", "id" + id)), BooleanClause.Occur.MUST);
                combinedQuery.add(new TermQuery(new Term("userId", UserUtils.getUserTag(userId))),
                    BooleanClause.Occur.MUST);
                queries.add(combinedQuery.build());
            }
            // All the queries go in one call.
            if (!indexStore.deleteQueries(queries)) {
                DSLog.et(TAG, "delete notepad index error");
                return 0;
            }
        } catch (RuntimeException e) {
            DSLog.et(TAG, "deleteIndex has RuntimeException: %s.", e.getMessage());
            return 0;
        } finally {
            indexStore.commit2();
        }
        DSLog.it(TAG, "deleteIndex ends successfully.");
        statisticIndexOp(2, 2);
        return 1;
    }

    @Override
    public int updateIndex(CursorParser parser, Context context, List<String> queryIds, int userId) {
        DSLog.it(TAG, "updateIndex starts.");
        int isDeleted = deleteIndex(queryIds, userId);
        if (isDeleted > 0) {
            // Reinserts into the notepad bank as a non-first build. Because ids are passed, the
            // controller check is skipped unless queryIds is null.
            int add = insertIndex(parser, context, queryIds, userId, true, false);
            // A 2 from the insert also counts as success here and is returned as it is.
            if (add > 0) {
                statisticIndexOp(2, 1);
                return add;
            }
        }
        DSLog.it(TAG, "updateIndex ends unsuccessfully.");
        return 0;
    }
}
