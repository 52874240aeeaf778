/*
 * Exercises the attribute record API end to end: a two-field schema, inserts, searches read back
 * through a cursor adaptor, an update that replaces a title and a delete by id. column() turns
 * each search's descriptor into the values of one column and is shared with EmuiSearchTest.
 * Searches that match nothing return a null descriptor, which column() passes through as null.
 */
package com.huawei.nb.searchmanager.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;


import com.huawei.nb.searchmanager.client.Attributes;
import com.huawei.nb.searchmanager.client.ISearchServiceCall;
import com.huawei.nb.searchmanager.client.SearchIndexData;
import com.huawei.nb.searchmanager.query.bulkcursor.BulkCursorDescriptor;
import com.huawei.nb.searchmanager.query.bulkcursor.BulkCursorToCursorAdaptor;
import com.huawei.nb.searchmanager.testing.DeviceDataRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/**
 * The attribute API through the APP binder: records inserted, found as a cursor, updated and
 * deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class AttributeIndexTest {
    @Rule
    public final DeviceDataRule deviceData = new DeviceDataRule();

    /**
     * Every attribute is stored (yes), so searched fields can be read back from the cursor; only
     * the index status varies.
     */
    private static Attributes attribute(String name, String indexStatus) {
        Attributes attribute = new Attributes();
        attribute.setIndexFieldName(name);
        attribute.setIndexStatus(indexStatus);
        attribute.setStoreStatus("yes");
        return attribute;
    }

    /**
     * _id is the key that update and delete address records by, as the delete of "1" shows.
     */
    private static SearchIndexData record(String id, String title) {
        SearchIndexData data = new SearchIndexData();
        data.getFieldMap().put("_id", id);
        data.getFieldMap().put("title", title);
        return data;
    }

    /** The values of a column, read as a client reads the descriptor; null for no cursor. */
    static List<String> column(BulkCursorDescriptor descriptor, String name) {
        if (descriptor == null) {
            return null;
        }
        BulkCursorToCursorAdaptor cursor = new BulkCursorToCursorAdaptor();
        // initialize loads the descriptor, and moveToNext then walks the rows from the first.
        // getColumnIndexOrThrow throws if the column is absent, which fails the case.
        cursor.initialize(descriptor);
        List<String> values = new ArrayList<>();
        while (cursor.moveToNext()) {
            values.add(cursor.getString(cursor.getColumnIndexOrThrow(name)));
        }
        // The strings are already in the list, so the cursor can be closed before returning.
        cursor.close();
        return values;
    }

    @Test
    public void recordsAreInsertedFoundUpdatedAndDeleted() throws Exception {
        ISearchServiceCall call = ProgramStart.start();
        ProgramStart.switchOn(call);
        List<Attributes> schema = Arrays.asList(attribute("_id", "noAnalyzed"), attribute("title", "analyzed"));
        List<String> fields = List.of("title");
        // Returns 1 for the whole batch of two records, so the result is not a per-record count.
        assertEquals(1, call.executeInsertIndex("memo", Arrays.asList(record("1", "lunch with the team"),
                record("2", "dinner plans")), schema, ProgramStart.CALLER));
        assertEquals(List.of("lunch with the team"),
                column(call.executeSearch("memo", "lunch", fields, schema, ProgramStart.CALLER), "title"));

        assertEquals(1, call.executeUpdateIndex("memo", List.of(record("1", "brunch with the team")), schema,
                ProgramStart.CALLER));
        // After the update, lunch no longer matches: the old title is replaced, not kept beside
        // the new one.
        assertNull(call.executeSearch("memo", "lunch", fields, schema, ProgramStart.CALLER));
        assertEquals(List.of("brunch with the team"),
                column(call.executeSearch("memo", "brunch", fields, schema, ProgramStart.CALLER), "title"));

        assertEquals(1, call.executeDeleteIndex("memo", List.of("1"), schema, ProgramStart.CALLER));
        assertNull(call.executeSearch("memo", "brunch", fields, schema, ProgramStart.CALLER));
        // Only record 1 was deleted, so record 2 still matches dinner.
        assertEquals(List.of("dinner plans"),
                column(call.executeSearch("memo", "dinner", fields, schema, ProgramStart.CALLER), "title"));
        // a search names the fields it searches
        assertNull(call.executeSearch("memo", "dinner", List.of(), schema, ProgramStart.CALLER));
    }
}
