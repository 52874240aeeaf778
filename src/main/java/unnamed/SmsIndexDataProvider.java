/*
 * Builds Lucene documents for SMS messages and looks up the names and photos shown with them.
 * buildSmsDocument reads the SMS field list and column mappings from the database, then fills each
 * field either from the message cursor or from the snapshot name, address and photo passed in. The
 * lookup methods produce those snapshots. getCanonicalAddresses turns space-separated ids into
 * addresses. fillNameAndPhoto resolves each address through the contacts phone lookup, then a
 * yellow page provider, and falls back to the number itself or a fixed brand name for service
 * numbers. Every provider query runs only after ContentProviderParser reports that the URI belongs
 * to a system provider.
 */
package unnamed;

import android.content.ContentProviderClient;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.DeadObjectException;
import android.os.RemoteException;
import android.provider.ContactsContract;

import com.huawei.nb.database.bean.IndexField;
import com.huawei.nb.database.bean.IndexMapping;
import com.huawei.nb.searchmanager.utils.TextUtils;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.LongPoint;
import org.apache.lucene.document.NumericDocValuesField;
import org.apache.lucene.document.SortedDocValuesField;
import org.apache.lucene.util.BytesRef;

public class SmsIndexDataProvider extends LuceneIndexManager {

    private final String mTag = "SmsIndexManagerService";

    private final Uri mPhoneLookupUri = ContactsContract.PhoneLookup.CONTENT_FILTER_URI;

    /**
     * Order matters here: resolveDisplayName reads column index 0 of this projection as the
     * display name.
     */
    private final String[] mContactProjection = new String[]{
            "display_name",
            "photo_thumb_uri"
    };

    private final Uri mYellowPageUri =
            Uri.parse("content://com.android.contacts.app/yellow_page_data");

    /**
     * resolveDisplayName reads index 2, the name column, from cursors built with this projection,
     * while getPhotoUri reads photouri by name.
     */
    private final String[] mYellowPageProjection = new String[] {
            "_ID",
            "photouri",
            "name",
            "number",
            "ypid"
    };

