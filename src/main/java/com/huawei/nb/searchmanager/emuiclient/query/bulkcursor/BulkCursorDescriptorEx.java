/*
 * Subclasses the shared row descriptor only to give it its own type across the binder. Column and
 * row handling and the Parcel layout all come from BulkCursorDescriptor.
 */
package com.huawei.nb.searchmanager.emuiclient.query.bulkcursor;

import android.os.Parcel;

import com.huawei.nb.searchmanager.query.bulkcursor.BulkCursorDescriptor;

import java.util.List;

/**
 * The rows of a query's cursor as the EMUI search API hands them over.
 */
public class BulkCursorDescriptorEx extends BulkCursorDescriptor {
    /**
     * This class's own CREATOR makes unmarshalling build a BulkCursorDescriptorEx rather than the
     * parent type.
     */
    public static final Creator<BulkCursorDescriptorEx> CREATOR = new Creator<BulkCursorDescriptorEx>() {
        @Override
        public BulkCursorDescriptorEx createFromParcel(Parcel in) {
            return new BulkCursorDescriptorEx(in);
        }

        @Override
        public BulkCursorDescriptorEx[] newArray(int size) {
            return new BulkCursorDescriptorEx[size];
        }
    };

    public BulkCursorDescriptorEx(String[] columnNames, List<Object[]> rows) {
        super(columnNames, rows);
    }

    protected BulkCursorDescriptorEx(Parcel in) {
        super(in);
    }
}
