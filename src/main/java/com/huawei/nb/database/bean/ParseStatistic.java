package com.huawei.nb.database.bean;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import unnamed.ColumnDefinition;

/**
 * ParseStatistic database description class.
 *
 */
public class ParseStatistic extends DataBaseObject {
    /**
     * Table record id
     */
    private Integer id;

    /**
     * Doc type
     */
    private String docType;

    /**
     * File number
     */
    private Integer fileNum;

    /**
     * max execute time
     */
    private Integer maxExecTime;

    /**
     * min execute time
     */
    private Integer minExecTime;

    /**
     * avg execute time
     */
    private Integer avgExecTime;

    /**
     * max file size
     */
    private Integer maxFileSize;

    /**
     * avg file size
     */
    private Integer avgFileSize;

    /**
     * max file depth
     */
    private Integer maxFileDepth;

    /**
     * avg file depth
     */
    private Integer avgFileDepth;

    /**
     * life time
     */
    private Integer lifeTime;

    /**
     * description
     */
    private String description;

    /**
     * report statistic time
     */
    private Long reportTime;

    /**
     * check if report
     */
    private Boolean hasReported;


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
     * query doc type
     *
     * @return doc type
     */
    public String getDocType() {
        return docType;
    }

    /**
     * set doc type
     *
     * @param docType doc type
     */
    public void setDocType(String docType) {
        this.docType = docType;
    }

    /**
     * query file num
     *
     * @return file num
     */
    public Integer getFileNum() {
        return fileNum;
    }

    /**
     * set file num
     *
     * @param fileNum fileNum
     */
    public void setFileNum(Integer fileNum) {
        this.fileNum = fileNum;
    }

    /**
     * query max execute time
     *
     * @return max execute time
     */
    public Integer getMaxExecTime() {
        return maxExecTime;
    }

    /**
     * set max execute time
     *
     * @param maxExecTime maxExecTime
     */
    public void setMaxExecTime(Integer maxExecTime) {
        this.maxExecTime = maxExecTime;
    }

    /**
     * query min execute time
     *
     * @return min execute time
     */
    public Integer getMinExecTime() {
        return minExecTime;
    }

    /**
     * set min execute time
     *
     * @param minExecTime minExecTime
     */
    public void setMinExecTime(Integer minExecTime) {
        this.minExecTime = minExecTime;
    }

    /**
     * query avg execute time
     *
     * @return avg execute time
     */
    public Integer getAvgExecTime() {
        return avgExecTime;
    }

    /**
     * set avg execute time
     *
     * @param avgExecTime avgExecTime
     */
    public void setAvgExecTime(Integer avgExecTime) {
        this.avgExecTime = avgExecTime;
    }

    /**
     * query max file size
     *
     * @return max file size
     */
    public Integer getMaxFileSize() {
        return maxFileSize;
    }

    /**
     * set max file size
     *
     * @param maxFileSize maxFileSize
     */
    public void setMaxFileSize(Integer maxFileSize) {
        this.maxFileSize = maxFileSize;
    }

    /**
     * query avg file size
     *
     * @return avg file size
     */
    public Integer getAvgFileSize() {
        return avgFileSize;
    }

    /**
     * set avg file size
     *
     * @param avgFileSize avgFileSize
     */
    public void setAvgFileSize(Integer avgFileSize) {
        this.avgFileSize = avgFileSize;
    }

    /**
     * query max file depth
     *
     * @return max file depth
     */
    public Integer getMaxFileDepth() {
        return maxFileDepth;
    }

    /**
     * set max file depth
     *
     * @param maxFileDepth maxFileDepth
     */
    public void setMaxFileDepth(Integer maxFileDepth) {
        this.maxFileDepth = maxFileDepth;
    }

    /**
     * query avg file depth
     *
     * @return avg file depth
     */
    public Integer getAvgFileDepth() {
        return avgFileDepth;
    }

    /**
     * set avg file depth
     *
     * @param avgFileDepth avgFileDepth
     */
    public void setAvgFileDepth(Integer avgFileDepth) {
        this.avgFileDepth = avgFileDepth;
    }

    /**
     * query life time
     *
     * @return life time
     */
    public Integer getLifeTime() {
        return lifeTime;
    }

    /**
     * set life time
     *
     * @param lifeTime lifeTime
     */
    public void setLifeTime(Integer lifeTime) {
        this.lifeTime = lifeTime;
    }

    /**
     * query description
     *
     * @return description
     */
    public String getDescription() {
        return description;
    }

    /**
     * set description
     *
     * @param description description
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * query statistic report time
     *
     * @return report time
     */
    public Long getReportTime() {
        return reportTime;
    }

    /**
     * set statistic report time
     *
     * @param reportTime report time
     */
    public void setReportTime(Long reportTime) {
        this.reportTime = reportTime;
    }

    /**
     * query report flag
     *
     * @return flag
     */
    public Boolean getHasReported() {
        return hasReported;
    }

    /**
     * set report flag
     *
     * @param hasReported report flag
     */
    public void setHasReported(Boolean hasReported) {
        this.hasReported = hasReported;
    }