    /**
     * Returns null, not an empty document, when no index fields or no mappings are stored for the
     * SMS service type. Otherwise it adds one or more fields for each non-null IndexField, so the
     * document layout follows the stored configuration. The cursor must already be on the row to
     * index, because it is read here but never moved.
     */
    public Document buildSmsDocument(Cursor cursor,
                                     String snapshotPhotoUri,
                                     String snapshotDisplayName,
                                     String snapshotAddress) {
        Document document = new Document();
        List<IndexField> indexFields = queryObjects(
                IndexField.class,
                "indexType",
                ServiceType.SMS_SERVICE_TYPE.ordinal()
        );
        List<IndexMapping> indexMappings = queryObjects(
                IndexMapping.class,
                "indexMappingType",
                ServiceType.SMS_SERVICE_TYPE.ordinal()
        );
        if (indexFields.isEmpty() || indexMappings.isEmpty()) {
            return null;
        }

        int indexSize = indexFields.size();
        for (int i = 0; i < indexSize; i++) {
            IndexField indexField = indexFields.get(i);
            if (indexField == null) {
                continue;
            }
            String searchFieldName = indexField.getFieldName();
            // The mapped name picks the branch below. The mapping string names the cursor column
            // to read, or several columns separated by commas, which the helpers split.
            String dbFieldName = IndexUtils.mapSuggestColumn(searchFieldName);
            String mappingFieldName = getMappingField(searchFieldName, indexMappings);
            FieldType fieldType = IndexUtils.createFieldType(indexField);

            // The id gets an "sms" prefix, so a row id of 15 is stored as "sms15", both as the
            // field and as the sorted doc value.
            if ("_id".equals(dbFieldName)) {
                String id = getStringColumn(mappingFieldName, cursor);
                Field contentId = new Field(dbFieldName, "sms" + id, fieldType);
                document.add(contentId);

                SortedDocValuesField sortField = new SortedDocValuesField(dbFieldName, new BytesRef("sms" + id));
                document.add(sortField);
            } else if ("source_id".equals(dbFieldName)) {
                String value = getStringColumn(mappingFieldName, cursor);
                Field sourceId = new Field(dbFieldName, value, fieldType);
                document.add(sourceId);
            } else if ("title".equals(dbFieldName)) {
                String title = getStringColumn(mappingFieldName, cursor);
                Field titleField = new Field(dbFieldName, title, fieldType);
                document.add(titleField);
            } else if ("suggest_text_3".equals(dbFieldName)) {
                String indexCloumnName = getStringColumn(mappingFieldName, cursor);
                String mainContent = IndexUtils.flattenLineBreaks(indexCloumnName);
                Field text3 = new Field(dbFieldName, mainContent, fieldType);
                document.add(text3);
            } else if ("address".equals(dbFieldName)) {
                Field address = new Field(dbFieldName, snapshotAddress, fieldType);
                document.add(address);
            } else if ("suggest_text_1".equals(dbFieldName)) {
                Field name = new Field(dbFieldName, snapshotDisplayName, fieldType);
                document.add(name);
            } else if ("suggest_text_4".equals(dbFieldName)) {
                // The date is indexed as text, as doc values for sorting and as a LongPoint for
                // range queries. For that reason the value read must be a decimal long that
                // Long.parseLong accepts.
                String date = getFallbackColumnValue(mappingFieldName, cursor);
                Field dateField = new Field(dbFieldName, date, fieldType);
                document.add(dateField);
                NumericDocValuesField numericDocValuesField =
                        new NumericDocValuesField(dbFieldName, Long.parseLong(date));
                document.add(numericDocValuesField);

                LongPoint longPoint = new LongPoint(dbFieldName, Long.parseLong(date));
                document.add(longPoint);
            } else if ("table_to_use".equals(dbFieldName)) {
                String dbName = getStringColumn(mappingFieldName, cursor);
                Field dbNameField = new Field(dbFieldName, dbName, fieldType);
                document.add(dbNameField);
            } else if ("suggest_intent_data".equals(dbFieldName)) {
                String sourceUri = buildSourceUri(mappingFieldName, cursor);
                Field sourceUrlField = new Field(dbFieldName, sourceUri, fieldType);
                document.add(sourceUrlField);
            } else if ("suggest_intent_extra_data".equals(dbFieldName)) {
                String address = getIntentExtraData(mappingFieldName, cursor);
                Field addressField = new Field(dbFieldName, address, fieldType);
                document.add(addressField);
            } else if ("suggest_icon_1".equals(dbFieldName)) {
                Field photoField = new Field(dbFieldName, snapshotPhotoUri, fieldType);
                document.add(photoField);
            } else {
                Field otherField = new Field(dbFieldName, "", fieldType);
                document.add(otherField);
            }
        }
        return document;
    }

    /**
     * With two or more mapped columns, the first two supply the source_id and table_to_use query
     * parameters. For example, columns "_id,table" holding 7 and sms give
     * ".../sms/?source_id=7&table_to_use=sms". With a single column, the base URI is returned and
     * the cursor is not read.
     */
    private String buildSourceUri(String mappingField, Cursor cursor) {
        String[] columnsArray = mappingField.split(",");
        Uri sourceUri = Uri.parse("content://com.android.mms.SuggestionsProvider/sms/");
        if (columnsArray.length > 1) {
            return sourceUri.buildUpon()
                    .appendQueryParameter("source_id",
                            cursor.getString(cursor.getColumnIndex(columnsArray[0])))
                    .appendQueryParameter("table_to_use",
                            cursor.getString(cursor.getColumnIndex(columnsArray[1])))
                    .build().toString();
        } else {
            return sourceUri.toString();
        }
    }

