package com.huawei.nb.searchmanager.testing;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.junit.rules.ExternalResource;

/**
 * Removes what the service keeps at its device paths, which under Robolectric are the host's,
 * before and after each test.
 */
public class DeviceDataRule extends ExternalResource {
    public static final String DATA = "/data/data/com.huawei.searchservice";

    @Override
    protected void before() throws IOException {
        clean();
    }

    @Override
    protected void after() {
        try {
            clean();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void clean() throws IOException {
        FileUtils.deleteDirectory(new File(DATA));
        FileUtils.deleteDirectory(new File("/data/user_de/0/com.huawei.searchservice"));
    }
}
