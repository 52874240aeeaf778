/*
 * Loads three word lists from bundled app assets into static fields and answers lookups against
 * them: a synonym map and a filter-name set, both parsed from JSON with Gson, and an advance-query
 * set built from raw text lines. Each load method must run, with a non-null Context, before the
 * matching lookup method, because lookups read the field directly and it is null until loaded. All
 * fields are guarded by one shared lock, so loads and lookups from different threads are
 * serialized.
 */
package unnamed;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class AssetWordLists {
    /**
     * Word-to-replacement map. It stays null until loadSynonyms parses the asset, and also stays
     * null after a read failure.
     */
    private static Map<String, String> synonyms;

    /**
     * Names parsed from the filter-name asset. It stays null until loaded or when loading fails.
     */
    private static Set<String> needFilterNames;

    /**
     * Raw lines of the advance-query asset. Once a load reaches the read step this is non-null,
     * even if reading fails.
     */
    private static Set<String> advanceQueryNames;

    /**
     * Guards all three fields. Load methods also hold the class monitor through static
     * synchronized, while lookups take only this lock.
     */
    private static final Object lock = new Object();

    public static synchronized void loadSynonyms(Context context) {
        synchronized (lock) {
            // The first load that sets the map wins, and later calls return at once. A failed read
            // leaves it null, so a later call retries.
            if (synonyms != null) {
                return;
            }
            if (context == null) {
                HiAiLogger.logVerboseAlt("QuerySdk:AssetsUtils:", "context == null");
                return;
            }

            InputStream inputStream = null;
            BufferedReader bufferedReader = null;

            StringBuilder jsonBuilder = new StringBuilder();
            try {
                inputStream = context.getAssets().open("synonyms.json");
                bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                String line;
                // Lines are joined with no separator, so the newlines between JSON tokens are
                // simply dropped. For example, the two lines {"a": and "b"} become {"a":"b"}.
                while ((line = bufferedReader.readLine()) != null) {
                    jsonBuilder.append(line);
                }
                // The anonymous TypeToken subclass keeps the generic type, so Gson builds a
                // Map<String, String> rather than a raw map.
                Type type = new TypeToken<Map<String, String>>() {
                }.getType();
                synonyms = new Gson().fromJson(jsonBuilder.toString(), type);
                HiAiLogger.logVerbose("QuerySdk:AssetsUtils:", "whiteHash size = " + (synonyms == null ? 0 : synonyms.size()));
            } catch (IOException exception) {
                HiAiLogger.logVerboseAlt("QuerySdk:AssetsUtils:", "whiteHash error");
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (bufferedReader != null) {
                        bufferedReader.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static String getSynonym(final String word) {
        synchronized (lock) {
            // The lookup falls back to the word itself. With the map {"a":"b"}, "a" gives "b" and
            // "c" gives "c". It needs a loaded map, so callers can check hasSynonyms first.
            return synonyms.getOrDefault(word, word);
        }
    }

    public static boolean hasSynonyms() {
        synchronized (lock) {
            // This is false both before loading and when the asset parsed to an empty map.
            return (synonyms != null && (synonyms.size() != 0));
        }
    }

    public static synchronized void loadNeedFilterNames(Context context) {
        synchronized (lock) {
            if (needFilterNames != null) {
                return;
            }
            if (context == null) {
                HiAiLogger.logVerboseAlt("QuerySdk:AssetsUtils:", "context == null");
                return;
            }

            InputStream inputStream = null;
            BufferedReader bufferedReader = null;

            StringBuilder jsonBuilder = new StringBuilder();
            try {
                inputStream = context.getAssets().open("need_filter_name.json");
                bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    jsonBuilder.append(line);
                }
                Type type = new TypeToken<Set<String>>() {
                }.getType();
                // On IOException the field stays null, so a later call retries the read.
                needFilterNames = new Gson().fromJson(jsonBuilder.toString(), type);
                HiAiLogger.logVerbose("QuerySdk:AssetsUtils:", "whiteHash size = " + (needFilterNames == null ? 0 : needFilterNames.size()));

            } catch (IOException exception) {
                HiAiLogger.logVerboseAlt("QuerySdk:AssetsUtils:", "whiteHash error");
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (bufferedReader != null) {
                        bufferedReader.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static boolean isNeedFilterName(final String word) {
        synchronized (lock) {
            // This needs a loaded set. hasNeedFilterNames tells callers whether one is present.
            return needFilterNames.contains(word);
        }
    }

    public static boolean hasNeedFilterNames() {
        synchronized (lock) {
            return (needFilterNames != null && (needFilterNames.size() != 0));
        }
    }

    public static synchronized void loadAdvanceQueryNames(Context context) {
        synchronized (lock) {
            if (advanceQueryNames != null) {
                return;
            }
            if (context == null) {
                HiAiLogger.logVerboseAlt("QuerySdk:AssetsUtils:", "context == null");
                return;
            }

            // The set is created before reading, so a failed or partial read leaves it non-null.
            // Later calls then return early at the null check instead of retrying.
            advanceQueryNames = new HashSet<>();

            InputStream inputStream = null;
            BufferedReader bufferedReader = null;

            try {
                inputStream = context.getAssets().open("advance_query.json");
                bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    // Each raw line becomes one entry with no JSON parsing, so a blank line adds
                    // the empty string and surrounding quotes or commas stay in the entry.
                    advanceQueryNames.add(line);
                }
                HiAiLogger.logVerbose("QuerySdk:AssetsUtils:", "whiteHash size = " + (advanceQueryNames == null ? 0 : advanceQueryNames.size()));
            } catch (IOException exception) {
                HiAiLogger.logVerboseAlt("QuerySdk:AssetsUtils:", "whiteHash error");
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (bufferedReader != null) {
                        bufferedReader.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static boolean isAdvanceQueryName(final String word) {
        synchronized (lock) {
            // This is an exact, whole-string match. It needs the set to have been loaded.
            return advanceQueryNames.contains(word);
        }
    }

    public static boolean hasAdvanceQueryNames() {
        synchronized (lock) {
            return (advanceQueryNames != null && (advanceQueryNames.size() != 0));
        }
    }
}
