/*
 * Extracts text from XML entries inside a zip archive, building on TextExtractor's path and output
 * buffer. open must run first: it opens the archive and creates the single pull parser that every
 * read method reuses, so reads on one instance must not interleave. The entry walkers select
 * entries by a full-name regex, skip names containing "../" and append what they read to the
 * inherited textBuilder while spending a remaining-length budget. readSheetText understands
 * spreadsheet cell markup and resolves shared-string indexes through a supplied list;
 * extractXmlText and readTexts offer simpler tag-based extraction.
 */
package unnamed;

import com.huawei.nb.searchmanager.utils.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 抽象类
 * 压缩包文件中xml文本内容提取，提供文件解压及xml文本内容提取功能
 */
public abstract class ZipXmlTextExtractor extends TextExtractor {
    /**
     * One parser for all reads; each read calls setInput, which restarts it on the new stream.
     */
    protected XmlPullParser parser = null;

    protected ZipFile zipFile = null;

    @Override
    protected void open(String filePath) throws IOException, XmlPullParserException {
        super.open(filePath);
        zipFile = new ZipFile(this.filePath);
        parser = createParser();
    }

    /**
     * Works in two modes. With a null map it reads each matching entry and appends its text until
     * the budget reaches 0. With a map it reads no text and keys each entry by its name with
     * toReplace and ".xml" removed, so "sheet" applied to "sheet3.xml" gives 3. A non-numeric
     * remainder throws NumberFormatException out of the method, and a repeated key replaces the
     * earlier entry.
     */
    protected void collectEntries(String toReplace, String matchRegex, Map<Integer, ZipEntry> sheetFileMap,
                                  int maxLength) throws RuntimeException, IOException, XmlPullParserException {
        if (maxLength <= 0) {
            return;
        }
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while (entries.hasMoreElements()) {
            ZipEntry zipEntry = entries.nextElement();
            String name = zipEntry.getName();
            // Empty names and names containing a parent-directory step are never read.
            if (TextUtils.isEmpty(name) || name.contains("../")) {
                continue;
            }
            if (Pattern.matches(matchRegex, name)) {
                if (sheetFileMap == null) {
                    // The remaining budget is passed in and readSheetText cuts its result to it,
                    // so the budget never drops below 0. For example, with 100 left, an entry of
                    // 60 leaves 40, and the next entry yields at most 40 and ends the loop.
                    String contentText = readEntry(zipEntry, null, maxLength);
                    textBuilder.append(contentText);
                    int contentLength = contentText.length();
                    maxLength -= contentLength;
                    if (maxLength <= 0) {
                        break;
                    }
                } else {
                    String sheetIndexStr = name.replaceAll(toReplace, "");
                    sheetIndexStr = sheetIndexStr.replaceAll("[.]xml", "");
                    sheetFileMap.put(Integer.valueOf(sheetIndexStr), zipEntry);
                }
            }
        }
    }

    /**
     * 读取所有匹配的文件
     *
     * @param matchRegex  正则表达式
     * @param stringList  string list
     * @param totalLength 待读取的最大长度
     * @throws RuntimeException       运行时异常
     * @throws IOException            IO异常
     * @throws XmlPullParserException xml解析异常
     */
    protected void readMatchingEntries(String matchRegex, List<String> stringList, int totalLength)
            throws RuntimeException, IOException, XmlPullParserException {
        if (totalLength <= 0) {
            return;
        }
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while (entries.hasMoreElements()) {
            ZipEntry zipEntry = entries.nextElement();
            String name = zipEntry.getName();
            if (TextUtils.isEmpty(name) || name.contains("../")) {
                continue;
            }
            if (Pattern.matches(matchRegex, name)) {
                // Unlike collectEntries with a null map, this passes stringList, so the v values
                // in cells can be resolved as shared-string indexes.
                String textContent = readEntry(zipEntry, stringList, totalLength);
                textBuilder.append(textContent);
                int contentLength = textContent.length();
                totalLength -= contentLength;
                if (totalLength <= 0) {
                    break;
                }
            }
        }
    }