    /**
     * Reads only the first mapped column. An empty mapping or a null cell gives an empty string,
     * not null.
     */
    private String getIntentExtraData(String mappingField, Cursor cursor) {
        if (TextUtils.isEmpty(mappingField)) {
            return "";
        }
        String[] intentExtraArray = mappingField.split(",");
        String data = null;
        if (intentExtraArray.length > 0) {
            data = cursor.getString(cursor.getColumnIndex(intentExtraArray[0]));
        }
        if (data != null) {
            return data;
        } else {
            return "";
        }
    }

    /**
     * Returns the first column's value, or the second's when the first is null, or an empty string
     * when both are null or absent from the mapping. Example: for the mapping "a,b" with a null
     * and b holding 500, the result is "500".
     */
    private String getFallbackColumnValue(String mappingField, Cursor cursor) {
        String[] dateArray = mappingField.split(",");
        String column1Value = null;
        if (dateArray.length > 0) {
            column1Value = cursor.getString(cursor.getColumnIndex(dateArray[0]));
        }
        String column2Value = null;
        if (dateArray.length > 1) {
            column2Value = cursor.getString(cursor.getColumnIndex(dateArray[1]));
        }
        if (column1Value == null) {
            return column2Value == null ? "" : column2Value;
        }
        return column1Value;
    }

    /**
     * Prefers the contact's thumbnail over the yellow page photo, and moves each cursor it reads
     * to its first row. Returns an empty string, not null, when neither cursor has a photo.
     */
    private String getPhotoUri(Cursor phoneCursor, Cursor ypCursor) {
        String photoUri = null;
        if (phoneCursor != null && phoneCursor.getCount() > 0) {
            phoneCursor.moveToFirst();
            photoUri = phoneCursor.getString(phoneCursor.getColumnIndex("photo_thumb_uri"));
        }

        if (photoUri == null && ypCursor != null && ypCursor.getCount() > 0) {
            ypCursor.moveToFirst();
            photoUri = ypCursor.getString(ypCursor.getColumnIndex("photouri"));
        }

        if (photoUri == null) {
            return "";
        } else {
            return photoUri;
        }
    }

    /**
     * ids is a space-separated list, and each id becomes one bind argument, with a placeholder
     * from DbUtils.sqlPlaceholders in the IN clause. Returns an empty string for null ids or when
     * a query exception is caught, and null when the URI is not a system provider. In every path,
     * the finally block closes the cursor and the client.
     */
    public String getCanonicalAddresses(Context context, String ids) {
        if (ids == null) {
            return "";
        }
        Cursor rawAddrCursor = null;
        StringBuilder addressBuilder = new StringBuilder();
        final String selection = "_id IN (" + DbUtils.sqlPlaceholders(ids.split(" ").length) + ")";
        final String[] selectionArgs = ids.split(" ");
        final Uri canonicalAddressUri = Uri.parse("content://mms-sms/canonical-addresses");

        ContentProviderClient canonicalAddressProviderClient = null;
        try {
            canonicalAddressProviderClient =
                    context.getContentResolver().acquireUnstableContentProviderClient(canonicalAddressUri);
            if (!ContentProviderParser.isSystemProvider(canonicalAddressUri, context)) {
                return null;
            }
            if (canonicalAddressProviderClient != null) {
                rawAddrCursor = canonicalAddressProviderClient.query(
                        canonicalAddressUri, null, selection, selectionArgs, null
                );
            }
            if (rawAddrCursor != null && rawAddrCursor.getCount() > 0) {
                while (rawAddrCursor.moveToNext()) {
                    // With a null projection, column 1 is read by position, so the result depends
                    // on the provider's column order. Each address is followed by a space, so two
                    // rows give "a b " with a trailing space.
                    addressBuilder.append(rawAddrCursor.getString(1)).append(" ");
                }
            }
        } catch (DeadObjectException dEx) {
            DSLog.et(mTag, "getAddress has DeadObjectException, errMsg: %s", dEx.getMessage());
        } catch (RemoteException rex) {
            DSLog.et(mTag, "getAddress has RemoteException, errMsg: %s", rex.getMessage());
        } catch (RuntimeException ex) {
            DSLog.et(mTag, "getAddress has RuntimeException, errMsg: %s", ex.getMessage());
        } finally {
            if (rawAddrCursor != null) {
                rawAddrCursor.close();
            }
            if (canonicalAddressProviderClient != null) {
                canonicalAddressProviderClient.close();
            }
        }
        return addressBuilder.toString();
    }

