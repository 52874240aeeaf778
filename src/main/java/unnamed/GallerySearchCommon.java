/*
 * Decides whether gallery searches may use the Poisson engine. It combines index or package names,
 * a device id, an int engine code and switches read from ConfigCenter and ConfigManager. Engine
 * codes are the ordinals of SearchEngineType. It also parses the engine settings string and trims
 * "---" segments.
 */
package unnamed;

import com.huawei.nb.searchmanager.service.IndexInfo;
import com.huawei.nb.searchmanager.utils.DeviceNameUtils;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.util.HashMap;

public class GallerySearchCommon {
    /**
     * Int engine codes are these ordinals: LUCENE 0, POISSON 1, LUCENE_AND_POISSON 2, NONE 3.
     * Reordering the constants changes what existing codes mean.
     */
    public enum SearchEngineType {
        LUCENE, POISSON, LUCENE_AND_POISSON, NONE
    }

    public static boolean isGallerySearchEnabled() {
        int allSwitch =
            ConfigCenter.loadConfigs()
                .getInt("galleryPoissonSearchMainSwitchremote", 1);
        int galleryAllSwitch =
            ConfigManager.loadConfigs()
                .getInt("galleryPoissonSearchMainSwitchlocal", 1);
        // True only when the bitwise AND equals exactly 1. Both defaults of 1 give true, 1 and 0
        // give false, and 3 and 3 give 3, which is false.
        return ((allSwitch & galleryAllSwitch) == 1);
    }

    public static boolean isPoissonIdleTaskEnabled() {
        int remoteConf =
            ConfigCenter.loadConfigs()
                .getInt("poissonIdleTaskOpenremote", 0);
        int localConf =
            ConfigManager.loadConfigs()
                .getInt("poissonIdleTaskOpenlocal", 0);
        // Both keys default to 0, so the task stays off unless both configs set it.
        return ((remoteConf & localConf) == 1);
    }

    public static HashMap<String, String> getPoissonEngineSettings() {
        HashMap<String, String> settings = new HashMap<>();
        String setting = ConfigCenter.loadConfigs()
            .getString("poissonEngineSettings", "");
        // Expects "key:value" pairs separated by commas. Pairs without exactly one colon are
        // skipped, and a later key overwrites an earlier one, so "a:1,b,c:2:3" gives {a=1}. The
        // empty default gives an empty map.
        String[] settingList = setting.split(",");
        for (String s : settingList) {
            String[] temp = s.split(":");
            if (temp.length == 2) {
                settings.put(temp[0], temp[1]);
            }
        }
        DSLog.it("GallerySearchCommon", "poisson engine init settings:" + settings);
        return settings;
    }

    public static boolean isNoneEngine(int searchEngine) {
        return searchEngine == GallerySearchCommon.SearchEngineType.NONE.ordinal();
    }

    /**
     * LUCENE_AND_POISSON counts as Lucene here and as Poisson in canUsePoissonSearch.
     */
    public static boolean isLuceneEngine(int searchEngine) {
        return searchEngine == GallerySearchCommon.SearchEngineType.LUCENE.ordinal()
            || searchEngine == GallerySearchCommon.SearchEngineType.LUCENE_AND_POISSON.ordinal();
    }

    public static boolean canUsePoissonSearch(int searchEngine, String deviceId) {
        // Only the id "LOCALDEVICE" allows Poisson search. deviceId must not be null, because
        // isEmpty is called on it.
        if (deviceId.isEmpty() || !"LOCALDEVICE".equals(deviceId)) {
            DSLog.it(
                "GallerySearchCommon",
                "device is: %s, do not poisson search",
                new Object[]{DeviceNameUtils.anonymize(deviceId)});
            return false;
        }

        boolean canUsePoissonSearch =
            searchEngine == GallerySearchCommon.SearchEngineType.POISSON.ordinal()
                || searchEngine == GallerySearchCommon.SearchEngineType.LUCENE_AND_POISSON.ordinal();
        return canUsePoissonSearch;
    }

    /**
     * True only for the index named "gallery" with the main switch on. getIndexName must not
     * return null.
     */
    public static boolean checkGallerySearchCondition(IndexInfo indexInfo) {
        if (!indexInfo.getIndexName().equals("gallery")) {
            DSLog.it("GallerySearchCommon",
                "index bank name is not gallery, do not need poisson search");
            return false;
        }

        if (!isGallerySearchEnabled()) {
            DSLog.it(
                "GallerySearchCommon",
                "checkGallerySearchCondition gallerySearchMainSwitchIsOn is 0");
            return false;
        }
        return true;
    }

    public static boolean isGallerySearchSwitchOn() {
        if (!isGallerySearchEnabled()) {
            DSLog.it("GallerySearchCommon", "gallerySearchMainSwitchIsOn is 0");
            return false;
        }
        DSLog.it("GallerySearchCommon", "gallerySearchMainSwitchIsOn is 1");
        return true;
    }

    public static boolean checkGalleryBeginSearchCondition(String packageType) {
        // Checks run in order: the package must be one of the two gallery packages, then the main
        // switch must be on, then the Poisson model check must pass. The model is never checked
        // for other packages.
        if (!packageType.equals("com.android.gallery3d") && !packageType.equals("com.huawei.photos")) {
            return false;
        }

        if (!isGallerySearchSwitchOn()) {
            return false;
        }

        if (!PoissonIndexManagerService.checkPoissonModel()) {
            return false;
        }
        DSLog.it("GallerySearchCommon", "checkGalleryBeginSearchCondition is true");
        return true;
    }

    /**
     * checkPoissonCondition
     *
     * @param indexBankName indexBankName
     * @return boolean
     */
    public static boolean checkPoissonCondition(String indexBankName) {
        // For "gallery", the result is just the semantics switch, which defaults to true.
        if (!indexBankName.equals("gallery")) {
            DSLog.it("GallerySearchCommon", "checkPoissonCondition IndexBankName false:" + indexBankName);
            return false;
        }

        boolean gallerySemanticsSwitchOn =
            ConfigCenter.loadConfigs()
                .getBoolean("gallery.video.semantics.switch", true);
        return gallerySemanticsSwitchOn;
    }

    public static String stripSuffixSegments(String segments) {
        // Keeps the first two "---" segments when there are three or more, so "a---b---c" gives
        // "a---b". split drops trailing empty segments, so "a---b---" has only two segments and is
        // returned whole.
        String[] threeSegments = segments.split("---");
        return threeSegments.length < 3 ? segments : threeSegments[0] + "---" + threeSegments[1];
    }
}
