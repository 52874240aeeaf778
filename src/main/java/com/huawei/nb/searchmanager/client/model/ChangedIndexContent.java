/*
 * Groups the records one index write inserted, updated and deleted into three lists, and moves
 * them between processes as a Parcelable, each record parceled through IndexData.CREATOR.
 */
package com.huawei.nb.searchmanager.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * The records an index write added, updated and deleted, as sent to index-change listeners.
 */
public class ChangedIndexContent implements Parcelable {
    public static final Creator<ChangedIndexContent> CREATOR = new Creator<ChangedIndexContent>() {
        @Override
        public ChangedIndexContent createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three lists are read in the order
            // writeToParcel writes them: inserted, updated, deleted. A list written as null comes
            // back as null.
            return new ChangedIndexContent(in.createTypedArrayList(IndexData.CREATOR),
                    in.createTypedArrayList(IndexData.CREATOR), in.createTypedArrayList(IndexData.CREATOR));
        }

        @Override
        public ChangedIndexContent[] newArray(int size) {
            return new ChangedIndexContent[size];
        }
    };

    private final List<IndexData> insertedItems;
    private final List<IndexData> updatedItems;
    private final List<IndexData> deletedItems;

    public ChangedIndexContent(List<IndexData> insertedItems, List<IndexData> updatedItems,
            List<IndexData> deletedItems) {
        // The lists are kept as given, not copied.
        this.insertedItems = insertedItems;
        this.updatedItems = updatedItems;
        this.deletedItems = deletedItems;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(insertedItems);
        dest.writeTypedList(updatedItems);
        dest.writeTypedList(deletedItems);
    }
}
