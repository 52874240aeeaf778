/*
 * File and resource helpers that log failures through DSLog instead of throwing. The exception is
 * loadProperties, which throws AnalyzerException when the analyzer properties resource is missing
 * or unreadable.
 */
package unnamed;

import com.huawei.nb.searchmanager.analyzer.separator.SeparatorBinFactory;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.regex.PatternSyntaxException;

public class FileUtils2 {
    private static final String TAG = "FileUtils";

    private static final String ANALYZER_CONFIG_FILE_NAME = "analyzer/fi-analysis.properties";

    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            DSLog.et(TAG, "Failed to close closeable.");
        }
    }

    public static Properties loadProperties() throws AnalyzerException {
        Properties properties = new Properties();

        ClassLoader loader = SeparatorBinFactory.class.getClassLoader();
        // Checks presence through the class loader first, so a missing resource gives a clear
        // AnalyzerException; with no loader the check is skipped.
        if (loader != null && loader.getResource(ANALYZER_CONFIG_FILE_NAME) == null) {
            throw new AnalyzerException("properties not found in classpath.");
        }

        // The leading slash makes the lookup absolute from the classpath root, matching the
        // loader-relative name checked above.
        InputStream input = SeparatorBinFactory.class.getResourceAsStream("/" + ANALYZER_CONFIG_FILE_NAME);
        try {
            properties.load(input);
        } catch (IOException e) {
            throw new AnalyzerException("Loading properties failed.");
        } finally {
            // Closing in finally runs both on success and on load failure; a close error is only
            // logged.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    DSLog.et(TAG, "Failed to close input.");
                }
            }
        }

        return properties;
    }

    /**
     * 判断文件是否存在
     *
     * @param path : 文件的绝对路径
     * @return 判断是否存在
     */
    public static boolean fileExists(String path) {
        try {
            // Null or empty paths are reported as missing without touching the file system; a
            // SecurityException is logged and also gives false.
            if (StringUtils2.isEmpty(path)) {
                return false;
            }
            File file = new File(path);
            if (file.exists()) {
                return true;
            }
        } catch (PatternSyntaxException | SecurityException e) {
            DSLog.et(TAG, "fileExist has Exception: %s", e.getMessage());
        }
        return false;
    }

    public static boolean deleteRecursively(File file) {
        boolean deleteResult = true;
        // A path that does not exist counts as success.
        if (!file.exists()) {
            return deleteResult;
        }
        File[] files = file.listFiles();
        if (files != null) {
            for (File f1 : files) {
                if (f1.isDirectory()) {
                    // Subdirectories are emptied before delete is called on them, since
                    // File.delete fails on a non-empty directory. Any single failure makes the
                    // overall result false, but the loop continues.
                    deleteResult &= deleteRecursively(f1);
                }
                if (!f1.delete()) {
                    DSLog.et(TAG, "deleteFile, Failed to delete");
                    deleteResult = false;
                }
            }
        }

        return deleteResult;
    }

    /**
     * create the directory if it does not exist
     *
     * @param path file object
     * @return whether the directory exists or was created
     */
    public static boolean ensureDirectory(File path) {
        boolean state;
        if (!path.exists()) {
            // mkdirs also creates missing parents; if the path already exists, true is returned
            // without checking that it is a directory.
            state = path.mkdirs();
            if (!state) {
                DSLog.et(TAG, "create index directory failed");
            }
        } else {
            state = true;
        }
        return state;
    }

    public static void moveFile(String fromFilePath, String toFilePath) {
        File fromFile = new File(fromFilePath);
        File toFile = new File(toFilePath);
        // renameTo returns false rather than throwing; the failure is only logged, so callers
        // learn nothing of it.
        boolean state = fromFile.renameTo(toFile);
        if (!state) {
            DSLog.wt(TAG, "failed to move files from latest to tmp");
        }
    }

    public static String getDataDir() {
        return "/data/data/com.huawei.searchservice";
    }
}
