/*
 * Holds an index's field forms together with a limit and a schema code, validates primary-key
 * rules, and lists field names by search and type flags. Null forms are skipped in every pass, but
 * the list itself must be non-null.
 */
package unnamed;

import com.huawei.nb.searchmanager.client.model.IndexForm;
import com.huawei.nb.searchmanager.client.schema.IndexSchemaType;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.util.ArrayList;
import java.util.List;

public class IndexFormCache {
    private List<IndexForm> forms;

    /**
     * Only stored and returned by getLimit; validation does not consult it.
     */
    private int limit;

    private int schemaCode;

    /**
     * Constructor
     *
     * @param forms      the forms that contain index fields to be validated
     * @param schemaCode the schema code number
     */
    IndexFormCache(List<IndexForm> forms, int limit, int schemaCode) {
        this.schemaCode = schemaCode;
        this.forms = forms;
        this.limit = limit;
    }

    public List<IndexForm> getForms() {
        return forms;
    }

    public int getLimit() {
        return limit;
    }

    /**
     * 校验主键
     */
    public int validate() {
        // Returns 1 when valid and 0 otherwise.
        int primaryKeyCount = 0;

        for (IndexForm indexForm : this.forms) {
            if (indexForm == null) {
                continue;
            }
            if (!indexForm.isPrimaryKey()) {
                continue;
            }

            primaryKeyCount++;

            String indexType = indexForm.getIndexType();
            // A primary key must be indexed as noAnalyzed or noAnalyzedNoNorms; the first one that
            // is not fails at once.
            if (!"noAnalyzed".equals(indexType) &&
                !"noAnalyzedNoNorms".equals(indexType)) {
                DSLog.et("IndexFormCache", "primary key index type should be NO_ANALYZED");
                return 0;
            }
        }

        // A CUSTOM schema needs exactly one primary key and any other schema needs none. E.g. a
        // custom schema with two primary keys returns 0, and so does a non-custom schema with one.
        if (this.schemaCode == IndexSchemaType.CUSTOM.getSchemaCode()) {
            if (primaryKeyCount != 1) {
                DSLog.et("IndexFormCache", "index fields should contain one and only one primary key");
                return 0;
            }
        } else {
            if (primaryKeyCount != 0) {
                DSLog.et("IndexFormCache", "index fields should contain one and only one primary key, " +
                    "use index schema, should not set primary key.");
                return 0;
            }
        }

        return 1;
    }

    public List<String> getSearchFieldNames() {
        List<String> indexFields = new ArrayList<>();
        for (IndexForm indexForm : this.forms) {
            if (indexForm == null) {
                continue;
            }
            if (!indexForm.isSearch()) {
                continue;
            }
            // Keeps list order and any duplicate names.
            indexFields.add(indexForm.getIndexFieldName());
        }
        return indexFields;
    }

    /**
     * A subset of getSearchFieldNames: searchable fields whose index type is exactly "sorted".
     */
    public List<String> getSortedFieldNames() {

        List<String> indexFields = new ArrayList<>();
        for (IndexForm indexForm : this.forms) {
            if (indexForm == null) {
                continue;
            }
            if (!indexForm.isSearch()) {
                continue;
            }
            if (!"sorted".equals(indexForm.getIndexType())) {
                continue;
            }
            indexFields.add(indexForm.getIndexFieldName());
        }
        return indexFields;
    }
}
