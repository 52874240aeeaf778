/*
 * Parcelable record of one data item, made of a type string, a map of entity keys and three nested
 * Parcelables: DatabusKeys, IdsDataValues and EntitiesCommonKeys. IdsDataValues can carry a file
 * descriptor together with a binder callback; the receiving process calls onResult on that binder,
 * which runs in the sending process and closes its MemoryFile. Each class writes and reads its
 * fields in one fixed order, so the two methods must change together. PublicDataNameSpace is a
 * separate Parcelable pairing a category with key maps and compares by value.
 */
package com.huawei.hiai.pdk.dataservice;

import android.os.MemoryFile;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;

import com.huawei.hiai.pdk.utils.HiAILog;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * data service maindata class
 */
public class IdsMainData implements Parcelable {
    private String mDataType;

    /**
     * Comes back from a Parcel as a HashMap via readHashMap, whatever Map type was sent.
     */
    private Map<String, String> mEntitiesKeys;

    private DatabusKeys mDatabusKeys;

    private IdsDataValues mIdsDataValues;

    private EntitiesCommonKeys mEntitiesCommonKeys;

    /**
     * construction
     */
    public IdsMainData() {
    }

    /**
     * read from parcel
     * @param in Parcel
     */
    protected IdsMainData(Parcel in) {
        mDataType = in.readString();
        mEntitiesKeys = in.readHashMap(getClass().getClassLoader());
        // Each nested object is read with readParcelable, which reads the class name written by
        // writeParcelable and returns null when null was written.
        mDatabusKeys = in.readParcelable(getClass().getClassLoader());
        mIdsDataValues = in.readParcelable(getClass().getClassLoader());
        mEntitiesCommonKeys = in.readParcelable(getClass().getClassLoader());
    }

    public static final Creator<IdsMainData> CREATOR = new Creator<IdsMainData>() {
        @Override
        public IdsMainData createFromParcel(Parcel in) {
            return new IdsMainData(in);
        }

        @Override
        public IdsMainData[] newArray(int size) {
            return new IdsMainData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mDataType);
        dest.writeMap(mEntitiesKeys);
        // writeParcelable with a null value writes only a null marker, which the reader turns back
        // into null.
        dest.writeParcelable(mDatabusKeys, flags);
        dest.writeParcelable(mIdsDataValues, flags);
        dest.writeParcelable(mEntitiesCommonKeys, flags);
    }

    /**
     * data value
     */
    public static class IdsDataValues implements Parcelable {
        public static final Creator<IdsDataValues> CREATOR = new Creator<IdsDataValues>() {
            @Override
            public IdsDataValues createFromParcel(Parcel in) {
                return new IdsDataValues(in);
            }

            @Override
            public IdsDataValues[] newArray(int size) {
                return new IdsDataValues[size];
            }
        };

        /**
         * Log tag for the memory file callback below.
         */
        private static final String TAG = IdsDataValues.class.getSimpleName();
        private String mValue;

        private int mDataVersion;

        private long mLastUpdateTime;

        private String mExtensionJson;

        private int mDataType;

        private int mDataLength;

        /**
         * Only when this is set does writeToParcel send a descriptor together with the callback
         * binder.
         */
        private ParcelFileDescriptor mParcelFileDescriptor;

        private MemoryFile mMemoryFile;

        /**
         * Default callback created with every instance; its binder is sent along with the
         * descriptor, and when the receiver calls onResult through it, this code runs in the
         * sending process and closes mMemoryFile if one is set.
         */
        private IDataServiceMemoryFileCallback mMemoryFileCallback = new IDataServiceMemoryFileCallback.Stub() {
            @Override
            public void onResult() throws RemoteException {
                HiAILog.d(TAG, "IDataServiceMemoryFileCallback onResult");
                if (mMemoryFile != null) {
                    HiAILog.d(TAG, "onResult memory close");
                    // Closing releases the shared memory held on this side.
                    mMemoryFile.close();
                }
            }
        };

        public IdsDataValues() { }

        protected IdsDataValues(Parcel in) {
            mValue = in.readString();
            mDataVersion = in.readInt();
            mLastUpdateTime = in.readLong();
            mExtensionJson = in.readString();
            mDataType = in.readInt();
            mDataLength = in.readInt();

            // Flag written by writeToParcel: 1 means a descriptor follows; any other value leaves
            // mParcelFileDescriptor null.
            int isFileDescriptor = in.readInt();
            if (isFileDescriptor == 1) {
                mParcelFileDescriptor = in.readFileDescriptor();
            }

            // Replaces the default stub made by the field initializer: a binder from the sending
            // process becomes a Proxy, a same-process binder becomes the local stub, and a null
            // binder gives null.
            mMemoryFileCallback = IDataServiceMemoryFileCallback.Stub.asInterface(in.readStrongBinder());
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mValue);
            dest.writeInt(mDataVersion);
            dest.writeLong(mLastUpdateTime);
            dest.writeString(mExtensionJson);
            dest.writeInt(mDataType);
            dest.writeInt(mDataLength);
            // The binder is written in both branches (null when there is no descriptor), so the
            // reader, which always calls readStrongBinder, stays aligned.
            if (mParcelFileDescriptor != null) {
                dest.writeInt(1);
                // writeFileDescriptor places a duplicate of the descriptor in the parcel, so the
                // receiver gets its own descriptor to the same open file.
                dest.writeFileDescriptor(mParcelFileDescriptor.getFileDescriptor());
                dest.writeStrongBinder(mMemoryFileCallback.asBinder());
            } else {
                dest.writeInt(0);
                dest.writeStrongBinder(null);
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

    }

