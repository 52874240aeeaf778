/*
 * Carries one task row in two forms. For the database it uses toContentValues, fromCursor and
 * getColumns; across processes it uses the Parcelable pair of the Parcel constructor and
 * writeToParcel. Every column field is a boxed type, so null can mean "not set". Null fields are
 * dropped from ContentValues and marked by a zero presence byte in a parcel. errorCode is neither
 * written to the database nor parceled, so it is 0 on any item made by fromCursor or the Parcel
 * constructor.
 */
package com.huawei.nb.database.bean;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import unnamed.ColumnDefinition;

/**
 * Database table of task attribute information.
 */
public class SearchTaskItem extends DataBaseObject implements Parcelable {
    private Integer id;

    private String pkgName;

    private String ids;

    private Integer op;

    private Integer userId;

    private Integer type;

    private Integer runTimes;

    /**
     * Three states: null, true or false. fromCursor always sets it to true or false, never null.
     */
    private Boolean isCrawlContent;

    private Integer priority;

    private Integer status;

    private Long startTime;

    private Boolean isFirstTime;

    private Integer version;

    /**
     * The error of the task's last run; not a column.
     */
    private int errorCode;

    /**
     * Leaves every field null and errorCode 0; fromCursor fills the fields through the setters.
     */
    public SearchTaskItem() {
    }

    public Integer getId() {
        return this.id;
    }

    public void setId(final Integer id) {
        this.id = id;
    }

    public String getPkgName() {
        return this.pkgName;
    }

    public void setPkgName(final String pkgName) {
        this.pkgName = pkgName;
    }

    public String getIds() {
        return this.ids;
    }

    public void setIds(final String ids) {
        this.ids = ids;
    }

    public Integer getOp() {
        return this.op;
    }

    public void setOp(final Integer op) {
        this.op = op;
    }

    public Integer getUserId() {
        return this.userId;
    }

    public void setUserId(final Integer userId) {
        this.userId = userId;
    }

    public Integer getType() {
        return this.type;
    }

    public void setType(final Integer type) {
        this.type = type;
    }

    public Integer getRunTimes() {
        return this.runTimes;
    }

    public void setRunTimes(final Integer runTimes) {
        this.runTimes = runTimes;
    }

    public Boolean getIsCrawlContent() {
        return this.isCrawlContent;
    }

    public void setIsCrawlContent(final Boolean isCrawlContent) {
        this.isCrawlContent = isCrawlContent;
    }

    public Integer getPriority() {
        return this.priority;
    }

