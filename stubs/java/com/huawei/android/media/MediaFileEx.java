/*
 * Stand-in for the vendor media-file helper: a file's mime type from its extension.
 */
package com.huawei.android.media;

import android.webkit.MimeTypeMap;

public class MediaFileEx {
    public static String getMimeTypeForFile(String path) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(path);
        return extension == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
    }
}
