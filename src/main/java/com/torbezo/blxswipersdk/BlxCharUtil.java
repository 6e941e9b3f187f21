/*
 * Conversions between byte arrays and hex text for the swiper code.
 */
package com.torbezo.blxswipersdk;

public class BlxCharUtil {

    // 前 n 个字节的大写十六进制串
    public static String HexToAscii(byte[] data, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(String.format("%02X", data[i] & 0xFF));
        }
        return sb.toString();
    }

    // 十六进制串转字节，末尾多一个 0 字节（调用方都去掉最后一个字节）
    public static byte[] String2Hex(String hex) {
        // For "0A1B" the array has three bytes: 0x0A, 0x1B and a trailing 0. An odd-length string
        // loses its last digit, so "0A1" gives 0x0A and 0.
        byte[] data = new byte[hex.length() / 2 + 1];
        for (int i = 0; i < data.length - 1; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return data;
    }

    public static int FromHexByteToInt(byte b) {
        return b & 0xFF;
    }
}
