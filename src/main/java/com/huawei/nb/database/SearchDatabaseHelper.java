package com.huawei.nb.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.huawei.nb.database.bean.DbUpdataAction;
import com.huawei.nb.searchmanager.service.GlobalSearchManager;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.util.ArrayList;
import java.util.List;

import unnamed.DbUpdateUtils;
import unnamed.PresetData;
import unnamed.TableInfo;
import unnamed.TableSqlBuilder;

/**
 * 数据库管理类
 *
 */
public class SearchDatabaseHelper extends SQLiteOpenHelper {
    private Context context;

    /**
     * 构造函数
     *
     * @param context 上下文
     * @param name    数据库名
     * @param factory 游标工厂
     * @param version 数据库版本
     */
    public SearchDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        this.context = context;
    }

    /**
     * Call create table when used
     *
     * @param db SQLiteDatabase
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        DSLog.it("SearchSQLiteOpenHelper", "onCreate is invoked");

        // The preset rows are inserted only after createTables returns, and they need the tables
        // to exist.
        createTables(db, TableInfo.getTableInfos());

        PresetData presetData = new PresetData(db);
        presetData.insertPresetData();
    }

    /**
     * create tables
     *
     * @param db        database
     * @param tableList tableinfo
     */
    private void createTables(SQLiteDatabase db, List<TableInfo> tableList) {
        try {
            // Every table and index is created in one transaction, so a failure rolls all of them
            // back.
            db.beginTransaction();
            for (TableInfo tableInfo : tableList) {
                db.execSQL(TableSqlBuilder.buildCreateTableSql(tableInfo));

                // A table with no index list gets only its CREATE statement.
                if (tableInfo.getIndexes() != null) {
                    List<String> sqlList = TableSqlBuilder.buildIndexSqls(tableInfo);

                    for (String sql : sqlList) {
                        db.execSQL(sql);
                    }
                }
            }

            db.setTransactionSuccessful();
        } catch (SQLException e) {
            DSLog.et("SearchSQLiteOpenHelper", "occur some SQLException when create table.");
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Upgrading from a version below 20 drops the tables and creates them again, so the data is erased.
     * Otherwise the update actions of every newer version are executed.
     *
     * @param db         database
     * @param oldVersion old version num
     * @param newVersion new version num
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        DSLog.it("SearchSQLiteOpenHelper", "upgrade database from version %s to %s", oldVersion, newVersion);
        // Versions below 20 are never migrated step by step; the data is always erased and the
        // tables are recreated.
        if (oldVersion < 20) {
            dropTables(db);
            onCreate(db);
            return;
        }
        List<DbUpdataAction> updataActions =
                GlobalSearchManager.getInstance(context).getDbUpdataActions();
        // With no update actions available, the version number still advances but the schema is
        // left unchanged.
        if (updataActions == null || updataActions.size() == 0) {
            DSLog.it("SearchSQLiteOpenHelper", "upgrade database updataAction is empty");
            return;
        }
        List<DbUpdataAction.DbactionListDTO> sqllist = new ArrayList<>();
        for (DbUpdataAction updataAction : updataActions) {
            DSLog.it("SearchSQLiteOpenHelper", "upgrade database version:%s",
                    updataAction.getDbversion());
            // Actions are collected for every version newer than oldVersion, with no upper bound
            // at newVersion, and they run in the order the list returns them.
            if (oldVersion < updataAction.getDbversion()) {
                sqllist.addAll(updataAction.getDbactionList());
            }
        }
        // All collected statements run in one call after collection, not one version at a time.
        DbUpdateUtils.executeSqlList(db, sqllist);
    }

    /**
     * If the database is downgraded, it is dropped table or old database,
     * then it is redefined to create, that is data erased.
     *
     * @param db         database
     * @param oldVersion old version num
     * @param newVersion new version num
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        DSLog.it("SearchSQLiteOpenHelper", "downgrade database from version %s to %s", oldVersion, newVersion);
        // Any decrease in version erases the data, because tables are dropped and then recreated
        // with their preset rows.
        dropTables(db);
        onCreate(db);
    }

    /**
     * drop tables
     *
     * @param db database
     */
    private void dropTables(SQLiteDatabase db) {
        // DROP TABLE IF EXISTS allows these statements to run even when a table was never created.
        db.execSQL("DROP TABLE IF EXISTS " + "IndexField");
        db.execSQL("DROP TABLE IF EXISTS " + "IndexMapping");
        db.execSQL("DROP TABLE IF EXISTS " + "IndexSearchStatistic");
        db.execSQL("DROP TABLE IF EXISTS " + "ParseStatistic");
        db.execSQL("DROP TABLE IF EXISTS " + "SearchAuthorityItem");
        db.execSQL("DROP TABLE IF EXISTS " + "SearchDictionary");
        db.execSQL("DROP TABLE IF EXISTS " + "SearchIndexSwitch");
        db.execSQL("DROP TABLE IF EXISTS " + "SearchMultiUserConfig");
        db.execSQL("DROP TABLE IF EXISTS " + "SearchTaskItem");
        db.execSQL("DROP TABLE IF EXISTS " + "UniqueSearchConfig");
        db.execSQL("DROP TABLE IF EXISTS " + "PoissonIndexRecord");
        db.execSQL("DROP TABLE IF EXISTS " + "SearchSignatureItem");
        db.execSQL("DROP TABLE IF EXISTS " + "SearchTaskTimeRecord");
        db.execSQL("DROP TABLE IF EXISTS " + "DirectoryPriorityInfo");
    }

    /**
     * override onOpen method
     *
     * @param db database
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        DSLog.it("SearchSQLiteOpenHelper", "search data bases is opened");
    }
}
