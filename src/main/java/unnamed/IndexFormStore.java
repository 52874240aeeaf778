/*
 * Persists one package's index forms in a shared preferences file named after that package. The
 * file holds the forms as a JSON array under the package name, plus "version" and "schemaCode"
 * entries. loadIndexFormCache rebuilds an IndexFormCache from that file on every read, appending
 * the built-in schema's forms when the schema is not CUSTOM, and each getter reads through it.
 * setIndexForms compares the requested version with the stored one. Under the same version it
 * rejects a changed form list; otherwise it validates the forms and rewrites the file.
 * clearIndexForms empties the file and deletes it.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.huawei.nb.searchmanager.client.model.IndexForm;
import com.huawei.nb.searchmanager.client.schema.ActionItem;
import com.huawei.nb.searchmanager.client.schema.AppItem;
import com.huawei.nb.searchmanager.client.schema.CommonItem;
import com.huawei.nb.searchmanager.client.schema.ContactItem;
import com.huawei.nb.searchmanager.client.schema.DocumentItem;
import com.huawei.nb.searchmanager.client.schema.EmailItem;
import com.huawei.nb.searchmanager.client.schema.EventItem;
import com.huawei.nb.searchmanager.client.schema.IndexSchemaType;
import com.huawei.nb.searchmanager.client.schema.MessageItem;
import com.huawei.nb.searchmanager.client.schema.MusicItem;
import com.huawei.nb.searchmanager.client.schema.NotepadItem;
import com.huawei.nb.searchmanager.client.schema.NoticeItem;
import com.huawei.nb.searchmanager.client.schema.PhotoItem;
import com.huawei.nb.searchmanager.client.schema.PlaceItem;
import com.huawei.nb.searchmanager.client.schema.VideoItem;
import com.huawei.nb.searchmanager.service.GlobalSearchManager;
import com.huawei.nb.searchmanager.service.ServiceHolder;
import com.huawei.nb.searchmanager.utils.DeviceNameUtils;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Reads and writes the index forms of one package in shared preferences.
 */
class IndexFormStore {

    private static final String TAG = "IndexFormCacheService";

    /**
     * Returns 1 only when both the clear commit and the file deletion succeed, otherwise 0; with a
     * null context it returns 0 after the entries have already been cleared.
     */
    int clearIndexForms(String pkgName) {
        DSLog.it(TAG, "clear indexForms of " + pkgName);
        int ret = 0;
        SharedPreferences.Editor editor = IndexFormManager.getEditor(pkgName);
        if (editor == null) {
            return 0;
        }
        boolean flag = editor.clear().commit();
        Context context = ServiceHolder.getContext();
        if (context == null) {
            DSLog.et(TAG, "context is null");
            return 0;
        }
        // Removes the backing file itself, not just its entries.
        boolean deleteFlag = context.deleteSharedPreferences(pkgName);
        if (!deleteFlag) {
            DSLog.et(TAG, "pkgName: %s delete fail", pkgName);
        }
        return flag && deleteFlag ? 1 : ret;
    }

    /**
     * Returns -3 for a negative version, -1 when the cached version is the same but the forms differ,
     * 1 when the cached version and forms are the same; otherwise the forms are validated and written:
     * -2 when validation fails, 0 when writing fails, 1 on success.
     */
    int setIndexForms(String pkgName, int versionLimit, List<IndexForm> indexForms, IndexSchemaType indexSchemaType) {
        DSLog.it(TAG, "client %s setIndexForms start, version: %s, schemaType: %s", pkgName, versionLimit, indexSchemaType.getSchemaType());
        int ret;
        // Checked before any read, so a negative version never touches storage.
        if (versionLimit < 0) {
            return -3;
        }
        IndexFormCache indexFormCache = loadIndexFormCache(pkgName);
        // With no stored data or a different version, the new forms are validated and written. For
        // example, stored version 2 and versionLimit 3 rewrite the file.
        if (indexFormCache == null || indexFormCache.getLimit() != versionLimit) {
            ret = validateAndSaveIndexForms(pkgName, versionLimit, indexForms, indexSchemaType);
        } else {
            List<IndexForm> cacheIndexForms = indexFormCache.getForms();
            // The loaded cache already includes the schema forms, so they are added here too for a
            // like-for-like comparison; this appends to the caller's list.
            indexForms.addAll(getSchemaForms(indexSchemaType));
            if (!isSameIndexForms(indexForms, cacheIndexForms)) {
                DSLog.et(TAG, "same version cannot update indexForms");
                DSLog.et(TAG, "newIndexForms:" + indexForms);
                DSLog.et(TAG, "cacheIndexForms:" + cacheIndexForms);
                return -1;
            }
            // Same version and same forms, so nothing is written.
            ret = 1;
        }
        DSLog.it(TAG, "client %s setIndexForms end, resultCode: %s", pkgName, ret);
        return ret;
    }

