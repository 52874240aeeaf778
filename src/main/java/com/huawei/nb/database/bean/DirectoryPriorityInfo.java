package com.huawei.nb.database.bean;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import unnamed.ColumnDefinition;

/**
 * Row of the directory priority table. The column names in getTableColumns, toContentValues and
 * fromCursor must match. getColumnIndex returns -1 for an unknown name, and the read with that
 * index then fails.
 */
public class DirectoryPriorityInfo extends DataBaseObject {
    private Integer id;

    private String directory;

    private Integer priority;

    private Integer fileNum;

    private Integer fileDiffNum;

    private Integer depth;

    private Long timestamp;

    /**
     * set id
     */
    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * get id
     */
    public Integer getId() {
        return id;
    }

    /**
     * set directory
     */
    public void setDirectory(String directory) {
        this.directory = directory;
    }

    /**
     * get directory
     */
    public String getDirectory() {
        return directory;
    }

    /**
     * set priority
     */
    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    /**
     * get priority
     */
    public Integer getPriority() {
        return priority;
    }

    /**
     * set fileNum
     */
    public void setFileNum(Integer fileNum) {
        this.fileNum = fileNum;
    }

    /**
     * get fileNum
     */
    public Integer getFileNum() {
        return fileNum;
    }

    /**
     * set fileDiffNum
     */
    public void setFileDiffNum(Integer fileDiffNum) {
        this.fileDiffNum = fileDiffNum;
    }

    /**
     * get fileDiffNum
     */
    public Integer getFileDiffNum() {
        return fileDiffNum;
    }

    /**
     * set depth
     */
    public void setDepth(Integer depth) {
        this.depth = depth;
    }

    /**
     * get depth
     */
    public Integer getDepth() {
        return depth;
    }

    /**
     * set timestamp
     */
    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * get timestamp
     */
    public Long getTimestamp() {
        return timestamp;
    }

    public DirectoryPriorityInfo() {
    }

    /**
     * param and construct directory priority info
     *
     * @param directory param and construct directory priority info
     * @param fileNum param and construct directory priority info
     * @param depth param and construct directory priority info
     */
    public DirectoryPriorityInfo(String directory, int fileNum, int depth) {
        // Only directory, fileNum and depth are set here. id, priority, fileDiffNum and timestamp
        // stay null, so toContentValues leaves them out.
        this.directory = directory;
        this.fileNum = fileNum;
        this.depth = depth;
    }

    /**
     * column definitions of the table
     *
     * @return column definitions of the table
     */
    public List<ColumnDefinition> getTableColumns() {
        // Same names as the keys used in toContentValues and fromCursor. Only id carries the true
        // flag.
        List<ColumnDefinition> columns = new ArrayList<>();
        columns.add(new ColumnDefinition("id", "Integer", true));
        columns.add(new ColumnDefinition("directory", "String", false));
        columns.add(new ColumnDefinition("priority", "Integer", false));
        columns.add(new ColumnDefinition("fileNum", "Integer", false));
        columns.add(new ColumnDefinition("fileDiffNum", "Integer", false));
        columns.add(new ColumnDefinition("depth", "Integer", false));
        columns.add(new ColumnDefinition("timestamp", "Long", false));
        return columns;
    }

    /**
     * according to the value object to obtain ContentValues of List type
     *
     * @param values according to the value object to obtain ContentValues of List type
     * @param <T> according to the value object to obtain ContentValues of List type
     * @return according to the value object to obtain ContentValues of List type
     */
    public static <T extends DataBaseObject> List<ContentValues> toContentValues(List<T> values) {
        // A null list throws NullPointerException here; IndexField returns an empty list instead.
        // Elements of other types are skipped, so the result can be shorter than the input and
        // positions need not line up.
        List<ContentValues> contentValuesList = new ArrayList<>();
        for (T value : values) {
            if (value instanceof DirectoryPriorityInfo) {
                DirectoryPriorityInfo directoryPriorityInfo = (DirectoryPriorityInfo)value;
                ContentValues contentValues = new ContentValues();
                // Null fields are left out rather than put as null, so those columns are not
                // written from this record.
                if (directoryPriorityInfo.getId() != null) {
                    contentValues.put("id", directoryPriorityInfo.getId());
                }
                if (directoryPriorityInfo.getDirectory() != null) {
                    contentValues.put("directory", directoryPriorityInfo.getDirectory());
                }
                if (directoryPriorityInfo.getPriority() != null) {
                    contentValues.put("priority", directoryPriorityInfo.getPriority());
                }
                if (directoryPriorityInfo.getFileNum() != null) {
                    contentValues.put("fileNum", directoryPriorityInfo.getFileNum());
                }
                if (directoryPriorityInfo.getFileDiffNum() != null) {
                    contentValues.put("fileDiffNum",
                            directoryPriorityInfo.getFileDiffNum());
                }
                if (directoryPriorityInfo.getDepth() != null) {
                    contentValues.put("depth", directoryPriorityInfo.getDepth());
                }
                if (directoryPriorityInfo.getTimestamp() != null) {
                    contentValues.put("timestamp", directoryPriorityInfo.getTimestamp());
                }
                contentValuesList.add(contentValues);
            }
        }
        return contentValuesList;
    }

    /**
     * cursor collection to obtain object collection
     *
     * @param cursor cursor collection to obtain object collection
     * @param <T> cursor collection to obtain object collection
     * @return cursor collection to obtain object collection
     */
    public static <T extends DataBaseObject> List<T> fromCursor(Cursor cursor) {
        List<T> dirPriorInfoList = new ArrayList<>();
        // The loop runs on this count, not on the result of moveToNext.
        int resultSetCount = cursor.getCount();

        if (resultSetCount > 0) {
            // The cursor is closed on every path, including when a read throws, so callers must
            // not use it afterwards.
            try {
                cursor.moveToFirst();
                for (int i = 0; i < resultSetCount; i++) {
                    DirectoryPriorityInfo dirPriorInfo = new DirectoryPriorityInfo();
                    // getInt and getLong return primitives, so every number field of a record read
                    // here is non-null. Passing it back to toContentValues writes all seven
                    // columns, id included.
                    dirPriorInfo.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    dirPriorInfo.setDirectory(cursor.getString(cursor.getColumnIndex(
                            "directory")));
                    dirPriorInfo.setPriority(cursor.getInt(cursor.getColumnIndex(
                            "priority")));
                    dirPriorInfo.setFileNum(cursor.getInt(cursor.getColumnIndex(
                            "fileNum")));
                    dirPriorInfo.setFileDiffNum(cursor.getInt(cursor.getColumnIndex(
                            "fileDiffNum")));
                    dirPriorInfo.setDepth(cursor.getInt(cursor.getColumnIndex("depth")));
                    dirPriorInfo.setTimestamp(cursor.getLong(cursor.getColumnIndex(
                            "timestamp")));
                    // Unchecked cast: T must be DirectoryPriorityInfo, or the caller gets a
                    // ClassCastException when it reads an element.
                    dirPriorInfoList.add((T)dirPriorInfo);
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        } else {
            cursor.close();
        }
        return dirPriorInfoList;
    }
}
