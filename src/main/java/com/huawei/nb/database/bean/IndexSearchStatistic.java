/*
 * Maps one row of index search statistics between three forms: a plain record, Android
 * ContentValues for writing, and a Cursor for reading. getTableColumns names thirteen columns, and
 * toContentValues and fromCursor use those same literal names, so all three lists must change
 * together. Every field is a boxed type so that null can mean unset: toContentValues leaves unset
 * fields out of the values it builds, while fromCursor fills every field from the row. The static
 * methods are generic over DataBaseObject so that callers can pass mixed lists, and fromCursor
 * closes the cursor it is given.
 */
package com.huawei.nb.database.bean;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import unnamed.ColumnDefinition;

/**
 * The {@code IndexSearchStatistic} is a record of index search statistics.
 */
public class IndexSearchStatistic extends DataBaseObject {
    /**
     * Only this column is declared with a true third argument in getTableColumns; while it is
     * null, toContentValues writes no id key.
     */
    private Integer id;

    private Integer appId;

    private Integer eventType;

    private Integer operateType;

    private Integer eventNum;

    private Integer maxExecTime;

    private Integer minExecTime;

    private Integer avgExecTime;

    private Integer indexDatabaseSize;

    private Integer lifeTime;

    private String description;

    /**
     * Long rather than Integer, and fromCursor reads it with getLong, so values beyond the int
     * range survive a round trip.
     */
    private Long reportTime;

    /**
     * Written as a Boolean but read back as an int compared with zero, so a stored 1 becomes true
     * and 0 becomes false.
     */
    private Boolean hasReported;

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
     * getAppId
     *
     * @return getAppId
     */
    public Integer getAppId() {
        return appId;
    }

    /**
     * setAppId
     *
     * @param appId setAppId
     */
    public void setAppId(Integer appId) {
        this.appId = appId;
    }

    /**
     * getEventType
     *
     * @return getEventType
     */
    public Integer getEventType() {
        return eventType;
    }

    /**
     * setEventType
     *
     * @param eventType setEventType
     */
    public void setEventType(Integer eventType) {
        this.eventType = eventType;
    }

    /**
     * getOperateType
     *
     * @return getOperateType
     */
    public Integer getOperateType() {
        return operateType;
    }

    /**
     * setOperateType
     *
     * @param operateType setOperateType
     */
    public void setOperateType(Integer operateType) {
        this.operateType = operateType;
    }

    /**
     * getEventNum
     *
     * @return getEventNum
     */
    public Integer getEventNum() {
        return eventNum;
    }

    /**
     * setEventNum
     *
     * @param eventNum setEventNum
     */
    public void setEventNum(Integer eventNum) {
        this.eventNum = eventNum;
    }

    /**
     * getMaxExecTime
     *
     * @return getMaxExecTime
     */
    public Integer getMaxExecTime() {
        return maxExecTime;
    }

    /**
     * setMaxExecTime
     *
     * @param maxExecTime setMaxExecTime
     */
    public void setMaxExecTime(Integer maxExecTime) {
        this.maxExecTime = maxExecTime;
    }

    /**
     * getMinExecTime
     *
     * @return getMinExecTime
     */
    public Integer getMinExecTime() {
        return minExecTime;
    }

    /**
     * setMinExecTime
     *
     * @param minExecTime setMinExecTime
     */
    public void setMinExecTime(Integer minExecTime) {
        this.minExecTime = minExecTime;
    }

    /**
     * getAvgExecTime
     *
     * @return getAvgExecTime
     */
    public Integer getAvgExecTime() {
        return avgExecTime;
    }

    /**
     * setAvgExecTime
     *
     * @param avgExecTime setAvgExecTime
     */
    public void setAvgExecTime(Integer avgExecTime) {
        this.avgExecTime = avgExecTime;
    }

    /**
     * getIndexDatabaseSize
     *
     * @return getIndexDatabaseSize
     */
    public Integer getIndexDatabaseSize() {
        return indexDatabaseSize;
    }