    /**
     * get table columns
     *
     * @return table columns
     */
    public List<ColumnDefinition> getColumns() {
        // Column names here must match the keys written by toContentValues and read by fromCursor.
        // A name changed in only one of the three places means that value is silently left out on
        // write or not found on read. Only id passes true as the third argument.
        List<ColumnDefinition> fields = new ArrayList<>();
        fields.add(new ColumnDefinition("id", "Integer", true));
        fields.add(new ColumnDefinition("docType", "String", false));
        fields.add(new ColumnDefinition("fileNum", "Integer", false));
        fields.add(new ColumnDefinition("maxExecTime", "Integer", false));
        fields.add(new ColumnDefinition("minExecTime", "Integer", false));
        fields.add(new ColumnDefinition("avgExecTime", "Integer", false));
        fields.add(new ColumnDefinition("maxFileSize", "Integer", false));
        fields.add(new ColumnDefinition("avgFileSize", "Integer", false));
        fields.add(new ColumnDefinition("maxFileDepth", "Integer", false));
        fields.add(new ColumnDefinition("avgFileDepth", "Integer", false));
        fields.add(new ColumnDefinition("lifeTime", "Integer", false));
        fields.add(new ColumnDefinition("description", "String", false));
        fields.add(new ColumnDefinition("reportTime", "Long", false));
        fields.add(new ColumnDefinition("hasReported", "Boolean", false));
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
        // Elements that are not ParseStatistic are skipped, so the result can be shorter than the
        // input and positions need not line up. An empty input gives an empty list. A null input
        // throws NullPointerException from the loop.
        List<ContentValues> result = new ArrayList<>();
        for (T e : collection) {
            if ((e instanceof ParseStatistic) == false) {
                continue;
            }
            ParseStatistic p = (ParseStatistic) e;
            ContentValues contentValues = new ContentValues();
            // Null fields are left out of the ContentValues rather than stored as NULL. When these
            // values feed an update, the matching columns keep their current contents.
            if (p.getId() != null) {
                contentValues.put("id", p.getId());
            }
            if (p.getDocType() != null) {
                contentValues.put("docType", p.getDocType());
            }
            if (p.getFileNum() != null) {
                contentValues.put("fileNum", p.getFileNum());
            }
            if (p.getMaxExecTime() != null) {
                contentValues.put("maxExecTime", p.getMaxExecTime());
            }
            if (p.getMinExecTime() != null) {
                contentValues.put("minExecTime", p.getMinExecTime());
            }
            if (p.getAvgExecTime() != null) {
                contentValues.put("avgExecTime", p.getAvgExecTime());
            }
            if (p.getMaxFileSize() != null) {
                contentValues.put("maxFileSize", p.getMaxFileSize());
            }
            if (p.getAvgFileSize() != null) {
                contentValues.put("avgFileSize", p.getAvgFileSize());
            }
            if (p.getMaxFileDepth() != null) {
                contentValues.put("maxFileDepth", p.getMaxFileDepth());
            }
            if (p.getAvgFileDepth() != null) {
                contentValues.put("avgFileDepth", p.getAvgFileDepth());
            }
            if (p.getLifeTime() != null) {
                contentValues.put("lifeTime", p.getLifeTime());
            }
            if (p.getDescription() != null) {
                contentValues.put("description", p.getDescription());
            }
            if (p.getReportTime() != null) {
                // reportTime is a Long, so it is put as a long value; fromCursor reads it back
                // with getLong.
                contentValues.put("reportTime", p.getReportTime());
            }
            if (p.getHasReported() != null) {
                // A Boolean put into ContentValues is stored by SQLite as 1 or 0, and fromCursor
                // turns it back into a Boolean with "> 0".
                contentValues.put("hasReported", p.getHasReported());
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
        // The cursor is closed on every path out of this method: the empty case, normal return and
        // a thrown error. Callers must not use it afterwards.
        int count = c.getCount();
        if (count > 0) {
            try {
                // The loop runs exactly getCount() times starting from the first row, so the
                // result of moveToNext does not need checking to stay inside the rows.
                c.moveToFirst();
                for (int i = 0; i < count; i++) {
                    ParseStatistic p = new ParseStatistic();
                    // getInt and getLong return primitives, so every numeric and Boolean field
                    // read back is non-null. Only docType and description can come back null.
                    p.setId(c.getInt(c.getColumnIndex("id")));
                    p.setDocType(c.getString(c.getColumnIndex("docType")));
                    p.setFileNum(c.getInt(c.getColumnIndex("fileNum")));
                    p.setMaxExecTime(c.getInt(c.getColumnIndex("maxExecTime")));
                    p.setMinExecTime(c.getInt(c.getColumnIndex("minExecTime")));
                    p.setAvgExecTime(c.getInt(c.getColumnIndex("avgExecTime")));
                    p.setMaxFileSize(c.getInt(c.getColumnIndex("maxFileSize")));
                    p.setAvgFileSize(c.getInt(c.getColumnIndex("avgFileSize")));
                    p.setMaxFileDepth(c.getInt(c.getColumnIndex("maxFileDepth")));
                    p.setAvgFileDepth(c.getInt(c.getColumnIndex("avgFileDepth")));
                    p.setLifeTime(c.getInt(c.getColumnIndex("lifeTime")));
                    p.setDescription(c.getString(c.getColumnIndex("description")));
                    p.setReportTime(c.getLong(c.getColumnIndex("reportTime")));
                    // Any positive stored value reads as true; zero or a negative value reads as
                    // false.
                    p.setHasReported(c.getInt(c.getColumnIndex("hasReported")) > 0);
                    // The cast is unchecked, so the caller's T must accept ParseStatistic.
                    // Otherwise the ClassCastException appears where the caller reads the list,
                    // not here.
                    list.add((T) p);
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

    /**
     * set item primary key id
     *
     * @param list DataBaseObject list
     * @param item item to receive the id
     * @return item with the primary key id of the first list entry
     */
    public static ParseStatistic withIdFrom(List<ParseStatistic> list, ParseStatistic item) {
        // The list must be non-empty, or get(0) throws IndexOutOfBoundsException. item is changed
        // in place and the same instance is returned, so the caller's own reference also sees the
        // new id.
        item.setId(list.get(0).getId());
        return item;
    }
}
