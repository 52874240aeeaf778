package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.huawei.nb.searchmanager.client.model.IndexData;
import com.huawei.nb.searchmanager.client.model.IndexForm;
import com.huawei.nb.searchmanager.searchengine.service.SearchEngine;
import com.huawei.nb.searchmanager.service.PoissonSearchEngine;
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
        ConfigCenter.loadConfigs().setConfig("poissonIdleTaskOpenremote", 1);
        ConfigManager.loadConfigs().setConfig("poissonIdleTaskOpenlocal", 1);
        assertEquals(1, PoissonIndexManagerService.setPoissonScalarSchema(1, Arrays.asList(
                new IndexForm("d_id", "noAnalyzed", true, true, false),
                new IndexForm("d_file_path", "noAnalyzed", false, true, false)), 0));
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
        assertTrue(service.updateOrInsertDocuments(Collections.singletonList(rose), "d_id").isEmpty());
        assertEquals(1, service.queryUnindexedRecords(50).size());

        new SearchEngine(context).insertPoissonIndexTask();
        assertTrue(service.queryUnindexedRecords(50).isEmpty());
        PoissonSearchEngine.initInstance();
        PoissonSearchSession.getInstance(context).release();
        List<String> ids = new ArrayList<>();
        for (IndexData hit : PoissonSearchSession.getInstance(context).search(
                "{\"vectorQuery\":\"red\",\"oriQuery\":\"red\",\"tokenList\":[\"red\"],\"tag\":[]}", 0, 10)) {
            ids.add(hit.getAsString("d_id"));
        }
        assertEquals(Collections.singletonList("rose"), ids);
    }
}
