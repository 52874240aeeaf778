/*
 * Stand-in for the legacy vision service interface; the legacy manager never hands one out.
 */
package com.huawei.hiai.vision.visionkit;

import android.graphics.Bitmap;
import android.os.RemoteException;

import com.huawei.hiai.vision.visionkit.common.EngineInfo;
import com.huawei.hiai.vision.visionkit.internal.AnnotateResult;
import com.huawei.hiai.vision.visionkit.internal.Feature;

public interface IHwVisionService {
    int loadEngine(int engineType) throws RemoteException;

    boolean startEngine(int engineType) throws RemoteException;

    boolean stopEngine(int engineType) throws RemoteException;

    EngineInfo getEngineInfo(int engineType) throws RemoteException;

    AnnotateResult visionDetectImage(Bitmap bitmap, Feature feature, IVisionCallback callback) throws RemoteException;
}
