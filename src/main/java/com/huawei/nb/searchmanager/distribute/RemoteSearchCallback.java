/*
 * Defines a two-way binder interface through which another process is asked about feature support
 * per store and per device, can turn features off, and receives a result callback.
 * Stub.asInterface returns the local object in the same process and a RemoteSearchCallbackProxy
 * otherwise. Each proxy method writes the interface token and its arguments in a fixed order,
 * sends a blocking transaction and waits. Stub.onTransact checks the token, reads the arguments in
 * that same order and calls the subclass. It then writes a no-exception header and, for the
 * boolean methods, the result as 1 or 0, which the proxy reads back after rethrowing any reported
 * exception.
 */
package com.huawei.nb.searchmanager.distribute;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.huawei.nb.searchmanager.callback.IRemoteSearchResultCallback;

public interface RemoteSearchCallback extends IInterface {
    boolean hasFeature(String storeId, int featureType) throws RemoteException;

    boolean isEnabled(String storeId) throws RemoteException;

    boolean hasFeatureWithFlags(String storeId, int featureType, int flags) throws RemoteException;

    boolean disableFeatureWithFlags(String storeId, int featureType, int flags) throws RemoteException;

    boolean disableFeature(String storeId, int featureType) throws RemoteException;

    boolean hasDeviceFeatureValue(DeviceInfo deviceInfo, String storeId, String featureValue) throws RemoteException;

    boolean hasDeviceFeature(DeviceInfo deviceInfo, String storeId) throws RemoteException;

    void registerResultCallback(IRemoteSearchResultCallback cb) throws RemoteException;

    abstract class Stub extends Binder implements RemoteSearchCallback {
        /**
         * Written first by every proxy call and checked by onTransact; both sides must hold the
         * same string.
         */
        private static final String DESCRIPTOR = "com.huawei.nb.searchmanager.distribute.IRemoteSearchCallback";

        /**
         * Eight consecutive codes from FIRST_CALL_TRANSACTION; stub and proxy match on the number
         * alone, so inserting or reordering one shifts every later call.
         */
        static final int HAS_FEATURE = IBinder.FIRST_CALL_TRANSACTION + 0;

        static final int IS_ENABLED = IBinder.FIRST_CALL_TRANSACTION + 1;

        static final int HAS_FEATURE_WITH_FLAGS = IBinder.FIRST_CALL_TRANSACTION + 2;

        static final int DISABLE_FEATURE_WITH_FLAGS = IBinder.FIRST_CALL_TRANSACTION + 3;

        static final int DISABLE_FEATURE = IBinder.FIRST_CALL_TRANSACTION + 4;

        static final int HAS_DEVICE_FEATURE_VALUE = IBinder.FIRST_CALL_TRANSACTION + 5;

        static final int HAS_DEVICE_FEATURE = IBinder.FIRST_CALL_TRANSACTION + 6;

        static final int REGISTER_RESULT_CALLBACK = IBinder.FIRST_CALL_TRANSACTION + 7;

