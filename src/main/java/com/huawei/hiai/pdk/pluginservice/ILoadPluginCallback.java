/*
 * Defines a Binder callback through which a plugin load reports progress and a final result as
 * integers across processes. Stub is the receiving side: onTransact checks the interface token,
 * reads the int and calls the matching method. Proxy is the sending side: it writes the token and
 * the int into a Parcel and sends it with the same transaction code. The codes and the write order
 * on both sides must therefore stay in step.
 */
package com.huawei.hiai.pdk.pluginservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ILoadPluginCallback extends IInterface {
    public abstract void onResult(int i) throws RemoteException;

    public abstract void onProgress(int i) throws RemoteException;

    abstract class Stub extends Binder implements ILoadPluginCallback {
        private static final String DESCRIPTOR = "com.huawei.hiai.pdk.pluginservice.ILoadPluginCallback";

        static final int TRANSACTION_onProgress = 3;

        static final int TRANSACTION_onResult = 2;

        /**
         * Returns the local object itself when the binder lives in this process and implements
         * this interface, otherwise wraps it in a Proxy; null stays null.
         */
        public static ILoadPluginCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof ILoadPluginCallback)) {
                return new Proxy(obj);
            }
            return (ILoadPluginCallback) iin;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 2:
                    // enforceInterface throws if the caller wrote a different token, so a
                    // mismatched caller never reaches onResult.
                    data.enforceInterface(DESCRIPTOR);
                    onResult(data.readInt());
                    reply.writeNoException();
                    return true;
                case 3:
                    data.enforceInterface(DESCRIPTOR);
                    onProgress(data.readInt());
                    reply.writeNoException();
                    return true;
                // Answers a descriptor query by writing the descriptor, without reading a token.
                case 1598968902:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    break;
            }
            // Unknown codes fall through to Binder's own handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ILoadPluginCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onResult(int result) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(result);
                    // Flag 0 makes the call wait for the reply; readException then rethrows any
                    // exception the remote side wrote.
                    mRemote.transact(Stub.TRANSACTION_onResult, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Both parcels are recycled in finally so they return to the pool even when
                    // transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onProgress(int progress) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(progress);
                    mRemote.transact(Stub.TRANSACTION_onProgress, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
