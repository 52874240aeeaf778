/*
 * Serves a binder interface through which apps register index forms, write, delete and search
 * index data, and manage change listeners, death binders and searchable entities, forwarding the
 * work to IndexFormManager and a GlobalSearchManager backend. Nearly every public call first
 * rejects empty arguments and then runs checkPermission, which ties the binder caller's uid to the
 * claimed calling package and requires the target package to be the caller's own or, for callers
 * in trustedPackages, the shared thirdDonationApp index. resolveIndexName maps a package either to
 * its own index or, once donation migration v2 is on and the migration flags are set, to the
 * shared donation index. Writes then pass the size check in isIndexStale and are tagged by
 * markIndexFlags before reaching the backend, while successful form registration records
 * first-time version and app flags through applyFirstTimeFlags.
 */
package com.huawei.searchservice.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.SharedMemory;

import com.huawei.nb.searchmanager.callback.IIndexChangeCallback;
import com.huawei.nb.searchmanager.client.ISearchSession;
import com.huawei.nb.searchmanager.client.exception.SearchResult;
import com.huawei.nb.searchmanager.client.model.IndexData;
import com.huawei.nb.searchmanager.client.model.IndexForm;
import com.huawei.nb.searchmanager.client.model.SearchableEntity;
import com.huawei.nb.searchmanager.client.schema.IndexSchemaType;
import com.huawei.nb.searchmanager.service.ClientInfo;
import com.huawei.nb.searchmanager.service.IndexInfo;
import com.huawei.nb.searchmanager.service.GlobalSearchManager;
import com.huawei.nb.searchmanager.utils.IndexCompatibilityUtils;
import com.huawei.nb.searchmanager.utils.TextUtils;
import com.huawei.nb.searchmanager.utils.DeviceNameUtils;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.IndexFormManager;
import unnamed.ConfigManager;
import unnamed.PublicIndexManager;
import unnamed.DonationUtils;
import unnamed.FileUtils3;
import unnamed.IndexUtils;
import unnamed.PkgNameUtils;
import unnamed.UserUtils;

/**
 * The binder caller's uid and pid are read from Binder inside each method, so these methods give
 * correct identities only while they run on the binder thread that is handling the incoming
 * transaction.
 */
public class HOSPSearchServiceStub extends IHOSPSearchServiceCall.Stub {
    private static final String TAG = "HOSPSearchServiceStub";

    /**
     * Name of the SharedPreferences file whose keys setIndexForm counts to decide whether the
     * shared donation index may be marked as migrated.
     */
    private static final String THIRD_APP_PKG_LIST = "isThirdApp";

    /**
     * Serves both as the name of the shared donation index and as the key of the migration marker
     * kept by DonationUtils; checkPermission lets listed callers target it, and checkIndexSize
     * gives it its own, larger size limit.
     */
    private static final String THIRD_DONATION_APP = "thirdDonationApp";

    private static final int PKG_SETUP = 1;

    private Context context;

    /**
     * Backend obtained once through getInstance in the constructor; every data, search, listener
     * and death-binder call is forwarded to it.
     */
    private GlobalSearchManager searchBackend;

    /**
     * Starts at 0 (PKG_SETUP - 1) and becomes PKG_SETUP when setIndexForm handles a donation
     * package whose index name equals its package name; setSetupFlag can overwrite it with any
     * value.
     */
    private int setupFlag = PKG_SETUP - 1;

    /**
     * Packages listed here may register forms on the shared donation index on behalf of others,
     * skip the third-app and donation flags in markThirdAppFlag and markDonationFlag, and, when
     * named as pkgName, keep their index in getIndexFormVersion even without expiry support.
     */
    private List<String> trustedPackages = Arrays.asList("com.huawei.ohos.search");

    /**
     * Keeps the context for package manager, preference and flag lookups; the constructor is
     * package-private, so only code in this package can create the stub.
     */
    HOSPSearchServiceStub(Context context) {
        this.context = context;
        searchBackend = GlobalSearchManager.getInstance(context);
    }

    public void setSetupFlag(int flag) {
        this.setupFlag = flag;
    }

    /**
     * Passes only when isCallingPackageMatch accepts `from` for the current binder caller and
     * either `to` equals `from` or `to` is thirdDonationApp and `from` is in trustedPackages.
     * Example: from "a.b", to "a.b" with a matching uid passes; from "a.b", to "c.d" fails and is
     * logged. Callers pass (callingPkgName, pkgName), so `from` is the claimed caller and `to` is
     * the target.
     */
    private boolean checkPermission(String from, String to) {
        if (isCallingPackageMatch(from)) {
            if (to.equals(from)
                    || (THIRD_DONATION_APP.equals(to) && trustedPackages.contains(from))) {
                return true;
            }
        }

        DSLog.wt(TAG, "permission deny, to:%s, from:%s", to, from);

        return false;
    }

