/*
 * Plain holder for one database update step: an int version, a list of table name and SQL text
 * pairs, and a list of name and version pairs. It has no logic of its own. Each setter stores the
 * list reference it is given, and each getter returns that same reference, so changes a caller
 * makes to a list show through this object.
 */
package com.huawei.nb.database.bean;

import java.util.List;

/**
 * Database update action: version with its database and lucene action lists
 */
public class DbUpdataAction {
    /**
     * Stays 0 until set, because it is a primitive int.
     */
    private int dbversion;
    /**
     * Stays null until set, so callers must check for null before iterating.
     */
    private List<DbactionListDTO> dbactionList;
    /**
     * Stays null until set, just like the database action list.
     */
    private List<LuceneActionListDTO> luceneActionList;

    public int getDbversion() {
        return dbversion;
    }

    public void setDbversion(int dbversion) {
        this.dbversion = dbversion;
    }

    public List<DbactionListDTO> getDbactionList() {
        return dbactionList;
    }

    public void setDbactionList(List<DbactionListDTO> dbactionList) {
        this.dbactionList = dbactionList;
    }

    public List<LuceneActionListDTO> getLuceneActionList() {
        return luceneActionList;
    }

    public void setLuceneActionList(List<LuceneActionListDTO> luceneActionList) {
        this.luceneActionList = luceneActionList;
    }

    /**
     * database action list dto
     */
    public static class DbactionListDTO {
        /**
         * Both fields are null after the implicit no-arg constructor until the setters are called.
         */
        private String tableName;
        private String sqlite;

        public String getTableName() {
            return tableName;
        }

        public void setTableName(String tableName) {
            this.tableName = tableName;
        }

        public String getSqlite() {
            return sqlite;
        }

        public void setSqlite(String sqlite) {
            this.sqlite = sqlite;
        }
    }

    /**
     * lucene action list dto
     */
    public static class LuceneActionListDTO {
        /**
         * Because a two-argument constructor is declared, this nested class has no no-arg
         * constructor, so every instance starts with a name and a version.
         */
        private String luceneName;
        private int luceneVersion;

        public LuceneActionListDTO(String luceneName, int luceneVersion) {
            this.luceneName = luceneName;
            this.luceneVersion = luceneVersion;
        }

        public String getLuceneName() {
            return luceneName;
        }

        public void setLuceneName(String luceneName) {
            this.luceneName = luceneName;
        }

        public int getLuceneVersion() {
            return luceneVersion;
        }

        public void setLuceneVersion(int luceneVersion) {
            this.luceneVersion = luceneVersion;
        }
    }
}
