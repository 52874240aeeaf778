/*
 * Converts Lucene documents and Poisson result documents into IndexData maps of field name to
 * value. It also serializes a Lucene document into a length-prefixed byte layout in a caller's
 * ByteBuffer. Each converter walks a document's fields once, storing the "score" field as a float
 * and every other field as its string. writeDocument reports its outcome as a SearchResult return
 * code and advances the buffer position by whatever it writes.
 */
package unnamed;

import com.huawei.nb.searchmanager.client.exception.SearchResult;
import com.huawei.nb.searchmanager.client.model.IndexData;
import com.huawei.nb.searchmanager.utils.logger.DSLog;
import com.huawei.poisson.entity.DocumentLite;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexableField;

public class IndexDataMapper {
    /**
     * The output keeps docList order, one IndexData per document; a null list throws.
     */
    public static List<IndexData> toIndexDataList(List<Document> docList) {
        List<IndexData> result = new ArrayList<>(docList.size());

        for (Document doc : docList) {
            final IndexData data = toIndexData(doc);
            result.add(data);
        }
        return result;
    }

    /**
     * Returns true only when the keyword's lower-cased form (ENGLISH locale) is newly added. A
     * null argument, a failed FileUtils3.fileExists check on the unlowered keyword, or a value
     * already present returns false. Example: "Cat" is added as "cat", and a later "CAT" returns
     * false.
     */
    public static boolean addUniqueKeyword(Set<String> result, String keyword) {
        if ((keyword == null) || (result == null)) {
            return false;
        }
        String value = keyword.toLowerCase(Locale.ENGLISH);
        if (!FileUtils3.fileExists(keyword)) {
            return false;
        }
        if (!result.contains(value)) {
            result.add(value);
            return true;
        }
        return false;
    }

    // Poisson documents to IndexData
    static List<IndexData> fromPoissonList(List<DocumentLite> poiList) {
        // Each DocumentLite becomes an IndexData holding its score under "score" plus all its
        // string values. The values are put after the score, so a value named "score" replaces it.
        // An exception partway through is logged, and the documents converted so far are returned.
        List<IndexData> indexDataList = new ArrayList<>(poiList.size());

        try {
            for (DocumentLite document : poiList) {
                Map<String, String> map = document.getValues();
                final Map<String, Object> records = new HashMap<>(map.size());
                records.put("score", document.getScore());

                for (final String name : map.keySet()) {
                    records.put(name, map.get(name));
                }
                final IndexData indexData = new IndexData();
                indexData.setValues(records);

                indexDataList.add(indexData);
            }
        } catch (Exception e) {
            DSLog.et("PublicSearchHelper", "transformPoissonList error:" + e.getMessage());
        }
        return indexDataList;
    }

    /**
     * Fields are copied in Lucene order into a map, so a repeated field name keeps only its last
     * value. "score" must carry a numeric value, which is read as a float; other fields store
     * stringValue().
     */
    public static IndexData toIndexData(Document doc) {
        List<org.apache.lucene.index.IndexableField> fields = doc.getFields();
        Map<String, Object> records = new HashMap<>(fields.size());

        for (org.apache.lucene.index.IndexableField field : fields) {
            final String name = field.name();
            if ("score".equals(name)) {
                float numericValue = field.numericValue().floatValue();
                records.put(name, numericValue);
            } else {
                final String val = field.stringValue();
                records.put(name, val);
            }
        }

        IndexData data = new IndexData();
        data.setValues(records);
        return data;
    }

    // buffer size 10MB
    static int writeDocument(Document doc, ByteBuffer byteBuffer) {
        // Layout: an int field count, then for each field an int key length, the UTF-8 key bytes,
        // an int value length and the UTF-8 value bytes. Example: field "id" with value "7" takes
        // 4+2+4+1 = 11 bytes. Every check compares the position against the fixed 10485760-byte
        // (10 MB) bound, not the buffer's own capacity.
        if ((doc == null) || (byteBuffer == null)) {
            DSLog.et("PublicSearchHelper", "writeDocument document or byteBuffer is null.");
            return SearchResult.ILLEGAL_ARGUMENT.getRetCode();
        }

        List<org.apache.lucene.index.IndexableField> fields = doc.getFields();
        // The 4 is the int field count about to be written.
        if (byteBuffer.position() + 4 >= 10485760) {
            DSLog.et("PublicSearchHelper", "writeDocument out of memory.");
            return SearchResult.OUT_OF_MEMORY.getRetCode();
        }

        // Write fields count
        byteBuffer.putInt(fields.size());

        for (org.apache.lucene.index.IndexableField field : fields) {
            String name = field.name();
            String value = field.stringValue();

            // Convert score to hex string
            if ("score".equals(name)) {
                // The score is written with Float.toHexString, so 1.0f becomes "0x1.0p0", an exact
                // text form of the float.
                float numericValue = field.numericValue().floatValue();
                value = Float.toHexString(numericValue);
            }

            byte[] keyString = name.getBytes(StandardCharsets.UTF_8);
            byte[] valString = value.getBytes(StandardCharsets.UTF_8);
            int keyLen = keyString.length;
            int valLen = valString.length;
            // The 8 covers the two int length prefixes. Returning here leaves the count and any
            // earlier fields already in the buffer.
            if (byteBuffer.position() + 8 + keyLen + valLen >= 10485760) {
                DSLog.et("PublicSearchHelper", "writeDocument out of memory.");
                return SearchResult.OUT_OF_MEMORY.getRetCode();
            }

            // Write field key size and value
            byteBuffer.putInt(keyString.length);
            byteBuffer.put(keyString);

            // Write field value size and value
            byteBuffer.putInt(valString.length);
            byteBuffer.put(valString);
        }

        return SearchResult.SUCCESS.getRetCode();
    }
}
