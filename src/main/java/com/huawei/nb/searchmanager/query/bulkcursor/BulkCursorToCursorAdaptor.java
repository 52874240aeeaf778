/*
 * Wraps the column names and rows of a BulkCursorDescriptor in an AbstractCursor. AbstractCursor
 * keeps the position and checks bounds against getCount, and each getter converts the current
 * row's value to the requested type. Call initialize before reading; until then the cursor has no
 * columns and no rows.
 */
package com.huawei.nb.searchmanager.query.bulkcursor;

import android.database.AbstractCursor;

import java.util.ArrayList;
import java.util.List;

/**
 * A client's cursor over the rows a BulkCursorDescriptor brought.
 */
public class BulkCursorToCursorAdaptor extends AbstractCursor {
    private String[] columnNames = new String[0];
    private List<Object[]> rows = new ArrayList<>();

    public void initialize(BulkCursorDescriptor descriptor) {
        columnNames = descriptor.getColumnNames();
        rows = descriptor.getRows();
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public String[] getColumnNames() {
        return columnNames;
    }

    /**
     * Uses AbstractCursor's current position as the row index, so reads are only valid after a
     * move onto a row.
     */
    private Object value(int column) {
        return rows.get(getPosition())[column];
    }

    @Override
    public String getString(int column) {
        Object value = value(column);
        return value == null ? null : value.toString();
    }

    @Override
    public short getShort(int column) {
        return (short) getLong(column);
    }

    @Override
    public int getInt(int column) {
        // Narrows the long by casting: a stored Long of 5000000000 reads as 705032704.
        return (int) getLong(column);
    }

    @Override
    public long getLong(int column) {
        Object value = value(column);
        if (value == null) {
            return 0L;
        }
        // Numbers convert directly. A String such as "42" is parsed to 42, and one that is not a
        // number throws NumberFormatException.
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(String.valueOf(value));
    }

    @Override
    public float getFloat(int column) {
        return (float) getDouble(column);
    }

    @Override
    public double getDouble(int column) {
        Object value = value(column);
        if (value == null) {
            return 0.0d;
        }
        return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(String.valueOf(value));
    }

    @Override
    public byte[] getBlob(int column) {
        return (byte[]) value(column);
    }

    @Override
    public boolean isNull(int column) {
        return value(column) == null;
    }
}
