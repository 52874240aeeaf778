package unnamed;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.huawei.nb.searchmanager.service.ServiceHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gallery side of cross-device search: the query for plain keywords, and the media store URI of a
 * received image or video.
 */
public final class SearchQueryBuilder {
    private static final String[] GALLERY_FIELDS = {
        "d_tag_name", "d_people_name", "d_display_name", "d_local_locality", "d_local_admin_area",
        "d_local_country_name"
    };

    private SearchQueryBuilder() {
    }

    /**
     * The media store URI of the file at path, or null when the media store does not hold it.
     */
    public static Uri createMediaUri(String path) {
        Uri filesUri = MediaStore.Files.getContentUri("external");
        // try-with-resources skips a null cursor and closes any other.
        try (Cursor cursor = ServiceHolder.getContext().getContentResolver().query(filesUri,
                new String[] {MediaStore.Files.FileColumns._ID}, MediaStore.Files.FileColumns.DATA + "=?",
                new String[] {path}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                // When several rows share the path, only the first row's id is used.
                return ContentUris.withAppendedId(filesUri, cursor.getLong(0));
            }
        }
        return null;
    }

    /**
     * A gallery query of the keywords over the gallery's text fields, through the query SDK, on
     * this device's pictures.
     */
    public static String buildQueryJson(String keywords) throws JSONException {
        // The result has the shape
        // {"query":{"<keywords>":[fields]},"useSdk":true,"deviceIdList":{"d_device_id":["LOCALDEVICE"]}}.
        JSONObject query = new JSONObject();
        // The keywords are the key, and the list of fields to match them in is its value.
        query.put(keywords, new JSONArray(GALLERY_FIELDS));
        JSONObject deviceIdList = new JSONObject();
        deviceIdList.put("d_device_id", new JSONArray().put("LOCALDEVICE"));
        JSONObject queryJson = new JSONObject();
        queryJson.put("query", query);
        queryJson.put("useSdk", true);
        queryJson.put("deviceIdList", deviceIdList);
        return queryJson.toString();
    }
}
