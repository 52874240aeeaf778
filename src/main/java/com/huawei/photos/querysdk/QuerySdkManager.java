/*
 * Process-wide singleton that prepares the query SDK and hands out query processors once it is
 * ready. init2 loads word lists and people names, starts NLU API initialization and binds the
 * INLPService of the com.huawei.hiai package. The NLU callback and the service connection then
 * finish asynchronously, in either order. Each one reports to InitCallback on its own failure, but
 * reports success only once checkInit passes, so with the word lists loaded, whichever finishes
 * second reports it. getQueryProcessor gates on the same checkInit.
 */
package com.huawei.photos.querysdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.huawei.hiai.nlu.sdk.NLUAPIService;
import com.huawei.hiai.nlu.service.INLPService;

import unnamed.AssetWordLists;
import unnamed.GalleryPeopleDb;
import unnamed.HiAiLogger;

public class QuerySdkManager {
    private static final QuerySdkManager INSTANCE = new QuerySdkManager();
    private static final Object LOCK = new Object();
    private boolean mIsBound;
    /**
     * Set only by onNluInit, and true only when the NLU API reported code 0.
     */
    private boolean mIsNluApiServicebind = false;
    /**
     * Set on connect and cleared on disconnect; checkInit needs it non-null.
     */
    private INLPService mNlPService;
    private ServiceConnection mServiceConnection;

    private QuerySdkManager() {
    }

    public static QuerySdkManager getInstance() {
        return INSTANCE;
    }

    public void init2(Context context, final InitCallback initCallback) {
        synchronized (LOCK) {
            // Missing arguments return without any callback, so the caller hears nothing.
            if (context == null || initCallback == null) {
                HiAiLogger.logVerboseAlt("QuerySdk:", "sdk init error");
                return;
            }
            long startTime = System.currentTimeMillis();
            AssetWordLists.loadAdvanceQueryNames(context);
            AssetWordLists.loadSynonyms(context);
            AssetWordLists.loadNeedFilterNames(context);
            GalleryPeopleDb.loadPeopleNames(context);
            NLUAPIService.getInstance().init(context, code -> onNluInit(initCallback, code), true);
            // Each call builds a new connection and replaces the stored one; its callbacks capture
            // this call's InitCallback.
            this.mServiceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    HiAiLogger.logVerbose("QuerySdk:", "MainActivity onServiceConnected...");
                    QuerySdkManager.this.mNlPService = INLPService.Stub.asInterface(binder);
                    HiAiLogger.logDebug("QuerySdk:", "initializeIntention end");
                    // A null binder reports 1 at once; a valid one reports 0 only when checkInit
                    // passes, which means NLU init has already succeeded.
                    if (QuerySdkManager.this.mNlPService == null || QuerySdkManager.this.checkInit()) {
                        int i;
                        if (QuerySdkManager.this.mNlPService == null) {
                            i = 1;
                        } else {
                            i = 0;
                        }
                        initCallback.onInitResult(i);
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    HiAiLogger.logVerbose("QuerySdk:", "MainActivity onServiceDisconnected...");
                    QuerySdkManager.this.mNlPService = null;
                    // Code 2 marks a lost connection, and checkInit fails until the service
                    // connects again.
                    initCallback.onInitResult(2);
                }
            };
            try {
                Intent serviceIntent = new Intent();
                serviceIntent.setAction("com.huawei.hiai.nlu.service.INLPService");
                serviceIntent.setPackage("com.huawei.hiai");
                this.mIsBound = context.bindService(serviceIntent, this.mServiceConnection, Context.BIND_AUTO_CREATE);
                HiAiLogger.logWarn("QuerySdk:", "call bind service: " + (this.mIsBound ? "successed." : "failed."));
                // When bindService returns false no connection callback follows, so the failure is
                // reported here.
                if (!this.mIsBound) {
                    initCallback.onInitResult(1);
                }
            } catch (SecurityException e) {
                HiAiLogger.logVerboseAlt("QuerySdk:", "doBindService error:" + e.toString());
                initCallback.onInitResult(1);
            }
            HiAiLogger.logVerboseAlt("QuerySdk:", "sdk time init - " + (System.currentTimeMillis() - startTime));
        }
    }

    private void onNluInit(InitCallback initCallback, Integer integer) {
        boolean isInitSuccess;
        // Only a non-null 0 counts as success; a nonzero code is passed on as is, and null becomes
        // 1.
        if (integer == null || integer.intValue() != 0) {
            isInitSuccess = false;
        } else {
            isInitSuccess = true;
        }
        this.mIsNluApiServicebind = isInitSuccess;
        HiAiLogger.logVerbose("QuerySdk:", "nlu init code = " + integer);
        if (!this.mIsNluApiServicebind || checkInit()) {
            initCallback.onInitResult(integer != null ? integer.intValue() : 1);
        }
    }

    public INLPService getNlpService() {
        return this.mNlPService;
    }

    /**
     * Returns a new processor per call, or null while not ready, so callers must check for null.
     */
    public QueryProcessor getQueryProcessor() {
        synchronized (LOCK) {
            if (checkInit()) {
                return new QueryProcessorImpl();
            }
            HiAiLogger.logVerboseAlt("QuerySdk:", "checkInit = false");
            return null;
        }
    }

    /**
     * The checks run in order, and the first missing part logs and returns false. Example: loaded
     * lists and a bound service with a failed NLU init still give false.
     */
    public synchronized boolean checkInit() {
        long startTime = System.currentTimeMillis();
        if (!AssetWordLists.hasAdvanceQueryNames()) {
            HiAiLogger.logVerboseAlt("QuerySdk:", "sLabel280List == null");
            return false;
        } else if (!AssetWordLists.hasSynonyms()) {
            HiAiLogger.logVerboseAlt("QuerySdk:", "synonymsHash == null");
            return false;
        } else if (!AssetWordLists.hasNeedFilterNames()) {
            HiAiLogger.logVerboseAlt("QuerySdk:", "sNeedFilterNames == null");
            return false;
        } else if (this.mNlPService == null) {
            HiAiLogger.logVerboseAlt("QuerySdk:", "mAnalyzeService == null");
            return false;
        } else if (this.mIsNluApiServicebind) {
            HiAiLogger.logVerboseAlt("QuerySdk:", "sdk time getqueryPre - " + (System.currentTimeMillis() - startTime));
            return true;
        } else {
            HiAiLogger.logVerboseAlt("QuerySdk:", "mIsNluApiServicebind = false");
            return false;
        }
    }
}
