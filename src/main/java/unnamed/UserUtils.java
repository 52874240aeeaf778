/*
 * Static helpers that resolve user ids and make per-user Android calls through the ContextEx,
 * UserManagerEx, UserHandleEx and PackageManagerEx wrappers and ReflectionUtils.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.UserHandle;
import android.os.UserManager;

import com.huawei.android.content.ContextEx;
import com.huawei.android.content.pm.PackageManagerEx;
import com.huawei.android.os.UserHandleEx;
import com.huawei.android.os.UserManagerEx;
import com.huawei.nb.searchmanager.utils.ReflectionUtils;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.util.List;

public final class UserUtils {
    /**
     * Handle covering every user, taken from UserHandleEx.ALL.
     */
    public static final UserHandle allUsers = UserHandleEx.ALL;

    /**
     * Example: -1 gives "userall" and 10 gives "user10". -10000 gives "user" plus the current user
     * id, such as "user0" when user 0 is current.
     */
    public static String getUserTag(int id) {
        if (id == -1) {
            return "userall";
        } else {
            return "user" + resolveUserId(id);
        }
    }

    public static int resolveUserId(int userId) {
        // Only -10000 is replaced, by the id from ReflectionUtils; every other value, including
        // -1, passes through unchanged.
        if (userId == -10000) {
            return getCurrentUserId();
        } else {
            return userId;
        }
    }

    public static int getCurrentUserId() {
        return ReflectionUtils.getCurrentUserId();
    }

    /**
     * False when context is null or the user service is missing; otherwise it returns the no_sms
     * restriction for that user's handle.
     */
    public static boolean isSmsRestricted(Context context, int userId) {
        if (context == null) {
            return false;
        }

        UserManager um = (UserManager)context.getSystemService(Context.USER_SERVICE);
        if (um != null) {
            boolean restricted = UserManagerEx.hasUserRestriction(um, "no_sms", UserHandleEx.getUserHandle(userId));
            if (restricted) {
                DSLog.it("UserUtils", "Sms disabled for user");
            }
            return restricted;
        }

        return false;
    }

    public static List<PackageInfo> getInstalledPackages(int userId, PackageManager pm) {
        return PackageManagerEx.getInstalledPackagesAsUser(pm, 0, userId);
    }

    /**
     * Derives the user id from an app uid through UserHandleEx.
     */
    public static int getUserId(int uid) {
        return UserHandleEx.getUserId(uid);
    }

    /**
     * A null context makes this method and registerReceiverAsUser silent no-ops, with nothing
     * logged.
     */
    public static void startServiceAsUser(Context context, int userId, Intent intent) {
        if (context == null) {
            return;
        }

        ContextEx.startServiceAsUser(context, intent, UserHandleEx.getUserHandle(userId));
    }

    public static void registerReceiverAsUser(Context context, BroadcastReceiver receiver,
                                              UserHandle user, IntentFilter filter,
                                              String broadcastPermission, Handler scheduler) {
        if (context == null) {
            return;
        }

        ContextEx.registerReceiverAsUser(context, receiver, user, filter, broadcastPermission, scheduler);
    }

}
