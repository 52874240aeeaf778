/*
 * Extracts text from a legacy .xls file by opening it as a POI file system, converting it with
 * XLS2CSV, and appending the result to the inherited text buffer.
 */
package com.huawei.nb.searchmanager.searchengine.parser.msexcel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.poifs.filesystem.POIFSFileSystem;

import unnamed.FileUtils3;
import unnamed.TextExtractor;

/**
 * 解析 .xls 表格型文件， 一边读取一边写入
 */
public class XLSParser extends TextExtractor {
    // excel 2003 POI Filesystem
    private POIFSFileSystem fileSystem = null;

    private InputStream inputStream = null;

    @Override
    public void parseFile(String filePath) throws IOException, RuntimeException {
        // 遍历的各个工作簿写入文本

        // 获取xxx.xls的路径
        File file = FileUtils3.resolveFile(filePath);
        // An unresolvable path returns quietly, leaving the buffer unchanged and both fields null.
        if (file == null) {
            return;
        }
        String fileAbsolutePath = file.getPath();

        // 获取文件流
        inputStream = new FileInputStream(fileAbsolutePath);
        fileSystem = new POIFSFileSystem(inputStream);
        XLS2CSV xls2csv = new XLS2CSV(fileSystem);
        // 处理excel，加载到内存
        xls2csv.processWorkbook();
        String content = xls2csv.getCsvText();
        textBuilder.append(content);
    }

    @Override
    protected void closeResources() {
        // The file system is closed before the stream it was built from. Either field may still be
        // null if parseFile returned early or failed.
        FileUtils3.closeQuietly(fileSystem);
        FileUtils3.closeQuietly(inputStream);
    }
}
