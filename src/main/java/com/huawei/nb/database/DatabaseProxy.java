/*
 * Moves search-service beans to and from the tables behind the provider authority through the
 * ContentResolver, as one lazily built singleton. Each public method picks its table from the
 * simple name of the Class it is given, builds a content URI for it, and uses the per-table
 * converters in the two switches to turn beans into ContentValues or cursor rows back into beans.
 * Every resolver call runs with the Binder calling identity cleared and restored afterwards. A
 * SecurityException is logged and becomes false or null. The context is read from ServiceHolder
 * once, when getInstance first runs, so ServiceHolder must hold it by then.
 */
package com.huawei.nb.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;

import com.huawei.nb.database.bean.DataBaseObject;
import com.huawei.nb.database.bean.DirectoryPriorityInfo;
import com.huawei.nb.database.bean.IndexField;
import com.huawei.nb.database.bean.IndexMapping;
import com.huawei.nb.database.bean.IndexSearchStatistic;
import com.huawei.nb.database.bean.ParseStatistic;
import com.huawei.nb.database.bean.PoissonIndexRecord;
import com.huawei.nb.database.bean.SearchAuthorityItem;
import com.huawei.nb.database.bean.SearchDictionary;
import com.huawei.nb.database.bean.SearchIndexSwitch;
import com.huawei.nb.database.bean.SearchMultiUserConfig;
import com.huawei.nb.database.bean.SearchSignatureItem;
import com.huawei.nb.database.bean.SearchTaskItem;
import com.huawei.nb.database.bean.SearchTaskTimeRecord;
import com.huawei.nb.database.bean.UniqueSearchConfig;
import com.huawei.nb.searchmanager.service.ServiceHolder;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.QueryBuilder;

/**
 * providers the interface to operators table concretly,Design to singleton mode
 *
 */
public class DatabaseProxy {
    /**
     * Guards lazy creation so that concurrent first calls to getInstance build only one instance.
     */
    private static final Object lock = new Object();

    private static DatabaseProxy instance;

    /**
     * Set once in the constructor and used for every resolver call afterwards.
     */
    private Context context;

    /**
     * constructor
     */
    private DatabaseProxy() {
        context = ServiceHolder.getContext();
    }

    /**
     * getInstance
     *
     * @return DatabaseProxy
     */
    public static DatabaseProxy getInstance() {
        // Locking on every call, not only the first, keeps the null check and the assignment
        // atomic.
        synchronized (lock) {
            if (instance == null) {
                instance = new DatabaseProxy();
            }

            return instance;
        }
    }

    /**
     * build uri
     *
     * @param tableName uri
     * @return Uri
     */
    private Uri buildUri(String tableName) {
        return Uri.parse("content://com.huawei.searchservice.databaseProvider/" + tableName);
    }

    /**
     * convert the rows of a cursor to beans
     *
     * @param cursor    query result
     * @param tableName table name
     * @param <T>       DataBaseObject
     * @return java.util.List<T>
     */
    private <T extends DataBaseObject> List<T> convertFromCursor(Cursor cursor, String tableName) {
        // A null cursor yields an immutable empty list, so callers can iterate the result without
        // a null check.
        if (cursor == null) {
            DSLog.et("DatabaseProxy", "fromCursorAndClose cursor is null tableName = %s", tableName);
            return Collections.emptyList();
        }

        // For a table name not in the switch, the default branch keeps this empty list. The cursor
        // is not closed in this method.
        List<T> beans = new ArrayList<>();
        switch (tableName) {
            case "IndexField":
                beans = IndexField.fromCursor(cursor);
                break;
            case "ParseStatistic":
                beans = ParseStatistic.fromCursor(cursor);
                break;
            case "IndexSearchStatistic":
                beans = IndexSearchStatistic.fromCursor(cursor);
                break;
            case "SearchTaskItem":
                beans = SearchTaskItem.fromCursor(cursor);
                break;
            case "SearchAuthorityItem":
                beans = SearchAuthorityItem.fromCursor(cursor);
                break;
            case "SearchMultiUserConfig":
                beans = SearchMultiUserConfig.fromCursor(cursor);
                break;
            case "SearchDictionary":
                beans = SearchDictionary.fromCursor(cursor);
                break;
            case "UniqueSearchConfig":
                beans = UniqueSearchConfig.fromCursor(cursor);
                break;
            case "SearchIndexSwitch":
                beans = SearchIndexSwitch.fromCursor(cursor);
                break;
            case "SearchTaskTimeRecord":
                beans = SearchTaskTimeRecord.fromCursor(cursor);
                break;
            case "IndexMapping":
                beans = IndexMapping.fromCursor(cursor);
                break;
            case "PoissonIndexRecord":
                beans = PoissonIndexRecord.fromCursor(cursor);
                break;
            case "SearchSignatureItem":
                beans = SearchSignatureItem.fromCursor(cursor);
                break;
            case "DirectoryPriorityInfo":
                beans = DirectoryPriorityInfo.fromCursor(cursor);
                break;
            default:
                break;
        }

        return beans;
    }