    /**
     * 读取文件内容
     *
     * @param zipEntry    压缩包文件条目
     * @param stringList  string list
     * @param maxLength   待读取的最大长度
     * @return 文件内容
     * @throws IOException            IO异常
     * @throws RuntimeException       运行时异常
     * @throws XmlPullParserException xml解析异常
     */
    protected String readEntry(ZipEntry zipEntry, List<String> stringList, int maxLength)
            throws IOException, RuntimeException, XmlPullParserException {
        // The entry stream is closed in finally even when parsing throws.
        InputStream inputStream = null;
        try {
            inputStream = zipFile.getInputStream(zipEntry);
            return readSheetText(inputStream, stringList, maxLength);
        } finally {
            FileUtils3.closeQuietly(inputStream);
        }
    }

    protected List<String> readEntryTexts(ZipEntry zipEntry, int maxLength)
            throws IOException, RuntimeException, XmlPullParserException {
        InputStream inputStream = null;
        try {
            inputStream = zipFile.getInputStream(zipEntry);
            return readTexts(inputStream, maxLength);
        } finally {
            FileUtils3.closeQuietly(inputStream);
        }
    }

    /**
     * Collects the text of every t element as a separate item. The limit is checked only after an
     * item is added and items are never cut, so a limit of 10 with two 6-character texts returns
     * both, 12 characters in total.
     */
    private List<String> readTexts(InputStream inputStream, int maxLength)
            throws XmlPullParserException, IOException {
        List<String> textList = new ArrayList<>();
        if (maxLength <= 0) {
            return textList;
        }
        if (inputStream == null) {
            return textList;
        }
        int readLength = 0;
        parser.setInput(inputStream, "UTF-8");
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    String name = parser.getName();
                    if ("t".equals(name)) {
                        String textLine = parser.nextText();
                        textList.add(textLine);
                        readLength += textLine.length();
                        if (readLength > maxLength) {
                            return textList;
                        }
                    }
                    break;
                case XmlPullParser.TEXT:
                    break;
                case XmlPullParser.END_TAG:
                    break;
                default:
                    break;
            }
            eventType = parser.next();
        }
        return textList;
    }

    /**
     * Appends the text of each start tag named in tags, plus a space for each end tag that some
     * entry of spilts ends with. The result is cut to textLimit characters.
     */
    protected String extractXmlText(InputStream inputStream, String[] tags, String[] spilts)
            throws XmlPullParserException, IOException {
        if (inputStream == null) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();

        parser.setInput(inputStream, "UTF-8");
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    // nextText inside readTagText leaves the parser on that element's END_TAG, and
                    // the following next() moves past it, so a consumed element's end tag never
                    // reaches the separator case.
                    stringBuilder.append(readTagText(parser.getName(), tags));
                    break;
                case XmlPullParser.END_TAG:
                    stringBuilder.append(appendSeparator(parser.getName(), spilts));
                    break;
                default:
                    break;
            }
            // textLimit comes from TextExtractor; the check runs after each event, so the output
            // is cut to exactly textLimit characters.
            if (stringBuilder.length() > textLimit) {
                return stringBuilder.substring(0, textLimit);
            }
            eventType = parser.next();
        }
        return stringBuilder.toString();
    }

    private XmlPullParser createParser() throws XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        return factory.newPullParser();
    }

    /**
     * @param inputStream from sheetN.xml
     * @return effect string
     * @throws XmlPullParserException exception
     * @throws IOException            exception
     */
    private String readSheetText(InputStream inputStream, List<String> stringList, int totalLength)
            throws XmlPullParserException, IOException {
        if (totalLength <= 0) {
            return "";
        }
        if (inputStream == null) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        parser.setInput(inputStream, "UTF-8");
        int eventType = parser.getEventType();
        // True when the current cell's v holds a literal value to append directly rather than a
        // shared-string index. An f element or a c element without a t attribute sets it, and a
        // closing c resets it.
        boolean isFormula = false;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            int attributeCount;
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String startTag = parser.getName();
                    attributeCount = parser.getAttributeCount();
                    if ("t".equals(startTag)) {
                        // 引用类型字符串
                        stringBuilder.append(parser.nextText());
                    }
                    if (isFormula && "v".equals(startTag)) {
                        // formula
                        String formulaValue = parser.nextText();
                        // Literal values are appended except the "#DIV/0!" error text.
                        if (!"#DIV/0!".equals(formulaValue)) {
                            stringBuilder.append(formulaValue);
                        }
                    }
                    // Here v is read as an index into stringList. A null list, a non-numeric value
                    // (parsed as -1) or an out-of-range index appends nothing. With the list [a,
                    // b, c], the cell <c t="s"><v>2</v></c> appends "c".
                    if (!isFormula && "v".equals(startTag)) {
                        // 共享字符串表中的索引
                        String istStr = parser.nextText();
                        int ist = NumberUtils.parseIntOrDefault(istStr, -1);
                        if (stringList != null && ist >= 0 && ist < stringList.size()) {
                            stringBuilder.append(stringList.get(ist));
                        }
                    }
                    // Appends the name attribute of each sheet element followed by a space.
                    if ("sheet".equals(startTag)) {
                        stringBuilder.append(readNameAttributes(attributeCount));
                    }
                    if ("f".equals(startTag)) {
                        // 公式单元格
                        isFormula = true;
                    }
                    if ("c".equals(startTag)) {
                        isFormula = isNumberCell(attributeCount);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // The spaces after each si and c element keep neighbouring strings and cells
                    // from running together.
                    if ("si".equals(parser.getName())) {
                        stringBuilder.append(" ");
                    }
                    if ("c".equals(parser.getName())) {
                        stringBuilder.append(" ");
                        isFormula = false;
                    }
                    break;
                default:
                    break;
            }
            // Checked after every event, so the result never exceeds totalLength characters.
            if (stringBuilder.length() > totalLength) {
                return stringBuilder.substring(0, totalLength);
            }
            eventType = parser.next();
        }
        return stringBuilder.toString();
    }

    /**
     * Returns the element's text when its tag is listed in tags, otherwise "".
     */
    private String readTagText(String tag, String[] tags) throws XmlPullParserException, IOException {
        StringBuilder stringBuilder = new StringBuilder();
        for (String tmpTag : tags) {
            if (tmpTag.equals(tag)) {
                String text = parser.nextText();
                if (text != null) {
                    stringBuilder.append(text);
                }
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Adds one space for each entry that ends with the tag name, so end tag "tr" with entries
     * {"tr", "str"} adds two spaces.
     */
    private String appendSeparator(String end, String[] strings) {
        StringBuilder stringBuilder = new StringBuilder();
        for (String str : strings) {
            if (str.endsWith(end)) {
                stringBuilder.append(" ");
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Appends each attribute named "name" on the current start tag, each followed by a space.
     */
    private String readNameAttributes(int attributeCount) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < attributeCount; ++i) {
            if ("name".equals(parser.getAttributeName(i))) {
                stringBuilder.append(parser.getAttributeValue(i)).append(" ");
            }
        }
        return stringBuilder.toString();
    }

    /**
     * <c r="B25" s="3"> <f>AVERAGE(B12:B24)</f> <v>933474.08333333337</v> </c>
     *
     * @param attributeCount count for calculate
     * @return formula or number cell
     */
    private boolean isNumberCell(int attributeCount) {
        // A cell counts as numeric or formula when no attribute is named t, as in the example
        // above. A cell with t="s" returns false, so its v is treated as a shared-string index.
        boolean isNumberCell = true;
        int i = 0;
        while (i < attributeCount) {
            if ("t".equals(parser.getAttributeName(i))) {
                isNumberCell = false;
            }
            i++;
        }
        return isNumberCell;
    }
}
