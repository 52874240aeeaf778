/*
 * Caps the total length of one text field across a batch of documents. The cap is 20000 characters
 * of "content" for the "file" bank and 10000 of "suggest_text_2" for "notepad", and other banks
 * are left alone. When the summed length passes the cap, the list is sorted by that field's
 * length. Each field is then cut so the whole batch fits, and any share a short field leaves
 * unused passes on to longer ones.
 */
package unnamed;

import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.IndexableField;

public class  DocumentTextTrimmer {
    public static void trimDocumentsField(String indexBank, List<Document> documentList) {
        String fieldNameTemp;
        int limitLength;
        if ("file".equals(indexBank)) {
            fieldNameTemp = "content";
            limitLength = 20000;
        } else if ("notepad".equals(indexBank)) {
            fieldNameTemp = "suggest_text_2";
            limitLength = 10000;
        } else {
            return;
        }
        long currentLength = 0;
        // The sum stops as soon as it passes the cap, since only over-or-not matters. An empty
        // list stays at 0, so the division below never sees a size of 0.
        for (int i = 0; i < documentList.size(); i++) {
            IndexableField field = documentList.get(i).getField(fieldNameTemp);
            currentLength += (field == null || field.stringValue() == null) ? 0 : field.stringValue().length();
            if (currentLength > limitLength) {
                break;
            }
        }
        if (currentLength > limitLength) {
            final String fieldName = fieldNameTemp;
            // Sorts shortest first, with missing or null fields at the front, and reorders the
            // caller's list in place.
            documentList.sort((d1, d2) -> compareFieldLength(fieldName, d1, d2));
            // Budget: document i may keep up to (i+1)*eachLength minus what earlier documents
            // kept. With cap 10000 and lengths 1000, 2000, 5000 and 8000, eachLength is 2500 and
            // the kept lengths are 1000, 2000, 4500 and 2500, for a total of 10000.
            int eachLength = limitLength / documentList.size();
            long cut = 0;
            for (int i = 0; i < documentList.size(); i++) {
                Document document = documentList.get(i);
                IndexableField field = document.getField(fieldName);
                // Every document's field is replaced by an unstored StringField, even when it is
                // not cut. A missing or null field becomes an empty string.
                document.removeField(fieldName);
                if (field == null || field.stringValue() == null) {
                    document.add(new StringField(fieldName, "", Field.Store.NO));
                    continue;
                }

                String text = field.stringValue();
                long end = Math.min(text.length(), (i + 1) * eachLength - cut);
                String trimText = text.substring(0, (int) end);
                cut += trimText.length();
                document.add(new StringField(fieldName, trimText, Field.Store.NO));
            }
        }
    }

    /**
     * Orders documents with no field first, then those with a null value, then by ascending text
     * length.
     */
    private static int compareFieldLength(String fieldName, Document d1, Document d2) {
        if (d1.getField(fieldName) == null) {
            return d2.getField(fieldName) == null ? 0 : -1;
        } else if (d2.getField(fieldName) == null) {
            return 1;
        } else {
            String s1 = d1.getField(fieldName).stringValue();
            String s2 = d2.getField(fieldName).stringValue();
            if (s1 == null) {
                return s2 == null ? 0 : -1;
            } else if (s2 == null) {
                return 1;
            } else {
                return (s1.length() == s2.length()) ? 0 : (s1.length() > s2.length() ? 1 : -1);
            }
        }
    }

}
