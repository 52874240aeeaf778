package com.huawei.nb.database.bean;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.ColumnDefinition;

/**
 * search dictionary description class.
 *
 */
public class SearchDictionary extends DataBaseObject {
    /**
     * Table record id
     */
    private Integer id;

    /**
     * dictionary name
     */
    private String name;

    /**
     * dictionary value
     */
    private String value;

    /**
     * dictionary type
     */
    private Integer type;

    /**
     * query dictionary id
     *
     * @return dictionary id
     */
    public Integer getId() {
        return id;
    }

    /**
     * set dictionary id
     *
     * @param id dictionary id
     */
    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * query dictionary name
     *
     * @return dictionary name
     */
    public String getName() {
        return name;
    }

    /**
     * set dictionary name
     *
     * @param name dictionary name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * query dictionary value
     *
     * @return dictionary value
     */
    public String getValue() {
        return value;
    }

    /**
     * set dictionary value
     *
     * @param value dictionary value
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * query dictionary type
     *
     * @return dictionary type
     */
    public Integer getType() {
        return type;
    }

    /**
     * set dictionary type
     *
     * @param type dictionary type
     */
    public void setType(Integer type) {
        this.type = type;
    }

    /**
     * get table columns
     *
     * @return table columns
     */
    public List<ColumnDefinition> getColumns() {
        List<ColumnDefinition> fields = new ArrayList<>();
        // These column names must match the keys used in toContentValues and fromCursor.
        fields.add(new ColumnDefinition("id", "Integer", true));
        fields.add(new ColumnDefinition("name", "String", false));
        fields.add(new ColumnDefinition("value", "String", false));
        fields.add(new ColumnDefinition("type", "Integer", false));
        return fields;
    }

    /**
     * query dictionary indexes
     *
     * @return index map
     */
    public Map<String, List<ColumnDefinition>> getIndexes() {
        // Declares a single index, keyed "index1", over name and then type in that list order. A
        // new map is built on each call, so callers may change it without affecting later calls.
        List<ColumnDefinition> index = new ArrayList<>();
        index.add(new ColumnDefinition("name", "String", false));
        index.add(new ColumnDefinition("type", "String", false));
        Map<String, List<ColumnDefinition>> indexes = new HashMap<>();
        indexes.put("index1", index);
        return indexes;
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
            // Elements that are not SearchDictionary are skipped, so the output can be shorter
            // than the input. Null fields are omitted, so an update leaves those columns
            // unchanged.
            if ((e instanceof SearchDictionary) == false) {
                continue;
            }
            SearchDictionary t = (SearchDictionary) e;
            ContentValues contentValues = new ContentValues();
            if (t.getId() != null) {
                contentValues.put("id", t.getId());
            }
            if (t.getName() != null) {
                contentValues.put("name", t.getName());
            }
            if (t.getValue() != null) {
                contentValues.put("value", t.getValue());
            }
            if (t.getType() != null) {
                contentValues.put("type", t.getType());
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
                // Runs getCount() times from the first row. The cursor is closed on every exit,
                // including failure, so callers must not use it afterwards.
                c.moveToFirst();
                for (int i = 0; i < count; i++) {
                    SearchDictionary t = new SearchDictionary();
                    // id and type are never null when read here, because getInt returns a
                    // primitive; name and value may be null.
                    t.setId(c.getInt(c.getColumnIndex("id")));
                    t.setName(c.getString(c.getColumnIndex("name")));
                    t.setValue(c.getString(c.getColumnIndex("value")));
                    t.setType(c.getInt(c.getColumnIndex("type")));
                    list.add((T) t);
                    c.moveToNext();
                }
            } catch (Throwable ex) {
                c.close();
                throw ex;
            }
        }
        c.close();
        return list;
    }
}
