/*
 * Turns a Parcelable into the bytes of a Parcel and back again through its Creator. Each call
 * obtains its own Parcel and recycles it in finally, so calls share no state.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelables as bytes, for the messages between devices.
 */
public final class ParcelSerializer {
    private ParcelSerializer() {
    }

    public static byte[] serialize(Parcelable parcelable) {
        Parcel parcel = Parcel.obtain();
        try {
            parcelable.writeToParcel(parcel, 0);
            return parcel.marshall();
        } finally {
            parcel.recycle();
        }
    }

    public static <T> T deserialize(byte[] bytes, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            // unmarshall leaves the read position at the end of the data, so it is set back to 0
            // before the creator reads.
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }
}
