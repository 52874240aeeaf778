/*
 * Builds a fixed set of search-index configuration rows in memory and writes them into three
 * tables of a database supplied by the caller. The constructor fills three lists by calling
 * helpers for each category in a fixed order: IndexField definitions, IndexMapping definitions and
 * SearchAuthorityItem name pairs, with each definition tagged with an IndexCategory value.
 * insertPresetData turns each list into ContentValues through the bean classes' static
 * toContentValues methods. It then inserts those rows into the "IndexField", "IndexMapping" and
 * "SearchAuthorityItem" tables inside one transaction. The only state shared with the caller is
 * the database handle, which this class neither opens nor closes.
 */
package unnamed;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.huawei.nb.database.bean.IndexField;
import com.huawei.nb.database.bean.IndexMapping;
import com.huawei.nb.database.bean.SearchAuthorityItem;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Constructing an instance reads nothing from the database; it only stores the handle and fills
 * the lists, so the preset rows exist only in memory until insertPresetData runs.
 */
public class PresetData {
    /**
     * Handle owned by the caller and used for the transaction and every insert; it must be open
     * and writable when insertPresetData runs, and it is left open afterwards.
     */
    private SQLiteDatabase database;

    /**
     * Filled by initIndexFields in the category order GENERAL, CONTACT, NOTE, EMAIL, CALENDAR,
     * FILE, BUSINESS. A name such as "_id" appears once per category, so a row is identified by
     * its name plus its category, not by the name alone.
     */
    private List<IndexField> indexFields = new ArrayList<>();
    /**
     * Filled by initIndexMappings in the same category order as indexFields. Every mapping names a
     * field that has an IndexField entry in the same category; only FILE has field entries
     * (suggest_text_1_full, timestamp) with no mapping.
     */
    private List<IndexMapping> indexMappings = new ArrayList<>();
    /**
     * Pairs passed as (first, second) to SearchAuthorityItem and filled once by
     * initSearchAuthorityItems; rows are inserted in the order of the add calls.
     */
    private List<SearchAuthorityItem> searchAuthorityItems = new ArrayList<>();

    /**
     * All three lists are built here, so insertPresetData needs no separate setup call; each new
     * instance builds its own fresh lists with identical content.
     */
    public PresetData(SQLiteDatabase database) {
        this.database = database;
        initIndexFields();
        initIndexMappings();
        initSearchAuthorityItems();
    }

    /**
     * Writes all three lists in one transaction so the tables are filled together or not at all.
     * If the IndexField conversion yields an empty list, nothing is inserted and
     * setTransactionSuccessful is never called, so endTransaction rolls back. Each call inserts
     * the full set again; no check is made for rows that are already present.
     */
    public void insertPresetData() {
        try {
            // Every insert below joins this transaction; nothing is committed until endTransaction
            // runs after setTransactionSuccessful.
            database.beginTransaction();
            // The static bean helper turns each IndexField into one ContentValues row; the
            // emptiness check below inspects the resulting list.
            List<ContentValues> list_ContentValues = com.huawei.nb.database.bean.IndexField.toContentValues(this.indexFields);
            // Only the IndexField list gates the whole write: when it is empty, the IndexMapping
            // and SearchAuthorityItem inserts are skipped too, even though those lists are built
            // independently.
            if (list_ContentValues.isEmpty()) {
               DSLog.it("PresetData", "insert to IndexField contentValuesList is null");
            } else {
                // Rows go into the "IndexField" table one at a time; with a null nullColumnHack,
                // SQLiteDatabase.insert needs each ContentValues to hold at least one column for
                // the row to be written.
                for (ContentValues contentValues : list_ContentValues) {
                    this.database.insert("IndexField", null, contentValues);
                }
                // Conversion and insertion happen in one loop; unlike the field list, an empty
                // mapping list gets no special handling and simply inserts nothing.
                for (ContentValues contentValues : com.huawei.nb.database.bean.IndexMapping.toContentValues(this.indexMappings)) {
                    this.database.insert("IndexMapping", null, contentValues);
                }
                // Same conversion-then-insert pattern for the name pairs, written to the
                // "SearchAuthorityItem" table after fields and mappings.
                List<ContentValues> contentValueList = SearchAuthorityItem.toContentValues(searchAuthorityItems);
                for (ContentValues contentValues : contentValueList) {
                    database.insert("SearchAuthorityItem", null, contentValues);
                }
                // Reached only when the field list was non-empty and every step above finished
                // without an exception; marking success here is what lets endTransaction commit.
                database.setTransactionSuccessful();
            }
        } catch (SQLException e) {
            // An SQLException thrown inside the try skips setTransactionSuccessful, so
            // endTransaction rolls back every row written in this call. The exception is not
            // rethrown, and the method returns void, so the caller cannot tell success from
            // failure.
            DSLog.et("PresetData", "init table occur some SQLException.");
        } finally {
            // Runs on every path out of the try. It commits only if setTransactionSuccessful ran
            // and otherwise rolls back, which includes the empty-list branch.
            database.endTransaction();
        }
    }

