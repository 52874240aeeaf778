/*
 * Stand-in for the vendor extension of UserHandle: hands on to the platform's user handles.
 */
package com.huawei.android.os;

import android.os.UserHandle;

public class UserHandleEx {
    public static final UserHandle ALL = UserHandle.ALL;

    public static UserHandle getUserHandle(int userId) {
        return UserHandle.of(userId);
    }

    public static int getUserId(int uid) {
        return UserHandle.getUserId(uid);
    }
}
