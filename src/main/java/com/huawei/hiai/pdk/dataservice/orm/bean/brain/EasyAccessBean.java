package com.huawei.hiai.pdk.dataservice.orm.bean.brain;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Record passed across processes as a Parcelable; the field order written in writeToParcel must
 * match the order read in the Parcel constructor exactly.
 */
public class EasyAccessBean implements Parcelable {
    // data record generation time
    private long tm;

    // original text of data record
    private String origText;

    // intent of data record
    private String intent;

    // scene of data record
    private String scenes;

    // confidence level of data record
    private int confidence;

    // frequency of data record
    private long freq;

    // score value of data record
    private double score;

    // text group ID of data record
    private long groupId;

    // extended field of data record
    private String extendedField;

    // ID of data record
    private long id;

    public static final Creator<EasyAccessBean> CREATOR = new Creator<EasyAccessBean>() {
        @Override
        public EasyAccessBean createFromParcel(Parcel in) {
            return new EasyAccessBean(in);
        }

        @Override
        public EasyAccessBean[] newArray(int size) {
            return new EasyAccessBean[size];
        }
    };

    public EasyAccessBean() {
    }

    /**
     * Reads fields in the same order writeToParcel writes them, id first, then tm. Inserting,
     * removing or reordering a field on only one side shifts every later read and gives wrong
     * values.
     */
    protected EasyAccessBean(Parcel in) {
        id = in.readLong();
        tm = in.readLong();
        origText = in.readString();
        intent = in.readString();
        scenes = in.readString();
        confidence = in.readInt();
        freq = in.readLong();
        score = in.readDouble();
        groupId = in.readLong();
        extendedField = in.readString();
    }

    /**
     * Strings may be null; writeString and readString keep null as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(tm);
        dest.writeString(origText);
        dest.writeString(intent);
        dest.writeString(scenes);
        dest.writeInt(confidence);
        dest.writeLong(freq);
        dest.writeDouble(score);
        dest.writeLong(groupId);
        dest.writeString(extendedField);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "EasyAccessBean{" + "id=" + id + ", tm=" + tm + ", origText='" + origText + '\'' + ", intent='" + intent
                + '\'' + ", scenes='" + scenes + '\'' + ", confidence=" + confidence + ", freq=" + freq + ", score="
                + score + ", groupId=" + groupId + ", extendedField='" + extendedField + '\'' + '}';
    }
}
