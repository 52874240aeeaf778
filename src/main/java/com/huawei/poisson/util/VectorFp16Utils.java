/*
 * Converts floats to IEEE 754 half precision. toHalf maps one float's bits to a 16-bit half, and
 * toHalfBytes packs the results two bytes per value, high byte first, so n floats give 2n bytes.
 */
package com.huawei.poisson.util;

public class VectorFp16Utils {
    public static byte[] toHalfBytes(float... floats) {
        short[] halfs = new short[floats.length];
        for (int i = 0; i < floats.length; i++) {
            halfs[i] = toHalf(floats[i]);
        }
        byte[] bs = new byte[floats.length << 1];
        for (int i = 0; i < halfs.length; i++) {
            bs[i * 2] = (byte) ((halfs[i] >> 8) & 0xFF);
            bs[i * 2 + 1] = (byte) (halfs[i] & 0xFF);
        }
        return bs;
    }

    public static short toHalf(float fval) {
        int fbits = Float.floatToRawIntBits(fval);
        int sign = fbits >>> 31;
        int exponent = fbits >>> 23 & 0xff;
        int mantissa = fbits & 0x7fffff;
        int outExponent = 0;
        int outMantissa = 0;

        if (exponent == 0xff) {
            // NaN or infinity; NaN becomes a canonical quiet NaN
            outExponent = 0x1f;
            outMantissa = mantissa != 0 ? 0x200 : 0;
        } else {
            // Re-biases the exponent from the float bias of 127 to the half bias of 15. For
            // example, 1.0f has exponent 127, which becomes 15 and encodes as 0x3C00.
            exponent = exponent - 127 + 15;
            if (exponent >= 0x1f) {
                // overflow, becomes infinity
                outExponent = 0x1f;
            } else if (exponent <= 0) {
                if (exponent >= -10) {
                    // subnormal half, round to nearest even
                    mantissa |= 0x800000;
                    // The implicit leading bit is restored and then shifted out with the exponent
                    // deficit, so the result counts units of 2^-24.
                    int shift = 14 - exponent;
                    outMantissa = mantissa >> shift;
                    int lowBits = mantissa & ((1 << shift) - 1);
                    if (lowBits + (outMantissa & 1) > 1 << (shift - 1)) {
                        outMantissa++;
                    }
                }
                // else too small, becomes +/-0
            } else {
                // normalized value, round to nearest even; a carry moves into the exponent
                outExponent = exponent;
                outMantissa = mantissa >> 13;
                // Adds 1 when the dropped 13 bits exceed half a unit, or equal it while the kept
                // low bit is odd; this is round half to even.
                if ((mantissa & 0x1fff) + (outMantissa & 1) > 0x1000) {
                    outMantissa++;
                }
            }
        }
        // The exponent and mantissa are added rather than or-ed, so a rounding carry out of the
        // 10-bit mantissa increments the exponent, possibly up to infinity.
        return (short) (sign << 15 | (outExponent << 10) + outMantissa);
    }
}