    /**
     * Registers index forms for pkgName and returns IndexFormManager's result (1 means success) or
     * 0 on any rejection. A request follows one of three routes: the package's own index, the
     * package's own index while v2 migration is off, or, with v2 on, whatever resolveIndexName
     * picks, which may be the shared donation index.
     */
    @Override
    public int setIndexForm(
            String pkgName, int formVersion, List<IndexForm> indexForms, String callingPkgName) {
        if (TextUtils.isEmpty(pkgName)
                || TextUtils.isEmpty(callingPkgName)
                || indexForms == null
                || indexForms.isEmpty()) {
            DSLog.wt(TAG, "Failed to setIndexForm, error: null input parameter");
            return 0;
        }

        if (!checkPermission(callingPkgName, pkgName)) {
            DSLog.wt(TAG, "setIndexForm cannot obtain permission, %s, %s", pkgName, callingPkgName);
            return 0;
        }

        // Until the donation migration marker is set, a request that targets thirdDonationApp must
        // first pass ensureDonationIndexCompatible, which may wipe the old shared index; every
        // other pkgName passes that check unchanged.
        if (!DonationUtils.isMigrated(context, THIRD_DONATION_APP)) {
            if (!ensureDonationIndexCompatible(pkgName)) {
                DSLog.wt(
                        TAG,
                        "setIndexForm checkDonationIndex failed, %s, %s",
                        pkgName,
                        callingPkgName);
                return 0;
            }
        }

        // 1.common app setIndexForm as the default index
        if (FileUtils3.isNotDonationPackage(pkgName)
                || !pkgName.equals(PkgNameUtils.packageToIndexName(pkgName))) {
            // Ordinary packages, and donation packages whose index name differs from their package
            // name, register under their own index name and stop here.
            return setIndexFormWith(
                    pkgName,
                    formVersion,
                    indexForms,
                    callingPkgName,
                    PkgNameUtils.packageToIndexName(pkgName));
        }

        // 2.donation app setIndexForm as the default index in don v1
        setSetupFlag(PKG_SETUP);
        // With v2 migration off, a donation package still registers under its own index name,
        // after setupFlag has been set.
        if (!FileUtils3.isDonationMigrateV2Enabled(0)) {
            return setIndexFormWith(
                    pkgName,
                    formVersion,
                    indexForms,
                    callingPkgName,
                    PkgNameUtils.packageToIndexName(pkgName));
        }

        // 3.donation app setIndexForm as the 3rd index in don v2
        if (!DonationUtils.isMigrated(context, THIRD_DONATION_APP)) {
            // The marker is set only when the third-app preference file holds no keys besides one
            // fixed package that is removed first, and IndexUtils.isHisearchMigrationNeeded
            // returns true.
            SharedPreferences sp =
                    context.getSharedPreferences(THIRD_APP_PKG_LIST, Context.MODE_PRIVATE);
            Set<String> pkgList = sp.getAll().keySet();
            pkgList.remove("com.huawei.photos");
            // Example: if the file holds only that fixed package, the key set becomes empty, and
            // if migration is needed the marker is stored, so the resolveIndexName call just below
            // can already return the shared index.
            if (pkgList.size() == 0 && IndexUtils.isHisearchMigrationNeeded(context, 0)) {
                DonationUtils.setMigrated(context, THIRD_DONATION_APP);
            }
        }

        // resolveIndexName runs after the marker may have been set, so the same request can be the
        // first one routed to the shared donation index.
        String indexName = resolveIndexName(pkgName);
        if (!THIRD_DONATION_APP.equals(indexName)) {
            return setIndexFormWith(pkgName, formVersion, indexForms, callingPkgName, indexName);
        }

        // On the shared index, forms are stored only if none exist yet, after
        // DonationUtils.updateIndexForms has processed the caller's list. Later donors keep the
        // stored forms, and result stays 1, so first-time flags are still recorded for each
        // caller.
        int result = 1;
        if (IndexFormManager.getIndexForms(indexName) == null) {
            DonationUtils.updateIndexForms(indexForms);
            result = IndexFormManager.setIndexForms(
                    indexName, formVersion, indexForms, IndexSchemaType.CUSTOM);
        }
        // indexName is thirdDonationApp here, so the version initialised is the shared index's,
        // while the third-app and donation flags still go to the caller.
        applyFirstTimeFlags(indexName, callingPkgName, result);
        return result;
    }

    /**
     * Stores the forms under indexName as a custom schema and then records first-time flags keyed
     * by pkgName, from which initIndexVersion derives the index name again.
     */
    private int setIndexFormWith(
            String pkgName,
            int formVersion,
            List<IndexForm> indexForms,
            String callingPkgName,
            String indexName) {
        int result = IndexFormManager.setIndexForms(
                indexName, formVersion, indexForms, IndexSchemaType.CUSTOM);
        applyFirstTimeFlags(pkgName, callingPkgName, result);
        return result;
    }

    /**
     * Each helper acts only when result is 1. The shared donation index version is initialised on
     * every successful registration, whatever the package, together with the version of the given
     * package's index.
     */
    private void applyFirstTimeFlags(String pkgName, String callingPkgName, int result) {
        initIndexVersion(result, THIRD_DONATION_APP);
        initIndexVersion(result, pkgName);
        markThirdAppFlag(result, callingPkgName);
        markDonationFlag(result, callingPkgName);
    }

    /**
     * Returns true for any index other than thirdDonationApp. For that index, an incompatible text
     * index is deleted and its forms cleared; the version is reset to 4 only when clearing returns
     * 1, and a failed clear returns false, so setIndexForm rejects the call.
     */
    private boolean ensureDonationIndexCompatible(String indexName) {
        if (!THIRD_DONATION_APP.equals(indexName)) {
            return true;
        }

        if (IndexCompatibilityUtils.isTextIndexCompatible(context, indexName)) {
            return true;
        }

        // The on-disk index is deleted before the forms are cleared, so even when clearing fails
        // the old index data is already gone.
        new PublicIndexManager().deleteIndexByName(
                FileUtils3.getPackageRelativePath(indexName));
        if (IndexFormManager.clearIndexForms(indexName) == 1) {
            DSLog.it(
                    TAG, "donation index not compatible, so set current index version:4");
            IndexFormManager.setIndexVersion(
                    context, indexName, 4);
            return true;
        }

        DSLog.e(
                TAG,
                "donation index not compatible and set current index version error: 4");
        return false;
    }

    /**
     * Sets the donation-app flag for the caller's index the first time a registration succeeds.
     * Callers in trustedPackages are skipped, and an existing flag is left as it is, so repeated
     * registrations change nothing.
     */
    private void markDonationFlag(int result, String callingPkgName) {
        if (result == 1) {
            if (trustedPackages.contains(callingPkgName)) {
                return;
            }

            String indexName = PkgNameUtils.packageToIndexName(callingPkgName);
            if (!IndexFormManager.isDonationApp(context, indexName)) {
                DSLog.it(TAG,
                        "it is first time setIndexForm, so set isDonationApp flag:" + indexName);
                IndexFormManager.setDonationApp(context, indexName);
            }
        }
    }

    /**
     * Sets the third-app flag and a third index version of 1 together, only when the flag is not
     * yet set, so a later re-registration never resets that version. Callers in trustedPackages
     * are skipped.
     */
    private void markThirdAppFlag(int result, String callingPkgName) {
        if (result == 1) {
            if (trustedPackages.contains(callingPkgName)) {
                return;
            }

            String indexName = PkgNameUtils.packageToIndexName(callingPkgName);
            if (!IndexFormManager.isThirdApp(context, indexName)) {
                DSLog.it(TAG,
                        "it is first time setIndexForm, so set isThirdApp flag:" + indexName);
                IndexFormManager.setThirdApp(context, indexName);
                IndexFormManager.setThirdIndexVersion(
                        context, indexName, 1);
            }
        }
    }

