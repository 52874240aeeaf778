/*
 * Reads SMS rows from the messaging provider's global URI, with columns taken from the words, sms,
 * fav_sms, canonical_addresses and threads tables, optionally limited to given source ids. It
 * builds the selection, acquires an unstable client, runs the system-provider check, then queries.
 * Failures are logged and give null.
 */
package unnamed;

import android.content.ContentProviderClient;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.DeadObjectException;
import android.os.RemoteException;

import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.util.List;

public class SmsParser implements CursorParser {
    private static final Uri SMS_URI = Uri.parse("content://sms/global");
    /**
     * title and text both come from words.index_text, which gives this projection the same column
     * names as the MMS one.
     */
    private final String[] SMS_COLUMNS = new String[]{"words._id AS _id",
            "words.source_id AS source_id",
            "words.index_text AS title", //compale with MMS
            "words.index_text AS text",
            "sms.address AS address",
            "sms.date AS date",
            "words.table_to_use AS table_to_use",
            "fav_sms.date AS date2",
            "fav_sms.address AS address2",
            "canonical_addresses.address AS address3",
            "threads.recipient_ids as recipient"};

    /**
     * to query cursor from specific user's SMS database
     *
     * @param keys   is the source id
     * @param userId is useless now
     */
    @Override
    public Cursor query(Context ctx, List<String> keys, int userId) {
        // SMS_URI is fixed, so userId has no effect on which data is read.
        Cursor cursorResult = null;
        ContentProviderClient client = null;
        try {
            StringBuilder selectionBuilder = new StringBuilder();
            if (keys != null) {
                // Values 2, 100 and 200 of table_to_use are always excluded, and 2 is the value
                // the MMS parser reads. For example, if joinWithComma gives 5,9, the selection is
                // table_to_use NOT IN (2,100,200) AND words.source_id IN (5,9).
                selectionBuilder.append("table_to_use NOT IN (2,100,200)")
                        .append(" AND ")
                        .append("words.source_id IN (")
                        .append(DbUtils.joinWithComma(keys))
                        .append(")");
            } else {
                selectionBuilder.append("table_to_use NOT IN (2,100,200)");
            }

            client = ctx.getContentResolver().acquireUnstableContentProviderClient(SMS_URI);
            // The check comes after the client is acquired; returning null here still runs
            // finally, which closes the client.
            if (!ContentProviderParser.isSystemProvider(SMS_URI, ctx)) {
                return null;
            }
            if (client != null) {
                cursorResult = client.query(SMS_URI, SMS_COLUMNS, selectionBuilder.toString(),
                        null, null);
            }

        } catch (DeadObjectException ex) {
            DSLog.et("SmsIndexSearchParser", "query sms database has DeadObjectException, the content provider has died");
        } catch (RemoteException ex) {
            DSLog.et("SmsIndexSearchParser", "query sms database has RemoteException");
        } catch (RuntimeException ex) {
            DSLog.et("SmsIndexSearchParser", "query sms database failed: %s", ex.getMessage());
        } finally {
            if (client != null) {
                client.close();
            }
        }
        return cursorResult;
    }

}
