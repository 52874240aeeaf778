/*
 * Stand-in for the vision engine's binder interface (in-process only).
 */
package com.huawei.hiai.vision.common;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IHiAIVisionEngine extends IInterface {
    int prepare() throws RemoteException;

    Bundle getAbility() throws RemoteException;

    void run(Bundle input, IHiAIVisionCallback callback) throws RemoteException;

    int release() throws RemoteException;

    abstract class Stub extends Binder implements IHiAIVisionEngine {
        private static final String DESCRIPTOR = "com.huawei.hiai.vision.common.IHiAIVisionEngine";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A remote binder gives null, where an AIDL-generated Stub returns a Proxy; no onTransact
         * serves remote calls.
         */
        public static IHiAIVisionEngine asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IHiAIVisionEngine ? (IHiAIVisionEngine) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
