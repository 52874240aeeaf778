/*
 * Holds a word found by text analysis, with its type and its start and end offsets in the analysed
 * text, and moves it between processes as a Parcelable.
 */
package com.huawei.nb.searchmanager.client;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A word that text analysis found, with its place in the text.
 */
public class Word implements Parcelable {
    public static final Creator<Word> CREATOR = new Creator<Word>() {
        @Override
        public Word createFromParcel(Parcel in) {
            // Reads two strings and then two ints, the same order writeToParcel writes them. A
            // Parcel holds no field names, so a change to the order in one method must be made in
            // the other.
            Word word = new Word();
            word.wordText = in.readString();
            word.wordType = in.readString();
            word.startOffset = in.readInt();
            word.endOffset = in.readInt();
            return word;
        }

        @Override
        public Word[] newArray(int size) {
            return new Word[size];
        }
    };

    private String wordText;
    private String wordType;
    private int startOffset;
    private int endOffset;

    public String getWordText() {
        return wordText;
    }

    public String getWordType() {
        return wordType;
    }

    public int getStartOffset() {
        return startOffset;
    }

    public int getEndOffset() {
        return endOffset;
    }

    public void setWordText(String wordText) {
        this.wordText = wordText;
    }

    public void setWordType(String wordType) {
        this.wordType = wordType;
    }

    /**
     * The offsets are stored exactly as given; nothing here checks that the start is not past the
     * end.
     */
    public void setStartOffset(int startOffset) {
        this.startOffset = startOffset;
    }

    public void setEndOffset(int endOffset) {
        this.endOffset = endOffset;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(wordText);
        dest.writeString(wordType);
        dest.writeInt(startOffset);
        dest.writeInt(endOffset);
    }
}
