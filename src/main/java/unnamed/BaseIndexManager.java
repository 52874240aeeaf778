/*
 * Shared base for index managers: checkCursor and checkList turn null or empty input into 0 and
 * anything else into 1, and statisticIndexOp records an app type and operation type pair through
 * the StatisticianGuarder taken from ServiceHolder when the manager is built.
 */
package unnamed;

import android.database.Cursor;

import com.huawei.nb.searchmanager.service.ServiceHolder;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.util.List;

public abstract class BaseIndexManager implements IndexManagerApi {
    private static final String TAG = "IndexManager";
    /**
     * May be null; statisticIndexOp then logs and records nothing.
     */
    private StatisticianGuarder statistician;

    protected BaseIndexManager() {
        statistician = ServiceHolder.getStatisticianGuarder();
    }

    /**
     * Check cursor.
     *
     * @param cursor cursor
     * @return the int
     */
    public int checkCursor(Cursor cursor) {
        if (cursor == null || cursor.getCount() <= 0) {
            DSLog.et(TAG, "checkCursor: cursor is null or empty, return 0.");
            return 0;
        }
        return 1;
    }

    /**
     * Check list.
     *
     * @param list list
     * @return the int
     */
    public int checkList(List<String> list) {
        if (list == null || list.size() == 0) {
            return 0;
        }
        return 1;
    }

    protected void statisticIndexOp(int indexAppNameType, int indexOperationType) {
        if (statistician == null) {
            DSLog.et(TAG, "App Type: %s, statisticianGuarder is null", indexAppNameType);
            return;
        }
        // The cost logged below covers only the recordStatistic call.
        long start = System.currentTimeMillis();
        statistician.getIndexStatistician().recordStatistic(indexAppNameType, indexOperationType);
        DSLog.it(TAG, "statisticIndexOP end, indexAppNameType: %s, operationType: %s, cost: %s", indexAppNameType,
            indexOperationType, (System.currentTimeMillis() - start));
    }
}
