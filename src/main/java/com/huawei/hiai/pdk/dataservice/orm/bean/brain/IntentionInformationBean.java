package com.huawei.hiai.pdk.dataservice.orm.bean.brain;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable record of one intention; the read and write orders must stay in step field by field,
 * since the Parcel holds no field names.
 */
public class IntentionInformationBean implements Parcelable {
    // data generation time
    private long tm;

    // source app
    private String app;

    // original text of data record
    private String origText;

    // conversation ID of data record
    private String session;

    // corpus intent of data record
    private String intent;

    // whether the green data channel is used or not
    private boolean isViaGreen;

    // scene of the corpus
    private String scenes;

    // status of the conversation itself
    private int sessionStatus;

    // predicted status of the conversation
    private int predictedSessionStatus;

    // feedback status of the conversation
    private int feedbackStatus;

    // ground of the corpus
    private String ground;

    // feedback value of data record
    private long feedbackValue;

    // extended field of data record
    private String extendedField;

    // ID of data record
    private long id;

    public static final Creator<IntentionInformationBean> CREATOR = new Creator<IntentionInformationBean>() {
        @Override
        public IntentionInformationBean createFromParcel(Parcel in) {
            return new IntentionInformationBean(in);
        }

        @Override
        public IntentionInformationBean[] newArray(int size) {
            return new IntentionInformationBean[size];
        }
    };

    public IntentionInformationBean() {
    }

    /**
     * Mirrors writeToParcel in order: id, tm, four strings, the flag byte, scenes, three status
     * ints, ground, feedbackValue, extendedField.
     */
    protected IntentionInformationBean(Parcel in) {
        id = in.readLong();
        tm = in.readLong();
        app = in.readString();
        origText = in.readString();
        session = in.readString();
        intent = in.readString();
        // Parcel has no boolean primitive here, so the flag travels as a byte; any nonzero byte
        // reads as true.
        isViaGreen = in.readByte() != 0;
        scenes = in.readString();
        sessionStatus = in.readInt();
        predictedSessionStatus = in.readInt();
        feedbackStatus = in.readInt();
        ground = in.readString();
        feedbackValue = in.readLong();
        extendedField = in.readString();
    }

    /**
     * Any new field has to go at the same position here and in the Parcel constructor, or an older
     * reader on the other side will misread everything after it.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(tm);
        dest.writeString(app);
        dest.writeString(origText);
        dest.writeString(session);
        dest.writeString(intent);
        dest.writeByte((byte) (isViaGreen ? 1 : 0));
        dest.writeString(scenes);
        dest.writeInt(sessionStatus);
        dest.writeInt(predictedSessionStatus);
        dest.writeInt(feedbackStatus);
        dest.writeString(ground);
        dest.writeLong(feedbackValue);
        dest.writeString(extendedField);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "IntentionInformationBean{" + "id=" + id + ", tm=" + tm + ", app='" + app + '\'' + ", origText='"
                + origText + '\'' + ", session='" + session + '\'' + ", intent='" + intent + '\'' + ", viaGreen="
                + isViaGreen + ", scenes='" + scenes + '\'' + ", sessionStatus=" + sessionStatus
                + ", predictedSessionStatus=" + predictedSessionStatus + ", feedbackStatus=" + feedbackStatus
                + ", ground='" + ground + '\'' + ", feedbackValue=" + feedbackValue + ", extendedField='"
                + extendedField + '\'' + '}';
    }
}
