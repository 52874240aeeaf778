/*
 * Robolectric tests of SearchDatabaseHelper on a database file in the app cache. One test checks
 * the tables, the indexes and the preset rows that a new version-20 database gets. The other runs
 * a configured upgrade to 21 and then a downgrade back to 20. The names and count helpers answer
 * these checks with queries over sqlite_master and single-value SQL.
 */
package com.huawei.nb.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.huawei.nb.database.bean.DbUpdataAction;
import com.huawei.nb.searchmanager.service.GlobalSearchManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.ServiceType;

@RunWith(RobolectricTestRunner.class)
public class DatabaseSchemaTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private final String path = new File(context.getCacheDir(), "search.db").getPath();

    /**
     * Lists the schema objects of one type, leaving out android_metadata and any other
     * android-prefixed entries the framework adds.
     */
    private static List<String> names(SQLiteDatabase db, String type) {
        List<String> names = new ArrayList<>();
        try (Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ? AND name NOT LIKE ?",
                new String[] {type, "android%"})) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        }
        return names;
    }

    /**
     * Reads the first column of the first row, which suits COUNT(*) queries because they always
     * return exactly one row.
     */
    private static int count(SQLiteDatabase db, String sql, String... args) {
        try (Cursor cursor = db.rawQuery(sql, args)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    @Test
    public void newDatabaseHasEveryTableAndThePresetRowsOfEachBuilder() {
        SQLiteDatabase db = new SearchDatabaseHelper(context, path, null, 20).getWritableDatabase();
        List<String> tables = names(db, "table");
        // The table list is the failure message, so a wrong count shows which tables exist.
        assertEquals(tables.toString(), 14, tables.size());
        assertTrue(tables.contains("SearchTaskTimeRecord"));
        assertTrue(tables.contains("DirectoryPriorityInfo"));
        // Indexes named sqlite_ are the ones SQLite creates for constraints; exactly one other
        // index is expected.
        assertEquals(1, names(db, "index").stream().filter(name -> !name.startsWith("sqlite_")).count());
        // Every ServiceType ordinal needs at least one IndexField row and one IndexMapping row;
        // the enum name labels any failure.
        for (ServiceType type : ServiceType.values()) {
            assertTrue(type.name(), count(db, "SELECT COUNT(*) FROM IndexField WHERE indexType = ?",
                    String.valueOf(type.ordinal())) > 0);
            assertTrue(type.name(), count(db, "SELECT COUNT(*) FROM IndexMapping WHERE indexMappingType = ?",
                    String.valueOf(type.ordinal())) > 0);
        }
        // the notepad builder's own field sits under its ordinal
        assertEquals(1, count(db, "SELECT COUNT(*) FROM IndexField WHERE indexType = ? AND fieldName = ?",
                String.valueOf(ServiceType.NOTEPAD_SERVICE_TYPE.ordinal()), "attachment_details"));
        assertTrue(count(db, "SELECT COUNT(*) FROM SearchAuthorityItem") > 0);
        db.close();
    }

    @Test
    public void upgradeRunsTheConfiguredActionsAndDowngradeWipes() throws Exception {
        SQLiteDatabase db = new SearchDatabaseHelper(context, path, null, 20).getWritableDatabase();
        // A type-7 row marks data that must survive the upgrade and disappear on the downgrade.
        db.execSQL("INSERT INTO SearchDictionary (name, value, type) VALUES ('k', 'v', 7)");
        db.close();
        String config = "[{\"dbversion\": 20, \"dbactionList\": [], \"luceneActionList\": []},"
                + "{\"dbversion\": 21, \"dbactionList\": [{\"tableName\": \"SearchDictionary\","
                + "\"sqlite\": \"ALTER TABLE SearchDictionary ADD COLUMN note TEXT\"}], \"luceneActionList\": []}]";
        // The actions are injected into the manager's private field through reflection, so the
        // upgrade below has them to run.
        Field actions = GlobalSearchManager.class.getDeclaredField("dbUpdataActions");
        actions.setAccessible(true);
        actions.set(GlobalSearchManager.getInstance(context),
                new Gson().fromJson(config, new TypeToken<List<DbUpdataAction>>() { }.getType()));

        db = new SearchDatabaseHelper(context, path, null, 21).getWritableDatabase();
        // The row survives with a null note, showing that the ALTER ran and the data was kept.
        assertEquals(1, count(db, "SELECT COUNT(*) FROM SearchDictionary WHERE type = 7 AND note IS NULL"));
        db.close();

        // Opening at 20 again is a downgrade. The marker row is gone, but IndexField still has
        // rows, so the database was rebuilt with its presets rather than left empty.
        db = new SearchDatabaseHelper(context, path, null, 20).getWritableDatabase();
        assertEquals(0, count(db, "SELECT COUNT(*) FROM SearchDictionary WHERE type = 7"));
        assertTrue(count(db, "SELECT COUNT(*) FROM IndexField") > 0);
        db.close();
    }
}
