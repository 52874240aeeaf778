/*
 * Holds the walk state that CjkSeparator's dictionary methods share during one separate call; -1
 * in the optional positions means none recorded yet.
 */
package com.huawei.nb.searchmanager.analyzer.separator;

/**
 * 分隔符基础工具类<br>
 *
 */
public class CjkSeparatorHelper {
    public int startIndex;
    public int reach;
    public int cursor;
    public int limit;
    public int pendingStart = -1;
    public int maxEnd = -1;
    public int lastEmit = -1;

    public CjkSeparatorHelper(int startIndex, int reach, int cursor, int limit) {
        this.startIndex = startIndex;
        this.reach = reach;
        this.cursor = cursor;
        this.limit = limit;
    }
}
