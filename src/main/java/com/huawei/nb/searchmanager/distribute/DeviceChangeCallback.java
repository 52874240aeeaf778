/*
 * Defines a binder interface that carries device online and offline events between processes as
 * one-way calls, each holding one DeviceInfo. A caller turns an IBinder into a
 * DeviceChangeCallback with Stub.asInterface. That gives back the local object in the same process
 * and a proxy otherwise. The proxy writes the interface token, then a presence flag and the
 * DeviceInfo, and sends the matching transaction code. Stub.onTransact checks the token, reads the
 * same fields in the same order and calls the subclass's method, with ParcelHelper doing the
 * null-aware read and write on both sides.
 */
package com.huawei.nb.searchmanager.distribute;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface DeviceChangeCallback extends IInterface {
    void onDeviceOnline(DeviceInfo deviceInfo) throws RemoteException;

    void onDeviceOffline(DeviceInfo deviceInfo) throws RemoteException;

    abstract class Stub extends Binder implements DeviceChangeCallback {
        /**
         * Written first by the proxy and checked by onTransact; both ends must use the same string
         * or enforceInterface rejects the call.
         */
        private static final String DESCRIPTOR = "com.huawei.nb.searchmanager.distribute.IDeviceChangeCallback";

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION and proxy and stub match on the number
         * alone, so reordering them breaks calls from peers built with the old values.
         */
        static final int ON_DEVICE_ONLINE = IBinder.FIRST_CALL_TRANSACTION + 0;

        static final int ON_DEVICE_OFFLINE = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
            // finds it within the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static DeviceChangeCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }

            // A non-null result means the binder is a local Stub, so calls go straight to it
            // without parceling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if ((iin != null) && (iin instanceof DeviceChangeCallback)) {
                return (DeviceChangeCallback) iin;
            }
            return new DeviceChangeCallbackProxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only user call codes carry the token; system codes such as INTERFACE_TRANSACTION are
            // sent without one and must skip the check.
            if ((code >= IBinder.FIRST_CALL_TRANSACTION) && (code <= IBinder.LAST_CALL_TRANSACTION)) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case ON_DEVICE_ONLINE: {
                    DeviceInfo _arg0;
                    // Reads the presence flag first: a flag of 0 yields a null DeviceInfo, so
                    // implementations can receive null.
                    _arg0 = (DeviceInfo) ParcelHelper.readParcelable(data,
                            DeviceInfo.CREATOR);
                    this.onDeviceOnline(_arg0);
                    return true;
                }
                case ON_DEVICE_OFFLINE: {
                    DeviceInfo _arg0;
                    _arg0 = (DeviceInfo) ParcelHelper.readParcelable(data,
                            DeviceInfo.CREATOR);
                    this.onDeviceOffline(_arg0);
                    return true;
                }
                // Answers a descriptor query from the other side with this interface's name.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
            }
            // Any other code goes to Binder, which handles the remaining system transactions.
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class DeviceChangeCallbackProxy implements DeviceChangeCallback {

            private IBinder binder;

            DeviceChangeCallbackProxy(IBinder binder) {
                this.binder = binder;
            }

            @Override
            public IBinder asBinder() {
                return binder;
            }

            @Override
            public void onDeviceOnline(DeviceInfo deviceInfo) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    ParcelHelper.writeParcelable(_data, deviceInfo, 0);
                    // FLAG_ONEWAY with a null reply makes the call return once queued, so
                    // exceptions thrown in the receiving process never come back to the caller.
                    binder.transact(ON_DEVICE_ONLINE, _data, null, FLAG_ONEWAY);
                } finally {
                    // Recycled in finally so the parcel goes back to the pool even when transact
                    // throws.
                    _data.recycle();
                }
            }

            @Override
            public void onDeviceOffline(DeviceInfo deviceInfo) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    ParcelHelper.writeParcelable(_data, deviceInfo, 0);
                    binder.transact(ON_DEVICE_OFFLINE, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

        }
    }

    class ParcelHelper {
        private static <T> T readParcelable(Parcel parcel, Parcelable.Creator<T> creator) {
            // Mirror of writeParcelable: for example, a stream starting with 0 returns null
            // without touching the creator, while any non-zero flag makes the creator read the
            // object's fields.
            return parcel.readInt() != 0 ? creator.createFromParcel(parcel) : null;
        }

        private static <T extends Parcelable> void writeParcelable(Parcel parcel, T parcelable, int flags) {
            if (parcelable != null) {
                // The 1 must precede the object so readParcelable knows to call the creator; a
                // null argument writes only 0.
                parcel.writeInt(1);
                parcelable.writeToParcel(parcel, flags);
            } else {
                parcel.writeInt(0);
            }
        }
    }
}
