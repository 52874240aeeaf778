/*
 * Holds engine-wide settings in one lazily created instance and fills them from a JSON file.
 * getInstance returns the instance that the holder class builds. Until load succeeds, the getters
 * return the constructor defaults: core dictionary off, rerank off, search cache size 5. Each JSON
 * key is optional, so a key missing from the file leaves the current value unchanged.
 */
package com.huawei.poisson;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class EngineConfig {
    private static final String TAG = "HwSearchService_PossionEngineLite-" + EngineConfig.class.getSimpleName();

    private boolean canCore;

    private boolean canTextRerank;

    private int searchMoreCacheSize;

    private JSONObject searchConfig;

    private EngineConfig() {
        canCore = false;
        canTextRerank = false;
        searchMoreCacheSize = 5;
    }

    /**
     * Loads the engine config file from the config folder under the given directory
     *
     * @param configPath base directory containing the config folder
     * @return 0 if the config file was loaded, 1 on failure
     */
    public int load(String configPath) {
        int ret;
        try {
            long start = System.nanoTime();
            // configPath is joined directly to "config", so it must end with a separator; for
            // example, "/data/app/" gives "/data/app/config/engine_config.json".
            String fullConfigPath = configPath + "config" + File.separator +
                    "engine_config.json";
            String content = new String(Files.readAllBytes(Paths.get(fullConfigPath)),
                    StandardCharsets.UTF_8);

            JSONTokener tokener = new JSONTokener(content);
            JSONObject mainObj = new JSONObject(tokener);
            // "search" is taken only when it is a JSON object; any other value leaves searchConfig
            // as it was.
            if (mainObj.has("search") && mainObj.get("search") instanceof JSONObject) {
                searchConfig = (JSONObject) mainObj.get("search");
            }
            // getBoolean and getInt throw JSONException for values they cannot convert. The catch
            // below then returns 1, but fields assigned before the failure keep their new values.
            if (mainObj.has("ENABLE_CORE_DICT")) {
                canCore = mainObj.getBoolean("ENABLE_CORE_DICT");
            }
            if (mainObj.has("ENABLE_RERANK")) {
                canTextRerank = mainObj.getBoolean("ENABLE_RERANK");
            }
            if (mainObj.has("DEFAULT_SEARCH_CACHE")) {
                searchMoreCacheSize = mainObj.getInt("DEFAULT_SEARCH_CACHE");
            }
            Log.d(TAG, "The engine config load elapse: " + (System.nanoTime() - start) + "ns");
            ret = 0;
        } catch (JSONException | IOException e) {
            Log.e(TAG, "Load rule engine config file failed.", e);
            ret = 1;
        }
        return ret;
    }

    public static EngineConfig getInstance() {
        return EngineConfigHolder.INSTANCE;
    }

    public boolean getUseCore() {
        return canCore;
    }

    public boolean getRerank() {
        return canTextRerank;
    }

    public int getSearchCache() {
        return searchMoreCacheSize;
    }

    /**
     * The JVM runs class initialization once and safely across threads, so INSTANCE is created on
     * the first getInstance call and shared after that.
     */
    private static class EngineConfigHolder {
        static final EngineConfig INSTANCE = new EngineConfig();
    }

}
