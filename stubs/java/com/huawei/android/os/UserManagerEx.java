/*
 * Stand-in for the vendor extension of UserManager: a user's restrictions as the platform keeps
 * them.
 */
package com.huawei.android.os;

import android.os.UserHandle;
import android.os.UserManager;

public class UserManagerEx {
    public static boolean hasUserRestriction(UserManager userManager, String key, UserHandle user) {
        return userManager.getUserRestrictions(user).getBoolean(key);
    }
}
