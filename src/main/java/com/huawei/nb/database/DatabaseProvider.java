package com.huawei.nb.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.huawei.nb.searchmanager.service.GlobalSearchManager;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.io.File;

/**
 * provides database related methods
 *
 */
public class DatabaseProvider extends ContentProvider {

    /**
     * authority of this content provider
     */
    private static String authority = "com.huawei.searchservice.databaseProvider";

    /**
     * an object for matching a uri in contentResolver
     */
    private static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * an object for assisting database create, etc
     */
    private SearchDatabaseHelper databaseHelper;

    /**
     * search database
     */
    private SQLiteDatabase database;

    /**
     * registers the uri of every table with the matcher
     */
    static {
        // Each code here must match the case of the same number in getTableName; a table
        // registered here but missing there resolves to null and every operation on it is refused.
        uriMatcher.addURI(authority, "IndexField", 1);
        uriMatcher.addURI(authority, "IndexMapping", 2);
        uriMatcher.addURI(authority, "SearchTaskItem", 3);
        uriMatcher.addURI(authority, "SearchAuthorityItem", 4);
        uriMatcher.addURI(authority, "IndexSearchStatistic", 5);
        uriMatcher.addURI(authority, "ParseStatistic", 6);
        uriMatcher.addURI(authority, "SearchMultiUserConfig", 7);
        uriMatcher.addURI(authority, "SearchDictionary", 8);
        uriMatcher.addURI(authority, "UniqueSearchConfig", 9);
        uriMatcher.addURI(authority, "SearchIndexSwitch", 10);
        uriMatcher.addURI(authority, "SearchTaskTimeRecord", 11);
        uriMatcher.addURI(authority, "PoissonIndexRecord", 12);
        uriMatcher.addURI(authority, "SearchSignatureItem", 13);
        uriMatcher.addURI(authority, "DirectoryPriorityInfo", 14);
    }

    /**
     * maps a uri to the name of its table
     *
     * @param uri query or operator destination
     * @return table name matching the uri, or null if none matches
     */
    private String getTableName(Uri uri) {
        String tableName;
        // An unregistered path or a path with extra segments (such as a row id) matches nothing,
        // so callers get null, 0 or -1 rather than an exception.
        switch (uriMatcher.match(uri)) {
            case 1:
                tableName = "IndexField";
                break;
            case 2:
                tableName = "IndexMapping";
                break;
            case 3:
                tableName = "SearchTaskItem";
                break;
            case 4:
                tableName = "SearchAuthorityItem";
                break;
            case 5:
                tableName = "IndexSearchStatistic";
                break;
            case 6:
                tableName = "ParseStatistic";
                break;
            case 7:
                tableName = "SearchMultiUserConfig";
                break;
            case 8:
                tableName = "SearchDictionary";
                break;
            case 9:
                tableName = "UniqueSearchConfig";
                break;
            case 10:
                tableName = "SearchIndexSwitch";
                break;
            case 11:
                tableName = "SearchTaskTimeRecord";
                break;
            case 12:
                tableName = "PoissonIndexRecord";
                break;
            case 13:
                tableName = "SearchSignatureItem";
                break;
            case 14:
                tableName = "DirectoryPriorityInfo";
                break;
            default:
                tableName = null;
        }

        return tableName;
    }

    /**
     * initializes the logger and the database
     *
     * @return true
     */
    @Override
    public boolean onCreate() {
        // Logging is set up before the database, so messages from opening, creating or upgrading
        // the database are logged.
        DSLog.init("HwSearchService", 1);
        DSLog.it("DatabaseProvider", "onCreate is invoked, init database");

        // initial database
        initDatabase(getContext());

        return true;
    }

