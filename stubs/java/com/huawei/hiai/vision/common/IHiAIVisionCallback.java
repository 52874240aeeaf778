/*
 * Stand-in for the vision engine's result callback binder interface (in-process only).
 */
package com.huawei.hiai.vision.common;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IHiAIVisionCallback extends IInterface {
    void onResult(Bundle bundle) throws RemoteException;

    void onError(int errorCode) throws RemoteException;

    void onInfo(Bundle bundle) throws RemoteException;

    /**
     * Attaches no descriptor and lacks onTransact, unlike an AIDL-generated Stub.
     */
    abstract class Stub extends Binder implements IHiAIVisionCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
