/*
 * Stand-in for the NLU service's binder interface (in-process only).
 */
package com.huawei.hiai.nlu.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface INLPService extends IInterface {
    String analyzeGalleryIntention(String request) throws RemoteException;

    abstract class Stub extends Binder implements INLPService {
        private static final String DESCRIPTOR = "com.huawei.hiai.nlu.service.INLPService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A remote binder gives null here, where an AIDL-generated Stub wraps it in a Proxy.
         */
        public static INLPService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof INLPService ? (INLPService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