    /**
     * A stored version of 0 counts as unset; only then is it set to 4, so an index that already
     * has a version keeps it.
     */
    private void initIndexVersion(int result, String pkgName) {
        if (result == 1) {
            String indexName = PkgNameUtils.packageToIndexName(pkgName);
            if (IndexFormManager.getIndexVersion(context, indexName) == 0) {
                DSLog.it(
                        TAG,
                        "it is first time setIndexForm, so set current index version:4 pkgName:"
                                + pkgName);
                IndexFormManager.setIndexVersion(context,
                        indexName,
                        4);
            }
        }
    }

    /**
     * Like setIndexForm but with a caller-chosen schema type and no donation routing: forms always
     * go under pkgName's own index name, and only the version and third-app flags are recorded. An
     * empty list is refused only for the custom schema code; for example, type CUSTOM with an
     * empty list returns 0, while another type with an empty list is stored.
     */
    @Override
    public int setIndexFormSchema(String pkgName, int formVersion, List<IndexForm> indexForms,
            int type, String callingPkgName) {
        if (TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(callingPkgName)
                || indexForms == null
                || (indexForms.isEmpty() && type == IndexSchemaType.CUSTOM.getSchemaCode())) {
            DSLog.wt(TAG, "Failed to setIndexForm with schema, error: null input parameter");
            return 0;
        }

        if (!checkPermission(callingPkgName, pkgName)) {
            DSLog.wt(TAG,
                    "setIndexForm with schema cannot obtain permission, %s, %s",
                    pkgName,
                    callingPkgName);
            return 0;
        }
        int result = IndexFormManager.setIndexForms(PkgNameUtils.packageToIndexName(pkgName),
                formVersion, indexForms, IndexSchemaType.getSchemaType(type));

        initIndexVersion(result, pkgName);
        markThirdAppFlag(result, pkgName);
        return result;
    }

    /**
     * Returns null on bad input or denied permission, and also when no forms are stored. Reads
     * always use pkgName's own index name, never the shared donation index.
     */
    @Override
    public List<IndexForm> getIndexForm(String pkgName, String callingPkgName) {
        if (TextUtils.isEmpty(pkgName) ||
            TextUtils.isEmpty(callingPkgName)) {
            DSLog.wt(TAG, "Failed to getIndexForm, error: null input parameter");
            return null;
        }

        if (!checkPermission(callingPkgName, pkgName)) {
            DSLog.wt(TAG, "getIndexForm cannot obtain permission, %s, %s", pkgName, callingPkgName);
            return null;
        }

        List<IndexForm> indexForms = IndexFormManager.getIndexForms(
            PkgNameUtils.packageToIndexName(pkgName));
        if (indexForms == null) {
            DSLog.wt(TAG, "indexForms of %s is null", pkgName);
        }

        return indexForms;
    }

    /**
     * Returns -4 for bad input or denied permission, the negative stored value when no forms
     * exist, -5 after wiping an incompatible index or one without expiry support, and otherwise
     * the stored form version.
     */
    @Override
    public int getIndexFormVersion(String pkgName, String callingPkgName) {
        if (TextUtils.isEmpty(pkgName) ||
            TextUtils.isEmpty(callingPkgName)) {
            DSLog.wt(TAG, "Failed to getIndexFormVersion, error: null input parameter");
            return -4;
        }

        if (!checkPermission(callingPkgName, pkgName)) {
            DSLog.wt(
                TAG, "getIndexFormVersion cannot obtain permission, %s, %s", pkgName, callingPkgName);
            return -4;
        }

        String indexName = resolveIndexName(pkgName);
        int formVersion = IndexFormManager.getIndexFormVersion(indexName);
        // a donation app on the shared donation index reports that index's version
        if (THIRD_DONATION_APP.equals(indexName)
                && IndexFormManager.isDonationApp(context, pkgName)) {
            return formVersion;
        }

        // Otherwise the package's own index is checked, including a package that resolveIndexName
        // routed to the shared index but that has no donation-app flag.
        indexName = PkgNameUtils.packageToIndexName(pkgName);
        formVersion = IndexFormManager.getIndexFormVersion(indexName);
        if (formVersion < 0) {
            DSLog.wt(
                TAG,
                "version of %s is %s, hadn't set indexForm",
                pkgName,
                formVersion);
            return formVersion;
        }

        // Compatibility is checked before expiry support. An incompatible index is reset to index
        // version 4, while an index without expiry support is reset to third index version 1. In
        // both cases the on-disk index is deleted, the forms are cleared and -5 is returned.
        boolean indexCompatible =
            IndexCompatibilityUtils.isTextIndexCompatible(context, indexName);
        if (!indexCompatible) {
            DSLog.et(TAG, "getIndexFormVersion find index not compatible, so clear index");
            new PublicIndexManager().deleteIndexByName(
                    FileUtils3.getPackageRelativePath(indexName));
            if (IndexFormManager.clearIndexForms(indexName) == 1) {
                DSLog.it(TAG, "index not compatible, so set current index version:4");
                IndexFormManager.setIndexVersion(
                    context, indexName, 4);
            }
            return -5;
        }

        boolean indexSupportExpired =
            IndexCompatibilityUtils.isSupportExpired(
                context, indexName);
        // A pkgName listed in trustedPackages keeps its index even when expiry is not supported.
        if (!indexSupportExpired && !trustedPackages.contains(pkgName)) {
            DSLog.et(TAG, "getIndexFormVersion find index not SupportExpired, so clear index");
            new PublicIndexManager().deleteIndexByName(
                    FileUtils3.getPackageRelativePath(indexName));
            if (IndexFormManager.clearIndexForms(indexName) == 1) {
                DSLog.it(TAG, "index not SupportExpired, so set current third index version:1");
                IndexFormManager.setThirdIndexVersion(
                    context, indexName, 1);
            }
            return -5;
        }
        return formVersion;
    }

    /**
     * Calls only clearIndexForms on pkgName's own index name and returns its result, or 0 on
     * rejection; no index files are deleted here.
     */
    @Override
    public int clearIndexForm(String pkgName, String callingPkgName) {
        if (TextUtils.isEmpty(pkgName) ||
            TextUtils.isEmpty(callingPkgName)) {
            DSLog.wt(TAG, "Failed to clearIndexForm, error: null input parameter");
            return 0;
        }

        if (!checkPermission(callingPkgName, pkgName)) {
            DSLog.wt(
                TAG, "clearIndexForm cannot obtain permission, %s, %s", pkgName, callingPkgName);
            return 0;
        }

        return IndexFormManager.clearIndexForms(PkgNameUtils.packageToIndexName(pkgName));
    }

