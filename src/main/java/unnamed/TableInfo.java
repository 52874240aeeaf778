/*
 * Describes SQLite tables as a database name, a table name, column definitions and an optional map
 * from index name to indexed columns. getTableInfos assembles the fixed list of tables, which
 * TableSqlBuilder turns into CREATE TABLE and CREATE INDEX statements.
 */
package unnamed;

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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TableInfo {
    private String databaseName;
    private String tableName;
    /**
     * The order of this list is the column order in the generated CREATE TABLE statement.
     */
    private List<ColumnDefinition> columns;
    /**
     * Stays null unless the four-argument constructor supplies a map; keys are index names, values
     * the columns each index covers.
     */
    private Map<String, List<ColumnDefinition>> indexes = null;

    /**
     * Keeps the given list itself, so later changes to that list show up in this table.
     */
    public TableInfo(String databaseName, String tableName, List<ColumnDefinition> columns) {
        this.databaseName = databaseName;
        this.tableName = tableName;
        this.columns = columns;
    }

    /**
     * Delegates to the three-argument constructor, then adds the index map.
     */
    public TableInfo(String databaseName, String tableName, List<ColumnDefinition> columns,
                     Map<String, List<ColumnDefinition>> indexes) {
        this(databaseName, tableName, columns);
        this.indexes = indexes;
    }

    public String getTableName() {
        return tableName;
    }

    public List<ColumnDefinition> getColumns() {
        return columns;
    }

    /**
     * Returns null for tables built without indexes; in the list from getTableInfos only
     * SearchDictionary has a map.
     */
    public Map<String, List<ColumnDefinition>> getIndexes() {
        return indexes;
    }

    /**
     * Builds a new list on each call with fourteen tables, all in the "searchData" database, in
     * the order they are added here. Each column list comes from a fresh instance of the matching
     * bean class; the beans differ in whether they expose getColumns or getTableColumns.
     */
    public static List<TableInfo> getTableInfos() {
        List<TableInfo> tableInfos = new ArrayList<>();

        IndexField idxField = new IndexField();
        tableInfos.add(new TableInfo("searchData", "IndexField", idxField.getTableColumns()));
        IndexMapping idxMapping = new IndexMapping();
        tableInfos.add(new TableInfo("searchData", "IndexMapping", idxMapping.getTableColumns()));
        IndexSearchStatistic idxSStatistic = new IndexSearchStatistic();
        tableInfos.add(new TableInfo("searchData", "IndexSearchStatistic", idxSStatistic.getTableColumns()));
        ParseStatistic pStatistic = new ParseStatistic();
        tableInfos.add(new TableInfo("searchData", "ParseStatistic", pStatistic.getColumns()));
        SearchAuthorityItem authItem = new SearchAuthorityItem();
        tableInfos.add(new TableInfo("searchData", "SearchAuthorityItem", authItem.getColumns()));
        SearchDictionary searchDictionary = new SearchDictionary();
        // The only entry that carries an index map, taken from the same bean instance as its
        // columns.
        tableInfos.add(new TableInfo("searchData", "SearchDictionary", searchDictionary.getColumns(),
                searchDictionary.getIndexes()));
        SearchIndexSwitch indexSwitch = new SearchIndexSwitch();
        tableInfos.add(new TableInfo("searchData", "SearchIndexSwitch", indexSwitch.getColumns()));
        SearchMultiUserConfig searchMultiUserConfig = new SearchMultiUserConfig();
        tableInfos.add(new TableInfo("searchData", "SearchMultiUserConfig", searchMultiUserConfig.getColumns()));
        SearchTaskItem taskItem = new SearchTaskItem();
        tableInfos.add(new TableInfo("searchData", "SearchTaskItem", taskItem.getColumns()));
        UniqueSearchConfig uniqueSearchConfig = new UniqueSearchConfig();
        tableInfos.add(new TableInfo("searchData", "UniqueSearchConfig", uniqueSearchConfig.getColumns()));

        SearchTaskTimeRecord taskTimeRecord = new SearchTaskTimeRecord();
        tableInfos.add(new TableInfo("searchData", "SearchTaskTimeRecord", taskTimeRecord.getColumns()));
        PoissonIndexRecord poissonIndexRecord = new PoissonIndexRecord();
        tableInfos.add(new TableInfo("searchData", "PoissonIndexRecord", poissonIndexRecord.getColumns()));

        // SearchSignatureItem exposes its columns through a static method, so no instance is
        // created.
        tableInfos.add(new TableInfo("searchData", "SearchSignatureItem", SearchSignatureItem.getColumns()));

        /* add DirectoryPriorityInfo table */
        DirectoryPriorityInfo directoryPriorityInfo = new DirectoryPriorityInfo();
        tableInfos.add(new TableInfo("searchData", "DirectoryPriorityInfo", directoryPriorityInfo.getTableColumns()));

        return tableInfos;
    }
}