    private static int compareByFieldName(IndexForm indexForms1, IndexForm indexForms2) {
        // The arguments are reversed, so lists sort in descending field-name order.
        return indexForms2.getIndexFieldName().compareTo(indexForms1.getIndexFieldName());
    }

    private boolean isSameIndexForms(List<IndexForm> newIndexForms, List<IndexForm> cacheIndexForms) {
        Comparator<IndexForm> comparator = (indexForms1, indexForms2) -> compareByFieldName(indexForms1, indexForms2);
        // Both lists are sorted in place.
        Collections.sort(newIndexForms, comparator);
        Collections.sort(cacheIndexForms, comparator);
        // Sizes must match, and every cached form must be found in the new list as judged by
        // IndexForm.equals.
        return newIndexForms.size() == cacheIndexForms.size() && newIndexForms.containsAll(cacheIndexForms);
    }

    private int validateAndSaveIndexForms(String pkgName, int versionLimit, List<IndexForm> indexForms, IndexSchemaType indexSchemaType) {
        // Built only to run validate(); a result of 1 means the forms passed.
        IndexFormCache addIndexFormCache = new IndexFormCache(indexForms, versionLimit, indexSchemaType.getSchemaCode());
        int validateRet = addIndexFormCache.validate();
        if (validateRet == 1) {
            // The "gallery" package also registers its forms with GlobalSearchManager, and writing
            // goes ahead only if that call returns 1; other packages go straight to writing.
            validateRet = pkgName.equals("gallery") ? GlobalSearchManager
                .getInstance(ServiceHolder.getContext()).setPoissonIndexForm(versionLimit, indexForms, indexSchemaType.getSchemaCode()) : 1;
            if (validateRet == 1) {
                // update and put to file
                return writeIndexForms(pkgName, versionLimit, indexForms, indexSchemaType);
            }
            // Reached when the gallery registration does not return 1, and nothing is written.
            return 0;
        } else {
            return -2;
        }
    }

    int getIndexFormVersion(String pkgName) {
        IndexFormCache indexFormCache = loadIndexFormCache(pkgName);
        // -4 means no usable forms exist for the package; no stored version can equal it, because
        // setIndexForms rejects negatives.
        return indexFormCache == null ? -4 : indexFormCache.getLimit();
    }

    List<IndexForm> getIndexForms(String pkgName) {
        IndexFormCache indexFormCache = loadIndexFormCache(pkgName);
        // The list is the stored forms followed by any built-in schema forms.
        return indexFormCache == null ? null : indexFormCache.getForms();
    }

    List<String> getFieldNames(String pkgName) {
        IndexFormCache indexFormCache = loadIndexFormCache(pkgName);
        return indexFormCache == null ? null : indexFormCache.getSearchFieldNames();
    }

    List<String> getFieldAnalyzers(String pkgName) {
        IndexFormCache indexFormCache = loadIndexFormCache(pkgName);
        // Delegates to getSortedFieldNames of the loaded cache, and returns null when none loads.
        return indexFormCache == null ? null : indexFormCache.getSortedFieldNames();
    }

    private int writeIndexForms(String pkgName, int versionLimit, List<IndexForm> indexForms, IndexSchemaType indexSchemaType) {
        // A null editor means no context was available, which is reported as a write failure (0).
        SharedPreferences.Editor editor = IndexFormManager.getEditor(pkgName);
        if (editor == null) {
            return 0;
        }
        JSONArray jsonArray = new JSONArray();

        // Only the forms passed in are serialized; schema forms are not stored but are added back
        // from schemaCode on load.
        for (IndexForm indexForm : indexForms) {
            jsonArray.put(indexForm.toJsonObj());
        }
        String indexFormsJsonStr = jsonArray.toString();
        // write version
        editor.putInt("version", versionLimit);
        // write indexForms content
        editor.putString(pkgName, indexFormsJsonStr);
        // write schemaType
        editor.putInt("schemaCode", indexSchemaType.getSchemaCode());
        // All three entries go in one commit, so the version, forms and schema code are saved
        // together or not at all.
        if (!editor.commit()) {
            return 0;
        }
        return 1;
    }

