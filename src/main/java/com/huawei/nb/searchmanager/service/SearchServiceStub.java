/*
 * Serves remote search calls by forwarding most of them to one of three collaborators fixed at
 * construction. The search engine delegate handles queries, index writes, sessions and engine
 * upkeep. The task scheduler handles task reports and scheduling, and local or remote config
 * lookups go through the stored context. It adds no checks or state of its own, so each result or
 * error comes straight from the collaborator.
 */
package com.huawei.nb.searchmanager.service;

import android.content.Context;
import android.os.Bundle;
import android.os.SharedMemory;

import com.huawei.nb.database.bean.SearchTaskItem;
import com.huawei.nb.searchmanager.client.Attributes;
import com.huawei.nb.searchmanager.client.ISearchSession;
import com.huawei.nb.searchmanager.client.SearchIndexData;
import com.huawei.nb.searchmanager.client.SearchIntentItem;
import com.huawei.nb.searchmanager.client.Word;
import com.huawei.nb.searchmanager.client.model.IndexData;
import com.huawei.nb.searchmanager.client.model.IndexForm;
import com.huawei.nb.searchmanager.emuiclient.query.bulkcursor.BulkCursorDescriptorEx;
import com.huawei.nb.searchmanager.query.bulkcursor.BulkCursorDescriptor;
import com.huawei.nb.searchmanager.searchengine.service.SearchEngine;

import java.util.List;
import java.util.Map;

import unnamed.FileUtils3;
import unnamed.IndexTaskScheduler;

public class SearchServiceStub extends RemoteSearchServiceCall.Stub {
    /**
     * Receives task reports, enable requests and the readiness query.
     */
    private IndexTaskScheduler taskManager;

    /**
     * Used only for the two config lookups behind getSuggestion and getSuggestionText.
     */
    private Context context;

    /**
     * Target of the query, index, session and engine maintenance calls.
     */
    private SearchEngine searchEngineDelegate;

    /**
     * All three references are stored without checks; a null one fails only when a method that
     * uses it is called.
     */
    public SearchServiceStub(Context context, SearchEngine delegate, IndexTaskScheduler tm) {
        this.context = context;
        searchEngineDelegate = delegate;
        taskManager = tm;
    }

    @Override
    public BulkCursorDescriptor queryCursor(String bankName, String groupId, List<String> searchableColumns,
                                            List<Attributes> queryKeyValue, String queryJson) {
        // Returns the delegate's cursor descriptor for the bank, group, columns and key-value
        // filters unchanged.
        return searchEngineDelegate.executeSearch(bankName, groupId, searchableColumns, queryKeyValue, queryJson);
    }

    @Override
    public BulkCursorDescriptorEx queryCursorEx(String bankName, String groupId, List<String> searchableColumns,
                                                List<Attributes> queryKeyValue, String queryJson) {
        // Takes the same inputs as queryCursor, routed to the delegate's extended search, which
        // yields the Ex descriptor.
        return searchEngineDelegate.executeEmuiSearch(bankName, groupId, searchableColumns, queryKeyValue, queryJson);
    }

    @Override
    public List<SearchIntentItem> getSearchIntents(String bankName, String groupId, List<String> searchableColumns,
                                                   String queryJson) {
        // Intent search takes no key-value filters, only the bank, group, columns and JSON query.
        return searchEngineDelegate.executeIntentSearch(bankName, groupId, searchableColumns, queryJson);
    }

    /**
     * 设置优先级接口
     *
     * @param bankName bankName
     * @param priority priority
     */
    @Override
    public void setPriority(String bankName, int priority) {
        // The bank name is handed to executeTaskByPkg together with the priority.
        searchEngineDelegate.executeTaskByPkg(bankName, priority);
    }

    @Override
    public int insertSearchData(String tableName, List<SearchIndexData> value, List<Attributes> searchableColumns) {
        // Returns the delegate's status for inserting the rows into the named table.
        return searchEngineDelegate.insertSearchIndex(tableName, value, searchableColumns);
    }

    @Override
    public int updateSearchData(String tableName, List<SearchIndexData> value, List<Attributes> queryKeyValue) {
        return searchEngineDelegate.updateSearchIndex(tableName, value, queryKeyValue);
    }

    @Override
    public int deleteSearchData(String tableName, List<String> key, List<Attributes> queryKeyValue) {
        return searchEngineDelegate.deleteSearchIndex(tableName, key, queryKeyValue);
    }

    @Override
    public List<Word> getWords(String str) {
        return searchEngineDelegate.analyzeText(str);
    }

    @Override
    public String getSuggestion(String bankName, String groupName, String str, int type) {
        // Reads a locally stored config value for the bank, group, key and type through the stored
        // context; getSuggestionText uses the remote counterpart.
        return FileUtils3.getLocalConfigValue(context, bankName, groupName, str, type);
    }

    @Override
    public String getSuggestionText(String bankName, String groupName, String str, int type) {
        return FileUtils3.getRemoteConfigValue(context, bankName, groupName, str, type);
    }

