/*
 * Holds one name and string value pair, grouped by a module string and tagged with an integer
 * process. toContentValues and fromCursor convert between items and database rows using the column
 * names from getColumns. fromCursor closes the cursor it is given.
 */
package com.huawei.nb.database.bean;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import unnamed.ColumnDefinition;

/**
 * Database table of configuration information.
 */
public class UniqueSearchConfig extends DataBaseObject {
    private Integer id;

    private String name;

    private String value;

    private String module;

    private Integer process;

    public Integer getId() {
        return this.id;
    }

    public void setId(final Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public Integer getProcess() {
        return process;
    }

    public void setProcess(Integer process) {
        this.process = process;
    }

    /**
     * Five columns, matching the five fields and the keys used by the two converters; id is the
     * only one given true as the third argument.
     */
    public List<ColumnDefinition> getColumns() {
        final List<ColumnDefinition> columns = new ArrayList<>();
        columns.add(new ColumnDefinition("id", "Integer", true));
        columns.add(new ColumnDefinition("name", "String", false));
        columns.add(new ColumnDefinition("value", "String", false));
        columns.add(new ColumnDefinition("module", "String", false));
        columns.add(new ColumnDefinition("process", "Integer", false));
        return columns;
    }

    /**
     * Each UniqueSearchConfig becomes one ContentValues holding only its non-null fields, and
     * other element types are skipped. A config with name and value set but no id, module or
     * process gives two keys.
     */
    public static <T extends DataBaseObject> List<ContentValues> toContentValues(final List<T> insertList) {
        final List<ContentValues> contentValues = new ArrayList<>();
        for (T object : insertList) {
            if (object instanceof UniqueSearchConfig) {
                UniqueSearchConfig config = (UniqueSearchConfig) object;
                ContentValues item = new ContentValues();
                if (config.getId() != null) {
                    item.put("id", config.getId());
                }
                if (config.getName() != null) {
                    item.put("name", config.getName());
                }
                if (config.getValue() != null) {
                    item.put("value", config.getValue());
                }
                if (config.getModule() != null) {
                    item.put("module", config.getModule());
                }
                if (config.getProcess() != null) {
                    item.put("process", config.getProcess());
                }
                contentValues.add(item);
            }
        }
        return contentValues;
    }

    /**
     * Moves to the first row and reads count rows in order. A zero count skips the loop, but the
     * cursor is still closed before the empty list is returned.
     */
    public static <T extends DataBaseObject> List<T> fromCursor(final Cursor cursor) {
        final List<T> uniqueSearchConfigList = new ArrayList<>();
        int count = cursor.getCount();
        if (count > 0) {
            try {
                cursor.moveToFirst();
                for (int i = 0; i < count; ++i) {
                    UniqueSearchConfig config = new UniqueSearchConfig();
                    // id and process are boxed from getInt, so they are never null after a read;
                    // name, value and module come from getString and may be null.
                    config.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    config.setName(cursor.getString(cursor.getColumnIndex("name")));
                    config.setValue(cursor.getString(cursor.getColumnIndex("value")));
                    config.setModule(cursor.getString(cursor.getColumnIndex("module")));
                    config.setProcess(cursor.getInt(cursor.getColumnIndex("process")));
                    // Unchecked cast to the caller's T; a mismatched T fails only where the
                    // element is used.
                    uniqueSearchConfigList.add((T) config);
                    cursor.moveToNext();
                }
            } catch (Throwable e) {
                cursor.close();
                throw e;
            }
        }
        cursor.close();
        return uniqueSearchConfigList;
    }
}
