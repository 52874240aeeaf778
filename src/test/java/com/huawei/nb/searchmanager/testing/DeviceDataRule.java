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

    /**
     * Work the test started in the background may still write there for a moment, so a failed
     * removal is tried again.
     */
    @Override
    protected void after() {
        // There are up to 10 attempts, 300 ms apart, for about 2.7 s of waiting. The tenth failure
        // is thrown. An interrupt stops the retries and keeps the flag set.
        for (int attempt = 1; ; attempt++) {
            try {
                clean();
                return;
            } catch (IOException e) {
                if (attempt == 10) {
                    throw new IllegalStateException(e);
                }
            }
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Removes the folders a test made in the shared storage, and then their parents as far as
     * they are left empty.
     */
    public static void removeStorage(File... folders) throws IOException {
        for (File folder : folders) {
            FileUtils.deleteDirectory(folder);
            // delete() fails on a folder that is not empty, which ends the walk upward. Only
            // parents left empty are removed, and the walk stops at the root.
            for (File parent = folder.getParentFile(); parent != null && parent.delete(); ) {
                parent = parent.getParentFile();
            }
        }
    }

    private static void clean() throws IOException {
        FileUtils.deleteDirectory(new File(DATA));
        // User 0's device-encrypted storage is cleaned as well as the data folder.
        FileUtils.deleteDirectory(new File("/data/user_de/0/com.huawei.searchservice"));
    }
}
