/*
 * Identifies an index by owner, group and index name, and carries four more settings with it
 * across the binder. equals and hashCode use only the three identifying fields, so two objects
 * with different package or type settings still match as map or set keys. The setters change only
 * non-key fields, so calling them on a stored key leaves its hash unchanged. getIndexPath builds
 * the on-disk directory from the same three fields.
 */
package com.huawei.nb.searchmanager.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.Objects;

/**
 * Names one index: its user, its group and its index (bank) name. The package tag, the caller,
 * the write type (1: third-party or donation data, written as upserts that expire) and the search
 * type (1: also search the gallery's vector index) travel with it but do not tell indexes apart.
 */
public class IndexInfo implements Parcelable {
    public static final Creator<IndexInfo> CREATOR = new Creator<IndexInfo>() {
        @Override
        public IndexInfo createFromParcel(Parcel in) {
            return new IndexInfo(in);
        }

        @Override
        public IndexInfo[] newArray(int size) {
            return new IndexInfo[size];
        }
    };

    private final int owner;
    private final String groupId;
    private final String indexName;
    private String pkgName;
    private String callingPkgName;
    private int type;
    private int searchType;

    public IndexInfo(int owner, String groupId, String indexName) {
        this.owner = owner;
        this.groupId = groupId;
        this.indexName = indexName;
        // The package tag starts equal to the index name until setPkgName replaces it.
        // callingPkgName stays null and both type fields stay 0 unless they are set.
        this.pkgName = indexName;
    }

    /**
     * Reads the seven fields in the order writeToParcel writes them, so both methods must change
     * together.
     */
    protected IndexInfo(Parcel in) {
        owner = in.readInt();
        groupId = in.readString();
        indexName = in.readString();
        pkgName = in.readString();
        callingPkgName = in.readString();
        type = in.readInt();
        searchType = in.readInt();
    }

    public int getOwner() {
        return owner;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getIndexName() {
        return indexName;
    }

    public String getPkgName() {
        return pkgName;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public String getCallingPkgName() {
        return callingPkgName;
    }

    public void setCallingPkgName(String callingPkgName) {
        this.callingPkgName = callingPkgName;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Returns the search type value that setSearchType stored.
     */
    public int getNeedPoissonIndex() {
        return searchType;
    }

    public void setSearchType(int searchType) {
        this.searchType = searchType;
    }

    /**
     * The index directory relative to the service's files directory.
     */
    public String getIndexPath() {
        // The order is owner, index name, group: owner 0, index "notes" and group "default" give
        // "0/notes/default" where the separator is a slash.
        return owner + File.separator + indexName + File.separator + groupId;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof IndexInfo)) {
            return false;
        }
        IndexInfo info = (IndexInfo) other;
        return owner == info.owner && Objects.equals(groupId, info.groupId) && Objects.equals(indexName, info.indexName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(owner, groupId, indexName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(owner);
        dest.writeString(groupId);
        dest.writeString(indexName);
        dest.writeString(pkgName);
        dest.writeString(callingPkgName);
        dest.writeInt(type);
        dest.writeInt(searchType);
    }
}
