/*
 * Reads MMS rows from the messaging provider through one of two projections chosen by user id,
 * optionally filtered to given message ids and sorted by address. It acquires its own unstable
 * client instead of calling ContentProviderParser.queryProvider, runs the system-provider check,
 * then queries. Any remote or runtime failure is logged and gives null.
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

public class MmsParser implements CursorParser {
    private static final String[] MMS_COLUMNS = new String[]{
            "pdu._id AS _id",
            "words.source_id AS source_id",
            "pdu.sub AS title",
            "words.index_text AS text",
            "canonical_addresses.address AS address",
            "pdu.date *1000 AS date",
            "words.table_to_use AS table_to_use",
            "threads.recipient_ids as recipient"
    };

    /**
     * Unlike MMS_COLUMNS, no words table is read: source_id repeats the message id, text is the
     * literal null, and table_to_use is the constant 2, the same value the other branch filters
     * on.
     */
    private static final String[] MMS_PDU_COLUMNS = new String[]{
            "pdu._id AS _id",
            "pdu._id AS source_id",
            "pdu.sub AS title, null AS text",
            "canonical_addresses.address AS address",
            "pdu.date*1000 AS date",
            "'2' AS table_to_use",
            "threads.recipient_ids as recipient"
    };

    @Override
    public Cursor query(Context ctx, List<String> keys, int userId) {
        String selection;
        Uri uri;
        String[] columns;
        if (userId != 2) {
            uri = Uri.parse("content://mms/global");
            columns = MMS_COLUMNS;
            selection = ((keys == null) ? null : "table_to_use= 2 AND pdu._id IN (?)".replace("?", DbUtils.joinWithComma(keys)));
        } else {
            uri = Uri.parse("content://mms/global_pdu");
            columns = MMS_PDU_COLUMNS;
            selection = ((keys == null) ? null : "pdu._id IN (?)".replace("?", DbUtils.joinWithComma(keys)));
        }

        Cursor cursorResult = null;
        ContentProviderClient client = null;
        try {
            client = ctx.getContentResolver().acquireUnstableContentProviderClient(uri);
            if (client != null &&  uri != null ) {
                // Returning here still runs the finally block, so the client acquired above is
                // closed.
                if (!ContentProviderParser.isSystemProvider(uri, ctx)) {
                    return null;
                }
                cursorResult = client.query(uri, columns, selection, null, "address");
            }
        } catch (DeadObjectException ex) {
            DSLog.et("MmsContentParser", "query mms database has DeadObjectException, the content provider has died");
        } catch (RemoteException ex) {
            DSLog.et("MmsContentParser", "query mms database has RemoteException");
        } catch (RuntimeException ex) {
            DSLog.et("MmsContentParser", "query failed: %s", ex.getMessage());
        } finally {
            if (client != null) {
                client.close();
            }
        }
        return cursorResult;
    }
}
