/*
 * Extracts plain text from a document file. transform checks and opens the file, then passes it to
 * the subclass's parseFile. If parsing fails on the first attempt, it tries once more with the
 * parser for the matching older or newer Office format, such as doc for a .docx file. It returns
 * an empty string when no such parser exists or the second attempt also fails.
 */
package unnamed;

import com.huawei.nb.searchmanager.utils.TextUtils;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Base for file text extractors. parseFile fills textBuilder, and closeResources runs after every
 * attempt.
 */
public abstract class TextExtractor implements TextTransformer {
    protected StringBuilder textBuilder = null;
    protected File filePath = null;
    /**
     * Loaded once per instance from the content.index.length config key, with 100000 as the
     * default.
     */
    protected int textLimit =
            ConfigCenter.loadConfigs().getInt("content.index.length", 100000);

    @Override
    public String transform(String fileName, boolean isRecursive) {
        try {
            open(fileName);
            parseFile(fileName);
        } catch (IOException | XmlPullParserException | RuntimeException e) {
            // isRecursive marks the second attempt, so a failing fallback parser returns ""
            // instead of switching back to the first format.
            if (!isRecursive) {
                TextTransformer parser = selectParser(fileName);
                if (parser != null) {
                    return parser.transform(fileName, true);
                } else {
                    DSLog.et("OfficeParser", "parse Exception: %s", e.getMessage());
                    return "";
                }
            } else {
                DSLog.et("OfficeParser", "parse Exception: %s", e.getMessage());
                return "";
            }
        } catch (NoClassDefFoundError e) {
            // NoClassDefFoundError is an Error, not an Exception, so it needs its own catch; it
            // also gives an empty string.
            DSLog.et("OfficeParser", "parse NoClassDefFoundError: %s", e.getMessage());
            return "";
        } catch (Exception e) {
            DSLog.et("OfficeParser", "parse Exception: %s", e.getMessage());
        } finally {
            // Runs before the return at textBuilder.toString(), so closeResources must not null out
            // textBuilder.
            closeResources();
        }
        return textBuilder.toString();
    }

    /**
     * Throws FileNotFoundException for an empty name, an unresolved path, or a missing or
     * zero-length file, so transform treats these cases like parse failures and may try the
     * fallback parser.
     */
    protected void open(String fileName) throws IOException, XmlPullParserException {
        if (TextUtils.isEmpty(fileName)) {
            throw new FileNotFoundException("filePath is empty.");
        }

        filePath = FileUtils3.resolveFile(fileName);
        if (filePath == null || !filePath.exists() || filePath.length() == 0) {
            throw new FileNotFoundException("file not exists or is empty");
        }

        // textBuilder is created only after the file checks pass.
        textBuilder = new StringBuilder();
    }

    /**
     * Maps an extension to its older or newer Office counterpart; for example, report.xlsx gets
     * the xls parser. Empty names and other extensions give null.
     */
    private TextTransformer selectParser(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }

        ParserFactory parserFactory = ParserFactory.getInstance();
        switch (FileUtils3.getFileExtension(fileName)) {
            case "doc":
                return parserFactory.createParser("docx");
            case "docx":
                return parserFactory.createParser("doc");
            case "xls":
                return parserFactory.createParser("xlsx");
            case "xlsx":
                return parserFactory.createParser("xls");
            case "ppt":
                return parserFactory.createParser("pptx");
            case "pptx":
                return parserFactory.createParser("ppt");
            default:
                return null;
        }
    }

    public abstract void parseFile(String filePath)
            throws IOException, XmlPullParserException, RuntimeException;
    protected abstract void closeResources();
}
