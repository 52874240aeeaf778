/*
 * Stand-in for the device's IDS data service provider (content://com.huawei.provider.hiaiengine):
 * keeps the file information records that the standard requests update and delete, by path, and
 * the size of each update batch it was sent. Answers each request in the service's response form.
 */
package standin.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IdsProviderStandIn extends ContentProvider {
    private final Map<String, JSONObject> fileInfos = new LinkedHashMap<>();

    private final List<Integer> updateBatches = new ArrayList<>();

    public synchronized Map<String, JSONObject> getFileInfos() {
        return new LinkedHashMap<>(fileInfos);
    }

    public synchronized List<Integer> getUpdateBatches() {
        return new ArrayList<>(updateBatches);
    }

    @Override
    public synchronized Bundle call(String method, String arg, Bundle extras) {
        int retCode = 0;
        try {
            JSONObject request = new JSONObject(extras.getString("ids_standard_request"));
            if ("ids_fileInfo_local_update".equals(method)) {
                JSONArray entities = request.getJSONArray("dataEntity");
                updateBatches.add(entities.length());
                for (int i = 0; i < entities.length(); i++) {
                    fileInfos.put(entities.getJSONObject(i).getString("path"), entities.getJSONObject(i));
                }
            } else if ("ids_fileInfo_local_delete".equals(method)) {
                JSONArray options = request.getJSONArray("options");
                for (int i = 0; i < options.length(); i++) {
                    String path = options.getJSONObject(i).optString("path");
                    String prefix = options.getJSONObject(i).optString("pathKeyPrefix");
                    for (Iterator<String> it = fileInfos.keySet().iterator(); it.hasNext();) {
                        String key = it.next();
                        if (key.equals(path) || (!prefix.isEmpty() && key.startsWith(prefix))) {
                            it.remove();
                        }
                    }
                }
            } else {
                retCode = -1;
            }
        } catch (JSONException | RuntimeException e) {
            retCode = -2;
        }
        Bundle response = new Bundle();
        response.putString("ids_standard_response",
                "{\"retCode\":" + retCode + ",\"description\":\"" + (retCode == 0 ? "ok" : "failed") + "\"}");
        return response;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
