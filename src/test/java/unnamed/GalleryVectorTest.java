/*
 * Tests meaning-based gallery search in the vector engine. setSchema registers the picture fields,
 * picture builds an IndexData row whose d_pic_vector is the JSON-encoded VisionEngineStandIn
 * embedding of a word, and search sends a JSON query for "cat" through the PoissonSearchSession
 * singleton and returns the hit ids. The test has to set the schema, insert the pictures and call
 * beginSearch before it searches. Locality and timeRange filters then narrow the cat hits, and a
 * deleted picture stops appearing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.huawei.hiai.vision.internal.VisionEngineStandIn;
import com.huawei.nb.searchmanager.client.model.IndexData;
import com.huawei.nb.searchmanager.client.model.IndexForm;
import com.huawei.nb.searchmanager.testing.DeviceDataRule;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Gallery search by meaning: pictures' vectors in the vector engine, searched by the embedding of
 * the query's words.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryVectorTest {
    @Rule
    public final DeviceDataRule deviceData = new DeviceDataRule();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The file path is built from the id, so "cat1" becomes "/sdcard/DCIM/cat1.jpg"; each float is
     * widened to double for JSONArray and the whole vector is stored as a JSON string.
     */
    private static IndexData picture(String id, String word, String city, String date) throws Exception {
        IndexData data = new IndexData();
        data.put("d_id", id);
        data.put("d_file_path", "/sdcard/DCIM/" + id + ".jpg");
        data.put("d_local_locality", city);
        data.put("d_date", date);
        data.put("d_vector_version", 1000036204);
        JSONArray vector = new JSONArray();
        for (float value : VisionEngineStandIn.embed(word)) {
            vector.put((double) value);
        }
        data.put("d_pic_vector", vector.toString());
        return data;
    }

    /**
     * extra is spliced in just before the closing brace, so it must be empty or start with a
     * comma, for example ",\"Locality\":\"Paris\"". At most 10 hits are returned, starting at
     * offset 0.
     */
    private static List<String> search(String extra) throws Exception {
        JSONObject query = new JSONObject("{\"vectorQuery\":\"cat\",\"oriQuery\":\"cat\",\"tokenList\":[\"cat\"],"
                + "\"tag\":[]" + extra + "}");
        List<String> ids = new ArrayList<>();
        for (IndexData hit : PoissonSearchSession.getInstance(RuntimeEnvironment.getApplication())
                .search(query.toString(), 0, 10)) {
            ids.add(hit.getAsString("d_id"));
        }
        return ids;
    }

    /**
     * Registers five fields for group 1; only d_id has true as its third IndexForm argument, and
     * the test expects the call to return 1.
     */
    private static int setSchema() {
        return PoissonIndexManagerService.setPoissonScalarSchema(1, Arrays.asList(
                new IndexForm("d_id", "noAnalyzed", true, true, false),
                new IndexForm("d_file_path", "noAnalyzed", false, true, false),
                new IndexForm("d_local_locality", "noAnalyzed", false, true, false),
                new IndexForm("d_date", "noAnalyzed", false, true, false),
                new IndexForm("d_pic_vector", "no", false, true, false)), 0);
    }

    @Test
    public void vectorsAreFoundByTheirMeaningAndFilteredAndDeleted() throws Exception {
        assertEquals(1, setSchema());
        JSONObject schema = new JSONObject(new String(Files.readAllBytes(new File(DeviceDataRule.DATA,
                "files/0/gallery_poisson/defaultGroup/schema.json").toPath()), StandardCharsets.UTF_8));
        JSONObject properties = schema.getJSONObject("mappings").getJSONObject("properties");
        assertTrue(properties.has("d_local_locality"));
        // The written schema marks d_vector_version as indexed even though it is not among the
        // five forms passed in.
        assertTrue(properties.getJSONObject("d_vector_version").getBoolean("index"));

        PoissonIndexManagerService service = new PoissonIndexManagerService();
        List<IndexData> pictures = Arrays.asList(picture("cat1", "cat", "Paris", "2023.01.05"),
                picture("cat2", "cat", "London", "2023.03.05"), picture("car1", "car wheel", "Paris", "2023.01.06"));
        // An empty result is expected for these three pictures.
        assertTrue(service.updateOrInsertDocuments(pictures, "d_id").isEmpty());
        PoissonSearchSession.getInstance(context).beginSearch();

        // The "car wheel" picture is not returned for the "cat" query, and hit order is not fixed,
        // so the ids are sorted before comparing.
        assertEquals(Arrays.asList("cat1", "cat2"), sorted(search("")));
        // car1 is also in Paris but is not a cat hit, so the Paris filter leaves only cat1.
        assertEquals(Collections.singletonList("cat1"), search(",\"Locality\":\"Paris\""));
        // Only cat2's date, 2023.03.05, falls inside 2023.03.01-2023.03.31.
        assertEquals(Collections.singletonList("cat2"), search(",\"timeRange\":\"2023.03.01-2023.03.31\""));

        // cat1 is deleted through the document built from its original data, which leaves only
        // cat2.
        service.deleteDocument(service.buildDocument(pictures.get(0)));
        assertEquals(Collections.singletonList("cat2"), search(""));
    }

    /**
     * Sorts the list in place and returns that same list.
     */
    private static List<String> sorted(List<String> ids) {
        Collections.sort(ids);
        return ids;
    }
}
