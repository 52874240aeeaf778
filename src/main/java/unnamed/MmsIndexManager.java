/*
 * Indexes MMS rows into an MmsIndexStore, giving each row an address, a contact name and a photo
 * looked up through SmsIndexDataProvider and a client for the yellow page provider. insertIndex
 * opens the store under the telephony prefix, with ".temp" before migration, reads rows through
 * queryCursor, and adds one document per row that has an address. deleteIndex removes "_id" terms
 * of "mms" plus each id, and updateIndex runs deleteIndex and then insertIndex. Each write calls
 * commit2 in a finally block, and full success records a statistic with app type 4.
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
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

public class MmsIndexManager extends BaseIndexManager {
    private static final String TAG = "MmsIndexManager";
    /**
     * The same URI is used both to check that the provider is a system one and to get the unstable
     * client for contact lookups.
     */
    private final Uri yellowPageUri = Uri.parse("content://com.android.contacts.app/yellow_page_data");
    private SmsIndexDataProvider contactLookup;
    private MmsIndexStore mmsStore;

    public MmsIndexManager() {
        contactLookup = new SmsIndexDataProvider();
        mmsStore = new MmsIndexStore();
    }

    @Override
    public int insertIndex(CursorParser parser, Context context, List<String> queryIds, int userId,
        boolean isMigrationComplete, boolean isFirstTime) {
        DSLog.it(TAG, "insertIndex starts,isFirstTime:" + isFirstTime);
        Cursor cursor = null;
        ContentProviderClient contentProviderClient = null;
        try {
            if (isMigrationComplete ? !mmsStore.deleteWithPrefix("com.android.providers.telephony")
                : !mmsStore.deleteWithPrefix("com.android.providers.telephony.temp")) {
                return 0;
            }
            cursor = queryCursor(context, parser, queryIds, userId);
            if (checkCursor(cursor) == 0) {
                // A null or empty result deletes the documents buildIdQuery matches, called with
                // -1 rather than userId, and returns 1 without a statistic.
                Query query = mmsStore.buildIdQuery(queryIds, -1);
                mmsStore.deleteByQuery(query);
                return 1;
            }
            // If the yellow page provider fails the system check, the insert fails with 0 before
            // any document is added.
            if (!ContentProviderParser.isSystemProvider(yellowPageUri, context)) {
                return 0;
            }
            contentProviderClient =
                context.getContentResolver().acquireUnstableContentProviderClient(yellowPageUri);
            // The title column is looked up once, before the loop.
            int titleIndex = cursor.getColumnIndex("title");
            while (cursor.moveToNext()) {
                // Unlike the email check, this applies to any later run before migration is
                // complete, whatever queryIds holds; a refusal returns 2 and keeps the documents
                // already added.
                if (!isFirstTime && !isMigrationComplete && !IndexBuildController.getInstance(context)
                    .isAllowBuildIndex(true)) {
                    DSLog.et(TAG, "not allowed to build mms index, need charging and screen off.");
                    return 2;
                }
                String title = mmsStore.getTitle(cursor.getString(titleIndex));
                String address = getAddress(context, cursor);
                // Rows with no address are skipped without a document and are not treated as
                // failures.
                if (TextUtils.isEmpty(address)) {
                    continue;
                }
                // The two builders are filled by fillNameAndPhoto and then read as the name and
                // photo strings.
                StringBuilder canonicalAddressName = new StringBuilder();
                StringBuilder photos = new StringBuilder();
                contactLookup.fillNameAndPhoto(context, contentProviderClient, address, canonicalAddressName, photos);
                Document document = mmsStore
                    .buildMmsDocument(cursor, photos.toString(), canonicalAddressName.toString(), address, title);
                if (!mmsStore.addDocument(document)) {
                    DSLog.et(TAG, "build mms index error");
                    return 0;
                }
            }
        } catch (RuntimeException e) {
            DSLog.et(TAG, "insertIndex has runtime exception: %s.", e.getMessage());
            return 0;
        } finally {
            // close resources
            if (null != contentProviderClient) {
                contentProviderClient.close();
            }
            DbUtils.closeCursor(cursor);
            mmsStore.commit2();
        }
        DSLog.it(TAG, "insertIndex ends successfully.");
        statisticIndexOp(4, 0);
        return 1;
    }

    /**
     * If the parser yields a null or empty cursor, that cursor is closed after MmsParser is
     * queried with the same ids and 2, and the second cursor is returned without a check;
     * insertIndex checks it again.
     */
    public Cursor queryCursor(Context context, CursorParser parser, List<String> queryIds, int userId) {
        Cursor cursor = parser.query(context, queryIds, userId);
        if (checkCursor(cursor) == 0) {
            try {
                return new MmsParser().query(context, queryIds, 2);
            } finally {
                DbUtils.closeCursor(cursor);
            }
        }
        return cursor;
    }

    private String getAddress(Context context, Cursor cursor) {
        // When the address column is null, the recipient column is turned into an address through
        // getCanonicalAddresses.
        String address = cursor.getString(cursor.getColumnIndex("address"));
        if (address == null) {
            String recipients = cursor.getString(cursor.getColumnIndex("recipient"));
            address = contactLookup.getCanonicalAddresses(context, recipients);
        }
        return address;
    }

    @Override
    public int deleteIndex(List<String> deleteIds, int userId) {
        DSLog.it(TAG, "deleteIndex starts.");
        // A null or empty list commits and returns 1 without opening the store.
        if (checkList(deleteIds) == 0) {
            mmsStore.commit2();
            return 1;
        }
        try {
            if (!mmsStore.deleteWithPrefix("com.android.providers.telephony")) {
                DSLog.et(TAG, "mmsIndexManagerService openIndex fail.");
                return 0;
            }
            List<Query> queries = new ArrayList<>();
            for (String id : deleteIds) {
                // Only the id is matched, with no user term; id "7" gives "_id" = "mms7".
                Term term = new Term("_id", "mms" + id);
                queries.add(new TermQuery(term));
            }
            if (!mmsStore.deleteQueries(queries)) {
                DSLog.et(TAG, "delete mms index error");
                return 0;
            }
        } catch (RuntimeException e) {
            DSLog.et(TAG, "deleteIndex has RuntimeException: %s.", e.getMessage());
            return 0;
        } finally {
            mmsStore.commit2();
        }
        DSLog.it(TAG, "deleteIndex ends successfully.");
        statisticIndexOp(4, 2);
        return 1;
    }

    @Override
    public int updateIndex(CursorParser parser, Context context, List<String> queryIds, int userId) {
        DSLog.it(TAG, "updateIndex starts.");
        // deleteIndex returns 1 for an empty list, so the insert still runs then; insertIndex gets
        // isMigrationComplete true, so its controller check never returns 2. A successful run
        // records operation 2 in deleteIndex, 0 in insertIndex and 1 here.
        int isDeleted = deleteIndex(queryIds, userId);
        if (isDeleted > 0) {
            int add = insertIndex(parser, context, queryIds, userId, true, false);
            if (add > 0) {
                DSLog.it(TAG, "updateIndex ends successfully.");
                statisticIndexOp(4, 1);
                return add;
            }
        }
        DSLog.it(TAG, "updateIndex ends unsuccessfully.");
        return 0;
    }
}