    /**
     * Returns true when a write may go ahead. Allowed preset packages skip the limit. Other names
     * are limited by MAX_STORE_SIZE_PER_APP (default 10485760), and thirdDonationApp by
     * MAX_STORE_SIZE_DONATION (default 524288000). A null directory from
     * FileUtils3.ensureDirectory, an IOException or a size above the limit all return false.
     */
    private boolean checkIndexSize(String pkgName, String indexName) {
        if (PkgNameUtils.isAllowedPackage(pkgName)) {
            DSLog.it(TAG, "preset app %s index data no threshold", pkgName);
            return true;
        }

        try {
            long thresHold =
                ConfigManager.loadConfigs().getLong("MAX_STORE_SIZE_PER_APP", 10485760L);
            if (THIRD_DONATION_APP.equals(pkgName)) {
                thresHold = ConfigManager.loadConfigs().getLong(
                        "MAX_STORE_SIZE_DONATION", 524288000L);
            }

            File indexFile = FileUtils3.ensureDirectory(
                    FileUtils3.getDataDir().getCanonicalPath(), indexName);

            if (indexFile == null) {
                DSLog.it(TAG, "index path %s is not exist",
                        DeviceNameUtils.anonymize(indexName));
                return false;
            }

            long size = FileUtils3.getFileSize(indexFile.getPath());
            DSLog.it(TAG, "index path %s ,size is %s",
                    DeviceNameUtils.anonymize(indexFile.getPath()), size);
            // The comparison is strict, so a size exactly equal to the threshold still passes.
            if (size > thresHold) {
                DSLog.et(TAG, "index data size over threshold %s of %s", thresHold, indexName);
                return false;
            }
            return true;
        } catch (IOException ex) {
            DSLog.it(TAG, "index path %s ,get size is error %s",
                    DeviceNameUtils.anonymize(indexName), ex.getMessage());
            return false;
        }
    }

    /**
     * Returns the input list unchanged on any early rejection, and otherwise whatever
     * insertIndexData returns. Forms are read from the resolved index, so a donor routed to the
     * shared index writes with the shared forms.
     */
    @Override
    public List<IndexData> insert(String userUuid, String pkgName, List<IndexData> indexData,
            String callingPkgName) {
        if (TextUtils.isEmpty(pkgName)
                || TextUtils.isEmpty(callingPkgName)
                || TextUtils.isEmpty(userUuid)
                || indexData == null
                || indexData.isEmpty()) {
            DSLog.wt(TAG, "Failed to insert index, error: null input parameter");
            return indexData;
        }

        if (!checkPermission(callingPkgName, pkgName)) {
            DSLog.wt(TAG, "insert IndexData cannot obtain permission, %s, %s",
                    pkgName, callingPkgName);
            return indexData;
        }

        String indexName = resolveIndexName(pkgName);
        List<IndexForm> indexForms = IndexFormManager.getIndexForms(indexName);
        if (indexForms == null) {
            DSLog.wt(TAG, "Failed to get indexForms of %s", pkgName);
            return indexData;
        }

        // The user id comes from the binder caller's uid here, whereas beginSearch and endSearch
        // use the current user id.
        int callingUid = Binder.getCallingUid();
        int userId = UserUtils.getUserId(callingUid);

        IndexInfo indexInfo = new IndexInfo(userId, userUuid, indexName);
        indexInfo.setCallingPkgName(callingPkgName);
        // The size check runs before flags are set and data is written, so an index over its limit
        // refuses the whole batch and the input list comes back.
        if (isIndexStale(pkgName, indexName, indexInfo.getIndexPath())) {
            return indexData;
        }

        // markIndexFlags only sets the type on indexInfo, so it has to run before the backend
        // receives that object.
        markIndexFlags(indexInfo, indexName, pkgName);

        return searchBackend.insertIndexData(indexInfo, indexData, indexForms);
    }

    /**
     * Same checks as insert, including the size limit, so an index over its limit also refuses
     * updates; only the backend call differs.
     */
    @Override
    public List<IndexData> update(String userUuid, String pkgName, List<IndexData> indexData,
            String callingPkgName) {
        if (TextUtils.isEmpty(pkgName)
                || TextUtils.isEmpty(callingPkgName)
                || TextUtils.isEmpty(userUuid)
                || indexData == null
                || indexData.isEmpty()) {
            DSLog.wt(TAG, "Failed to update index, error: null input parameter");
            return indexData;
        }

        if (!checkPermission(callingPkgName, pkgName)) {
            DSLog.wt(TAG, "update IndexData cannot obtain permission, %s, %s",
                    pkgName, callingPkgName);
            return indexData;
        }

        String indexName = resolveIndexName(pkgName);
        List<IndexForm> indexForms = IndexFormManager.getIndexForms(indexName);
        if (indexForms == null) {
            DSLog.wt(TAG, "Failed to get indexForms of %s", pkgName);
            return indexData;
        }

        int callingUid = Binder.getCallingUid();
        int userId = UserUtils.getUserId(callingUid);
        IndexInfo indexInfo = new IndexInfo(userId, userUuid, indexName);
        indexInfo.setCallingPkgName(callingPkgName);
        if (isIndexStale(pkgName, indexName, indexInfo.getIndexPath())) {
            return indexData;
        }

        markIndexFlags(indexInfo, indexName, pkgName);

        return searchBackend.updateIndexData(indexInfo, indexData, indexForms);
    }

    /**
     * Deletes have no size check and set no type flag. Data goes to the shared index when
     * resolveIndexName returns thirdDonationApp, and otherwise to pkgName's own index name.
     */
    @Override
    public List<IndexData> delete(String userUuid, String pkgName, List<IndexData> indexData,
            String callingPkgName) {
        if (TextUtils.isEmpty(pkgName)
                || TextUtils.isEmpty(callingPkgName)
                || TextUtils.isEmpty(userUuid)
                || indexData == null
                || indexData.isEmpty()) {
            DSLog.wt(TAG, "Failed to delete index, error: null input parameter");
            return indexData;
        }

        if (!checkPermission(callingPkgName, pkgName)) {
            DSLog.wt(TAG, "delete cannot obtain permission, %s, %s", pkgName, callingPkgName);
            return indexData;
        }

        String indexName = resolveIndexName(pkgName);
        if (THIRD_DONATION_APP.equals(indexName)) {
            return deleteIndexData(
                    userUuid,
                    THIRD_DONATION_APP,
                    indexData,
                    callingPkgName);
        }

        indexName = PkgNameUtils.packageToIndexName(pkgName);
        return deleteIndexData(userUuid, indexName, indexData, callingPkgName);
    }

