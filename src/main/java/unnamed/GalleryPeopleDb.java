/*
 * Builds a cached list of person-tag names from the gallery content provider and matches them,
 * along with a fixed list of relationship words, against a query string. loadPeopleNames reads tag
 * rows from the merge_tag table and, for each tag, counts its face rows in merge_face to decide
 * whether to keep the name. It then stores the kept names longest first. collectMatchingNames
 * scans a query against that cache and sorts each hit into names or relationships. Both methods
 * share the static name set under one lock.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

public class GalleryPeopleDb {
    public static final Uri galleryUri = Uri.parse("content://com.huawei.gallery.provider/");

    /**
     * Child paths of the provider root: merge, then merge/merge_tag and merge/merge_face.
     */
    public static final Uri mergeUri = galleryUri.buildUpon().appendPath("merge").build();

    private static final Uri mergeTagUri = mergeUri.buildUpon().appendPath("merge_tag").build();

    private static final Uri mergeFaceUri = mergeUri.buildUpon().appendPath("merge_face").build();

    /**
     * Fixed words that are checked by substring against the query. A word that already matched as
     * a person name is not added again as a relationship.
     */
    private static final List<String> relationshipWords = new ArrayList<String>() {{
        add("我");
        add("儿子");
        add("女儿");
        add("妻子");
        add("丈夫");
        add("爸爸");
        add("妈妈");
        add("同事");
        add("同事");
        add("朋友");
        add("同学");
        add("闺蜜");
        add("男朋友");
        add("女朋友");
        add("家人");
        add("外公");
        add("外婆");
        add("爷爷");
        add("奶奶");
        add("哥哥");
        add("姐姐");
        add("弟弟");
        add("妹妹");
        add("亲戚");
        add("其他");
    }};

    private static final Object lock = new Object();

    /**
     * Kept in longest-first order because of sortAndStoreNames. The LinkedHashSet drops duplicate
     * tag names and keeps insertion order for iteration.
     */
    private static LinkedHashSet<String> allPeopleNames = new LinkedHashSet<>();

    /**
     * Results are appended to the caller's lists, which are not cleared here. Matching uses
     * substring containment, so both "ab" and "abc" match the query "abcd", and "abc" is added
     * first.
     */
    public static void collectMatchingNames(final String queryInput,
                                            final List<String> names,
                                            final List<String> relationships) {
        synchronized (lock) {
            for (String personName : allPeopleNames) {
                if (queryInput.contains(personName)) {
                    names.add(personName);
                }
            }

            for (String relationship : relationshipWords) {
                // For example, if a tag is named 妈妈 and the query contains 妈妈, the word goes into
                // names only and not into relationships.
                if (queryInput.contains(relationship) && !names.contains(relationship)) {
                    relationships.add(relationship);
                }
            }
            HiAiLogger.logVerbose("QuerySdk:DbUtils:",
                    "resultList = "
                            + allPeopleNames.size()
                            + " , names = "
                            + names.size()
                            + " , relationships = "
                            + relationships.size());
        }
    }

    // get All people name List
    public static void loadPeopleNames(Context context) {
        synchronized (lock) {
            HiAiLogger.logDebug("QuerySdk:DbUtils:", "initAllPeopleNameList");

            if (context == null) {
                HiAiLogger.logVerboseAlt("QuerySdk:DbUtils:", "getExistedHashes context is null");
                return;
            }

            // The cache is cleared before querying, so a failed tag query leaves it empty rather
            // than stale.
            allPeopleNames.clear();
            List<String> peopleNameList = new ArrayList<>();
            // The columns are read below by index 0 to 3, so this order must stay in step with
            // those getString and getInt calls.
            String[] mergeTagsProjection = {"tag_name", "tag_id", "user_operation", "is_hidden"};
            String mergeTagsSelection = " tag_name not null AND tag_name != '' ";
            Cursor peopleNameCursor = queryCursor(context, mergeTagUri, mergeTagsProjection, mergeTagsSelection, null);
            if (peopleNameCursor == null) {
                return;
            }
            HiAiLogger.logVerbose("QuerySdk:DbUtils:", "cursor = " + peopleNameCursor.getCount());
            while (peopleNameCursor.moveToNext()) {
                String tagName = peopleNameCursor.getString(0);
                String tagIds = peopleNameCursor.getString(1);
                int userOperation = peopleNameCursor.getInt(2);
                int isHidden = peopleNameCursor.getInt(3);
                // Rows whose is_hidden value is -3 are skipped before any face lookup.
                if (isHidden == -3) {
                    HiAiLogger.logDebug("QuerySdk:DbUtils:", "isHidden == -3");
                    continue;
                }

                String[] tagIdArray = null;
                if (!TextUtils.isEmpty(tagIds)) {
                    // The tag_id column may hold several ids joined by '|', which is escaped
                    // because split takes a regex. "a|b" gives ["a","b"]. "|" gives an empty
                    // array, because trailing empty strings are dropped, and that tag is skipped.
                    tagIdArray = tagIds.split("\\|");
                }
                if (tagIdArray == null || tagIdArray.length == 0) {
                    HiAiLogger.logDebug("QuerySdk:DbUtils:", "userOperation == " + userOperation);
                    continue;
                }

                String[] mergeFaceProjection = null;
                // The selection has one placeholder for each tag id.
                String faceSelection = "tag_id IN ("
                        + TextUtils.join(",", Collections.nCopies(tagIdArray.length, "?")) + ")";
                // A null projection asks for all columns, although only the row count is used. For
                // two ids the selection is "tag_id IN (?,?)", with the ids bound as arguments.
                Cursor faceCursor = queryCursor(context, mergeFaceUri, mergeFaceProjection, faceSelection, tagIdArray);
                if (faceCursor == null || faceCursor.getCount() <= 0) {
                    HiAiLogger.logVerboseAlt("QuerySdk:DbUtils:", "faceCursor.getCount() = 0");
                    closeQuietly(faceCursor);
                    continue;
                }

                // A tag with user_operation 0 needs at least 5 face rows to be kept, and any other
                // tag needs at least 1. For example, 3 faces with user_operation 0 is skipped, and
                // 3 faces with user_operation 1 is kept.
                if (userOperation == 0 && faceCursor.getCount() < 5) {
                    HiAiLogger.logDebug("QuerySdk:DbUtils:", "faceCursor.getCount() < 5");
                    closeQuietly(faceCursor);
                    continue;
                }
                closeQuietly(faceCursor);
                HiAiLogger.logVerbose("QuerySdk:DbUtils:", "tagName = " + tagName);
                peopleNameList.add(tagName);
            }
            closeQuietly(peopleNameCursor);
            sortAndStoreNames(peopleNameList);
            HiAiLogger.logVerbose("QuerySdk:DbUtils:", "getAllPeopleNameList size == " + allPeopleNames.size());
        }
    }

    private static void sortAndStoreNames(List<String> peopleNameList) {
        HiAiLogger.logVerbose("QuerySdk:DbUtils:", "listSort");
        if (peopleNameList == null || peopleNameList.size() == 0) {
            return;
        }
        // Sorts by descending length. The sort is stable, so equal lengths keep their query order:
        // ["ab","abcd","cd"] becomes ["abcd","ab","cd"].
        Collections.sort(peopleNameList, (name1, name2) -> name2.length() - name1.length());
        allPeopleNames.addAll(peopleNameList);
    }

    private static Cursor queryCursor(Context context, Uri uri, String[] projection,
                                      String selection, String[] selectionArgs) {
        String queryMessage = "QuerySdk:DbUtils:";
        HiAiLogger.logVerbose(queryMessage, "getCursor");
        if (context == null) {
            HiAiLogger.logVerboseAlt(queryMessage, "getExistedHashes context is null");
            return null;
        }
        // Any exception from the provider, such as a missing provider or a denied permission, is
        // logged and turned into a null return, which callers treat as no data.
        try {
            return context.getContentResolver().query(uri, projection,
                    selection, selectionArgs, null);
        } catch (Exception e) {
            HiAiLogger.logVerboseAlt(queryMessage, "getAllPeopleNameList: people name exeption.");
        }
        return null;
    }

    /**
     * Cursor is Closeable, so cursors can be passed in. A null argument is ignored, and any
     * failure on close is logged instead of thrown.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        String logSpace = "QuerySdk:DbUtils:";
        try {
            closeable.close();
        } catch (IOException ioe) {
            HiAiLogger.logVerboseAlt(logSpace, "close Closeable failed" + ioe.getLocalizedMessage());
        } catch (Throwable ex) {
            HiAiLogger.logVerboseAlt(logSpace, "close fail." + ex.getLocalizedMessage());
        }
    }
}
