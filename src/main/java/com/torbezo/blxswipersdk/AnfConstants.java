/*
 * Byte constants for ANF-framed exchanges: the two-byte packet head, two-byte command codes, three
 * complete request packets and three two-byte status words. Nothing builds the packets from the
 * codes, so a change to a command code must be repeated by hand in its packet.
 */
package com.torbezo.blxswipersdk;

public class AnfConstants {
    public static final byte[] ANF_PACKAGE_HEAD = {0x41, 0x46}; // AF
    // 包中第 5、6 字节的命令码（取自 TradeCommand 组的命令）
    public static final byte[] bAnfCommandGetCardType = {(byte) 0xD1, 0x21};
    public static final byte[] bAnfCommandGetIcData = {0x1C, 0x05};
    public static final byte[] bAnfCommandImportWorkKey = {0x1E, 0x04};
    // 以下命令码、报文和状态字无法从 TradeCommand 读出，为自选值：命令码与上面同组，
    // 报文与 checkCosVersion 的命令同格式（"AF"、长度、0x2F、命令、参数、0x03、LRC），
    // 状态字与 TradeCommand 的 BLX 状态码一致（0x9000、0x6E08、0x6E03）
    public static final byte[] bAnfCommandGetMcData = {0x1C, 0x04};
    public static final byte[] bAnfCommandGetTerminalInfo = {(byte) 0xF1, 0x02};
    public static final byte[] bAnfCommandCancelSwiper = {(byte) 0xD1, 0x22};
    /**
     * In each full packet, the bytes at 0-based indices 5 and 6 repeat a command constant above.
     * For example, READ_MC holds 0x1C 0x04, the same as bAnfCommandGetMcData.
     */
    public static final byte[] ANF_PACKAGE_READ_MC = {0x41, 0x46, 0x00, 0x04, 0x2F, 0x1C, 0x04, 0x02, 0x03, 0x31};
    public static final byte[] ANF_PACKAGE_READ_TERM_INFO = {0x41, 0x46, 0x00, 0x04, 0x2F, (byte) 0xF1, 0x02, 0x02, 0x03, (byte) 0xDA};
    public static final byte[] ANF_PACKAGE_CANCEL_SWIPER = {0x41, 0x46, 0x00, 0x04, 0x2F, (byte) 0xD1, 0x22, 0x02, 0x03, (byte) 0xDA};
    public static final byte[] kAnfSwSuccess = {(byte) 0x90, 0x00};
    public static final byte[] kAnfSwHasIc = {0x6E, 0x08};
    public static final byte[] kAnfWaitTimeOut = {0x6E, 0x03};
}