    /**
     * Appends field definitions category by category; this call order fixes the order of the rows
     * in indexFields and so the order in which they are inserted.
     */
    private void initIndexFields() {
        addGeneralIndexFields();
        addContactIndexFields();
        addNoteIndexFields();
        addEmailIndexFields();
        addCalendarIndexFields();
        addFileIndexFields();

        // BUSINESS comes last here and in initIndexMappings, which keeps both lists in the same
        // category order.
        addBusinessIndexFields();
    }

    /**
     * Mirrors initIndexFields with the same category order. Nothing ties the two lists together,
     * so a new field gets a mapping only if one is also added in the matching add*IndexMappings
     * method.
     */
    private void initIndexMappings() {
        addGeneralIndexMappings();
        addContactIndexMappings();
        addNoteIndexMappings();
        addEmailIndexMappings();
        addCalendarIndexMappings();
        addFileIndexMappings();

        addBusinessIndexMappings();
    }

    /**
     * Builds the fixed list of name pairs. Many first names are also paired with themselves.
     * Entries for one first name are not always adjacent (some names recur across several blocks
     * below), so search the whole method before adding a pair to avoid a duplicate row.
     */
    private void initSearchAuthorityItems() {
        // Each block of three pairs one first name with itself and with two shared second names;
        // those same two second names recur for several other first names further down.
        searchAuthorityItems.add(new SearchAuthorityItem("com.android.providers.calendar", "com.huawei.search"));
        searchAuthorityItems.add(new SearchAuthorityItem("com.android.providers.calendar", "com.huawei.hwsearch"));
        searchAuthorityItems.add(new SearchAuthorityItem("com.android.providers.calendar", "com.android.providers.calendar"));

        searchAuthorityItems.add(new SearchAuthorityItem("com.android.email", "com.huawei.search"));
        searchAuthorityItems.add(new SearchAuthorityItem("com.android.email", "com.huawei.hwsearch"));
        searchAuthorityItems.add(new SearchAuthorityItem("com.android.email", "com.android.email"));

        searchAuthorityItems.add(new SearchAuthorityItem("com.huawei.email", "com.huawei.search"));
        searchAuthorityItems.add(new SearchAuthorityItem("com.huawei.email", "com.huawei.hwsearch"));
        searchAuthorityItems.add(new SearchAuthorityItem("com.huawei.email", "com.huawei.email"));

        // This group has five pairs: the two shared second names, itself, and two more second
        // names that the five-pair group further down also uses.
        searchAuthorityItems.add(new SearchAuthorityItem("com.android.providers.telephony", "com.huawei.search"));
        searchAuthorityItems.add(new SearchAuthorityItem("com.android.providers.telephony", "com.huawei.hwsearch"));
        searchAuthorityItems.add(
                new SearchAuthorityItem("com.android.providers.telephony", "com.android.providers.telephony"));
        searchAuthorityItems.add(new SearchAuthorityItem("com.android.providers.telephony", "com.android.phone"));
        searchAuthorityItems
                .add(new SearchAuthorityItem("com.android.providers.telephony", "com.android.cellbroadcastservice"));

        searchAuthorityItems.add(new SearchAuthorityItem("com.example.android.notepad", "com.huawei.search"));
        searchAuthorityItems.add(new SearchAuthorityItem("com.example.android.notepad", "com.huawei.hwsearch"));
        searchAuthorityItems.add(new SearchAuthorityItem("com.example.android.notepad", "com.example.android.notepad"));

        searchAuthorityItems.add(new SearchAuthorityItem("com.huawei.notepad", "com.huawei.search"));
        searchAuthorityItems.add(new SearchAuthorityItem("com.huawei.notepad", "com.huawei.hwsearch"));
        searchAuthorityItems.add(new SearchAuthorityItem("com.huawei.notepad", "com.huawei.notepad"));

        // Five pairs that mirror the earlier five-pair group, with the same four non-self second
        // names plus itself.
        searchAuthorityItems.add(new SearchAuthorityItem("com.android.mms", "com.huawei.search"));
        searchAuthorityItems.add(new SearchAuthorityItem("com.android.mms", "com.huawei.hwsearch"));
        searchAuthorityItems.add(new SearchAuthorityItem("com.android.mms", "com.android.mms"));
        searchAuthorityItems.add(new SearchAuthorityItem("com.android.mms", "com.android.phone"));
        searchAuthorityItems.add(new SearchAuthorityItem("com.android.mms", "com.android.cellbroadcastservice"));

        searchAuthorityItems.add(new SearchAuthorityItem("com.huawei.search", "com.huawei.search"));
        // From here on, the first names on this line and the next receive the same second names in
        // parallel, one add call each: themselves, then further shared names added in the blocks
        // below.
        searchAuthorityItems.add(new SearchAuthorityItem("com.huawei.photos", "com.huawei.photos"));
        searchAuthorityItems.add(new SearchAuthorityItem("com.android.gallery3d", "com.android.gallery3d"));

        searchAuthorityItems.add(new SearchAuthorityItem("com.huawei.photos", "com.huawei.hwddmp"));
        searchAuthorityItems.add(new SearchAuthorityItem("com.android.gallery3d", "com.huawei.hwddmp"));

        searchAuthorityItems.add(new SearchAuthorityItem("com.huawei.photos", "com.huawei.search"));
        searchAuthorityItems.add(new SearchAuthorityItem("com.huawei.photos", "com.huawei.hwsearch"));
        searchAuthorityItems.add(new SearchAuthorityItem("com.android.gallery3d", "com.huawei.search"));
        searchAuthorityItems.add(new SearchAuthorityItem("com.android.gallery3d", "com.huawei.hwsearch"));

        searchAuthorityItems.add(new SearchAuthorityItem("com.huawei.photos", "com.huawei.vassistant"));
        searchAuthorityItems.add(new SearchAuthorityItem("com.android.gallery3d", "com.huawei.vassistant"));
        // This first name gets the two shared second names, itself and one more here; later blocks
        // add further pairs for it.
        searchAuthorityItems.add(new SearchAuthorityItem("com.huawei.searchservice", "com.huawei.search"));
        searchAuthorityItems.add(new SearchAuthorityItem("com.huawei.searchservice", "com.huawei.hwsearch"));
        searchAuthorityItems.add(new SearchAuthorityItem("com.huawei.searchservice", "com.huawei.searchservice"));
        searchAuthorityItems.add(new SearchAuthorityItem("com.huawei.searchservice", "com.huawei.vassistant"));
        searchAuthorityItems.add(new SearchAuthorityItem("com.huawei.photos", "com.huawei.pcassistant"));

        // A first name paired with itself here; the same name is also used below as the second
        // name for three other first names.
        searchAuthorityItems.add(new SearchAuthorityItem("com.huawei.hwsearch.eink", "com.huawei.hwsearch.eink"));

        searchAuthorityItems.add(new SearchAuthorityItem("com.huawei.hwread.dz", "com.huawei.search"));
        searchAuthorityItems.add(new SearchAuthorityItem("com.huawei.hwread.dz", "com.huawei.hwsearch.eink"));
        searchAuthorityItems.add(new SearchAuthorityItem("com.huawei.hwread.dz", "com.huawei.hwread.dz"));

        searchAuthorityItems.add(new SearchAuthorityItem("com.huawei.hwsearch.eink", "com.huawei.search"));
        searchAuthorityItems.add(new SearchAuthorityItem("com.example.android.notepad", "com.huawei.hwsearch.eink"));
        searchAuthorityItems.add(new SearchAuthorityItem("com.huawei.notepad", "com.huawei.hwsearch.eink"));

        searchAuthorityItems.add(new SearchAuthorityItem("com.android.gallery3d", "com.huawei.pcassistant"));
        searchAuthorityItems.add(new SearchAuthorityItem("com.huawei.searchservice", "com.huawei.pcassistant"));
        searchAuthorityItems.add(new SearchAuthorityItem("com.huawei.pcassistant", "com.huawei.pcassistant"));

        searchAuthorityItems.add(new SearchAuthorityItem("com.android.gallery3d", "com.huawei.searchservice"));
        searchAuthorityItems.add(new SearchAuthorityItem("com.huawei.pcassistant", "com.huawei.searchservice"));
        searchAuthorityItems.add(new SearchAuthorityItem("com.huawei.photos", "com.huawei.searchservice"));

        searchAuthorityItems.add(new SearchAuthorityItem("com.huawei.filemanager", "com.huawei.filemanager"));
        searchAuthorityItems.add(new SearchAuthorityItem("com.huawei.filemanager", "com.huawei.search"));
        searchAuthorityItems.add(new SearchAuthorityItem("com.huawei.filemanager", "com.huawei.vassistant"));

        // "thirdApp" and "thirdDonationApp" are plain words rather than dotted package-style
        // names; each is paired with a single second name and not with itself.
        searchAuthorityItems.add(new SearchAuthorityItem("thirdApp", "com.huawei.search"));
        searchAuthorityItems.add(new SearchAuthorityItem("thirdDonationApp", "com.huawei.search"));

        // The last parallel pair of entries for the two first names that receive matching second
        // names throughout the list.
        searchAuthorityItems.add(new SearchAuthorityItem("com.huawei.photos", "com.huawei.hiai"));
        searchAuthorityItems.add(new SearchAuthorityItem("com.android.gallery3d", "com.huawei.hiai"));
    }