    @Override
    public void reportTask(int commandId, SearchTaskItem task, boolean isTimeout) {
        // The command id, task and timeout flag go to handleIndexTask unchanged.
        taskManager.handleIndexTask(commandId, task, isTimeout);
    }

    @Override
    public void setEnabled(int actionId, boolean move) {
        // actionId and the move flag are passed on to scheduleIndexTask.
        taskManager.scheduleIndexTask(actionId, move);
    }

    @Override
    public boolean isReady() {
        // Ready means the scheduler reports its executor idle.
        return taskManager.isExecutorIdle();
    }

    @Override
    public void clearAll() {
        // clearAll only stops the delegate's guarders here.
        searchEngineDelegate.stopGuarders();
    }

    @Override
    public List<IndexData> queryIndexData(IndexInfo info, List<IndexData> options, List<IndexForm> searchableColumns) {
        // Forwards info, options and columns to the delegate's insertIndex and returns its list.
        return searchEngineDelegate.insertIndex(info, options, searchableColumns);
    }

    @Override
    public List<IndexData> updateIndexData(IndexInfo info, List<IndexData> options, List<IndexForm> values) {
        return searchEngineDelegate.updateIndex(info, options, values);
    }

    @Override
    public List<IndexData> deleteIndexData(IndexInfo info, List<IndexData> options, List<IndexForm> columns) {
        // Forwards to deleteIndex; getMatchedKeys and applyIndexForms below go to deleteByTerm and
        // deleteByQuery.
        return searchEngineDelegate.deleteIndex(info, options, columns);
    }

    @Override
    public List<String> getMatchedKeys(IndexInfo info, String s, List<String> options, List<IndexForm> columns) {
        return searchEngineDelegate.deleteByTerm(info, s, options, columns);
    }

    @Override
    public int applyIndexForms(IndexInfo info, String s, List<IndexForm> columns) {
        return searchEngineDelegate.deleteByQuery(info, s, columns);
    }

    @Override
    public int putIndexProperties(IndexInfo w3IndexInfo, Map options, int s) {
        // Forwards to the delegate's clearIndex with the raw Map and int unchanged; getStatus
        // below goes to clearAllUserIndex.
        return searchEngineDelegate.clearIndex(w3IndexInfo, options, s);
    }

    @Override
    public int getStatus(int index) {
        return searchEngineDelegate.clearAllUserIndex(index);
    }

    @Override
    public ISearchSession openSession(IndexInfo info, int timeout) {
        // Both session openers go to getSearchSession; the tagged one adds the attribute list.
        return searchEngineDelegate.getSearchSession(info, timeout);
    }

    @Override
    public ISearchSession openSessionWithTags(IndexInfo info, int timeout, List<String> attr) {
        return searchEngineDelegate.getSearchSession(info, timeout, attr);
    }

    @Override
    public void bindSession(IndexInfo info, ISearchSession session, int count) {
        // Hands the session and count to the delegate's endSession.
        searchEngineDelegate.endSession(info, session, count);
    }

    @Override
    public int writeSharedIndex(IndexInfo info, SharedMemory indexMemory, SharedMemory properties,
                                List<IndexForm> matrix) {
        // The shared-memory writers pass both SharedMemory regions and the form list to
        // insertLarge, updateLarge or deleteLarge.
        return searchEngineDelegate.insertLarge(info, indexMemory, properties, matrix);
    }

    @Override
    public int updateSharedIndex(IndexInfo info, SharedMemory indexMemory, SharedMemory properties,
                                 List<IndexForm> matrix) {
        return searchEngineDelegate.updateLarge(info, indexMemory, properties, matrix);
    }

    @Override
    public int deleteSharedIndex(IndexInfo info, SharedMemory indexMemory, SharedMemory properties,
                                 List<IndexForm> matrix) {
        return searchEngineDelegate.deleteLarge(info, indexMemory, properties, matrix);
    }

    @Override
    public int getIndexCount(IndexInfo info) {
        // The count comes from the delegate's forceMerge result.
        return searchEngineDelegate.forceMerge(info);
    }

    @Override
    public void setFlags(boolean control, boolean weak) {
        // Both flags go to downloadFile.
        searchEngineDelegate.downloadFile(control, weak);
    }

    @Override
    public int submitIndexForms(int index, List<IndexForm> info, int delay) {
        // Forwards the index, forms and delay to setPoissonScalarSchema.
        return searchEngineDelegate.setPoissonScalarSchema(index, info, delay);
    }

    @Override
    public void pauseService() {
        // pauseService and release below forward to coldStartHiai and initVisionService.
        searchEngineDelegate.coldStartHiai();
    }

    @Override
    public void release() {
        searchEngineDelegate.initVisionService();
    }

    @Override
    public BulkCursorDescriptor queryWithBundle(String bankName, Bundle bundle, String queryJson) {
        return null;
    }
}
