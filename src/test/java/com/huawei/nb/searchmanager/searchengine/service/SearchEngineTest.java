/*
 * Drives the search engine directly against a Lucene index on disk. It covers text analysis, the
 * version rules for index forms, insert, upsert and delete, and a search session that sorts,
 * pages, filters by range and groups, plus a force merge. Before each case the engine's executor
 * is started, a calling package is named and version 1 of the four-field form is registered for
 * index demo, and afterwards the executor is stopped. Index contents are checked by opening the
 * index directory under DeviceDataRule.DATA with a fresh DirectoryReader, outside the engine.
 */
package com.huawei.nb.searchmanager.searchengine.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.UserHandle;
import android.os.storage.StorageManager;

import com.huawei.nb.searchmanager.client.ISearchSession;
import com.huawei.nb.searchmanager.client.model.IndexData;
import com.huawei.nb.searchmanager.client.model.IndexForm;
import com.huawei.nb.searchmanager.client.model.Recommendation;
import com.huawei.nb.searchmanager.client.schema.IndexSchemaType;
import com.huawei.nb.searchmanager.service.IndexInfo;
import com.huawei.nb.searchmanager.testing.DeviceDataRule;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.store.FSDirectory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;

import unnamed.IndexFormManager;

@RunWith(RobolectricTestRunner.class)
public class SearchEngineTest {
    @Rule
    public final DeviceDataRule deviceData = new DeviceDataRule();

    private final Context context = RuntimeEnvironment.getApplication();

    private SearchEngine engine;

    /**
     * User 0, group defaultGroup and index demo. Its getIndexPath() is resolved under DATA/files,
     * as documents() shows.
     */
    private final IndexInfo info = new IndexInfo(0, "defaultGroup", "demo");

    /**
     * Returns a fresh mutable list on each call, so a case can remove a form (id at 0, time at 3)
     * without affecting other calls.
     */
    private static List<IndexForm> forms() {
        return new ArrayList<>(Arrays.asList(new IndexForm("id", "noAnalyzed", true, true, false),
                new IndexForm("title", "analyzed", false, true, true),
                new IndexForm("kind", "sortedNoAnalyzed", false, true, false),
                new IndexForm("time", "long", false, true, false)));
    }

    /**
     * One record whose keys match the four form names; time is put as a long to suit the long
     * form.
     */
    private static IndexData row(String id, String title, String kind, long time) {
        IndexData data = new IndexData();
        data.put("id", id);
        data.put("title", title);
        data.put("kind", kind);
        data.put("time", time);
        return data;
    }

    /**
     * Opens the index straight from disk, so only committed documents are seen, and numDocs()
     * leaves out deleted ones. The counts below therefore need each write to be committed by the
     * time its call returns.
     */
    private int documents() throws Exception {
        try (DirectoryReader reader = DirectoryReader.open(FSDirectory.open(Paths.get(DeviceDataRule.DATA, "files",
                info.getIndexPath())))) {
            return reader.numDocs();
        }
    }

    @Before
    public void setUp() throws Exception {
        engine = new SearchEngine(context);
        // Started here and stopped in tearDown, so each case gets its own running executor.
        engine.startExecutor();
        info.setCallingPkgName("com.huawei.search");
        // Registers version 1 for demo, which is the state the version case starts from.
        IndexFormManager.setIndexForms("demo", 1, forms(), IndexSchemaType.CUSTOM);
    }

    @After
    public void tearDown() throws Exception {
        engine.stopExecutor();
    }

    @Test
    public void analyzeTextGivesWordsWithTheirOffsets() throws IOException {
        // Mixed input: 上海 is 0-2, hello is 2-7, a space sits at 7, and 2024 is 8-12. containsAll
        // allows extra words, such as the number joined with its measure word.
        List<String> words = engine.analyzeText("上海hello 2024个").stream()
                .map(word -> word.getWordText() + "@" + word.getStartOffset() + "-" + word.getEndOffset())
                .collect(Collectors.toList());
        assertTrue(words.toString(), words.containsAll(Arrays.asList("上海@0-2", "hello@2-7", "2024@8-12")));
    }

    @Test
    public void indexFormsKeepTheirVersionAndRefuseChanges() {
        assertEquals(1, IndexFormManager.getIndexFormVersion("demo"));
        // Raising the version to 2 with unchanged forms returns 1 and stores 2. Repeating version
        // 2 unchanged also returns 1.
        assertEquals(1, IndexFormManager.setIndexForms("demo", 2, forms(), IndexSchemaType.CUSTOM));
        assertEquals(2, IndexFormManager.getIndexFormVersion("demo"));
        assertEquals(1, IndexFormManager.setIndexForms("demo", 2, forms(), IndexSchemaType.CUSTOM));
        List<IndexForm> changed = forms();
        changed.remove(3);
        // Same version but one form fewer gives -1, a negative version gives -3, forms without id
        // give -2, and an unknown index reports -4 as its version.
        assertEquals(-1, IndexFormManager.setIndexForms("demo", 2, changed, IndexSchemaType.CUSTOM));
        assertEquals(-3, IndexFormManager.setIndexForms("demo", -1, forms(), IndexSchemaType.CUSTOM));
        List<IndexForm> noKey = forms();
        noKey.remove(0);
        assertEquals(-2, IndexFormManager.setIndexForms("demo", 3, noKey, IndexSchemaType.CUSTOM));
        assertEquals(-4, IndexFormManager.getIndexFormVersion("nothing"));
    }

