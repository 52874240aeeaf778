/*
 * Two tests. The first binds an NLU service object and initialises HiaiQuerySdkService. It checks
 * that preProcess pulls a place and a date range out of a query and swaps in a synonym, and that
 * postProcess merges two hit lists without a duplicate. The second installs a package that
 * declares the IDS provider and parses a PDF's text. It then sends 130 file records to
 * HiAiFileParser, deletes by id and by prefix, and indexes two files through FileIndexMigrator,
 * polling the provider after each step.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.os.Bundle;

import com.huawei.nb.searchmanager.client.model.IndexData;
import com.huawei.nb.searchmanager.testing.DeviceDataRule;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

import standin.nlu.NluServiceStandIn;
import standin.provider.IdsProviderStandIn;

/**
 * The vision, NLU and IDS services as the device offers them, through their stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class VisionQueryTest {
    @Rule
    public final DeviceDataRule deviceData = new DeviceDataRule();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void photoQueryIsPreProcessedAndResultsMerged() throws Exception {
        // The intent, the service component and the filter share one action, so the bind the SDK
        // makes resolves to the service object passed below.
        Intent nlu = new Intent("com.huawei.hiai.nlu.service.INLPService").setPackage("com.huawei.hiai");
        ComponentName nluService = new ComponentName("com.huawei.hiai", "NluService");
        shadowOf(context.getPackageManager()).addServiceIfNotPresent(nluService);
        shadowOf(context.getPackageManager()).addIntentFilterForService(nluService, new IntentFilter(nlu.getAction()));
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(nlu,
                nluService, new NluServiceStandIn());
        HiaiQuerySdkService sdk = HiaiQuerySdkService.getInstance();
        sdk.init(context);
        // The bind completes on the main looper, so queued work is run before availability is
        // checked.
        ShadowLooper.idleMainLooper();
        assertTrue(sdk.isQuerySdkAvailable());

        // useSdk true asks for the SDK path; the query text holds a word, a date and a city.
        JSONObject query = new JSONObject(sdk.preProcess(
                "{\"query\":{\"seaside 2023-08-01 Paris\":[\"d_tag_name\"]},\"useSdk\":true}"));
        assertEquals("France", query.getString("Country"));
        assertEquals("Paris", query.getString("Locality"));
        // Only the start of timeRange is checked, and the whole JSON is given as the failure
        // message.
        assertTrue(query.toString(), query.getString("timeRange").startsWith("2023.08.01"));
        // the synonym stands for the word in the vector query
        assertEquals("beach", query.getString("vectorQuery"));

        IndexData tagged = new IndexData();
        tagged.put("d_id", "1");
        IndexData both = new IndexData();
        both.put("d_id", "2");
        IndexData vectorOnly = new IndexData();
        vectorOnly.put("d_id", "3");
        // Record 2 is in both lists, so a size of 3 means it appears once; the order is not
        // checked.
        List<IndexData> merged = sdk.postProcess(new ArrayList<>(Arrays.asList(tagged, both)),
                new ArrayList<>(Arrays.asList(both, vectorOnly)));
        List<String> ids = new ArrayList<>();
        merged.forEach(data -> ids.add(data.getAsString("d_id")));
        assertEquals(3, ids.size());
        assertTrue(ids.containsAll(Arrays.asList("1", "2", "3")));
    }

    @Test
    public void officeTextAndFileInfoGoThroughTheDeviceServices() throws Exception {
        IdsProviderStandIn ids = new IdsProviderStandIn();
        PackageInfo hiai = new PackageInfo();
        hiai.packageName = "com.huawei.hiai";
        hiai.applicationInfo = new ApplicationInfo();
        hiai.applicationInfo.packageName = "com.huawei.hiai";
        hiai.applicationInfo.metaData = new Bundle();
        // Sets the file-info flag in the hiai package's metadata before the package is installed.
        hiai.applicationInfo.metaData.putString("ids_support_fileinfo", "1");
        ProviderInfo provider = new ProviderInfo();
        provider.authority = "com.huawei.provider.hiaiengine";
        provider.packageName = "com.huawei.hiai";
        provider.name = IdsProviderStandIn.class.getName();
        provider.applicationInfo = hiai.applicationInfo;
        hiai.providers = new ProviderInfo[] {provider};
        shadowOf(context.getPackageManager()).installPackage(hiai);
        // attachInfo and registerProviderInternal make this one instance answer the authority, so
        // the calls it records can be read back.
        ids.attachInfo(context, null);
        ShadowContentResolver.registerProviderInternal("com.huawei.provider.hiaiengine", ids);

        File pdf = new File(context.getCacheDir(), "minutes.pdf");
        Files.write(pdf.toPath(), "minutes of the board".getBytes(StandardCharsets.UTF_8));
        // The file holds plain text under a .pdf name, and the expected content equals the bytes
        // written.
        String content = new FileContentParser(context, pdf.getPath(), true).transform(pdf.getPath(), false);
        assertEquals("minutes of the board", content);

        List<IndexData> files = new ArrayList<>();
        // 130 records are more than one batch holds; the assertion below expects batches of 128
        // and 2.
        for (int i = 0; i < 130; i++) {
            IndexData file = new IndexData();
            file.put("contentType", "file");
            file.put("title", "doc" + i + ".txt");
            file.put("suffix", "txt");
            file.put("uniqueIdentifier", "/storage/docs");
            file.put("size", "10");
            file.put("modifiedDate", "1700000000000");
            files.add(file);
        }
        HiAiFileParser parser = HiAiFileParser.getInstance(context);
        parser.onIndexDataChanged(files, "com.huawei.filemanager");
        // Polls at most 100 times, 20 ms apart, about two seconds, until all 130 are stored; if
        // they never arrive, the assertion after the loop fails.
        for (int i = 0; i < 100 && ids.getFileInfos().size() < 130; i++) {
            Thread.sleep(20);
        }
        assertEquals(Arrays.asList(128, 2), ids.getUpdateBatches());
        Map<String, JSONObject> stored = ids.getFileInfos();
        // Whichever key comes first supplies the directory used for the prefix delete.
        String first = stored.keySet().iterator().next();
        parser.deleteIds(first);
        // The prefix is the key up to and including its last slash, followed by doc1.
        parser.deleteIdsByPrefix(first.substring(0, first.lastIndexOf('/') + 1) + "doc1");
        // doc1, doc10 to doc19 and doc100 to doc129 share the prefix: 41 of the 129 left
        for (int i = 0; i < 100 && ids.getFileInfos().size() > 88; i++) {
            Thread.sleep(20);
        }
        assertEquals(88, ids.getFileInfos().size());

        // files the crawler indexes reach the service as well
        File plan = new File(context.getCacheDir(), "plan.txt");
        File notes = new File(context.getCacheDir(), "notes.txt");
        Files.write(plan.toPath(), "plan".getBytes(StandardCharsets.UTF_8));
        Files.write(notes.toPath(), "notes".getBytes(StandardCharsets.UTF_8));
        // indexFiles is expected to return 1 for these two paths.
        assertEquals(1, new FileIndexMigrator().indexFiles(context, Arrays.asList(plan.getPath(), notes.getPath()),
                false, true, true));
        // The 88 left plus the two new files makes 90.
        for (int i = 0; i < 100 && ids.getFileInfos().size() < 90; i++) {
            Thread.sleep(20);
        }
        // The provider keys its records by file path, so both paths must be present.
        assertTrue(ids.getFileInfos().keySet().containsAll(Arrays.asList(plan.getPath(), notes.getPath())));
    }
}
