package com.sdk;

import java.nio.charset.StandardCharsets;

/**
 * Hex, ASCII and BCD conversions used to build and read the TLV strings.
 */
public class Util {

    /**
     * Upper-case hex of the whole array, two digits a byte.
     */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length << 1);
        for (byte b : bytes) {
            out.append(String.format("%02X", b & 0xFF));
        }
        return out.toString();
    }

    /**
     * Bytes of a hex string, upper or lower case.
     */
    public static byte[] stringToHexByte(String hex) {
        byte[] out = new byte[hex.length() >> 1];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(hex.substring(i << 1, (i << 1) + 2), 16);
        }
        return out;
    }

    /**
     * ASCII of value as hex, cut or zero-padded to size bytes.
     */
    public static String stringToHexAscii(String value, int size) {
        byte[] out = new byte[size];
        byte[] ascii = value.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(ascii, 0, out, 0, Math.min(ascii.length, size));
        return bytesToHexString(out);
    }

    /**
     * ASCII text of a hex string, up to its first 00 byte.
     */
    public static String hexStringtoAscii(String hex) {
        byte[] bytes = stringToHexByte(hex);
        int len = 0;
        while (len < bytes.length && 0 != bytes[len]) {
            len++;
        }
        return new String(bytes, 0, len, StandardCharsets.US_ASCII);
    }

    /**
     * Value of a BCD byte: 0x25 gives 25.
     */
    public static byte fromBCDtoByte(byte bcd) {
        return (byte) (((bcd >> 4) & 0x0F) * 10 + (bcd & 0x0F));
    }

    /**
     * BCD digits of a value as hex: 25 gives "25".
     */
    public static String fromBytetoBCD(byte value) {
        return String.format("%02d", value);
    }
}
