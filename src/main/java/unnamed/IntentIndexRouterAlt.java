/*
 * Supplies contact rows to the intent builder. These are the user's contacts, optionally only the
 * listed ids, each with its _id, display name, lookup key in text1, the name again in text4, and
 * business type 1.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.List;

/**
 * Indexes the user's contacts into the intent bank (business type 1).
 */
public class IntentIndexRouterAlt extends IntentIndexRouter {
    private static final String[] CONTACT_COLUMNS = {
        ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.LOOKUP_KEY
    };

    public IntentIndexRouterAlt() {
        super(IntentIndexRouterAlt::queryContacts);
    }

    private static Cursor queryContacts(Context context, List<String> ids, int userId) {
        if (!ContentProviderParser.isSystemProvider(ContactsContract.Contacts.CONTENT_URI, context)) {
            // A null cursor makes insertIndex return 1 without writing anything.
            return null;
        }
        // The userId@authority form addresses that user's contacts provider.
        Uri uri = Uri.parse("content://" + userId + "@" + ContactsContract.AUTHORITY + "/contacts");
        // sqlPlaceholders is given ids.size(), and the ids are bound as args in the same order;
        // null ids select every contact.
        String selection = ids == null ? null : "_id IN (" + DbUtils.sqlPlaceholders(ids.size()) + ")";
        String[] args = ids == null ? null : ids.toArray(new String[0]);
        MatrixCursor rows = new MatrixCursor(COLUMNS);
        try (Cursor contacts = context.getContentResolver().query(uri, CONTACT_COLUMNS, selection, args, null)) {
            // A null query result yields an empty cursor.
            while (contacts != null && contacts.moveToNext()) {
                rows.addRow(new Object[]{contacts.getString(0), userId, contacts.getString(1), contacts.getString(2),
                    "reserved", "reserved", contacts.getString(1), "1"});
            }
        }
        return rows;
    }
}
