/*
 * Shared base for parsers that read other apps' content providers. isSystemProvider accepts a
 * provider only if its package has the same signature as this app or carries the system flag, and
 * it caches that answer per authority. queryProvider runs one query through a short-lived unstable
 * client. Subclasses call the check first and query only when it passes.
 */
package unnamed;

import android.content.ContentProviderClient;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.DeadObjectException;
import android.os.RemoteException;

import com.huawei.nb.searchmanager.utils.DeviceNameUtils;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * content provider parser
 */
public abstract class ContentProviderParser implements CursorParser {
    /**
     * Keyed by authority without any user prefix and holding both true and false answers; entries
     * are never removed here, and the concurrent map lets parsers on different threads share it.
     */
    private static Map<String, Boolean> systemProviderCache = new ConcurrentHashMap<>();

    public static boolean isSystemProvider(Uri uri, Context ctx) {
        //null is illegal
        if (uri == null || uri.getAuthority() == null) {
            return false;
        }

        if (systemProviderCache.containsKey(uri.getAuthority())) {
            return Boolean.TRUE.equals(systemProviderCache.get(uri.getAuthority()));
        }

        // A null context is rejected only after the cache lookup, so an authority already cached
        // still gets its answer; this failure is not cached.
        if (ctx == null) {
            DSLog.et("CursorFromContentProvider", "checkPackageIsSystem isValid context is null");
            return false;
        }

        boolean result = false;
        PackageManager packageManager = ctx.getPackageManager();
        // A provider that cannot be resolved leaves result false, and that false is cached below
        // like any other answer.
        ProviderInfo info = packageManager.resolveContentProvider(uri.getAuthority(), 0);
        ApplicationInfo applicationInfo;

        if (info != null && (applicationInfo = info.applicationInfo) != null) {
            String packageName = applicationInfo.packageName;
            DSLog.it("CursorFromContentProvider", "checkPackageIsSystem Target provider service's package name is : " + packageName);
            if (packageName != null) {
                // Either test is enough: a package signed with this app's key passes without the
                // system flag, and a preinstalled system package passes whatever its signature.
                result = (packageManager.checkSignatures(ctx.getPackageName(), packageName) == PackageManager.SIGNATURE_MATCH)
                        || ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1);
                if (result) {
                    DSLog.it("CursorFromContentProvider", "checkPackageIsSystem return true");
                }
            }
        } else {
            result = false;
        }

        systemProviderCache.put(uri.getAuthority(), result);

        DSLog.it("CursorFromContentProvider", "checkPackageIsSystem uri:%s, result is:%s", DeviceNameUtils.anonymize(uri.toString()), result);
        return result;
    }

    /**
     * query the provider for the given uri
     *
     * @return cursor
     */
    public Cursor queryProvider(Context ctx, Uri uri, String[] projection, String selection) {
        if (uri == null) {
            return null;
        }

        Cursor cursorResult = null;
        ContentProviderClient client = null;
        try {
            // An unstable client lets a crashed provider show up as DeadObjectException instead of
            // taking this process down; the finally block closes the client on every path.
            client = ctx.getContentResolver().acquireUnstableContentProviderClient(uri);
            if (client != null) {
                cursorResult = client.query(uri, projection, selection, null, null);
            }
        } catch (DeadObjectException ex) {
            DSLog.et("CursorFromContentProvider", "query has DeadObjectException, the content provider has died.");
        } catch (RemoteException ex) {
            DSLog.et("CursorFromContentProvider", "query has RemoteException.");
        } catch (RuntimeException ex) {
            DSLog.et("CursorFromContentProvider", "query failed: %s.", ex.getMessage());
        } finally {
            if (client != null) {
                client.close();
            }
        }
        // Null when no client could be acquired or when any of the caught failures happened.
        return cursorResult;
    }
}
