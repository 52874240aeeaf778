package com.huawei.nb.database.bean;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import unnamed.ColumnDefinition;

/**
 * SearchMultiUserConfig database description class.
 *
 */
public class SearchMultiUserConfig extends DataBaseObject {
    /**
     * Table record id
     */
    private Integer id;

    /**
     * user id
     */
    private Integer userId;

    /**
     * intent index state
     */
    private Boolean intentIdleFinished;

    /**
     * last intent index
     */
    private String lastBuildIntentIndexTime;

    /**
     * database index state
     */
    private Boolean dbIndexFinished;

    /**
     * last database index
     */
    private String lastBuildDbIndexTime;

    /**
     * file index state
     */
    private Boolean fileIndexFinished;

    /**
     * last file index
     */
    private String lastBuildFileIndexTime;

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
     * query user id
     *
     * @return userId
     */
    public Integer getUserId() {
        return userId;
    }

    /**
     * set user id
     *
     * @param userId userId
     */
    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    /**
     * query intent index state
     *
     * @return state
     */
    public Boolean getIntentIdleFinished() {
        return intentIdleFinished;
    }

    /**
     * set intent index state
     *
     * @param intentIdleFinished intentIdleFinished
     */
    public void setIntentIdleFinished(Boolean intentIdleFinished) {
        this.intentIdleFinished = intentIdleFinished;
    }

    /**
     * query last intent index time
     *
     * @return time
     */
    public String getLastBuildIntentIndexTime() {
        return lastBuildIntentIndexTime;
    }

    /**
     * set last intent index time
     *
     * @param lastBuildIntentIndexTime lastBuildIntentIndexTime
     */
    public void setLastBuildIntentIndexTime(String lastBuildIntentIndexTime) {
        this.lastBuildIntentIndexTime = lastBuildIntentIndexTime;
    }

    /**
     * query database index state
     *
     * @return state
     */
    public Boolean getDbIndexFinished() {
        return dbIndexFinished;
    }

    /**
     * set database index state
     *
     * @param dbIndexFinished dbIndexFinished
     */
    public void setDbIndexFinished(Boolean dbIndexFinished) {
        this.dbIndexFinished = dbIndexFinished;
    }

    /**
     * query last database index time
     *
     * @return time
     */
    public String getLastBuildDbIndexTime() {
        return lastBuildDbIndexTime;
    }

    /**
     * set last database index time
     *
     * @param lastBuildDbIndexTime lastBuildDbIndexTime
     */
    public void setLastBuildDbIndexTime(String lastBuildDbIndexTime) {
        this.lastBuildDbIndexTime = lastBuildDbIndexTime;
    }

    /**
     * query file index state
     *
     * @return state
     */
    public Boolean getFileIndexFinished() {
        return fileIndexFinished;
    }

    /**
     * set file index state
     *
     * @param fileIndexFinished fileIndexFinished
     */
    public void setFileIndexFinished(Boolean fileIndexFinished) {
        this.fileIndexFinished = fileIndexFinished;
    }

    /**
     * query last file index time
     *
     * @return time
     */
    public String getLastBuildFileIndexTime() {
        return lastBuildFileIndexTime;
    }

    /**
     * set last file index time
     *
     * @param lastBuildFileIndexTime lastBuildFileIndexTime
     */
    public void setLastBuildFileIndexTime(String lastBuildFileIndexTime) {
        this.lastBuildFileIndexTime = lastBuildFileIndexTime;
    }

    /**
     * get table columns
     *
     * @return table columns
     */
    public List<ColumnDefinition> getColumns() {
        List<ColumnDefinition> fields = new ArrayList<>();
        fields.add(new ColumnDefinition("id", "Integer", true));
        fields.add(new ColumnDefinition("userId", "Integer", false, true));
        // The three state flags are stored under "is"-prefixed names (isIntentIdleFinished,
        // isDbIndexFinished, isFileIndexFinished), while the Java fields drop the prefix.
        // getColumns, toContentValues and fromCursor must keep these names in step.
        fields.add(new ColumnDefinition("isIntentIdleFinished", "Boolean", false, true));
        // Build times are kept as strings and are written and read as stored text, with no parsing
        // here.
        fields.add(new ColumnDefinition("lastBuildIntentIndexTime", "String", false));
        fields.add(new ColumnDefinition("isDbIndexFinished", "Boolean", false, true));
        fields.add(new ColumnDefinition("lastBuildDbIndexTime", "String", false));
        fields.add(new ColumnDefinition("isFileIndexFinished", "Boolean", false, true));
        fields.add(new ColumnDefinition("lastBuildFileIndexTime", "String", false));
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
            // Elements that are not SearchMultiUserConfig are skipped, so the result may be
            // shorter than the input. Null fields are left out rather than written as NULL, so an
            // update keeps those columns as they were.
            if ((e instanceof SearchMultiUserConfig) == false) {
                continue;
            }
            SearchMultiUserConfig t = (SearchMultiUserConfig) e;
            ContentValues contentValues = new ContentValues();
            if (t.getId() != null) {
                contentValues.put("id", t.getId());
            }
            if (t.getUserId() != null) {
                contentValues.put("userId", t.getUserId());
            }
            if (t.getIntentIdleFinished() != null) {
                // Boolean flags are stored as 1 or 0 and read back in fromCursor with "> 0".
                contentValues.put("isIntentIdleFinished", t.getIntentIdleFinished());
            }
            if (t.getLastBuildIntentIndexTime() != null) {
                contentValues.put("lastBuildIntentIndexTime", t.getLastBuildIntentIndexTime());
            }
            if (t.getDbIndexFinished() != null) {
                contentValues.put("isDbIndexFinished", t.getDbIndexFinished());
            }
            if (t.getLastBuildDbIndexTime() != null) {
                contentValues.put("lastBuildDbIndexTime", t.getLastBuildDbIndexTime());
            }
            if (t.getFileIndexFinished() != null) {
                contentValues.put("isFileIndexFinished", t.getFileIndexFinished());
            }
            if (t.getLastBuildFileIndexTime() != null) {
                contentValues.put("lastBuildFileIndexTime", t.getLastBuildFileIndexTime());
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
                // The loop runs exactly getCount() times from the first row. The cursor is closed
                // on every exit, including an empty result, so callers must not use it afterwards.
                c.moveToFirst();
                for (int i = 0; i < count; i++) {
                    SearchMultiUserConfig t = new SearchMultiUserConfig();
                    t.setId(c.getInt(c.getColumnIndex("id")));
                    // userId and the three flags are never null when read here, because getInt
                    // returns a primitive; the three time strings may be null.
                    t.setUserId(c.getInt(c.getColumnIndex("userId")));
                    // Any positive stored value means finished; zero or a negative value means not
                    // finished.
                    t.setIntentIdleFinished(c.getInt(c.getColumnIndex("isIntentIdleFinished")) > 0);
                    t.setLastBuildIntentIndexTime(c.getString(c.getColumnIndex("lastBuildIntentIndexTime")));
                    t.setDbIndexFinished(c.getInt(c.getColumnIndex("isDbIndexFinished")) > 0);
                    t.setLastBuildDbIndexTime(c.getString(c.getColumnIndex("lastBuildDbIndexTime")));
                    t.setFileIndexFinished(c.getInt(c.getColumnIndex("isFileIndexFinished")) > 0);
                    t.setLastBuildFileIndexTime(c.getString(c.getColumnIndex("lastBuildFileIndexTime")));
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