        public Stub() {
            // Registers under DESCRIPTOR so queryLocalInterface can find this object from
            // asInterface.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static RemoteSearchCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }

            // A local hit skips parceling and calls the implementation directly on the caller's
            // thread.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if ((iin != null) && (iin instanceof RemoteSearchCallback)) {
                return (RemoteSearchCallback) iin;
            }
            return new RemoteSearchCallbackProxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // System codes such as INTERFACE_TRANSACTION carry no token, so the check is limited
            // to the user call range.
            if ((code >= IBinder.FIRST_CALL_TRANSACTION) && (code <= IBinder.LAST_CALL_TRANSACTION)) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case HAS_FEATURE: {
                    String _arg0;
                    // Argument order must match the proxy's writes: storeId, then featureType.
                    _arg0 = data.readString();
                    int _arg1 = data.readInt();
                    boolean _result = this.hasFeature(_arg0, _arg1);
                    // The no-exception header comes before the result; the proxy's readException
                    // consumes it before reading the int.
                    reply.writeNoException();
                    // Booleans travel as ints: true becomes 1, false 0.
                    reply.writeInt((_result ? 1 : 0));
                    return true;
                }
                case IS_ENABLED: {
                    String _arg0;
                    _arg0 = data.readString();
                    boolean _result = this.isEnabled(_arg0);
                    reply.writeNoException();
                    reply.writeInt((_result ? 1 : 0));
                    return true;
                }
                case HAS_FEATURE_WITH_FLAGS: {
                    String _arg0;
                    _arg0 = data.readString();
                    int _arg1 = data.readInt();
                    int _arg2;
                    // Reads storeId, featureType, then flags, the same order hasFeatureWithFlags
                    // writes them.
                    _arg2 = data.readInt();
                    boolean _result = this.hasFeatureWithFlags(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    reply.writeInt((_result ? 1 : 0));
                    return true;
                }
                case DISABLE_FEATURE_WITH_FLAGS: {
                    String _arg0;
                    _arg0 = data.readString();
                    int _arg1 = data.readInt();
                    int _arg2;
                    // Same layout as HAS_FEATURE_WITH_FLAGS; only the method called differs.
                    _arg2 = data.readInt();
                    boolean _result = this.disableFeatureWithFlags(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    reply.writeInt((_result ? 1 : 0));
                    return true;
                }
                case DISABLE_FEATURE: {
                    String _arg0;
                    _arg0 = data.readString();
                    int _arg1 = data.readInt();
                    boolean _result = this.disableFeature(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt((_result ? 1 : 0));
                    return true;
                }
                case HAS_DEVICE_FEATURE_VALUE: {
                    DeviceInfo _arg0;
                    // Presence flag first, so a 0 flag yields a null DeviceInfo; storeId and
                    // featureValue follow.
                    _arg0 = (DeviceInfo) ParcelHelper.readParcelable(data, DeviceInfo.CREATOR);
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    boolean _result = this.hasDeviceFeatureValue(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    reply.writeInt((_result ? 1 : 0));
                    return true;
                }
                case HAS_DEVICE_FEATURE: {
                    DeviceInfo _arg0;
                    // Same null-aware DeviceInfo read as above, followed only by storeId.
                    _arg0 = (DeviceInfo) ParcelHelper.readParcelable(data, DeviceInfo.CREATOR);
                    String _arg1 = data.readString();
                    boolean _result = this.hasDeviceFeature(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt((_result ? 1 : 0));
                    return true;
                }
                case REGISTER_RESULT_CALLBACK:
                    IRemoteSearchResultCallback _arg0;
                    // Reads a binder and wraps it through the result callback's own asInterface so
                    // the implementation gets a typed interface.
                    _arg0 = IRemoteSearchResultCallback.Stub.asInterface(data.readStrongBinder());
                    this.registerResultCallback(_arg0);
                    // No result value follows; the proxy only checks this header for an exception.
                    reply.writeNoException();
                    return true;
                case INTERFACE_TRANSACTION:
                    // Replies to a descriptor query with this interface's name.
                    reply.writeString(DESCRIPTOR);
                    return true;
            }
            // Any other code goes to Binder for the standard system transactions.
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class RemoteSearchCallbackProxy implements RemoteSearchCallback {

            private IBinder binder;

            RemoteSearchCallbackProxy(IBinder binder) {
                this.binder = binder;
            }

            @Override
            public IBinder asBinder() {
                return binder;
            }

            @Override
            public boolean hasFeature(String storeId, int featureType) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(storeId);
                    _data.writeInt(featureType);
                    // Flag 0 makes this a blocking call: the thread waits until the other process
                    // has written the reply.
                    binder.transact(HAS_FEATURE, _data, _reply, 0);
                    // Rethrows an exception the stub recorded in the reply instead of reading a
                    // result.
                    _reply.readException();
                    // Any non-zero int counts as true, which covers the stub's 1.
                    _result = 0 != _reply.readInt();
                } finally {
                    // Both parcels are recycled in finally, so they return to the pool even when
                    // transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean isEnabled(String storeId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(storeId);
                    // Only storeId is sent; the reply is read as the same header-then-flag pair as
                    // the other boolean calls.
                    binder.transact(IS_ENABLED, _data, _reply, 0);
                    _reply.readException();
                    _result = 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean hasFeatureWithFlags(String storeId, int featureType, int flags) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(storeId);
                    _data.writeInt(featureType);
                    // flags goes last, after featureType, to match the stub's read order.
                    _data.writeInt(flags);
                    binder.transact(HAS_FEATURE_WITH_FLAGS, _data, _reply, 0);
                    _reply.readException();
                    _result = 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean disableFeatureWithFlags(String storeId, int featureType, int flags) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(storeId);
                    _data.writeInt(featureType);
                    _data.writeInt(flags);
                    // Same payload as hasFeatureWithFlags; only the distinct code routes it to
                    // disableFeatureWithFlags.
                    binder.transact(DISABLE_FEATURE_WITH_FLAGS, _data, _reply, 0);
                    _reply.readException();
                    _result = 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean disableFeature(String storeId, int featureType) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(storeId);
                    _data.writeInt(featureType);
                    // Same payload as hasFeature, but sent under DISABLE_FEATURE, so the stub
                    // calls disableFeature.
                    binder.transact(DISABLE_FEATURE, _data, _reply, 0);
                    _reply.readException();
                    _result = 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean hasDeviceFeatureValue(DeviceInfo deviceInfo, String storeId, String featureValue) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null deviceInfo writes a lone 0 flag, otherwise 1 followed by its fields;
                    // the two strings come after.
                    ParcelHelper.writeParcelable(_data, deviceInfo, 0);
                    _data.writeString(storeId);
                    _data.writeString(featureValue);
                    binder.transact(HAS_DEVICE_FEATURE_VALUE, _data, _reply, 0);
                    _reply.readException();
                    _result = 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean hasDeviceFeature(DeviceInfo deviceInfo, String storeId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // DeviceInfo goes first with its presence flag, then storeId, matching the
                    // HAS_DEVICE_FEATURE case.
                    ParcelHelper.writeParcelable(_data, deviceInfo, 0);
                    _data.writeString(storeId);
                    binder.transact(HAS_DEVICE_FEATURE, _data, _reply, 0);
                    _reply.readException();
                    _result = 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void registerResultCallback(IRemoteSearchResultCallback cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Sends the callback's binder, or a null binder when cb is null, so the other
                    // side can call back into this process.
                    _data.writeStrongInterface(cb);
                    binder.transact(REGISTER_RESULT_CALLBACK, _data, _reply, 0);
                    // There is no return value; the reply is read only to surface a remote
                    // exception.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    class ParcelHelper {
        private static <T> T readParcelable(Parcel parcel, Parcelable.Creator<T> creator) {
            // Reads the flag written by writeParcelable: 0 returns null without calling the
            // creator, and any other value lets the creator read the object.
            return parcel.readInt() != 0 ? creator.createFromParcel(parcel) : null;
        }

        private static <T extends Parcelable> void writeParcelable(Parcel parcel, T parcelable, int flags) {
            if (parcelable != null) {
                // The 1 must precede the object's fields so readParcelable knows they follow; null
                // writes only 0.
                parcel.writeInt(1);
                parcelable.writeToParcel(parcel, flags);
            } else {
                parcel.writeInt(0);
            }
        }
    }
}
