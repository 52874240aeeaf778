/*
 * A value key pairing a group id with a package name, so two keys built from the same pair match
 * each other in hash maps and sets.
 */
package com.huawei.nb.searchmanager.service;

import java.util.Objects;

/**
 * The group and package an index-change listener is registered for.
 */
public class IndexKey {
    private final String groupId;
    private final String pkgName;

    public IndexKey(String groupId, String pkgName) {
        this.groupId = groupId;
        this.pkgName = pkgName;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getPkgName() {
        return pkgName;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof IndexKey)) {
            return false;
        }
        IndexKey key = (IndexKey) other;
        // Objects.equals treats two nulls as equal, so keys whose group or package is null still
        // compare by their other part.
        return Objects.equals(groupId, key.groupId) && Objects.equals(pkgName, key.pkgName);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal keys always land in the same
        // bucket.
        return Objects.hash(groupId, pkgName);
    }
}