    /**
     * setIndexDatabaseSize
     *
     * @param indexDatabaseSize setIndexDatabaseSize
     */
    public void setIndexDatabaseSize(Integer indexDatabaseSize) {
        this.indexDatabaseSize = indexDatabaseSize;
    }

    /**
     * getLifeTime
     *
     * @return getLifeTime
     */
    public Integer getLifeTime() {
        return lifeTime;
    }

    /**
     * setLifeTime
     *
     * @param lifeTime setLifeTime
     */
    public void setLifeTime(Integer lifeTime) {
        this.lifeTime = lifeTime;
    }

    /**
     * getDescription
     *
     * @return getDescription
     */
    public String getDescription() {
        return description;
    }

    /**
     * setDescription
     *
     * @param description setDescription
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * getReportTime
     *
     * @return getReportTime
     */
    public Long getReportTime() {
        return reportTime;
    }

    /**
     * setReportTime
     *
     * @param reportTime setReportTime
     */
    public void setReportTime(Long reportTime) {
        this.reportTime = reportTime;
    }

    /**
     * getHasReported
     *
     * @return getHasReported
     */
    public Boolean getHasReported() {
        return hasReported;
    }

    /**
     * setHasReported
     *
     * @param hasReported setHasReported
     */
    public void setHasReported(Boolean hasReported) {
        this.hasReported = hasReported;
    }

    /**
     * column definitions of the table
     *
     * @return column definitions of the table
     */
    public List<ColumnDefinition> getTableColumns() {
        // Declares the columns in field order; each name must match the keys used in
        // toContentValues and fromCursor.
        List<ColumnDefinition> columns = new ArrayList<>();

        // The third argument is true for id and false for every other column.
        columns.add(new ColumnDefinition("id", "Integer", true));
        columns.add(new ColumnDefinition("appId", "Integer", false));
        columns.add(new ColumnDefinition("eventType", "Integer", false));
        columns.add(new ColumnDefinition("operateType", "Integer", false));
        columns.add(new ColumnDefinition("eventNum", "Integer", false));
        columns.add(new ColumnDefinition("maxExecTime", "Integer", false));
        columns.add(new ColumnDefinition("minExecTime", "Integer", false));
        columns.add(new ColumnDefinition("avgExecTime", "Integer", false));
        columns.add(new ColumnDefinition("indexDatabaseSize", "Integer", false));
        columns.add(new ColumnDefinition("lifeTime", "Integer", false));
        columns.add(new ColumnDefinition("description", "String", false));
        columns.add(new ColumnDefinition("reportTime", "Long", false));
        columns.add(new ColumnDefinition("hasReported", "Boolean", false));

        return columns;
    }

    /**
     * transfer from list to contentValuesList
     *
     * @param values transfer from list to contentValuesList
     * @param <T> transfer from list to contentValuesList
     * @return transfer from list to contentValuesList
     */
    public static <T extends DataBaseObject> List<ContentValues> toContentValues(List<T> values) {
        // A null list throws NullPointerException at the loop below, while an empty list yields an
        // empty result.
        List<ContentValues> contentValuesList = new ArrayList<>();
        for (T value : values) {
            // Null elements and other DataBaseObject subclasses fail this test and are skipped, so
            // three inputs with one foreign element give two results.
            if (value instanceof IndexSearchStatistic) {
                IndexSearchStatistic record = (IndexSearchStatistic) value;
                // One ContentValues per matching record, kept in the input order.
                ContentValues contentValues = new ContentValues();
                // Each null field is left out rather than written, so the key is absent from the
                // values instead of holding a null value.
                if (record.getId() != null) {
                    contentValues.put("id", record.getId());
                }
                if (record.getAppId() != null) {
                    contentValues.put("appId", record.getAppId());
                }
                if (record.getEventType() != null) {
                    contentValues.put("eventType", record.getEventType());
                }
                if (record.getOperateType() != null) {
                    contentValues.put("operateType", record.getOperateType());
                }
                if (record.getEventNum() != null) {
                    contentValues.put("eventNum", record.getEventNum());
                }
                if (record.getMaxExecTime() != null) {
                    contentValues.put("maxExecTime", record.getMaxExecTime());
                }
                if (record.getMinExecTime() != null) {
                    contentValues.put("minExecTime", record.getMinExecTime());
                }
                if (record.getAvgExecTime() != null) {
                    contentValues.put("avgExecTime", record.getAvgExecTime());
                }
                if (record.getIndexDatabaseSize() != null) {
                    contentValues.put("indexDatabaseSize",
                            record.getIndexDatabaseSize());
                }
                if (record.getLifeTime() != null) {
                    contentValues.put("lifeTime", record.getLifeTime());
                }
                if (record.getDescription() != null) {
                    contentValues.put("description", record.getDescription());
                }
                if (record.getReportTime() != null) {
                    contentValues.put("reportTime", record.getReportTime());
                }
                // The Boolean goes in as-is; fromCursor later decodes it as an int greater than
                // zero.
                if (record.getHasReported() != null) {
                    contentValues.put("hasReported", record.getHasReported());
                }
                // Added even when every field was null, in which case the entry is an empty
                // ContentValues.
                contentValuesList.add(contentValues);
            }
        }
        return contentValuesList;
    }