    /**
     * convert beans to content values
     *
     * @param beanList  information
     * @param tableName table name
     * @param <T>       DataBaseObject
     * @return List<ContentValues>
     */
    private <T extends DataBaseObject> List<ContentValues> convertToContentValues(List<T> beanList, String tableName) {
        // Null or empty input returns early, before the table name is looked at.
        if (beanList == null || beanList.isEmpty()) {
            DSLog.et("DatabaseProxy", "convertBeanToMap but objectList is empty tableName = %s",
                    tableName);
            return Collections.emptyList();
        }

        // Stays null for an unknown table name; every caller checks for null as well as for empty.
        List<ContentValues> values = null;

        switch (tableName) {
            case "IndexField":
                values = IndexField.toContentValues(beanList);
                break;
            case "ParseStatistic":
                values = ParseStatistic.toContentValues(beanList);
                break;
            case "IndexSearchStatistic":
                values = IndexSearchStatistic.toContentValues(beanList);
                break;
            case "SearchTaskItem":
                values = SearchTaskItem.toContentValues(beanList);
                break;
            case "SearchAuthorityItem":
                values = SearchAuthorityItem.toContentValues(beanList);
                break;
            case "SearchMultiUserConfig":
                values = SearchMultiUserConfig.toContentValues(beanList);
                break;
            case "SearchDictionary":
                values = SearchDictionary.toContentValues(beanList);
                break;
            case "UniqueSearchConfig":
                values = UniqueSearchConfig.toContentValues(beanList);
                break;
            case "SearchIndexSwitch":
                values = SearchIndexSwitch.toContentValues(beanList);
                break;
            case "SearchTaskTimeRecord":
                values = SearchTaskTimeRecord.toContentValues(beanList);
                break;
            case "IndexMapping":
                values = IndexMapping.toContentValues(beanList);
                break;
            case "PoissonIndexRecord":
                values = PoissonIndexRecord.toContentValues(beanList);
                break;
            case "SearchSignatureItem":
                values = SearchSignatureItem.toContentValues(beanList);
                break;
            case "DirectoryPriorityInfo":
                values = DirectoryPriorityInfo.toContentValues(beanList);
                break;
            default:
                break;
        }

        return values;
    }

