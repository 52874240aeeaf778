/*
 * Labels objects in an image through the vision service and reports a status code, either filling
 * the caller's Label or calling a VisionCallback. detect(VisionImage) validates the image and
 * calls prepare. It then takes one of two routes, chosen by sPluginServiceFlag. With the flag off,
 * detectOld runs the image through the deprecated Frame-based detect, which calls the service
 * directly with a Feature and scales the returned rectangles. With the flag on, detectEngineStart
 * sends a Bundle to getResult together with a callback that writes into a shared Label and a
 * one-element code array. The deprecated Frame method with the flag on routes back into the image
 * path through detectNew, so both entry points end up on whichever route the flag selects.
 */
package com.huawei.hiai.vision.image.detector;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.huawei.hiai.pdk.pluginservice.PluginRequest;
import com.huawei.hiai.pdk.utils.HiAILog;
import com.huawei.hiai.vision.common.IHiAIVisionCallback;
import com.huawei.hiai.vision.common.VisionBase;
import com.huawei.hiai.vision.common.VisionCallback;
import com.huawei.hiai.vision.common.VisionImage;
import com.huawei.hiai.vision.visionkit.IVisionCallback;
import com.huawei.hiai.vision.visionkit.common.Frame;
import com.huawei.hiai.vision.visionkit.common.MathUtils;
import com.huawei.hiai.vision.visionkit.common.VisionConfiguration;
import com.huawei.hiai.vision.visionkit.common.VisionParam;
import com.huawei.hiai.vision.visionkit.image.detector.Label;
import com.huawei.hiai.vision.visionkit.image.detector.LabelConfiguration;
import com.huawei.hiai.vision.visionkit.image.detector.VisionLabelConfiguration;
import com.huawei.hiai.vision.visionkit.internal.AnnotateResult;
import com.huawei.hiai.vision.visionkit.internal.Feature;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class LabelDetector extends VisionBase {

    private static final String TAG = "LabelDetector";

    /**
     * Source of the Bundle sent on the plugin route, of the process mode, and of the detect type
     * that getAPIID checks. setVisionConfiguration can replace it.
     */
    private VisionLabelConfiguration mVisionConfiguration;

    /**
     * Created only when sPluginServiceFlag is false at construction. While it is null,
     * getEngineType returns 200 and getAPIID takes its first branch.
     */
    private LabelConfiguration mLabelConfiguration;

    private String mPath = null;

    public LabelDetector(Context context) {
        super(context);
        this.mVisionConfiguration = new VisionLabelConfiguration.Builder().build();
        if (!sPluginServiceFlag) {
            this.mLabelConfiguration = new LabelConfiguration();
        }
    }

    /**
     * Returns 200 when there is no legacy configuration and 131073 when that configuration lists
     * no detect types. Otherwise it returns the first listed type; for example, types [327692]
     * give 327692, which getAPIID maps to 656417.
     */
    @Override
    public int getEngineType() {
        if (mLabelConfiguration == null) {
            return 200;
        }
        List<Integer> detectTypeList = this.mLabelConfiguration.getDetectTypes();
        if (detectTypeList == null || detectTypeList.size() <= 0) {
            return 131073;
        }
        return ((Integer) this.mLabelConfiguration.getDetectTypes().get(0)).intValue();
    }

    /**
     * Checks run in a fixed order: a null image, then checkVisionImage (which must return 210),
     * then the minimum size in checkImage, and finally the need for at least one of labelResult or
     * the callback. Each failure is passed to onError when a callback exists and is also returned.
     */
    public int detect(VisionImage image, Label labelResult, VisionCallback<Label> visionLabelCallback) {
        HiAILog.i(TAG, "label unsing plugin interface");
        if (image == null) {
            HiAILog.e(TAG, "image is null");
            if (visionLabelCallback != null) {
                visionLabelCallback.onError(200);
            }
            return 200;
        }
        // The second argument is true only when getAPIID returns 656425.
        int labelImageCheckCode = checkVisionImage(image, (getAPIID() == 656425));
        HiAILog.i(TAG, "checkVisionImage retCode = " + labelImageCheckCode);
        if (labelImageCheckCode != 210) {
            if (visionLabelCallback != null) {
                visionLabelCallback.onError(labelImageCheckCode);
            }
            return labelImageCheckCode;
        } else if (!checkImage(image)) {
            HiAILog.e(TAG, "checkImage fail");
            if (visionLabelCallback != null) {
                visionLabelCallback.onError(200);
            }
            return 200;
        } else if (labelResult != null || visionLabelCallback != null) {
            int prepareResCode = prepare();
            HiAILog.i(TAG, "prepare result = " + prepareResCode);
            if (prepareResCode != 0) {
                if (visionLabelCallback != null) {
                    visionLabelCallback.onError(prepareResCode);
                }
                return prepareResCode;
            } else if (!sPluginServiceFlag) {
                return detectOld(image, labelResult, visionLabelCallback);
            } else {
                return detectEngineStart(image, labelResult, visionLabelCallback);
            }
        } else {
            return 200;
        }
    }

    /**
     * Runs the plugin route. The engine's answer is collected in labelEngineResult and, on
     * success, copied into labelResult, which must then be non-null.
     */
    public int detectEngineStart(VisionImage image, Label labelResult, VisionCallback<Label> visionLabelCallback) {
        Bundle bundle = this.mVisionConfiguration.getParam();
        HiAILog.d(TAG, "label out mode detect");
        Bitmap bitmap = getTargetBitmap(image);
        HiAILog.d(TAG, "label target bitmap is " + bitmap.getWidth() + " * " + bitmap.getHeight());
        // The input is converted to ARGB_8888 before it goes into the Bundle.
        bundle.putParcelable("bitmap_input", bitmapConversion(bitmap));
        HiAILog.d(TAG, "label originX " + image.getBitmap().getWidth() + " originY " + image.getBitmap().getHeight());
        // originX and originY carry the size of the image's own bitmap, next to the target bitmap
        // sent as bitmap_input.
        bundle.putInt("originX", image.getBitmap().getWidth());
        bundle.putInt("originY", image.getBitmap().getHeight());
        // A supplied callback makes the request asynchronous. Without one, the lock and condition
        // let getResult wait for the service callback.
        boolean isAsync = visionLabelCallback != null;
        Lock lock = new ReentrantLock();
        Condition condition = lock.newCondition();
        Label labelEngineResult = new Label();
        // Starts at 101, so a finished call still counts as failed unless onResult or onError
        // overwrites it. It is a one-element array so that the anonymous callback can write to it.
        int[] tempResultCode = {101};
        int resultCode = getWaitResultCodeLabel(isAsync, lock, condition,
            createVisionCallback(lock, condition, labelEngineResult, visionLabelCallback, tempResultCode), bundle);
        // Both the call status and the callback's code must be 0 before results are copied. A zero
        // status with a callback error returns the callback's code instead.
        if (resultCode == 0) {
            if (tempResultCode[0] != 0) {
                return tempResultCode[0];
            }
            detectEngineStartResult(labelResult, labelEngineResult);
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
     * Copies six fields one by one from the engine result into the caller's own Label, so the
     * caller keeps the object it passed in.
     */
    private void detectEngineStartResult(Label labelResult, Label labelDetectResult) {
        labelResult.setCategory(labelDetectResult.getCategory());
        labelResult.setCategoryProbability(labelDetectResult.getCategoryProbability());
        labelResult.setObjectRects(labelDetectResult.getObjectRects());
        labelResult.setLabelContent(labelDetectResult.getLabelContent());
        labelResult.setResultFloats(labelDetectResult.getResultFloats());
        labelResult.setLabelFilterContent(labelDetectResult.getLabelFilterContent());
    }

    /**
     * Returns the same bitmap when it is already ARGB_8888; otherwise returns a mutable ARGB_8888
     * copy.
     */
    private Bitmap bitmapConversion(Bitmap bitmap) {
        if (!Bitmap.Config.ARGB_8888.equals(bitmap.getConfig())) {
            return bitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        return bitmap;
    }

    /**
     * Returns either the service's JSON result or a JSON object built by assemblerResultCode from
     * an error code. A checkFrame code of 211 selects the frame's target bitmap and 210 its plain
     * bitmap; any other code is returned as an error.
     */
    @Deprecated
    public JSONObject detect(Frame frame, IVisionCallback iVisionCallback) {
        HiAILog.d(TAG, "label detect");
        int frameCheck = checkFrame(frame);
        Bitmap inputBitmap = null;
        if (frameCheck == 211) {
            inputBitmap = frame.getTargetBitmap();
        } else if (frameCheck == 210) {
            inputBitmap = frame.getBitmap();
        } else {
            return assemblerResultCode(frameCheck);
        }
        Bitmap bmForService = bitmapConversion(inputBitmap);
        int prepareResCode = prepare();
        if (prepareResCode != 0) {
            HiAILog.e(TAG, "label can't start engine, try restart app, status " + prepareResCode);
            recyclerBitmap(frame, bmForService);
            return assemblerResultCode(prepareResCode);
        } else if (sPluginServiceFlag) {
            return detectNew(frame);
        } else {
            try {
                Feature feature = new Feature();
                // The Feature carries the engine type and the legacy configuration serialized by
                // Gson.
                feature.addDetectType(getEngineType());
                feature.setParameters(getGson().toJson(this.mLabelConfiguration));
                AnnotateResult serviceResult = this.service.visionDetectImage(bmForService, feature, iVisionCallback);
                // The converted bitmap goes to recyclerBitmap as soon as the service call returns,
                // before the result is checked.
                recyclerBitmap(frame, bmForService);
                if (serviceResult == null || serviceResult.getResult() == null) {
                    HiAILog.e(TAG, "label get null result from service");
                    return assemblerResultCode(101);
                }
                float scale = frame.getScale();
                // A scale that MathUtils.abs judges equal to 1, or a non-positive scale, returns
                // the service JSON unchanged. Otherwise the rectangles are multiplied by 1/scale;
                // for example, scale 0.5 doubles every coordinate.
                if (MathUtils.abs(scale, 1.0f) || scale <= 0.0f) {
                    return new JSONObject(serviceResult.getResult());
                }
                return scaleResult(new JSONObject(serviceResult.getResult()), 1.0f / scale);
            } catch (RemoteException e) {
                HiAILog.e(TAG, "label detect error: " + e.getMessage());
            } catch (JSONException | JsonSyntaxException e2) {
                HiAILog.e(TAG, "label convert json error: " + e2.getMessage());
            }
            // Reached after either caught exception, and then returns 101.
            recyclerBitmap(frame, bmForService);
            return assemblerResultCode(101);
        }
    }

    /**
     * Builds the service callback shared by the synchronous and asynchronous cases.
     * resultCodeArr[0] is written before signal, so the waiting thread reads the outcome and not
     * the initial 101.
     */
    private IHiAIVisionCallback createVisionCallback(Lock callbackLock, Condition condition,
        Label asyncLabelResult, VisionCallback<Label> visionLabelCallback, int[] resultCodeArr) {
        IHiAIVisionCallback callback = new IHiAIVisionCallback.Stub() {
            @Override
            public void onResult(Bundle bundle) throws RemoteException {
                HiAILog.d(LabelDetector.TAG, "label onResult");
                // The label arrives as a JSON string under the key label and is parsed with Gson
                // before its fields are copied into asyncLabelResult.
                Label callBackLabel = (Label) LabelDetector.this.getGson().fromJson(bundle.getString("label"), Label.class);
                LabelDetector.this.detectEngineStartResult(asyncLabelResult, callBackLabel);
                resultCodeArr[0] = 0;
                // When a user callback exists, it receives the result and no waiter is signalled;
                // otherwise the blocked synchronous call is woken.
                if (visionLabelCallback != null) {
                    visionLabelCallback.onResult(asyncLabelResult);
                } else {
                    LabelDetector.this.signal(callbackLock, condition);
                }
            }

            @Override
            public void onError(int errorCode) throws RemoteException {
                HiAILog.d(LabelDetector.TAG, "label onError");
                // The error code replaces the initial 101, so the synchronous caller returns
                // exactly this code.
                resultCodeArr[0] = errorCode;
                if (visionLabelCallback != null) {
                    visionLabelCallback.onError(errorCode);
                } else {
                    LabelDetector.this.signal(callbackLock, condition);
                }
            }

            // Progress information is only logged; it neither changes the result nor wakes the
            // waiter.
            @Override
            public void onInfo(Bundle bundle) throws RemoteException {
                HiAILog.d(LabelDetector.TAG, "label onInfo");
            }
        };
        HiAILog.d(TAG, "LabelDetector callback" + callback);
        return callback;
    }

    public void setVisionConfiguration(VisionLabelConfiguration visionLabelEngineConfiguration) {
        this.mVisionConfiguration = visionLabelEngineConfiguration;
    }

    /**
     * Asks for one plugin, keyed by the current getAPIID, so the request follows whichever detect
     * type is configured at the time.
     */
    @Override
    public List<PluginRequest> getPluginRequest() {
        PluginRequest request = new PluginRequest(getAPIID());
        List<PluginRequest> list = new ArrayList<>(1);
        list.add(request);
        return list;
    }

    /**
     * When the plugin flag is off or no legacy configuration exists, detect type 2 in the vision
     * configuration selects 656417. Otherwise engine type 327692 selects 656417. Every other value
     * gives 656415.
     */
    @Override
    protected int getAPIID() {
        if (!sPluginServiceFlag || this.mLabelConfiguration == null) {
            HiAILog.d(TAG, "label plugin with new interface is detected !");
            if (this.mVisionConfiguration.getDetectType() != 2) {
                return 656415;
            }
            return 656417;
        } else {
            HiAILog.d(TAG, "label plugin with old interface is detected !");
            if (getEngineType() != 327692) {
                return 656415;
            }
            return 656417;
        }
    }

    @Override
    protected VisionConfiguration getConfiguration() {
        HiAILog.d(TAG, "label getConfiguration");
        return this.mVisionConfiguration;
    }

    /**
     * Rejects a null or recycled bitmap and any image under 12 pixels on either side; for example,
     * 12 x 400 passes and 11 x 400 fails.
     */
    private boolean checkImage(VisionImage visionImage) {
        boolean z = false;
        if (visionImage == null || visionImage.getBitmap() == null || visionImage.getBitmap().isRecycled()) {
            return false;
        }
        int imageHeight = visionImage.getBitmap().getHeight();
        int imageWidth = visionImage.getBitmap().getWidth();
        if (imageHeight >= 12 && imageWidth >= 12) {
            z = true;
        }
        return z;
    }

    /**
     * Returns null for null input, for a missing or empty label entry, and for JSON that cannot be
     * parsed. Otherwise it parses the label string with Gson.
     */
    public Label convertResult(JSONObject jsonObjectFromEngine) {
        if (jsonObjectFromEngine == null) {
            HiAILog.e(TAG, "label JSONObject is null" + null);
            return null;
        } else if (!jsonObjectFromEngine.has("label")) {
            HiAILog.e(TAG, "convertResult no label result ");
            return null;
        } else {
            try {
                String resultString = jsonObjectFromEngine.getString("label");
                if (TextUtils.isEmpty(resultString)) {
                    HiAILog.d(TAG, "There is no label in the object(result)");
                    return null;
                }
                return (Label) getGson().fromJson(resultString, Label.class);
            } catch (JSONException | JsonSyntaxException e) {
                HiAILog.e(TAG, "label get json string error: " + e.getMessage());
                return null;
            }
        }
    }

    /**
     * Rectangles are scaled in place on the parsed Label and truncated to int; for example, left
     * 101 with ratio 0.5 gives 50. The original JSON comes back when parsing fails, when
     * resultCode is nonzero, or on a JSON error. On success a new object holds only resultCode 0
     * and the label serialized again.
     */
    private JSONObject scaleResult(JSONObject jsonObjectFromEngine, float scaleRatio) {
        Label labelResult = convertResult(jsonObjectFromEngine);
        if (labelResult == null) {
            HiAILog.e(TAG, "label is null, return original result");
            return jsonObjectFromEngine;
        }
        for (Rect objectRect : labelResult.getObjectRects()) {
            objectRect.top = (int) (((float) objectRect.top) * scaleRatio);
            objectRect.left = (int) (((float) objectRect.left) * scaleRatio);
            objectRect.right = (int) (((float) objectRect.right) * scaleRatio);
            objectRect.bottom = (int) (((float) objectRect.bottom) * scaleRatio);
        }
        try {
            if (jsonObjectFromEngine.getInt("resultCode") != 0) {
                return jsonObjectFromEngine;
            }
            HiAILog.d(TAG, "label scale result: " + scaleRatio);
            JSONObject jo = new JSONObject();
            try {
                jo.put("resultCode", 0);
                jo.put("label", getGson().toJson(labelResult));
                return jo;
            } catch (JSONException | JsonSyntaxException e) {
                HiAILog.e(TAG, "resizeResult label result error: " + e.getMessage());
                return jsonObjectFromEngine;
            }
        } catch (JSONException | JsonSyntaxException e2) {
            HiAILog.e(TAG, "resizeResult label result error: " + e2.getMessage());
            return jsonObjectFromEngine;
        }
    }

    /**
     * Turns the Frame route's JSON into a status code. labelResult is non-null when no callback is
     * given, because detect continues only when one of the two is present.
     */
    private int detectOld(VisionImage visionImage, Label labelResult, VisionCallback<Label> visionLabelCallback) {
        Frame frame = new Frame();
        frame.setBitmap(visionImage.getBitmap());
        JSONObject detectResultOld = detect(frame, null);
        int resultCode = getResultCode(detectResultOld);
        Label labelDetectResult = new Label();
        if (resultCode != 0) {
            HiAILog.e(TAG, "label detect from non-plugin interface failed. result: " + resultCode);
            if (visionLabelCallback != null) {
                visionLabelCallback.onError(resultCode);
            }
            return resultCode;
        }
        HiAILog.i(TAG, "label detect from non-plugin interface successfully");
        if (visionLabelCallback == null) {
            Label tempLabel = convertResult(detectResultOld);
            if (tempLabel != null) {
                // The label content is copied only when present, while rectangles, probability and
                // category are copied in every case.
                if (tempLabel.getLabelContent() != null) {
                    labelResult.setLabelContent(tempLabel.getLabelContent());
                }
                labelResult.setObjectRects(tempLabel.getObjectRects());
                labelResult.setCategoryProbability(tempLabel.getCategoryProbability());
                labelResult.setCategory(tempLabel.getCategory());
            }
        } else {
            // With a callback, the callback receives a Label parsed by Gson from the full result
            // JSON text, and 0 is returned.
            visionLabelCallback.onResult((Label) getGson().fromJson(detectResultOld.toString(), Label.class));
            return 0;
        }
        return resultCode;
    }

    /**
     * Calls detect(VisionImage) synchronously with a new Label. The result is wrapped as
     * resultCode plus a Gson label string, the same shape that convertResult reads.
     */
    private JSONObject detectNew(Frame frame) {
        Label labelDetectResult = new Label();
        int resultCode = detect(VisionImage.fromBitmap(frame.getBitmap()), labelDetectResult, (VisionCallback<Label>) null);
        if (resultCode != 0) {
            return assemblerResultCode(resultCode);
        }
        JSONObject jo = new JSONObject();
        try {
            Gson gson = getGson();
            jo.put("resultCode", resultCode);
            jo.put("label", gson.toJson(labelDetectResult).toString());
            return jo;
        } catch (JSONException | JsonSyntaxException e) {
            HiAILog.e(TAG, "label convert json error");
            return assemblerResultCode(101);
        }
    }
}
