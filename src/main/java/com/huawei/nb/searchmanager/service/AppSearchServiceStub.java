/*
 * Receives the search service's Binder calls from client apps and hands each one to a single
 * SearchServiceCore, so nearly every method here is a one-line adapter with no checks, caching or
 * state of its own. Return values come back from core unchanged. A few entry points reshape the
 * call on the way through. isEnable skips core and asks SearchSwitchManager. The two index-form
 * setters differ only in how the schema type is chosen. Several methods are renamed relative to
 * core. Some calls come in pairs: begin/end search, register/unregister listeners, begin/end
 * feedback.
 */
package com.huawei.nb.searchmanager.service;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SharedMemory;

import com.huawei.nb.searchmanager.callback.IIndexChangeCallback;
import com.huawei.nb.searchmanager.client.Attributes;
import com.huawei.nb.searchmanager.client.IFeedback;
import com.huawei.nb.searchmanager.client.ISearchServiceCall;
import com.huawei.nb.searchmanager.client.ISearchSession;
import com.huawei.nb.searchmanager.client.SearchIndexData;
import com.huawei.nb.searchmanager.client.SearchIntentItem;
import com.huawei.nb.searchmanager.client.Word;
import com.huawei.nb.searchmanager.client.model.IndexData;
import com.huawei.nb.searchmanager.client.model.IndexForm;
import com.huawei.nb.searchmanager.client.model.SearchableEntity;
import com.huawei.nb.searchmanager.client.schema.IndexSchemaType;
import com.huawei.nb.searchmanager.distribute.DeviceChangeCallback;
import com.huawei.nb.searchmanager.distribute.DeviceInfo;
import com.huawei.nb.searchmanager.distribute.FileReceiveCallback;
import com.huawei.nb.searchmanager.distribute.RemoteSearchCallback;
import com.huawei.nb.searchmanager.query.bulkcursor.BulkCursorDescriptor;

import java.util.List;
import java.util.Map;

import unnamed.SearchSwitchManager;

/**
 * 实现客户端对服务端的调用
 */
public class AppSearchServiceStub extends ISearchServiceCall.Stub {
    /**
     * The only collaborator apart from SearchSwitchManager. It is assigned only in the
     * constructor, so every incoming Binder call, on whichever thread it arrives, reaches the same
     * core object.
     */
    private SearchServiceCore core;

    /**
     * A null argument is not rejected here. It would surface as a NullPointerException on the
     * first forwarded call, which means any method except isEnable.
     */
    public AppSearchServiceStub(SearchServiceCore searchServiceCore) {
        core = searchServiceCore;
    }

    /**
     * All seven arguments go to core in the same order, and the int result is core's, returned
     * without interpretation.
     */
    @Override
    public int addTask(Intent intent, int flags, int userId, int savePeriod, boolean isPriorityTask, boolean isFullCrawl, String packageName) {
        return core.addTask(intent, flags, userId, savePeriod, isPriorityTask, isFullCrawl, packageName);
    }

    @Override
    public boolean deleteTask(int userId, String packageName) {
        return core.deleteTask(userId, packageName);
    }

    @Override
    public int checkTask(Intent intent, String packageName) {
        return core.checkTask(intent, packageName);
    }

    /**
     * The Binder name spells DB in capitals, while the core method is executeDbCrawl; a rename on
     * either side must keep this mapping.
     */
    @Override
    public void executeDBCrawl(String packageName, List<String> names, int userId, String cachePath) {
        core.executeDbCrawl(packageName, names, userId, cachePath);
    }

    /**
     * Results travel back as a BulkCursorDescriptor built by core. Nothing in this class opens,
     * fills or closes it.
     */
    @Override
    public BulkCursorDescriptor executeSearch(String packageName, String tableName, List<String> columns,
                                              List<Attributes> attributes, String charset) {
        return core.executeSearch(packageName, tableName, columns, attributes, charset);
    }

    /**
     * Multi-table variant. The query is carried in a Bundle instead of column and attribute lists,
     * and this class never reads its keys.
     */
    @Override
    public BulkCursorDescriptor executeMultiSearch(String packageName, Bundle queryBundle, String charSet) {
        return core.executeMultiSearch(packageName, queryBundle, charSet);
    }

