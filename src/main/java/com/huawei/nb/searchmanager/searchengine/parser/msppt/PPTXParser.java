package com.huawei.nb.searchmanager.searchengine.parser.msppt;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;

import org.xmlpull.v1.XmlPullParserException;

import unnamed.FileUtils3;
import unnamed.ZipXmlTextExtractor;

/**
 * 解析 .pptx 演示文稿文件, 提取文本
 */
public class PPTXParser extends ZipXmlTextExtractor {
    private static final String[] textTags = { "a:t" };

    private static final String[] lineBreakTags = { "a:br", "a:p" };

    @Override
    public void parseFile(String filePath) throws IOException, XmlPullParserException, RuntimeException {

        // 每页可能未按序储存, 所以先按页码收集 entry, 再按序解析
        Map<Integer, ZipEntry> sheetIdxEntryMap = new TreeMap<>();
        // Entries are keyed by slide number taken from names such as ppt/slides/slide3.xml.
        collectEntries(
                "ppt/slides/slide",
                "^ppt/slides/slide\\d+\\.xml$",
                sheetIdxEntryMap,
                textLimit);
        // Slides are read in ascending slide number, so a gap in numbering (slide1, slide3) is skipped.
        for (ZipEntry slideEntry : sheetIdxEntryMap.values()) {
            parseSlide(slideEntry);
        }
    }

    @Override
    protected void closeResources() {
        FileUtils3.closeQuietly(zipFile);
    }

    /**
     * 读取单页幻灯片的文本, 结束后关闭 {@link InputStream}
     *
     * @param zipEntry the entry of slide xml in zipFile
     * @throws IOException          if parsing ZipFile fail
     * @throws RuntimeException     if parsing runtime fail
     * @throws XmlPullParserException if parsing XmlPullParser fail
     */
    private void parseSlide(ZipEntry zipEntry)
            throws IOException, RuntimeException, XmlPullParserException {

        InputStream slideIn = null;
        try {
            slideIn = zipFile.getInputStream(zipEntry);
            // a:t holds text; a:br and a:p mark line breaks so lines are not run together.
            String content = extractXmlText(slideIn, textTags, lineBreakTags);
            textBuilder.append(content).append(" ");
        } finally {
            // Each slide stream is closed here, unlike the zip file, which closeResources closes.
            FileUtils3.closeQuietly(slideIn);
        }
    }
}