    /**
     * Each IndexField call passes (name, boolean, string, string, category). In every category,
     * the boolean is true for every "SearchManager."-prefixed name and for only four plain names
     * (dtend, duration, suggest_text_1_full, size), and false otherwise.
     */
    private void addGeneralIndexFields() {
        // The third argument is "yes" in every field except CALENDAR "mutators" and FILE
        // "suggest_text_1_full". The fourth argument is "analyzed", "noAnalyzed" or "no", except
        // for FILE "timestamp", which uses "long".
        indexFields.add(new IndexField("_id", false, "yes", "noAnalyzed", IndexCategory.GENERAL));
        // The stored name is the literal text "SearchManager.SUGGEST_COLUMN_TEXT_1", not the value
        // of the Android SearchManager constant, so matching against these rows goes by this exact
        // text.
        indexFields.add(
                new IndexField("SearchManager.SUGGEST_COLUMN_TEXT_1", true, "yes", "analyzed", IndexCategory.GENERAL));
        indexFields.add(
                new IndexField("SearchManager.SUGGEST_COLUMN_TEXT_3", true, "yes", "noAnalyzed", IndexCategory.GENERAL));
        indexFields.add(
                new IndexField("SearchManager.SUGGEST_COLUMN_INTENT_DATA", true, "yes", "no", IndexCategory.GENERAL));
        indexFields
                .add(new IndexField("SearchManager.SUGGEST_COLUMN_ICON_1", true, "yes", "no", IndexCategory.GENERAL));
        indexFields.add(new IndexField("userId", false, "yes", "noAnalyzed", IndexCategory.GENERAL));
        indexFields.add(new IndexField("attachment_details", false, "yes", "analyzed", IndexCategory.GENERAL));
        indexFields.add(new IndexField("visible", false, "yes", "noAnalyzed", IndexCategory.GENERAL));
        indexFields
                .add(new IndexField("SearchManager.SUGGEST_COLUMN_TEXT_2", true, "yes", "analyzed", IndexCategory.GENERAL));
        indexFields.add(
                new IndexField("SearchManager.SUGGEST_COLUMN_TEXT_4", true, "yes", "noAnalyzed", IndexCategory.GENERAL));
    }

