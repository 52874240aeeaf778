/*
 * Adds one stored, non-analyzed StoreContent attribute to a file's index attributes and extracts
 * no text content; attribute collection itself is left to AbstractContentHandler.
 */
package unnamed;

import android.content.Context;

import com.huawei.nb.database.bean.IndexField;
import com.huawei.nb.searchmanager.client.Attributes;

import java.util.List;

public class StoreContentSchema extends AbstractContentHandler {
    public StoreContentSchema(Context context, String filePath, boolean isFolder) {
        super(context, filePath, isFolder);
    }

    @Override
    public List<Attributes> getAttributes(List<IndexField> indexFieldList, boolean isUpdate) {
        return super.getAttributes(indexFieldList, isUpdate);
    }

    @Override
    public void processAttributes(List<Attributes> attrsList) {
        Attributes attrs = new Attributes();
        attrs.setIndexFieldName("StoreContent");

        String value;
        // Files that FileUtils3 reports as indexable content get "NoStore", and every other file
        // gets "Stored"; filePath is the inherited path of the handled file.
        if (FileUtils3.isIndexableContent(filePath)) {
            value = "NoStore";
        } else {
            value = "Stored";
        }

        attrs.setIndexFieldValue(value);
        attrs.setStoreStatus("yes");
        attrs.setIndexStatus("noAnalyzed");
        attrsList.add(attrs);
    }

    @Override
    public String extractContent(String filePath) {
        return "";
    }
}
