/*
 * Keeps the SMS documents of the index in step with the telephony provider. insertIndex reads
 * messages through a CursorParser, looks up each address's name and photo, and adds one document
 * per message. deleteIndex removes documents by message id, and updateIndex runs a delete and then
 * an insert for the same ids. Each path first clears documents under a telephony prefix and calls
 * commit2 in finally, also on early return or exception. Results are 1 for success, 0 for failure
 * and 2 when the build controller refuses.
 */
package unnamed;

import android.content.ContentProviderClient;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.huawei.nb.searchmanager.utils.TextUtils;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

/**
 * Maintains the SMS documents of the message bank; documents are keyed by "_id" with an "sms"
 * prefix and keep their message's id as source_id, and names and photos are looked up through contacts and the yellow page provider.
 */
public class SmsIndexManager extends BaseIndexManager {
    private static final String TAG = "SmsIndexManager";
    /**
     * Provider used to fill in names and photos; insertIndex goes on only when it is a system
     * provider.
     */
    private final Uri yellowPageUri = Uri.parse("content://com.android.contacts.app/yellow_page_data");
    private SmsIndexDataProvider smsStore;

    public SmsIndexManager() {
        smsStore = new SmsIndexDataProvider();
    }

    @Override
    public int insertIndex(CursorParser parser, Context context, List<String> queryIds, int userId,
        boolean isMigrationComplete, boolean isFirstTime) {
        DSLog.it(TAG, "insertIndex starts,isFirstTime:" + isFirstTime);
        Cursor cursor = null;
        ContentProviderClient contentProviderClient = null;
        try {
            // After migration the telephony prefix is cleared, before it the .temp prefix. A
            // failed clear returns 0 before any cursor is opened.
            if (isMigrationComplete ? !smsStore.deleteWithPrefix("com.android.providers.telephony")
                : !smsStore.deleteWithPrefix("com.android.providers.telephony.temp")) {
                return 0;
            }
            cursor = parser.query(context, queryIds, userId);
            // When checkCursor reports 0, the documents of the queried ids are deleted instead,
            // and the call still returns 1.
            if (checkCursor(cursor) == 0) {
                deleteDocuments(queryIds);
                return 1;
            }
            if (!ContentProviderParser.isSystemProvider(yellowPageUri, context)) {
                return 0;
            }
            // An unstable client keeps a crash of the provider from ending this process; it is
            // closed in finally.
            contentProviderClient =
                context.getContentResolver().acquireUnstableContentProviderClient(yellowPageUri);
            while (cursor.moveToNext()) {
                // The first build and builds after migration skip the gate. Otherwise each row
                // asks the controller, and a refusal returns 2; the rows added so far still reach
                // commit2 in finally.
                if (!isFirstTime && !isMigrationComplete && !IndexBuildController.getInstance(context)
                    .isAllowBuildIndex(true)) {
                    DSLog.et(TAG, "not allowed to build sms index, need charging and screen off.");
                    return 2;
                }
                String address = getAddress(context, cursor);
                // A message with no address is skipped rather than treated as an error.
                if (TextUtils.isEmpty(address)) {
                    continue;
                }
                StringBuilder name = new StringBuilder();
                StringBuilder photos = new StringBuilder();
                smsStore.fillNameAndPhoto(context, contentProviderClient, address, name, photos);
                Document document = smsStore.buildSmsDocument(cursor, photos.toString(), name.toString(), address);
                // One document that cannot be built or added ends the whole run with 0.
                if (document == null || !smsStore.addDocument(document)) {
                    DSLog.et(TAG, "build sms index error");
                    return 0;
                }
            }
        } catch (RuntimeException e) {
            DSLog.et(TAG, "insertIndex has runtime exception: %s.", e.getMessage());
            return 0;
        } finally {
            if (null != contentProviderClient) {
                contentProviderClient.close();
            }
            DbUtils.closeCursor(cursor);
            smsStore.commit2();
        }
        DSLog.it(TAG, "insertIndex ends successfully.");
        statisticIndexOp(3, 0);
        return 1;
    }

    /**
     * The address of the message, else of the favourite, else of the thread's recipients.
     */
    private String getAddress(Context context, Cursor cursor) {
        // Columns absent from the cursor are skipped by the index check. For example, a row whose
        // address is null and whose address2 is "123" gives "123".
        for (String column : new String[]{"address", "address2", "address3"}) {
            int index = cursor.getColumnIndex(column);
            if (index >= 0 && cursor.getString(index) != null) {
                return cursor.getString(index);
            }
        }
        int recipientIndex = cursor.getColumnIndex("recipient");
        // Only when all three columns are empty is recipient resolved through
        // getCanonicalAddresses. Without that column the result is null, and insertIndex skips the
        // row.
        return recipientIndex < 0 ? null : smsStore.getCanonicalAddresses(context, cursor.getString(recipientIndex));
    }

    /**
     * The ids are the messages' ids, which the documents keep as source_id; the "sms" prefix of
     * their _id keeps the MMS documents of the bank apart.
     */
    private boolean deleteDocuments(List<String> ids) {
        // A null id list gives an empty query list, which is passed to deleteQueries as it is.
        List<Query> queries = new ArrayList<>();
        if (ids != null) {
            for (String id : ids) {
                BooleanQuery.Builder query = new BooleanQuery.Builder();
                // Both clauses must match, so a document is deleted only when its source_id equals
                // the id and its _id starts with "sms".
                query.add(new TermQuery(new Term("source_id", id)), BooleanClause.Occur.MUST);
                query.add(new PrefixQuery(new Term("_id", "sms")), BooleanClause.Occur.MUST);
                queries.add(query.build());
            }
        }
        return smsStore.deleteQueries(queries);
    }

    @Override
    public int deleteIndex(List<String> deleteIds, int userId) {
        DSLog.it(TAG, "deleteIndex starts.");
        // An empty id list deletes nothing and counts as success, but pending changes are still
        // committed.
        if (checkList(deleteIds) == 0) {
            smsStore.commit2();
            return 1;
        }
        try {
            // Unlike insertIndex, this path always clears the telephony prefix, never the .temp
            // one.
            if (!smsStore.deleteWithPrefix("com.android.providers.telephony")) {
                return 0;
            }
            if (!deleteDocuments(deleteIds)) {
                DSLog.et(TAG, "delete sms index error");
                return 0;
            }
        } catch (RuntimeException e) {
            DSLog.et(TAG, "deleteIndex has RuntimeException: %s.", e.getMessage());
            return 0;
        } finally {
            smsStore.commit2();
        }
        DSLog.it(TAG, "deleteIndex ends successfully.");
        statisticIndexOp(3, 2);
        return 1;
    }

    @Override
    public int updateIndex(CursorParser parser, Context context, List<String> queryIds, int userId) {
        DSLog.it(TAG, "updateIndex starts.");
        // Deleting first keeps re-inserted messages from being duplicated.
        int isDeleted = deleteIndex(queryIds, userId);
        if (isDeleted > 0) {
            // With isMigrationComplete true the build gate is skipped, so the insert here returns
            // only 1 or 0, never 2.
            int add = insertIndex(parser, context, queryIds, userId, true, false);
            if (add > 0) {
                statisticIndexOp(3, 1);
                return add;
            }
        }
        DSLog.it(TAG, "updateIndex ends unsuccessfully.");
        return 0;
    }
}
