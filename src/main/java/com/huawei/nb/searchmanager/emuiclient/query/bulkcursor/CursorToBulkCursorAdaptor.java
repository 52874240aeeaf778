package com.huawei.nb.searchmanager.emuiclient.query.bulkcursor;

import android.database.Cursor;

/**
 * Reads a cursor's rows out for the EMUI search API, and closes the cursor.
 */
public class CursorToBulkCursorAdaptor extends com.huawei.nb.searchmanager.query.bulkcursor.CursorToBulkCursorAdaptor {
    public CursorToBulkCursorAdaptor(Cursor cursor, String providerName) {
        super(cursor, providerName);
    }

    /**
     * The same column names and rows as the base, wrapped in the EMUI descriptor type.
     */
    @Override
    public BulkCursorDescriptorEx getBulkCursorDescriptor() {
        return new BulkCursorDescriptorEx(columnNames, rows);
    }
}
