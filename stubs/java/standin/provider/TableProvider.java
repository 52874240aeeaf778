/*
 * Stand-in for another app's content provider (messages, calendar, email, notes, contacts): rows
 * kept in an in-memory SQLite database. A query's path names a source, a table or a join of
 * tables, whose column names are those of the real provider's query; a "?" in the source takes the
 * uri's last path segment. Inserts, updates and deletes go to the table the last path segment
 * names.
 */
package standin.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class TableProvider extends ContentProvider {
    private final SQLiteDatabase db;

    private final Map<String, String> sources;

    public TableProvider(SQLiteDatabase db, Map<String, String> sources) {
        this.db = db;
        this.sources = sources;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String source = sources.get(uri.getPathSegments().get(0));
        if (source == null) {
            return null;
        }
        List<String> args = new ArrayList<>();
        if (source.contains("?")) {
            args.add(uri.getLastPathSegment());
        }
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        String sql = "SELECT " + (projection == null ? "*" : String.join(", ", projection)) + " FROM " + source
                + (selection == null ? "" : " WHERE " + selection)
                + (sortOrder == null ? "" : " ORDER BY " + sortOrder);
        return db.rawQuery(sql, args.toArray(new String[0]));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Any table and values are accepted; Android's calendar provider, for one, rejects an
        // event that lacks required columns such as dtstart.
        return ContentUris.withAppendedId(uri, db.insert(uri.getLastPathSegment(), null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(uri.getLastPathSegment(), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(uri.getLastPathSegment(), values, selection, selectionArgs);
    }
}
