/*
 * Stand-in for a PC peer of cross-device search, put on the loopback session bus with
 * HwddmpBus.setPeer. It serves the files of one folder: a search request (bare JSON: searchType,
 * queryType, keywords, start, querySize, reqId) is answered with the files whose names hold the
 * keywords, as "docs" or, for gallery searches (queryType 2), as "images"; a pull request
 * (remotePath, ip, port) is answered by connecting to that address and writing the remote path as
 * one UTF-8 line, then the file's bytes.
 */
package standin.pc;

import com.huawei.hwddmp.sessionservice.ISessionListener;
import com.huawei.hwddmp.sessionservice.Session;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PcPeerStandIn implements ISessionListener {
    private static final int PULL_FILE = 5;

    private static final int GALLERY = 2;

    private final File root;

    public PcPeerStandIn(File root) {
        this.root = root;
    }

    @Override
    public int onSessionOpened(Session session) {
        return 0;
    }

    @Override
    public void onSessionClosed(Session session) {
    }

    @Override
    public void onBytesReceived(Session session, byte[] bytes) {
        try {
            JSONObject request = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            if (request.getInt("searchType") == PULL_FILE) {
                push(request.getString("remotePath"), request.getString("ip"), request.getInt("port"));
            } else {
                session.sendBytes(search(request).toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException | IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject search(JSONObject request) throws JSONException, IOException {
        boolean isGallery = request.getInt("queryType") == GALLERY;
        String keywords = request.getString("keywords").toLowerCase(Locale.ROOT);
        List<File> found = new ArrayList<>();
        File[] files = root.listFiles();
        for (File file : files == null ? new File[0] : files) {
            String name = file.getName().toLowerCase(Locale.ROOT);
            if (name.contains(keywords) && isGallery == (name.endsWith(".jpg") || name.endsWith(".png"))) {
                found.add(file);
            }
        }
        int start = Math.min(request.getInt("start"), found.size());
        int end = Math.min(start + request.getInt("querySize"), found.size());
        JSONArray page = new JSONArray();
        for (File file : found.subList(start, end)) {
            JSONObject item = new JSONObject().put("filePath", file.getPath()).put("fileName", file.getName())
                    .put("modifyTime", String.valueOf(file.lastModified() / 1000));
            if (isGallery) {
                item.put("base64", Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath())));
            } else {
                item.put("fileSize", String.valueOf(file.length()));
            }
            page.put(item);
        }
        JSONObject result = new JSONObject().put("searchRet", "0").put("hitCount", String.valueOf(found.size()))
                .put("seqId", request.getString("reqId")).put("files", page);
        return new JSONObject().put(isGallery ? "images" : "docs", result);
    }

    /**
     * The receiver starts listening after it sent the request, so the connect is tried for a while.
     */
    private static void push(String remotePath, String ip, int port) throws IOException, InterruptedException {
        for (int attempt = 0; ; attempt++) {
            try (Socket socket = new Socket(ip, port); OutputStream output = socket.getOutputStream()) {
                output.write((remotePath + "\n").getBytes(StandardCharsets.UTF_8));
                Files.copy(new File(remotePath).toPath(), output);
                return;
            } catch (IOException e) {
                if (attempt == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }
}
