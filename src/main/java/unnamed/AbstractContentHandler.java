package unnamed;

import android.content.Context;

import com.huawei.android.media.MediaFileEx;
import com.huawei.nb.database.bean.IndexField;
import com.huawei.nb.searchmanager.client.Attributes;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Describes one file for the "file" index: a value for each of the index's fields, taken from
 * the file's path, name, size, type and times, and from its text when the content is crawled.
 */
public abstract class AbstractContentHandler {
    protected final Context context;

    protected final String filePath;

    /**
     * A file on the primary storage belongs to the current user; any other to all users.
     */
    private final boolean userScoped;

    protected AbstractContentHandler(Context context, String filePath, boolean userScoped) {
        this.context = context;
        this.filePath = filePath;
        this.userScoped = userScoped;
    }

    /**
     * An empty field list means the preset fields of the file index. The content field is filled
     * only when crawlContent is set.
     */
    public List<Attributes> getAttributes(List<IndexField> indexFieldList, boolean crawlContent) {
        List<IndexField> indexFields = indexFieldList;
        if (indexFields == null || indexFields.isEmpty()) {
            // The preset fields are looked up by the enum's ordinal, so reordering ServiceType
            // changes which fields are found.
            indexFields = new LuceneIndexManager().queryObjects(IndexField.class, "indexType",
                    ServiceType.FILE_SERVICE_TYPE.ordinal());
        }
        List<Attributes> attributesList = new ArrayList<>(indexFields.size() + 1);
        for (IndexField indexField : indexFields) {
            String value = getFieldValue(indexField.getFieldName(), crawlContent);
            // A field with no value for this file gets no attribute at all. This includes content
            // when it is not crawled.
            if (value == null) {
                continue;
            }
            Attributes attributes = new Attributes();
            attributes.setIndexFieldName(indexField.getFieldName());
            attributes.setIndexFieldValue(value);
            attributes.setStoreStatus(indexField.getStoreStatus());
            attributes.setIndexStatus(indexField.getIndexStatus());
            attributesList.add(attributes);
        }
        // This runs after the file's own fields are filled in, so a subclass sees them in the
        // list.
        processAttributes(attributesList);
        return attributesList;
    }

    private String getFieldValue(String fieldName, boolean crawlContent) {
        // A File is made for every field, so size and times are read from disk on each call. They
        // can differ between fields if the file changes in the meantime.
        File file = new File(filePath);
        String fileName = file.getName();
        // The switch matches the name as mapSuggestColumn returns it, not the raw field name. A
        // null from it would throw NullPointerException in the switch.
        switch (IndexUtils.mapSuggestColumn(fieldName)) {
            case "_id":
            case "_data":
            case "suggest_intent_data":
                return filePath;
            case "suggest_text_1":
            case "suggest_text_1_full":
                return fileName;
            case "filename":
                return FileUtils3.stripExtension(fileName);
            case "size":
            case "suggest_text_2":
                // File.length gives 0 for a file that no longer exists.
                return String.valueOf(file.length());
            case "suggest_intent_extra_data":
                return MediaFileEx.getMimeTypeForFile(filePath);
            case "type":
                if (file.isDirectory()) {
                    // A directory is typed before any extension is looked at, so a folder named
                    // "a.pdf" is "folder".
                    return "folder";
                }
                String typeName = FileUtils3.getFileTypeName(FileUtils3.getFileExtension(filePath));
                // A known extension gives its type name. An unknown one is indexed as the
                // extension itself.
                return typeName.isEmpty() ? FileUtils3.getFileExtension(filePath) : typeName;
            case "lastModifiedTime":
                return getLastModifiedTime(filePath);
            case "timestamp":
                return String.valueOf(file.lastModified());
            case "userId":
                // A file not scoped to a user is tagged with -1 instead of a user id.
                return UserUtils.getUserTag(userScoped ? UserUtils.getCurrentUserId() : -1);
            case "content":
                // This is the only place extractContent is called, and only when crawlContent is
                // set.
                return crawlContent ? extractContent(filePath) : null;
            default:
                return null;
        }
    }

    /**
     * The file's text, for the content field.
     */
    public abstract String extractContent(String filePath);

    /**
     * Adds what the handler knows beyond the file itself.
     */
    public abstract void processAttributes(List<Attributes> attributesList);

    /**
     * The modification time as it is indexed, to tell whether a file changed since.
     */
    public static String getLastModifiedTime(String filePath) {
        // This gives the same string the "lastModifiedTime" field stores, so the two compare
        // directly. A missing file gives "0".
        return String.valueOf(new File(filePath).lastModified());
    }

    /**
     * The modification time in milliseconds, or null for a file that does not exist.
     */
    public static Long getLastModified(String filePath) {
        File file = new File(filePath);
        // Null, rather than 0, tells a missing file apart from one modified at the epoch.
        return file.exists() ? file.lastModified() : null;
    }
}
