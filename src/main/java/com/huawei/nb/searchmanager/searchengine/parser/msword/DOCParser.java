/*
 * Extracts the full text of a legacy .doc file with POI's WordExtractor and appends it to the
 * inherited buffer in one step. The stream and the extractor stay open until closeResources.
 */
package com.huawei.nb.searchmanager.searchengine.parser.msword;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.hwpf.extractor.WordExtractor;

import unnamed.FileUtils3;
import unnamed.TextExtractor;

/**
 * 解析 .doc 格式的文件
 */
public class DOCParser extends TextExtractor {
    private InputStream fileStream = null;

    private WordExtractor extractor = null;

    @Override
    public void parseFile(String filePath) throws IOException, RuntimeException {
        // 获取文件流
        fileStream = new FileInputStream(filePath);

        // 获取 .doc, word doc
        extractor = new WordExtractor(fileStream);
        String text = extractor.getText();
        textBuilder.append(text);
    }

    @Override
    protected void closeResources() {
        // The extractor is closed before the file stream it reads from.
        FileUtils3.closeQuietly(extractor);
        FileUtils3.closeQuietly(fileStream);
    }
}