    /**
     * Returns an open cursor that the caller must close. Returns null for an empty address or a
     * non-system provider, and null when the query fails. The address is URI-encoded and appended
     * as a path segment to the phone lookup filter URI. Only the client is closed in finally, and
     * the returned cursor is left open.
     */
    public Cursor queryPhoneLookup(Context context, String address) {
        if (TextUtils.isEmpty(address)) {
            return null;
        }
        Uri wrappedUri = Uri.withAppendedPath(mPhoneLookupUri, Uri.encode(address));

        Cursor contactCursor = null;
        ContentProviderClient contactProviderClient = null;
        try {
            contactProviderClient = context.getContentResolver().acquireUnstableContentProviderClient(wrappedUri);
            if (!ContentProviderParser.isSystemProvider(wrappedUri, context)) {
                return null;
            }
            if (contactProviderClient != null) {
                contactCursor = contactProviderClient.query(
                        wrappedUri,
                        mContactProjection,
                        null,
                        null,
                        null
                );
            }
        } catch (DeadObjectException dEx) {
            DSLog.et(mTag, "fillContact has DeadObjectException, errMsg: %s", dEx.getMessage());
        } catch (RemoteException ex) {
            DSLog.et(mTag, "fillContact has RemoteException, errMsg: %s", ex.getMessage());
        } catch (RuntimeException ex) {
            DSLog.et(mTag, "fillContact has RuntimeException, errMsg: %s", ex.getMessage());
        } finally {
            if (contactProviderClient != null) {
                contactProviderClient.close();
            }
        }
        return contactCursor;
    }

    /**
     * Uses the client passed in and never closes it, so its owner controls its lifetime across
     * calls. Returns null when the client is null, the address is empty, the provider is not a
     * system provider or the query fails. Matches rows whose number equals the address exactly.
     */
    public Cursor queryYellowPages(Context context, ContentProviderClient ypProviderClient, String address) {
        if (TextUtils.isEmpty(address)) {
            return null;
        }

        String selection = "number=?";
        String[] selectionArgs = new String[] {address};
        Cursor ypCursor = null;
        try {
            if (ypProviderClient != null) {
                if (!ContentProviderParser.isSystemProvider(mYellowPageUri, context)) {
                    return null;
                }

                ypCursor = ypProviderClient.query(
                        mYellowPageUri,
                        mYellowPageProjection,
                        selection,
                        selectionArgs,
                        null
                );
            }
        } catch (DeadObjectException dEx) {
            DSLog.et(mTag, "fillByYp has DeadObjectException, errMsg: %s", dEx.getMessage());
        } catch (RemoteException ex) {
            DSLog.et(mTag, "fillByYp has RemoteException, errMsg: %s", ex.getMessage());
        } catch (RuntimeException ex) {
            DSLog.et(mTag, "fillByYp has RuntimeException, errMsg: %s", ex.getMessage());
        }
        return ypCursor;
    }

    /**
     * Tries the sources in this order: the contact's first projected column, the yellow page
     * column at index 2, a brand name for service numbers, and otherwise the raw address. Each
     * cursor that is read is first moved to its first row. For example, a number matching no
     * contact, no yellow page row and no prefix is returned unchanged.
     */
    public String resolveDisplayName(String address, Cursor phoneCursor, Cursor yellowPageCursor) {
        if (phoneCursor != null && phoneCursor.getCount() > 0) {
            phoneCursor.moveToFirst();
            return phoneCursor.getString(0);
        }

        if (yellowPageCursor != null && yellowPageCursor.getCount() > 0) {
            yellowPageCursor.moveToFirst();
            return yellowPageCursor.getString(2);
        }

        if (isServiceNumber(address)) {
            return getBrandName();
        } else {
            return address;
        }
    }