    /**
     * CONTACT and NOTE field lists are identical apart from the category: the same eleven names
     * with the same arguments in the same order. Their mappings differ, though.
     */
    private void addContactIndexFields() {
        indexFields.add(new IndexField("_id", false, "yes", "noAnalyzed", IndexCategory.CONTACT));
        indexFields.add(new IndexField("source_id", false, "yes", "noAnalyzed", IndexCategory.CONTACT));
        indexFields.add(new IndexField("title", false, "yes", "analyzed", IndexCategory.CONTACT));
        indexFields
                .add(new IndexField("SearchManager.SUGGEST_COLUMN_TEXT_3", true, "yes", "analyzed", IndexCategory.CONTACT));
        indexFields.add(new IndexField("address", false, "yes", "analyzed", IndexCategory.CONTACT));
        indexFields
                .add(new IndexField("SearchManager.SUGGEST_COLUMN_TEXT_1", true, "yes", "analyzed", IndexCategory.CONTACT));
        indexFields
                .add(new IndexField("SearchManager.SUGGEST_COLUMN_TEXT_4", true, "yes", "noAnalyzed", IndexCategory.CONTACT));
        indexFields.add(new IndexField("table_to_use", false, "yes", "no", IndexCategory.CONTACT));
        indexFields.add(
                new IndexField("SearchManager.SUGGEST_COLUMN_INTENT_DATA", true, "yes", "no", IndexCategory.CONTACT));
        indexFields.add(new IndexField("SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA", true, "yes", "no",
                IndexCategory.CONTACT));
        indexFields.add(new IndexField("SearchManager.SUGGEST_COLUMN_ICON_1", true, "yes", "no", IndexCategory.CONTACT));
    }

    private void addNoteIndexFields() {
        indexFields.add(new IndexField("_id", false, "yes", "noAnalyzed", IndexCategory.NOTE));
        indexFields.add(new IndexField("source_id", false, "yes", "noAnalyzed", IndexCategory.NOTE));
        indexFields.add(new IndexField("title", false, "yes", "analyzed", IndexCategory.NOTE));
        indexFields.add(
                new IndexField("SearchManager.SUGGEST_COLUMN_TEXT_3", true, "yes", "analyzed", IndexCategory.NOTE));
        indexFields.add(new IndexField("address", false, "yes", "analyzed", IndexCategory.NOTE));
        indexFields.add(new IndexField("SearchManager.SUGGEST_COLUMN_TEXT_1", true, "yes", "analyzed", IndexCategory.NOTE));
        indexFields.add(
                new IndexField("SearchManager.SUGGEST_COLUMN_TEXT_4", true, "yes", "noAnalyzed", IndexCategory.NOTE));
        indexFields.add(new IndexField("table_to_use", false, "yes", "no", IndexCategory.NOTE));
        indexFields
                .add(new IndexField("SearchManager.SUGGEST_COLUMN_INTENT_DATA", true, "yes", "no", IndexCategory.NOTE));
        indexFields.add(
                new IndexField("SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA", true, "yes", "no", IndexCategory.NOTE));
        indexFields.add(new IndexField("SearchManager.SUGGEST_COLUMN_ICON_1", true, "yes", "no", IndexCategory.NOTE));
    }

