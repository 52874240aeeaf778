/*
 * Defines a Binder IPC interface through which a service sends detection results, info and errors
 * back to a client, and asks the client for its request id. Stub receives incoming transactions,
 * unpacks their Parcels and calls the abstract methods implemented by a subclass. Proxy does the
 * reverse: each call becomes a Parcel sent through the remote IBinder. Both sides must agree on
 * DESCRIPTOR, the transaction codes and the parcel layout. That layout is the interface token,
 * then for the three result calls an int flag (1 present, 0 null) followed by the object's own
 * parcel data when present.
 */
package com.huawei.hiai.vision.visionkit;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.huawei.hiai.vision.visionkit.internal.AnnotateResult;
import com.huawei.hiai.vision.visionkit.internal.ErrorResult;
import com.huawei.hiai.vision.visionkit.internal.InfoResult;

/**
 * Interface definition for communication between client and HiAI Service
 *
 * @hide
 */
public interface IVisionCallback extends IInterface {
    /**
     * return detected result to app
     */
    void onDetectedResult(AnnotateResult result) throws RemoteException;

    /**
     * return detection info to app
     */
    void onDetectedInfo(InfoResult result) throws RemoteException;

    /**
     * return detection error to app
     */
    void onDetectedError(ErrorResult result) throws RemoteException;

    /**
     * Returns requestID of the request
     */
    String getRequestID() throws RemoteException;

    /**
     * local-side IPC implementation stub
     */
    abstract class Stub extends Binder implements IVisionCallback {
        /**
         * The proxy writes this as the interface token, the stub enforces it, and asInterface uses
         * it to find a local implementation, so both processes must use the identical string.
         */
        private static final String DESCRIPTOR = "com.huawei.hiai.vision.visionkit.IVisionCallback";

        /**
         * Codes run consecutively from FIRST_CALL_TRANSACTION, and Stub and Proxy share these
         * constants, so reordering or inserting a code breaks any peer built with the old
         * numbering.
         */
        static final int TRANSACTION_onDetectedResult = (IBinder.FIRST_CALL_TRANSACTION);

        static final int TRANSACTION_onDetectedInfo = (IBinder.FIRST_CALL_TRANSACTION + 1);

        static final int TRANSACTION_onDetectedError = (IBinder.FIRST_CALL_TRANSACTION + 2);

        static final int TRANSACTION_getRequestID = (IBinder.FIRST_CALL_TRANSACTION + 3);

        /**
         * @param obj visionCallback
         * @return IVisionCallback
         */
        public static IVisionCallback asInterface(IBinder obj) {
            // A null binder gives null rather than a Proxy wrapping nothing.
            if (obj == null) {
                return null;
            }
            // queryLocalInterface returns an object only if one was attached under DESCRIPTOR in
            // this process; such a caller then invokes methods directly, with no parceling.
            IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            if (iface != null && iface instanceof IVisionCallback) {
                return (IVisionCallback) iface;
            }
            // Any other binder is treated as remote and every call goes through transact.
            return new Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Standard descriptor query from the Binder framework; it is answered without
                // enforcing the token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onDetectedResult: {
                    // Rejects a Parcel whose leading token is not DESCRIPTOR, so data written for
                    // another interface is never read as an AnnotateResult.
                    data.enforceInterface(DESCRIPTOR);
                    // Reads the presence flag written by the proxy: nonzero means the object data
                    // follows, and 0 delivers null to the implementation.
                    AnnotateResult result = data.readInt() != 0 ? AnnotateResult.CREATOR.createFromParcel(data) : null;
                    this.onDetectedResult(result);
                    // Required because the proxy calls readException on every reply before reading
                    // anything else.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onDetectedInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    InfoResult result = null;
                    // Same flag-then-object layout as onDetectedResult; a zero flag leaves result
                    // null.
                    if (data.readInt() != 0) {
                        result = InfoResult.CREATOR.createFromParcel(data);
                    }
                    this.onDetectedInfo(result);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onDetectedError: {
                    data.enforceInterface(DESCRIPTOR);
                    ErrorResult result = null;
                    // Same flag-then-object layout; a null ErrorResult is passed through as null.
                    if (data.readInt() != 0) {
                        result = ErrorResult.CREATOR.createFromParcel(data);
                    }
                    this.onDetectedError(result);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getRequestID: {
                    data.enforceInterface(DESCRIPTOR);
                    String requestID = this.getRequestID();
                    // The exception header must come before the string because the proxy reads
                    // them in that order.
                    reply.writeNoException();
                    reply.writeString(requestID);
                    return true;
                }
                default:
                    // Unknown codes fall back to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * The inner class used to communicate with service side
         */
        private static class Proxy implements IVisionCallback {
            /**
             * serviceHandle
             */
            private IBinder serviceHandle;

            /**
             * @param mRemote serviceHandle
             */
            Proxy(IBinder mRemote) {
                // Every Proxy call is sent through this binder.
                serviceHandle = mRemote;
            }

            /**
             * return the handle of the service
             */
            @Override
            public IBinder asBinder() {
                return serviceHandle;
            }

            /**
             * @param result annotateResult
             */
            public void onDetectedResult(AnnotateResult result) throws RemoteException {
                // Both Parcels are pooled objects, and the finally block returns them to the pool
                // even when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // The flag lets the stub tell a null argument from an object; writing data
                    // without it would desynchronize the stub's reads.
                    if (result != null) {
                        data.writeInt(1);
                        result.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Flags 0 make this a blocking two-way call that waits for the stub's reply.
                    serviceHandle.transact(Stub.TRANSACTION_onDetectedResult, data, reply, 0);
                    // Rethrows on this side any exception the stub wrote into the reply.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            /**
             * @param result inforResult
             */
            public void onDetectedInfo(InfoResult result) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (result != null) {
                        data.writeInt(1);
                        result.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Same pattern as onDetectedResult, using the info transaction code.
                    serviceHandle.transact(Stub.TRANSACTION_onDetectedInfo, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * @param result errorResult
             */
            public void onDetectedError(ErrorResult result) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (result != null) {
                        data.writeInt(1);
                        result.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Same pattern, using the error transaction code.
                    serviceHandle.transact(Stub.TRANSACTION_onDetectedError, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * get request id
             *
             * @return request id
             */
            @Override
            public String getRequestID() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String requestID;
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // No arguments are sent; only the token identifies the caller's interface.
                    serviceHandle.transact(Stub.TRANSACTION_getRequestID, data, reply, 0);
                    reply.readException();
                    // The string is read only after readException succeeds, matching the stub's
                    // write order.
                    requestID = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return requestID;
            }
        }
    }
}
