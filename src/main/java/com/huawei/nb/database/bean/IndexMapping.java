package com.huawei.nb.database.bean;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import unnamed.ColumnDefinition;

/**
 * The {@code IndexMapping} is a record of an index mapping.
 */
public class IndexMapping extends DataBaseObject {
    private Integer id;

    private String fieldName;

    private Boolean isColumnNum;

    private String columnName;

    private String columnNums;

    private Integer indexMappingType;

    /**
     * fromCursor builds every record with this constructor and then fills it through the setters.
     */
    public IndexMapping() {
    }

    /**
     * according to the param construct index mapping
     *
     * @param fieldName according to the param construct index mapping
     * @param isColumnNum according to the param construct index mapping
     * @param columnName according to the param construct index mapping
     * @param columnNums according to the param construct index mapping
     * @param indexMappingType according to the param construct index mapping
     */
    public IndexMapping(String fieldName, Boolean isColumnNum, String columnName, String columnNums,
                        Integer indexMappingType) {
        this.fieldName = fieldName;
        this.isColumnNum = isColumnNum;
        this.columnName = columnName;
        this.columnNums = columnNums;
        this.indexMappingType = indexMappingType;
    }

    /**
     * getId
     *
     * @return getId
     */
    public Integer getId() {
        return id;
    }

    /**
     * setId
     *
     * @param id setId
     */
    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * getFieldName
     *
     * @return getFieldName
     */
    public String getFieldName() {
        return fieldName;
    }

    /**
     * setFieldName
     *
     * @param fieldName setFieldName
     */
    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    /**
     * getIsColumnNum
     *
     * @return getIsColumnNum
     */
    public Boolean getIsColumnNum() {
        return isColumnNum;
    }

    /**
     * setIsColumnNum
     *
     * @param isColumnNum setIsColumnNum
     */
    public void setIsColumnNum(Boolean isColumnNum) {
        this.isColumnNum = isColumnNum;
    }

    /**
     * getColumnName
     *
     * @return getColumnName
     */
    public String getColumnName() {
        return columnName;
    }

    /**
     * setColumnName
     *
     * @param columnName setColumnName
     */
    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    /**
     * getColumnNums
     *
     * @return getColumnNums
     */
    public String getColumnNums() {
        return columnNums;
    }

    /**
     * setColumnNums
     *
     * @param columnNums setColumnNums
     */
    public void setColumnNums(String columnNums) {
        this.columnNums = columnNums;
    }

    /**
     * getIndexMappingType
     *
     * @return getIndexMappingType
     */
    public Integer getIndexMappingType() {
        return indexMappingType;
    }

    /**
     * setIndexMappingType
     *
     * @param indexMappingType setIndexMappingType
     */
    public void setIndexMappingType(Integer indexMappingType) {
        this.indexMappingType = indexMappingType;
    }

    /**
     * column definitions of the table
     *
     * @return column definitions of the table
     */
    public List<ColumnDefinition> getTableColumns() {
        // These names must match the keys in toContentValues and fromCursor. Renaming a column in
        // one place only makes getColumnIndex return -1 there, and the read with that index fails.
        List<ColumnDefinition> columns = new ArrayList<>();

        columns.add(new ColumnDefinition("id", "Integer", true));
        columns.add(new ColumnDefinition("fieldName", "String", false));
        columns.add(new ColumnDefinition("isColumnNum", "Boolean", false));
        columns.add(new ColumnDefinition("columnName", "String", false));
        columns.add(new ColumnDefinition("columnNums", "String", false));
        columns.add(new ColumnDefinition("indexMappingType", "Integer", false));

        return columns;
    }

    /**
     * transfer data from list to contentValuesList
     *
     * @param values transfer data from list to contentValuesList
     * @param <T> transfer data from list to contentValuesList
     * @return transfer data from list to contentValuesList
     */
    public static <T extends DataBaseObject> List<ContentValues> toContentValues(List<T> values) {
        // A null list throws NullPointerException here. Elements that are not IndexMapping are
        // skipped, so the result can be shorter than the input and indexes need not line up.
        List<ContentValues> contentValuesList = new ArrayList<>();
        for (T value : values) {
            if (value instanceof IndexMapping) {
                IndexMapping indexMapping = (IndexMapping) value;
                ContentValues contentValues = new ContentValues();
                // Null fields are omitted rather than put as null, so those columns are not
                // written from this record. Example: a mapping built with only fieldName and
                // columnName set yields two keys.
                if (indexMapping.getId() != null) {
                    contentValues.put("id", indexMapping.getId());
                }
                if (indexMapping.getFieldName() != null) {
                    contentValues.put("fieldName", indexMapping.getFieldName());
                }
                if (indexMapping.getIsColumnNum() != null) {
                    // Put as a Boolean; fromCursor reads this column back with getInt and compares
                    // it with 0.
                    contentValues.put("isColumnNum", indexMapping.getIsColumnNum());
                }
                if (indexMapping.getColumnName() != null) {
                    contentValues.put("columnName", indexMapping.getColumnName());
                }
                if (indexMapping.getColumnNums() != null) {
                    contentValues.put("columnNums", indexMapping.getColumnNums());
                }
                if (indexMapping.getIndexMappingType() != null) {
                    contentValues.put("indexMappingType", indexMapping.getIndexMappingType());
                }
                contentValuesList.add(contentValues);
            }
        }
        return contentValuesList;
    }

    /**
     * transfer data from cursor to list
     *
     * @param cursor transfer data from cursor to list
     * @param <T> transfer data from cursor to list
     * @return transfer data from cursor to list
     */
    public static <T extends DataBaseObject> List<T> fromCursor(Cursor cursor) {
        List<T> indexMappingList = new ArrayList<>();
        // The loop runs on this count rather than on the result of moveToNext.
        int resultSetCount = cursor.getCount();

        if (resultSetCount > 0) {
            // The cursor is closed on every path, including when a read throws, so the caller must
            // not use it afterwards.
            try {
                cursor.moveToFirst();
                for (int i = 0; i < resultSetCount; i++) {
                    IndexMapping indexMapping = new IndexMapping();
                    // getInt returns a primitive, so id and indexMappingType are never null in a
                    // read record, and writing it back includes the id.
                    indexMapping.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    indexMapping.setFieldName(
                            cursor.getString(cursor.getColumnIndex("fieldName")));
                    // Only values above 0 read as true: 1 gives true, while 0 or a negative number
                    // gives false.
                    indexMapping.setIsColumnNum(cursor.getInt(cursor.getColumnIndex(
                            "isColumnNum")) > 0);
                    indexMapping.setColumnName(
                            cursor.getString(cursor.getColumnIndex("columnName")));
                    indexMapping.setColumnNums(
                            cursor.getString(cursor.getColumnIndex("columnNums")));
                    indexMapping.setIndexMappingType(
                            cursor.getInt(cursor.getColumnIndex("indexMappingType")));
                    // Unchecked cast: T must be IndexMapping, or the caller gets a
                    // ClassCastException when it reads an element.
                    indexMappingList.add((T) indexMapping);
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        } else {
            cursor.close();
        }
        return indexMappingList;
    }
}
