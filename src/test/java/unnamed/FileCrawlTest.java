/*
 * Checks that FileContentParser extracts text and a type from plain, GBK, Office zip and legacy
 * Office files, and that FileIndexMigrator writes files into the on-disk Lucene file index and
 * later drops the ones that vanished. The zip and text helpers write sample files into a per-test
 * docs folder under the cache directory. crawl flattens one file's parsed attributes into a map,
 * and indexed opens the index directly to look documents up by their _data path. The second test
 * also searches the index through a SearchEngine session to check highlighting and the skipping of
 * deleted files.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.huawei.nb.searchmanager.client.Attributes;
import com.huawei.nb.searchmanager.client.ISearchSession;
import com.huawei.nb.searchmanager.client.model.IndexData;
import com.huawei.nb.searchmanager.searchengine.service.SearchEngine;
import com.huawei.nb.searchmanager.service.IndexInfo;
import com.huawei.nb.searchmanager.testing.DeviceDataRule;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.FSDirectory;
import org.apache.poi.hslf.usermodel.HSLFSlideShow;
import org.apache.poi.hslf.usermodel.HSLFTextBox;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileCrawlTest {
    @Rule
    public final DeviceDataRule deviceData = new DeviceDataRule();

    private final Context context = RuntimeEnvironment.getApplication();

    private File dir;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own docs folder; the mkdirs() assertion requires that the folder does
        // not exist yet.
        dir = new File(context.getCacheDir(), "docs");
        assertTrue(dir.mkdirs());
    }

    /**
     * Entries come as name/content pairs, with names at even positions and contents at odd ones;
     * for example zip("deck.pptx", "ppt/slides/slide1.xml", "<p:sld…>") writes one entry. An odd
     * count makes entries[i + 1] run past the end.
     */
    private File zip(String name, String... entries) throws Exception {
        File file = new File(dir, name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return file;
    }

    /**
     * Encodes the text with the given charset, so gbk.txt holds GBK bytes rather than UTF-8.
     */
    private File text(String name, String content, Charset charset) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), content.getBytes(charset));
        return file;
    }

    /**
     * Keys are passed through IndexUtils.mapSuggestColumn, so the tests can read "content",
     * "type", "StoreContent" and "_data"; if two attributes map to the same name, the later one
     * overwrites the earlier one in the HashMap.
     */
    private Map<String, String> crawl(File file) {
        Map<String, String> fields = new HashMap<>();
        for (Attributes attributes : new FileContentParser(context, file.getPath(), true)
                .getAttributes(Collections.emptyList(), true)) {
            fields.put(IndexUtils.mapSuggestColumn(attributes.getIndexFieldName()), attributes.getIndexFieldValue());
        }
        return fields;
    }

    @Test
    public void textComesOutOfEachKindOfFile() throws Exception {
        // The legacy binary workbook and slide show are built with POI so that the parser sees
        // real .xls and .ppt files.
        File xls = new File(dir, "sheet.xls");
        try (HSSFWorkbook book = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(xls)) {
            book.createSheet("budget").createRow(0).createCell(0).setCellValue("quarterly budget");
            book.write(out);
        }
        File ppt = new File(dir, "slides.ppt");
        try (HSLFSlideShow show = new HSLFSlideShow(); FileOutputStream out = new FileOutputStream(ppt)) {
            HSLFTextBox box = show.createSlide().createTextBox();
            box.setText("launch plan");
            show.write(out);
        }
        // files and expected are parallel arrays: files[i] must yield content expected[i][0] and
        // type expected[i][1].
        File[] files = {
            text("note.txt", "plain english note", StandardCharsets.UTF_8),
            text("gbk.txt", "中文笔记内容", Charset.forName("GBK")),
            zip("letter.docx", "word/document.xml",
                    "<w:document xmlns:w=\"w\"><w:body><w:p><w:r><w:t>dear reader</w:t></w:r></w:p></w:body></w:document>"),
            zip("table.xlsx", "xl/sharedStrings.xml", "<sst><si><t>total cost</t></si></sst>",
                    "xl/worksheets/sheet1.xml", "<worksheet><sheetData><row><c t=\"s\"><v>0</v></c></row></sheetData></worksheet>",
                    "xl/workbook.xml", "<workbook><sheets><sheet name=\"first\"/></sheets></workbook>"),
            zip("deck.pptx", "ppt/slides/slide1.xml", "<p:sld xmlns:p=\"p\" xmlns:a=\"a\"><a:t>roadmap</a:t></p:sld>"),
            xls, ppt, text("broken.docx", "not a zip", StandardCharsets.UTF_8)
        };
        // Observed orderings: the xlsx gives the shared string and then the sheet name ("total
        // cost first"), while the xls gives the sheet name and then the cell ("budget quarterly
        // budget"). broken.docx is not a zip, yet it still gets type word with empty content, so a
        // failed parse yields empty text rather than an exception.
        String[][] expected = {
            {"plain english note", "txt"}, {"中文笔记内容", "txt"}, {"dear reader", "word"},
            {"total cost first", "excel"}, {"roadmap", "ppt"}, {"budget quarterly budget", "excel"},
            {"launch plan", "ppt"}, {"", "word"}
        };
        for (int i = 0; i < files.length; i++) {
            Map<String, String> fields = crawl(files[i]);
            // Content is trimmed before the comparison, and the file name labels any failure.
            assertEquals(files[i].getName(), expected[i][0], fields.get("content").trim());
            assertEquals(expected[i][1], fields.get("type"));
            assertEquals("Stored", fields.get("StoreContent"));
            assertEquals(files[i].getPath(), fields.get("_data"));
        }
    }

    /**
     * Opens the index under DATA/files/<package index path for "file"> and finds at most 10
     * documents whose _data term equals the path exactly; try-with-resources closes the reader.
     */
    private List<Document> indexed(String path) throws Exception {
        try (DirectoryReader reader = DirectoryReader.open(FSDirectory.open(Paths.get(DeviceDataRule.DATA, "files",
                FileUtils3.getPackageIndexPath("file"))))) {
            IndexSearcher searcher = new IndexSearcher(reader);
            TopDocs hits = searcher.search(new TermQuery(new Term("_data", path)), 10);
            List<Document> documents = new java.util.ArrayList<>();
            for (int i = 0; i < hits.scoreDocs.length; i++) {
                documents.add(searcher.doc(hits.scoreDocs[i].doc));
            }
            return documents;
        }
    }

    @Test
    public void filesAreCrawledIntoTheFileIndexAndRemoved() throws Exception {
        File note = text("plan.txt", "meeting agenda for monday", StandardCharsets.UTF_8);
        File other = text("other.txt", "something else", StandardCharsets.UTF_8);
        File old = text("old.txt", "agenda agenda", StandardCharsets.UTF_8);
        FileIndexMigrator migrator = new FileIndexMigrator();
        migrator.setNoNeedIdle(true);
        // The return value is 1 even though all three files end up in the index (old.txt is later
        // found and skipped by the search), so it is not a count of files.
        assertEquals(1, migrator.indexFiles(context, Arrays.asList(note.getPath(), other.getPath(), old.getPath()),
                false, true, false));
        List<Document> documents = indexed(note.getPath());
        assertEquals(1, documents.size());
        // suggest_text_1 holds the file name, and content is stored verbatim.
        assertEquals("plan.txt", documents.get(0).get("suggest_text_1"));
        assertEquals("Stored", documents.get(0).get("StoreContent"));
        assertEquals("txt", documents.get(0).get("type"));
        assertEquals("meeting agenda for monday", documents.get(0).get("content"));

        // a search of the file bank sums up each hit with its matches marked, and leaves out the
        // best hit, whose file is gone, without handing its summary on
        assertTrue(old.delete());
        // The executor must be started before a session is taken and stopped after; the session is
        // ended with the same IndexInfo and id 1 it was opened with.
        SearchEngine engine = new SearchEngine(context);
        engine.startExecutor();
        IndexInfo info = new IndexInfo(0, "defaultGroup", "file");
        ISearchSession session = engine.getSearchSession(info, 1);
        // Of the three indexed files, other.txt has no "agenda" and old.txt's file is deleted,
        // which leaves plan.txt as the only hit.
        List<IndexData> hits = session.search("{\"query\":{\"agenda\":[\"content\"]}}", 0, 10);
        assertEquals(1, hits.size());
        assertTrue(hits.get(0).getAsString("content"),
                hits.get(0).getAsString("content").contains("<em>agenda</em> for monday"));
        engine.endSession(info, session, 1);
        engine.stopExecutor();

        // a path still on disk stays indexed; a vanished one is removed
        assertTrue(note.delete());
        // Only plan.txt is gone from disk, so the call returns 1 and other.txt keeps its single
        // document.
        assertEquals(1, migrator.deleteFileIndex(context, Arrays.asList(note.getPath(), other.getPath()), false));
        assertTrue(indexed(note.getPath()).isEmpty());
        assertEquals(1, indexed(other.getPath()).size());
    }
}
