/*
 * Builds an in-memory Android cursor of settings search entries from a line-based text file. query
 * chooses its source in this order: a new file under dict/latest, which is renamed into dict/tmp
 * and read from there; an existing dict/tmp copy; or a resource bundled with the class. Each
 * non-empty line becomes one row whose columns follow the projection array. A failure to open or
 * read the source, or a source with no usable lines, gives null instead of a cursor.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import com.huawei.nb.searchmanager.utils.TextUtils;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class IntentSettingsCursorProvider implements CursorParser {
    /**
     * Caps how many non-empty lines are kept; reading stops once this many lines have been
     * collected.
     */
    private static final int INDEX_ITEM_MAX = 30000;

    /**
     * Longer lines are cut to this many characters; for example, a 1500-character line keeps only
     * characters 0 to 1023.
     */
    private static final int INDEX_CONTENT_LEN = 1024;

    private static final String SEARCH_LOCAL_RESOURCE_PATH =
            "/intent/hisearch_correct_settings.dat";

    private static final String[] projection = {
            "_id", "userId", "name", "text1", "text2", "text3", "text4", "businessType"
    };

    @Override
    public Cursor query(Context context, List<String> subModule, int getUserId) {
        BufferedReader bufferedReader = null;
        InputStreamReader inputStreamReader = null;
        InputStream inputStream = null;
        LineIterator it = null;
        List<String> list = new ArrayList<>();

        String datFile =
                FileUtils3.getSearchServiceDataDir()
                        + File.separator
                        + "dict"
                        + File.separator
                        + "latest"
                        + File.separator
                        + "hisearch_correct_settings.txt";
        String tmpDatFile =
                FileUtils3.getSearchServiceDataDir()
                        + File.separator
                        + "dict"
                        + File.separator
                        + "tmp"
                        + File.separator
                        + "hisearch_correct_settings.txt";

        try {
            // A latest file takes priority. The tmp slot is cleared, or its directory is created,
            // before renameFile moves latest into tmp, and then the stream is opened on the tmp
            // path.
            if (FileUtils3.fileExists(datFile)) {
                if (FileUtils3.fileExists(tmpDatFile)) {
                    if (!FileUtils3.clearDirectory(new File(tmpDatFile))) {
                        DSLog.it("IntentSettingsParser", "failed deleted dat file in tmp");
                    }
                } else {
                    FileUtils3.createDirectoryIfAbsent(
                            new File(
                                    FileUtils3.getSearchServiceDataDir()
                                            + File.separator
                                            + "dict"
                                            + File.separator
                                            + "tmp"));
                }
                FileUtils3.renameFile(datFile, tmpDatFile);
                inputStream = new FileInputStream(tmpDatFile);
            } else if (FileUtils3.fileExists(tmpDatFile)) {
                inputStream = new FileInputStream(tmpDatFile);
            } else {
                inputStream = getFileInputStream(SEARCH_LOCAL_RESOURCE_PATH);
            }
            // Only the resource branch can leave the stream null, because the FileInputStream
            // constructor either returns a stream or throws.
            if (inputStream == null) {
                DSLog.et("IntentSettingsParser", "get file: %s return null", SEARCH_LOCAL_RESOURCE_PATH);
                return null;
            }
            inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
            bufferedReader = new BufferedReader(inputStreamReader);

            it = new LineIterator(inputStreamReader);
            int i = 0;
            String line;
            // Blank lines are skipped and do not count toward INDEX_ITEM_MAX, so the counter i
            // tracks only the lines actually kept.
            while (it.hasNext() && i < INDEX_ITEM_MAX) {
                line = it.readLine();

                if (!TextUtils.isEmpty(line)) {
                    // the maximum length of a text
                    if (line.length() > INDEX_CONTENT_LEN) {
                        line = line.substring(0, INDEX_CONTENT_LEN);
                    }
                    list.add(line);
                    i++;
                }
            }
        } catch (RuntimeException | FileNotFoundException e) {
            DSLog.et("IntentSettingsParser", "getSettingsInfo Exception.");
            return null;
        } finally {
            FileUtils3.closeQuietly(bufferedReader);
            FileUtils3.closeQuietly(inputStreamReader);
            FileUtils3.closeQuietly(inputStream);
            FileUtils3.closeQuietly(it);
        }
        // Input with no usable lines, like a read error, gives null rather than an empty cursor.
        if (list.size() == 0) {
            return null;
        }

        MatrixCursor cursor = new MatrixCursor(projection);
        int sz = list.size();
        // Each row's _id is its position in the list, e.g. "0" for the first line. The line fills
        // both name and text4, text1 to text3 hold "reserved", and every row gets businessType
        // "2".
        for (int j = 0; j < sz; j++) {
            String text0 = String.valueOf(j);
            String text1 = list.get(j);
            cursor.addRow(new Object[]{text0, getUserId, text1, "reserved", "reserved", "reserved", text1, "2"});
        }
        return cursor;
    }

    public InputStream getFileInputStream(String resource) {
        return IntentSettingsCursorProvider.class.getResourceAsStream(resource);
    }
}
