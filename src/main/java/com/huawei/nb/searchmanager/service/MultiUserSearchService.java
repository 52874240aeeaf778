/*
 * Grants or revokes URI permissions for another package on request, as a started service that
 * never binds. onStartCommand reads the task type, target package, permission mode and URI extras
 * from the intent. Task 0 calls grantUriPermission for each non-empty URI in a list, and task 1
 * calls revokeUriPermission for a single URI. Every path returns START_NOT_STICKY, and any
 * throwable is logged rather than rethrown.
 */
package com.huawei.nb.searchmanager.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import com.huawei.nb.searchmanager.utils.TextUtils;
import com.huawei.nb.searchmanager.utils.logger.DSLog;
import com.huawei.secure.android.common.intent.SafeIntent;

import java.util.ArrayList;

public class MultiUserSearchService extends Service {
    private Context context;

    @Override
    public void onCreate() {
        context = getApplicationContext();
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return Service.START_NOT_STICKY;
        }
        try {
            SafeIntent safeIntent = new SafeIntent(intent);
            // A missing TASK_TYPE gives -1, which reaches the default branch and only logs. A
            // missing MODE defaults to 1.
            int taskType = safeIntent.getIntExtra("TASK_TYPE", -1);
            String packageName = safeIntent.getStringExtra("PKG_NAME");
            int targetFlag = safeIntent.getIntExtra("MODE", 1);
            // Nothing to do unless a read or write URI permission flag is set
            if ((targetFlag & 3) == 0) {
                super.onStartCommand(intent, flags, startId);
                return Service.START_NOT_STICKY;
            }
            switch (taskType) {
                case 0:
                    try {
                        ArrayList<String> uriList = safeIntent.getStringArrayListExtra("uri");
                        // A missing package name or a null or empty URI list ends the task before
                        // any grant is made.
                        if (TextUtils.isEmpty(packageName) || uriList == null || uriList.isEmpty()) {
                            DSLog.et("MultiUserSearchService", "grantUriPermission, input package name or uri is null.");
                            return Service.START_NOT_STICKY;
                        }
                        int urlSize = uriList.size();
                        for (int i = 0; i < urlSize; i++) {
                            String uriStr = uriList.get(i);
                            // Empty entries are skipped. Each remaining URI is granted with the
                            // whole targetFlag value, including any bits beyond the mask.
                            if (!TextUtils.isEmpty(uriStr)) {
                                Uri uri = Uri.parse(uriStr);
                                context.grantUriPermission(packageName, uri, targetFlag);
                            }
                        }
                        break;
                    } catch (ArrayIndexOutOfBoundsException arrayException) {
                        DSLog.et("MultiUserSearchService", "grantUriPermission, uri is null.");
                        return Service.START_NOT_STICKY;
                    }
                case 1:
                    // Revocation reads "uri" as a single string, whereas granting reads the same
                    // key as a string list.
                    String uriStr = safeIntent.getStringExtra("uri");
                    if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(uriStr)) {
                        DSLog.et("MultiUserSearchService", "revokeUriPermission, input package name or uri is null.");
                        return Service.START_NOT_STICKY;
                    }
                    Uri uri2 = Uri.parse(uriStr);
                    context.revokeUriPermission(packageName, uri2, targetFlag);
                    break;
                default:
                    DSLog.et("MultiUserSearchService", "unknown task type");
                    break;
            }
            super.onStartCommand(intent, flags, startId);
            return Service.START_NOT_STICKY;
        } catch (Throwable throwable) {
            DSLog.et("MultiUserSearchService", "onStartCommand throwabel error:" + throwable.getMessage());
            return Service.START_NOT_STICKY;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Because onBind returns null, clients can only start this service, not bind to it.
        return null;
    }
}
