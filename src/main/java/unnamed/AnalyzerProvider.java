/*
 * Chooses the Lucene analyzer used to index and search a table. createAnalyzer strips the
 * temporary suffix from the table name and sends five built-in types to createAnalyzerForType.
 * Every other type is built from the table's index forms by buildPerFieldAnalyzer. Per-field
 * analyzers sit over a default in a PerFieldAnalyzerWrapper, so a field without its own entry
 * falls back to that default. When a pkgName field is present, buildPerFieldAnalyzer also appends
 * token fields to the caller's form list, which keeps the analyzer and the forms describing the
 * same fields.
 */
package unnamed;

import com.huawei.nb.searchmanager.client.model.IndexForm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import org.apache.lucene.analysis.standard.StandardAnalyzer;

public class AnalyzerProvider {
    /**
     * Returns the primary analyzer alone when the list is null or empty, or when no form is
     * sorted. This method can add forms to indexFormList, so the list passed in must be mutable.
     */
    public static Analyzer buildPerFieldAnalyzer(List<IndexForm> indexFormList) {
        Analyzer analyzer = AnalyzerConfig.createPrimaryAnalyzer();
        Analyzer pinyinAnalyzer = AnalyzerConfig.createSecondaryAnalyzer();
        if (indexFormList == null || indexFormList.isEmpty()) {
            return analyzer;
        }
        List<String> sortedFieldList = new ArrayList<>();
        boolean containPkgName = false;
        for (IndexForm indexForm : indexFormList) {
            if (indexForm == null) {
                continue;
            }
            // Both sorted types get the pipe-separated analyzer. A field listed twice ends up with
            // a single map entry.
            if ("sorted".equals(indexForm.getIndexType())
                || "sortedNoAnalyzed".equals(indexForm.getIndexType())) {
                sortedFieldList.add(indexForm.getIndexFieldName());
            }
            // pkgName is detected whatever its index type is, and null forms were already skipped
            // above.
            if ("pkgName".equals(indexForm.getIndexFieldName())) {
                containPkgName = true;
            }
        }
        // If every form is "analyzed", the primary analyzer is returned and the donation fields
        // are not added, even when pkgName is present.
        if (sortedFieldList.isEmpty()) {
            return analyzer;
        }
        Map<String, Analyzer> analyzerMap = new HashMap<>(sortedFieldList.size());
        for (String sortedField : sortedFieldList) {
            analyzerMap.put(sortedField, new PipeSeparatedAnalyzer());
        }
        // For each pair, such as title → titleToken, an analyzed titleToken form is appended and
        // gets a 1-gram analyzer, while title gets the shared secondary analyzer. These puts run
        // after the sorted ones, so they replace an entry of the same name: a sorted "title" ends
        // up with the secondary analyzer.
        if (containPkgName) {
            Iterator<Map.Entry<String, String>> iterator = DonationUtils.donationFieldMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> donationEntry = iterator.next();
                String donationField = donationEntry.getValue();
                //添加分词字段
                indexFormList.add(new IndexForm(donationField, "analyzed", false, false, false));
                //分词字段使用Ngram分词器
                analyzerMap.put(donationField, AnalyzerConfig.createNGramAnalyzer(1));
                //搜索字段使用拼音分词器
                analyzerMap.put(donationEntry.getKey(), pinyinAnalyzer);
            }
        }
        PerFieldAnalyzerWrapper perFieldAnalyzerWrapper = new PerFieldAnalyzerWrapper(analyzer, analyzerMap);
        return perFieldAnalyzerWrapper;
    }

    /**
     * A type and its .temp name fill the same map. A type that is not listed, such as "calendar",
     * leaves the map empty and gets the plain secondary analyzer.
     */
    public static Analyzer createAnalyzerForType(String baseType) {
        Analyzer countdownAnalyzer = AnalyzerConfig.createSecondaryAnalyzer();
        Map<String, Analyzer> analyzerPerField = new HashMap<>(); // Stores field-specific overrides

        switch (baseType) {
            case "file.temp":
            case "file":
                analyzerPerField.put("content", new StandardAnalyzer()); // File content
                analyzerPerField.put("filename", AnalyzerConfig.createNGramAnalyzer(1)); // File name
                analyzerPerField.put("suggest_text_1_full", AnalyzerConfig.createNGramAnalyzer(1));
                break;
            case "message.temp":
            case "message":
                analyzerPerField.put("address", AnalyzerConfig.createNGramAnalyzer(1));
                analyzerPerField.put("title", new StandardAnalyzer());
                analyzerPerField.put("suggest_text_3", new StandardAnalyzer());
                analyzerPerField.put("suggest_text_1", new StandardAnalyzer());
                break;
            case "email":
            case "email.temp":
                analyzerPerField.put("fromList", AnalyzerConfig.createNGramAnalyzer(1));
                analyzerPerField.put("toList", AnalyzerConfig.createNGramAnalyzer(1));
                analyzerPerField.put("ccList", AnalyzerConfig.createNGramAnalyzer(1));
                analyzerPerField.put("bccList", AnalyzerConfig.createNGramAnalyzer(1));
                analyzerPerField.put("suggest_text_3", new StandardAnalyzer());
                break;
            case "notepad.temp":
            case "notepad":
                analyzerPerField.put("suggest_text_2", new StandardAnalyzer());
                break;
            default:
                break;
        }

        if (!analyzerPerField.isEmpty()) {
            // Fields missing from the map fall back to a fresh secondary analyzer.
            return new PerFieldAnalyzerWrapper(AnalyzerConfig.createSecondaryAnalyzer(), analyzerPerField);
        } else {
            return countdownAnalyzer;
        }

    }

    public static Analyzer createAnalyzer(String indexTableName, List<IndexForm> indexFormList) {

        // temporary tables are named xxx.temp; strip the suffix to get the base type
        String baseType = PkgNameUtils.stripTempSuffix(indexTableName);
        Analyzer analyzer = null;
        // Only base names reach this switch, so the .temp cases in createAnalyzerForType are not
        // used on this path.
        switch (baseType) {
            case "file":
            case "email":
            case "calendar":
            case "notepad":
            case "message":
                analyzer = (AnalyzerProvider.createAnalyzerForType(baseType));
                break;
            default:
                List<IndexForm> tmpIndexForms;
                // Only null triggers the stored-forms lookup. An empty list passed in is used as
                // it is and yields the primary analyzer.
                if (indexFormList == null) {
                    // without given forms, use the stored forms of the base table
                    tmpIndexForms = IndexFormManager.getIndexForms(baseType);
                } else {
                    tmpIndexForms = indexFormList;
                }
                analyzer = buildPerFieldAnalyzer(tmpIndexForms);
                break;
        }
        return analyzer;
    }

}
