package com.huawei.nb.database.bean;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import unnamed.ColumnDefinition;

/**
 * search authority item description class.
 *
 */
public class SearchAuthorityItem extends DataBaseObject {
    /**
     * Table record id
     */
    private Integer id;

    /**
     * 应用包名
     */
    private String pkgName;

    /**
     * 调用方应用包名
     */
    private String callingPkgName;

    /**
     * 默认标志
     */
    private Integer defaultFlag;

    /**
     * default constructor
     */
    public SearchAuthorityItem() {
    }

    /**
     * init constructor, default flag is set to 1
     *
     * @param pkgName 应用包名
     * @param callingPkgName 调用方应用包名
     */
    public SearchAuthorityItem(String pkgName, String callingPkgName) {
        this.pkgName = pkgName;
        this.callingPkgName = callingPkgName;
        // The two-argument constructor always sets defaultFlag to 1; use the three-argument form
        // for any other value.
        this.defaultFlag = 1;
    }

    /**
     * init constructor
     *
     * @param pkgName 应用包名
     * @param callingPkgName 调用方应用包名
     * @param defaultFlag defaultFlag
     */
    public SearchAuthorityItem(String pkgName, String callingPkgName, Integer defaultFlag) {
        this.pkgName = pkgName;
        this.callingPkgName = callingPkgName;
        this.defaultFlag = defaultFlag;
    }

    /**
     * Generates a hash code for a SearchAuthorityItem object.
     *
     * @return hash code
     */
    @Override
    public int hashCode() {
        // Uses the same three fields as equals and leaves out id. Two items with different ids but
        // the same package names and flag therefore hash alike and compare equal.
        return Objects.hash(pkgName, callingPkgName, defaultFlag);
    }

    /**
     * Check authority item equal
     *
     * @param obj object to check equal
     * @return equal or not
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof SearchAuthorityItem) {
            SearchAuthorityItem other = (SearchAuthorityItem) obj;
            // Null fields, as in objects from the no-argument constructor, compare without throwing.
            return Objects.equals(this.callingPkgName, other.getCallingPkgName()) &&
                    Objects.equals(this.pkgName, other.getPkgName()) &&
                    Objects.equals(this.defaultFlag, other.getDefaultFlag());
        }
        return false;
    }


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
     * query pkg name
     *
     * @return pkgName
     */
    public String getPkgName() {
        return pkgName;
    }

    /**
     * set pkg name
     *
     * @param pkgName pkgName
     */
    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    /**
     * query calling pkg name
     *
     * @return callingPkgName
     */
    public String getCallingPkgName() {
        return callingPkgName;
    }

    /**
     * set calling pkg name
     *
     * @param callingPkgName callingPkgName
     */
    public void setCallingPkgName(String callingPkgName) {
        this.callingPkgName = callingPkgName;
    }

    /**
     * query default flag
     *
     * @return default flag
     */
    public Integer getDefaultFlag() {
        return defaultFlag;
    }

    /**
     * set default flag
     *
     * @param defaultFlag defaultFlag
     */
    public void setDefaultFlag(Integer defaultFlag) {
        this.defaultFlag = defaultFlag;
    }

    /**
     * get table columns
     *
     * @return table columns
     */
    public List<ColumnDefinition> getColumns() {
        List<ColumnDefinition> fields = new ArrayList<>();
        fields.add(new ColumnDefinition("id", "Integer", true));
        fields.add(new ColumnDefinition("pkgName", "String", false));
        fields.add(new ColumnDefinition("callingPkgName", "String", false));
        fields.add(new ColumnDefinition("defaultFlag", "Integer", false));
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
            // Other element types are skipped and null fields are omitted. A missing defaultFlag
            // is therefore not written at all, rather than stored as NULL.
            if ((e instanceof SearchAuthorityItem) == false) {
                continue;
            }
            SearchAuthorityItem t = (SearchAuthorityItem) e;
            ContentValues contentValues = new ContentValues();
            if (t.getId() != null) {
                contentValues.put("id", t.getId());
            }
            if (t.getPkgName() != null) {
                contentValues.put("pkgName", t.getPkgName());
            }
            if (t.getCallingPkgName() != null) {
                contentValues.put("callingPkgName", t.getCallingPkgName());
            }
            if (t.getDefaultFlag() != null) {
                contentValues.put("defaultFlag", t.getDefaultFlag());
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
                // The cursor is closed before returning or rethrowing, so callers must not use it
                // afterwards. id and defaultFlag come from getInt and are never null; the two
                // package names may be null.
                c.moveToFirst();
                for (int i = 0; i < count; i++) {
                    SearchAuthorityItem t = new SearchAuthorityItem();
                    t.setId(c.getInt(c.getColumnIndex("id")));
                    t.setPkgName(c.getString(c.getColumnIndex("pkgName")));
                    t.setCallingPkgName(c.getString(c.getColumnIndex("callingPkgName")));
                    t.setDefaultFlag(c.getInt(c.getColumnIndex("defaultFlag")));
                    list.add((T) t);
                    c.moveToNext();
                }
            } catch (Throwable ex) {
                // Closing before the rethrow keeps the cursor from staying open when a column read
                // fails.
                c.close();
                throw ex;
            }
        }
        c.close();
        return list;
    }
}