    /**
     * Returns the input list when no forms are registered for indexName; otherwise the backend's
     * result is returned with the caller's user id and package attached.
     */
    private List<IndexData> deleteIndexData(
            String userUuid, String indexName, List<IndexData> indexData, String callingPkgName) {
        List<IndexForm> indexForms = IndexFormManager.getIndexForms(indexName);
        if (indexForms == null) {
            DSLog.wt(TAG, "Failed to get indexForms of %s", indexName);
            return indexData;
        }

        int callingUid = Binder.getCallingUid();
        int userId = UserUtils.getUserId(callingUid);

        IndexInfo indexInfo = new IndexInfo(userId, userUuid, indexName);
        indexInfo.setCallingPkgName(callingPkgName);

        return searchBackend.deleteIndexData(indexInfo, indexData, indexForms);
    }

    /**
     * Shared-memory version of insert that returns a SearchResult code: ILLEGAL_ARGUMENT for bad
     * input, missing forms or a failed size check, PERMISSION_DENIED when checkPermission fails,
     * and otherwise the backend's code.
     */
    @Override
    public int insertLarge(
            String userUuid,
            String pkgName,
            SharedMemory externalSharedMemory,
            SharedMemory infoSharedMemory,
            String callingPkgName) {
        if (TextUtils.isEmpty(pkgName)
                || TextUtils.isEmpty(callingPkgName)
                || TextUtils.isEmpty(userUuid)
                || externalSharedMemory == null
                || infoSharedMemory == null) {
            DSLog.wt(TAG, "Failed to insert index, error: null input parameter");
            return SearchResult.ILLEGAL_ARGUMENT.getRetCode();
        }

        if (!checkPermission(callingPkgName, pkgName)) {
            DSLog.wt(TAG, "insert IndexData cannot obtain permission, %s, %s",
                    pkgName, callingPkgName);
            return SearchResult.PERMISSION_DENIED.getRetCode();
        }

        String indexName = resolveIndexName(pkgName);

        List<IndexForm> indexForms = IndexFormManager.getIndexForms(indexName);
        if (indexForms == null) {
            DSLog.wt(TAG, "Failed to get indexForms of %s", pkgName);
            return SearchResult.ILLEGAL_ARGUMENT.getRetCode();
        }

        int callingUid = Binder.getCallingUid();
        int userId = UserUtils.getUserId(callingUid);

        IndexInfo indexInfo = new IndexInfo(userId, userUuid, indexName);
        indexInfo.setCallingPkgName(callingPkgName);
        if (isIndexStale(pkgName, indexName, indexInfo.getIndexPath())) {
            return SearchResult.ILLEGAL_ARGUMENT.getRetCode();
        }

        markIndexFlags(indexInfo, indexName, pkgName);

        return searchBackend.insertIndexShared(
                indexInfo, externalSharedMemory, infoSharedMemory, indexForms);
    }

    /**
     * Shared-memory version of update with the same return codes as insertLarge; the size check
     * applies here too.
     */
    @Override
    public int updateLarge(
            String userUuid,
            String pkgName,
            SharedMemory externalSharedMemory,
            SharedMemory infoSharedMemory,
            String callingPkgName) {
        if (TextUtils.isEmpty(pkgName)
                || TextUtils.isEmpty(callingPkgName)
                || TextUtils.isEmpty(userUuid)
                || externalSharedMemory == null
                || infoSharedMemory == null) {
            DSLog.wt(TAG, "Failed to update index, error: null input parameter");
            return SearchResult.ILLEGAL_ARGUMENT.getRetCode();
        }

        if (!checkPermission(callingPkgName, pkgName)) {
            DSLog.wt(TAG, "update IndexData cannot obtain permission, %s, %s",
                    pkgName, callingPkgName);
            return SearchResult.PERMISSION_DENIED.getRetCode();
        }

        String indexName = resolveIndexName(pkgName);
        List<IndexForm> indexForms = IndexFormManager.getIndexForms(indexName);
        if (indexForms == null) {
            DSLog.wt(TAG, "Failed to get indexForms of %s", pkgName);
            return SearchResult.ILLEGAL_ARGUMENT.getRetCode();
        }

        int callingUid = Binder.getCallingUid();
        int userId = UserUtils.getUserId(callingUid);

        IndexInfo indexInfo = new IndexInfo(userId, userUuid, indexName);
        indexInfo.setCallingPkgName(callingPkgName);
        if (isIndexStale(pkgName, indexName, indexInfo.getIndexPath())) {
            return SearchResult.ILLEGAL_ARGUMENT.getRetCode();
        }

        markIndexFlags(indexInfo, indexName, pkgName);

        return searchBackend.updateIndexShared(
                indexInfo, externalSharedMemory, infoSharedMemory, indexForms);
    }

    /**
     * Shared-memory version of delete, routed the same way: to the shared index when
     * resolveIndexName picks it, and otherwise to pkgName's own index name.
     */
    @Override
    public int deleteLarge(
            String userUuid,
            String pkgName,
            SharedMemory externalSharedMemory,
            SharedMemory infoSharedMemory,
            String callingPkgName) {
        if (TextUtils.isEmpty(pkgName)
                || TextUtils.isEmpty(callingPkgName)
                || TextUtils.isEmpty(userUuid)
                || externalSharedMemory == null
                || infoSharedMemory == null) {
            DSLog.wt(TAG, "Failed to delete index, error: null input parameter");
            return SearchResult.ILLEGAL_ARGUMENT.getRetCode();
        }

        if (!checkPermission(callingPkgName, pkgName)) {
            DSLog.wt(TAG, "delete cannot obtain permission, %s, %s", pkgName, callingPkgName);
            return SearchResult.PERMISSION_DENIED.getRetCode();
        }

        String indexName = resolveIndexName(pkgName);
        if (THIRD_DONATION_APP.equals(indexName)) {
            return deleteLargeIndexData(
                    userUuid,
                    THIRD_DONATION_APP,
                    externalSharedMemory,
                    infoSharedMemory,
                    callingPkgName);
        }

        indexName = PkgNameUtils.packageToIndexName(pkgName);
        return deleteLargeIndexData(userUuid,
                indexName, externalSharedMemory, infoSharedMemory, callingPkgName);
    }

