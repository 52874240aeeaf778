/*
 * Stand-in for one end of a device framework session. On the loopback bus both ends live in this
 * process; bytes, files and the close reach the other end on the bus thread.
 */
package com.huawei.hwddmp.sessionservice;

import com.huawei.hwddmp.testing.HwddmpBus;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

public class Session {
    private final String mySessionName;

    private final String peerSessionName;

    private final String peerDeviceId;

    private final ISessionListener listener;

    private Session peer;

    private volatile boolean alive = true;

    private IFileSendListener fileSendListener;

    private IFileReceiveListener fileReceiveListener;

    private String receiveDir;

    Session(String mySessionName, String peerSessionName, String peerDeviceId, ISessionListener listener) {
        this.mySessionName = mySessionName;
        this.peerSessionName = peerSessionName;
        this.peerDeviceId = peerDeviceId;
        this.listener = listener;
    }

    static void connect(Session first, Session second) {
        first.peer = second;
        second.peer = first;
    }

    ISessionListener getListener() {
        return listener;
    }

    Session getPeer() {
        return peer;
    }

    void markClosed() {
        alive = false;
    }

    public int sendBytes(byte[] bytes) {
        if (!alive || bytes == null) {
            return -1;
        }
        Session target = peer;
        HwddmpBus.post(() -> target.listener.onBytesReceived(target, bytes));
        return 0;
    }

    public int sendFile(List<String> srcPaths, List<String> dstNames) {
        Session target = peer;
        if (!alive || target.receiveDir == null || srcPaths.size() != dstNames.size() || srcPaths.isEmpty()) {
            return -1;
        }
        HwddmpBus.post(() -> {
            int errCode = 0;
            try {
                for (int i = 0; i < srcPaths.size(); i++) {
                    File dst = new File(target.receiveDir, dstNames.get(i));
                    dst.getParentFile().mkdirs();
                    Files.copy(new File(srcPaths.get(i)).toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                if (target.fileReceiveListener != null) {
                    target.fileReceiveListener.onReceiveFileFinished(target, dstNames.toArray(new String[0]));
                }
            } catch (IOException e) {
                errCode = -1;
            }
            if (fileSendListener != null) {
                fileSendListener.onSendFileFinished(this, errCode, srcPaths.get(0));
            }
        });
        return 0;
    }

    public String getPeerDeviceId() {
        return peerDeviceId;
    }

    public String getPeerSessionName() {
        return peerSessionName;
    }

    public String getMyIp() {
        return InetAddress.getLoopbackAddress().getHostAddress();
    }

    public boolean isAlive() {
        return alive;
    }

    public void setFileSendListener(IFileSendListener fileSendListener) {
        this.fileSendListener = fileSendListener;
    }

    public void setFileReceiveListener(IFileReceiveListener fileReceiveListener, String receiveDir) {
        this.fileReceiveListener = fileReceiveListener;
        this.receiveDir = receiveDir;
    }

    @Override
    public String toString() {
        return "Session{" + mySessionName + " -> " + peerSessionName + "@" + peerDeviceId + ", alive=" + alive + "}";
    }
}
