/*
 * Listens for package removal broadcasts and maps the removed package to an index name. A
 * submitted task then reads that index's saved directories from shared preferences, converts each
 * path, asks the observer manager to drop them and logs how many failed. Nothing is received until
 * register has been called.
 */
package com.huawei.nb.searchmanager.observer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import unnamed.FileUtils3;
import unnamed.PkgNameUtils;
import unnamed.RecursiveFileObserverManager;
import unnamed.SafeThread;

/**
 * Stops observing the directories a package had asked to be observed once the package is
 * removed; an update that replaces the package keeps them.
 */
public class UnInStallReceiver extends BroadcastReceiver {
    private Context appContext;

    public UnInStallReceiver(Context context) {
        appContext = context;
    }

    public void register() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: URI, and a filter without a data scheme does not
        // match intents that have data. Without this line onReceive would never run.
        filter.addDataScheme("package");
        appContext.registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction()) || intent.getData() == null
                || intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            return;
        }
        // For data "package:com.example.app" the scheme-specific part is "com.example.app", which
        // is then turned into the index name.
        String indexName = PkgNameUtils.packageToIndexName(intent.getData().getSchemeSpecificPart());
        // The preference read and removal are submitted as a task instead of being done inside
        // onReceive.
        new SafeThread("UnInstallTask", () -> removeObservedDirectories(indexName)).submit();
    }

    private void removeObservedDirectories(String indexName) {
        // Saved directories are in the form toMediaRwPath gives them; the manager takes storage paths.
        Set<String> savedDirs = appContext.getSharedPreferences("file_observer_whitelist", Context.MODE_MULTI_PROCESS)
                .getStringSet(indexName, Collections.emptySet());
        // The empty-set default means a package that never saved directories stops here with
        // nothing to remove.
        if (savedDirs.isEmpty()) {
            return;
        }
        List<String> dirs = new ArrayList<>(savedDirs.size());
        for (String dir : savedDirs) {
            dirs.add(FileUtils3.toEmulatedStoragePath(dir));
        }
        List<String> failed = RecursiveFileObserverManager.getInstance().removeWhitelistDirs(indexName, dirs);
        DSLog.it("UnInStallReceiver", "removed observed directories of %s, failed: %s", indexName, failed.size());
    }
}
