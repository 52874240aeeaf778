package com.huawei.nb.database.bean;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.ColumnDefinition;

/**
 * The {@code IndexField} is a record of an index field.
 */
public class IndexField extends DataBaseObject {
    private Integer id;

    private String fieldName;

    private Boolean isFieldConstants;

    private String storeStatus;

    private String indexStatus;

    private Integer indexType;

    public IndexField() {

    }

    /**
     * according to parameter construct index field
     *
     * @param fieldName parameter construct index field
     * @param isFieldConstants parameter construct index field
     * @param storeStatus parameter construct index field
     * @param indexStatus parameter construct index field
     * @param indexType parameter construct index field
     */
    public IndexField(String fieldName, Boolean isFieldConstants, String storeStatus, String indexStatus,
                      Integer indexType) {
        this.fieldName = fieldName;
        this.isFieldConstants = isFieldConstants;
        this.storeStatus = storeStatus;
        this.indexStatus = indexStatus;
        this.indexType = indexType;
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
     * getIsFieldConstants
     *
     * @return getIsFieldConstants
     */
    public Boolean getIsFieldConstants() {
        return isFieldConstants;
    }

    /**
     * setIsFieldConstants
     *
     * @param isFieldConstants setIsFieldConstants
     */
    public void setIsFieldConstants(Boolean isFieldConstants) {
        this.isFieldConstants = isFieldConstants;
    }

    /**
     * getStoreStatus
     *
     * @return getStoreStatus
     */
    public String getStoreStatus() {
        return storeStatus;
    }

    /**
     * setStoreStatus
     *
     * @param storeStatus storeStatus
     */
    public void setStoreStatus(String storeStatus) {
        this.storeStatus = storeStatus;
    }

    /**
     * getIndexStatus
     *
     * @return getIndexStatus
     */
    public String getIndexStatus() {
        return indexStatus;
    }

    /**
     * setIndexStatus
     *
     * @param indexStatus indexStatus
     */
    public void setIndexStatus(String indexStatus) {
        this.indexStatus = indexStatus;
    }

    /**
     * getIndexType
     *
     * @return getIndexType
     */
    public Integer getIndexType() {
        return indexType;
    }

    /**
     * setIndexType
     *
     * @param indexType indexType
     */
    public void setIndexType(Integer indexType) {
        this.indexType = indexType;
    }

    /**
     * column definitions of the table
     *
     * @return column definitions of the table
     */
    public List<ColumnDefinition> getTableColumns() {
        List<ColumnDefinition> columns = new ArrayList<>();

        columns.add(new ColumnDefinition("id", "Integer", true));
        columns.add(new ColumnDefinition("fieldName", "String", false));
        columns.add(new ColumnDefinition("isFieldConstants", "Boolean", false));
        columns.add(new ColumnDefinition("storeStatus", "String", false));
        columns.add(new ColumnDefinition("indexStatus", "String", false));
        columns.add(new ColumnDefinition("indexType", "Integer", false));

        return columns;
    }

    /**
     * transfer list to ContentValues
     *
     * @param values transfer list to ContentValues
     * @param <T> transfer list to ContentValues
     * @return transfer list to ContentValues
     */
    public static <T extends DataBaseObject> List<ContentValues> toContentValues(List<T> values) {
        // Null or empty input returns Collections.emptyList(), which is immutable, so callers must
        // not add to the result. The other beans' converters throw on a null list instead.
        if (values == null || values.isEmpty()) {
            return Collections.emptyList();
        }

        List<ContentValues> valuesList = new ArrayList<>();

        for (T valueObj : values) {
            // Elements that are not IndexField are dropped, so the output can be shorter than the
            // input.
            if (valueObj instanceof IndexField) {
                ContentValues cvs = new ContentValues();
                IndexField indexfiled = (IndexField) valueObj;
                // Null fields are omitted rather than put as null, so the matching column is not
                // written from this record.
                if (indexfiled.getId() != null) {
                    cvs.put("id", indexfiled.getId());
                }
                if (indexfiled.getFieldName() != null) {
                    cvs.put("fieldName", indexfiled.getFieldName());
                }
                if (indexfiled.getIsFieldConstants() != null) {
                    // The flag is put as a Boolean; fromCursor reads it back with getInt, so the
                    // two sides must stay in step.
                    cvs.put("isFieldConstants", indexfiled.getIsFieldConstants());
                }
                if (indexfiled.getStoreStatus() != null) {
                    cvs.put("storeStatus", indexfiled.getStoreStatus());
                }
                if (indexfiled.getIndexStatus() != null) {
                    cvs.put("indexStatus", indexfiled.getIndexStatus());
                }
                if (indexfiled.getIndexType() != null) {
                    cvs.put("indexType", indexfiled.getIndexType());
                }
                valuesList.add(cvs);
            }
        }
        return valuesList;
    }

    /**
     * cursor to list
     *
     * @param cursor cursor to list
     * @param <T> cursor to list
     * @return cursor to list
     */
    public static <T extends DataBaseObject> List<T> fromCursor(Cursor cursor) {
        int resultSetCount;
        List<T> indexFieldList = new ArrayList<>();
        // The loop is driven by this count, not by the result of moveToNext.
        resultSetCount = cursor.getCount();
        if (resultSetCount > 0) {
            // The cursor is closed on every path, including when a read throws; it cannot be
            // reused by the caller.
            try {
                cursor.moveToFirst();
                for (int i = 0; i < resultSetCount; i++) {
                    IndexField indexField = new IndexField();
                    // getInt returns a primitive, so id and indexType are never null after a read,
                    // and a read record passed to toContentValues writes its id.
                    indexField.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    indexField.setFieldName(cursor.getString(cursor.getColumnIndex("fieldName")));
                    // Any stored value above 0 reads as true; 0 and negative values read as false.
                    // For example, 1 gives true and 0 gives false.
                    indexField.setIsFieldConstants(cursor.getInt(cursor.getColumnIndex(
                            "isFieldConstants")) > 0);
                    indexField.setStoreStatus(cursor.getString(cursor.getColumnIndex(
                            "storeStatus")));
                    indexField.setIndexStatus(cursor.getString(cursor.getColumnIndex(
                            "indexStatus")));
                    indexField.setIndexType(cursor.getInt(cursor.getColumnIndex("indexType")));
                    // Unchecked cast: T must be IndexField, or the caller gets a
                    // ClassCastException when it uses an element.
                    indexFieldList.add((T) indexField);
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        } else {
            cursor.close();
        }
        return indexFieldList;
    }
}
