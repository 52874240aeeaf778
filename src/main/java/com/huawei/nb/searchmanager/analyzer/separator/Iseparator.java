/*
 * accepts tests a start position; separate emits tokens and returns where scanning resumes.
 */
package com.huawei.nb.searchmanager.analyzer.separator;

import unnamed.CharScanner;
import unnamed.TokenCollector;

/**
 * 判断创建分隔符<br>
 *
 */
public interface Iseparator {
    int separate(TokenCollector tokenCollector, CharScanner sourceBuffer, int cursor);

    boolean accepts(CharScanner s, int pos);
}