    /**
     * insert a row
     *
     * @param uri    table uri
     * @param values row values
     * @return uri of the new row, or null on failure
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String tableName = getTableName(uri);
        if (tableName == null) {
            DSLog.et("DatabaseProvider", "insert with tableName = null");
            return null;
        }

        // SQLiteDatabase.insert returns -1 on failure instead of throwing, so a negative id means
        // no row was written.
        long id = database.insert(tableName, null, values);
        if (id < 0) {
            return null;
        }

        // The returned uri is the table uri plus the new row id, for example ".../IndexField/42";
        // that form matches no registered path, so it cannot be passed back to these methods.
        uri = ContentUris.withAppendedId(uri, id);

        // Observers are notified only for single-row inserts; bulkInsert, delete and update send
        // no change notification.
        getContext().getContentResolver().notifyChange(uri, null);
        return uri;
    }

    /**
     * batch insert
     *
     * @param uri    insert uri
     * @param values insert value
     * @return -1 on error, else the number of inserted rows
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        String tableName = getTableName(uri);
        if (tableName == null) {
            DSLog.et("DatabaseProvider", "bulk insert with tableName = null");
            return -1;
        }

        int count;
        try {
            database.beginTransaction();
            // The count is taken before inserting because the method returns either every row or
            // -1, never a partial count.
            count = values.length;
            for (ContentValues value : values) {
                if (database.insert(tableName, null, value) < 0) {
                    DSLog.et("DatabaseProvider", "bulk insert with error rollback this transaction");
                    // Returning here skips setTransactionSuccessful, so the finally block's
                    // endTransaction rolls back every row inserted so far in this batch.
                    return -1;
                }
            }
            database.setTransactionSuccessful();
        } finally {
            // This always runs, committing only if setTransactionSuccessful was reached and
            // otherwise rolling back, including when insert throws.
            database.endTransaction();
        }

        // An empty array commits an empty transaction and returns 0, which the proxy reports as
        // failure.
        return count;
    }

    /**
     * delete
     *
     * @param uri           uri
     * @param selection     key
     * @param selectionArgs value
     * @return number of delete
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String tableName = getTableName(uri);

        if (tableName == null) {
            // An unknown table reports zero deleted rows rather than an error, so callers cannot
            // tell it apart from a delete that matched nothing.
            DSLog.it("DatabaseProvider", "delete with tableName = null");
            return 0;
        }

        // A null selection deletes every row of the table; clearTable relies on this.
        return database.delete(tableName, selection, selectionArgs);
    }

    /**
     * get need type
     *
     * @param uri uri
     * @return null
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * query data by uri,selection,selectionArgs,order; the projection is ignored
     *
     * @param uri           uri
     * @param projection    access column
     * @param selection     where condition
     * @param selectionArgs args
     * @param sortOrder     order
     * @return Cursor
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        String tableName = getTableName(uri);

        if (tableName != null) {
            // The projection is replaced with null, so all columns are always returned; the caller
            // must close the cursor.
            return database.query(tableName, null, selection, selectionArgs, null, null, sortOrder);
        }

        DSLog.it("DatabaseProvider", "query with tableName = null");
        return null;
    }

    /**
     * update data by key value
     *
     * @param uri           uri
     * @param values        value
     * @param selection     key
     * @param selectionArgs where conditon
     * @return number of update
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        String tableName = getTableName(uri);

        if (tableName != null) {
            // A null selection updates every row in the table.
            return database.update(tableName, values, selection, selectionArgs);
        }

        DSLog.it("DatabaseProvider", "update with tableName = null");
        return 0;
    }

    /**
     * initial database use path and version
     *
     * @param context apk context
     */
    private void initDatabase(Context context) {
        String path = getDatabasePath(context);
        String name = "searchData";

        int maxVersion = GlobalSearchManager.getInstance(context).getMaxDbVersion();
        // The schema version comes from the search manager, so raising that value triggers
        // onUpgrade and lowering it triggers onDowngrade, which wipes the data.
        int version = maxVersion;

        databaseHelper = new SearchDatabaseHelper(context, path + name, null, version);
        // Opening here runs the helper's onCreate, onUpgrade or onDowngrade on the provider's
        // start thread.
        database = databaseHelper.getWritableDatabase();

        DSLog.it("DatabaseProvider", "initDatabase done VERSION: %s", maxVersion);
    }

    /**
     * create database manager dir
     *
     * @param context apk context
     * @return String:DatabasePath
     */
    private String getDatabasePath(Context context) {
        // The path ends with a slash, so the file name is simply appended, for example
        // ".../databases/searchData".
        String databasePath = context.getDataDir().getAbsolutePath() + "/databases/";

        File file = new File(databasePath);
        if (!file.exists()) {
            // A failed mkdirs is only logged; opening the database afterwards would then fail.
            boolean resultFlag = file.mkdirs();
            DSLog.it("DatabaseProvider", "initDatabase with no exist path: %s, mkdir res:%s", databasePath,
                    resultFlag);
        }

        return databasePath;
    }
}