    /**
     * databusKeys
     */
    public static class DatabusKeys implements Parcelable {
        public static final Creator<DatabusKeys> CREATOR = new Creator<DatabusKeys>() {
            @Override
            public DatabusKeys createFromParcel(Parcel in) {
                return new DatabusKeys(in);
            }

            @Override
            public DatabusKeys[] newArray(int size) {
                return new DatabusKeys[size];
            }
        };

        private String mKey;

        private String mExkey1;

        private String mExkey2;

        private String mExkey3;

        private String mExSpecialJson;

        private String mLang;

        private String mLocation;

        /**
         * Seven strings read in the order writeToParcel writes them; there is no other
         * constructor, so instances come from a Parcel.
         */
        protected DatabusKeys(Parcel in) {
            mKey = in.readString();
            mExkey1 = in.readString();
            mExkey2 = in.readString();
            mExkey3 = in.readString();
            mExSpecialJson = in.readString();
            mLang = in.readString();
            mLocation = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mKey);
            dest.writeString(mExkey1);
            dest.writeString(mExkey2);
            dest.writeString(mExkey3);
            dest.writeString(mExSpecialJson);
            dest.writeString(mLang);
            dest.writeString(mLocation);
        }
    }

    /**
     * entitiesCommonKeys
     */
    public static class EntitiesCommonKeys implements Parcelable {
        public static final Creator<EntitiesCommonKeys> CREATOR = new Creator<EntitiesCommonKeys>() {
            @Override
            public EntitiesCommonKeys createFromParcel(Parcel in) {
                return new EntitiesCommonKeys(in);
            }

            @Override
            public EntitiesCommonKeys[] newArray(int size) {
                return new EntitiesCommonKeys[size];
            }
        };

        private static final String TAG = EntitiesCommonKeys.class.getSimpleName();

        private String mKey;

        private String mOwnerId;

        private String mExkey1;

        private String mExkey2;

        private String mExkey3;

        private String mExSpecialJson;

        private String mLang;

        private String mLocation;

        /**
         * Same layout as DatabusKeys with mOwnerId as the second string; the order must match
         * writeToParcel.
         */
        protected EntitiesCommonKeys(Parcel in) {
            mKey = in.readString();
            mOwnerId = in.readString();
            mExkey1 = in.readString();
            mExkey2 = in.readString();
            mExkey3 = in.readString();
            mExSpecialJson = in.readString();
            mLang = in.readString();
            mLocation = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mKey);
            dest.writeString(mOwnerId);
            dest.writeString(mExkey1);
            dest.writeString(mExkey2);
            dest.writeString(mExkey3);
            dest.writeString(mExSpecialJson);
            dest.writeString(mLang);
            dest.writeString(mLocation);
        }
    }

    /**
     * Parcelable pairing a public data category with a list of key maps; two instances are equal
     * when both fields are equal.
     */
    public static class PublicDataNameSpace implements Parcelable {
        public static final Creator<PublicDataNameSpace> CREATOR = new Creator<PublicDataNameSpace>() {
            @Override
            public PublicDataNameSpace createFromParcel(Parcel in) {
                return new PublicDataNameSpace(in);
            }

            @Override
            public PublicDataNameSpace[] newArray(int size) {
                return new PublicDataNameSpace[size];
            }
        };

        // 公有数据的分类
        private String mDataType;

        // 公有数据的所有字段字典表 命名空间
        private List<Map<String, String>> mKeys;

        protected PublicDataNameSpace(Parcel in) {
            mDataType = in.readString();
            // readArrayList returns an ArrayList whose maps come back as HashMaps; a null list
            // written by writeList is read back as null.
            mKeys = in.readArrayList(getClass().getClassLoader());
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mDataType);
            dest.writeList(mKeys);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof PublicDataNameSpace)) {
                return false;
            }
            PublicDataNameSpace that = (PublicDataNameSpace) o;
            // Objects.equals treats two nulls as equal; the lists compare element by element in
            // order, and each map by its entries.
            return Objects.equals(mDataType, that.mDataType) && Objects.equals(mKeys, that.mKeys);
        }

        @Override
        public int hashCode() {
            // Built from the same two fields as equals, so equal instances hash the same.
            return Objects.hash(mDataType, mKeys);
        }
    }
}
