/*
 * Sends a text string to the vision service for labelling and reports a status code. It either
 * fills the result floats and threshold result of the caller's Label or hands them to a
 * VisionCallback. detect validates the text, calls prepare, and puts the text into the
 * configuration Bundle under text_input. It then calls getResult with a callback, a lock and a
 * condition, using a limit of 5000 ms. The callback writes into a shared Label and a one-element
 * code array, and detect reads both once getResult returns 0. The API id is fixed at 662541 and
 * the engine type at -2.
 */
package com.huawei.hiai.vision.image.detector;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.huawei.hiai.pdk.pluginservice.PluginRequest;
import com.huawei.hiai.pdk.utils.HiAILog;
import com.huawei.hiai.vision.common.IHiAIVisionCallback;
import com.huawei.hiai.vision.common.VisionBase;
import com.huawei.hiai.vision.common.VisionCallback;
import com.huawei.hiai.vision.visionkit.common.EngineInfo;
import com.huawei.hiai.vision.visionkit.common.VisionConfiguration;
import com.huawei.hiai.vision.visionkit.common.VisionParam;
import com.huawei.hiai.vision.visionkit.image.detector.Label;
import com.huawei.hiai.vision.visionkit.image.detector.VisionLabelConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class LabelTextDetector extends VisionBase {

    private static final String TAG = "LabelTextDetector";

    private VisionLabelConfiguration mVisionConfiguration;

    public LabelTextDetector(Context context) {
        super(context);
        this.mVisionConfiguration = new VisionLabelConfiguration.Builder().build();
    }

    /**
     * Empty or null text returns 200, calling onError(200) first when a callback is given; a
     * prepare failure is reported the same way. On the synchronous path labelResult must be
     * non-null for the copy at the end.
     */
    public int detect(String text, Label labelResult, VisionCallback<Label> visionLabelCallback) {
        HiAILog.i(TAG, "detectText detect");
        if (TextUtils.isEmpty(text)) {
            HiAILog.e(TAG, "text is null");
            if (visionLabelCallback != null) {
                visionLabelCallback.onError(200);
            }
            return 200;
        }
        int prepareResCode = prepare();
        HiAILog.i(TAG, "LabelTextDetector prepare result = " + prepareResCode);
        if (prepareResCode != 0) {
            if (visionLabelCallback != null) {
                visionLabelCallback.onError(prepareResCode);
            }
            return prepareResCode;
        }
        Bundle bundle = this.mVisionConfiguration.getParam();
        bundle.putString("text_input", text);
        boolean isAsync = visionLabelCallback != null;
        Lock lock = new ReentrantLock();
        Condition condition = lock.newCondition();
        Label labelEngineResult = new Label();
        // Starts at 101, so the outcome counts as failed unless a callback method overwrites it.
        // It is a one-element array so that the anonymous callback can write to it.
        int[] tempResultCode = {101};
        int resultCode = getWaitResultCodeLabel(isAsync, lock, condition, createVisionCallback(lock, condition,
            labelEngineResult, visionLabelCallback, tempResultCode), bundle);
        // The two fields are copied only when both getResult and the callback report 0. A callback
        // error overrides a zero status.
        if (resultCode == 0) {
            if (tempResultCode[0] != 0) {
                return tempResultCode[0];
            }
            labelResult.setResultFloats(labelEngineResult.getResultFloats());
            labelResult.setThresResult(labelEngineResult.getThresResult());
        }
        return resultCode;
    }

    private int getWaitResultCodeLabel(boolean isAsync, Lock lock, Condition condition,
        IHiAIVisionCallback iHiAIVisionCallback, Bundle bundle) {
        // Gives getResult the shared lock and condition with a limit of 5000 ms.
        VisionParam visionParam = new VisionParam(lock, condition, 5000, TimeUnit.MILLISECONDS);
        return getResult(isAsync, bundle, this.mVisionConfiguration.getProcessMode(), iHiAIVisionCallback, visionParam);
    }

    /**
     * Builds the service callback. A label that parses to null leaves asyncLabelResult unchanged,
     * yet the outcome is still recorded as 0.
     */
    private IHiAIVisionCallback createVisionCallback(Lock callbackLock, Condition condition,
        Label asyncLabelResult, VisionCallback<Label> visionCallback, int[] resultCodeArr) {
        IHiAIVisionCallback callback = new IHiAIVisionCallback.Stub() {
            @Override
            public void onResult(Bundle bundle) throws RemoteException {
                HiAILog.d(LabelTextDetector.TAG, "LabelTextDetector onResult");
                Label callBackLabel = (Label) LabelTextDetector.this.getGson().fromJson(bundle.getString("label"), Label.class);
                if (callBackLabel != null) {
                    asyncLabelResult.setResultFloats(callBackLabel.getResultFloats());
                    asyncLabelResult.setThresResult(callBackLabel.getThresResult());
                }
                // Written before signal, so the woken synchronous caller sees 0 rather than the
                // initial 101.
                resultCodeArr[0] = 0;
                if (visionCallback != null) {
                    visionCallback.onResult(asyncLabelResult);
                } else {
                    LabelTextDetector.this.signal(callbackLock, condition);
                }
            }

            @Override
            public void onError(int errorCode) throws RemoteException {
                HiAILog.d(LabelTextDetector.TAG, "LabelTextDetector onError");
                // The error code replaces the initial 101, so the synchronous caller returns
                // exactly this code.
                resultCodeArr[0] = errorCode;
                if (visionCallback != null) {
                    visionCallback.onError(errorCode);
                } else {
                    LabelTextDetector.this.signal(callbackLock, condition);
                }
            }

            @Override
            public void onInfo(Bundle bundle) throws RemoteException {
                HiAILog.d(LabelTextDetector.TAG, "LabelTextDetector onInfo");
            }
        };
        HiAILog.d(TAG, "LabelTextDetector callback" + callback);
        return callback;
    }

    public void setVisionConfiguration(VisionLabelConfiguration visionLabelEngineConfiguration) {
        this.mVisionConfiguration = visionLabelEngineConfiguration;
    }

    /**
     * Asks for one plugin, keyed by the fixed API id 662541.
     */
    @Override
    public List<PluginRequest> getPluginRequest() {
        PluginRequest request = new PluginRequest(getAPIID());
        List<PluginRequest> list = new ArrayList<>(1);
        list.add(request);
        return list;
    }

    /**
     * Returns the version from getEngineInfoNew, or 101 when no engine info is returned.
     */
    public int getVersion() {
        EngineInfo engineInfo = getEngineInfoNew();
        if (engineInfo != null) {
            HiAILog.d(TAG, "LabelTextDetector getversion");
            return engineInfo.getVersion();
        }
        return 101;
    }

    @Override
    protected VisionConfiguration getConfiguration() {
        HiAILog.d(TAG, "LabelTextDetector getConfiguration");
        return this.mVisionConfiguration;
    }

    @Override
    protected int getAPIID() {
        return 662541;
    }

    @Override
    protected int getEngineType() {
        return -2;
    }
}
