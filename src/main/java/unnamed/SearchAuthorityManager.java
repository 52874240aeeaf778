/*
 * Manages which calling package may search which target package, storing each grant as a
 * SearchAuthorityItem pair. Each pair lives both in the database reached through DatabaseProxy and
 * in the in-memory list authorityItems. loadAuthorityItems fills that list from the database, and
 * setAuthority writes the database first, then mirrors a successful change into the list.
 * checkAuthority asks the database directly, while checkCallingAuthorityInternal reads only the
 * list, so the list must be loaded before cache-based checks can grant anything beyond the fixed
 * search package. Access checks run from checkAccess through checkPermissionWithSwitch and
 * checkPermission into checkCallingAuthorityInternal, returning 0 to allow and -1 to refuse;
 * setAuthority and checkAuthority return SearchResult codes.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Binder;

import com.huawei.nb.database.DatabaseProxy;
import com.huawei.nb.database.bean.SearchAuthorityItem;
import com.huawei.nb.searchmanager.client.exception.SearchResult;
import com.huawei.nb.searchmanager.utils.TextUtils;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * SearchAuthorityManager
 */
public class SearchAuthorityManager {
    private static final String TAG = "SearchAuthority";

    private static final Object instanceLock = new Object();
    private static SearchAuthorityManager instance;

    /**
     * A copy-on-write list lets the authority checks iterate over a snapshot while add and remove
     * calls change the list.
     */
    private List<SearchAuthorityItem> authorityItems = new CopyOnWriteArrayList<>();

    private final String photosPackageName = "com.huawei.photos";

    private final String photosSignature;

    private SearchAuthorityManager() {
        // The signature is the lowercase hex SHA-256 of the package name string itself, 64
        // characters long, or null if the digest is unavailable.
        this.photosSignature = sha256Hex("SHA-256", photosPackageName);
    }

