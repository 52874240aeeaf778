/*
 * Turns a package-scoped text query into a list of SearchIntentItem values. searchIntents passes
 * its arguments to an IntentDocumentSearcher, which returns Lucene documents, and then copies each
 * document's stored fields onto one item. The searcher is set to a LuceneDocumentSearcher when the
 * object is built, so every call goes through that package's Lucene index. A null or empty
 * document list becomes a null result, never an empty list.
 */
package unnamed;

import com.huawei.nb.searchmanager.client.SearchIntentItem;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexableField;

public class IntentSearchManager implements IntentSearchApi {
    private IntentDocumentSearcher searcher = new LuceneDocumentSearcher();

    @Override
    public List<SearchIntentItem> searchIntents(
            String pkgName, String query, String[] keys, String businessType) {
        return toIntentItems(searchDocuments(pkgName, query, keys, businessType));
    }

    public ArrayList<Document> searchDocuments(
            String pkgName, String query, String[] keyArr, String bType) {
        return searcher.searchDocuments(pkgName, query, keyArr, bType);
    }

    /**
     * Null and empty input are handled the same way: both are logged and give null, so callers of
     * searchIntents must check for null, not for an empty list.
     */
    public List<SearchIntentItem> toIntentItems(List<Document> docList) {
        if (docList == null || docList.size() == 0) {
            DSLog.et("IntentSearchManager", "transformDocToList, docList is null");
            return null;
        }

        return buildItemList(docList);
    }

    private List<SearchIntentItem> buildItemList(List<Document> docList) {
        int docListSize = docList.size();
        List<SearchIntentItem> list = new ArrayList<>();
        // Builds one item per document, in the searcher's order. Fields with any other name are
        // ignored. If a field name repeats, the later value overwrites the earlier one.
        for (int offset = 0; offset < docListSize; ++offset) {
            SearchIntentItem itemValue = new SearchIntentItem();
            List<IndexableField> fieldList = docList.get(offset).getFields();
            int fieldListSize = fieldList.size();
            for (int onSize = 0; onSize < fieldListSize; ++onSize) {
                IndexableField field = fieldList.get(onSize);
                String fieldName = field.name();
                String fieldValue = field.stringValue();
                if ("_id".equals(fieldName)) {
                    itemValue.setId(fieldValue);
                } else if ("userId".equals(fieldName)) {
                    itemValue.setUserId(fieldValue);
                } else if ("name".equals(fieldName)) {
                    itemValue.setName(fieldValue);
                } else if ("text1".equals(fieldName)) {
                    itemValue.setText1(fieldValue);
                } else if ("text2".equals(fieldName)) {
                    itemValue.setText2(fieldValue);
                } else if ("text3".equals(fieldName)) {
                    itemValue.setText3(fieldValue);
                } else if ("text4".equals(fieldName)) {
                    itemValue.setText4(fieldValue);
                } else if ("businessType".equals(fieldName)) {
                    itemValue.setBusinessType(fieldValue);
                }
            }
            list.add(itemValue);
        }
        return list;
    }
}
