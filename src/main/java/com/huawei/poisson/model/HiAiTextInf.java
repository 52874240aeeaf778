package com.huawei.poisson.model;

import android.util.Log;

import com.huawei.hiai.vision.image.detector.LabelTextDetector;
import com.huawei.hiai.vision.visionkit.image.detector.Label;
import com.huawei.poisson.entity.HiAiTextReturn;

/**
 * Stateless helper that wraps one HiAi text detection call.
 */
public class HiAiTextInf {
    /**
     * textInf(): Run HiAi text detection on the query and wrap the result
     *
     * @param detector HiAi label text detector
     * @param searchQuery the query of search field
     * @return textReturn the HiAi text detection result
     */
    public static HiAiTextReturn textInf(LabelTextDetector detector, String searchQuery) {
        HiAiTextReturn textReturn = new HiAiTextReturn();
        Label textLabel = new Label();
        try {
            // The third detect argument is passed as null.
            int textRet = detector.detect(searchQuery, textLabel, null);
            // A non-zero code is only logged. The embedding, threshold and version are still read
            // from the label, and the code is stored for the caller to check.
            if(textRet != 0){
                Log.e("HwSearchService_PossionEngineLite-HiAiTextModel","DO HiAi pure text detect failed.");
            }
            textReturn.setHiaiVersion(Integer.toString(detector.getVersion()));
            textReturn.setTextEmb(textLabel.getResultFloats());
            textReturn.setTextThreshold(textLabel.getThresResult());
            textReturn.setTextRet(textRet);
        } catch (UnsupportedOperationException e) {
            Log.e("HwSearchService_PossionEngineLite-HiAiTextModel", "text Inf failed.");
            textReturn.setTextRet(1);
        }
        return textReturn;
    }
}
