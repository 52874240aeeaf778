package unnamed;

import android.util.Base64;

import com.huawei.nb.searchmanager.client.model.IndexData;
import com.huawei.nb.searchmanager.utils.DeviceNameUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers of cross-device search: the request-type prefix of the messages between devices, the
 * places of pulled files and the kinds of packages and devices.
 */
public final class SearchHelper {
    /**
     * A message starts with one byte, 0x80 or'ed with the ordinal of its type. A PC answers with
     * bare JSON, which starts with '{'.
     */
    public enum RequestType {
        /**
         * The ordinals go on the wire, so reordering or inserting a value changes every later
         * prefix byte. The ordinal must stay below 128 to fit under the flag.
         */
        SEARCH, SEARCH_ALL, GROUP_SEARCH, TOP_FIELDS, SEARCH_COUNT, PULL_FILE, PC_SEARCH
    }

    private static final int PREFIX_FLAG = 0x80;

    private static final int MEDIA_IMAGE = 1;

    private SearchHelper() {
    }

    public static byte[] prependRequestType(RequestType type, byte[] bytes) {
        byte[] result = new byte[bytes.length + 1];
        // For example, SEARCH_COUNT has ordinal 4, which gives 0x84, or -124 as a signed byte.
        result[0] = (byte) (PREFIX_FLAG | type.ordinal());
        System.arraycopy(bytes, 0, result, 1, bytes.length);
        return result;
    }

    public static byte[] stripRequestType(byte[] bytes) {
        // Any first byte with the high bit set is dropped, whatever its type. JSON starts with '{'
        // (0x7B) and passes through whole.
        if (bytes.length > 0 && (bytes[0] & PREFIX_FLAG) != 0) {
            return Arrays.copyOfRange(bytes, 1, bytes.length);
        }
        return bytes;
    }

    private static boolean isRequest(byte[] bytes, RequestType type) {
        // Both sides are compared as signed bytes, since a Java byte holding 0x84 reads as -124.
        return bytes != null && bytes.length > 0 && bytes[0] == (byte) (PREFIX_FLAG | type.ordinal());
    }

    public static boolean isSearchRequest(byte[] bytes) {
        return isRequest(bytes, RequestType.SEARCH);
    }

    public static boolean isSearchAllRequest(byte[] bytes) {
        return isRequest(bytes, RequestType.SEARCH_ALL);
    }

    public static boolean isGroupSearchRequest(byte[] bytes) {
        return isRequest(bytes, RequestType.GROUP_SEARCH);
    }

    public static boolean isTopFieldsRequest(byte[] bytes) {
        return isRequest(bytes, RequestType.TOP_FIELDS);
    }

    public static boolean isSearchCountRequest(byte[] bytes) {
        return isRequest(bytes, RequestType.SEARCH_COUNT);
    }

    public static boolean isPullFileRequest(byte[] bytes) {
        return isRequest(bytes, RequestType.PULL_FILE);
    }

    public static boolean isPcSearchRequest(byte[] bytes) {
        // '{' lies below 0x80, so a PC answer never matches a prefixed request.
        return bytes != null && bytes.length > 0 && bytes[0] == '{';
    }

    /**
     * The text as JSON, or null when it is none.
     */
    public static JSONObject parseJson(String text) {
        if (text == null) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            // Malformed text gives null, the same as null text.
            return null;
        }
    }

    /**
     * Files pulled from other devices land under this folder, one sub-folder per device.
     */
    public static String getDownloadDir() {
        return FileUtils3.getSearchServiceDataDir() + File.separator + "distribute";
    }

    /**
     * One path component naming a remote file: a folder tag made of its remote folder, then "_",
     * then its name, so that equal names from different folders stay apart.
     */
    public static String buildCacheKey(String remotePath) {
        File file = new File(remotePath);
        // A bare name has no parent and hashes the string "null". Hex digits hold no '_', so the
        // first '_' always ends the tag. For example, "/a/b.txt" gives "612_b.txt".
        return Integer.toHexString(String.valueOf(file.getParent()).hashCode()) + "_" + file.getName();
    }

    /**
     * The folder tag and the name of a cache key.
     */
    public static String[] splitCacheKey(String key) {
        // A key without '_' makes substring throw StringIndexOutOfBoundsException.
        int index = key.indexOf('_');
        return new String[] {key.substring(0, index), key.substring(index + 1)};
    }

    public static String buildSavePath(String devId, String remotePath) {
        String[] parts = splitCacheKey(buildCacheKey(remotePath));
        // The path is distribute/<devId>/<folder tag>/<name>, so equal names from different
        // folders or devices do not collide.
        return getDownloadDir() + File.separator + devId + File.separator + parts[0] + File.separator + parts[1];
    }

    /**
     * Writes a base64 thumbnail next to the file it shows, as "<savePath>.thumb.jpg".
     */
    public static String writeBitmapSidecar(String base64, String savePath) throws IOException {
        File sidecar = new File(savePath + ".thumb.jpg");
        File parent = sidecar.getParentFile();
        // exists() is checked first because mkdirs() returns false when the folder is already
        // there.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent.getName());
        }
        // An existing sidecar is overwritten. Bad base64 throws IllegalArgumentException, not
        // IOException.
        Files.write(sidecar.toPath(), Base64.decode(base64, Base64.DEFAULT));
        return sidecar.getPath();
    }

    public static String getFileName(String path) {
        return new File(path).getName();
    }

    public static String maskSensitive(String text) {
        return DeviceNameUtils.anonymize(text);
    }

    /**
     * 2 for the gallery, whose hits carry d_file_path; 1 for the file index, whose hits carry
     * _data; 0 for any other package.
     */
    public static int getPackageType(String pkg) {
        if (isGallerySearchPackage(pkg)) {
            return 2;
        }
        // "file" counts as the file index too.
        return "com.huawei.searchservice".equals(pkg) || "file".equals(pkg) ? 1 : 0;
    }

    public static boolean isGallerySearchPackage(String pkg) {
        return "com.huawei.photos".equals(pkg) || "com.android.gallery3d".equals(pkg);
    }

    public static boolean isPcDevice(String deviceType) {
        return "PC".equals(deviceType);
    }

    public static boolean isImageMediaType(IndexData indexData) {
        Integer mediaType = indexData.getAsInteger("d_media_type");
        // The null check keeps the unboxing from throwing when the hit has no media type.
        return mediaType != null && mediaType == MEDIA_IMAGE;
    }
}
