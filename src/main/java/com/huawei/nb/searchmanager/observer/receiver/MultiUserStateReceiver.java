/*
 * Cleans up or migrates search data when users are removed or switched. register() subscribes this
 * instance to USER_REMOVED and USER_SWITCHED through the context given to the constructor.
 * onReceive reads the user handle extra and submits a ClearDataTask or a UserSwitchTask bound to
 * that same stored context. clearUserData wipes per-package data, the user's index, its switch and
 * multi-user config rows and a task record, then re-checks switches and permissions across the
 * remaining users. onUserSwitched may delete or migrate the message index for the new user.
 */
package com.huawei.nb.searchmanager.observer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.huawei.nb.database.DatabaseProxy;
import com.huawei.nb.database.bean.SearchIndexSwitch;
import com.huawei.nb.database.bean.SearchMultiUserConfig;
import com.huawei.nb.searchmanager.service.GlobalSearchManager;
import com.huawei.nb.searchmanager.utils.logger.DSLog;
import com.huawei.secure.android.common.intent.SafeIntent;

import java.util.List;

import unnamed.FileUtils3;
import unnamed.IndexUtils;
import unnamed.QueryBuilder;
import unnamed.SafeThread;
import unnamed.SearchSwitchManager;
import unnamed.UserUtils;

public class MultiUserStateReceiver extends BroadcastReceiver {

    /**
     * Context stored at construction; register() and both tasks use it instead of the context
     * passed to onReceive.
     */
    private Context appContext;

    public MultiUserStateReceiver(Context context) {
        appContext = context;
    }