    public void setPriority(final Integer priority) {
        this.priority = priority;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Long getStartTime() {
        return startTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public Boolean getIsFirstTime() {
        return isFirstTime;
    }

    public void setIsFirstTime(Boolean isFirstTime) {
        this.isFirstTime = isFirstTime;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    /**
     * Within this class only this setter writes errorCode. The value lives in memory only and is
     * lost when the item is stored or parceled.
     */
    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Lists thirteen columns, one per boxed field; errorCode has none. The names must stay in step
     * with the keys in toContentValues and fromCursor.
     */
    public List<ColumnDefinition> getColumns() {
        final List<ColumnDefinition> columns = new ArrayList<>();
        columns.add(new ColumnDefinition("id", "Integer", true));
        columns.add(new ColumnDefinition("pkgName", "String", false));
        columns.add(new ColumnDefinition("ids", "String", false));
        columns.add(new ColumnDefinition("op", "Integer", false));
        columns.add(new ColumnDefinition("userId", "Integer", false));
        columns.add(new ColumnDefinition("type", "Integer", false));
        columns.add(new ColumnDefinition("runTimes", "Integer", false));
        columns.add(new ColumnDefinition("isCrawlContent", "Boolean", false));
        columns.add(new ColumnDefinition("priority", "Integer", false));
        columns.add(new ColumnDefinition("status", "Integer", false));
        columns.add(new ColumnDefinition("startTime", "Long", false));
        columns.add(new ColumnDefinition("isFirstTime", "Boolean", false));
        columns.add(new ColumnDefinition("version", "Integer", false));
        return columns;
    }

    /**
     * Copies each SearchTaskItem in the list into one ContentValues and skips other DataBaseObject
     * types without error. Each null field is left out rather than put as null: a task with only
     * pkgName and status set gives a ContentValues with just those two keys.
     */
    public static <T extends DataBaseObject> List<ContentValues> toContentValues(final List<T> insertList) {
        final List<ContentValues> contentValues = new ArrayList<>();
        for (T object : insertList) {
            if ((object instanceof SearchTaskItem)) {
                SearchTaskItem task = (SearchTaskItem) object;
                ContentValues item = new ContentValues();
                if (task.getId() != null) {
                    item.put("id", task.getId());
                }
                if (task.getPkgName() != null) {
                    item.put("pkgName", task.getPkgName());
                }
                if (task.getIds() != null) {
                    item.put("ids", task.getIds());
                }
                if (task.getOp() != null) {
                    item.put("op", task.getOp());
                }
                if (task.getUserId() != null) {
                    item.put("userId", task.getUserId());
                }
                if (task.getType() != null) {
                    item.put("type", task.getType());
                }
                if (task.getRunTimes() != null) {
                    item.put("runTimes", task.getRunTimes());
                }
                if (task.getIsCrawlContent() != null) {
                    // Put as a Boolean, but fromCursor reads this column back as an int, where any
                    // value above zero means true.
                    item.put("isCrawlContent", task.getIsCrawlContent());
                }
                if (task.getPriority() != null) {
                    item.put("priority", task.getPriority());
                }
                if (task.getStatus() != null) {
                    item.put("status", task.getStatus());
                }
                if (task.getStartTime() != null) {
                    item.put("startTime", task.getStartTime());
                }
                if (task.getIsFirstTime() != null) {
                    item.put("isFirstTime", task.getIsFirstTime());
                }
                if (task.getVersion() != null) {
                    item.put("version", task.getVersion());
                }
                contentValues.add(item);
            }
        }
        return contentValues;
    }

    /**
     * Walks all count rows starting from the first and builds a fresh item per row. The cursor is
     * closed whether the loop ends normally or throws; an empty cursor gives an empty list and is
     * still closed.
     */
    public static <T extends DataBaseObject> List<T> fromCursor(final Cursor cursor) {
        final List<T> searchTaskList = new ArrayList<>();
        int count = cursor.getCount();
        if (count > 0) {
            try {
                cursor.moveToFirst();
                for (int i = 0; i < count; ++i) {
                    SearchTaskItem searchTask = new SearchTaskItem();
                    // Numeric columns go through getInt or getLong and are boxed, so after a read
                    // they are never null, even though writing may have left them out.
                    searchTask.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    searchTask.setPkgName(cursor.getString(cursor.getColumnIndex("pkgName")));
                    searchTask.setIds(cursor.getString(cursor.getColumnIndex("ids")));
                    searchTask.setOp(cursor.getInt(cursor.getColumnIndex("op")));
                    searchTask.setUserId(cursor.getInt(cursor.getColumnIndex("userId")));
                    searchTask.setType(cursor.getInt(cursor.getColumnIndex("type")));
                    searchTask.setRunTimes(cursor.getInt(cursor.getColumnIndex("runTimes")));
                    // Any stored value above zero becomes true, and zero or less becomes false;
                    // isFirstTime below uses the same rule.
                    searchTask.setIsCrawlContent(cursor.getInt(cursor.getColumnIndex("isCrawlContent")) > 0);
                    searchTask.setPriority(cursor.getInt(cursor.getColumnIndex("priority")));
                    searchTask.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
                    searchTask.setStartTime(cursor.getLong(cursor.getColumnIndex("startTime")));
                    searchTask.setIsFirstTime(cursor.getInt(cursor.getColumnIndex("isFirstTime")) > 0);
                    searchTask.setVersion(cursor.getInt(cursor.getColumnIndex("version")));
                    // The cast is unchecked: a caller that asks for a T other than SearchTaskItem
                    // gets no error here, only a ClassCastException where an element is used.
                    searchTaskList.add((T) searchTask);
                    // Moves ahead for the next pass. After the last row this steps past the end,
                    // and the loop bound stops that position from being read.
                    cursor.moveToNext();
                }
            } catch (Throwable e) {
                // Closing before the rethrow keeps the cursor from staying open when a column read
                // fails; the close after the if covers the normal path.
                cursor.close();
                throw e;
            }
        }
        cursor.close();
        return searchTaskList;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Each field starts with a
     * presence byte, and its value is read only when that byte is not 0. Changing either side
     * alone shifts every later read.
     */
    public SearchTaskItem(final Parcel in) {
        if (in.readByte() == 0) {
            this.id = null;
            // a placeholder int is written for a null id
            in.readInt();
        } else {
            this.id = in.readInt();
        }
        if (in.readByte() == 0) {
            this.pkgName = null;
        } else {
            this.pkgName = in.readString();
        }
        if (in.readByte() == 0) {
            this.ids = null;
        } else {
            this.ids = in.readString();
        }
        if (in.readByte() == 0) {
            this.op = null;
        } else {
            this.op = in.readInt();
        }
        if (in.readByte() == 0) {
            this.userId = null;
        } else {
            this.userId = in.readInt();
        }
        if (in.readByte() == 0) {
            this.type = null;
        } else {
            this.type = in.readInt();
        }
        if (in.readByte() == 0) {
            this.runTimes = null;
        } else {
            this.runTimes = in.readInt();
        }
        if (in.readByte() == 0) {
            this.isCrawlContent = null;
        } else {
            // Booleans take a second byte after the presence byte: 0 for false, anything else for
            // true.
            this.isCrawlContent = in.readByte() != 0;
        }
        if (in.readByte() == 0) {
            this.priority = null;
        } else {
            this.priority = in.readInt();
        }
        if (in.readByte() == 0) {
            this.status = null;
        } else {
            this.status = in.readInt();
        }
        if (in.readByte() == 0) {
            this.startTime = null;
        } else {
            // startTime is the one field written with writeLong, so this must stay readLong to
            // keep the byte positions aligned.
            this.startTime = in.readLong();
        }
        if (in.readByte() == 0) {
            this.isFirstTime = null;
        } else {
            this.isFirstTime = in.readByte() != 0;
        }
        if (in.readByte() == 0) {
            this.version = null;
        } else {
            this.version = in.readInt();
        }
    }

    /**
     * Writes each field as a presence byte, 1 when set and 0 when null, followed by the value only
     * when set; id is the exception. For example, id 7 with every other field null gives byte 1,
     * int 7, then twelve 0 bytes. flags is not consulted.
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        if (this.id == null) {
            dest.writeByte((byte) 0);
            // The reader never assigns this int; it only keeps id's slot the same width whether or
            // not id is null.
            dest.writeInt(1);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.id);
        }
        if (this.pkgName == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeString(this.pkgName);
        }
        if (this.ids == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeString(this.ids);
        }
        if (this.op == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.op);
        }
        if (this.userId == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.userId);
        }
        if (this.type == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.type);
        }
        if (this.runTimes == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.runTimes);
        }
        if (this.isCrawlContent == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            // Sent as 1 or 0 in a second byte, and the reader treats any nonzero byte as true.
            dest.writeByte(this.isCrawlContent ? (byte) 1 : (byte) 0);
        }
        if (this.priority == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.priority);
        }
        if (this.status == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.status);
        }
        if (this.startTime == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(this.startTime);
        }
        if (this.isFirstTime == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeByte(this.isFirstTime ? (byte) 1 : (byte) 0);
        }
        if (this.version == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(this.version);
        }
    }

    /**
     * Returns 0 because no parceled field is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable needs this public static CREATOR field to rebuild items. createFromParcel hands
     * off to the Parcel constructor, and newArray makes a typed array of null slots.
     */
    public static final Creator<SearchTaskItem> CREATOR = new Creator<SearchTaskItem>() {
        @Override
        public SearchTaskItem createFromParcel(final Parcel in) {
            return new SearchTaskItem(in);
        }

        @Override
        public SearchTaskItem[] newArray(final int size) {
            return new SearchTaskItem[size];
        }
    };
}
