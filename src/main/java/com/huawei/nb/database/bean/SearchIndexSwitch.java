package com.huawei.nb.database.bean;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import unnamed.ColumnDefinition;

/**
 * search index switch description class.
 *
 */
public class SearchIndexSwitch extends DataBaseObject {
    /**
     * Table record id
     */
    private Integer id;

    /**
     * user id
     */
    private Integer userId;

    /**
     * search switch state
     */
    private Boolean switchOn;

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
     * query userId
     *
     * @return userId
     */
    public Integer getUserId() {
        return userId;
    }

    /**
     * set userId
     *
     * @param userId userId
     */
    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    /**
     * query switch state
     *
     * @return switch state
     */
    public Boolean getSwitchOn() {
        return switchOn;
    }

    /**
     * set switch state
     *
     * @param switchOn State of Index Switch
     */
    public void setSwitchOn(Boolean switchOn) {
        this.switchOn = switchOn;
    }

    /**
     * get table columns
     *
     * @return table columns
     */
    public List<ColumnDefinition> getColumns() {
        List<ColumnDefinition> fields = new ArrayList<>();
        fields.add(new ColumnDefinition("id", "Integer", true));
        fields.add(new ColumnDefinition("userId", "Integer", false));
        // switchOn is stored under the column name "isSwitchOn"; toContentValues and fromCursor
        // must use the same name.
        fields.add(new ColumnDefinition("isSwitchOn", "Boolean", false));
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
            // Other element types are skipped and null fields are omitted, so an unset switch
            // state is not written at all.
            if ((e instanceof SearchIndexSwitch) == false) {
                continue;
            }
            SearchIndexSwitch t = (SearchIndexSwitch) e;
            ContentValues contentValues = new ContentValues();
            if (t.getId() != null) {
                contentValues.put("id", t.getId());
            }
            if (t.getUserId() != null) {
                contentValues.put("userId", t.getUserId());
            }
            if (t.getSwitchOn() != null) {
                // A Boolean is stored as 1 or 0 and read back with "> 0".
                contentValues.put("isSwitchOn", t.getSwitchOn());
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
                // Runs getCount() times after moveToFirst. The cursor is closed on every exit,
                // including an empty result or a failure.
                c.moveToFirst();
                for (int i = 0; i < count; i++) {
                    SearchIndexSwitch t = new SearchIndexSwitch();
                    t.setId(c.getInt(c.getColumnIndex("id")));
                    t.setUserId(c.getInt(c.getColumnIndex("userId")));
                    // Any positive value reads as on; zero or a negative value reads as off. The
                    // result is never null, even though the field is a Boolean.
                    t.setSwitchOn(c.getInt(c.getColumnIndex("isSwitchOn")) > 0);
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
