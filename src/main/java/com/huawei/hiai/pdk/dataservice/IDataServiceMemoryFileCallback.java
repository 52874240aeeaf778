/*
 * Binder interface with a single call, onResult, used to tell the other side that a shared memory
 * transfer is done. Stub is the receiving end: it answers the interface query and turns
 * transaction code 1 into onResult. asInterface returns the local Stub when the binder lives in
 * the same process and otherwise wraps it in Proxy, which sends code 1 with the interface token
 * and waits for the reply.
 */
package com.huawei.hiai.pdk.dataservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The defined internal interface between ds and ids
 *
 */
public interface IDataServiceMemoryFileCallback extends IInterface {
    /**
     * memory file callback
     *
     * @throws RemoteException call exception
     */
    void onResult() throws RemoteException;

    /**
     * stub
     */
    abstract class Stub extends Binder implements IDataServiceMemoryFileCallback {
        public Stub() {
            // Registering the descriptor lets queryLocalInterface in asInterface find this object
            // in its own process, so no Proxy is made.
            attachInterface(this, "com.huawei.hiai.pdk.dataservice.IDataServiceMemoryFileCallback");
        }

        public static IDataServiceMemoryFileCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface queryLocalInterface = obj.queryLocalInterface("com.huawei.hiai.pdk.dataservice.IDataServiceMemoryFileCallback");
            if (queryLocalInterface != null && (queryLocalInterface instanceof IDataServiceMemoryFileCallback)) {
                return (IDataServiceMemoryFileCallback) queryLocalInterface;
            }
            // A binder from another process has no local interface, so calls to it go through
            // Proxy.
            return new Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString("com.huawei.hiai.pdk.dataservice.IDataServiceMemoryFileCallback");
                return true;
            } else if (code != 1) {
                return super.onTransact(code, data, reply, flags);
            } else {
                // Throws SecurityException if the caller did not write this same token first, as
                // Proxy does before transact.
                data.enforceInterface("com.huawei.hiai.pdk.dataservice.IDataServiceMemoryFileCallback");
                onResult();
                reply.writeNoException();
                return true;
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IDataServiceMemoryFileCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public void onResult() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.huawei.hiai.pdk.dataservice.IDataServiceMemoryFileCallback");
                    // Flags 0 makes the call synchronous: it blocks until the remote onResult
                    // returns, and readException then rethrows any exception the remote side
                    // reported.
                    this.mRemote.transact(1, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    // Both parcels are recycled even when transact throws.
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
        }
    }
}
