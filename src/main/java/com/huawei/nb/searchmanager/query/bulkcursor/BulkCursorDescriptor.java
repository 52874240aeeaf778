/*
 * Holds a cursor's column names and all of its rows so they can be written into one Parcel and
 * rebuilt on the other side. CursorToBulkCursorAdaptor fills it and BulkCursorToCursorAdaptor
 * reads it.
 */
package com.huawei.nb.searchmanager.query.bulkcursor;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a query's cursor, carried across the binder whole: the column names and each row's
 * values (null, String, Long, Double or byte[]).
 */
public class BulkCursorDescriptor implements Parcelable {
    public static final Creator<BulkCursorDescriptor> CREATOR = new Creator<BulkCursorDescriptor>() {
        @Override
        public BulkCursorDescriptor createFromParcel(Parcel in) {
            return new BulkCursorDescriptor(in);
        }

        @Override
        public BulkCursorDescriptor[] newArray(int size) {
            return new BulkCursorDescriptor[size];
        }
    };

    private final String[] columnNames;
    private final List<Object[]> rows;

    public BulkCursorDescriptor(String[] columnNames, List<Object[]> rows) {
        this.columnNames = columnNames;
        this.rows = rows;
    }

    /**
     * Mirrors writeToParcel: the string array, then the row count, then that many arrays. The
     * count tells the loop how many arrays follow.
     */
    protected BulkCursorDescriptor(Parcel in) {
        columnNames = in.createStringArray();
        int count = in.readInt();
        rows = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Each row is rebuilt by Parcel.readArray, so it can only hold value types that
            // Parcel.writeArray wrote.
            rows.add(in.readArray(BulkCursorDescriptor.class.getClassLoader()));
        }
    }

    public String[] getColumnNames() {
        return columnNames;
    }

    public List<Object[]> getRows() {
        return rows;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(columnNames);
        // An empty row list writes a count of 0 and comes back as an empty list, not null.
        dest.writeInt(rows.size());
        for (Object[] row : rows) {
            dest.writeArray(row);
        }
    }
}
