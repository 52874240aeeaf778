/*
 * Copies every remaining row of a cursor into a list of Object arrays, keyed by the cursor's
 * column names, then closes the cursor. getBulkCursorDescriptor wraps the same names and list for
 * sending, and a subclass wraps them in its own descriptor type.
 */
package com.huawei.nb.searchmanager.query.bulkcursor;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a cursor's rows out, to send them to a client, and closes the cursor.
 */
public class CursorToBulkCursorAdaptor {
    protected final String[] columnNames;
    protected final List<Object[]> rows = new ArrayList<>();

    /**
     * The provider name is not needed: the rows are read here, not through the provider later.
     */
    public CursorToBulkCursorAdaptor(Cursor cursor, String providerName) {
        try {
            columnNames = cursor.getColumnNames();
            // moveToNext starts from the cursor's current position. A fresh cursor yields all
            // rows; one already moved forward skips the rows before it.
            while (cursor.moveToNext()) {
                Object[] row = new Object[columnNames.length];
                for (int i = 0; i < row.length; i++) {
                    // Integers are kept as Long and floats as Double, which
                    // BulkCursorToCursorAdaptor reads through Number. A NULL column falls to the
                    // default case.
                    switch (cursor.getType(i)) {
                        case Cursor.FIELD_TYPE_INTEGER:
                            row[i] = cursor.getLong(i);
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            row[i] = cursor.getDouble(i);
                            break;
                        case Cursor.FIELD_TYPE_BLOB:
                            row[i] = cursor.getBlob(i);
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            row[i] = cursor.getString(i);
                            break;
                        default:
                            row[i] = null;
                    }
                }
                rows.add(row);
            }
        } finally {
            cursor.close();
        }
    }

    public BulkCursorDescriptor getBulkCursorDescriptor() {
        return new BulkCursorDescriptor(columnNames, rows);
    }
}