    @Override
    public void executeClearData(String callerPkgName, int userId, String path) {
        core.executeClearData(callerPkgName, userId, path);
    }

    @Override
    public void executeFileCrawl(String packageName, String path, boolean isRootPath, int userId, String cachePath) {
        core.executeFileCrawl(packageName, path, isRootPath, userId, cachePath);
    }

    /**
     * Unlike the other methods, this one does not call core: the answer is the per-user switch
     * held by SearchSwitchManager for userId.
     */
    @Override
    public boolean isEnable(int userId, String packageName) {
        return SearchSwitchManager.getInstance().isUserSwitchOn(userId);
    }

    /**
     * In this older index API, SearchIndexData entries come with a parallel Attributes list. Both
     * lists reach core as given, and this layer does not compare their sizes.
     */
    @Override
    public int executeInsertIndex(String packageName, List<SearchIndexData> indexDataList,
                                  List<Attributes> attributesList, String path) {
        return core.executeInsertIndex(packageName, indexDataList, attributesList, path);
    }

    @Override
    public int executeUpdateIndex(String packageName, List<SearchIndexData> indexDataList,
                                  List<Attributes> attributes, String path) {
        return core.executeUpdateIndex(packageName, indexDataList, attributes, path);
    }

    @Override
    public int executeDeleteIndex(String packageName, List<String> list, List<Attributes> attributesList, String path) {
        return core.executeDeleteIndex(packageName, list, attributesList, path);
    }

    @Override
    public List<SearchIntentItem> executeIntentSearch(String packageName, String typeName,
                                                      List<String> keywordList, String cachePath, String context) {
        return core.executeIntentSearch(packageName, typeName, keywordList, cachePath, context);
    }

    @Override
    public List<Word> executeAnalyzeText(String packageName, String text, String path) {
        return core.executeAnalyzeText(packageName, text, path);
    }

    /**
     * Reading the switch goes to SearchSwitchManager directly (see isEnable), but writing it goes
     * through core with a package name and a path.
     */
    @Override
    public void setSearchSwitch(String packageName, boolean newSwitch, String path) {
        core.setSearchSwitch(packageName, newSwitch, path);
    }

    /**
     * grantFilePermission and revokeFilePermission take the same five-argument shape and both
     * return core's String result untouched.
     */
    @Override
    public String grantFilePermission(String packageName, String packageNameToGrant, String filePath, int mode,
                                      String name) {
        return core.grantFilePermission(packageName, packageNameToGrant, filePath, mode, name);
    }

    @Override
    public String revokeFilePermission(String packageName, String packageNameToRevoke, String filePath, int mode,
                                       String name) {
        return core.revokeFilePermission(packageName, packageNameToRevoke, filePath, mode, name);
    }

    /**
     * Always registers the templates with IndexSchemaType.CUSTOM. Callers needing another schema
     * type use setIndexFormSchema, which reaches the same core.setIndexForm.
     */
    @Override
    public int setIndexForm(String callerPkgName, int userId, List<IndexForm> templates, String cachePath) {
        return core.setIndexForm(callerPkgName, userId, templates, IndexSchemaType.CUSTOM, cachePath);
    }

    @Override
    public int clearIndexForm(String callerPkgName, String tmplName) {
        return core.clearIndexForm(callerPkgName, tmplName);
    }

    @Override
    public int getIndexFormVersion(String packageName, String typeName) {
        return core.getIndexFormVersion(packageName, typeName);
    }

    @Override
    public List<IndexForm> getIndexForm(String callerPkgName, String tmplName) {
        return core.getIndexForm(callerPkgName, tmplName);
    }

    /**
     * insert, update and delete map to core's insertIndexData, updateIndexData and
     * deleteIndexData. Each returns the IndexData list core produces, and its contents are decided
     * there.
     */
    @Override
    public List<IndexData> insert(String callerPkgName, String tmplName, List<IndexData> indexDataList,
                                  String cachePath) {
        return core.insertIndexData(callerPkgName, tmplName, indexDataList, cachePath);
    }

    @Override
    public List<IndexData> update(String callerPkgName, String tmplName, List<IndexData> indexDataList,
                                  String cachePath) {
        return core.updateIndexData(callerPkgName, tmplName, indexDataList, cachePath);
    }