    /**
     * save data
     *
     * @param objectList data
     * @param clazz      DataBaseObject
     * @param <T>        DataBaseObject
     * @return insert success flag
     */
    public <T extends DataBaseObject> boolean bulkInsert2(List<T> objectList, Class clazz) {
        // The class's simple name must equal a table name, e.g. IndexField.class maps to
        // "IndexField"; any other class converts to null and is reported as success with nothing
        // written.
        String tableName = clazz.getSimpleName();

        Uri uri = buildUri(clazz.getSimpleName());
        List<ContentValues> contentValuesList = this.convertToContentValues(objectList, tableName);

        // Having nothing to write, whether from empty input or an unknown class, counts as
        // success.
        if (contentValuesList == null || contentValuesList.isEmpty()) {
            DSLog.it("DatabaseProxy", "bulk insert with null contentValuesList");
            return true;
        }

        // Clearing the identity makes the provider see this process as the caller instead of the
        // remote Binder caller; the token is needed to restore it.
        long identity = Binder.clearCallingIdentity();
        try {
            ContentValues[] array = new ContentValues[contentValuesList.size()];
            // DatabaseProvider inserts the whole array in one transaction and returns -1 if any
            // row or the table name fails, in which case nothing is committed; otherwise it
            // returns the array length.
            int resultCount = context.getContentResolver().bulkInsert(uri, contentValuesList.toArray(array));
            if (resultCount > 0) {
                return true;
            } else {
                DSLog.it("DatabaseProxy", "bulk insert to table: %s with error ", tableName);
            }
        } catch (SecurityException e) {
            DSLog.et("DatabaseProxy", "bulkInsert with SecurityException " + e.getMessage());
        } finally {
            // Runs on every path, including the early return and the caught exception, so the
            // caller's identity is always put back.
            Binder.restoreCallingIdentity(identity);
        }

        return false;
    }

    /**
     * save data
     *
     * @param beanList data
     * @param clazz    DataBaseObject
     * @param <T>      DataBaseObject
     * @return insert success flag
     */
    public <T extends DataBaseObject> boolean insertAll(List<T> beanList, Class clazz) {
        String tableName = clazz.getSimpleName();

        Uri uri = buildUri(clazz.getSimpleName());
        List<ContentValues> contentValuesList = this.convertToContentValues(beanList, tableName);

        if (contentValuesList == null || contentValuesList.isEmpty()) {
            DSLog.it("DatabaseProxy", "insert with null contentValuesList");
            return true;
        }

        long identity = Binder.clearCallingIdentity();
        try {
            // Each row is a separate provider call with no shared transaction, so rows inserted
            // before a failing one stay in the table.
            for (ContentValues contentValues : contentValuesList) {
                Uri retUri = context.getContentResolver().insert(uri, contentValues);
                // DatabaseProvider returns null when SQLite rejects the row or the URI matches no
                // table.
                if (retUri == null) {
                    DSLog.et("DatabaseProxy", "insert to table: %s with error ", tableName);
                    return false;
                }
            }

            return true;
        } catch (SecurityException e) {
            DSLog.et("DatabaseProxy", "insert with SecurityException " + e.getMessage());
        } finally {
            Binder.restoreCallingIdentity(identity);
        }

        return false;
    }

    /**
     * delete rows by id
     *
     * @param beanList data
     * @param clazz    DataBaseObject
     * @param <T>      DataBaseObject
     * @return delete success flag
     */
    public <T extends DataBaseObject> boolean deleteAll(List<T> beanList, Class clazz) {
        String tableName = clazz.getSimpleName();

        Uri uri = buildUri(tableName);
        // Each bean is converted in full only to read its "id" value, which the bean's
        // ContentValues must contain.
        List<ContentValues> contentValuesList = this.convertToContentValues(beanList, tableName);

        if (contentValuesList == null || contentValuesList.isEmpty()) {
            return true;
        }

        long identity = Binder.clearCallingIdentity();
        try {
            for (ContentValues contentValues : contentValuesList) {
                // Deletes by the id column one bean at a time; an id that matches no row yields 0
                // and still counts as success.
                int count = context.getContentResolver()
                        .delete(uri, "id = ?", new String[]{contentValues.getAsString("id")});
                if (count < 0) {
                    DSLog.et("DatabaseProxy", "delete has some error, with id = %s",
                            contentValues.getAsString("id"));
                    return false;
                }
            }
            return true;
        } catch (SecurityException e) {
            DSLog.et("DatabaseProxy", "delete with SecurityException " + e.getMessage());
        } finally {
            Binder.restoreCallingIdentity(identity);
        }

        return false;
    }

