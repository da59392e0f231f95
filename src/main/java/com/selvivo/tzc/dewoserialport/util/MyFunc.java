/*
 * Converts hex text to bytes, two digits of either case per byte, and one byte back to two
 * upper-case digits.
 */
package com.selvivo.tzc.dewoserialport.util;

public class MyFunc {

    //十六进制字符串转字节数组（"1a540d" 或 "1A550D"）
    public static byte[] HexToByteArr(String inHex) {
        // The length is halved down, so an odd-length string loses its last digit.
        byte[] result = new byte[inHex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(inHex.substring(2 * i, 2 * i + 2), 16);
        }
        return result;
    }

    //字节转两位大写十六进制
    public static String Byte2Hex(byte inByte) {
        return String.format("%02X", inByte);
    }
}
