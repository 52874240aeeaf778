/*
 * Maps document file extensions to parser classes and creates a new parser by reflection for each
 * request. A static table holds the extension-to-class pairs. The singleton, built lazily, keeps
 * only the pairs whose formats appear in FormatList, keyed in lower case. getParser passes a
 * path's extension to createParser.
 */
package unnamed;

import com.huawei.nb.searchmanager.utils.TextUtils;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ParserFactory {
    private static final Object LOCK = new Object();
    /**
     * Read and set only under LOCK in getInstance, so concurrent first calls still construct just
     * one factory.
     */
    private static ParserFactory instance = null;
    /**
     * Filled by the static block below, which finishes before getInstance can run, so the
     * constructor always sees the full table.
     */
    private static Map<String, String> parserClasses = new HashMap();
    /**
     * Stays null only when FormatList yields no formats; otherwise it holds the supported subset.
     */
    private Map<String, String> formatParsers = null;

    public static ParserFactory getInstance() {
        synchronized(LOCK) {
            if(instance == null) {
                instance = new ParserFactory();
            }

            return instance;
        }
    }

    private ParserFactory() {
        List formatList = (new ParserFactory.FormatList()).getFormats();
        if(formatList != null && !formatList.isEmpty()) {
            this.formatParsers = new HashMap();
            Iterator formatIterator = formatList.iterator();

            while(formatIterator.hasNext()) {
                String format = (String)formatIterator.next();
                if(!TextUtils.isEmpty(format)) {
                    // Locale.ENGLISH keeps lower-casing independent of the device locale, for
                    // example the Turkish rules for I.
                    String lowerCaseFormat = format.toLowerCase(Locale.ENGLISH);
                    // A listed format with no entry in parserClasses is left out, so no parser is
                    // ever created for it.
                    if(parserClasses.containsKey(lowerCaseFormat)) {
                        this.formatParsers.put(lowerCaseFormat, parserClasses.get(lowerCaseFormat));
                    }
                }
            }
        }
    }

    public final TextTransformer getParser(String path) {
        return TextUtils.isEmpty(path)?null:this.createParser(FileUtils3.getFileExtension(path));
    }

    public final TextTransformer createParser(String format) {
        // The argument is used as given, without lower-casing, so it only matches the lower-case
        // keys stored above, such as docx.
        String className = this.formatParsers.get(format);
        // unsupported formats have no parser class
        if (className == null) {
            return null;
        }
        try {
            // Example: docx resolves to the DOCXParser class name, and newInstance calls its
            // no-argument constructor, so every call returns a new parser.
            Class classInstance = Class.forName(className);
            return (TextTransformer)classInstance.newInstance();
        } catch (ClassNotFoundException e) {
            DSLog.et("ParserFactory", "getParserWithFormat ClassNotFoundException, errMsg: %s", new Object[]{e.getMessage()});
        } catch (InstantiationException e) {
            DSLog.et("ParserFactory", "getParserWithFormat InstantiationException, errMsg: %s", new Object[]{e.getMessage()});
        } catch (IllegalAccessException e) {
            DSLog.et("ParserFactory", "getParserWithFormat IllegalAccessException, errMsg: %s", new Object[]{e.getMessage()});
        }

        // Reached only after one of the logged reflection failures.
        return null;
    }

    static {
        parserClasses.put("doc", "com.huawei.nb.searchmanager.searchengine.parser.msword.DOCParser");
        parserClasses.put("docx", "com.huawei.nb.searchmanager.searchengine.parser.msword.DOCXParser");
        parserClasses.put("xls", "com.huawei.nb.searchmanager.searchengine.parser.msexcel.XLSParser");
        parserClasses.put("xlsx", "com.huawei.nb.searchmanager.searchengine.parser.msexcel.XLSXParser");
        parserClasses.put("ppt", "com.huawei.nb.searchmanager.searchengine.parser.msppt.PPTParser");
        parserClasses.put("pptx", "com.huawei.nb.searchmanager.searchengine.parser.msppt.PPTXParser");
    }

    public static final class FormatList {
        private List<String> formats = new ArrayList();

        private FormatList() {
            this.formats.add("doc");
            this.formats.add("docx");
            this.formats.add("ppt");
            this.formats.add("pptx");
            this.formats.add("xls");
            this.formats.add("xlsx");
        }

        private List<String> getFormats() {
            return this.formats;
        }
    }
}
