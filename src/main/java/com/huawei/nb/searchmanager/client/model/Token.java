package com.huawei.nb.searchmanager.client.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The cursor of a paged timeline search: the client sends it back with each call, and the
 * service marks it finished once the last page is out.
 */
public class Token implements Parcelable {
    public static final Creator<Token> CREATOR = new Creator<Token>() {
        @Override
        public Token createFromParcel(Parcel in) {
            // The Creator delegates to readFromParcel, so one method holds the read order.
            Token token = new Token();
            token.readFromParcel(in);
            return token;
        }

        @Override
        public Token[] newArray(int size) {
            return new Token[size];
        }
    };

    private String tokenDescription;
    private boolean finish;

    /**
     * Only readFromParcel sets the description, so the client sends back the value the service
     * gave it.
     */
    public String getTokenDescription() {
        return tokenDescription;
    }

    public boolean isFinish() {
        return finish;
    }

    public void setFinish(boolean finish) {
        this.finish = finish;
    }

    /**
     * The description is read before the flag, matching writeToParcel; this can also refill an
     * existing token in place.
     */
    public void readFromParcel(Parcel in) {
        tokenDescription = in.readString();
        finish = in.readInt() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(tokenDescription);
        dest.writeInt(finish ? 1 : 0);
    }
}
