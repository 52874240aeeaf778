/*
 * Connects to an on-device vision service and exposes its label detectors for image
 * classification. The singleton's constructor starts the connection. onServiceConnect creates and
 * configures both detectors, and it sets the static initialized flag only when the text detector
 * reports itself available. getLabelTextDetector hands out a detector only while initialized
 * holds. release tears everything down and clears the singleton so the next getInstance
 * reconnects. detectPic decodes a file and returns the label detector's float results, or null on
 * any failure.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;

import com.huawei.hiai.vision.common.ConnectionCallback;
import com.huawei.hiai.vision.common.VisionBase;
import com.huawei.hiai.vision.common.VisionImage;
import com.huawei.hiai.vision.image.detector.LabelDetector;
import com.huawei.hiai.vision.image.detector.LabelTextDetector;
import com.huawei.hiai.vision.visionkit.image.detector.Label;
import com.huawei.hiai.vision.visionkit.image.detector.VisionLabelConfiguration;
import com.huawei.nb.searchmanager.utils.DeviceNameUtils;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

/**
 * classification service for pictures
 */
public class TextDetectorService {

    /**
     * Static and volatile because the connection callbacks set it on another thread and callers
     * read it.
     */
    private static volatile boolean initialized;

    private static volatile TextDetectorService instance;

    private Context context;
    private LabelTextDetector labelTextDetector;
    private LabelDetector labelDetector;

    private TextDetectorService(Context context) {
        if (!initialized) {
            // The logged value is the immediate result of starting the connection; the detectors
            // exist only after onServiceConnect runs later.
            DSLog.it("TextDetectorService",
                    "hiai init finished,res:" + VisionBase.init(context,
                            new ConnectionCallback() {

                                @Override
                                public void onServiceConnect() {
                                    long startTime = System.currentTimeMillis();
                                    TextDetectorService.this.context = context;
                                    labelDetector = new LabelDetector(TextDetectorService.this.context);
                                    labelTextDetector = new LabelTextDetector(TextDetectorService.this.context);
                                    // The same configuration, with process mode 1, is applied to
                                    // both detectors.
                                    VisionLabelConfiguration.Builder cfgBuilder = new VisionLabelConfiguration.Builder()
                                            .setProcessMode(1);
                                    labelTextDetector.setVisionConfiguration(cfgBuilder.build());
                                    labelDetector.setVisionConfiguration(cfgBuilder.build());
                                    // Only the text detector's availability decides initialized. A
                                    // nonzero code leaves both detectors built but marked
                                    // unusable.
                                    int result = labelTextDetector.getAvailability();
                                    if (result != 0) {
                                        initialized = false;
                                        DSLog.et("TextDetectorService",
                                                " mLabelTextDetector.getAvailability: " + result);
                                    } else {
                                        initialized = true;
                                        DSLog.it("TextDetectorService",
                                                "onServiceConnect cost: " + (System.currentTimeMillis() - startTime));
                                        // prepare runs only on the available path.
                                        labelTextDetector.prepare();
                                        DSLog.it("TextDetectorService",
                                                "mLabelTextDetector prepare cost: " + (System.currentTimeMillis() - startTime));
                                    }
                                }

                                @Override
                                public void onServiceDisconnect() {
                                    // A disconnect only clears the flag. The detectors and the
                                    // singleton are kept, so getLabelTextDetector returns null
                                    // until the service connects again.
                                    initialized = false;
                                    DSLog.it("TextDetectorService", "onServiceDisconnect");
                                }
                            }));
        }
    }

    /**
     * get the singleton instance
     *
     * @param context context
     * @return classification service object
     */
    public static TextDetectorService getInstance(Context context) {
        // Only the context from the first call is used; later contexts are ignored while the
        // instance exists.
        if (instance == null) {
            // Lock the object should be synchronized
            synchronized (TextDetectorService.class) {
                if (instance == null) {
                    instance = new TextDetectorService(context);
                }
            }
        }
        return instance;
    }

    /**
     * get labelTextDetector instance
     *
     * @return labelTextDetector, or null if initialization has not finished successfully
     */
    public LabelTextDetector getLabelTextDetector() {
        if (initialized) {
            return labelTextDetector;
        }

        DSLog.et("TextDetectorService",
                "getLabelTextDetector failed, init finish error");
        return null;
    }

    public void release() {
        // Does nothing unless initialized, so after a disconnect the singleton and its detectors
        // stay in place.
        if (initialized) {
            labelTextDetector.release();
            labelDetector.release();
            VisionBase.destroy();
            DSLog.it("TextDetectorService", "VisionBase destroy");
            initialized = false;
            // Clearing instance makes the next getInstance build a new object and start the
            // connection again.
            instance = null;
        }
    }

    /**
     * Checks labelDetector rather than initialized, so it works once onServiceConnect has created
     * the detector, even if the text detector was unavailable.
     */
    public float[] detectPic(String fileName) {
        float[] res = null;
        try {
            Bitmap bitmap = BitmapLoader.loadBitmap(fileName);
            VisionImage mImage = null;
            if (bitmap != null) {
                mImage = VisionImage.fromBitmap(bitmap);
            }
            if (mImage != null) {
                if (this.labelDetector == null)  {
                    DSLog.it("TextDetectorService", "detectPic: %s  mLabelDetector is null", DeviceNameUtils.maskPath(fileName));
                    return  null;
                }
                Label label = new Label();
                // resultCode is only logged; the floats are read from label whatever the code is.
                int resultCode = labelDetector.detect(mImage, label, null);
                DSLog.it("TextDetectorService", "detectPic: %s, resultCode:%s ", DeviceNameUtils.maskPath(fileName), resultCode);
                res = label.getResultFloats();
                // The bitmap is recycled only on this success path.
                bitmap.recycle();
                return res;
            } else {
                DSLog.it("TextDetectorService", "detectPic: %s  bitmap is null", DeviceNameUtils.maskPath(fileName));
            }
        } catch (Exception | Error e) {
            DSLog.it("TextDetectorService", "detectPic: path:%s,error:%s",
                    DeviceNameUtils.maskPath(fileName), e.getMessage());
        }
        return null;
    }
}
