/*
 * Opens the on-disk index for a name and returns the _data values of every document whose
 * StoreContent term is NoStore; a missing index directory gives an empty list.
 */
package unnamed;

import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * Finds the files of an index whose content is not indexed yet ("StoreContent" is "NoStore"),
 * for the idle crawl to fill in.
 */
public class IndexNameRegistry {
    public List<String> getNames(String indexName) {
        List<String> paths = new ArrayList<>();
        File indexDir = FileUtils3.resolveFile(FileUtils3.getFilesDirPath(0), FileUtils3.getPackageIndexPath(indexName));
        if (indexDir == null || !indexDir.isDirectory()) {
            return paths;
        }
        try (Directory directory = FSDirectory.open(indexDir.toPath());
             IndexReader reader = DirectoryReader.open(directory)) {
            IndexSearcher searcher = new IndexSearcher(reader);
            ScoreDoc[] hits = searcher.search(new TermQuery(new Term("StoreContent", "NoStore")),
                    Math.max(1, reader.numDocs())).scoreDocs;
            for (ScoreDoc hit : hits) {
                // A hit without a stored _data adds null.
                paths.add(searcher.doc(hit.doc).get("_data"));
            }
        } catch (IOException e) {
            // Paths gathered before the failure are still returned.
            DSLog.et("IndexNameRegistry", "list files without content of %s failed: %s", indexName, e.getMessage());
        }
        return paths;
    }
}