    /**
     * EMAIL has eleven fields, including four recipient-list names that are all analyzed text.
     */
    private void addEmailIndexFields() {
        indexFields.add(new IndexField("_id", false, "yes", "noAnalyzed", IndexCategory.EMAIL));
        indexFields.add(new IndexField("SearchManager.SUGGEST_COLUMN_TEXT_1", true, "yes", "analyzed", IndexCategory.EMAIL));
        indexFields.add(new IndexField("SearchManager.SUGGEST_COLUMN_TEXT_2", true, "yes", "analyzed", IndexCategory.EMAIL));
        // These four list names get the consecutive mapping numbers "3" to "6" in
        // addEmailIndexMappings, in this same order.
        indexFields.add(new IndexField("fromList", false, "yes", "analyzed", IndexCategory.EMAIL));
        indexFields.add(new IndexField("toList", false, "yes", "analyzed", IndexCategory.EMAIL));
        indexFields.add(new IndexField("ccList", false, "yes", "analyzed", IndexCategory.EMAIL));
        indexFields.add(new IndexField("bccList", false, "yes", "analyzed", IndexCategory.EMAIL));
        indexFields.add(new IndexField("SearchManager.SUGGEST_COLUMN_TEXT_3", true, "yes", "analyzed", IndexCategory.EMAIL));
        indexFields.add(
                new IndexField("SearchManager.SUGGEST_COLUMN_TEXT_4", true, "yes", "noAnalyzed", IndexCategory.EMAIL));
        indexFields.add(
                new IndexField("SearchManager.SUGGEST_COLUMN_INTENT_DATA", true, "yes", "no", IndexCategory.EMAIL));
        indexFields.add(new IndexField("userId", false, "yes", "noAnalyzed", IndexCategory.EMAIL));
    }

    /**
     * CALENDAR is the only category whose first field is not "_id"; "mutators" comes first and
     * takes mapping number "0", which moves "_id" to "1".
     */
    private void addCalendarIndexFields() {
        // The only CALENDAR field whose third argument is "no".
        indexFields.add(new IndexField("mutators", false, "no", "noAnalyzed", IndexCategory.CALENDAR));
        indexFields.add(new IndexField("_id", false, "yes", "noAnalyzed", IndexCategory.CALENDAR));
        indexFields.add(
                new IndexField("SearchManager.SUGGEST_COLUMN_TEXT_1", true, "yes", "analyzed", IndexCategory.CALENDAR));
        indexFields.add(
                new IndexField("SearchManager.SUGGEST_COLUMN_TEXT_2", true, "yes", "analyzed", IndexCategory.CALENDAR));
        indexFields.add(new IndexField("description", false, "yes", "analyzed", IndexCategory.CALENDAR));
        indexFields.add(
                new IndexField("SearchManager.SUGGEST_COLUMN_TEXT_4", true, "yes", "noAnalyzed", IndexCategory.CALENDAR));
        indexFields.add(
                new IndexField("SearchManager.SUGGEST_COLUMN_TEXT_5", true, "yes", "noAnalyzed", IndexCategory.CALENDAR));
        indexFields.add(new IndexField("visible", false, "yes", "noAnalyzed", IndexCategory.CALENDAR));
        indexFields.add(
                new IndexField("SearchManager.SUGGEST_COLUMN_INTENT_DATA", true, "yes", "no", IndexCategory.CALENDAR));
        indexFields.add(
                new IndexField("SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA", true, "yes", "no", IndexCategory.CALENDAR));
        indexFields.add(new IndexField("userId", false, "yes", "noAnalyzed", IndexCategory.CALENDAR));
        // dtend and duration are the only plain-named CALENDAR fields with the boolean set to
        // true. Their mapping numbers "6" and "8" also appear inside the TEXT_5 mapping "5,6,8".
        indexFields.add(new IndexField("dtend", true, "yes", "no", IndexCategory.CALENDAR));
        indexFields.add(new IndexField("duration", true, "yes", "no", IndexCategory.CALENDAR));
    }

    /**
     * FILE has fourteen field entries, two more than it has mappings.
     */
    private void addFileIndexFields() {
        indexFields.add(new IndexField("_id", false, "yes", "noAnalyzed", IndexCategory.FILE));
        indexFields.add(new IndexField("_data", false, "yes", "noAnalyzed", IndexCategory.FILE));
        indexFields
                .add(new IndexField("SearchManager.SUGGEST_COLUMN_TEXT_1", true, "yes", "analyzed", IndexCategory.FILE));
        // Besides CALENDAR "mutators", this is the only field with "no" as its third argument; it
        // has no IndexMapping entry.
        indexFields.add(
                new IndexField("suggest_text_1_full", true, "no", "analyzed", IndexCategory.FILE));
        indexFields
                .add(new IndexField("SearchManager.SUGGEST_COLUMN_TEXT_2", true, "yes", "noAnalyzed", IndexCategory.FILE));
        indexFields.add(new IndexField("size", true, "yes", "noAnalyzed", IndexCategory.FILE));
        indexFields.add(new IndexField("SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA", true, "yes", "no", IndexCategory.FILE));
        indexFields.add(new IndexField("SearchManager.SUGGEST_COLUMN_INTENT_DATA", true, "yes", "no", IndexCategory.FILE));
        indexFields.add(new IndexField("type", false, "yes", "noAnalyzed", IndexCategory.FILE));
        indexFields.add(new IndexField("content", false, "yes", "analyzed", IndexCategory.FILE));
        indexFields.add(new IndexField("lastModifiedTime", false, "yes", "noAnalyzed", IndexCategory.FILE));
        // The only field whose fourth argument is "long"; it also has no IndexMapping entry.
        indexFields.add(new IndexField("timestamp", false, "yes", "long", IndexCategory.FILE));
        indexFields.add(new IndexField("userId", false, "yes", "noAnalyzed", IndexCategory.FILE));
        indexFields.add(new IndexField("filename", false, "yes", "analyzed", IndexCategory.FILE));
    }

