/*
 * Reads message rows for one user from the email provider's full-text search table, optionally
 * limited to given message ids, and returns null unless ContentProviderParser accepts the
 * provider's package.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.List;

public class EmailParser extends ContentProviderParser {
    private static final String[] COLUMNS = new String[]{
            "_id",
            "displayName",
            "subject",
            "fromList",
            "toList",
            "ccList",
            "bccList",
            "searchContent",
            "timeStamp",
            "accountKey",
            "mailboxKey"
    };


    @Override
    public Cursor query(Context ctx, List<String> keys, int userId) {
        Uri uri = Uri.parse(ContentResolver.SCHEME_CONTENT + "://"
                + userId + "@com.android.email.provider/fullTextSearch");
        // Keys are matched against Message._id; null keys give a null selection, so every row
        // comes back.
        String selection = keys != null ? "Message._id IN (?)".replace("?",
                DbUtils.joinWithComma(keys)) : null;
        // With the user prefix removed, the authority is com.android.email.provider, so one cache
        // entry serves every user.
        Uri emailsUri = Uri.parse(
                ContentResolver.SCHEME_CONTENT + "://"
                        + "@com.android.email.provider/fullTextSearch".replace("@", ""));
        if (!isSystemProvider(emailsUri, ctx)) {
            return null;
        }
        return queryProvider(ctx, uri, COLUMNS, selection);
    }
}
