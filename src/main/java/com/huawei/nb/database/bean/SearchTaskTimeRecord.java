/*
 * Holds a record made of a user id, task name, app name and status, plus a last execution time
 * kept as a string. toContentValues turns records into ContentValues for writing, and fromCursor
 * rebuilds them from a Cursor and then closes it. getColumns names the columns, and both
 * converters use the same names as keys.
 */
package com.huawei.nb.database.bean;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import unnamed.ColumnDefinition;

public class SearchTaskTimeRecord extends DataBaseObject {

    /**
     * Null until set; toContentValues leaves it out while null.
     */
    private Integer id;

    private Integer userId;

    private String taskName;

    private String appName;

    private Integer status;

    private String lastExeTime;

    /**
     * userId, taskName, appName and status pass a fourth argument of true, which id and
     * lastExeTime do not.
     */
    public List<ColumnDefinition> getColumns() {
        final List<ColumnDefinition> columns = new ArrayList<>();
        columns.add(new ColumnDefinition("id", "Integer", true));
        columns.add(new ColumnDefinition("userId", "Integer", false, true));
        columns.add(new ColumnDefinition("taskName", "String", false, true));
        columns.add(new ColumnDefinition("appName", "String", false, true));
        columns.add(new ColumnDefinition("status", "Integer", false, true));
        columns.add(new ColumnDefinition("lastExeTime", "String", false));
        return columns;
    }

    /**
     * Skips list elements of other types and leaves out null fields: a record with only taskName
     * and lastExeTime set yields two keys.
     */
    public static <T extends DataBaseObject> List<ContentValues> toContentValues(final List<T> insertList) {
        final List<ContentValues> contentValues = new ArrayList<>();
        for (T object : insertList) {
            if ((object instanceof SearchTaskTimeRecord)) {
                SearchTaskTimeRecord searchTaskTime = (SearchTaskTimeRecord) object;
                ContentValues item = new ContentValues();
                if (searchTaskTime.getId() != null) {
                    item.put("id", searchTaskTime.getId());
                }
                if (searchTaskTime.getUserId() != null) {
                    item.put("userId", searchTaskTime.getUserId());
                }
                if (searchTaskTime.getTaskName() != null) {
                    item.put("taskName", searchTaskTime.getTaskName());
                }
                if (searchTaskTime.getAppName() != null) {
                    item.put("appName", searchTaskTime.getAppName());
                }
                if (searchTaskTime.getStatus() != null) {
                    item.put("status", searchTaskTime.getStatus());
                }
                if (searchTaskTime.getLastExeTime() != null) {
                    item.put("lastExeTime", searchTaskTime.getLastExeTime());
                }
                contentValues.add(item);
            }
        }
        return contentValues;
    }

    /**
     * Reads all rows starting from the first and closes the cursor on both the normal and the
     * failing path, so the caller cannot reuse the cursor.
     */
    public static <T extends DataBaseObject> List<T> fromCursor(final Cursor cursor) {
        final List<T> SearchTaskTimeRecordList = new ArrayList<>();
        int count = cursor.getCount();
        if (count > 0) {
            try {
                cursor.moveToFirst();
                for (int i = 0; i < count; ++i) {
                    SearchTaskTimeRecord searchTaskTime = new SearchTaskTimeRecord();
                    // id, userId and status come from getInt and are boxed, so they are never null
                    // after a read; the three string columns may be.
                    searchTaskTime.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    searchTaskTime.setUserId(cursor.getInt(cursor.getColumnIndex("userId")));
                    searchTaskTime.setTaskName(cursor.getString(cursor.getColumnIndex("taskName")));
                    searchTaskTime.setAppName(cursor.getString(cursor.getColumnIndex("appName")));
                    searchTaskTime.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
                    searchTaskTime.setLastExeTime(cursor.getString(cursor.getColumnIndex("lastExeTime")));
                    // The cast to T is unchecked, so a wrong T fails later, at the caller.
                    SearchTaskTimeRecordList.add((T) searchTaskTime);
                    cursor.moveToNext();
                }
            } catch (Throwable e) {
                // Closes, then rethrows the same Throwable so the caller sees the original
                // failure.
                cursor.close();
                throw e;
            }
        }
        cursor.close();
        return SearchTaskTimeRecordList;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    /**
     * Held as text; this class does no parsing or format check on it.
     */
    public String getLastExeTime() {
        return lastExeTime;
    }

    public void setLastExeTime(String lastExeTime) {
        this.lastExeTime = lastExeTime;
    }
}
