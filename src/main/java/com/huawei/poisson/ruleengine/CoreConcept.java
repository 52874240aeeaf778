package com.huawei.poisson.ruleengine;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Holds one shared dictionary for the whole process; every caller of validate reads the same set.
 */
public class CoreConcept {
    private static final String TAG = "HwSearchService_PossionEngineLite-" + CoreConcept.class.getSimpleName();
    private static final Set<String> CORE_CONCEPT_DIC = new HashSet<>(8 * 1024);

    public static int initDic(final String modelPath) {
        final long beginTime = System.nanoTime();
        final String dicPath = new StringBuilder(modelPath).append(File.separator).append("config").append(File.separator).append("core_concept.dic").toString();
        final Set<String> dic = loadDic(dicPath);
        // An empty or unreadable file returns 1 and leaves the existing dictionary as it was.
        if (dic.isEmpty()) {
            return 1;
        }
        // Entries are added, never replaced, so calling initDic twice merges both loads; clear()
        // is the only way to drop old entries.
        CORE_CONCEPT_DIC.addAll(dic);
        Log.d(TAG, "The core concept dictionary elapse: " + (System.nanoTime() - beginTime) + "ns");
        return 0;
    }

    private static Set<String> loadDic(final String fileName) {
        final Set<String> dic = new HashSet<>();
        final File dicFile = new File(fileName);
        // A read failure is caught below, so a partly read file still returns the lines read
        // before the error.
        try (BufferedReader dicReader = Files.newBufferedReader(dicFile.getCanonicalFile().toPath(), StandardCharsets.UTF_8)) {
            String conceptLine = null;
            while ((conceptLine = dicReader.readLine()) != null) {
                // Lines are stored as read, without trimming, so a trailing space makes an entry
                // no query token can match.
                dic.add(conceptLine);
            }
        } catch (IOException e) {
            Log.e(TAG, "Load dictionary failed. All query will be rejected.", e);
        }
        return dic;
    }

    /**
     * validate whether the tokens is core concept
     *
     * @param ct : input tokens
     * @return 0 means the input tokens is core concept, otherwise not.
     */
    public static int validate(String... ct) {
        // Returns 0 on the first single token or joined adjacent pair found in the dictionary; no
        // tokens gives 1.
        for (final String segAndAdd : augmentation(ct)) {
            final boolean containCoreConcept = CORE_CONCEPT_DIC.contains(segAndAdd);
            if (containCoreConcept == true) {
                return 0;
            }
        }
        return 1;
    }

    /**
     * Augmentation the concept and query, each pair of adjacent tokens will be combined
     * if the original concept is [A,B,C], it will be improve to [A,B,C,AB,BC]
     *
     * @param ct : input tokens
     * @return the concept String array after augmentation
     */
    private static String[] augmentation(String... ct) {
        if (null == ct || ct.length == 0) {
            return new String[0];
        }
        // n tokens give n originals plus n-1 pairs, for example 3 tokens give 5 entries.
        int valueLen = ct.length * 2 - 1;
        String[] segAndAddCC = new String[valueLen];
        System.arraycopy(ct, 0, segAndAddCC, 0, ct.length);
        for (int i = ct.length; i < valueLen; i++) {
            // Pairs are joined with no separator, so "A" and "B" are looked up as "AB".
            segAndAddCC[i] = ct[i - ct.length] + ct[i - ct.length + 1];
        }
        Log.d(TAG, "The augmented core concept is: " + Arrays.toString(segAndAddCC));
        return segAndAddCC;
    }

    public static void clear() {
        CORE_CONCEPT_DIC.clear();
    }
}