    @Override
    public List<IndexData> delete(String callerPkgName, String tmplName, List<IndexData> indexDataList,
                                  String cachePath) {
        return core.deleteIndexData(callerPkgName, tmplName, indexDataList, cachePath);
    }

    /**
     * The term-based delete returns a List<String> while deleteByQuery returns an int; both are
     * core's values passed straight back.
     */
    @Override
    public List<String> deleteByTerm(
            String callerPkgName, String tmplName, String termField, List<String> termValues,
            String cachePath) {
        return core.deleteIndexByTerm(callerPkgName, tmplName, termField, termValues, cachePath);
    }

    @Override
    public int deleteByQuery(
            String callerPkgName, String tmplName, String queryString, String cachePath) {
        return core.deleteIndexByQuery(callerPkgName, tmplName, queryString, cachePath);
    }

    /**
     * indexMap is a raw Map, so its key and value types are not checked at compile time here; core
     * is its only reader.
     */
    @Override
    public int clearIndex(String callerPkgName, String tmplName, Map indexMap, int userId, String cachePath) {
        return core.clearIndex(callerPkgName, tmplName, indexMap, userId, cachePath);
    }

    /**
     * Returns an ISearchSession created by core. endSearch takes an ISearchSession parameter, so
     * the session obtained here is what a client passes back when finishing.
     */
    @Override
    public ISearchSession beginSearch(String callerPkgName, String tmplName, String typeName) {
        return core.beginSearch(callerPkgName, tmplName, typeName);
    }

    @Override
    public ISearchSession beginMultiSearch(String callerPkgName, String columns, String attributes, List<String> tableNames) {
        return core.beginMultiSearch(callerPkgName, columns, attributes, tableNames);
    }

    @Override
    public void endSearch(String packageName, String context, ISearchSession session, String cachePath) {
        core.endSearch(packageName, context, session, cachePath);
    }

    /**
     * The register and unregister listener calls take the same four arguments and map to core
     * methods spelled with a lower-case r in unregister.
     */
    @Override
    public void registerIndexChangeListener(String callerPkgName, String context, IIndexChangeCallback callback, String cachePath) {
        core.registerIndexChangeListener(callerPkgName, context, callback, cachePath);
    }

    @Override
    public void unRegisterIndexChangeListener(String packageName, String context, IIndexChangeCallback callback, String cachePath) {
        core.unregisterIndexChangeListener(packageName, context, callback, cachePath);
    }

    /**
     * The client's IBinder goes to core together with its package name, and
     * unRegisterClientDeathBinder forwards the same pair.
     */
    @Override
    public void registerClientDeathBinder(IBinder listener, String packageName) {
        core.registerClientDeathBinder(listener, packageName);
    }

    @Override
    public void unRegisterClientDeathBinder(IBinder listener, String packageName) {
        core.unregisterClientDeathBinder(listener, packageName);
    }

    /**
     * Both directory methods pass the path list and cache path to core and return the List<String>
     * core gives back.
     */
    @Override
    public List<String> addFileObserveDirectories(String packageName, List<String> paths, String cachePath) {
        return core.addFileObserveDirectories(packageName, paths, cachePath);
    }

    @Override
    public List<String> deleteFileObserveDirectories(String packageName, List<String> paths, String cachePath) {
        return core.deleteFileObserveDirectories(packageName, paths, cachePath);
    }

    @Override
    public int setSearchableEntity(SearchableEntity entity, String cachePath) {
        return core.setSearchableEntity(entity, cachePath);
    }

    @Override
    public SearchableEntity getSearchableEntity(String packageName, String cachePath) {
        return core.getSearchableEntity(packageName, cachePath);
    }

    @Override
    public List<SearchableEntity> getSearchableEntityList(String cachePath) {
        return core.getSearchableEntityList(cachePath);
    }

    @Override
    public int setAccessable(String packageName, boolean canAccess, String path) {
        return core.setAccessable(packageName, canAccess, path);
    }

    @Override
    public int getAccessable(String packageName, String path) {
        return core.getAccessable(packageName, path);
    }

    @Override
    public boolean isIndexCompatible(String packageName, String cachePath) {
        return core.isIndexCompatible(packageName, cachePath);
    }

