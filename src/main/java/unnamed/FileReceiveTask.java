/*
 * Runs one receive on a shared single-thread executor. It binds a server socket on the given
 * address, waits up to 30 seconds for one connection, reads a path header that ends in a newline,
 * and copies the rest of the stream to a local file derived from the device id and that path. The
 * listener registered under the path's cache key is then removed and given the saved file's
 * canonical path. The executor has one thread, so receives queue one after another.
 */
package unnamed;

import com.huawei.nb.searchmanager.distribute.FileReceiveCallback;
import com.huawei.nb.searchmanager.utils.DeviceNameUtils;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Receives one file that a PC pushes after a pull request: it listens once on this device's
 * address, port 65534, reads the remote path as one UTF-8 line and then the file's bytes up to
 * the end of the stream, saves them at the path the search result named and tells the listener
 * of the file's cache key.
 */
public class FileReceiveTask {
    private static final String TAG = "FileReceiveTask";

    private static final int PORT = 65534;

    private static final int ACCEPT_TIMEOUT_MS = 30000;

    /**
     * Shared by all tasks. addListener must run before the file arrives, because the key is looked
     * up only once, after saving.
     */
    private static final Map<String, FileReceiveCallback> LISTENERS = new ConcurrentHashMap<>();

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private final String deviceId;

    private final String myIp;

    public FileReceiveTask(String deviceId, String myIp) {
        this.deviceId = deviceId;
        this.myIp = myIp;
    }

    public static void addListener(String cacheKey, FileReceiveCallback callback) {
        LISTENERS.put(cacheKey, callback);
    }

    public void execute() {
        EXECUTOR.execute(this::receive);
    }

    private void receive() {
        // A backlog of 1 queues only one pending connection.
        try (ServerSocket server = new ServerSocket(PORT, 1, InetAddress.getByName(myIp))) {
            // An expired wait throws SocketTimeoutException, which is an IOException, and so ends
            // in the failure log.
            server.setSoTimeout(ACCEPT_TIMEOUT_MS);
            try (Socket socket = server.accept();
                 InputStream input = new BufferedInputStream(socket.getInputStream())) {
                String remotePath = readLine(input);
                File saved = new File(SearchHelper.buildSavePath(deviceId, remotePath));
                File parent = saved.getParentFile();
                if (parent != null && !parent.exists() && !parent.mkdirs()) {
                    DSLog.et(TAG, "cannot create the folder of the received file");
                    return;
                }
                Files.copy(input, saved.toPath(), StandardCopyOption.REPLACE_EXISTING);
                // remove makes each listener fire at most once.
                FileReceiveCallback callback = LISTENERS.remove(SearchHelper.buildCacheKey(remotePath));
                if (callback != null) {
                    callback.onFilesReceived(new String[] {saved.getCanonicalPath()});
                }
                DSLog.it(TAG, "received file: " + DeviceNameUtils.anonymize(saved.getName()));
            }
        } catch (IOException | android.os.RemoteException e) {
            DSLog.et(TAG, "receive file failed: " + e.getMessage());
        }
    }

    private static String readLine(InputStream input) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int next;
        // The newline is consumed and dropped; a carriage return before it would stay in the path.
        while ((next = input.read()) != -1 && next != '\n') {
            line.write(next);
        }
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }
}