    /**
     * update rows by id
     *
     * @param beanList data
     * @param clazz    DataBaseObject
     * @param <T>      DataBaseObject
     * @return update success flag
     */
    public <T extends DataBaseObject> boolean updateAll(List<T> beanList, Class clazz) {
        String tableName = clazz.getSimpleName();

        Uri uri = buildUri(tableName);
        // Every column of each bean, id included, is written to the row whose id matches.
        List<ContentValues> contentValuesList = this.convertToContentValues(beanList, tableName);

        if (contentValuesList == null || contentValuesList.isEmpty()) {
            DSLog.it("DatabaseProxy", "contentValuesList is null");
            return true;
        }

        long identity = Binder.clearCallingIdentity();
        try {
            for (ContentValues contentValues : contentValuesList) {
                // Zero matched rows is not treated as an error, so updating a bean with no stored
                // row leaves the table unchanged and returns true.
                int count = context.getContentResolver()
                        .update(uri, contentValues, "id = ?", new String[]{contentValues.getAsString("id")});
                if (count < 0) {
                    DSLog.et("DatabaseProxy", "update has some error, with id = %s",
                            contentValues.getAsString("id"));
                    return false;
                }
            }

            return true;
        } catch (SecurityException e) {
            DSLog.et("DatabaseProxy", "update with SecurityException " + e.getMessage());
        } finally {
            Binder.restoreCallingIdentity(identity);
        }
        return false;
    }

    /**
     * query
     *
     * @param queryCondition condition
     * @param clazz          parameter
     * @param <T>            DataBaseObject
     * @return List
     */
    public <T extends DataBaseObject> List<T> queryList(QueryBuilder queryCondition, Class clazz) {
        // A null cursor, e.g. after a SecurityException in queryCursor, becomes an empty list.
        Cursor cursor = queryCursor(queryCondition, clazz);
        return this.convertFromCursor(cursor, clazz.getSimpleName());
    }

    /**
     * query
     *
     * @param queryCondition condition
     * @param clazz          parameter
     * @return Cursor
     */
    public Cursor queryCursor(QueryBuilder queryCondition, Class clazz) {
        Uri uri = buildUri(clazz.getSimpleName());

        // The selection and its arguments are passed to the provider unchanged, so placeholders
        // and argument count must agree.
        String where = queryCondition.getSelection();
        String[] whereArgs = queryCondition.getSelectionArgs();

        String limit = queryCondition.getLimit();

        Cursor cursor;
        long identity = Binder.clearCallingIdentity();
        try {
            // With no limit no sort order is passed, so rows come back in whatever order SQLite
            // yields.
            if (limit == null) {
                cursor = context.getContentResolver().query(uri, null, where, whereArgs, null);
            } else {
                // The provider passes this string as orderBy to SQLiteDatabase.query, which places
                // it after ORDER BY; a limit string L becomes "id asc L", so results are sorted by
                // id ascending and L must be SQL that is valid in that position.
                StringBuilder orderBy = new StringBuilder();

                // the limit clause is appended to the sort order
                orderBy.append("id asc").append(" ").append(limit);

                cursor = context.getContentResolver().query(uri, null, where, whereArgs, orderBy.toString());
            }

            // The cursor is returned open; closing it is left to the caller.
            return cursor;
        } catch (SecurityException e) {
            DSLog.et("DatabaseProxy", "query with SecurityException " + e.getMessage());
        } finally {
            Binder.restoreCallingIdentity(identity);
        }

        // Reached only after a SecurityException.
        return null;
    }

    /**
     * delete all rows of the table
     *
     * @param clazz DataBaseObject
     * @param <T>   DataBaseObject
     * @return delete all success flag
     */
    public <T extends DataBaseObject> boolean clearTable(Class clazz) {
        Uri uri = buildUri(clazz.getSimpleName());

        long identity = Binder.clearCallingIdentity();
        try {
            // A null selection removes every row. The provider returns the row count, or 0 when
            // the URI matches no table, so an empty table and an unknown class both count as
            // success here.
            int count = context.getContentResolver().delete(uri, null, null);
            if (count >= 0) {
                return true;
            } else {
                DSLog.et("DatabaseProxy", "delete all data failed. ");
            }
        } catch (SecurityException e) {
            DSLog.et("DatabaseProxy", "delete all data with SecurityException " + e.getMessage());
        } finally {
            Binder.restoreCallingIdentity(identity);
        }

        return false;
    }
}
