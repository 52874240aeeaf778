/*
 * Reads and deletes SearchTaskItem rows through the DatabaseProxy singleton, building each query
 * with QueryBuilder on the SearchTaskItem table name. The removal methods first query the matching
 * rows and then pass that list to deleteAll. When the query finds nothing they return true without
 * deleting. Duplicate removal keeps the first row per key, in query order, and deletes the rest.
 */
package unnamed;

import com.huawei.nb.database.DatabaseProxy;
import com.huawei.nb.database.bean.SearchTaskItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class IndexTaskRepository {

    /**
     * 保存任务，不进行任务是否存在的判断
     */
    public boolean saveTask(SearchTaskItem searchTaskItem) {
        // A null item is not written and reports false, and the scheduler then schedules nothing.
        if (searchTaskItem != null) {
            DatabaseProxy databaseProxy = DatabaseProxy.getInstance();
            List<SearchTaskItem> itemList = new ArrayList<>();
            itemList.add(searchTaskItem);
            // The single item is wrapped in a one-element list because insertAll takes a list.
            return databaseProxy.insertAll(itemList, SearchTaskItem.class);
        }
        return false;
    }

    /**
     * 根据字段删除任务
     *
     * @param field 字段名
     * @param value 字段值
     * @return 是否成功
     */
    public boolean removeByField(String field, int value) {
        // field is used directly as the column name, and value is compared as an int, so this
        // suits numeric columns such as type or userId.
        DatabaseProxy databaseProxy = DatabaseProxy.getInstance();
        QueryBuilder taskQuery = new QueryBuilder(SearchTaskItem.class.getSimpleName());
        taskQuery.whereEquals(field, value);
        List<SearchTaskItem> searchTaskItems = databaseProxy.queryList(taskQuery, SearchTaskItem.class);

        if (CollectionUtils2.isEmpty(searchTaskItems)) {
            return true;
        } else {
            return databaseProxy.deleteAll(searchTaskItems, SearchTaskItem.class);
        }
    }

    /**
     * 将对应的记录表移除
     */
    public boolean removeTaskById(SearchTaskItem searchTaskItem) {
        if (searchTaskItem == null) {
            return true;
        }
        // The lookup is by id alone; the type filter below then narrows what is deleted.
        int columnId = searchTaskItem.getId();
        DatabaseProxy databaseProxy = DatabaseProxy.getInstance();
        QueryBuilder taskQuery = new QueryBuilder(SearchTaskItem.class.getSimpleName());
        taskQuery.whereEquals("id", columnId);
        List<SearchTaskItem> queryResultList = databaseProxy.queryList(taskQuery, SearchTaskItem.class);

        if (CollectionUtils2.isEmpty(queryResultList)) {
            return true;
        }

        // If no returned row has the same type, deleteAll receives an empty list.
        List<SearchTaskItem> deletedItems = new ArrayList<>(queryResultList.size());
        for (SearchTaskItem item : queryResultList) {
            // 只删除任务类型相同的记录
            if (item == null || Objects.equals(item.getType(), searchTaskItem.getType()) != true) {
                continue;
            }
            deletedItems.add(item);
        }

        return databaseProxy.deleteAll(deletedItems, SearchTaskItem.class);
    }

    /**
     * Example: three rows of this type with ids "a", package "p", op 1 and user 0 all map to key
     * "a,p,1,0". The first in query order is kept and the other two are deleted. Priority, status
     * and times are not part of the key, so rows that differ only in those fields still count as
     * duplicates.
     */
    public void removeDuplicatesByType(int type) {
        DatabaseProxy databaseProxy = DatabaseProxy.getInstance();
        QueryBuilder taskQuery = new QueryBuilder(SearchTaskItem.class.getSimpleName());
        taskQuery.whereEquals("type", type);
        List<SearchTaskItem> queryResultList = databaseProxy.queryList(taskQuery, SearchTaskItem.class);

        if (CollectionUtils2.isEmpty(queryResultList)) {
            return;
        }

        List<SearchTaskItem> deletedItems = new ArrayList<>(queryResultList.size());
        Set<String> itemKeys = new HashSet<>(queryResultList.size());
        for (SearchTaskItem item : queryResultList) {
            String key = taskKey(item);
            if (!itemKeys.add(key)) {
                deletedItems.add(item);
            }
        }

        databaseProxy.deleteAll(deletedItems, SearchTaskItem.class);
    }

    /**
     * Only rows of type 0 are deduplicated through this entry point.
     */
    public void removeDuplicates() {
        removeDuplicatesByType(0);
    }

    /**
     * The key joins ids, package name, op and user id with commas. StringBuilder appends a null
     * field as the text null, so two rows both missing the same field still match.
     */
    private static String taskKey(SearchTaskItem item) {
        StringBuilder sb = taskContentBuilder(item);
        sb.append(",");
        sb.append(item.getOp());
        sb.append(",");
        sb.append(item.getUserId());
        return sb.toString();
    }

    private static StringBuilder taskContentBuilder(SearchTaskItem item) {
        StringBuilder sb = new StringBuilder();
        sb.append(item.getIds());
        sb.append(",");
        sb.append(item.getPkgName());
        return sb;
    }
}