    /**
     * from cursor transfer list
     *
     * @param cursor from cursor transfer list
     * @param <T> from cursor transfer list
     * @return from cursor transfer list
     */
    public static <T extends DataBaseObject> List<T> fromCursor(Cursor cursor) {
        List<T> resultList = new ArrayList<>();
        // The row count fixes how many records are built; the loop advances with moveToNext
        // without checking its result.
        int resultSetCount = cursor.getCount();

        // With zero rows, the else branch closes the cursor and an empty list is returned.
        if (resultSetCount > 0) {
            // The finally block closes the cursor even if a column read throws partway through, so
            // the caller must not use the cursor afterwards.
            try {
                // The cursor must be positioned on the first row before any get call reads data.
                cursor.moveToFirst();
                for (int i = 0; i < resultSetCount; i++) {
                    IndexSearchStatistic record = new IndexSearchStatistic();
                    // Column indexes are looked up by name on every row, so the query's column
                    // order does not matter.
                    record.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    record.setAppId(cursor.getInt(cursor.getColumnIndex("appId")));
                    record.setEventType(cursor.getInt(cursor.getColumnIndex("eventType")));
                    record.setOperateType(cursor.getInt(cursor.getColumnIndex("operateType")));
                    record.setEventNum(cursor.getInt(cursor.getColumnIndex("eventNum")));
                    record.setMaxExecTime(
                            cursor.getInt(cursor.getColumnIndex("maxExecTime")));
                    record.setMinExecTime(
                            cursor.getInt(cursor.getColumnIndex("minExecTime")));
                    record.setAvgExecTime(
                            cursor.getInt(cursor.getColumnIndex("avgExecTime")));
                    record.setIndexDatabaseSize(cursor.getInt(
                            cursor.getColumnIndex("indexDatabaseSize")));
                    record.setLifeTime(cursor.getInt(cursor.getColumnIndex("lifeTime")));
                    record.setDescription(
                            cursor.getString(cursor.getColumnIndex("description")));
                    record.setReportTime(
                            cursor.getLong(cursor.getColumnIndex("reportTime")));
                    // Any positive stored value gives true, while zero or a negative value gives
                    // false.
                    record.setHasReported(cursor.getInt(cursor.getColumnIndex(
                            "hasReported")) > 0);
                    // Unchecked cast: a caller that binds T to an unrelated subclass gets a
                    // ClassCastException only later, when it uses an element.
                    resultList.add((T) record);
                    cursor.moveToNext();
                }
                // Returning from inside try still runs the finally block, so the cursor is closed
                // before the list reaches the caller.
                return resultList;
            } finally {
                cursor.close();
            }
        } else {
            // Closing here as well means the cursor is closed on both branches.
            cursor.close();
        }
        // Reached only when the cursor had no rows, so the list is empty here.
        return resultList;
    }
}