    /**
     * BUSINESS has eight fields: the generic slots text1 to text4 and "name" are analyzed, while
     * "_id", "userId" and "businessType" are noAnalyzed.
     */
    private void addBusinessIndexFields() {
        indexFields.add(new IndexField("_id", false, "yes", "noAnalyzed", IndexCategory.BUSINESS));
        indexFields.add(new IndexField("userId", false, "yes", "noAnalyzed", IndexCategory.BUSINESS));
        indexFields.add(new IndexField("name", false, "yes", "analyzed", IndexCategory.BUSINESS));
        indexFields.add(new IndexField("text1", false, "yes", "analyzed", IndexCategory.BUSINESS));
        indexFields.add(new IndexField("text2", false, "yes", "analyzed", IndexCategory.BUSINESS));
        indexFields.add(new IndexField("text3", false, "yes", "analyzed", IndexCategory.BUSINESS));
        indexFields.add(new IndexField("text4", false, "yes", "analyzed", IndexCategory.BUSINESS));
        indexFields.add(new IndexField("businessType", false, "yes", "noAnalyzed", IndexCategory.BUSINESS));
    }

    /**
     * Each IndexMapping call passes (name, boolean, string, string, category). In every category,
     * a true boolean comes with an empty third argument and a fourth made of comma-separated
     * numbers. A false boolean comes with an empty fourth argument and a third that is either
     * empty or a comma-separated list of names.
     */
    private void addGeneralIndexMappings() {
        // Numbers are neither unique nor contiguous within a category: in GENERAL, "0" goes to
        // both INTENT_DATA and "_id", and no entry uses "5".
        indexMappings
                .add(new IndexMapping("SearchManager.SUGGEST_COLUMN_INTENT_DATA", true, "", "0", IndexCategory.GENERAL));
        indexMappings.add(new IndexMapping("_id", true, "", "0", IndexCategory.GENERAL));
        // "userId" is false with both strings empty in GENERAL, EMAIL, CALENDAR and FILE, but true
        // with "1" in BUSINESS.
        indexMappings.add(new IndexMapping("userId", false, "", "", IndexCategory.GENERAL));
        indexMappings.add(new IndexMapping("SearchManager.SUGGEST_COLUMN_ICON_1", true, "", "3", IndexCategory.GENERAL));
        indexMappings.add(new IndexMapping("SearchManager.SUGGEST_COLUMN_TEXT_1", true, "", "1", IndexCategory.GENERAL));
        indexMappings.add(new IndexMapping("SearchManager.SUGGEST_COLUMN_TEXT_3", true, "", "2", IndexCategory.GENERAL));
        indexMappings.add(new IndexMapping("attachment_details", true, "", "4", IndexCategory.GENERAL));
        indexMappings.add(new IndexMapping("visible", true, "", "6", IndexCategory.GENERAL));
        indexMappings.add(new IndexMapping("SearchManager.SUGGEST_COLUMN_TEXT_2", true, "", "7", IndexCategory.GENERAL));
        indexMappings.add(new IndexMapping("SearchManager.SUGGEST_COLUMN_TEXT_4", true, "", "8", IndexCategory.GENERAL));
    }

    /**
     * CONTACT gives numbers to only three entries (_id "0", source_id "1", TEXT_3 "3"); the others
     * are false, and several of them name other names in the third argument instead.
     */
    private void addContactIndexMappings() {
        indexMappings.add(new com.huawei.nb.database.bean.IndexMapping("_id", true, "", "0", IndexCategory.CONTACT));
        indexMappings.add(
                new com.huawei.nb.database.bean.IndexMapping("source_id", true, "", "1", IndexCategory.CONTACT));
        indexMappings.add(new com.huawei.nb.database.bean.IndexMapping("title", false, "title", "", IndexCategory.CONTACT));
        indexMappings.add(
                new com.huawei.nb.database.bean.IndexMapping("SearchManager.SUGGEST_COLUMN_TEXT_3", true, "", "3", IndexCategory.CONTACT));
        // A two-name list "address,recipient"; the comma separates the names and they keep the
        // written order, and nothing here splits the string.
        indexMappings.add(
                new com.huawei.nb.database.bean.IndexMapping("address", false, "address,recipient", "", IndexCategory.CONTACT));
        indexMappings.add(
                new com.huawei.nb.database.bean.IndexMapping("SearchManager.SUGGEST_COLUMN_TEXT_1", false, "", "", IndexCategory.CONTACT));
        indexMappings.add(
                new com.huawei.nb.database.bean.IndexMapping("SearchManager.SUGGEST_COLUMN_TEXT_4", false, "date", "", IndexCategory.CONTACT));
        indexMappings.add(
                new com.huawei.nb.database.bean.IndexMapping("table_to_use", false, "table_to_use", "", IndexCategory.CONTACT));
        // INTENT_DATA uses the single name "source_id" here, while NOTE's version lists
        // "source_id,table_to_use".
        indexMappings.add(
                new com.huawei.nb.database.bean.IndexMapping("SearchManager.SUGGEST_COLUMN_INTENT_DATA", false, "source_id", "", IndexCategory.CONTACT));
        indexMappings.add(new com.huawei.nb.database.bean.IndexMapping(
                "SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA", false, "text", "", IndexCategory.CONTACT));
        indexMappings.add(
                new com.huawei.nb.database.bean.IndexMapping("SearchManager.SUGGEST_COLUMN_ICON_1", false, "", "", IndexCategory.CONTACT));
    }

