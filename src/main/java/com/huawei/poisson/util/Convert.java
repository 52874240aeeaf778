/*
 * Turns a VectorFilter into a filter JSON string built by hand. convertFilter2Json emits a
 * {"must":[...]} object holding a contain clause for the place, a range clause on d_date for the
 * time bounds, and one term clause per label value. Each clause helper ends its text with a comma,
 * and convertFilter2Json strips the last one before closing the array. Keys and values pass
 * through escapeJson, so quotes or control characters in them cannot break the JSON.
 */
package com.huawei.poisson.util;

import com.huawei.poisson.beans.VectorFilter;

import java.util.Map;

import org.json.JSONObject;

public class Convert {

    /**
     * JSONObject.quote escapes the text and wraps it in double quotes; the substring drops those
     * quotes so the result can sit inside the quotes the callers write. A null text becomes the
     * four letters null.
     */
    private static String escapeJson(String text) {
        String quoted = JSONObject.quote(String.valueOf(text));
        return quoted.substring(1, quoted.length() - 1);
    }

    //{"contain":{"search_place":"place"}},
    private static StringBuilder convertPlaceFilter2Json(String filter_key, String filter_value) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("{\"");
        stringBuilder.append("contain");
        stringBuilder.append("\":{\"");
        stringBuilder.append(escapeJson(filter_key));
        stringBuilder.append("\":\"");
        stringBuilder.append(escapeJson(filter_value));
        stringBuilder.append("\"}},");
        return stringBuilder;
    }
    //{"range":{"d_date":{"gte":"1970-01-02","lte":"2021-11-02"}}},
    private static StringBuilder convertTimeFilter2Json(String filter_key, String filter_value_start, String filter_value_end) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("{\"range\":{\"");
        stringBuilder.append(escapeJson(filter_key));
        stringBuilder.append("\":{");
        // gte is written only for a non-empty start and lte only for a non-empty end, with a comma
        // only when both appear. For example, start 2021.01.01 and an empty end give
        // {"range":{"d_date":{"gte":"2021.01.01"}}},.
        if (!StringUtils.isEmpty(filter_value_start)) {
            stringBuilder.append("\"gte\":\"");
            stringBuilder.append(escapeJson(filter_value_start));
            stringBuilder.append("\"");
            if(!StringUtils.isEmpty(filter_value_end)) {
                stringBuilder.append(",");
            }
        }
        if(!StringUtils.isEmpty(filter_value_end)) {
            stringBuilder.append("\"lte\":\"");
            stringBuilder.append(escapeJson(filter_value_end));
            stringBuilder.append("\"");
        }
        stringBuilder.append("}}},");
        return stringBuilder;
    }

    private static StringBuilder convertTerm2Json(String filter_key, String filter_value) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("{\"");
        stringBuilder.append("term");
        stringBuilder.append("\":{\"");
        stringBuilder.append(escapeJson(filter_key));
        stringBuilder.append("\":\"");
        stringBuilder.append(escapeJson(filter_value));
        stringBuilder.append("\"}},");
        return stringBuilder;
    }

    public static String convertFilter2Json(VectorFilter filter) {
        if (filter == null) {
            return StringUtils.EMPTY_STRING;
        }
        // isLabel is set only if some label has a non-null key and a non-empty array. That
        // guarantees the label loop below emits at least one term.
        boolean isLabel = false;
        if (filter.getLabels() != null && !filter.getLabels().isEmpty()) {
            for (Map.Entry<String, String[]> entry : filter.getLabels().entrySet()) {
                if (entry.getKey() == null || entry.getValue() == null || entry.getValue().length == 0) {
                    continue;
                }
                isLabel = true;
                break;
            }
        }
        // With no label, place or time there is nothing to filter, so an empty string is returned
        // instead of an empty must array.
        if (isLabel == false && StringUtils.isEmpty(filter.getPlace()) && StringUtils.isEmpty(filter.getStartTime()) && StringUtils.isEmpty(filter.getEndTime())) {
            return StringUtils.EMPTY_STRING;
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("{\"must\":[");
        if (!StringUtils.isEmpty(filter.getPlace())) {
            stringBuilder.append(convertPlaceFilter2Json("search_place",filter.getPlace()));
        }
        if (!StringUtils.isEmpty(filter.getStartTime()) || !StringUtils.isEmpty(filter.getEndTime())) {
            stringBuilder.append(convertTimeFilter2Json("d_date", filter.getStartTime(), filter.getEndTime()));
        }
        // Entries with an empty array add nothing. A null element inside an array still yields a
        // term whose value is the text null.
        if (filter.getLabels() != null) {
            for (Map.Entry<String, String[]> entry : filter.getLabels().entrySet()) {
                if (entry.getKey() == null || entry.getValue() == null) {
                    continue;
                }
                for (String va : entry.getValue()) {
                    stringBuilder.append(convertTerm2Json(entry.getKey(), va));
                }
            }
        }
        // At least one clause has been appended by now, so the removed character is always a
        // trailing comma. For example, place home and label k=[v] give
        // {"must":[{"contain":{"search_place":"home"}},{"term":{"k":"v"}}]}.
        stringBuilder.deleteCharAt(stringBuilder.length()-1);
        stringBuilder.append("]}");
        return stringBuilder.toString();
    }
}
