/*
 * Checks that insertLarge, updateLarge and deleteLarge read their rows from SharedMemory and write
 * any failed rows into a reply memory. It also checks that searchLarge puts large result sets into
 * memory, and that the feedback log can be copied out through shared memory. The test reuses
 * IndexChangeTest's startWithForms and row, so the notes index carries the same id and title
 * fields. The search session is wrapped by ProgramStart.acrossProcesses, which marshals the memory
 * handed to searchLarge through parcels as it would be between processes.
 */
package com.huawei.nb.searchmanager.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SharedMemory;

import com.huawei.nb.searchmanager.client.IFeedback;
import com.huawei.nb.searchmanager.client.ISearchServiceCall;
import com.huawei.nb.searchmanager.client.ISearchSession;
import com.huawei.nb.searchmanager.client.model.IndexData;
import com.huawei.nb.searchmanager.testing.DeviceDataRule;
import com.huawei.nb.searchmanager.utils.SharedMemoryHelper;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Writes and searches too large for a binder transaction go through shared memory, and so does
 * the feedback log.
 */
@RunWith(RobolectricTestRunner.class)
public class LargeDataTest {
    private static final String GROUP = "defaultGroup";

    private static final String PKG = "notes";

    @Rule
    public final DeviceDataRule deviceData = new DeviceDataRule();

    private static SharedMemory memory(List<IndexData> rows) throws Exception {
        // Each region is one megabyte; writeIndexDataList serializes the rows into it for the
        // service to read.
        SharedMemory memory = SharedMemory.create("rows", 1024 * 1024);
        SharedMemoryHelper.writeIndexDataList(rows, memory);
        return memory;
    }

    private static List<String> titles(List<IndexData> rows) {
        // Keeps each row's title in row order, so the results can be compared with expected lists.
        List<String> titles = new ArrayList<>();
        rows.forEach(row -> titles.add(row.getAsString("title")));
        return titles;
    }

    @Test
    public void largeWritesSearchesAndTheFeedbackLogGoThroughSharedMemory() throws Exception {
        ISearchServiceCall call = IndexChangeTest.startWithForms();
        List<IndexData> rows = new ArrayList<>();
        // 120 keyed rows, titled report 0 to report 119, plus one row without an id: 121 rows in
        // all.
        for (int i = 0; i < 120; i++) {
            rows.add(IndexChangeTest.row(String.valueOf(i), "report " + i));
        }
        rows.add(IndexChangeTest.row(null, "report without key"));
        SharedMemory reply = SharedMemory.create("reply", 1024 * 1024);
        // the row without its key fails and comes back in the reply
        assertEquals(-1, call.insertLarge(GROUP, PKG, memory(rows), reply, ProgramStart.CALLER));
        assertEquals(List.of("report without key"), titles(SharedMemoryHelper.readIndexDataList(reply)));

        SharedMemory found = SharedMemory.create("found", 1024 * 1024);
        ISearchSession session = ISearchSession.Stub.asInterface(
                ProgramStart.acrossProcesses(call.beginSearch(GROUP, PKG, ProgramStart.CALLER).asBinder()));
        String query = "{\"query\":{\"report\":[\"title\"]}}";
        // a hundred hits or more are written to the memory, not returned
        assertNull(session.searchLarge(query, 0, 150, found));
        // All 120 keyed reports match the query, and all of them are read back from found.
        assertEquals(120, SharedMemoryHelper.readIndexDataList(found).size());
        // With a limit of 10 the hits come back directly as a list, and the 1 KB memory stays
        // unused.
        assertEquals(10, session.searchLarge(query, 0, 10, SharedMemory.create("small", 1024)).size());
        call.endSearch(GROUP, PKG, session, ProgramStart.CALLER);

        // Both calls return 0 with every row applied; afterwards "report" matches 120 - 1 retitled
        // - 2 deleted = 117 rows.
        assertEquals(0, call.updateLarge(GROUP, PKG, memory(List.of(IndexChangeTest.row("1", "summary one"))),
                SharedMemory.create("reply", 1024), ProgramStart.CALLER));
        assertEquals(0, call.deleteLarge(GROUP, PKG, memory(Arrays.asList(IndexChangeTest.row("2", "report 2"),
                IndexChangeTest.row("3", "report 3"))), SharedMemory.create("reply", 1024), ProgramStart.CALLER));
        // A fresh session is opened after the writes, so its hit count reflects them.
        session = call.beginSearch(GROUP, PKG, ProgramStart.CALLER);
        assertEquals(117, session.getSearchHitCount(query));
        assertEquals(List.of("summary one"), titles(session.search("{\"query\":{\"summary\":[\"title\"]}}", 0, 10)));
        call.endSearch(GROUP, PKG, session, ProgramStart.CALLER);

        // writeFeedbackLogToShareMemory from offset 0 returns the number of bytes copied, and
        // reading exactly that many bytes from the mapped 10 MB region gives UTF-8 text that names
        // SearchServiceCore.
        IFeedback feedback = call.beginFeedback(10);
        assertTrue(feedback.getFeedbackFileSize() > 0);
        SharedMemory log = SharedMemory.create("log", 10 * 1024 * 1024);
        int length = feedback.writeFeedbackLogToShareMemory(0, log);
        ByteBuffer bytes = log.mapReadOnly();
        byte[] text = new byte[length];
        bytes.get(text);
        assertTrue(new String(text, StandardCharsets.UTF_8).contains("SearchServiceCore"));
        // past the last file there is nothing to hand over
        assertEquals(0, feedback.writeFeedbackLogToShareMemory(feedback.getFeedbackFileSize(), log));
        // Closes the feedback opened by beginFeedback above.
        call.endFeedback();
    }
}