    /**
     * Returns ILLEGAL_ARGUMENT when indexName has no registered forms; otherwise hands both
     * shared-memory regions to the backend unchanged.
     */
    private int deleteLargeIndexData(String userUuid, String indexName,
            SharedMemory externalSharedMemory, SharedMemory infoSharedMemory,
            String callingPkgName) {
        List<IndexForm> indexForms = IndexFormManager.getIndexForms(indexName);
        if (indexForms == null) {
            DSLog.wt(TAG, "Failed to get indexForms of %s", indexName);
            return SearchResult.ILLEGAL_ARGUMENT.getRetCode();
        }

        int callingUid = Binder.getCallingUid();
        int userId = UserUtils.getUserId(callingUid);

        IndexInfo indexInfo = new IndexInfo(userId, userUuid, indexName);
        indexInfo.setCallingPkgName(callingPkgName);

        return searchBackend.deleteIndexShared(indexInfo, externalSharedMemory,
                infoSharedMemory, indexForms);
    }

    /**
     * An empty indexIDs list is accepted, since only null is refused, and is passed on. The
     * returned list comes back as the input on rejection; clearIndex treats any non-empty returned
     * list as failure.
     */
    @Override
    public List<String> deleteByTerm(
            String userUuid,
            String pkgName,
            String indexFormName,
            List<String> indexIDs,
            String callingPkgName) {
        if (TextUtils.isEmpty(pkgName)
                || TextUtils.isEmpty(callingPkgName)
                || TextUtils.isEmpty(userUuid)
                || TextUtils.isEmpty(indexFormName)
                || indexIDs == null) {
            DSLog.wt(TAG, "Failed to delete index by term, error: null input parameter");
            return indexIDs;
        }

        if (!checkPermission(callingPkgName, pkgName)) {
            DSLog.wt(TAG, "deleteByTerm cannot obtain permission, %s, %s", pkgName, callingPkgName);
            return indexIDs;
        }

        String indexName = resolveIndexName(pkgName);
        if (THIRD_DONATION_APP.equals(indexName)) {
            return deleteIndexByTerm(
                    userUuid,
                    THIRD_DONATION_APP,
                    indexFormName,
                    indexIDs,
                    callingPkgName);
        }

        indexName = PkgNameUtils.packageToIndexName(pkgName);
        return deleteIndexByTerm(userUuid, indexName, indexFormName, indexIDs, callingPkgName);
    }

    /**
     * Missing forms are logged as an error here and all requested IDs come back, which a caller
     * such as clearIndex counts as failure.
     */
    private List<String> deleteIndexByTerm(
            String userUuid,
            String indexName,
            String indexFormName,
            List<String> indexIDs,
            String callingPkgName) {
        List<IndexForm> indexForms = IndexFormManager.getIndexForms(indexName);
        if (indexForms == null) {
            DSLog.et(TAG, "Failed to get indexForms of %s", indexName);
            return indexIDs;
        }

        int callingUid = Binder.getCallingUid();
        int userId = UserUtils.getUserId(callingUid);

        IndexInfo indexInfo = new IndexInfo(userId, userUuid, indexName);
        indexInfo.setCallingPkgName(callingPkgName);

        return searchBackend.deleteByTerm(indexInfo, indexFormName, indexIDs, indexForms);
    }

    /**
     * Returns 0 on bad input, denied permission or missing forms; otherwise the backend's count or
     * code for the query is returned.
     */
    @Override
    public int deleteByQuery(
            String userUuid, String pkgName, String query, String callingPkgName) {
        if (TextUtils.isEmpty(pkgName)
                || TextUtils.isEmpty(callingPkgName)
                || TextUtils.isEmpty(userUuid)
                || TextUtils.isEmpty(query)) {
            DSLog.wt(TAG, "Failed to delete index by query, error: null input parameter");
            return 0;
        }

        if (!checkPermission(callingPkgName, pkgName)) {
            DSLog.wt(
                TAG, "deleteByQuery cannot obtain permission, %s, %s",
                pkgName, callingPkgName);
            return 0;
        }

        String indexName = resolveIndexName(pkgName);
        if (THIRD_DONATION_APP.equals(indexName)) {
            return deleteIndexByQuery(
                    userUuid, THIRD_DONATION_APP, query, callingPkgName);
        }

        indexName = PkgNameUtils.packageToIndexName(pkgName);
        return deleteIndexByQuery(userUuid, indexName, query, callingPkgName);
    }

    /**
     * Shares its index routing with delete and deleteByTerm: indexName is either thirdDonationApp
     * or pkgName's own index name.
     */
    private int deleteIndexByQuery(
            String userUuid, String indexName, String query, String callingPkgName) {
        List<IndexForm> indexForms = IndexFormManager.getIndexForms(indexName);
        if (indexForms == null) {
            DSLog.et(TAG, "Failed to get indexForms of %s", indexName);
            return 0;
        }

        int callingUid = Binder.getCallingUid();
        int userId = UserUtils.getUserId(callingUid);

        IndexInfo indexInfo = new IndexInfo(userId, userUuid, indexName);
        indexInfo.setCallingPkgName(callingPkgName);

        return searchBackend.deleteByQuery(indexInfo, query, indexForms);
    }

    /**
     * Returns 1 or 0 on the shared-index path and on rejection; otherwise the backend's clearIndex
     * result for pkgName's own index is returned, with ALL_INDEX_UNCOMPATI_ERROR's code passed as
     * its third argument.
     */
    @Override
    public int clearIndex(String userUuid, String pkgName, Map param, String callingPkgName) {
        if (TextUtils.isEmpty(pkgName)
                || TextUtils.isEmpty(callingPkgName)
                || TextUtils.isEmpty(userUuid)) {
            DSLog.wt(TAG, "Failed to clearIndex, error: null input parameter");
            return 0;
        }

        if (!checkPermission(callingPkgName, pkgName)) {
            DSLog.wt(TAG, "clearIndex cannot obtain permission, %s, %s", pkgName, callingPkgName);
            return 0;
        }

        String indexName = resolveIndexName(pkgName);
        if (THIRD_DONATION_APP.equals(indexName)) {
            // The shared index is not cleared as a whole. Only entries whose pkgName term equals
            // this package are deleted through deleteByTerm, which repeats the input and
            // permission checks, and the result is 1 when no ID failed and 0 otherwise.
            List<String> ids = new ArrayList<>(1);
            ids.add(pkgName);
            List<String> retFailList = deleteByTerm(
                userUuid, pkgName, "pkgName", ids, callingPkgName);
            return retFailList.size() == 0 ? 1 : 0;
        }

        indexName = PkgNameUtils.packageToIndexName(pkgName);
        int callingUid = Binder.getCallingUid();
        int userId = UserUtils.getUserId(callingUid);

        IndexInfo indexInfo = new IndexInfo(userId, userUuid, indexName);
        indexInfo.setCallingPkgName(callingPkgName);

        return searchBackend.clearIndex(indexInfo,
                param, SearchResult.ALL_INDEX_UNCOMPATI_ERROR.getRetCode());
    }

