/*
 * Keeps an email search index in step with rows a CursorParser returns, using one
 * EmailIndexDocumentBuilder for every operation. Each of insertIndex, deleteIndex and updateIndex
 * first calls deleteWithPrefix and gives up with 0 when it returns false, then adds, deletes or
 * replaces documents, and calls commit2 in a finally block whatever happens. A document is matched
 * by an "_id" term of "id" plus the row id together with a "userId" term from
 * UserUtils.getUserTag. Results are 1 for success, 0 for failure and 2 when insertIndex is told to
 * stop building.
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

public class EmailIndexManager extends BaseIndexManager {
    private EmailIndexDocumentBuilder emailStore;

    public EmailIndexManager() {
        emailStore = new EmailIndexDocumentBuilder();
    }

    @Override
    public int insertIndex(CursorParser parser, Context context, List<String> queryIds, int userId,
        boolean isMigrationComplete, boolean isFirstTime) {
        DSLog.it("EmailIndexManager", "insertIndex starts, queryIds: %s, userId: %s, hasMigrated: %s, "
            + "isFirstTime: %s", queryIds, userId, isMigrationComplete, isFirstTime);
        Cursor cursor = null;
        try {
            // The prefix depends on migration: "email" once it is complete, "email.temp" before.
            if (isMigrationComplete ? !emailStore.deleteWithPrefix("email")
                    : !emailStore.deleteWithPrefix("email.temp")) {
                return 0;
            }
            cursor = parser.query(context, queryIds, userId);
            // A null or empty cursor removes the documents buildIdQuery matches for these ids and
            // this user and still counts as success, though no statistic is recorded; commit2 runs
            // in the finally block.
            if (checkCursor(cursor) == 0) {
                Query query = emailStore.buildIdQuery(queryIds, userId);
                emailStore.deleteByQuery(query);
                return 1;
            }
            int buildResult = buildEmailIndex(cursor, context, queryIds, userId, isFirstTime);
            // A result of 2 or 0 is passed on; documents added before the stop are still committed
            // by the finally block.
            if (buildResult != 1) {
                return buildResult;
            }
        } catch (RuntimeException e) {
            DSLog.et("EmailIndexManager", "addIndex has RuntimeException: %s.", e.getMessage());
            return 0;
        } finally {
            // The cursor is closed before the commit, on every path including early returns.
            DbUtils.closeCursor(cursor);
            emailStore.commit2();
        }
        DSLog.it("EmailIndexManager", "insertIndex ends successfully.");
        statisticIndexOp(0, 0);
        return 1;
    }

    /**
     * Adds a document for every cursor row.
     *
     * @return 1 when all rows were handled, 2 when building is not allowed now, 0 on an index error
     */
    private int buildEmailIndex(Cursor cursor, Context context, List<String> queryIds, int userId,
        boolean isFirstTime) {
        // getCount is read again on every pass, and rows are visited by absolute position.
        for (int index = 0; index < cursor.getCount(); index++) {
            try {
                cursor.moveToPosition(index);
                // The controller is asked only for a later full build, that is when isFirstTime is
                // false and queryIds is null; a refusal ends the loop with 2 and keeps the rows
                // already added.
                if (!isFirstTime && queryIds == null && !IndexBuildController.getInstance(context)
                    .isAllowBuildIndex(true)) {
                    DSLog.et("EmailIndexManager", "not allowed to build email index, need charging and screen off.");
                    return 2;
                }
                Document document = emailStore.createDocument(cursor, userId);
                if (!emailStore.addDocument(document)) {
                    DSLog.et("EmailIndexManager", "build email index error");
                    return 0;
                }
            } catch (Exception e) {
                DSLog.et("EmailIndexManager", "build email index exception:" + e.getMessage());
            }
        }
        return 1;
    }

    @Override
    public int deleteIndex(List<String> deleteIds, int userId) {
        DSLog.it("EmailIndexManager", "deleteIndex starts.");
        // A null or empty list commits and reports success without calling deleteWithPrefix.
        if (checkList(deleteIds) == 0) {
            emailStore.commit2();
            return 1;
        }
        try {
            if (!emailStore.deleteWithPrefix("email")) {
                return 0;
            }
            List<Query> queries = new ArrayList<>();
            int size = deleteIds.size();
            // Each id gets a query that needs both terms; id "42" gives "_id" = "id42" plus this
            // user's tag.
            for (int index = 0; index < size; index++) {
                String idStr = deleteIds.get(index);
                BooleanQuery.Builder query = new BooleanQuery.Builder();
                TermQuery luceneId = new TermQuery(new Term("_id", "id" + idStr));
                TermQuery termQuery =
                    new TermQuery(new Term("userId", UserUtils.getUserTag(userId)));
                query.add(luceneId, BooleanClause.Occur.MUST);
                query.add(termQuery, BooleanClause.Occur.MUST);
                queries.add(query.build());
            }
            // All queries are handed over in one call, so one false result fails the whole batch.
            if (!emailStore.deleteQueries(queries)) {
                DSLog.et("EmailIndexManager", "delete email index error");
                return 0;
            }
        } catch (RuntimeException e) {
            DSLog.et("EmailIndexManager", "deleteIndex has RuntimeException: %s.", e.getMessage());
            return 0;
        } finally {
            emailStore.commit2();
        }
        DSLog.it("EmailIndexManager", "deleteIndex ends successfully.");
        statisticIndexOp(0, 2);
        return 1;
    }

    @Override
    public int updateIndex(CursorParser parser, Context context, List<String> queryIds, int userId) {
        DSLog.it("EmailIndexManager", "updateIndex starts.");
        Cursor cursor = null;
        try {
            if (!emailStore.deleteWithPrefix("email")) {
                return 0;
            }
            cursor = parser.query(context, queryIds, userId);
            // A non-empty cursor replaces documents row by row; a null or empty one deletes the
            // documents matched for these ids and returns 1 without a statistic.
            if (checkCursor(cursor) != 0) {
                boolean replaceRelust = updateEmail(queryIds, userId, cursor);
                if (!replaceRelust) {
                    DSLog.et("EmailIndexManager", "update email index error");
                    return 0;
                }
            } else {
                Query query = emailStore.buildIdQuery(queryIds, userId);
                emailStore.deleteByQuery(query);
                return 1;
            }
        } catch (RuntimeException e) {
            DSLog.et("EmailIndexManager", "updateIndex has RuntimeException: %s.", e.getMessage());
            return 0;
        } finally {
            DbUtils.closeCursor(cursor);
            emailStore.commit2();
        }
        DSLog.it("EmailIndexManager", "update email index ends successfully.");
        statisticIndexOp(0, 1);
        return 1;
    }

    private boolean updateEmail(List<String> queryIds, int userId, Cursor cursor) {
        boolean replaceRelust = true;
        // The cursor is fresh from the query and checkCursor only reads its count, so moveToNext
        // starts at the first row.
        while (cursor.moveToNext()) {
            // Column 0 is read as the row id.
            String id = cursor.getString(0);
            Term term = new Term("_id", "id" + id);
            BooleanQuery.Builder query = new BooleanQuery.Builder();
            TermQuery luceneId = new TermQuery(term);
            String userTag = UserUtils.getUserTag(userId);
            TermQuery termQuery = new TermQuery(new Term("userId", userTag));
            query.add(luceneId, BooleanClause.Occur.MUST);
            query.add(termQuery, BooleanClause.Occur.MUST);
            Document document = emailStore.createDocument(cursor, userId);
            // The first false result ends the loop and becomes the method's result; checkCursor
            // has already made sure at least one row exists.
            replaceRelust = emailStore.replaceDocument(query.build(), document);
            if (!replaceRelust) {
                break;
            }
        }
        return replaceRelust;
    }
}
