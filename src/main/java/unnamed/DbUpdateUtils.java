/*
 * Runs the SQL statements of an update action list inside one SQLite transaction, skipping blank
 * entries.
 */
package unnamed;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.huawei.nb.database.bean.DbUpdataAction;
import com.huawei.nb.searchmanager.utils.TextUtils;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.util.List;

public class DbUpdateUtils {
    private static final String TAG = "DBUpdataUtils";

    public static void executeSqlList(SQLiteDatabase db, List<DbUpdataAction.DbactionListDTO> sqlList) {
        try {
            db.beginTransaction();
            for (DbUpdataAction.DbactionListDTO sqlBean : sqlList) {
                String sql = sqlBean.getSqlite();
                DSLog.it(TAG, "execSQL sql:%s", sql);
                // Each statement is logged before this check, so skipped blank entries still show
                // up in the log.
                if (TextUtils.isEmpty(sql)) {
                    continue;
                }
                db.execSQL(sql);
            }
            // Reached only if every statement ran; after an SQLException it is skipped, so
            // endTransaction rolls back the whole list.
            db.setTransactionSuccessful();
        } catch (SQLException exception) {
            DSLog.et(TAG, "occur some SQLException when create table." + "error:%s", exception.getMessage());
        } finally {
            db.endTransaction();
        }
    }
}