    /**
     * Searches always open pkgName's own index, even for donors routed to the shared index, and
     * use the current user id. The calling pid and package are passed to the backend as ClientInfo
     * with the session request.
     */
    @Override
    public ISearchSession beginSearch(String userUuid, String pkgName, String callingPkgName) {
        if (TextUtils.isEmpty(userUuid)
                || TextUtils.isEmpty(pkgName)
                || TextUtils.isEmpty(callingPkgName)) {
            DSLog.wt(TAG, "Failed to beginSearch, error: null input parameter");
            return null;
        }

        if (!checkPermission(callingPkgName, pkgName)) {
            DSLog.wt(TAG, "beginSearch cannot obtain permission, %s, %s", pkgName, callingPkgName);
            return null;
        }

        String indexName = PkgNameUtils.packageToIndexName(pkgName);
        int userId = UserUtils.getCurrentUserId();
        IndexInfo indexInfo = new IndexInfo(userId, userUuid, indexName);

        int callingPid = Binder.getCallingPid();
        ClientInfo clientInfo = new ClientInfo(callingPid, callingPkgName);
        return searchBackend.beginSearch(indexInfo, clientInfo);
    }

    /**
     * Builds the same IndexInfo and ClientInfo as beginSearch so the backend receives matching
     * values when the session ends; on rejection the session is not passed on.
     */
    @Override
    public void endSearch(
            String userUuid, String pkgName, ISearchSession iSession, String callingPkgName) {
        if (TextUtils.isEmpty(userUuid)
                || TextUtils.isEmpty(pkgName)
                || TextUtils.isEmpty(callingPkgName)) {
            DSLog.wt(TAG, "Failed to endSearch, error: null input parameter");
            return;
        }

        if (!checkPermission(callingPkgName, pkgName)) {
            DSLog.wt(TAG, "endSearch cannot obtain permission, %s, %s", pkgName, callingPkgName);
            return;
        }

        String indexName = PkgNameUtils.packageToIndexName(pkgName);
        int userId = UserUtils.getCurrentUserId();
        IndexInfo indexInfo = new IndexInfo(userId, userUuid, indexName);

        int callingPid = Binder.getCallingPid();
        ClientInfo clientInfo = new ClientInfo(callingPid, callingPkgName);
        searchBackend.endSearch(indexInfo, clientInfo, iSession);
    }

    /**
     * A null callback is refused here, and listeners are registered under userUuid and pkgName's
     * own index name, never the shared donation index.
     */
    @Override
    public void registerIndexChangeListener(
            String userUuid,
            String pkgName,
            IIndexChangeCallback callback,
            String callingPkgName) {
        if (TextUtils.isEmpty(userUuid)
                || TextUtils.isEmpty(pkgName)
                || TextUtils.isEmpty(callingPkgName)
                || callback == null) {
            DSLog.wt(TAG, "Failed to registerIndexChangeListener, error: null or empty input"
                + " parameter");
            return;
        }

        if (!checkPermission(callingPkgName, pkgName)) {
            DSLog.wt(TAG, "registerIndexChangeListener cannot obtain permission, %s, %s",
                    pkgName, callingPkgName);
            return;
        }

        String indexName = PkgNameUtils.packageToIndexName(pkgName);
        searchBackend.registerIndexChangeListener(userUuid, indexName, callback);
    }

    /**
     * Unlike registration, a null callback is not refused here and is passed to the backend as it
     * is.
     */
    @Override
    public void unRegisterIndexChangeListener(
            String userUuid,
            String pkgName,
            IIndexChangeCallback callback,
            String callingPkgName) {
        if (TextUtils.isEmpty(userUuid)
                || TextUtils.isEmpty(pkgName)
                || TextUtils.isEmpty(callingPkgName)) {
            DSLog.wt(TAG, "Failed to unRegisterIndexChangeListener, error: null or empty input"
                + " parameter");
            return;
        }

        if (!checkPermission(callingPkgName, pkgName)) {
            DSLog.wt(TAG, "unRegisterIndexChangeListener cannot obtain permission, %s, %s",
                    pkgName, callingPkgName);
            return;
        }

        String indexName = PkgNameUtils.packageToIndexName(pkgName);
        searchBackend.unRegisterIndexChangeListener(userUuid, indexName, callback);
    }

    /**
     * There is no target package, so only isCallingPackageMatch is applied; a name mismatch is
     * logged with the same message as bad input.
     */
    @Override
    public void registerClientDeathBinder(IBinder callback, String callingPkgName) {
        if (callback == null
                || TextUtils.isEmpty(callingPkgName)
                || !isCallingPackageMatch(callingPkgName)) {
            DSLog.wt(TAG, "Failed to registerClientDeathBinder, error: null or empty input"
                + " parameter");
            return;
        }

        int callingPid = Binder.getCallingPid();
        ClientInfo clientInfo = new ClientInfo(callingPid, callingPkgName);
        searchBackend.registerClientDeathBinder(callback, clientInfo);
    }

    /**
     * Uses the same checks as registerClientDeathBinder and builds the ClientInfo the same way
     * from the calling pid.
     */
    @Override
    public void unRegisterClientDeathBinder(IBinder callback, String callingPkgName) {
        if (callback == null
                || TextUtils.isEmpty(callingPkgName)
                || !isCallingPackageMatch(callingPkgName)) {
            DSLog.wt(TAG, "Failed to unRegisterClientDeathBinder, error: null or empty input"
                + " parameter");
            return;
        }

        int callingPid = Binder.getCallingPid();
        ClientInfo clientInfo = new ClientInfo(callingPid, callingPkgName);
        searchBackend.unRegisterClientDeathBinder(callback, clientInfo);
    }

