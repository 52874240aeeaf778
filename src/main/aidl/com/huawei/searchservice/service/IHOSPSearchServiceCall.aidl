package com.huawei.searchservice.service;

import android.os.SharedMemory;
import com.huawei.nb.searchmanager.callback.IIndexChangeCallback;
import com.huawei.nb.searchmanager.client.ISearchSession;
import com.huawei.nb.searchmanager.client.model.IndexData;
import com.huawei.nb.searchmanager.client.model.IndexForm;
import com.huawei.nb.searchmanager.client.model.SearchableEntity;

interface IHOSPSearchServiceCall {
    int setIndexForm(String pkgName, int formVersion, in List<IndexForm> indexForms, String callingPkgName);
    int setIndexFormSchema(String pkgName, int formVersion, in List<IndexForm> indexForms, int type, String callingPkgName);
    List<IndexForm> getIndexForm(String pkgName, String callingPkgName);
    int getIndexFormVersion(String pkgName, String callingPkgName);
    int clearIndexForm(String pkgName, String callingPkgName);
    List<IndexData> insert(String userUuid, String pkgName, in List<IndexData> indexData, String callingPkgName);
    List<IndexData> update(String userUuid, String pkgName, in List<IndexData> indexData, String callingPkgName);
    List<IndexData> delete(String userUuid, String pkgName, in List<IndexData> indexData, String callingPkgName);
    int insertLarge(String userUuid, String pkgName, in SharedMemory externalSharedMemory, in SharedMemory infoSharedMemory, String callingPkgName);
    int updateLarge(String userUuid, String pkgName, in SharedMemory externalSharedMemory, in SharedMemory infoSharedMemory, String callingPkgName);
    int deleteLarge(String userUuid, String pkgName, in SharedMemory externalSharedMemory, in SharedMemory infoSharedMemory, String callingPkgName);
    List<String> deleteByTerm(String userUuid, String pkgName, String indexFormName, in List<String> indexIDs, String callingPkgName);
    int deleteByQuery(String userUuid, String pkgName, String query, String callingPkgName);
    int clearIndex(String userUuid, String pkgName, in Map param, String callingPkgName);
    ISearchSession beginSearch(String userUuid, String pkgName, String callingPkgName);
    void endSearch(String userUuid, String pkgName, ISearchSession iSession, String callingPkgName);
    void registerIndexChangeListener(String userUuid, String pkgName, IIndexChangeCallback callback, String callingPkgName);
    void unRegisterIndexChangeListener(String userUuid, String pkgName, IIndexChangeCallback callback, String callingPkgName);
    void registerClientDeathBinder(IBinder callback, String callingPkgName);
    void unRegisterClientDeathBinder(IBinder callback, String callingPkgName);
    int setSearchableEntity(in SearchableEntity searchableEntity, String callingPkgName);
    SearchableEntity getSearchableEntity(String pkgName, String callingPkgName);
    List<SearchableEntity> getSearchableEntityList(String callingPkgName);
}
