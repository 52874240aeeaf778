package com.huawei.poisson.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Generates the lower-case hex MD5 of an id string.
 */
public class GenMd5 {
    /**
     * One digest is shared by every caller and MessageDigest is not thread-safe, so calls that
     * use it are synchronized.
     */
    private static final MessageDigest md;

    static {
        MessageDigest tmp = null;
        try {
            tmp = MessageDigest.getInstance("MD5");
        } catch (final NoSuchAlgorithmException exception) {
            throw new RuntimeException("Init MD5 instance fail!");
        }

        md = tmp;
    }

    public static synchronized String ConvertId2Md5(String file) {
        // getBytes uses the platform default charset.
        md.update(file.getBytes());
        final byte[] md5Byte = md.digest();
        final StringBuilder retSb = new StringBuilder();
        for (int index = 0; index < md5Byte.length; index++) {
            final int number = md5Byte[index] & 0xff;
            // Pads single-digit bytes with a leading zero, so 0x0a gives "0a" and the result is
            // always 32 hex characters.
            if (number < 0x10) {
                retSb.append(0x0);
            }
            retSb.append(Integer.toString(number, 0x10));
        }
        return retSb.toString();
    }
}
