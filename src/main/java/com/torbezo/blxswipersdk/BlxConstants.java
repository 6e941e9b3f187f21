/*
 * Seven-byte head constant for BLX framing, kept separate from the two-byte ANF head.
 */
package com.torbezo.blxswipersdk;

public class BlxConstants {
    public static final byte[] BLX_PACKAGE_HEAD = {0x42, 0x4c, 0x55, 0x45, 0x53, 0x59, 0x4e}; // BLUESYN
}
