/*
 * Static checks used around search: whether text contains Lao, Khmer or Myanmar characters,
 * whether a file format is allowed, and whether an index name belongs to a fixed set.
 */
package unnamed;

import com.huawei.nb.searchmanager.utils.TextUtils;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class SearchUtils {
    /**
     * The indexes the service builds itself from its apps' data.
     */
    private static final Set<String> SYNCABLE_INDEX_NAMES =
            new HashSet<>(Arrays.asList("notepad", "calendar", "message", "file", "email", "intent"));

    /**
     * Returns true at the first matching char, and null or empty input gives false. Each UTF-16
     * char is tested on its own.
     */
    public static boolean containsSpecialScript(String str) {
        if (str != null && str.length() > 0) {
            int len = str.length();
            for (int i = 0; i < len; i++) {
                if (isSpecialScriptChar(str.charAt(i))) {
                    DSLog.it("SearchUtils", "input str cannot be recognized, return true");
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isSpecialScriptChar(char ch) {
        Character.UnicodeScript script = Character.UnicodeScript.of(ch);
        return script == Character.UnicodeScript.LAO
            || script == Character.UnicodeScript.KHMER
            || script == Character.UnicodeScript.MYANMAR;
    }

    public static boolean isAllowedFormat(String format) {
        if (TextUtils.isEmpty(format)) {
            return false;
        }
        // The allowed list is read from configuration on every call, with the shown default, and
        // split on commas. Matching is exact and case-sensitive, so "MP3" is accepted only if
        // FileUtils3.isDocumentOrTxt accepts it.
        String otherFormatSetConfig = ConfigManager.loadConfigs().getString("ALLOWED_OTHER_FORMAT_SETlocal", "mp3,m4a,wav,flac,wma,rar,zip,7z,apk,png,gif,jpeg,jpg,psd,mov,mp4,mkv,avi,3gp,epub,mobi,azw3");
        Set<String> otherAllowFormatSet = new HashSet<>(Arrays.asList(otherFormatSetConfig.split(",")));
        return otherAllowFormatSet.contains(format) || FileUtils3.isDocumentOrTxt(format, 0);
    }

    /**
     * Whether a new version of this index is applied by rebuilding it from its app's data.
     */
    public static boolean isSyncableIndexName(String indexName) {
        return SYNCABLE_INDEX_NAMES.contains(indexName);
    }
}