    /**
     * NOTE shares CONTACT's field names but maps more of them by number: _id "0", source_id "1",
     * title "2", TEXT_3 "3", table_to_use "6".
     */
    private void addNoteIndexMappings() {
        indexMappings.add(new com.huawei.nb.database.bean.IndexMapping("_id", true, "", "0", IndexCategory.NOTE));
        indexMappings.add(new com.huawei.nb.database.bean.IndexMapping("source_id", true, "", "1", IndexCategory.NOTE));
        indexMappings.add(new com.huawei.nb.database.bean.IndexMapping("title", true, "", "2", IndexCategory.NOTE));
        indexMappings.add(
                new com.huawei.nb.database.bean.IndexMapping("SearchManager.SUGGEST_COLUMN_TEXT_3", true, "", "3", IndexCategory.NOTE));
        // False with both strings empty, unlike CONTACT's "address,recipient" for the same name.
        indexMappings.add(new com.huawei.nb.database.bean.IndexMapping("address", false, "", "", IndexCategory.NOTE));
        indexMappings.add(
                new com.huawei.nb.database.bean.IndexMapping("SearchManager.SUGGEST_COLUMN_TEXT_1", false, "", "", IndexCategory.NOTE));
        // "date,date2" here, versus CONTACT's single "date" for the same TEXT_4 name.
        indexMappings.add(
                new com.huawei.nb.database.bean.IndexMapping("SearchManager.SUGGEST_COLUMN_TEXT_4", false, "date,date2", "", IndexCategory.NOTE));
        indexMappings.add(
                new com.huawei.nb.database.bean.IndexMapping("table_to_use", true, "", "6", IndexCategory.NOTE));
        indexMappings.add(new com.huawei.nb.database.bean.IndexMapping("SearchManager.SUGGEST_COLUMN_INTENT_DATA", false,
                "source_id,table_to_use", "", IndexCategory.NOTE));
        indexMappings.add(new com.huawei.nb.database.bean.IndexMapping(
                "SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA", false, "text", "", IndexCategory.NOTE));
        indexMappings.add(
                new com.huawei.nb.database.bean.IndexMapping("SearchManager.SUGGEST_COLUMN_ICON_1", false, "", "", IndexCategory.NOTE));
    }

    /**
     * EMAIL maps every field except userId by number, "0" to "8" in declaration order, and then
     * "9,10,0" for INTENT_DATA.
     */
    private void addEmailIndexMappings() {
        indexMappings.add(new com.huawei.nb.database.bean.IndexMapping("_id", true, "", "0", IndexCategory.EMAIL));
        indexMappings.add(new com.huawei.nb.database.bean.IndexMapping("SearchManager.SUGGEST_COLUMN_TEXT_1", true, "", "1", IndexCategory.EMAIL));
        indexMappings.add(new com.huawei.nb.database.bean.IndexMapping("SearchManager.SUGGEST_COLUMN_TEXT_2", true, "", "2", IndexCategory.EMAIL));
        indexMappings.add(new com.huawei.nb.database.bean.IndexMapping("fromList", true, "", "3", IndexCategory.EMAIL));
        indexMappings.add(new com.huawei.nb.database.bean.IndexMapping("toList", true, "", "4", IndexCategory.EMAIL));
        indexMappings.add(new com.huawei.nb.database.bean.IndexMapping("ccList", true, "", "5", IndexCategory.EMAIL));
        indexMappings.add(new com.huawei.nb.database.bean.IndexMapping("bccList", true, "", "6", IndexCategory.EMAIL));
        indexMappings.add(new com.huawei.nb.database.bean.IndexMapping(
                "SearchManager.SUGGEST_COLUMN_TEXT_3", true, "", "7", IndexCategory.EMAIL));
        indexMappings.add(new com.huawei.nb.database.bean.IndexMapping("SearchManager.SUGGEST_COLUMN_TEXT_4", true, "", "8", IndexCategory.EMAIL));
        // Three numbers in one string: the "0" is the number already given to "_id", and 9 and 10
        // are used by no other EMAIL entry.
        indexMappings.add(new com.huawei.nb.database.bean.IndexMapping("SearchManager.SUGGEST_COLUMN_INTENT_DATA", true, "", "9,10,0", IndexCategory.EMAIL));
        indexMappings.add(new com.huawei.nb.database.bean.IndexMapping("userId", false, "", "", IndexCategory.EMAIL));
    }

