package unnamed;

import com.huawei.nb.database.DatabaseProxy;
import com.huawei.nb.database.bean.SearchDictionary;
import com.huawei.nb.searchmanager.utils.TextUtils;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Chinese characters to pinyin, from the pinyin dictionary (SearchDictionary type 0, one
 * character per row, its readings comma separated). The first instance loads the dictionary.
 */
public class PinyinConverter {
    private static Map<Character, String[]> readings = new HashMap<>();

    public PinyinConverter() {
        loadDictionary();
    }

    /**
     * Loads only while readings is empty; a dictionary with no usable rows leaves it empty, so
     * every new instance queries the database again.
     */
    private static synchronized void loadDictionary() {
        if (!readings.isEmpty()) {
            return;
        }
        QueryBuilder queryBuilder = new QueryBuilder(SearchDictionary.class.getSimpleName());
        queryBuilder.whereEquals("type", 0);
        List<SearchDictionary> rows = DatabaseProxy.getInstance().queryList(queryBuilder, SearchDictionary.class);
        Map<Character, String[]> map = new HashMap<>(rows.size());
        for (SearchDictionary row : rows) {
            if (!TextUtils.isEmpty(row.getName()) && !TextUtils.isEmpty(row.getValue())) {
                // Keyed by the first character of the name; a later row for the same character
                // replaces an earlier one.
                map.put(row.getName().charAt(0), row.getValue().split(","));
            }
        }
        // Assigned once the map is complete, so the shared field goes from empty to the full table
        // in one step.
        readings = map;
        DSLog.it("PinyinConverter", "pinyin dictionary loaded, size: %s", map.size());
    }

    /**
     * The text as pinyin syllables separated by single spaces: a character of the dictionary
     * gives its first reading, a run of other letters and digits stays one lower-case syllable,
     * anything else separates. For example "微信 2" gives "wei xin 2".
     */
    public String toPinyin(String text) {
        StringBuilder builder = new StringBuilder();
        boolean inRun = false;
        for (char ch : text.toLowerCase(Locale.ENGLISH).toCharArray()) {
            String[] charReadings = readings.get(ch);
            if (charReadings != null) {
                appendSeparator(builder);
                builder.append(charReadings[0]);
                // Ends any letter run, so with 微 read as wei, "ab微c" gives "ab wei c".
                inRun = false;
            } else if (Character.isLetterOrDigit(ch)) {
                if (!inRun) {
                    appendSeparator(builder);
                }
                builder.append(ch);
                inRun = true;
            } else {
                inRun = false;
            }
        }
        return builder.toString();
    }

    private static void appendSeparator(StringBuilder builder) {
        if (builder.length() > 0) {
            builder.append(' ');
        }
    }
}
