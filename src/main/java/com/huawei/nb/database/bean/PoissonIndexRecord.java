package com.huawei.nb.database.bean;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import unnamed.ColumnDefinition;

/**
 * PoissonIndexRecord database description class.
 *
 */
public class PoissonIndexRecord extends DataBaseObject {
    /**
     * Table record id
     */
    private Integer id;

    /**
     * 文档id
     */
    private String documentId;

    /**
     * 索引数据
     */
    private String indexData;

    /**
     * 是否建索引
     */
    private Integer indexed;

    /**
     * query id
     *
     * @return id
     */
    public Integer getId() {
        return id;
    }

    /**
     * set id
     *
     * @param id id
     */
    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * query documentId
     *
     * @return documentId
     */
    public String getDocumentId() {
        return documentId;
    }

    /**
     * set documentId
     *
     * @param documentId documentId
     */
    public void setDocumentId(String documentId) {
        this.documentId = documentId;
    }

    /**
     * query indexData data
     *
     * @return indexData
     */
    public String getIndexData() {
        return indexData;
    }

    /**
     * set indexData
     *
     * @param indexData indexData
     */
    public void setIndexData(String indexData) {
        this.indexData = indexData;
    }

    /**
     * get indexed
     *
     * @return indexed
     */
    public Integer getIndexed() {
        return indexed;
    }

    /**
     * set indexed
     *
     * @param indexed indexed
     */
    public void setIndexed(Integer indexed) {
        this.indexed = indexed;
    }

    /**
     * get table columns
     *
     * @return table columns
     */
    public List<ColumnDefinition> getColumns() {
        List<ColumnDefinition> fields = new ArrayList<>();
        // The field documentId is stored under the column name "did". getColumns, toContentValues
        // and fromCursor must all keep that same name.
        fields.add(new ColumnDefinition("id", "Integer", true));
        fields.add(new ColumnDefinition("did", "String", false));
        fields.add(new ColumnDefinition("indexData", "Integer", false, true));
        fields.add(new ColumnDefinition("indexed", "Boolean", false, true));
        return fields;
    }

    /**
     * parse DataBaseObject to ContentValue
     *
     * @param collection DataBaseObject Set
     * @param <T> data type
     * @return ContentValue list
     */
    public static <T extends DataBaseObject> List<ContentValues> toContentValues(List<T> collection) {
        List<ContentValues> result = new ArrayList<>();
        for (T e : collection) {
            // Elements that are not PoissonIndexRecord are skipped, so the result may be shorter
            // than the input. Null fields are left out instead of being written as NULL.
            if ((e instanceof PoissonIndexRecord) == false) {
                continue;
            }
            PoissonIndexRecord t = (PoissonIndexRecord) e;
            ContentValues contentValues = new ContentValues();
            if (t.getId() != null) {
                contentValues.put("id", t.getId());
            }
            if (t.getDocumentId() != null) {
                contentValues.put("did", t.getDocumentId());
            }
            if (t.getIndexData() != null) {
                contentValues.put("indexData", t.getIndexData());
            }
            if (t.getIndexed() != null) {
                contentValues.put("indexed", t.getIndexed());
            }
            result.add(contentValues);
        }
        return result;
    }

    /**
     * parse cursor to DataBaseObject
     *
     * @param c cursor content
     * @param <T> DataBaseObject data type
     * @return DataBaseObject list
     */
    public static <T extends DataBaseObject> List<T> fromCursor(Cursor c) {
        List<T> list = new ArrayList<>();
        int count = c.getCount();
        if (count > 0) {
            try {
                // The loop runs getCount() times from the first row. The cursor is closed on every
                // exit, including an empty result and a failure, so callers must not reuse it.
                c.moveToFirst();
                for (int i = 0; i < count; i++) {
                    PoissonIndexRecord t = new PoissonIndexRecord();
                    // id and indexed come from getInt and are never null here; documentId and
                    // indexData may be null.
                    t.setId(c.getInt(c.getColumnIndex("id")));
                    t.setDocumentId(c.getString(c.getColumnIndex("did")));
                    t.setIndexData(c.getString(c.getColumnIndex("indexData")));
                    t.setIndexed(c.getInt(c.getColumnIndex("indexed")));
                    list.add((T) t);
                    c.moveToNext();
                }
            } catch (Throwable ex) {
                // Closing before the rethrow keeps the cursor from staying open when a read fails.
                c.close();
                throw ex;
            }
        }
        c.close();
        return list;
    }
}
