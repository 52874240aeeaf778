/*
 * Builds the file search result cursor. Like the email version, it copies each hit's stored fields
 * except StoreContent into a MatrixCursor row. Unlike it, it keeps only the first "type" field of
 * each document and adds a final suggest_icon_1 column. That column holds an icon id chosen from
 * any pdf, word, excel or ppt type value found in the document. The column layout is fixed by the
 * first document, and later rows are fitted to it with Arrays.copyOf.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexableField;

public class FileCursorSearch extends SearchProviderBase {
    private final String sourceName;

    public FileCursorSearch(String sourceName) {
        this.sourceName = sourceName;
        this.docStore = new FileDocumentSource();
    }

    @Override
    public Cursor buildCursor(Context context, String queryText, String packageName, List<Document> docList) {
        MatrixCursor matrixCursor = null;
        if (docList == null || docList.size() == 0) {
            DSLog.et("FileIndexSearchManager", "docList is null");
        } else {
            List<String> columnNames = new ArrayList<>();
            ArrayList<String> valueList = new ArrayList<>();
            int itemSize = docList.size();
            for (int i = 0; i < itemSize; i++) {
                Document doc = docList.get(i);
                List<IndexableField> fieldList = doc.getFields();
                // Each row has 16 fixed slots. Values go in field order, and the icon id goes in
                // the slot right after the last kept field.
                Object[] contentValues = new Object[16];
                int fieldSize = fieldList.size();
                int rowIndex = 0;
                // Stays empty unless a type field holds pdf, word, excel or ppt, in which case the
                // icon lookup uses that value; otherwise it falls back to UNKNOWN.
                String type = "";
                boolean isAddedIcon = false;
                for (int j = 0; j < fieldSize; j++) {
                    IndexableField indexableField = fieldList.get(j);
                    if (!"StoreContent".equals(indexableField.name())) {
                        String fieldText = SearchDateUtils.formatSuggestText(context, queryText, indexableField, indexableField.stringValue());
                        if ("type".equals(indexableField.name())) {
                            // Every type field is checked, so a later type field can still set the
                            // icon even though only the first one is stored as a column value. For
                            // example, type=image followed by type=pdf gives the column value
                            // "image" and the PDF icon.
                            if (isDocumentType(fieldText)) {
                                type = fieldText;
                            }
                            // Keeps the type column to one value per document, so repeated type
                            // fields do not shift the later values.
                            if (!isAddedIcon) {
                                isAddedIcon = true;
                                contentValues[rowIndex++] = fieldText;
                                if (matrixCursor == null) {
                                    columnNames.add(indexableField.name());
                                }
                            }
                        } else {
                            if ("score".equals(indexableField.name())) {
                                contentValues[rowIndex++] = indexableField.numericValue().floatValue();
                            } else {
                                contentValues[rowIndex++] = fieldText;
                            }
                            if (matrixCursor == null) {
                                columnNames.add(indexableField.name());
                            }
                        }
                    }
                }
                // The icon column is named after all field columns, so it is last. This matches
                // contentValues[rowIndex], where rowIndex equals the number of kept fields.
                if (matrixCursor == null) {
                    columnNames.add("suggest_icon_1");
                }
                int iconType = toIconType(type);
                // Example: with kept fields name, type and score, rowIndex is 3, so the icon lands
                // at index 3 under suggest_icon_1.
                contentValues[rowIndex] = iconType;
                if (matrixCursor == null) {
                    String[] columnArray = new String[columnNames.size()];
                    matrixCursor = new MatrixCursor(columnNames.toArray(columnArray));
                }
                matrixCursor.addRow(Arrays.copyOf(contentValues, matrixCursor.getColumnCount()));
            }
        }
        return matrixCursor;
    }

    /**
     * Tests whether the type is one of the four known document kinds.
     */
    private boolean isDocumentType(String type) {
        // Exact, case-sensitive match against four lowercase names; the set is built again on each
        // call.
        HashSet<String> typeSet = new HashSet<>(Arrays.asList("pdf", "word", "excel", "ppt"));
        return typeSet.contains(type);
    }

    /**
     * Any other string, including the empty default from buildCursor, maps to
     * ResourceIds.IconType.UNKNOWN.
     */
    private int toIconType(String type) {
        int iconType;
        if ("word".equals(type)) {
            iconType = ResourceIds.IconType.WORD;
        } else if ("ppt".equals(type)) {
            iconType = ResourceIds.IconType.PPT;
        } else if ("excel".equals(type)) {
            iconType = ResourceIds.IconType.EXCEL;
        } else if ("pdf".equals(type)) {
            iconType = ResourceIds.IconType.PDF;
        } else {
            iconType = ResourceIds.IconType.UNKNOWN;
        }
        return iconType;
    }
}