    /**
     * The target package is taken from the entity itself, so checkPermission limits a caller to
     * saving an entity that names its own package, or thirdDonationApp for callers in
     * trustedPackages.
     */
    @Override
    public int setSearchableEntity(SearchableEntity searchableEntity, String callingPkgName) {
        if (searchableEntity == null
                || TextUtils.isEmpty(callingPkgName)
                || TextUtils.isEmpty(searchableEntity.getPackageName())) {
            DSLog.wt(TAG,
                    "Failed to setSearchableEntity, error: null or empty input parameter");
            return SearchResult.ILLEGAL_ARGUMENT.getRetCode();
        }
        String pkgName = searchableEntity.getPackageName();

        if (!checkPermission(callingPkgName, pkgName)) {
            DSLog.wt(TAG, "setSearchableEntity cannot obtain permission %s, %s", pkgName,
                callingPkgName);
            return SearchResult.PERMISSION_DENIED.getRetCode();
        }
        return IndexFormManager.saveSearchableEntity(context, searchableEntity, pkgName);
    }

    /**
     * Returns null on bad input or denied permission; otherwise IndexFormManager's stored entity
     * for pkgName, if any.
     */
    @Override
    public SearchableEntity getSearchableEntity(String pkgName, String callingPkgName) {
        if (TextUtils.isEmpty(pkgName)
                || TextUtils.isEmpty(callingPkgName)) {
            DSLog.wt(TAG,
                    "Failed to getSearchableEntity, error: null or empty input parameter");
            return null;
        }

        if (!checkPermission(callingPkgName, pkgName)) {
            DSLog.wt(TAG, "getSearchableEntity cannot obtain permission %s, %s", pkgName,
                callingPkgName);
            return null;
        }
        return IndexFormManager.getSearchableEntity(context, pkgName);
    }

    /**
     * Only one fixed caller package, also confirmed against the binder uid, gets the full list;
     * every other caller gets an empty immutable list.
     */
    @Override
    public List<SearchableEntity> getSearchableEntityList(String callingPkgName) {
        if (!"com.huawei.search".equals(callingPkgName)
                || !isCallingPackageMatch(callingPkgName)) {
            DSLog.wt(TAG, "getSearchableEntityList permission denied, callingPkgName "
                + callingPkgName);
            return Collections.emptyList();
        }
        return IndexFormManager.getSearchableEntities(context);
    }

    /**
     * Returns false when no package manager is available. The claimed name is accepted when it is
     * a system package whose app id matches the caller's, or when the caller runs as the system
     * uid. Otherwise the name must equal the package manager's name for the calling uid and must
     * not be an allowed preset package. Example: uid 1010123 claiming a system package with uid
     * 10123 passes, because 1010123 % 100000 = 10123.
     */
    private boolean isCallingPackageMatch(String callingPkgName) {
        int callingUid = Binder.getCallingUid();
        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            DSLog.et(TAG, "package manager is null");
            return false;
        }
        String callingApp = pm.getNameForUid(callingUid);
        ApplicationInfo appInfo = null;
        try {
            // MATCH_SYSTEM_ONLY restricts the lookup to system packages, so a non-system or
            // unknown name throws, is logged, and leaves appInfo null.
            appInfo = pm.getApplicationInfo(callingPkgName, PackageManager.MATCH_SYSTEM_ONLY);
        } catch (Exception e) {
            DSLog.et(TAG, "checkIsPkgNameMatch throws NameNotFoundException for " + e.getMessage());
        }
        // System apps and the system uid are trusted; others must call with their own package name.
        final int systemUid = 1000;
        // A null appInfo means the package is not a system app, and a system package whose app id
        // differs from the caller's is handled the same way; 100000 is the per-user uid range, so
        // uid 1000 in any user still counts as the system uid and skips the name check.
        if ((appInfo == null || appInfo.uid % 100000 != callingUid % 100000)
                && callingUid % 100000 != systemUid) {
            boolean isPresetApp = PkgNameUtils.isAllowedPackage(callingPkgName);

            // A preset package claimed by a non-system caller is refused even when the names
            // match, so preset names pass only through the system-app or system-uid branch.
            if (callingPkgName != null && callingPkgName.equals(callingApp) && !isPresetApp) {
                return true;
            } else {
                DSLog.et(TAG, "callingApp " + callingApp + " callingPkgName " + callingPkgName
                    + " isPresetApp:" + isPresetApp);
                return false;
            }
        }
        return true;
    }

    /**
     * Returns pkgName's own index name unless v2 migration is enabled, the package is a donation
     * package whose index name equals its package name, IndexUtils.isHisearchMigrationNeeded is
     * true and the migration marker is set; only when all of these hold does it return the shared
     * donation index name.
     */
    private String resolveIndexName(String pkgName) {
        if (!FileUtils3.isDonationMigrateV2Enabled(0)) {
            return PkgNameUtils.packageToIndexName(pkgName);
        }
        // common app uses its own index name
        if (FileUtils3.isNotDonationPackage(pkgName)) {
            return PkgNameUtils.packageToIndexName(pkgName);
        }

        // donation v1
        String indexName = PkgNameUtils.packageToIndexName(pkgName);
        if (!pkgName.equals(indexName)) {
            return indexName;
        }

        // donation v2
        if (!IndexUtils.isHisearchMigrationNeeded(context, 0)
                || !DonationUtils.isMigrated(context, THIRD_DONATION_APP)) {
            return indexName;
        }
        return PkgNameUtils.packageToIndexName(THIRD_DONATION_APP);
    }

    /**
     * Returns true when the write must be refused. With v2 off the limit is chosen by pkgName, and
     * with v2 on by indexName, so a donor routed to the shared index is measured against
     * MAX_STORE_SIZE_DONATION and not the per-app limit.
     */
    private boolean isIndexStale(String pkgName, String indexName, String indexPath) {
        if (!FileUtils3.isDonationMigrateV2Enabled(0) && !checkIndexSize(pkgName, indexPath)) {
            return true;
        }

        if (FileUtils3.isDonationMigrateV2Enabled(0) && !checkIndexSize(indexName, indexPath)) {
            return true;
        }

        return false;
    }

    /**
     * Sets type 1 on indexInfo for donation packages whose index name equals their package name,
     * and for the shared index; other writes leave the type unchanged. Both checks can match, and
     * the second call then sets the same value again.
     */
    private void markIndexFlags(IndexInfo indexInfo, String indexName, String pkgName) {
        // donation v1 Migrate to v2 flag
        if (!FileUtils3.isNotDonationPackage(pkgName)
                && pkgName.equals(PkgNameUtils.packageToIndexName(pkgName))) {
            indexInfo.setType(1);
        }

        // the shared donation index is flagged as well
        if (indexName.equals(THIRD_DONATION_APP)) {
            indexInfo.setType(1);
        }
    }
}