    private IndexFormCache loadIndexFormCache(String pkgName) {
        Context context = ServiceHolder.getContext();
        if (context == null) {
            DSLog.et(TAG, "retrieveIndexForms context is null for:" + pkgName);
            return null;
        }
        // MODE_MULTI_PROCESS makes the file be reloaded if another process has changed it.
        SharedPreferences preferences = context.getSharedPreferences(pkgName, Context.MODE_MULTI_PROCESS);
        String indexFormsJsonStr = preferences.getString(pkgName, null);
        // -1 marks a missing version, which is the case for any file writeIndexForms has not
        // written.
        int versionLimit = preferences.getInt("version", -1);
        // A file without a schema code is treated as CUSTOM.
        int schemaCode = preferences.getInt("schemaCode", IndexSchemaType.CUSTOM.getSchemaCode());
        // The package counts as having no data when the version is missing, or when a CUSTOM
        // schema has no forms string. A built-in schema with a version but no forms string still
        // loads, with only the schema's forms.
        if ((indexFormsJsonStr == null && schemaCode == IndexSchemaType.CUSTOM.getSchemaCode()) || versionLimit == -1) {
            // indexForms is null => return null to client
            DSLog.et(TAG, "no index form content exist: " + pkgName);
            return null;
        }
        List<IndexForm> indexForms = new ArrayList<>();
        // A null string here means a built-in schema with no custom forms, so the list starts
        // empty.
        if (indexFormsJsonStr != null) {
            try {
                JSONArray jsonArray = new JSONArray(indexFormsJsonStr);
                int size = jsonArray.length();
                for (int i = 0; i < size; i++) {
                    IndexForm indexForm = new IndexForm();
                    indexForm.fromJsonObj(jsonArray.getJSONObject(i));
                    indexForms.add(indexForm);
                }
            } catch (JSONException e) {
                // The JSON is anonymized before logging, and a parse failure makes the package
                // read as having no forms.
                DSLog.et(TAG, "parse from JSONObject to IndexForm failed for:%s, jsonStr: %s", pkgName, DeviceNameUtils.anonymize(indexFormsJsonStr));
                return null;
            }
        }
        // append the forms of the built-in schema
        if (schemaCode != IndexSchemaType.CUSTOM.getSchemaCode()) {
            // The stored code maps back to its schema type, whose forms follow the custom ones.
            indexForms.addAll(getSchemaForms(IndexSchemaType.getSchemaType(schemaCode)));
        }
        return new IndexFormCache(indexForms, versionLimit, schemaCode);
    }

    /**
     * get schema by schema type
     *
     * @param indexSchemaType schemaType
     * @return index forms of the schema
     */
    private List<IndexForm> getSchemaForms(IndexSchemaType indexSchemaType) {
        // Each listed built-in type maps to its item class's schema list; CUSTOM and any unlisted
        // type give an empty list.
        switch (indexSchemaType) {
            case APP:
                return AppItem.getAppSchema();
            case COMMON:
                return CommonItem.getCommonSchema();
            case PHOTO:
                return PhotoItem.getPhotoSchema();
            case PLACE:
                return PlaceItem.getPlaceSchema();
            case EVENT:
                return EventItem.getEventSchema();
            case NOTICE:
                return NoticeItem.getNoticeSchema();
            case MUSIC:
                return MusicItem.getMusicSchema();
            case VIDEO:
                return VideoItem.getVideoSchema();
            case NOTEPAD:
                return NotepadItem.getNotepadSchema();
            case MESSAGE:
                return MessageItem.getMessageSchema();
            case EMAIL:
                return EmailItem.getEmailSchema();
            case CONTACT:
                return ContactItem.getContactSchema();
            case DOCUMENT:
                return DocumentItem.getDocumentSchema();
            case ACTION:
                return ActionItem.getActionSchema();
            default:
                return Collections.emptyList();
        }
    }
}
