/*
 * Stand-in for the device's vision engine and its plugin service. The text engine (API 662541)
 * embeds text as a unit vector of hashed characters and character pairs; the image engines
 * (656415, 656417) name the mean colour of the picture and embed that word. Results come back on
 * a worker thread, as the engine's do. Engine version 1000036204.
 */
package com.huawei.hiai.vision.internal;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;

import com.google.gson.Gson;
import com.huawei.hiai.pdk.pluginservice.IPluginService;
import com.huawei.hiai.pdk.pluginservice.PluginRequest;
import com.huawei.hiai.vision.common.IHiAIVisionCallback;
import com.huawei.hiai.vision.common.IHiAIVisionEngine;
import com.huawei.hiai.vision.visionkit.image.detector.Label;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VisionEngineStandIn extends IHiAIVisionEngine.Stub {
    public static final int ENGINE_VERSION = 1000036204;

    private static final int DIMENSION = 64;

    private static final float THRESHOLD = 0.6f;

    private static final String[] COLOUR_WORDS = {"black", "red", "green", "yellow", "blue", "purple", "cyan", "white"};

    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "vision-engine");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * The unit vector of the text's characters and character pairs, each hashed into 64 slots.
     */
    public static float[] embed(String text) {
        float[] vector = new float[DIMENSION];
        String lower = text.toLowerCase();
        for (int i = 0; i < lower.length(); i++) {
            vector[Math.floorMod(lower.charAt(i) * 31, DIMENSION)] += 1;
            if (i + 1 < lower.length()) {
                vector[Math.floorMod(lower.substring(i, i + 2).hashCode(), DIMENSION)] += 1;
            }
        }
        double norm = 0;
        for (float value : vector) {
            norm += value * value;
        }
        for (int i = 0; norm > 0 && i < DIMENSION; i++) {
            vector[i] /= (float) Math.sqrt(norm);
        }
        return vector;
    }

    /**
     * The word of the picture's mean colour: each channel above the middle counts.
     */
    static String colourWord(Bitmap bitmap) {
        long red = 0;
        long green = 0;
        long blue = 0;
        int count = bitmap.getWidth() * bitmap.getHeight();
        int[] pixels = new int[count];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        for (int pixel : pixels) {
            red += Color.red(pixel);
            green += Color.green(pixel);
            blue += Color.blue(pixel);
        }
        int index = (red / count > 127 ? 1 : 0) + (green / count > 127 ? 2 : 0) + (blue / count > 127 ? 4 : 0);
        return COLOUR_WORDS[index];
    }

    @Override
    public int prepare() {
        return 0;
    }

    @Override
    public Bundle getAbility() {
        Bundle ability = new Bundle();
        ability.putInt("engine_version", ENGINE_VERSION);
        return ability;
    }

    @Override
    public void run(Bundle input, IHiAIVisionCallback callback) {
        WORKER.execute(() -> {
            try {
                String text = input.getString("text_input");
                Bitmap bitmap = input.getParcelable("bitmap_input");
                if (text == null && bitmap == null) {
                    callback.onError(200);
                    return;
                }
                Label label = new Label();
                label.setResultFloats(embed(text != null ? text : colourWord(bitmap)));
                label.setThresResult(THRESHOLD);
                Bundle result = new Bundle();
                result.putString("label", new Gson().toJson(label));
                callback.onResult(result);
            } catch (Exception e) {
                try {
                    callback.onError(101);
                } catch (Exception ignored) {
                    // the caller is gone
                }
            }
        });
    }

    @Override
    public int release() {
        return 0;
    }

    /**
     * The plugin service: the plugins of the engine APIs above and of office file parsing (656467)
     * are installed and open, others answer 601, no such engine; each engine API gets its own
     * engine.
     */
    public static class PluginService implements IPluginService {
        private static final Set<Integer> PLUGINS = Set.of(662541, 656415, 656417, 656467);

        private static final int NO_ENGINE = 601;

        @Override
        public boolean isOpen(int apiId) {
            return PLUGINS.contains(apiId);
        }

        @Override
        public int checkPluginInstalled(List<PluginRequest> requests) {
            for (PluginRequest request : requests) {
                if (!PLUGINS.contains(request.getApiId())) {
                    return NO_ENGINE;
                }
            }
            return 0;
        }

        @Override
        public IBinder getSplitBinder(int apiId) {
            return new VisionEngineStandIn();
        }

        @Override
        public String getPluginName(int apiId) {
            return "plugin_" + apiId;
        }

        @Override
        public String getSplitBinderName(int apiId) {
            return VisionEngineStandIn.class.getName();
        }

        @Override
        public int[] registerUpdatePlugin(List<PluginRequest> requests, String packageName) {
            int[] results = new int[requests.size()];
            for (int i = 0; i < results.length; i++) {
                results[i] = PLUGINS.contains(requests.get(i).getApiId()) ? 0 : NO_ENGINE;
            }
            return results;
        }
    }
}
