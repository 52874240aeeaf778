package unnamed;

import com.huawei.android.media.MediaFileEx;

/**
 * Whether a file is an image or a video, which is handed on as its media store URI.
 */
public final class MediaUris {
    private MediaUris() {
    }

    /**
     * An unknown MIME type (null) counts as not media, so the result is false.
     */
    public static boolean isMediaPath(String path) {
        String mimeType = MediaFileEx.getMimeTypeForFile(path);
        return mimeType != null && (mimeType.startsWith("image/") || mimeType.startsWith("video/"));
    }
}
