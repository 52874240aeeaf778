/*
 * Stand-in for the native vector engine behind PoissonEngineVS (libJniPoissonEngineVS, built from
 * stubs/native/poisson_vs_jni.c, which hands each native method on to this class). One store per
 * index directory, so a second load of a directory is the same store; save writes it to
 * vector/vector_data/index by Java serialisation. searchMore is a brute-force cosine search:
 * distance is 1 - cos, filtered by the threshold and by the query's DSL (term, contain, range on
 * the "must" list), nearest first, paged by start and limit.
 */
package com.huawei.poisson.engine;

import com.huawei.poisson.beans.JniQuery;
import com.huawei.poisson.beans.VectorDoc;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class VectorStoreStandIn {
    private static final Map<String, Store> STORES = new HashMap<>();

    private static final Map<Long, Store> OPEN = new HashMap<>();

    private static final AtomicLong HANDLES = new AtomicLong();

    private VectorStoreStandIn() {
    }

    private static final class Entry implements Serializable {
        private static final long serialVersionUID = 1L;

        private final float[] vector;

        private final HashMap<String, String> attributes;

        private final HashMap<String, String[]> arrays;

        Entry(float[] vector, Map<String, String> attributes, Map<String, String[]> arrays) {
            this.vector = vector.clone();
            this.attributes = new HashMap<>(attributes == null ? new HashMap<>() : attributes);
            this.arrays = new HashMap<>(arrays == null ? new HashMap<>() : arrays);
        }
    }

    private static final class Store {
        private final File file;

        private LinkedHashMap<String, Entry> docs = new LinkedHashMap<>();

        Store(File dir) {
            this.file = new File(dir, "vector" + File.separator + "vector_data" + File.separator + "index");
        }
    }

    private static synchronized Store store(PoissonEngineVS engine) {
        return OPEN.get(engine.poissonEngineVSObj);
    }

    @SuppressWarnings("unchecked")
    static synchronized int load(PoissonEngineVS engine, String indexDir, String prefix, Object options) {
        File dir = new File(indexDir);
        if (!new File(dir, "schema.json").isFile()) {
            return -1;
        }
        Store store = STORES.get(dir.getAbsolutePath());
        if (store == null) {
            store = new Store(dir);
            if (store.file.length() > 0) {
                try (ObjectInputStream input = new ObjectInputStream(Files.newInputStream(store.file.toPath()))) {
                    store.docs = (LinkedHashMap<String, Entry>) input.readObject();
                } catch (IOException | ClassNotFoundException e) {
                    return -1;
                }
            }
            STORES.put(dir.getAbsolutePath(), store);
        }
        long handle = HANDLES.incrementAndGet();
        OPEN.put(handle, store);
        engine.poissonEngineVSObj = handle;
        return 0;
    }

    @SuppressWarnings("unchecked")
    static int insert(PoissonEngineVS engine, float[] vector, String id, Object attributes, Object arrays,
            Object supports) {
        Store store = store(engine);
        if (store == null) {
            return -1;
        }
        synchronized (store) {
            store.docs.put(id, new Entry(vector, (Map<String, String>) attributes, (Map<String, String[]>) arrays));
        }
        return 0;
    }

    static int delete(PoissonEngineVS engine, String id) {
        Store store = store(engine);
        if (store == null) {
            return -1;
        }
        synchronized (store) {
            store.docs.remove(id);
        }
        return 0;
    }

    static int save(PoissonEngineVS engine) {
        Store store = store(engine);
        if (store == null) {
            return -1;
        }
        synchronized (store) {
            File parent = store.file.getParentFile();
            if (!parent.isDirectory() && !parent.mkdirs()) {
                return -1;
            }
            try (ObjectOutputStream output = new ObjectOutputStream(Files.newOutputStream(store.file.toPath()))) {
                output.writeObject(store.docs);
            } catch (IOException e) {
                return -1;
            }
        }
        return 0;
    }

    static int clear(PoissonEngineVS engine) {
        Store store = store(engine);
        if (store == null) {
            return -1;
        }
        synchronized (store) {
            store.docs.clear();
        }
        return 0;
    }

    static synchronized int close(PoissonEngineVS engine) {
        if (OPEN.remove(engine.poissonEngineVSObj) == null) {
            return -1;
        }
        engine.poissonEngineVSObj = 0;
        return 0;
    }

    static ArrayList<VectorDoc> searchMore(PoissonEngineVS engine, JniQuery query) throws Exception {
        ArrayList<VectorDoc> result = new ArrayList<>();
        Store store = store(engine);
        if (store == null) {
            return result;
        }
        float[] vector = (float[]) read(query, "vector");
        int start = (Integer) read(query, "start");
        int limit = (Integer) read(query, "limit");
        String dsl = (String) read(query, "scalarFilterDSL");
        boolean thresholdOn = (Boolean) read(query, "enableThresholdFilter");
        float threshold = (Float) read(query, "distanceThreshold");
        JSONArray must = dsl == null || dsl.isEmpty() ? new JSONArray() : new JSONObject(dsl).getJSONArray("must");
        List<Object[]> hits = new ArrayList<>();
        synchronized (store) {
            for (Map.Entry<String, Entry> doc : store.docs.entrySet()) {
                float distance = 1 - cosine(vector, doc.getValue().vector);
                if ((!thresholdOn || distance <= threshold) && matches(doc.getValue(), must)) {
                    hits.add(new Object[] {distance, doc.getKey(), doc.getValue()});
                }
            }
        }
        hits.sort((first, second) -> Float.compare((Float) first[0], (Float) second[0]));
        for (int i = Math.max(start, 0); i < hits.size() && result.size() < limit; i++) {
            Entry entry = (Entry) hits.get(i)[2];
            VectorDoc doc = new VectorDoc((String) hits.get(i)[1], entry.vector, new HashMap<>(entry.attributes),
                    new HashMap<>(), new HashMap<>(entry.arrays));
            Field distance = VectorDoc.class.getDeclaredField("distance");
            distance.setAccessible(true);
            distance.setFloat(doc, (Float) hits.get(i)[0]);
            result.add(doc);
        }
        return result;
    }

    private static Object read(JniQuery query, String name) throws ReflectiveOperationException {
        Field field = JniQuery.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(query);
    }

    private static float cosine(float[] first, float[] second) {
        double dot = 0;
        double firstNorm = 0;
        double secondNorm = 0;
        for (int i = 0; i < Math.min(first.length, second.length); i++) {
            dot += first[i] * second[i];
            firstNorm += first[i] * first[i];
            secondNorm += second[i] * second[i];
        }
        return firstNorm == 0 || secondNorm == 0 ? 0 : (float) (dot / Math.sqrt(firstNorm * secondNorm));
    }

    private static boolean matches(Entry entry, JSONArray must) throws JSONException {
        for (int i = 0; i < must.length(); i++) {
            JSONObject clause = must.getJSONObject(i);
            String kind = clause.keys().next();
            JSONObject body = clause.getJSONObject(kind);
            String key = body.keys().next();
            String value = entry.attributes.get(key);
            String[] values = entry.arrays.get(key);
            boolean isMatch;
            if ("range".equals(kind)) {
                JSONObject bounds = body.getJSONObject(key);
                isMatch = value != null && value.compareTo(bounds.optString("gte", value)) >= 0
                        && value.compareTo(bounds.optString("lte", value)) <= 0;
            } else {
                String wanted = body.getString(key);
                isMatch = wanted.equals(value) || values != null && Arrays.asList(values).contains(wanted);
            }
            if (!isMatch) {
                return false;
            }
        }
        return true;
    }
}
