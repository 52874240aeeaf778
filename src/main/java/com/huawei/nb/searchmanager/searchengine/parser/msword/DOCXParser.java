/*
 * Extracts text from a .docx package by reading the word/document.xml entry of the inherited
 * zipFile. That entry is passed to extractXmlText with the w:t text tag and the paragraph and
 * break tags.
 */
package com.huawei.nb.searchmanager.searchengine.parser.msword;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;

import org.xmlpull.v1.XmlPullParserException;

import unnamed.FileUtils3;
import unnamed.ZipXmlTextExtractor;

/**
 * 解析 .docx 格式的专用解析器, 主要用于解析压缩包 XML metaData
 */
public class DOCXParser extends ZipXmlTextExtractor {
    private static final String[] textTags = { "w:t" };

    private static final String[] paragraphTags = { "w:p", "w:br" };

    private InputStream documentStream = null;

    @Override
    public void parseFile(String filePath) throws IOException, XmlPullParserException, RuntimeException {
        final String wordDoc = "word/document.xml";
        ZipEntry zipEntry = zipFile.getEntry(wordDoc);

        // A package without the main document part fails with FileNotFoundException rather than
        // producing empty text.
        if (zipEntry == null) { // 获取压缩包中的对应文件失败
            throw new FileNotFoundException("xml file not exist");
        }

        // Kept in a field instead of closed here, so closeResources can release it whether or not
        // extraction throws.
        documentStream = zipFile.getInputStream(zipEntry);

        String content = extractXmlText(documentStream, textTags, paragraphTags);

        textBuilder.append(content);
    }

    @Override
    protected void closeResources() {
        // The entry stream is closed before the zip file that owns it.
        FileUtils3.closeQuietly(documentStream);
        FileUtils3.closeQuietly(zipFile);
    }
}
