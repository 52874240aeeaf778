/*
 * Captures the calling process's pid and uid at construction and checks a permission name against
 * them through PermissionCache.
 */
package unnamed;

import android.content.Context;
import android.os.Binder;

public class PermissionCheck {
    private final int pid;
    private final int uid;
    private Context context;
    private String label;
    private final boolean hasCaller;

    public PermissionCheck() {
        this.pid = 0;
        this.uid = 0;
        this.context = null;
        this.hasCaller = false;
    }

    public PermissionCheck(Context context) {
        // Binder reports the IPC caller only while a binder call is being handled, so construct
        // this on that thread.
        this.pid = Binder.getCallingPid();
        this.uid = Binder.getCallingUid();
        this.context = context;
        this.hasCaller = true;
    }

    public PermissionCheck(Context context, String label) {
        this(context);
        this.label = label;
    }

    public boolean checkPermission(String permission) {
        return PermissionCache.getInstance().isListed(context, pid, uid, permission);
    }
}