    /**
     * getInstance
     *
     * @return SearchAuthorityManager
     */
    public static SearchAuthorityManager getInstance() {
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new SearchAuthorityManager();
            }
            return instance;
        }
    }

    public String getPhotosPackageName() {
        return photosPackageName;
    }

    public String getPhotosSignature() {
        return photosSignature;
    }

    /**
     * loadAuthorityItems
     */
    public void loadAuthorityItems() {
        // Rows found are appended to whatever the list already holds; nothing is cleared first.
        QueryBuilder query = new QueryBuilder(SearchAuthorityItem.class.getSimpleName());
        // Only rows with both names set are loaded, which lets the checks below call equals on
        // either name of a cached item.
        query.whereNotNull("pkgName").and().whereNotNull("callingPkgName");
        List<SearchAuthorityItem> list = DatabaseProxy.getInstance().queryList(query, SearchAuthorityItem.class);
        if (!list.isEmpty()) {
            DSLog.it(TAG, "load search authority item size " + list.size());
            authorityItems.addAll(list);
        }
    }

    /**
     * setAuthority
     *
     * @param authorityPkg String
     * @param isAdd boolean
     * @param pkgName String
     * @return int
     */
    public int setAuthority(String authorityPkg, boolean isAdd, String pkgName) {
        // The item is built up front but is stored only when the pair is new and isAdd is true.
        SearchAuthorityItem authorityItem = new SearchAuthorityItem(authorityPkg, pkgName);
        return updateAuthority(authorityPkg, isAdd, pkgName, authorityItem);
    }

    /**
     * The outcome depends on whether the database already holds the pair. Adding an existing pair
     * changes nothing, and removing it deletes both the rows and the cached copies. Adding a new
     * pair inserts and caches it, and removing a missing pair does nothing. Every case reports
     * SUCCESS unless a database write fails.
     */
    private int updateAuthority(String authorityPkg, boolean isAdd, String pkgName, SearchAuthorityItem authorityItem) {
        List<SearchAuthorityItem> list = new ArrayList<>();
        list.add(authorityItem);
        QueryBuilder query = new QueryBuilder(SearchAuthorityItem.class.getSimpleName());
        query.whereEquals("pkgName", authorityPkg).and()
                .whereEquals("callingPkgName", pkgName);
        List<SearchAuthorityItem> queryList = DatabaseProxy.getInstance()
                .queryList(query, SearchAuthorityItem.class);
        // Existence is judged from the database, not from the cached list.
        if (!queryList.isEmpty()) {
            if (isAdd) {
                DSLog.it(TAG, "authority for packageName %s and callingPkgName %s has been added",
                    authorityPkg, pkgName);
                return SearchResult.SUCCESS.getRetCode();
            } else {
                // The database delete comes first; if it fails, the cached list is left as it was
                // and DB_EXCEPTION is returned.
                if (!DatabaseProxy.getInstance().deleteAll(queryList, SearchAuthorityItem.class)) {
                    return SearchResult.DB_EXCEPTION.getRetCode();
                }
                int authoritySize = authorityItems.size();
                // walk backwards so removals do not shift the indices still to visit
                for (int index = authoritySize - 1; index >= 0; index--) {
                    SearchAuthorityItem item = authorityItems.get(index);
                    // Every cached copy of the pair is removed, so if the list held it twice, both
                    // copies go.
                    if (item.getPkgName().equals(authorityPkg) && item.getCallingPkgName().equals(pkgName)) {
                        authorityItems.remove(index);
                    }
                }
                return SearchResult.SUCCESS.getRetCode();
            }
        }

        if (isAdd) {
            // Inserting before caching keeps a pair whose insert failed out of the list.
            if (!DatabaseProxy.getInstance().insertAll(list, SearchAuthorityItem.class)) {
                return SearchResult.DB_EXCEPTION.getRetCode();
            }
            authorityItems.add(authorityItem);
            DSLog.it(TAG, "authority for packageName %s and callingPkgName %s added success",
                authorityPkg, pkgName);
            return SearchResult.SUCCESS.getRetCode();
        } else {
            DSLog.it(TAG, "authority for packageName %s and callingPkgName %s has already removed",
                authorityPkg, pkgName);
            return SearchResult.SUCCESS.getRetCode();
        }
    }

    /**
     * checkAuthority
     *
     * @param pkgName String
     * @param callingPackage String
     * @return int
     */
    public int checkAuthority(String pkgName, String callingPackage) {
        // This check reads the database rather than the cached list, and any matching row is
        // enough to grant.
        QueryBuilder query = new QueryBuilder(SearchAuthorityItem.class.getSimpleName());
        query.whereEquals("pkgName", pkgName).and()
                .whereEquals("callingPkgName", callingPackage);
        List<SearchAuthorityItem> list = DatabaseProxy.getInstance().queryList(query, SearchAuthorityItem.class);
        if (!list.isEmpty()) {
            return SearchResult.PERMISSION_GRANTED.getRetCode();
        }
        return SearchResult.PERMISSION_DENIED.getRetCode();
    }

    /**
     * removeDefaultAuthorities
     *
     * @return boolean
     */
    public boolean removeDefaultAuthorities() {
        // Starts true so that, with no matching rows, the method reports success and removeAll
        // below removes nothing.
        boolean isDeleteSuccess = true;
        QueryBuilder query = new QueryBuilder(SearchAuthorityItem.class.getSimpleName());
        // Only rows whose defaultFlag is 0 are selected for removal.
        query.whereNotNull("pkgName").and().whereNotNull("callingPkgName")
                .and().whereEquals("defaultFlag", 0);
        List<SearchAuthorityItem> list = DatabaseProxy.getInstance().queryList(query, SearchAuthorityItem.class);
        DSLog.it(TAG, "get authority items size:" + list.size());
        if (list.size() > 0) {
            isDeleteSuccess = DatabaseProxy.getInstance().deleteAll(list, SearchAuthorityItem.class);
        }

        if (isDeleteSuccess) {
            // removeAll matches by equals, so a cached item leaves only if SearchAuthorityItem
            // equality treats it as equal to one of the queried rows.
            authorityItems.removeAll(list);
            DSLog.it(TAG, "delete authority items success,delete size:%s,remain size:%s", list.size(),
                    authorityItems.size());
        }

        return isDeleteSuccess;
    }

    /**
     * sha256Hex
     *
     * @param algorithm String
     * @param str String
     * @return String
     */
    public static String sha256Hex(String algorithm, String str) {
        // Any algorithm name MessageDigest knows can be passed; the photos signature uses SHA-256.
        // A null string skips hashing entirely.
        if (str != null) {
            try {
                MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
                messageDigest.update(str.getBytes(StandardCharsets.UTF_8));
                byte[] digestArray = messageDigest.digest();
                StringBuilder builder = new StringBuilder();
                for (byte byteData : digestArray) {
                    // Masking with 0xFF turns a negative byte into 0 to 255. For example, byte -1
                    // becomes 255 and then ff, rather than ffffffff.
                    String hex = Integer.toHexString(byteData & 0xFF);
                    // Single-digit values are padded so every byte gives two characters. For
                    // example, 10 becomes a and then 0a.
                    if (hex.length() == 1) {
                        builder.append('0');
                    }
                    builder.append(hex);
                }
                return builder.toString();
            } catch (NoSuchAlgorithmException e) {
                DSLog.et(TAG, "Encrypt String has exception: " + e.getMessage());
            }
        }
        // Null comes back for a null input or an unknown algorithm name.
        return null;
    }

    /**
     * check permission
     *
     * @param context Context
     * @param packageName String
     * @param callingPkgName String
     * @param isNeedCheckSwitch boolean
     * @return int
     */
    public int checkPermission(Context context, String packageName, String callingPkgName, boolean isNeedCheckSwitch) {
        // The user switch check uses the user id derived from the Binder calling uid, and it runs
        // before the context and name checks below.
        if (isNeedCheckSwitch) {
            SearchSwitchManager switchManager = SearchSwitchManager.getInstance();
            if (!switchManager.checkAccess(context, packageName, UserUtils.getUserId(Binder.getCallingUid()))) {
                DSLog.et(TAG, "checkPermission user privacy statement, switch is off");
                return -1;
            }
        }

        // A null or empty calling package name is refused with -1 before any package lookup.
        if (context == null || TextUtils.isEmpty(callingPkgName)) {
            DSLog.et(TAG, "context is null or calling package name is null " + callingPkgName);
            return -1;
        }
        return checkPackageExists(context, callingPkgName);
    }

    private int checkPackageExists(Context context, String packageName) {
        // Returns 0 only when the package manager resolves application info for the name; every
        // failure path returns -1.
        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            DSLog.et(TAG, "package manager is null");
            return -1;
        }
        try {
            ApplicationInfo pkgInfo = pm.getApplicationInfo(packageName, 1048576);
            if (pkgInfo == null) {
                DSLog.et(TAG, "pkgInfo is null for " + packageName);
                return -1;
            }
        } catch (Exception e) {
            // Any exception from the lookup is caught here, not just NameNotFoundException.
            DSLog.et(TAG, "checkPermission throws NameNotFoundException for " + e.getMessage());
            return -1;
        }
        return 0;
    }

    /**
     * checkPermissionWithSwitch
     *
     * @param context Context
     * @param pkgName String
     * @param callingPkg String
     * @param isNeedCheckPermission boolean
     * @param isCompareAuthorityItem boolean
     * @return int
     */
    public int checkPermissionWithSwitch(Context context, String pkgName, String callingPkg,
                                         boolean isNeedCheckPermission, boolean isCompareAuthorityItem) {
        // The flag passed in controls only the user switch step; the PermissionCheck step after it
        // always runs.
        int ret = checkPermission(context, pkgName, callingPkg, isNeedCheckPermission);
        if (ret == -1) {
            DSLog.et(TAG, "check user switch and system app failed");
            return ret;
        }
        return checkCallingAuthorityInternal(context, pkgName, callingPkg, true, isCompareAuthorityItem);
    }

    /**
     * checkCallingAuthority
     *
     * @param context Context
     * @param pkgName String
     * @param callingPkg String
     * @param isCompareAuthorityItem boolean
     * @return int
     */
    public int checkCallingAuthority(Context context, String pkgName, String callingPkg,
                                             boolean isCompareAuthorityItem) {
        // Skips the user switch and installed-package steps but keeps the PermissionCheck step.
        return checkCallingAuthorityInternal(context, pkgName, callingPkg, true, isCompareAuthorityItem);
    }

    private int checkCallingAuthorityInternal(Context context, String pkgName, String callingPkg,
                                             boolean isNeedCheckPermission, boolean isCompareAuthorityItem) {
        // PermissionCheck is built with the calling package and must accept it before any
        // authority lookup happens.
        if (isNeedCheckPermission) {
            PermissionCheck permissionCheck = new PermissionCheck(context, callingPkg);
            if (!permissionCheck.checkPermission(callingPkg)) {
                DSLog.et(TAG, "callingPkg " + callingPkg + " does not exist in pkg list");
                return -1;
            }
        }
        // The fixed search package is allowed without consulting the cached list.
        if ("com.huawei.search".equals(callingPkg)) {
            return 0;
        }
        // Only the cached list is searched. With isCompareAuthorityItem false, any entry for the
        // calling package grants access. For example, if the list holds (A, C), caller C asking
        // for B gets -1 when comparing and 0 when not.
        for (SearchAuthorityItem authority : this.authorityItems) {
            if (authority.getCallingPkgName().equals(callingPkg)
                    && (!isCompareAuthorityItem || authority.getPkgName().equals(pkgName))) {
                return 0;
            }
        }
        DSLog.et(TAG, "no authority item match for pkgName " + pkgName + " and callingPkg " + callingPkg);
        return -1;
    }

    /**
     * Runs the full chain: user switch, installed package, PermissionCheck, and a cached entry
     * matching both names.
     */
    public int checkAccess(Context context, String pkgName, String callingPackage) {
        return checkPermissionWithSwitch(context, pkgName, callingPackage, true, true);
    }

    /**
     * checkAuthorityNoPackageCheck
     *
     * @param context Context
     * @param pkgName String
     * @param callingPkg String
     * @param isCompareAuthorityItem boolean
     * @return int
     */
    public int checkAuthorityNoPackageCheck(Context context, String pkgName, String callingPkg,
                                                    boolean isCompareAuthorityItem) {
        // Skips PermissionCheck, so only the fixed package and the cached list decide.
        return checkCallingAuthorityInternal(context, pkgName, callingPkg, false, isCompareAuthorityItem);
    }
}
