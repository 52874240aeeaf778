package com.huawei.nb.searchmanager.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Masks names, paths, ids and query text before they are logged.
 */
public final class DeviceNameUtils {
    private DeviceNameUtils() {
    }

    /**
     * Keeps the first and the last character and stars the rest; texts of up to two characters
     * are starred whole.
     */
    public static String anonymize(String text) {
        if (text == null) {
            return "null";
        }
        int length = text.length();
        if (length <= 2) {
            // One or two characters become as many stars, so no character of them shows.
            return "**".substring(0, length);
        }
        StringBuilder builder = new StringBuilder(length);
        builder.append(text.charAt(0));
        for (int i = 1; i < length - 1; i++) {
            builder.append('*');
        }
        // For example, "device" becomes "d****e".
        return builder.append(text.charAt(length - 1)).toString();
    }

    /**
     * Keeps the folders of a path and masks the file name.
     */
    public static String maskPath(String path) {
        if (path == null) {
            return "null";
        }
        // With no slash, lastIndexOf gives -1, no folder part is kept and the whole path is masked
        // as a name. For example, "/a/b/report.txt" becomes "/a/b/r********t".
        int slash = path.lastIndexOf('/');
        return path.substring(0, slash + 1) + anonymize(path.substring(slash + 1));
    }

    /**
     * A file is masked as a path, anything else as its text.
     */
    public static String toLogString(Object object) {
        if (object instanceof File) {
            return maskPath(((File) object).getPath());
        }
        // A null object becomes "null" through String.valueOf and is then masked to "n**l".
        return anonymize(String.valueOf(object));
    }

    public static String maskIds(Collection<?> ids) {
        if (ids == null) {
            return "null";
        }
        List<String> masked = new ArrayList<>(ids.size());
        for (Object id : ids) {
            masked.add(toLogString(id));
        }
        // The collection's order and duplicates are kept in the masked list.
        return masked.toString();
    }
}
