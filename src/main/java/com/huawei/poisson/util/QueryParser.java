/*
 * Holds one parsed query JSON in a static field shared by all callers. parse must succeed before
 * any getter runs, since every getter reads that field. Most getters pull one key and return an
 * empty string when it is missing, while getSegmentations and getFilterLabel assemble an array or
 * a map from several values. Because the field is static, a later parse changes what every getter
 * sees, and a failed parse leaves the previous object in place.
 */
package com.huawei.poisson.util;

import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import com.google.gson.reflect.TypeToken;
import com.google.gson.Gson;

public class QueryParser {
    private static final String TAG = "HwSearchService_PossionEngineLite-" + QueryParser.class.getSimpleName();
    private static JSONObject jsonObject;

    /**
     * Returns 0 on success, and 1 for a null or empty string or for text the JSON tokenizer
     * rejects.
     */
    public static int parse(String query) {
        if ((query == null) || ("".equals(query))) {
            Log.e(TAG, "The input json string is Empty");
            return 1;
        }
        try {
            final JSONTokener jsonTokener = new JSONTokener(query);
            jsonObject = new JSONObject(jsonTokener);
        } catch (JSONException e) {
            Log.e(TAG, "Parse json string query failed.", e);
            return 1;
        }
        return 0;
    }

    public static Map<String, String[]> getFilterLabel() {
        final Map<String, String[]> filterLabels = new HashMap<>();
        final Gson jsonParser = new Gson();
        JSONObject jsonFilterObject;
        try {
            // get throws JSONException when VectorFilterCondition is absent, and the catch below
            // turns that into an empty map.
            jsonFilterObject = (JSONObject) jsonObject.get("VectorFilterCondition");
            if (jsonFilterObject == null || "".equals(jsonFilterObject)) {
                Log.w(TAG, "The input json string don't have filter labes.");
                return new HashMap<>();
            }

            Iterator<String> ik = jsonFilterObject.keys();
            String key;
            while (ik.hasNext()) {
                key = ik.next();
                // Every value must be a JSON array. One non-array value throws and discards all
                // labels read so far, because the catch returns a fresh empty map.
                JSONArray value = (JSONArray) jsonFilterObject.getJSONArray(key);
                // Gson re-parses the array's JSON text into a list of strings, which becomes this
                // label's value array.
                List<String> listValue = jsonParser.fromJson(String.valueOf(value), new TypeToken<List<String>>(){}.getType());
                String[] valueString = listValue.toArray(new String[listValue.size()]);
                Log.i(TAG, "filter label k: " + key + " , value :" + Arrays.toString(valueString));
                filterLabels.put(key, valueString);
            }

        } catch (final JSONException exception) {
            Log.w(TAG, "filter label will be null");
            return new HashMap<>();
        }
        return filterLabels;
    }

    public static String getOQuery() {
        String str;
        try {
            str = jsonObject.getString("oriQuery");
        } catch (JSONException e) {
            Log.e(TAG, "ORIQUERY is not in json");
            return "";
        }
        return str;
    }

    public static String getVQuery() {
        String str;
        try {
            str = jsonObject.getString("vectorQuery");
        } catch (JSONException e) {
            Log.e(TAG, "VECTOR_QUERY is not in json");
            return "";
        }
        return str;
    }

    /**
     * Result order is the tokenList entries, then the tag entries, then vectorQuery as the last
     * element when it is non-empty. For example, tokenList [a,b], tag [x] and vectorQuery q give
     * [a,b,x,q]. A missing key contributes nothing, and a JSON error returns an empty array.
     */
    public static String[] getSegmentations() {
        String[] query_cut = null;
        int all_pram_len = 0;
        String[] tags = null;

        try {
            if (jsonObject.has("tokenList")) {
                JSONArray jsonSeg = jsonObject.getJSONArray("tokenList");
                query_cut = new String[jsonSeg.length()];
                all_pram_len += query_cut.length;
                for (int i = 0; i < query_cut.length; i++) {
                    query_cut[i] = (String) jsonSeg.getString(i);
                }
            }
            if (jsonObject.has("tag")) {
                JSONArray jsonTag = jsonObject.getJSONArray("tag");
                tags = new String[jsonTag.length()];
                all_pram_len += tags.length;
                for (int i = 0; i < tags.length; i++) {
                    tags[i] = (String) jsonTag.getString(i);
                }
            }
            // Counting the vectorQuery slot here gives the array below room for it at its last
            // index.
            if (!"".equals(getVQuery())) {
                all_pram_len += 1;
            }

            String[] result = new String[all_pram_len];
            if (query_cut != null) {
                System.arraycopy(query_cut, 0, result, 0, query_cut.length);
            }
            if (tags != null) {
                System.arraycopy(tags, 0, result, query_cut == null ? 0 : query_cut.length, tags.length);
            }
            if (!"".equals(getVQuery())) {
                result[all_pram_len - 1] = getVQuery();
            }
            return result;
        } catch (JSONException e) {
            Log.e(TAG, "Json parse exception.", e);
            return new String[]{};
        }

    }

    public static String getCountry() {
        String str;
        try {
            str = jsonObject.getString("Country");
        } catch (JSONException e) {
            Log.w(TAG, "COUNTRY is not in json");
            return "";
        }
        return str;
    }

    public static String getAdminArea() {
        String str;
        try {
            str = jsonObject.getString("AdminArea");
        } catch (JSONException e) {
            Log.w(TAG, "ADMIN_AREA is not in json");
            return "";
        }
        return str;
    }

    public static String getLocality() {
        String str;
        try {
            str = jsonObject.getString("Locality");
        } catch (JSONException e) {
            Log.w(TAG, "LOCALITY is not in json");
            return "";
        }
        return str;
    }

    public static String getSubLocality() {
        String str;
        try {
            str = jsonObject.getString("SubLocality");
        } catch (JSONException e) {
            Log.w(TAG, "SUB_LOCALITY is not in json");
            return "";
        }
        return str;
    }

    public static String getFeatureList() {
        String str;
        try {
            str = jsonObject.getString("FeatureList");
        } catch (JSONException e) {
            Log.w(TAG, "FEATURE_LIST is not in json");
            return "";
        }
        return str;
    }

    public static String getStartTime() {
        String time;
        try {
            time = jsonObject.getString("timeRange");
        } catch (JSONException e) {
            Log.w(TAG, "TIME_RANGE is not in json");
            return "";
        }
        if (time.isEmpty()) {
            return "";
        }
        // Returns the part of timeRange before the first hyphen. 20210101-20211231 gives 20210101,
        // a range without a hyphen gives the whole string, and -20211231 gives an empty string.
        return time.split("-")[0];
    }

    public static String getEndTime() {
        String time;
        try {
            time = jsonObject.getString("timeRange");

        } catch (JSONException e) {
            Log.w(TAG, "TIME_RANGE is not in json");
            return "";
        }
        if (time.isEmpty()) {
            return "";
        }
        // split drops trailing empty parts, so 20210101- yields one part and the end time equals
        // the start. Without a hyphen, the whole string serves as both start and end.
        return time.split("-").length == 1 ? time.split("-")[0] : time.split("-")[1];
    }
}
