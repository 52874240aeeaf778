/*
 * Carries a permission request through a Parcel: common IDS data plus a map from string keys to
 * integer values. Its only constructor reads from a Parcel, and the two fields are written and
 * read in the same order.
 */
package com.huawei.hiai.pdk.dataservice.authority;

import android.os.Parcel;
import android.os.Parcelable;

import com.huawei.hiai.pdk.dataservice.IdsCommonData;

import java.util.Map;

/**
 * 权限请求
 *
 */
public class AuthorityRequest implements Parcelable {
    public static final Parcelable.Creator<AuthorityRequest> CREATOR = new Parcelable.Creator<AuthorityRequest>() {
        @Override
        public AuthorityRequest createFromParcel(Parcel in) {
            return new AuthorityRequest(in);
        }

        @Override
        public AuthorityRequest[] newArray(int size) {
            return new AuthorityRequest[size];
        }
    };

    private IdsCommonData mIdsCommonData;

    private Map<String, Integer> mAuthority;

    protected AuthorityRequest(Parcel in) {
        mIdsCommonData = in.readParcelable(getClass().getClassLoader());
        // readHashMap rebuilds a HashMap from the entries writeMap wrote, resolving value classes
        // with this class's loader.
        mAuthority = in.readHashMap(getClass().getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mIdsCommonData, flags);
        dest.writeMap(mAuthority);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
