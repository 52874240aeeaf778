/*
 * Holds one row pairing an app id with a signature string, a last update time and an expire time.
 * toContentValues turns items into ContentValues for writing, and fromCursor rebuilds items from a
 * query result and then closes the cursor. getColumns lists the names that both converters use as
 * keys, so a rename must be made in all three places.
 */
package com.huawei.nb.database.bean;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import unnamed.ColumnDefinition;

/**
 * Signature table.
 */
public class SearchSignatureItem extends DataBaseObject {
    /**
     * Left null by both constructors; fromCursor fills it through setId.
     */
    private Integer id;
    private String appId;
    private String signature;
    private Long lastUpdateTime;
    private Long expireTime;

    public SearchSignatureItem(String appId, String signature, Long lastUpdateTime, Long expireTime) {
        this.appId = appId;
        this.signature = signature;
        this.lastUpdateTime = lastUpdateTime;
        this.expireTime = expireTime;
    }

    /**
     * Builds an item with a fixed signature string and an expire time of 0, so two such items with
     * the same app id and update time are equal.
     */
    public SearchSignatureItem(String appId, Long lastUpdateTime) {
        this.appId = appId;
        this.signature = "******";
        this.lastUpdateTime = lastUpdateTime;
        this.expireTime = 0L;
    }

    @Override
    public int hashCode() {
        return Objects.hash(appId, signature, lastUpdateTime, expireTime);
    }

    /**
     * Compares app id, signature and both times, with two nulls counting as equal. id is ignored,
     * so items from different rows can be equal when those four values match; hashCode uses the
     * same four fields.
     */
    @Override
    public boolean equals(Object object) {
        if (object == null) {
            return false;
        }
        if (object instanceof SearchSignatureItem) {
            SearchSignatureItem signatureItem = (SearchSignatureItem) object;
            return Objects.equals(appId, signatureItem.getAppId())
                    && Objects.equals(signature, signatureItem.getSignature())
                    && Objects.equals(lastUpdateTime, signatureItem.getLastUpdateTime())
                    && Objects.equals(expireTime, signatureItem.getExpireTime());
        }
        return false;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getAppId() {
        return appId;
    }

    public String getSignature() {
        return signature;
    }

    public Long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public Long getExpireTime() {
        return expireTime;
    }

    /**
     * Static here, so it can be called without an item. The names must match the keys used by
     * toContentValues and fromCursor.
     */
    public static List<ColumnDefinition> getColumns() {
        final List<ColumnDefinition> columns = new ArrayList<>();
        columns.add(new ColumnDefinition("id", "Integer", true));
        columns.add(new ColumnDefinition("appId", "String", false));
        columns.add(new ColumnDefinition("signature", "String", false));
        columns.add(new ColumnDefinition("lastUpdateTime", "Long", false));
        columns.add(new ColumnDefinition("expireTime", "Long", false));
        return columns;
    }

    /**
     * Skips any element that is not a SearchSignatureItem, so the output can be shorter than the
     * input. Null fields are left out instead of being put as nulls.
     */
    public static <T extends DataBaseObject> List<ContentValues> toContentValues(final List<T> insertList) {
        final List<ContentValues> contentValues = new ArrayList<>();
        for (T object : insertList) {
            if ((object instanceof SearchSignatureItem)) {
                SearchSignatureItem searchSignatureItem = (SearchSignatureItem) object;
                ContentValues item = new ContentValues();
                if (searchSignatureItem.getId() != null) {
                    item.put("id", searchSignatureItem.getId());
                }
                if (searchSignatureItem.getAppId() != null) {
                    item.put("appId", searchSignatureItem.getAppId());
                }
                if (searchSignatureItem.getSignature() != null) {
                    item.put("signature", searchSignatureItem.getSignature());
                }
                if (searchSignatureItem.getLastUpdateTime() != null) {
                    item.put("lastUpdateTime", searchSignatureItem.getLastUpdateTime());
                }
                if (searchSignatureItem.getExpireTime() != null) {
                    item.put("expireTime", searchSignatureItem.getExpireTime());
                }
                contentValues.add(item);
            }
        }
        return contentValues;
    }

    /**
     * Reads every row in order starting from the first, so the cursor's position on entry does not
     * matter. It closes the cursor on every path, so callers must not use it afterwards.
     */
    public static <T extends DataBaseObject> List<T> fromCursor(final Cursor cursor) {
        final List<T> searchSignatureTableList = new ArrayList<>();
        int size = cursor.getCount();
        if (size > 0) {
            try {
                cursor.moveToFirst();
                for (int i = 0; i < size; i++) {
                    int idColumnIndex = cursor.getColumnIndex("id");
                    // getInt and getLong return primitives that are boxed here, so id and both
                    // times are never null in a read item. getString may still give null for app
                    // id and signature.
                    Integer id = cursor.getInt(idColumnIndex);
                    int appIdColumnIndex = cursor.getColumnIndex("appId");
                    String appId = cursor.getString(appIdColumnIndex);
                    int signatureColumnIndex = cursor.getColumnIndex("signature");
                    String signature = cursor.getString(signatureColumnIndex);
                    int lastUpdateTimeColumnIndex = cursor.getColumnIndex("lastUpdateTime");
                    Long lastUpdateTime = cursor.getLong(lastUpdateTimeColumnIndex);
                    int expireTimeColumnIndex = cursor.getColumnIndex("expireTime");
                    Long expireTime = cursor.getLong(expireTimeColumnIndex);
                    SearchSignatureItem searchSignatureItem
                            = new SearchSignatureItem(appId, signature, lastUpdateTime, expireTime);
                    searchSignatureItem.setId(id);
                    searchSignatureTableList.add((T) searchSignatureItem);
                    cursor.moveToNext();
                }
            } catch (Throwable e) {
                // Closes before rethrowing so a failed read does not leave the cursor open.
                // Rethrowing the Throwable compiles without a throws clause because the try block
                // throws only unchecked exceptions.
                cursor.close();
                throw e;
            }
        }
        cursor.close();
        return searchSignatureTableList;
    }
}
