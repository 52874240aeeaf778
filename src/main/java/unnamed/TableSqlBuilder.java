/*
 * Turns a TableInfo into SQLite DDL text: one CREATE TABLE IF NOT EXISTS statement from the column
 * list, and one CREATE INDEX statement per index map entry. Column and index parts are built by
 * appending each item followed by a comma, then cutting at the last comma.
 */
package unnamed;

import com.huawei.nb.searchmanager.utils.TextUtils;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TableSqlBuilder {
    private static final String TAG = "TableStringBuilder";

    /**
     * A null table yields an empty string. Example: columns id (Integer, primary key, not null)
     * and name (String) in table T give "CREATE TABLE IF NOT EXISTS T(id INTEGER PRIMARY KEY NOT
     * NULL ,name TEXT )".
     */
    public static String buildCreateTableSql(TableInfo tableInfo) {
        DSLog.it(TAG, "start to build create table sql statement");
        if (tableInfo == null) {
            DSLog.et(TAG, "crateTableSQLString tableInfo is null");
            return "";
        }

        StringBuilder statementBuilder = new StringBuilder();
        statementBuilder.append("CREATE TABLE IF NOT EXISTS ");
        statementBuilder.append(tableInfo.getTableName()).append("(");
        statementBuilder.append(buildColumnDefinitions(tableInfo.getColumns()));
        statementBuilder.append(")");

        DSLog.it(TAG, "end building create table sql statement");
        return statementBuilder.toString();
    }

    private static String buildColumnDefinitions(List<ColumnDefinition> columns) {
        StringBuilder columnsBuilder = new StringBuilder();
        String empty = "";
        for (ColumnDefinition column : columns) {
            columnsBuilder.append(column.getName());
            columnsBuilder.append(" ").append(toSqlType(column.getType())).append(" ");

            if (column.isPrimaryKey()) {
                columnsBuilder.append("PRIMARY KEY");
            }

            if (column.isNotNull()) {
                columnsBuilder.append(" NOT NULL ");
            }
            columnsBuilder.append(",");
        }
        // Drops the trailing comma; with no columns there is no comma, the result is empty, and
        // the table text becomes "T()".
        int endIndex = columnsBuilder.lastIndexOf(",");
        if (endIndex > 0) {
            return columnsBuilder.substring(0, endIndex);
        }
        return empty;
    }

    /**
     * Exact, case-sensitive match on the type name: whole numbers and booleans become INTEGER,
     * floating types REAL, String and char types TEXT, and Blob BLOB. Any other name is logged and
     * returns null, which StringBuilder.append writes as the text "null".
     */
    private static String toSqlType(String str) {
        String jType = null;
        if(str.equals("Integer") || str.equals("int") ||
                str.equals("Long") || str.equals("long") ||
                str.equals("Short") || str.equals("short")) {
            jType = "INTEGER";
        } else if (str.equals("Float") || str.equals("float") ||
                str.equals("Double") || str.equals("double")){
            jType = "REAL";
        } else if (str.equals("String") || str.equals("char") ||
                str.equals("Character")){
            jType = "TEXT";
        } else if (str.equals("Boolean") || str.equals("boolean")) {
            jType = "INTEGER";
        } else if (str.equals("Blob")) {
            jType = "BLOB";
        } else {
            DSLog.et(TAG, "error type typeStr = %s", str);
        }

        return jType;
    }

    /**
     * Each entry becomes "CREATE INDEX <key> ON <table> (<columns>)"; for example, key idx with
     * columns a and b on table T gives "CREATE INDEX idx ON T (a,b)". An entry whose column list
     * is empty is logged and skipped.
     */
    public static List<String> buildIndexSqls(TableInfo tableInfo) {
        DSLog.it(TAG, "start to build index sql statement");

        List<String> indexSqlList = new ArrayList<>();
        Map<String, List<ColumnDefinition>> indexes = tableInfo.getIndexes();
        for (Map.Entry<String, List<ColumnDefinition>> entry : indexes.entrySet()) {
            StringBuilder indexBuilder = new StringBuilder();
            indexBuilder.append("CREATE INDEX ");
            indexBuilder.append(entry.getKey()).append(" ON ");
            indexBuilder.append(tableInfo.getTableName()).append(" (");
            String columnStr = buildColumnNames(entry.getValue());
            if (TextUtils.isEmpty(columnStr)) {
                DSLog.et(TAG, "get index content is null indexName = %s", entry.getKey());
                continue;
            }

            indexBuilder.append(columnStr).append(")");

            DSLog.it(TAG, "end building index sql statement");
            indexSqlList.add(indexBuilder.toString());
        }

        return indexSqlList;
    }

    /**
     * Joins column names with commas; an empty list gives an empty string, which the caller uses
     * to skip that index.
     */
    private static String buildColumnNames(List<ColumnDefinition> columns) {
        StringBuilder columnBuilder = new StringBuilder();
        String empty = "";
        for (ColumnDefinition column : columns) {
            columnBuilder.append(column.getName()).append(",");
        }
        int endIndex = columnBuilder.lastIndexOf(",");
        if (endIndex > 0) {
            return columnBuilder.substring(0, endIndex);
        }
        return empty;
    }
}