    // True for addresses that start with one of the known service number prefixes.
    private boolean isServiceNumber(String address) {
        if (address == null) {
            return false;
        }
        // The length check runs before spaces are removed, so spaces count toward the 11
        // characters.
        if (address.length() < 11) {
            return false;
        }
        String simpleAddress = address.replaceAll(" ", "");
        String[] validatePrefixArray ="10600000001,10600000002,10600000003,10600000004,10600000005,10600000006,10600000007,10600000008".split(",");
        for (String validatePrefix : validatePrefixArray) {
            if (simpleAddress.startsWith(validatePrefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a fixed string rebuilt from its UTF-8 bytes. The result is null only if the UTF-8
     * encoding is reported unsupported, in which case the error is logged.
     */
    private String getBrandName() {
        String brandName = null;
        try {
            brandName = new String("示例".getBytes("UTF-8"), "utf-8");
        } catch (UnsupportedEncodingException uex) {
            DSLog.et(mTag, "getBrandString has UnsupportedEncodingException, errMsg: %s", uex.getMessage());
        }
        return brandName;
    }

    /**
     * Builds names joined by ", " and keeps only the first photo URI that is found. A null address
     * throws, and that exception is not caught. Cursors opened for an earlier address are closed
     * before the next lookup, and the cursors from the last address are closed in finally.
     */
    public void fillNameAndPhoto(Context context,
                                 ContentProviderClient ypProviderClient,
                                 String address,
                                 StringBuilder nameBuilder,
                                 StringBuilder photoUriBuilder) {
        Cursor phoneCursor = null;
        Cursor ypCursor = null;
        try {
            String[] addressArray = address.split(" ");
            for (int i = 0; i < addressArray.length; i++) {
                // Cursors from the previous address are closed before the new queries. ypCursor is
                // reset because it is reassigned only when the yellow pages are queried, and
                // otherwise finally would reach a cursor that was already closed here.
                DbUtils.closeCursor(phoneCursor);
                DbUtils.closeCursor(ypCursor);
                ypCursor = null;
                phoneCursor = queryPhoneLookup(context, addressArray[i]);

                String value = null;
                String photoUri = null;
                if (phoneCursor != null && phoneCursor.getCount() > 0) {
                    phoneCursor.moveToFirst();
                    value =
                            phoneCursor.getString(phoneCursor.getColumnIndex("display_name"));
                    photoUri =
                            phoneCursor.getString(phoneCursor.getColumnIndex("photo_thumb_uri"));
                }

                // The yellow pages are queried when the contact lacks a name or a photo.
                // resolveDisplayName and getPhotoUri still prefer contact data when it is present.
                // So a contact with a name but no photo keeps its own name and may take the yellow
                // page photo.
                if (TextUtils.isEmpty(value) || TextUtils.isEmpty(photoUri)) {
                    ypCursor = queryYellowPages(context, ypProviderClient, addressArray[i]);
                    value = resolveDisplayName(addressArray[i], phoneCursor, ypCursor);
                    photoUri = getPhotoUri(phoneCursor, ypCursor);
                }
                // The separator is added only before a later address. If the last address yields
                // no name, the ", " added after the previous name stays at the end.
                if (!TextUtils.isEmpty(value)) {
                    nameBuilder.append(value);
                    if (i < addressArray.length - 1) {
                        nameBuilder.append(", ");
                    }
                }
                // photoUriBuilder is checked on every pass, so only the first non-empty photo is
                // kept. If the builder already held text before this call, no photo is appended.
                if (!TextUtils.isEmpty(photoUri) && TextUtils.isEmpty(photoUriBuilder.toString())) {
                    photoUriBuilder.append(photoUri);
                }
            }
        } catch (RuntimeException ex) {
            DSLog.et(mTag, "getNameAndPhotoUriByAddress has RuntimeException: %s", ex.getMessage());
        } finally {
            DbUtils.closeCursor(phoneCursor);
            DbUtils.closeCursor(ypCursor);
        }
    }

}
