package com.huawei.nb.searchmanager.searchengine.parser.msexcel;

import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;

import org.xmlpull.v1.XmlPullParserException;

import unnamed.FileUtils3;
import unnamed.ZipXmlTextExtractor;

/**
 * 解析 .xlsx 表格型文件
 */
public class XLSXParser extends ZipXmlTextExtractor {
    @Override
    public void parseFile(String filePath) throws IOException, XmlPullParserException, RuntimeException {
        // 读取 xl/sharedStrings.xml, 作为属性, 后续的内容作为文本写入
        List<String> nameAttributes = readNameAttributes(textLimit);
        if (nameAttributes == null) {
            // 获取标签属性 失败
            throw new FileNotFoundException("xml file not exist");
        }
        // 按匹配顺序, 遍历每页工作表
        readMatchingEntries("^xl/worksheets/sheet\\d+\\.xml$", nameAttributes, textLimit);

        // 工作簿内容只读取剩余的长度
        int maxTextLength = textLimit - textBuilder.length();
        String bookAttr = readEntry("xl/workbook.xml", maxTextLength);
        // A missing workbook entry discards already read sheet text so no partial result remains.
        if (bookAttr == null) {
            // 工作簿缺失时清空已读内容
            textBuilder.delete(0, textBuilder.length());
            DSLog.it("XLSXParser", "parser file fail");
            throw new FileNotFoundException("xml file not exist");
        }
        textBuilder.append(bookAttr);
    }

    @Override
    protected void closeResources() {
        FileUtils3.closeQuietly(zipFile);
    }

    /**
     * 将 xl/sharedStrings.xml 的标签属性提取出来
     *
     * @param maxTextLength the max text length when parse
     * @return list of tag attributes
     * @throws IOException          if parsing ZipFile fail
     * @throws XmlPullParserException if parsing XmlPullParser fail
     * @throws RuntimeException     if parsing runtime fail
     */
    private List<String> readNameAttributes(int maxTextLength)
            throws IOException, XmlPullParserException, RuntimeException {
        String sharedString = "xl/sharedStrings.xml";
        ZipEntry zipEntry = zipFile.getEntry(sharedString);
        if (zipEntry == null) {
            return null;
        }
        // Reading is capped at maxTextLength characters.
        return readEntryTexts(zipEntry, maxTextLength);
    }

    /**
     * 读取 xlsx 的工作簿文件
     *
     * @param zipEntryName zip file entry name
     * @param maxTextLength   read max text
     * @return text of entry
     * @throws IOException          if fail to read zip file
     * @throws XmlPullParserException if fail to parse entry
     * @throws RuntimeException     if fail to parse entry
     */
    private String readEntry(String zipEntryName, int maxTextLength)
            throws IOException, XmlPullParserException, RuntimeException {
        ZipEntry zipEntry = zipFile.getEntry(zipEntryName);
        if (zipEntry == null) {
            return null;
        }
        // Null tag list passed through; the entry text is read under the given cap.
        return readEntry(zipEntry, null, maxTextLength);
    }
}
