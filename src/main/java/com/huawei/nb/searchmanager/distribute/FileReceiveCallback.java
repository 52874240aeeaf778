/*
 * Defines a one-way binder interface that delivers an array of received file paths to another
 * process. Stub.asInterface returns the local object in the same process and a proxy otherwise.
 * The proxy writes the interface token and the string array and sends ON_FILES_RECEIVED without
 * waiting. Stub.onTransact checks the token, reads the array back and calls onFilesReceived.
 */
package com.huawei.nb.searchmanager.distribute;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface FileReceiveCallback extends IInterface {
    void onFilesReceived(String[] filePaths) throws RemoteException;

    abstract class Stub extends Binder implements FileReceiveCallback {
        private static final String DESCRIPTOR = "com.huawei.nb.searchmanager.distribute.IFileReceiveCallback";

        /**
         * The only call code; proxy and stub must agree on this value.
         */
        static final int ON_FILES_RECEIVED = IBinder.FIRST_CALL_TRANSACTION + 0;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static FileReceiveCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }

            // A local hit means the object is in this process, so the proxy and parceling are
            // skipped.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if ((iin != null) && (iin instanceof FileReceiveCallback)) {
                return (FileReceiveCallback) iin;
            }
            return new FileReceiveCallbackProxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The token check covers only user call codes, letting system transactions through
            // without one.
            if ((code >= IBinder.FIRST_CALL_TRANSACTION) && (code <= IBinder.LAST_CALL_TRANSACTION)) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case ON_FILES_RECEIVED:
                    String[] _arg0;
                    // createStringArray gives null when the sender wrote a null array, so
                    // implementations can see null as well as empty arrays.
                    _arg0 = data.createStringArray();
                    this.onFilesReceived(_arg0);
                    return true;
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class FileReceiveCallbackProxy implements FileReceiveCallback {

            private IBinder binder;

            FileReceiveCallbackProxy(IBinder binder) {
                this.binder = binder;
            }

            @Override
            public IBinder asBinder() {
                return binder;
            }

            @Override
            public void onFilesReceived(String[] filePaths) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStringArray(filePaths);
                    // One-way transact: the call returns without a reply, so failures inside the
                    // receiver are not reported here.
                    binder.transact(ON_FILES_RECEIVED, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }
}
