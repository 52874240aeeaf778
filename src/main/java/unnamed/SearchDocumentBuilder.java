/*
 * Turns search records into Lucene Documents for indexing. createDocument takes a SearchIndexData
 * whose field map holds string pairs, and it gets each field's type from resolveFieldType, which
 * scans an Attributes list for settings on that field name. createIndexDocument takes an IndexData
 * with typed values and an IndexForm list, and matches each value key against the forms. Numeric
 * types become point, doc-values and stored fields, the two sorted types become text plus sorted
 * doc values, and any other type becomes a field built from the index type. Neither method keeps
 * state between calls, and each returns a new Document.
 */
package unnamed;

import com.huawei.nb.database.bean.IndexField;
import com.huawei.nb.searchmanager.client.Attributes;
import com.huawei.nb.searchmanager.client.SearchIndexData;
import com.huawei.nb.searchmanager.client.model.IndexData;
import com.huawei.nb.searchmanager.client.model.IndexForm;
import com.huawei.nb.searchmanager.utils.TextUtils;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.DoublePoint;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.FloatPoint;
import org.apache.lucene.document.IntPoint;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.document.NumericDocValuesField;
import org.apache.lucene.document.SortedDocValuesField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexOptions;
import org.apache.lucene.util.BytesRef;

/**
 * Builds Lucene {@link Document}s from SearchIndexData and IndexData records
 * using IndexForm field mappings.
 */
public class SearchDocumentBuilder extends LuceneIndexManager {

    /**
     * Null entries and entries with an empty name are skipped. The attribute's index and store
     * status are copied into a temporary IndexField only so that IndexUtils.createFieldType can
     * build the type from it. With no match, unmapped keys are still indexed and stored as text.
     */
    private FieldType resolveFieldType(String indexFieldName, List<Attributes> attributeList) {
        // Default to a stored text field; the last matching attribute overrides it.
        FieldType fieldType = new FieldType(TextField.TYPE_STORED);
        for (Attributes attribute : attributeList) {
            if (attribute == null) {
                continue;
            }
            String fieldName = attribute.getIndexFieldName();
            if (TextUtils.isEmpty(fieldName) || !fieldName.equals(indexFieldName)) {
                continue;
            }
            String store = attribute.getStoreStatus();
            String index = attribute.getIndexStatus();
            IndexField indexField = new IndexField();
            indexField.setIndexStatus(index);
            indexField.setStoreStatus(store);
            fieldType = IndexUtils.createFieldType(indexField);
        }
        return fieldType;
    }

    /**
     * Returns an empty Document, never null, when the record, the attribute list or the field map
     * is null or empty. Each map entry becomes one Field, and attributes that name keys absent
     * from the map have no effect. For example, entries {_id: "a1", title: "x"} give two Fields
     * plus one SortedDocValuesField on _id.
     */
    public Document createDocument(SearchIndexData searchIndexData, List<Attributes> attributeList) {
        Document document = new Document();
        if (searchIndexData == null) {
            return document;
        }

        if (attributeList == null || attributeList.isEmpty()) {
            return document;
        }

        Map<String, String> fieldMap = searchIndexData.getFieldMap();
        if (fieldMap == null || fieldMap.size() <= 0) {
            return document;
        }

        for (Map.Entry<String, String> entry : fieldMap.entrySet()) {
            String fieldName = entry.getKey();
            String fieldValue = entry.getValue();
            FieldType fieldType = resolveFieldType(fieldName, attributeList);
            Field field = new Field(fieldName, fieldValue, fieldType);
            document.add(field);

            // Only _id gets sorted doc values, which lets searches sort on it. Lucene allows one
            // such value per field per document, and that holds here because map keys are unique.
            if ("_id".equals(fieldName)) {
                SortedDocValuesField sortField = new SortedDocValuesField(fieldName, new BytesRef(fieldValue));
                document.add(sortField);
            }
        }
        return document;
    }

