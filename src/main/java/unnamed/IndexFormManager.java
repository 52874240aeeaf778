package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.huawei.nb.searchmanager.client.exception.SearchResult;
import com.huawei.nb.searchmanager.client.model.IndexForm;
import com.huawei.nb.searchmanager.client.model.SearchableEntity;
import com.huawei.nb.searchmanager.client.schema.IndexSchemaType;
import com.huawei.nb.searchmanager.service.ServiceHolder;
import com.huawei.nb.searchmanager.utils.TextUtils;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores index forms, searchable entities and index versions in shared preferences.
 */
public class IndexFormManager {

    /**
     * One IndexFormStore per package name, created lazily. Access is guarded by lock because
     * HashMap is not thread safe.
     */
    private static final Map<String, IndexFormStore> cacheMap = new HashMap<>();

    private static final Object lock = new Object();

    /**
     * Fixed forms for the "file" data source. They are not read from preferences, and a new list
     * is built on every call.
     */
    private static List<IndexForm> getFileIndexForms() {
        List<IndexForm> fileIndexForms;
        fileIndexForms = new ArrayList<IndexForm>() {
            {
                // Only "_id" is marked with the first flag set. getPrimaryKeyName reads it as the
                // primary key, if that flag is isPrimaryKey.
                add(new IndexForm("_id", "sortedNoAnalyzed", true, true, true));
                add(new IndexForm("_data", "noAnalyzed", false, true, true));
                add(new IndexForm("suggest_text_1", "analyzed", false, true, true));
                add(new IndexForm("suggest_text_1_full", "analyzed", false, false, true));
                add(new IndexForm("suggest_text_2", "noAnalyzed", false, true, true));
                add(new IndexForm("size", "noAnalyzed", false, true, true));
                add(new IndexForm("suggest_intent_extra_data", "no", false, true, true));
                add(new IndexForm("suggest_intent_data", "no", false, true, true));
                add(new IndexForm("type", "sortedNoAnalyzed", false, true, true));
                add(new IndexForm("content", "analyzed", false, true, true));
                add(new IndexForm("lastModifiedTime", "sortedNoAnalyzed", false, true, true));
                add(new IndexForm("timestamp", "long", false, true, true));
                add(new IndexForm("userId", "noAnalyzed", false, true, true));
                add(new IndexForm("filename", "analyzed", false, true, true));
            }
        };
        return fileIndexForms;
    }

    /**
     * Result codes are those of IndexFormStore.setIndexForms: -3, -2, -1, 0 or 1.
     */
    public static int setIndexForms(String pkgName, int versionLimit, List<IndexForm> indexForms, IndexSchemaType indexSchemaType) {
        return getFormCache(pkgName).setIndexForms(pkgName, versionLimit, indexForms, indexSchemaType);
    }

    public static List<IndexForm> getIndexForms(String pkgName) {
        // A ".temp" suffix shares the forms of its base name. For example, "file.temp" maps to
        // "file". Only a trailing occurrence is removed.
        String tmpStr = PkgNameUtils.stripTempSuffix(pkgName);
        if ("file".equals(tmpStr)) {
            return getFileIndexForms();
        } else {
            return getFormCache(tmpStr).getIndexForms(tmpStr);
        }
    }

    public static int getIndexFormVersion(String pkgName) {
        return getFormCache(pkgName).getIndexFormVersion(pkgName);
    }

    public static int clearIndexForms(String pkgName) {
        return getFormCache(pkgName).clearIndexForms(pkgName);
    }

    public static List<String> getFieldNames(String datasourceName) {
        return getFormCache(datasourceName).getFieldNames(datasourceName);
    }

    public static List<String> getFieldAnalyzers(String datasourceName) {
        return getFormCache(datasourceName).getFieldAnalyzers(datasourceName);
    }

    /**
     * get or create FormCache for a pkgName
     */
    private static IndexFormStore getFormCache(String pkgName) {
        synchronized (lock) {
            // The lambda parameter is unused; every package gets a fresh, stateless instance.
            return cacheMap.computeIfAbsent(pkgName, npkgName -> new IndexFormStore());
        }
    }

