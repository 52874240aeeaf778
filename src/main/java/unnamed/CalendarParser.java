/*
 * Reads calendar event rows for one user from the calendar content provider, optionally limited to
 * given event ids, but returns null unless the shared check in ContentProviderParser accepts the
 * provider's package.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.List;

public class CalendarParser extends ContentProviderParser {
    private final String[] columns = {
            "mutators",
            "_id",
            "title",
            "eventLocation",
            "description",
            "dtstart",
            "dtend",
            "visible",
            "duration"
    };

    @Override
    public Cursor query(Context ctx, List<String> keys, int userId) {
        Uri uri = Uri.parse(ContentResolver.SCHEME_CONTENT + "://"
                + userId + "@com.android.calendar/events");
        String selection = keys != null ? "_id IN (?)".replace("?",
                DbUtils.joinWithComma(keys)) : null;
        Uri eventsUri = Uri.parse(
                ContentResolver.SCHEME_CONTENT + "://"
                        + "@com.android.calendar/events".replace("@", ""));
        if (!isSystemProvider(eventsUri, ctx)) {
            return null;
        }
        return queryProvider(ctx, uri, columns, selection);
    }
}