    @Test
    public void documentsAreInsertedUpsertedAndDeleted() throws Exception {
        List<IndexData> rows = Arrays.asList(row("1", "red apple", "fruit", 10), row("2", "green pear", "fruit", 20),
                row("3", "blue car", "thing", 30));
        // An empty returned list is the success result for insert, update and delete by term
        // alike.
        assertTrue(engine.insertIndex(info, rows, forms()).isEmpty());
        assertEquals(3, documents());
        // Id 2 already exists, so the update replaces that document and the count stays at 3.
        assertTrue(engine.updateIndex(info, Collections.singletonList(row("2", "ripe pear", "fruit", 25)), forms())
                .isEmpty());
        assertEquals(3, documents());
        assertTrue(engine.deleteByTerm(info, "id", Collections.singletonList("1"), forms()).isEmpty());
        assertEquals(2, documents());
        // Rows left are 2 (time 25) and 3 (time 30), so the range 0 to 26 matches only row 2. The
        // call returns the number removed, and row 3 remains.
        assertEquals(1, engine.deleteByQuery(info, "{\"time\":{\"lower\":\"0\",\"upper\":\"26\"}}", forms()));
        assertEquals(1, documents());
    }

    @Test
    public void sessionSearchesSortsPagesGroupsAndCounts() throws Exception {
        List<IndexData> rows = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            // Ids 0 to 11 have time equal to the id. i%3==0 makes ids 0, 3, 6 and 9 cake, and the
            // other eight are pie. Banana below never matches apple.
            rows.add(row(String.valueOf(i), "apple pie number " + i, i % 3 == 0 ? "cake" : "pie", i));
        }
        rows.add(row("99", "banana", "fruit", 99));
        assertTrue(engine.insertIndex(info, rows, forms()).isEmpty());
        ISearchSession session = engine.getSearchSession(info, 1);
        String query = "{\"query\":{\"apple\":[\"title\"]},\"orderBy\":{\"time\":\"DESC\"}}";
        List<IndexData> first = session.search(query, 0, 5);
        assertEquals(Arrays.asList("11", "10", "9", "8", "7"),
                first.stream().map(data -> data.getAsString("id")).collect(Collectors.toList()));
        // Time descending puts 11 to 7 on the first page. Offset 10 with count 5 runs past the 12
        // apple hits, so only 1 and 0 come back.
        List<IndexData> second = session.search(query, 10, 5);
        assertEquals(Arrays.asList("1", "0"), second.stream().map(data -> data.getAsString("id")).collect(Collectors.toList()));
        String ranged = "{\"query\":{\"apple\":[\"title\"]},\"time\":{\"lower\":\"3\",\"upper\":\"5\"}}";
        // Bounds 3 and 5 keep ids 3, 4 and 5, so both ends are inclusive.
        assertEquals(3, session.getSearchHitCount(ranged));
        assertEquals(12, session.getSearchHitCount(query));
        assertTrue(session.getTopFieldValues("kind", 10).containsAll(Arrays.asList("cake", "pie", "fruit")));
        // groups of the hits whose value holds the keyword
        List<Recommendation> groups = session.groupSearch(
                "{\"query\":{\"pie\":[\"title\"]},\"groupFieldList\":[\"kind\"]}", 10);
        // All 12 titles contain pie, grouped as cake (4) and pie (8). Only the value pie holds the
        // keyword, so one group with count 8 remains.
        assertEquals(1, groups.size());
        assertEquals("pie", groups.get(0).getValue());
        assertEquals(8, groups.get(0).getCount());
        // The session is ended with the same 1 it was opened with.
        engine.endSession(info, session, 1);
    }

    @Test
    public void forceMergeLeavesOneSegment() throws Exception {
        engine.insertIndex(info, Arrays.asList(row("0", "word 0", "k", 0), row("1", "word 1", "k", 1)), forms());
        engine.insertIndex(info, Collections.singletonList(row("2", "word 2", "k", 2)), forms());
        engine.deleteByTerm(info, "id", Collections.singletonList("0"), forms());
        try (DirectoryReader reader = DirectoryReader.open(FSDirectory.open(Paths.get(DeviceDataRule.DATA, "files",
                info.getIndexPath())))) {
            // Two separate inserts and a delete leave more than one segment, so the merge has work
            // to do.
            assertTrue(reader.leaves().size() > 1);
        }
        // the merge needs free storage three times the index
        File volume = context.getCacheDir();
        shadowOf(context.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
                "primary", volume, "internal", UserHandle.of(0), "mounted").setIsPrimary(true).build());
        // Gives the cache volume 100000 total, free and available blocks in StatFs, so the
        // free-space check before the merge finds room.
        ShadowStatFs.registerStats(volume, 100000, 100000, 100000);
        engine.forceMerge(info);
        try (DirectoryReader reader = DirectoryReader.open(FSDirectory.open(Paths.get(DeviceDataRule.DATA, "files",
                info.getIndexPath())))) {
            // One segment remains and it still holds the two live documents, ids 1 and 2.
            assertEquals(1, reader.leaves().size());
            assertEquals(2, reader.numDocs());
        }
    }
}