    /**
     * The large-payload form gets its data as two SharedMemory regions instead of an IndexData
     * list. This layer neither maps nor closes them; it passes both to core's FromMemory method.
     * updateLarge and deleteLarge follow the same shape.
     */
    @Override
    public int insertLarge(String packageName, String formName, SharedMemory index, SharedMemory indexRaw,
                           String path) {
        return core.insertIndexDataFromMemory(packageName, formName, index, indexRaw, path);
    }

    @Override
    public int updateLarge(String packageName, String formName, SharedMemory index, SharedMemory indexRaw,
                           String path) {
        return core.updateIndexDataFromMemory(packageName, formName, index, indexRaw, path);
    }

    @Override
    public int deleteLarge(String packageName, String formName, SharedMemory index, SharedMemory indexRaw,
                           String path) {
        return core.deleteIndexDataFromMemory(packageName, formName, index, indexRaw, path);
    }

    /**
     * Converts the wire int with IndexSchemaType.getSchemaType before calling the same
     * core.setIndexForm used by setIndexForm. How an unlisted number maps is decided inside
     * getSchemaType.
     */
    @Override
    public int setIndexFormSchema(String callerPkgName, int userId, List<IndexForm> templates,
                                  int schemaType, String cachePath) {
        return core.setIndexForm(callerPkgName, userId, templates,
                IndexSchemaType.getSchemaType(schemaType), cachePath);
    }

    @Override
    public boolean registerRemoteSearchCallback(DeviceInfo deviceInfo, RemoteSearchCallback callback,
                                                String callerPkgName) {
        return core.registerRemoteSearchCallback(deviceInfo, callback, callerPkgName);
    }

    @Override
    public boolean unregisterRemoteSearchCallback(DeviceInfo deviceInfo, String packageName) {
        return core.unregisterRemoteSearchCallback(deviceInfo, packageName);
    }

    /**
     * Returns the RemoteSearchCallback from core's beginRemoteSearchSession. endRemoteSearch takes
     * the same device, entity name and package triple and calls endRemoteSearchSession.
     */
    @Override
    public RemoteSearchCallback beginRemoteSearch(DeviceInfo deviceInfo, String entityName,
                                                  String packageName) {
        return core.beginRemoteSearchSession(deviceInfo, entityName, packageName);
    }

    @Override
    public boolean endRemoteSearch(DeviceInfo deviceInfo, String entityName, String packageName) {
        return core.endRemoteSearchSession(deviceInfo, entityName, packageName);
    }

    @Override
    public List<DeviceInfo> getOnlineDevices(String packageName) {
        return core.getOnlineDevices(packageName);
    }

    /**
     * The Binder name differs from core: the boolean comes from core.queryPeerDeviceStatus for the
     * given device.
     */
    @Override
    public boolean isSupportDistributeSearch(DeviceInfo deviceInfo, String packageName) {
        return core.queryPeerDeviceStatus(deviceInfo, packageName);
    }

    @Override
    public boolean registerDeviceChangeCallback(String packageName, DeviceChangeCallback callback) {
        return core.registerDeviceChangeCallback(packageName, callback);
    }

    @Override
    public boolean unregisterDeviceChangeCallback(String packageName) {
        return core.unregisterDeviceChangeCallback(packageName);
    }

    /**
     * Maps to pullFileFromPeer. The boolean is core's, and the FileReceiveCallback is handed on
     * unchanged.
     */
    @Override
    public boolean pullFile(DeviceInfo deviceInfo, String path, String callerPkgName,
                            FileReceiveCallback callback) {
        return core.pullFileFromPeer(deviceInfo, path, callerPkgName, callback);
    }

    /**
     * Unlike isIndexCompatible, which returns core's boolean, this V2 form returns the int from
     * core.getIndexCompatibility.
     */
    @Override
    public int isIndexCompatibleV2(String packageName, String cachePath) {
        return core.getIndexCompatibility(packageName, cachePath);
    }

    /**
     * Returns core's IFeedback for the given user. endFeedback takes no arguments and calls
     * core.resetFeedback, so it cannot name which user's feedback it ends.
     */
    @Override
    public IFeedback beginFeedback(int userId) {
        return core.getFeedback(userId);
    }

    @Override
    public void endFeedback() {
        core.resetFeedback();
    }
}