    /**
     * save SearchableEntity
     *
     * @param context         context
     * @param searchableEntity searchableEntity
     * @param pkgName          pkgName
     * @return RetCode
     */
    public static int saveSearchableEntity(Context context, SearchableEntity searchableEntity, String pkgName) {
        // save SearchableEntity
        String jsonStr = searchableEntity.toJsonObj().toString();
        if (TextUtils.isEmpty(jsonStr)) {
            DSLog.et("IndexFormManager", "searchableEntity to json string returns null");
            return SearchResult.ILLEGAL_ARGUMENT.getRetCode();
        }
        SharedPreferences.Editor editor = context.getSharedPreferences("searchable_entity",
            Context.MODE_MULTI_PROCESS).edit();
        editor.putString(pkgName, jsonStr);
        if (!editor.commit()) {
            return SearchResult.FILE_RW_EXCEPTION.getRetCode();
        }
        return SearchResult.SUCCESS.getRetCode();
    }

    /**
     * retrieve SearchableEntity
     *
     * @param context context
     * @param pkgName  pkgName
     * @return SearchableEntity
     */
    public static SearchableEntity getSearchableEntity(Context context, String pkgName) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("searchable_entity",
            Context.MODE_MULTI_PROCESS);
        SearchableEntity searchableEntity = new SearchableEntity();
        String jsonStr = sharedPreferences.getString(pkgName, "");
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(jsonStr);
            searchableEntity.fromJsonObj(jsonObject);
        } catch (JSONException e) {
            DSLog.et("IndexFormManager", "searchableEntity from json exception: " + e.getMessage());
            return null;
        }
        return searchableEntity;
    }

    /**
     *  get Searchable Entity List
     * @param context  context
     * @return SearchableEntity List
     */
    public static List<SearchableEntity> getSearchableEntities(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("searchable_entity",
                Context.MODE_MULTI_PROCESS);
        // Only the keys are taken from this map; each value is read again through getString.
        Map<String, ? extends Object> map = sharedPreferences.getAll();
        List<SearchableEntity> searchableEntities = new ArrayList<>(map.size());
        try {
            for (String pkgName : map.keySet()) {
                String jsonStr = sharedPreferences.getString(pkgName, "");
                JSONObject jsonObject = new JSONObject(jsonStr);
                SearchableEntity searchableEntity = new SearchableEntity().fromJsonObj(jsonObject);
                searchableEntities.add(searchableEntity);
            }
            return searchableEntities;
        } catch (JSONException e) {
            DSLog.et("IndexFormManager", "getSearchableEntityList jsonException " + e.getMessage());
        }
        return Collections.emptyList();
    }

    /**
     * get the version of third-party index
     *
     * @param context context
     * @param pkgName  pkgName
     * @return third index version
     */
    public static int getThirdIndexVersion(Context context, String pkgName) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("searchServiceProperty",
                Context.MODE_PRIVATE);
        return sharedPreferences.getInt("thirdIndexVersion_" + pkgName, 0);
    }

    /**
     * set the version of third-party index
     *
     * @param context context
     * @param pkgName  pkgName
     * @param version version
     * @return whether the write succeeded
     */
    public static boolean setThirdIndexVersion(Context context, String pkgName, int version) {
        SharedPreferences.Editor editor = context.getSharedPreferences("searchServiceProperty",
                Context.MODE_PRIVATE).edit();
        editor.putInt("thirdIndexVersion_" + pkgName, version);
        return editor.commit();
    }

    /**
     * get the version of Index
     *
     * @param context context
     * @param pkgName  pkgName
     * @return version
     */
    public static int getIndexVersion(Context context, String pkgName) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("searchServiceProperty",
                Context.MODE_PRIVATE);
        return sharedPreferences.getInt("indexVersion_" + pkgName, 0);
    }

    /**
     * get the version of PoissonIndex
     *
     * @param context context
     * @param pkgName  pkgName
     * @return PoissonIndex version
     */
    public static int getPoissonIndexVersion(Context context, String pkgName) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("searchServiceProperty",
                Context.MODE_PRIVATE);
        return sharedPreferences.getInt("poissonIndexVersion_" + pkgName, 0);
    }

    /**
     * whether it is a donation app
     *
     * @param context context
     * @param pkgName  pkgName
     * @return is donation app
     */
    public static boolean isDonationApp(Context context, String pkgName) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("isDonationApp",
                Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(pkgName, false);
    }

    /**
     * mark as donation app
     *
     * @param context context
     * @param pkgName  pkgName
     * @return whether the write succeeded
     */
    public static boolean setDonationApp(Context context, String pkgName) {
        SharedPreferences.Editor editor = context.getSharedPreferences("isDonationApp", Context.MODE_PRIVATE)
                .edit();
        editor.putBoolean(pkgName, true);
        return editor.commit();
    }

    /**
     * whether it is a third-party app
     *
     * @param context context
     * @param pkgName  pkgName
     * @return third-party app
     */
    public static boolean isThirdApp(Context context, String pkgName) {
        if ("thirdDonationApp".equals(pkgName)) {
            return true;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("isThirdApp", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(pkgName, false);
    }

    /**
     * mark as a third-party app
     *
     * @param context context
     * @param pkgName  pkgName
     * @return whether the write succeeded
     */
    public static boolean setThirdApp(Context context, String pkgName) {
        SharedPreferences.Editor editor = context.getSharedPreferences("isThirdApp", Context.MODE_PRIVATE).edit();
        editor.putBoolean(pkgName, true);
        return editor.commit();
    }

    /**
     * set the version of index
     *
     * @param context context
     * @param pkgName pkgName
     * @param version version
     * @return whether the write succeeded
     */
    public static boolean setIndexVersion(Context context, String pkgName, int version) {
        SharedPreferences.Editor editor = context.getSharedPreferences("searchServiceProperty",
                Context.MODE_PRIVATE).edit();
        editor.putInt("indexVersion_" + pkgName, version);
        return editor.commit();
    }

    /**
     * set the version of PoissonIndex
     *
     * @param context context
     * @param pkgName pkgName
     * @param version version
     * @return whether the write succeeded
     */
    public static boolean setPoissonIndexVersion(Context context, String pkgName, int version) {
        SharedPreferences.Editor editor = context.getSharedPreferences("searchServiceProperty",
                Context.MODE_PRIVATE).edit();
        editor.putInt("poissonIndexVersion_" + pkgName, version);
        return editor.commit();
    }

    /**
     * Returns the field name of the first non-null form that is flagged as primary key. Returns
     * null when the list is null or empty, or when no form is flagged.
     */
    public static String getPrimaryKeyName(List<IndexForm> indexForms) {
        if (indexForms == null || indexForms.isEmpty()) {
            return null;
        }
        for (IndexForm indexForm : indexForms) {
            if (indexForm == null) {
                continue;
            }
            // Auto-unboxing throws if isPrimaryKey returns null.
            Boolean primaryKey = indexForm.isPrimaryKey();
            if (primaryKey) {
                return indexForm.getIndexFieldName();
            }
        }
        return null;
    }

    /**
     * remove searchableEntity
     *
     * @param pkgName pkgName
     * @return write result
     */
    public static int removeSearchableEntity(String pkgName) {
        // Returns 1 on a successful commit. Returns 0 when there is no context or the commit
        // fails.
        SharedPreferences.Editor editor = IndexFormManager.getEditor("searchable_entity");
        if (editor == null) {
            return 0;
        }
        boolean flag = editor.remove(pkgName).commit();
        return flag ? 1 : 0;
    }

    /**
     * get editor by pkgName
     *
     * @param pkgName pkgName
     * @return editor
     */
    public static SharedPreferences.Editor getEditor(String pkgName) {
        Context context = ServiceHolder.getContext();
        if (context == null) {
            DSLog.et("IndexFormManager", "context is null, get editor failed");
            return null;
        }
        return context.getSharedPreferences(pkgName, Context.MODE_MULTI_PROCESS).edit();
    }
}