    public void register() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.USER_REMOVED");
        filter.addAction("android.intent.action.USER_SWITCHED");
        appContext.registerReceiver(this, filter);
    }

    /**
     * Named SafeThread whose body calls clearUserData for one user id; UserSwitchTask below does
     * the same for onUserSwitched.
     */
    private static class ClearDataTask extends SafeThread {
        ClearDataTask(String mName, Context context, int userId) {
            super(mName, () -> runClearData(context, userId));
        }

        private static void runClearData(Context context, int userId) {
            clearUserData(context, userId);
        }
    }

    private static class UserSwitchTask extends SafeThread {
        UserSwitchTask(String mName, Context context, int userId) {
            super(mName, () -> runUserSwitch(context, userId));
        }

        private static void runUserSwitch(Context context, int userId) {
            onUserSwitched(context, userId);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            DSLog.et("MultiUserStateReceiver", "intent is null.");
            return;
        }
        String action = intent.getAction();
        SafeIntent safeIntent = new SafeIntent(intent);
        if (action == null) {
            DSLog.et("MultiUserStateReceiver", "action is null.");
            return;
        }
        // The try covers reading the extra and submitting either task, so any Throwable is logged
        // instead of escaping onReceive.
        try {
            // -1 marks a missing user handle extra and both branches ignore it. The switch branch
            // also ignores user 0, so switching to user 0 submits nothing.
            int userId = safeIntent.getIntExtra("android.intent.extra.user_handle", -1);
            if ("android.intent.action.USER_REMOVED".equals(action) && userId != -1) {
                new ClearDataTask("MultiUserStateReceiver[ClearDataTaskThread]", appContext, userId).submit();
            }
            if ("android.intent.action.USER_SWITCHED".equals(action) && userId != 0 && userId != -1) {
                new UserSwitchTask("MultiUserStateReceiver[UserSwitchTaskThread]", appContext, userId).submit();
            }
        } catch (Throwable t) {
            DSLog.et("MultiUserStateReceiver", "MultiUserStateReceiver error:" + t.getMessage());
        }
    }

    private static void clearUserData(Context context, int userId) {
        DSLog.it("MultiUserStateReceiver",
                "deleteAllIndexAndDB of userId: " + userId);
        GlobalSearchManager manager = GlobalSearchManager.getInstance(context);
        // Clears the stored data of each of these five package names for the user before the
        // user's whole index is cleared.
        manager.executeClearData("calendar", userId);
        manager.executeClearData("email", userId);
        manager.executeClearData("notepad", userId);
        manager.executeClearData("file", userId);
        manager.executeClearData("intent", userId);
        manager.clearUserIndex(userId);
        // delete SearchIndexSwitch in database.
        DatabaseProxy proxy = DatabaseProxy.getInstance();
        QueryBuilder builder = new QueryBuilder(SearchIndexSwitch.class.getSimpleName());
        builder.whereEquals("userId", userId);
        List<SearchIndexSwitch> dbSwitchList = proxy.queryList(builder, SearchIndexSwitch.class);
        // In-memory user and app switches for this user are removed only when database rows
        // existed; with no rows, the SearchSwitchManager state is left as is.
        if (dbSwitchList.isEmpty()) {
            DSLog.it("MultiUserStateReceiver", "no record in SearchIndexSwitch of user: " + userId);
        } else {
            boolean deleteSuccess = proxy.deleteAll(dbSwitchList, SearchIndexSwitch.class);
            DSLog.it("MultiUserStateReceiver", "delete SearchIndexSwitch of user: "
                    + userId + ", delete success: " + deleteSuccess);
            SearchSwitchManager.getInstance().removeUserSwitch(userId);
            SearchSwitchManager.getInstance().removeAppSwitch(userId);
        }
        // delete SearchMultiUserConfig in database.
        QueryBuilder multiUserBuilder = new QueryBuilder(SearchMultiUserConfig.class.getSimpleName());
        multiUserBuilder.whereEquals("userId", userId);
        List<SearchMultiUserConfig> dbList = proxy.queryList(multiUserBuilder, SearchMultiUserConfig.class);
        if (dbList.isEmpty()) {
            DSLog.it("MultiUserStateReceiver", "no record in SearchMultiUserConfig of user: " + userId);
        } else {
            boolean deleteSuccess = proxy.deleteAll(dbList, SearchMultiUserConfig.class);
            DSLog.it("MultiUserStateReceiver", "delete SearchMultiUserConfig of user: "
                    + userId + ", delete success: " + deleteSuccess);
        }
        IndexUtils.deleteTaskRecord(userId, "IndexForceMerge");
        // Runs after this user's switches were dropped, so hasAnyUserSwitchOn reflects only the
        // remaining users. When none is on, file data is cleared with -1 instead of a single user
        // id.
        if (!SearchSwitchManager.getInstance().hasAnyUserSwitchOn()) {
            manager.executeClearData("file", -1);
        }
        // Evaluated after the removal; when checkAllUsersPermission holds, the message index is
        // deleted with null arguments.
        if (SearchSwitchManager.getInstance().checkAllUsersPermission(context)) {
            manager.executeDeleteIndex("message", null, null);
        }
    }

    private static void onUserSwitched(Context context, int userId) {
        DSLog.it("MultiUserStateReceiver", "switch to userId: %s", userId);
        SearchSwitchManager switchManager = SearchSwitchManager.getInstance();
        // Acts only when user 0's switch is off and the new user's switch is on; otherwise the
        // switch is just logged.
        if (!switchManager.isUserSwitchOn(0) && switchManager.isUserSwitchOn(userId)) {
            // For an SMS-restricted user, the message index is deleted only if
            // checkAllUsersPermission holds. Otherwise the message index is migrated, but only
            // when both the message.temp and message index directories are empty.
            if (UserUtils.isSmsRestricted(context, userId)) {
                if (switchManager.checkAllUsersPermission(context)) {
                    GlobalSearchManager.getInstance(context).executeDeleteIndex("message", null, null);
                }
            } else if (FileUtils3.isPackageIndexDirEmpty("message.temp")
                    && FileUtils3.isPackageIndexDirEmpty("message")) {
                GlobalSearchManager.getInstance(context).migratePackageIndex("message");
            }
        }
    }
}
