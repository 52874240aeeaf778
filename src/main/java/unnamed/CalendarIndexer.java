/*
 * Keeps the calendar part of the search index in step with rows read through a CursorParser.
 * insertIndex adds documents, updateIndex replaces them row by row, and deleteIndex removes them
 * by id. Each method first calls deleteWithPrefix on the shared CalendarDocumentBuilder and
 * returns 0 if that fails. Each method commits the builder with commit2 in a finally block, so the
 * commit runs on every return path, failures included. The methods return 1 on success and 0 on
 * failure, and insertIndex can also return 2.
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

public class CalendarIndexer extends BaseIndexManager {
    private static final String TAG = "CalendarIndexManager";
    /**
     * The one builder that builds, adds, replaces, deletes and commits documents for all three
     * methods. It is created in the constructor and never replaced.
     */
    private CalendarDocumentBuilder indexStore;

    public CalendarIndexer() {
        this.indexStore = new CalendarDocumentBuilder();
    }

    /**
     * Reads rows for idArray and userId and adds one document per row. It returns 0 when the
     * prefix delete, a document add or a RuntimeException fails, 2 when a full build is not
     * allowed, and 1 otherwise.
     */
    @Override
    public int insertIndex(CursorParser parser, Context context, List<String> idArray, int userId, boolean isInMainThread, boolean doAddIndexNow) {
        DSLog.it(TAG, "insertIndex starts.");
        Cursor cursor = null;

        try {
            boolean isDelete;
            // The prefix handed to deleteWithPrefix depends on the thread flag: "calendar.temp"
            // off the main thread, "calendar" on it.
            if (!isInMainThread) {
                isDelete = indexStore.deleteWithPrefix("calendar.temp");
            } else {
                isDelete = indexStore.deleteWithPrefix("calendar");
            }
            if (!isDelete) {
                return 0;
            }

            cursor = parser.query(context, idArray, userId);
            // When checkCursor gives 0, nothing is added. Instead, the query that buildIdQuery
            // makes from idArray and userId is passed to deleteByQuery, and the call returns 1.
            if (checkCursor(cursor) == 0) {
                Query deleteQuery = this.indexStore.buildIdQuery(idArray, userId);
                this.indexStore.deleteByQuery(deleteQuery);
                return 1;
            }

            while (cursor.moveToNext()) {
                // Column 0 holds the package name. Rows from the contacts provider are skipped and
                // never indexed.
                String packageName = cursor.getString(0);
                if ("com.android.providers.contacts".equals(packageName)) {
                    continue;
                }
                // The build permission is checked only for a full build, where idArray is null and
                // doAddIndexNow is false. It is checked again on every row, so a build can stop
                // midway with 2, and documents already added are still committed by the finally
                // block.
                if (!doAddIndexNow && idArray == null
                    && !IndexBuildController.getInstance(context).isAllowBuildIndex(true)) {
                    DSLog.et(TAG, "not allowed to build calendar index, need charging and screen off.");
                    return 2;
                }
                Document document = indexStore.buildDocument(cursor, userId);
                // The first failed add ends the loop with 0. Earlier documents stay added and are
                // committed.
                if (!this.indexStore.addDocument(document)) {
                    DSLog.et(TAG, "build calendar index error");
                    return 0;
                }
            }
        } catch (RuntimeException e) {
            DSLog.et(TAG, "addIndex has RuntimeException: %s.", e.getMessage());
            return 0;
        } finally {
            // Runs after every return above, so even an early return of 0 commits whatever the
            // builder holds.
            DbUtils.closeCursor(cursor);
            indexStore.commit2();
        }
        DSLog.it(TAG, "insertIndex ends successfully.");
        statisticIndexOp(1, 0);
        return 1;
    }

    /**
     * Deletes documents whose _id term is "id" plus each list entry and whose userId term is this
     * user's tag. When checkList gives 0, the method commits and returns 1 without deleting
     * anything.
     */
    @Override
    public int deleteIndex(List<String> idList, int userId) {
        DSLog.it(TAG, "deleteIndex starts.");
        if (checkList(idList) == 0) {
            indexStore.commit2();
            return 1;
        }
        try {
            boolean isDelete = indexStore.deleteWithPrefix("calendar");
            if (!isDelete) {
                return 0;
            }
            List<Query> idQueryList = new ArrayList<>();
            int length = idList.size();
            for (int i = 0; i < length; i++) {
                String id = idList.get(i);
                // Both clauses are MUST, so a document matches only when id and user match
                // together. For example, id "42" for user 0 becomes _id "id42" AND userId
                // getUserTag(0). All the queries go to deleteQueries in one call.
                BooleanQuery.Builder combinedQuery = new BooleanQuery.Builder();
                TermQuery idQuery = new TermQuery(new Term("_id", "id" + id));
                TermQuery userIDQuery = new TermQuery(new Term("userId", UserUtils.getUserTag(userId)));
                combinedQuery.add(idQuery, BooleanClause.Occur.MUST);
                combinedQuery.add(userIDQuery, BooleanClause.Occur.MUST);
                idQueryList.add(combinedQuery.build());
            }
            if (!indexStore.deleteQueries(idQueryList)) {
                DSLog.et(TAG, "delete calendar index error");
                return 0;
            }
        } catch (RuntimeException e) {
            DSLog.et(TAG, "deleteIndex has RuntimeException: %s.", e.getMessage());
            return 0;
        } finally {
            indexStore.commit2();
        }
        DSLog.it(TAG, "deleteIndex ends successfully.");
        statisticIndexOp(1, 2);
        return 1;
    }

    /**
     * Replaces one document per row, matched on _id and user. It uses the same skip and
     * empty-cursor rules as insertIndex but has no build-permission check.
     */
    @Override
    public int updateIndex(CursorParser parser, Context context, List<String> idArray, int userId) {
        DSLog.it(TAG, "updateIndex starts.");
        Cursor cursor = null;

        try {
            boolean isDelete = indexStore.deleteWithPrefix("calendar");
            if (!isDelete) {
                return 0;
            }
            cursor = parser.query(context, idArray, userId);
            if (checkCursor(cursor) == 0) {
                Query deleteQuery = this.indexStore.buildIdQuery(idArray, userId);
                this.indexStore.deleteByQuery(deleteQuery);
                return 1;
            }
            while (cursor.moveToNext()) {
                String packageName = cursor.getString(0);
                if ("com.android.providers.contacts".equals(packageName)) {
                    continue;
                }
                // Column 1 holds the row id. It gets the same "id" prefix that deleteIndex uses,
                // so both methods address the same documents.
                Term term = new Term("_id", "id" + cursor.getString(1));
                BooleanQuery.Builder combinedQuery = new BooleanQuery.Builder();
                TermQuery idQuery = new TermQuery(term);
                String userTag = UserUtils.getUserTag(userId);
                TermQuery userIDQuery = new TermQuery(new Term("userId", userTag));
                combinedQuery.add(idQuery, BooleanClause.Occur.MUST);
                combinedQuery.add(userIDQuery, BooleanClause.Occur.MUST);
                BooleanQuery query = combinedQuery.build();
                Document document = indexStore.buildDocument(cursor, userId);
                if (!this.indexStore.replaceDocument(query, document)) {
                    DSLog.et(TAG, "update calendar index error");
                    return 0;
                }
            }
        } catch (RuntimeException e) {
            DSLog.et(TAG, "updateIndex has RuntimeException: %s.", e.getMessage());
            return 0;
        } finally {
            DbUtils.closeCursor(cursor);
            indexStore.commit2();
        }
        DSLog.it(TAG, "update calendar index ends successfully.");
        statisticIndexOp(1, 1);
        return 1;
    }
}