    /**
     * Unlike createDocument, indexData and indexForms must be non-null. The primary key name is
     * compared only when indexFlag is 1 or 2, so it needs to be non-null only in those cases. A
     * key with no matching IndexForm produces no field.
     */
    public Document createIndexDocument(IndexData indexData,
                                        List<IndexForm> indexForms,
                                        boolean needFilter,
                                        int indexFlag,
                                        String tagFromAlgorithm) {
        Document document = new Document();

        Map<String, Object> values = indexData.getValues();
        if (values == null || values.isEmpty()) {
            return document;
        }

        String primaryKeyIndexName = IndexFormManager.getPrimaryKeyName(indexForms);
        for (String key : values.keySet()) {
            // A null value becomes an empty string so that text and sorted fields still get a
            // value. Numeric types re-read the key with their own typed getter below and skip the
            // field when that getter returns null.
            String value = indexData.getAsString(key);
            if (value == null) {
                value = "";
            }

            // The picture vector and filter tag fields are left out when filtering.
            if (needFilter && Objects.equals(key, "d_pic_vector")) {
                continue;
            }
            if (needFilter && Objects.equals(key, "d_filter_tag_name")) {
                continue;
            }

            // Flag 1 appends the tag to the primary key value; flag 2 strips it again.
            if (indexFlag == 1 && primaryKeyIndexName.equals(key)) {
                // Example: with the tag "_t", a primary key "42" is indexed as "42_t".
                value += tagFromAlgorithm;
            }
            if (indexFlag == 2 && primaryKeyIndexName.equals(key)) {
                value = GallerySearchCommon.stripSuffixSegments(value);
            }

            // Every form whose index field name equals the key adds fields. Each continue below
            // ends only the current form, so later forms with the same name are still processed.
            for (IndexForm mapping : indexForms) {
                if (!key.equals(mapping.getIndexFieldName())) {
                    continue;
                }

                String indexType = mapping.getIndexType();
                boolean isStore = mapping.isStore();
                // Numeric types index a point for range queries and, for long and integer only, a
                // NumericDocValuesField for sorting. A stored copy is added only when the form's
                // store flag is set.
                if ("long".equals(indexType)) {
                    Long longValue = indexData.getAsLong(key);
                    if (longValue != null) {
                        addLongField(document, key, longValue, isStore);
                    }
                    continue;
                }
                if ("integer".equals(indexType)) {
                    Integer integerValue = indexData.getAsInteger(key);
                    if (integerValue != null) {
                        addIntegerField(document, key, integerValue, isStore);
                    }
                    continue;
                }
                if ("float".equals(indexType)) {
                    Float floatValue = indexData.getAsFloat(key);
                    if (floatValue != null) {
                        addFloatField(document, key, floatValue, isStore);
                    }
                    continue;
                }
                if ("double".equals(indexType)) {
                    Double doubleValue = indexData.getAsDouble(key);
                    if (doubleValue != null) {
                        addDoubleField(document, key, doubleValue, isStore);
                    }
                    continue;
                }
                // The value is indexed with IndexUtils' analyzed field type and is also kept whole
                // as sorted doc values, so sorting uses the full string rather than anything
                // derived from it.
                if ("sorted".equals(indexType)) {
                    FieldType fieldType = isStore ? IndexUtils.storedAnalyzedFieldType
                            : IndexUtils.analyzedFieldType;
                    Field analyzedField = new Field(key, value, fieldType);
                    document.add(analyzedField);

                    SortedDocValuesField sortedDocValuesField =
                            new SortedDocValuesField(key, new BytesRef(value));
                    document.add(sortedDocValuesField);
                    continue;
                }
                // Indexes the whole value as one untokenized term with document postings only and
                // no norms, so it matches only the exact value and carries no length
                // normalization. The sorted doc values hold the same string.
                if ("sortedNoAnalyzed".equals(indexType)) {
                    FieldType fieldType = new FieldType();
                    fieldType.setTokenized(false);
                    fieldType.setIndexOptions(IndexOptions.DOCS);
                    fieldType.setStored(isStore);
                    fieldType.setOmitNorms(true);
                    Field analyzedField = new Field(key, value, fieldType);
                    document.add(analyzedField);

                    SortedDocValuesField sortedDocValuesField =
                            new SortedDocValuesField(key, new BytesRef(value));
                    document.add(sortedDocValuesField);
                    continue;
                }

                // Any other index type string is passed as the index status to
                // IndexUtils.createFieldType. The form's store flag then overrides whatever stored
                // setting that type had.
                IndexField indexField = new IndexField();
                indexField.setIndexStatus(indexType);

                FieldType fieldType = IndexUtils.createFieldType(indexField);
                fieldType.setStored(isStore);
                Field analyzedField = new Field(key, value, fieldType);
                document.add(analyzedField);
            }
        }

        return document;
    }

    /**
     * The point, the doc value and the optional stored copy all share one field name. Lucene keeps
     * them in separate structures, so they do not collide.
     */
    private void addLongField(Document document, String key, Long longValue, boolean isStore) {
        LongPoint longPoint = new LongPoint(key, longValue);
        document.add(longPoint);

        NumericDocValuesField numericDocValuesField = new NumericDocValuesField(key, longValue);
        document.add(numericDocValuesField);

        if (isStore) {
            StoredField storedField = new StoredField(key, longValue.longValue());
            document.add(storedField);
        }
    }

    private void addIntegerField(Document document, String key, Integer integerValue, boolean isStore) {
        IntPoint intPoint = new IntPoint(key, integerValue);
        document.add(intPoint);

        // The int is widened to long because NumericDocValuesField holds long values, while the
        // stored copy stays an int.
        NumericDocValuesField numericDocValuesField = new NumericDocValuesField(key, integerValue.intValue());
        document.add(numericDocValuesField);

        if (isStore) {
            StoredField storedField = new StoredField(key, integerValue.intValue());
            document.add(storedField);
        }
    }

    /**
     * Unlike the long and integer helpers, the float and double helpers add no doc values. Their
     * fields can be range-queried but cannot be sorted through doc values.
     */
    private void addFloatField(Document document, String key, Float floatValue, boolean isStore) {
        FloatPoint floatPoint = new FloatPoint(key, floatValue);
        document.add(floatPoint);

        if (isStore) {
            StoredField storedField = new StoredField(key, floatValue.floatValue());
            document.add(storedField);
        }
    }

    private void addDoubleField(Document document, String key, Double doubleValue, boolean isStore) {
        DoublePoint doublePoint = new DoublePoint(key, doubleValue);
        document.add(doublePoint);

        if (isStore) {
            StoredField storedField = new StoredField(key, doubleValue.doubleValue());
            document.add(storedField);
        }
    }

}
