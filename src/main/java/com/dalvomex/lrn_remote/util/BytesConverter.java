package com.dalvomex.lrn_remote.util;

import java.security.SecureRandom;

/**
 * Conversions between bytes, hex text and numbers. Multi-byte numbers are little-endian, as the
 * node lays out its fields.
 */
public class BytesConverter {
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    private static final SecureRandom random = new SecureRandom();

    public static String ByteArrayToHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The high nibble comes first, in upper case, so 0xA5 gives "A5". Masking after the
            // shift removes sign bits.
            hex.append(HEX_DIGITS[(b >> 4) & 0x0F]).append(HEX_DIGITS[b & 0x0F]);
        }
        return hex.toString();
    }

    public static byte[] hexStringToByteArray(String hex) {
        // An odd last character is dropped, and a non-hex pair throws NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * Returns numberOfBytes random bytes as hex text, two characters a byte.
     */
    public static String RandomHexString(int numberOfBytes) {
        // For example, 16 bytes give 32 hex characters.
        byte[] bytes = new byte[numberOfBytes];
        random.nextBytes(bytes);
        return ByteArrayToHexString(bytes);
    }

    public static int bytesToInt(byte[] buffer, int idx) {
        return bytesToInt(buffer, idx, 4);
    }

    /**
     * Reads length bytes from idx; below 4 bytes the value is unsigned.
     */
    public static int bytesToInt(byte[] buffer, int idx, int length) {
        // With 4 bytes the cast keeps the low 32 bits, so FF FF FF FF gives -1.
        return (int) bytesToLong(buffer, idx, length);
    }

    public static short bytesToShort(byte[] buffer, int idx) {
        // The cast makes the result signed: FF 7F gives 32767 and 00 80 gives -32768.
        return (short) bytesToLong(buffer, idx, 2);
    }

    /**
     * Reads length bytes from idx as an unsigned value.
     */
    public static long bytesToLong(byte[] buffer, int idx, int length) {
        long value = 0;
        // Reading starts at the highest index, which is little-endian: 2A 01 gives 0x012A = 298.
        for (int i = length - 1; i >= 0; i--) {
            value = (value << 8) | (buffer[idx + i] & 0xFF);
        }
        return value;
    }
}