    /**
     * CALENDAR numbers repeat across entries: "1" goes to both _id and INTENT_DATA, and "5" goes
     * to TEXT_4, INTENT_EXTRA_DATA and part of TEXT_5.
     */
    private void addCalendarIndexMappings() {
        indexMappings.add(new com.huawei.nb.database.bean.IndexMapping("mutators", true, "", "0", IndexCategory.CALENDAR));
        indexMappings.add(new com.huawei.nb.database.bean.IndexMapping("_id", true, "", "1", IndexCategory.CALENDAR));
        indexMappings.add(
                new com.huawei.nb.database.bean.IndexMapping("SearchManager.SUGGEST_COLUMN_TEXT_1", true, "", "2", IndexCategory.CALENDAR));
        indexMappings.add(
                new com.huawei.nb.database.bean.IndexMapping("SearchManager.SUGGEST_COLUMN_TEXT_2", true, "", "3", IndexCategory.CALENDAR));
        indexMappings.add(
                new com.huawei.nb.database.bean.IndexMapping("description", true, "", "4", IndexCategory.CALENDAR));
        indexMappings.add(
                new com.huawei.nb.database.bean.IndexMapping("SearchManager.SUGGEST_COLUMN_TEXT_4", true, "", "5", IndexCategory.CALENDAR));
        // "5,6,8" combines the numbers of TEXT_4 ("5"), dtend ("6") and duration ("8"); "7", which
        // lies between them, belongs to visible and is left out.
        indexMappings.add(
                new com.huawei.nb.database.bean.IndexMapping("SearchManager.SUGGEST_COLUMN_TEXT_5", true, "", "5,6,8", IndexCategory.CALENDAR));
        indexMappings.add(
                new com.huawei.nb.database.bean.IndexMapping("visible", true, "", "7", IndexCategory.CALENDAR));
        indexMappings.add(new com.huawei.nb.database.bean.IndexMapping(
                "SearchManager.SUGGEST_COLUMN_INTENT_DATA", true, "", "1", IndexCategory.CALENDAR));
        indexMappings.add(new com.huawei.nb.database.bean.IndexMapping(
                "SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA", true, "", "5", IndexCategory.CALENDAR));
        indexMappings.add(
                new com.huawei.nb.database.bean.IndexMapping("userId", false, "", "", IndexCategory.CALENDAR));
        indexMappings.add(
                new com.huawei.nb.database.bean.IndexMapping("dtend", true, "", "6", IndexCategory.CALENDAR));
        indexMappings.add(
                new com.huawei.nb.database.bean.IndexMapping("duration", true, "", "8", IndexCategory.CALENDAR));
    }

    /**
     * FILE mappings are all false with both strings empty. They cover twelve of the fourteen FILE
     * field names; suggest_text_1_full and timestamp have no mapping row.
     */
    private void addFileIndexMappings() {
        indexMappings.add(new IndexMapping("_id", false, "", "", IndexCategory.FILE));
        indexMappings.add(new IndexMapping("_data", false, "", "", IndexCategory.FILE));
        indexMappings.add(new IndexMapping("SearchManager.SUGGEST_COLUMN_TEXT_1", false, "", "", IndexCategory.FILE));
        indexMappings.add(new IndexMapping("SearchManager.SUGGEST_COLUMN_TEXT_2", false, "", "", IndexCategory.FILE));
        indexMappings.add(new IndexMapping("size", false, "", "", IndexCategory.FILE));
        indexMappings.add(new IndexMapping("SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA", false, "", "", IndexCategory.FILE));
        indexMappings.add(new IndexMapping("SearchManager.SUGGEST_COLUMN_INTENT_DATA", false, "", "", IndexCategory.FILE));
        indexMappings.add(new IndexMapping("type", false, "", "", IndexCategory.FILE));
        indexMappings.add(new IndexMapping("content", false, "", "", IndexCategory.FILE));
        indexMappings
                .add(new IndexMapping("lastModifiedTime", false, "", "", IndexCategory.FILE));
        indexMappings.add(new IndexMapping("userId", false, "", "", IndexCategory.FILE));
        indexMappings.add(new IndexMapping("filename", false, "", "", IndexCategory.FILE));
    }

    /**
     * BUSINESS maps all eight fields as true with numbers "0" to "7" in declaration order; it is
     * the only category that gives userId a number.
     */
    private void addBusinessIndexMappings() {
        indexMappings.add(new IndexMapping("_id", true, "", "0", IndexCategory.BUSINESS));
        indexMappings.add(new IndexMapping("userId", true, "", "1", IndexCategory.BUSINESS));
        indexMappings.add(new IndexMapping("name", true, "", "2", IndexCategory.BUSINESS));
        indexMappings.add(new IndexMapping("text1", true, "", "3", IndexCategory.BUSINESS));
        indexMappings.add(new IndexMapping("text2", true, "", "4", IndexCategory.BUSINESS));
        indexMappings.add(new IndexMapping("text3", true, "", "5", IndexCategory.BUSINESS));
        indexMappings.add(new IndexMapping("text4", true, "", "6", IndexCategory.BUSINESS));
        indexMappings.add(new IndexMapping("businessType", true, "", "7", IndexCategory.BUSINESS));
    }
}
