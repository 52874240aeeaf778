package com.huawei.nb.searchmanager.utils;

import android.os.Parcel;
import android.os.SharedMemory;
import android.system.ErrnoException;

import com.huawei.nb.searchmanager.client.model.IndexData;
import com.huawei.nb.searchmanager.client.model.Recommendation;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Lists of records in shared memory, for the calls whose data is too large for a binder
 * transaction: an int count, then the records. An IndexData record is laid out as
 * IndexDataMapper.writeDocument lays out a document: its field count, then for each field the
 * length and UTF-8 bytes of its name and of its value, the score as a hex float. A Recommendation
 * record is its length and its parcel.
 */
public final class SharedMemoryHelper {
    private SharedMemoryHelper() {
    }

    public static List<IndexData> readIndexDataList(SharedMemory memory) throws ErrnoException {
        ByteBuffer buffer = memory.mapReadOnly();
        try {
            // This reads fields in exactly the order writeIndexDataList writes them. Any change to
            // one side must be made to the other.
            int count = buffer.getInt();
            // The count comes from the memory. A negative count makes ArrayList throw
            // IllegalArgumentException.
            List<IndexData> indexDataList = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                IndexData indexData = new IndexData();
                int fieldCount = buffer.getInt();
                for (int j = 0; j < fieldCount; j++) {
                    String name = readString(buffer);
                    String value = readString(buffer);
                    // Only the "score" field is parsed. Float.valueOf reads the hex form that
                    // Float.toHexString wrote, so the score comes back bit for bit. A score that
                    // is not a number throws NumberFormatException.
                    if ("score".equals(name)) {
                        indexData.put(name, Float.valueOf(value));
                    } else {
                        indexData.put(name, value);
                    }
                }
                indexDataList.add(indexData);
            }
            return indexDataList;
        } finally {
            // The buffer is unmapped even when a read throws, for example BufferUnderflowException
            // on short data. The memory itself stays open.
            SharedMemory.unmap(buffer);
        }
    }

    /**
     * Returns the bytes written; throws BufferOverflowException when the list does not fit.
     */
    public static int writeIndexDataList(List<IndexData> indexDataList, SharedMemory memory) throws ErrnoException {
        ByteBuffer buffer = memory.mapReadWrite();
        try {
            buffer.putInt(indexDataList.size());
            for (IndexData indexData : indexDataList) {
                // Null values are neither counted nor written, so the count matches the name/value
                // pairs that follow.
                int fieldCount = 0;
                for (Object value : indexData.getValues().values()) {
                    fieldCount += value == null ? 0 : 1;
                }
                buffer.putInt(fieldCount);
                for (Map.Entry<String, Object> field : indexData.getValues().entrySet()) {
                    Object value = field.getValue();
                    if (value == null) {
                        continue;
                    }
                    writeString(buffer, field.getKey());
                    // For example, 0.5f is written as "0x1.0p-1". Values of any other type are
                    // written through toString.
                    writeString(buffer, value instanceof Float ? Float.toHexString((Float) value) : value.toString());
                }
            }
            // The position counts every byte from the start of the mapping, the list count
            // included. One record with a 5-byte name and a 3-byte value takes 4 + 4 + 4+5 + 4+3 =
            // 24 bytes.
            return buffer.position();
        } finally {
            // The buffer is unmapped even after a BufferOverflowException. Whatever was written
            // before the overflow stays in the memory.
            SharedMemory.unmap(buffer);
        }
    }

    /**
     * Returns the bytes written; throws BufferOverflowException when the list does not fit.
     */
    public static int writeRecommendationList(List<Recommendation> recommendations, SharedMemory memory)
            throws ErrnoException {
        ByteBuffer buffer = memory.mapReadWrite();
        try {
            buffer.putInt(recommendations.size());
            for (Recommendation recommendation : recommendations) {
                // Each record gets its own parcel, which is recycled even when writing fails.
                Parcel parcel = Parcel.obtain();
                try {
                    recommendation.writeToParcel(parcel, 0);
                    byte[] bytes = parcel.marshall();
                    // The length comes first, so a reader knows how many bytes belong to each
                    // record.
                    buffer.putInt(bytes.length);
                    buffer.put(bytes);
                } finally {
                    parcel.recycle();
                }
            }
            return buffer.position();
        } finally {
            SharedMemory.unmap(buffer);
        }
    }

    public static void releaseMemory(SharedMemory memory) {
        // Null is accepted, so this can be called from a finally block whether or not the memory
        // was ever created.
        if (memory != null) {
            memory.close();
        }
    }

    private static String readString(ByteBuffer buffer) {
        // A negative length throws NegativeArraySizeException. A length past the end of the buffer
        // throws BufferUnderflowException.
        byte[] bytes = new byte[buffer.getInt()];
        buffer.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static void writeString(ByteBuffer buffer, String text) {
        // The length counts UTF-8 bytes, not chars. For example, "é" takes 2 bytes.
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        buffer.putInt(bytes.length);
        buffer.put(bytes);
    }
}
