/*
 * Writes two debug log lines for a result list under the given tag: the scores, then the
 * d_file_path values. Both lists follow result order, so entries at the same position belong
 * together.
 */
package com.huawei.poisson.util;

import android.util.Log;

import com.huawei.poisson.entity.Document;

import java.util.ArrayList;
import java.util.List;

public class DebugUtil {
    public static void logResInfo(String plugin, String where, List<Document> res) {
        List<String> scoreList = new ArrayList<>(res.size());
        List<String> pathList = new ArrayList<>(res.size());
        for (Document doc: res) {
            scoreList.add(String.valueOf(doc.getScore()));
            pathList.add((String) doc.getValues().get("d_file_path"));
        }
        Log.d(plugin, where + " score are: " + scoreList);
        Log.d(plugin, where + " path are: " + pathList);
    }
}
