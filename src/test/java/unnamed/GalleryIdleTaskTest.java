/*
 * Follows one picture from the unindexed queue to a search hit. The idle task is switched on in
 * both config stores and a scalar schema is set. A solid red PNG is written and its record is
 * inserted through PoissonIndexManagerService, where it counts as one unindexed record. A
 * SearchEngine then runs insertPoissonIndexTask while a gallery session is open. Afterwards the
 * queue is empty, and a query for red returns the rose from both the open session and a new
 * PoissonSearchSession.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.huawei.nb.searchmanager.client.ISearchSession;
import com.huawei.nb.searchmanager.client.model.IndexData;
import com.huawei.nb.searchmanager.client.model.IndexForm;
import com.huawei.nb.searchmanager.client.schema.IndexSchemaType;
import com.huawei.nb.searchmanager.searchengine.service.SearchEngine;
import com.huawei.nb.searchmanager.service.IndexInfo;
import com.huawei.nb.searchmanager.testing.DeviceDataRule;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Gallery pictures without vectors wait in a queue until the idle task labels them through the
 * vision engine; then they are found like the others. Its own class: the model files it copies
 * are remembered for the life of the process.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryIdleTaskTest {
    @Rule
    public final DeviceDataRule deviceData = new DeviceDataRule();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void queuedPictureIsLabelledAndThenFound() throws Exception {
        // The switch goes into ConfigCenter under the remote key and into ConfigManager under the
        // local key.
        ConfigCenter.loadConfigs().setConfig("poissonIdleTaskOpenremote", 1);
        ConfigManager.loadConfigs().setConfig("poissonIdleTaskOpenlocal", 1);
        // Registers the two scalar fields, and the assertion expects setPoissonScalarSchema to
        // return 1.
        assertEquals(1, PoissonIndexManagerService.setPoissonScalarSchema(1, Arrays.asList(
                new IndexForm("d_id", "noAnalyzed", true, true, false),
                new IndexForm("d_file_path", "noAnalyzed", false, true, false)), 0));
        // A 32 by 32 image filled with red gives the query for red below something to match.
        Bitmap red = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        File file = new File(context.getCacheDir(), "rose.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        IndexData rose = new IndexData();
        rose.put("d_id", "rose");
        rose.put("d_file_path", file.getPath());
        rose.put("d_vector_version", 1000036204);
        PoissonIndexManagerService service = new PoissonIndexManagerService();
        // An empty list from updateOrInsertDocuments is taken as a clean insert.
        assertTrue(service.updateOrInsertDocuments(Collections.singletonList(rose), "d_id").isEmpty());
        // 50 is the most records the query may return; only the rose is expected.
        assertEquals(1, service.queryUnindexedRecords(50).size());

        // a gallery session is open while the idle run labels the picture and lets the engine go
        SearchEngine engine = new SearchEngine(context);
        engine.startExecutor();
        List<IndexForm> forms = new ArrayList<>(Arrays.asList(new IndexForm("d_id", "noAnalyzed", true, true, false),
                new IndexForm("d_file_path", "noAnalyzed", false, true, false)));
        // The gallery index gets the same two forms, as CUSTOM, before anything is inserted into
        // it.
        IndexFormManager.setIndexForms("gallery", 1, forms, IndexSchemaType.CUSTOM);
        IndexInfo gallery = new IndexInfo(0, "defaultGroup", "gallery");
        // Search type 1 matches the type passed to getSearchSession and endSession below.
        gallery.setSearchType(1);
        IndexData tulip = new IndexData();
        tulip.put("d_id", "tulip");
        tulip.put("d_file_path", "/sdcard/DCIM/tulip.jpg");
        // tulip gives the gallery index a second document, and the expected hit lists below leave
        // it out.
        assertTrue(engine.insertIndex(gallery, new ArrayList<>(List.of(tulip)), forms).isEmpty());
        ISearchSession open = engine.getSearchSession(gallery, 1);

        // Runs the idle task directly while the session opened above is still held.
        engine.insertPoissonIndexTask();
        assertTrue(service.queryUnindexedRecords(50).isEmpty());
        // The JSON uses red as both the vector query and the original query, searches d_file_path
        // and limits devices to the local one.
        String query = "{\"vectorQuery\":\"red\",\"oriQuery\":\"red\",\"tokenList\":[\"red\"],\"tag\":[],"
                + "\"query\":{\"red\":[\"d_file_path\"]},\"deviceIdList\":{\"d_device_id\":[\"LOCALDEVICE\"]}}";
        // after the run, the open session and a new one both find the picture by its meaning
        assertEquals(Collections.singletonList("rose"), ids(open.search(query, 0, 10)));
        assertEquals(Collections.singletonList("rose"), ids(PoissonSearchSession.getInstance(context).search(query, 0,
                10)));
        // The session is ended with the same index and type it was opened with, before the
        // executor stops.
        engine.endSession(gallery, open, 1);
        engine.stopExecutor();
    }

    /**
     * Keeps the hits in order, so the equality checks compare ids by rank.
     */
    private static List<String> ids(List<IndexData> hits) {
        List<String> ids = new ArrayList<>();
        hits.forEach(hit -> ids.add(hit.getAsString("d_id")));
        return ids;
    }
}
