package com.torbezo.blxswipersdk;

import android.bluetooth.BluetoothSocket;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class TradeCommand {
    /**
     * Values produced by checkCosVersion(byte[]) and stored in mCurrentCosVersion: a Blx head
     * gives 0x41, an Anf head 0x42 and anything else 0x40; the routing methods take the Anf branch
     * only for 0x42.
     */
    public static final int BlxCosVersionAnf = 0x42;
    public static final int BlxCosVersionBlx = 0x41;
    public static final int BlxCosVersionNone = 0x40;
    /**
     * Status words are compared with the last two reply bytes as read by CheckSW, so a reply
     * ending 0x90 0x00 yields 0x9000; CARD_SUCCESS and SCARD_S_SUCCESS are the same value, as are
     * the two 0x6E05 constants.
     */
    private static final int CARD_SUCCESS = 0x9000; //刷卡或插卡的命令流程成功
    private static final int CARD_TYPE_FJ = 0x6e0a; //FJ 卡
    private static final int ERROR_DES3_CAL = 0x4000; //3DES计算异常
    private static final int ERROR_GET_CARD_STATUS = 0x6E05; //获取标签错误，该错误是获取状态失败的默认错误
    private static final int ERROR_GET_MEGCARD_DATA = 0x6E05; //获取磁条卡数据错误
    /**
     * returnError reports this as 0x5006 and ERROR_SEND_CMD as 0x5005, while ImportMainKey calls
     * onDidResponse directly and so reports 0x3000 unchanged.
     */
    private static final int ERROR_PARA_Len_ERROR = 0x3000; //参数长度错误
    private static final int ERROR_RECIEVE_DATA_EXCEPTION = 0x2001; //接收数据异常
    private static final int ERROR_RECIEVE_DATA_LEN = 0x2002; //接收长度小于2
    private static final int ERROR_SEND_CMD = 0x3E8; //发送命令错误
    /**
     * Sent when no byte arrives within the receive thread's wait, and also by consumeRecvBlx when
     * a Blx frame declares fewer than two payload bytes.
     */
    private static final int ERROR_TIME_OUT = 0x2000; //超时错误
    private static final int ICCARD_INSERTED = 0x6E04; //有卡插入
    private static final int ICCARD_INTERFACE_EXIST = 0x6E08; //已接IC卡借口，降级到磁条卡
    private static final int PIN_CANCEL = 0x6E0B; //pin键盘取消
    private static final int RECEIVE_TRADING_CANCEL_COMMAND = 0x6E07; //收到交易取消命令
    private static final int SCARD_S_SUCCESS = 0x9000; //命令指令成功以及功能结果成功
    private static final int SWIPER_TIMEOUT = 0x6e03; //刷卡器等待超时。
    private static String TAG = "TradeCommand";
    /**
     * Set by anfSwiperFlow from the card-type reply, 1 for MC and 2 for IC;
     * anfTradeReadTermInfoFlow chooses the next data request from it.
     */
    private int mAnfCardType; // ANF 模式交易中的卡类型
    private String mAnfDateTime;
    private String mAnfMoney;
    /**
     * Callbacks are skipped while this is null, so commands still run but their results are
     * dropped.
     */
    BlxTradeCommandListener mListener = null;
    /**
     * Scratch buffer for the fixed Blx trade commands; blxTransmitData copies it into its own
     * frame and writes synchronously, so reusing it after a send does not change what went out.
     */
    private byte[] bSendBuffer = null;
    private int s_time_out = 3000;
    /**
     * Supplies both streams; each send and each receive thread fetches them from the socket anew.
     */
    private BluetoothSocket m_socket = null;
    private InputStream m_istream = null;
    private InputStream is = null;
    private String tlvStr = "";
    private byte bResult = 0;
    private byte[] sbuff = null;
    private byte[] rbuff = null;
    boolean isCancelTrade = false;
    private boolean isFj = false;
    /**
     * Stays BlxCosVersionNone until a reply to checkCosVersion() is classified, so before that
     * every routing method takes the Blx branch.
     */
    private int mCurrentCosVersion = BlxCosVersionNone;
    /**
     * True from the moment an Anf trade asks for terminal info until that reply arrives;
     * anfCancelTrade refuses to cancel while it is set.
     */
    private boolean isTradeGetTerm = false;
    /**
     * Operation whose reply is awaited; it selects the handler in consumeRecvBlx or
     * consumeRecvAnf, with 1 to 7 for Blx operations, 48 to 54 for Anf ones and 0 for idle, and
     * the receive thread reports timeouts only while it is non-zero.
     */
    private int currentOp = 0;
    private int lastOp;
    private int lastSwiperTag;
    /**
     * Step of the Blx trade whose reply swiperFlow expects: 1 card status, 0 swiper serial, 2 MC
     * data, 7 device serial, 3 and 4 terminal info, 5 and 6 consume commands; each send method
     * sets it before transmitting.
     */
    private int swiperTag = 0;
    /**
     * Card kind chosen in getCardStatusProcess, 0 for MC and 1 for IC or FJ; it decides what
     * follows the serial read in getSerialSwiperProcess.
     */
    private byte data_type;
    /**
     * Collect the decoded fields of an IC trade and an MC trade; the same map objects go to
     * onDidSwiper and are cleared when the next card of that kind is detected, so a listener that
     * keeps the reference sees it change.
     */
    private Map g_ic_map;
    private Map g_meg_map;
    /**
     * One Runnable shared by every receive thread; each send wraps it in a new Thread.
     */
    private ReceiveThreads receiveThreads;
    private String trans_money;
    private String date_time;
    /**
     * Chooses which MC data request getMegCardData sends; startTrade sets it from cardIsChiper.
     */
    private boolean isCardChiper;


    /**
     * Buffers and maps are allocated once per instance; data_type starts at 2, a value for which
     * getSerialSwiperProcess sends no follow-up command.
     */
    public TradeCommand(BluetoothSocket socket) {
        bSendBuffer = new byte[512];
        sbuff = new byte[144];
        rbuff = new byte[1024];
        m_socket = socket;
        data_type = 2;
        s_time_out = 300;
        g_ic_map = new HashMap<String, String>();
        g_meg_map = new HashMap<String, String>();
        receiveThreads = new ReceiveThreads(s_time_out);
    }

    public void setListener(BlxTradeCommandListener listener) {
        mListener = listener;
    }

    public int getCurrentCosVersion() {
        return mCurrentCosVersion;
    }

    /**
     * Joins the first two payload bytes high byte first, so 0x90 0x00 becomes 0x9000, and reports
     * it under the current operation; used for the Blx key-import replies.
     */
    public void sendResCode(byte[] sw) {
        int res = sw[0] & 0xFF;
        res <<= 8;
        res += sw[1] & 0xFF;
        if (mListener != null) {
            // 透传给外层
            mListener.onDidResponse(res, currentOp);
        }
    }

    /**
     * Holds the hex text from the last IC consume step (5 or 6) of the Blx chain.
     */
    public String getTLVResult() {
        return tlvStr;
    }

    public byte getProcessResult() {
        return bResult;
    }

    public boolean checkSYN(byte[] data)// 校验包头是否为 BLUESYN
    {
        // Arrays.copyOf pads a shorter array with zeros, so a short buffer compares unequal
        // instead of throwing.
        byte[] tmp_data = Arrays.copyOf(data, 7);
        return Arrays.equals(BlxConstants.BLX_PACKAGE_HEAD, tmp_data);
    }

    /**
     * The arguments are placed in reverse order, so swiperFlow, which passes the last byte as sw1,
     * gets the second-to-last byte as the high byte: a reply ending 6E 04 is rendered as hex text
     * and parsed base 16 to 0x6E04.
     */
    public int CheckSW(byte sw1, byte sw2) {
        byte[] SW = {sw2, sw1};
        return Integer.valueOf(BlxCharUtil.HexToAscii(SW, 2), 16);
    }

    /**
     * Same reversal as CheckSW: consumeRecvBlx passes buffer[8] then buffer[7], so buffer[7]
     * becomes the high byte of the length.
     */
    public int getLens(byte len1, byte len2) {
        byte[] len = {len2, len1};
        return Integer.valueOf(BlxCharUtil.HexToAscii(len, 2), 16);
    }

    /**
     * Writes the frame synchronously, then starts one new receive thread; callers set currentOp
     * and swiperTag before calling because the reply is routed by their values when it arrives.
     */
    private void SCardTransmit(byte[] sendData, short sendLen, int time_out) {
        m_istream = null;
        s_time_out = time_out;
        blxTransmitData(sendData, sendLen);
        Thread thread = new Thread(receiveThreads);
        thread.start();
    }


    private void blxTransmitData(byte[] sendData, short sendLen) // 按照蓝雪数据格式向蓝牙设备发送数据包
    {
        byte[] buffer = new byte[512];// 最长一包值为255+9

        try {
            OutputStream m_ostream = m_socket.getOutputStream();
            // 数据前加 BLUESYN 字符
            buffer[0] = 0x42;
            buffer[1] = 0x4c;
            buffer[2] = 0x55;
            buffer[3] = 0x45;
            buffer[4] = 0x53;
            buffer[5] = 0x59;
            buffer[6] = 0x4e;
            // Length域 2 BYTE
            buffer[7] = (byte) ((sendLen >> 8) & 0xFF);
            buffer[8] = (byte) (sendLen & 0xFF);
            // 数据
            System.arraycopy(sendData, 0, buffer, 9, sendLen);
            m_ostream.write(buffer, 0, (sendLen + 9));
            m_ostream.flush();
        } catch (IOException e) {
            // On a write failure the listener gets 0x5006 and currentOp returns to idle.
            LogUtils.e(TAG, "发送数据失败");
            if (mListener != null) {
                mListener.onDidResponse(0x5006, currentOp);
                currentOp = 0;
            }
        }
    }

    /**
     * 取得终端信息
     */
    public void SendReadTerminalInfoP100P100() {
        // IC chain step 3, sent once the device serial is stored under 9F1E; a success reply leads
        // on to SendReadTerminalInfoP100P101.
        swiperTag = 3;
        Arrays.fill(bSendBuffer, (byte) 0);
        bSendBuffer[0] = 0x7E;
        bSendBuffer[1] = 0x10;
        bSendBuffer[2] = 0x00;
        bSendBuffer[3] = 0x00;
        bSendBuffer[4] = 0x00;
        int dwSendLength = 5;
        SCardTransmit(bSendBuffer, (short) dwSendLength, s_time_out);
    }

    private void SendReadTerminalInfoP100P101() {
        // Step 4: for FJ cards the length byte becomes 3 and the first three bytes converted from
        // date_time follow the header, making an 8-byte command; other cards send the bare 5-byte
        // header.
        swiperTag = 4;
        Arrays.fill(bSendBuffer, (byte) 0);
        bSendBuffer[0] = 0x7E;
        bSendBuffer[1] = 0x10;
        bSendBuffer[2] = 0x00;
        bSendBuffer[3] = 0x01;
        bSendBuffer[4] = 0x00;
        int dwSendLength;
        if (isFj) {
            bSendBuffer[4] = 0x03;
            byte[] temp = BlxCharUtil.String2Hex(date_time);
            System.arraycopy(temp, 0, bSendBuffer, 11, 3); //将交易时间添加到这个指令中去
            bSendBuffer[5] = temp[0];
            bSendBuffer[6] = temp[1];
            bSendBuffer[7] = temp[2];
            dwSendLength = 8;
            SCardTransmit(bSendBuffer, (short) dwSendLength, s_time_out);
        } else {
            dwSendLength = 5;
            SCardTransmit(bSendBuffer, (short) dwSendLength, s_time_out);
        }
    }

    private void SendConsumeCmdP100P200(String Prices, String datetime) {
        // Step 5 carries 12 data bytes, the six amount bytes at offset 5 and six date-time bytes
        // at offset 11, for 17 in all; blxStartTrade has checked both strings are 12 characters,
        // so each yields the six bytes copied.
        swiperTag = 5;
        bSendBuffer[0] = 0x7E;
        bSendBuffer[1] = 0x41;
        bSendBuffer[2] = 0x00;
        bSendBuffer[3] = 0x00;
        bSendBuffer[4] = 12;
        byte[] temp = BlxCharUtil.String2Hex(Prices); //数据格式转换
        System.arraycopy(temp, 0, bSendBuffer, 5, 6);
        temp = BlxCharUtil.String2Hex(datetime);
        System.arraycopy(temp, 0, bSendBuffer, 11, 6);
        int dwSendLength = 17;
        SCardTransmit(bSendBuffer, (short) dwSendLength, s_time_out);
    }

    private void SendConsumeCmdP100P201() {
        // Step 6 asks for the remaining data once the step-5 reply has been merged into g_ic_map.
        swiperTag = 6;
        bSendBuffer[0] = 0x7E;
        bSendBuffer[1] = 0x41;
        bSendBuffer[2] = 0x00;
        bSendBuffer[3] = 0x01;
        bSendBuffer[4] = 0x00;
        int dwSendLength = 5;
        SCardTransmit(bSendBuffer, (short) dwSendLength, s_time_out);
    }

    public void ImportMainKey(String mkey) {
        // Accepts exactly 40 hex characters, 20 bytes, placed after a header whose length byte
        // 0x14 is 20, for 25 bytes in all; any other length is reported at once without contacting
        // the device.
        currentOp = 1;
        byte[] cmd = new byte[40];
        int len = mkey.length(); // 应该是40位的长
        if (len != 40) {
            if (mListener != null) {
                mListener.onDidResponse(ERROR_PARA_Len_ERROR, currentOp);
            }
        } else {
            byte[] temp = BlxCharUtil.String2Hex(mkey); //数据格式转换
            cmd[0] = 0x7E;
            cmd[1] = 0x50;
            cmd[2] = 0x00;
            cmd[3] = 0x00;
            cmd[4] = 0x14;
            System.arraycopy(temp, 0, cmd, 5, len / 2);
            int dwSendLength = 25;
            SCardTransmit(cmd, (short) dwSendLength, s_time_out);
        }
    }

    /**
     * Maps the two internal codes to listener codes (0x3E8 to 0x5005, 0x3000 to 0x5006) and passes
     * every other code through unchanged.
     */
    private void returnError(int error, int op) {
        LogUtils.logFunc(TAG);
        if (error == ERROR_SEND_CMD) {
            error = 0x5005;
        }
        if (error == ERROR_PARA_Len_ERROR) {
            error = 0x5006;
        }

        if (mListener != null) {
            mListener.onDidResponse(error, op);

        }
    }

    /**
     * All three keys must be 40 characters; the Anf builder receives them in pin, mac, mcc order
     * while the Blx builder takes pin, mcc, mac, matching how each command lays them out.
     */
    public void ImportWorkingKeyChiper(String Pinkey, String MccKey, String MacKey) {
        boolean keyFormat = true;
        keyFormat &= (Pinkey.length() == 40);
        keyFormat &= (MccKey.length() == 40);
        keyFormat &= (MacKey.length() == 40);
        if (!keyFormat) {
            returnError(ERROR_PARA_Len_ERROR, currentOp);
        } else {
            if (mCurrentCosVersion == BlxCosVersionAnf) {
                anfImportWorkKey(Pinkey, MacKey, MccKey);
            } else {
                blxImportWorkKey(Pinkey, MccKey, MacKey);
            }
        }
    }

    private void blxImportWorkKey(String Pinkey, String MccKey, String MacKey) {
        currentOp = 2;
        // Three 20-byte keys at offsets 5, 25 and 45 under the length byte 0x3C (60), so 65 bytes
        // are sent; the reply goes through sendResCode.
        byte[] cmd = new byte[128];
        byte[] pinChiper = BlxCharUtil.String2Hex(Pinkey);
        byte[] mccChiper = BlxCharUtil.String2Hex(MccKey);
        byte[] macChiper = BlxCharUtil.String2Hex(MacKey);
        cmd[0] = 0x7E;
        cmd[1] = 0x51;
        cmd[2] = 0x00;
        cmd[3] = 0x00;
        cmd[4] = 0x3C;
        System.arraycopy(pinChiper, 0, cmd, 5, 20);
        System.arraycopy(mccChiper, 0, cmd, 25, 20);
        System.arraycopy(macChiper, 0, cmd, 45, 20);
        System.out.print("loadWorking key Plain cmd = " + BlxCharUtil.HexToAscii(cmd, 65));
        int dwSendLength = 65;
        SCardTransmit(cmd, (short) dwSendLength, s_time_out);
    }


    // 刷卡流程主要流程
    private void swiperFlow(byte[] response) {
        // Dispatches one Blx trade reply by swiperTag, with the status word in the last two
        // payload bytes; a cancel status ends the trade at any step. Success at each step sends
        // the next command, which resets swiperTag, so the chain advances one reply at a time: 1,
        // 0, 2 for MC; 1, 0, 7, 3, 4, 5, 6 for IC; 1, 4, 5, 6 for FJ.
        LogUtils.logFunc(TAG);
        byte sw1 = response[response.length - 1];
        byte sw2 = response[response.length - 2];
        int res = CheckSW(sw1, sw2);//查询pos机响应状态
        LogUtils.d(TAG, "res : " + String.format("%02x", res));
        LogUtils.d(TAG, "swiperTag : " + swiperTag);
        if (res == RECEIVE_TRADING_CANCEL_COMMAND) {
            if (mListener != null) {
                mListener.onDidCanelSwiper(true);
            }
            // Clearing both fields returns the object to idle so a new trade can start.
            currentOp = 0;
            swiperTag = 0;
        } else if (swiperTag == 0) {
            LogUtils.i(TAG, "-- GET KSN");
            getSerialSwiperProcess(response, res);
        } else if (swiperTag == 1) {
            getCardStatusProcess(res);
        } else if (swiperTag == 2) {
            getMcDataProcess(response, res);
        } else if (3 == swiperTag) {
            if (res != CARD_SUCCESS) {
                returnError(ERROR_SEND_CMD, currentOp);
            } else {
                if (mListener != null) {
                    mListener.onDidProcessIc(0x5003);
                }
                SendReadTerminalInfoP100P101();
            }
        } else if (4 == swiperTag) {
            if (res != CARD_SUCCESS) {
                returnError(ERROR_SEND_CMD, currentOp);
            } else {
                if (isFj) {
                    if (processP00P01(response)) {
                        SendConsumeCmdP100P200(trans_money, date_time);
                    }
                } else {
                    SendConsumeCmdP100P200(trans_money, date_time);
                }
            }
        } else if (5 == swiperTag) {
            byte[] resCode = new byte[2];
            System.arraycopy(response, response.length - 2, resCode, 0, 2);
            // Checked before the general failure so that 0x6E 0x0B in the status position is
            // reported as PIN_CANCEL and ends the operation.
            if ((resCode[0] == 0x6E) && (resCode[1] == 0x0B)) {
                returnError(PIN_CANCEL, currentOp);
                currentOp = 0;
            } else if (res != SCARD_S_SUCCESS) {
                returnError(ERROR_SEND_CMD, currentOp);
            } else {
                // tlvbuff starts at payload byte 1, and only response.length - 3 bytes are
                // rendered, stopping just before the status word: a 20-byte reply contributes
                // bytes 1 to 17.
                byte[] tlvbuff = new byte[response.length];
                System.arraycopy(response, 1, tlvbuff, 0, response.length - 2);
                tlvStr = BlxCharUtil.HexToAscii(tlvbuff, response.length - 3);
                List tlvlist = TLVUtil.decodingTLV(tlvStr);
                String[] tlv;
                for (int i = 0; i < tlvlist.size(); i++) {
                    tlv = (String[]) tlvlist.get(i);
                    g_ic_map.put(tlv[0], tlv[0] + tlv[1] + tlv[2]);
                }
                if (mListener != null) {
                    mListener.onDidProcessIc(0x5004);
                }
                SendConsumeCmdP100P201();
            }
        } else if (6 == swiperTag)
        {
            if (res != SCARD_S_SUCCESS) {
                returnError(ERROR_SEND_CMD, currentOp);
            } else {
                // Unlike step 5, this renders from byte 0, keeping everything except the two
                // status bytes.
                tlvStr = BlxCharUtil.HexToAscii(response, response.length - 2);
                List tlvlist = TLVUtil.decodingTLV(tlvStr);
                String[] tlv;
                for (int i = 0; i < tlvlist.size(); i++) {
                    tlv = (String[]) tlvlist.get(i);
                    g_ic_map.put(tlv[0], tlv[0] + tlv[1] + tlv[2]);
                }
                if (mListener != null) {
                    // Kind 1 marks IC data; getMcDataProcess delivers MC data with 0.
                    mListener.onDidSwiper(g_ic_map, 1);
                }
            }
        } else if (7 == swiperTag) {
            if (res != SCARD_S_SUCCESS) {
                returnError(ERROR_SEND_CMD, currentOp);
            } else {
                // The first 11 payload bytes are rendered as hex text, and characters 4 and 5, the
                // third byte, are replaced by 08 before the result is stored under 9F1E.
                String serialNo = BlxCharUtil.HexToAscii(response, 11);
                String serialNoData = serialNo.substring(0, 4) + "08" + serialNo.substring(6, serialNo.length());
                g_ic_map.put("9F1E", serialNoData); // FID 数据
                SendReadTerminalInfoP100P100(); // 读取终端信息
            }
        }
    }

    /**
     * Reads the FJ terminal-info reply through parseDeviceInfo: record 01 holds a length byte and
     * the serial, reported as UTF-8, and record 06 is cut to its own declared size and stored
     * under 9F1E. A missing record or a parse error reports 0x5005 and returns false, so
     * swiperFlow does not send step 5.
     */
    private boolean processP00P01(byte[] response) {
        LogUtils.d(TAG, "序列号数据 : " + LogUtils.hexString(response));
        byte[] serialTlvData = Arrays.copyOf(response, response.length - 2);
        HashMap<String, String> map = parseDeviceInfo(serialTlvData);
        String rawSerialS = map.get("01");
        if (rawSerialS == null) {
            returnError(ERROR_SEND_CMD, currentOp);
            return false;
        }
        byte[] rawSerialB = BlxCharUtil.String2Hex(rawSerialS);
        // The first byte of record 01 is its inner length, so bytes 1 to len form the serial; a
        // value 04 followed by four bytes yields those four bytes.
        int len = rawSerialB[0];
        rawSerialB = Arrays.copyOfRange(rawSerialB, 1, len + 1);
        LogUtils.d(TAG, "序列号 : " + LogUtils.hexString(rawSerialB));
        String serialStr;
        try {
            serialStr = new String(rawSerialB, "utf-8");
        } catch (UnsupportedEncodingException e) {
            LogUtils.e(TAG, "不该有的错误 UTF-8");
            returnError(ERROR_SEND_CMD, currentOp);
            return false;
        }
        if (mListener != null) {
            mListener.onDidGetSerialNumberInner(serialStr);
        }

        String fid = map.get("06");
        if (fid == null) {
            returnError(ERROR_SEND_CMD, currentOp);
            return false;
        }

        LogUtils.d(TAG, "fid == " + fid);
        len = 0;
        try {
            // Characters 4 and 5 of the hex value give a count n, and the first n + 3 bytes (2 ×
            // (n + 3) characters) are kept, so n = 5 keeps 16 characters; a short or non-hex value
            // throws and is reported as a failure.
            len = Integer.parseInt(fid.substring(4, 6), 16);
            g_ic_map.put("9F1E", fid.substring(0, (len + 3) * 2).toUpperCase());
        } catch (Exception e) {
            returnError(ERROR_SEND_CMD, currentOp);
            return false;
        }
        LogUtils.d(TAG, "FID == " + g_ic_map.get("9F1E"));
        return true;
    }

    /**
     * Walks flat records of a one-byte tag, a one-byte length and the value: 01 02 AA BB 06 01 CC
     * yields key 01 with the hexString of AA BB and key 06 with that of CC. Keys are two lowercase
     * hex digits, a repeated tag overwrites the earlier value, and null input gives an empty map.
     */
    private HashMap<String, String> parseDeviceInfo(byte[] data) {
        HashMap<String, String> map = new HashMap<String, String>();
        if (data == null) {
            return map;
        }
        int len = data.length;
        for (int index = 0; index < len; ) {
            int tag = data[index++];
            int length = data[index++];
            byte[] value = Arrays.copyOfRange(data, index, index + length);
            map.put(String.format("%02x", tag), LogUtils.hexString(value));
            index += length;
        }
        return map;
    }

    /**
     * Handles the step-0 reply: byte 0 is the serial length, checked against the bytes present
     * before copying, and the serial is reported as UTF-8. data_type then picks the next step: 0
     * requests MC data, 1 the device serial; any other value ends the chain here.
     */
    private void getSerialSwiperProcess(byte[] response, int res) {
        LogUtils.logFunc(TAG);
        if (res != SCARD_S_SUCCESS) {
            returnError(ERROR_SEND_CMD, currentOp);
            return;
        } else {
            int len = response[0];
            // A length byte above 127 reads as negative and is rejected here along with the
            // oversize case.
            if (len < 0 || len > response.length - 1) {
                returnError(ERROR_SEND_CMD, currentOp);
                return;
            }
            byte[] serial = new byte[len];
            System.arraycopy(response, 1, serial, 0, len);
            String serialStr;
            try {
                serialStr = new String(serial, "utf-8");
            } catch (UnsupportedEncodingException e) {
                LogUtils.e(TAG, "不该有的错误 UTF-8");
                returnError(ERROR_SEND_CMD, currentOp);
                return;
            }
            if (mListener != null) {
                mListener.onDidGetSerialNumberInner(serialStr);
            }
        }
        if (data_type == 0) {
            getMegCardData();
        } else if (data_type == 1) {
            GettermSerialNumber();
        }
    }

    // 取磁条卡信息
    private void getMcDataProcess(byte[] response, int res) {
        // On success the two bytes before the status word are checked for a PIN cancel, so a reply
        // 6E 0B 90 00 cancels. A body of exactly 6E 08 is reported as ICCARD_INTERFACE_EXIST; any
        // other body is TLV-decoded into g_meg_map and delivered with kind 0.
        LogUtils.logFunc(TAG);
        if (res == SCARD_S_SUCCESS) {
            byte[] resCode = new byte[2];
            System.arraycopy(response, response.length - 4, resCode, 0, 2);
            if ((resCode[0] == 0x6E) && (resCode[1] == 0x0B)) {
                returnError(PIN_CANCEL, currentOp);
                currentOp = 0;
            } else {
                byte[] result = new byte[response.length - 2];
                System.arraycopy(response, 0, result, 0, response.length - 2);
                if ((result.length == 2) && (result[0] == 0x6E) && (result[1] == 0x08)) {
                    LogUtils.e(TAG, "!!!! 卡片降级使用");
                    returnError(ICCARD_INTERFACE_EXIST, currentOp);
                } else {
                    String resStr = BlxCharUtil.HexToAscii(result, result.length);
                    List tlvlist = TLVUtil.decodingTLV(resStr);
                    String[] tlv;
                    for (int i = 0; i < tlvlist.size(); i++) {
                        tlv = (String[]) tlvlist.get(i);
                        g_meg_map.put(tlv[0], tlv[0] + tlv[1] + tlv[2]);
                    }
                    if (mListener != null) {
                        mListener.onDidSwiper(g_meg_map, 0);
                    }
                }
            }
        } else {
            // The same interface condition can also arrive as the status word itself rather than
            // as the body.
            if (ICCARD_INTERFACE_EXIST == res) {
                LogUtils.e(TAG, "!!! 卡片降级使用 2");
                returnError(ICCARD_INTERFACE_EXIST, currentOp);
            } else {
                LogUtils.e(TAG, "获取词条卡数据失败");
                returnError(res, currentOp);
            }
        }
    }

    /**
     * Branches on the card-status word: 0x9000 starts the MC chain and 0x6E04 the IC chain, both
     * through the swiper serial, while 0x6E0A (FJ) goes straight to step 4. Each card branch
     * clears only the map it will fill and reports a progress code; PIN cancel, swiper timeout and
     * other codes end the trade, and unknown codes are reported as 0x6E05.
     */
    private void getCardStatusProcess(int res) {
        LogUtils.logFunc(TAG);
        if (res == CARD_SUCCESS) {
            LogUtils.i(TAG, "-- CardType : MC");
            isFj = false;
            g_meg_map.clear();
            data_type = 0;
            if (mListener != null) {
                mListener.onDidProcessIc(0x5002);
            }
            GetSerialNumberSwiper();
        } else if (ICCARD_INSERTED == res) {
            isFj = false;
            LogUtils.i(TAG, "-- CardType : IC");
            if (mListener != null) {
                mListener.onDidProcessIc(0x5001);
            }
            g_ic_map.clear();
            data_type = 1;
            GetSerialNumberSwiper();
        } else if (CARD_TYPE_FJ == res) {
            isFj = true;
            LogUtils.i(TAG, "-- CardType : FJ");
            if (mListener != null) {
                mListener.onDidProcessIc(0x5000);
            }
            g_ic_map.clear();
            data_type = 1;
            SendReadTerminalInfoP100P101();
        } else if (PIN_CANCEL == res) {
            LogUtils.e(TAG, "等待刷卡时，（按键）取消交易。");
            returnError(PIN_CANCEL, currentOp);
            currentOp = 0;
        } else if (SWIPER_TIMEOUT == res) {
            LogUtils.e(TAG, "刷卡器等待超时");
            returnError(SWIPER_TIMEOUT, currentOp);
            currentOp = 0;
            swiperTag = 0;
        } else {
            LogUtils.e(TAG, "其他错误。");
            returnError(ERROR_GET_CARD_STATUS, currentOp);
            currentOp = 0;
            swiperTag = 0;
        }
    }

    public void getCard_Status(int in_time_out, boolean isMpos) // 获取刷卡或插卡状态，isMpos 时附带交易金额
    {  // 这个命令功能就是获取卡状态
        Log.d("Swiper", "获取刷卡或插卡状态");

        // The payload is tag-length-value triples, 11 01 03 and then 12 01 with the timeout, plus
        // 13 06 with the six amount bytes for mPOS, giving 6 data bytes (11 sent) or 14 (19 sent).
        // String2Hex reads the decimal digits of the timeout as hex, so 30 is sent as the byte
        // 0x30, and only its first byte is used.
        swiperTag = 1;
        byte[] cmd = new byte[32];// 13
        byte[] tmp = BlxCharUtil.String2Hex(Integer.toString(in_time_out));
        cmd[0] = 0x7E;
        cmd[1] = 0x52;
        cmd[2] = 0x00;
        cmd[3] = 0x00;
        int dwSendLength;
        if (isMpos) {
            cmd[4] = 0x0E;
            cmd[5] = 0x11; /** 标签组合值 */
            cmd[6] = 0x01;
            cmd[7] = 0x03;
            cmd[8] = 0x12;
            cmd[9] = 0x01;
            cmd[10] = tmp[0];
            cmd[11] = 0x13;
            cmd[12] = 0x06;
            // Relies on trans_money having been set by blxStartTrade.
            byte[] temp = BlxCharUtil.String2Hex(trans_money);
            for (int i = 0; i < 6; i++) {
                cmd[13 + i] = temp[i];
            }
            dwSendLength = 19;
        } else {
            cmd[4] = 0x06;
            cmd[5] = 0x11; /** 标签组合值 */
            cmd[6] = 0x01;
            cmd[7] = 0x03;
            cmd[8] = 0x12;
            cmd[9] = 0x01;
            cmd[10] = tmp[0];
            dwSendLength = 11;
        }
        // in_time_out is also handed to SCardTransmit and so becomes s_time_out for the later
        // steps of the trade.
        SCardTransmit(cmd, (short) dwSendLength, in_time_out);
    }

    // 获取终端号
    public void getTermNo() {
        // Sends the same 5 bytes as GetSerialNumberSwiper and blxReadTermInfo; only currentOp
        // differs, and with 6 the reply is read as a length byte plus serial and passed as raw
        // bytes to onDidGetSerialNumber.
        currentOp = 6;
        byte[] cmd = new byte[32];
        cmd[0] = (byte) 0x80;
        cmd[1] = 0x0B;
        cmd[2] = 0x01;
        cmd[3] = 0x00;
        cmd[4] = 0x17;
        int dwSendLength = 5;
        SCardTransmit(cmd, (short) dwSendLength, s_time_out);
    }

    // 获取刷卡器序列号
    public void GetSerialNumberSwiper() {
        // Leaves currentOp unchanged, so its reply reaches swiperFlow step 0 only while a Blx
        // trade (currentOp 5) is active.
        swiperTag = 0;
        byte[] cmd = new byte[32];
        cmd[0] = (byte) 0x80;
        cmd[1] = 0x0B;
        cmd[2] = 0x01;
        cmd[3] = 0x00;
        cmd[4] = 0x17;
        int dwSendLength = 5;
        SCardTransmit(cmd, (short) dwSendLength, s_time_out);
    }

    // 获取设备序列号
    private void GettermSerialNumber() {
        // IC chain step 7; the first 11 bytes of its reply become the 9F1E entry.
        LogUtils.logFunc(TAG);
        swiperTag = 7;
        byte[] cmd = new byte[32];
        cmd[0] = (byte) 0x80;
        cmd[1] = 0x0B;
        cmd[2] = 0x09;
        cmd[3] = 0x00;
        cmd[4] = 0x0D;
        int dwSendLength = 5;
        SCardTransmit(cmd, (short) dwSendLength, s_time_out);
    }

    // 获取词条卡数据
    private void getMegCardData() {
        // Byte 2 of the request is 0x00 when isCardChiper is set and 0x01 otherwise; the reply
        // goes to getMcDataProcess.
        LogUtils.logFunc(TAG);
        swiperTag = 2;
        byte[] cmd = new byte[32];
        if (isCardChiper) {  //这里就不是isCardChiper的参数了，而是最初输入的判断了。
            cmd[0] = 0x7E;
            cmd[1] = 0x53;
            cmd[2] = 0x00;
            cmd[3] = 0x00;
            cmd[4] = 0x00;
        } else {
            cmd[0] = 0x7E;
            cmd[1] = 0x53;
            cmd[2] = 0x01;
            cmd[3] = 0x00;
            cmd[4] = 0x00;
        }
        int dwSendLength = 5;
        SCardTransmit(cmd, (short) dwSendLength, s_time_out);
    }

    /**
     * Blx replies reach onDidGetDeviceInfo as the raw payload, while Anf replies pass through
     * anfReadTermInfoFlow to onDidGetDeviceInfoAnf.
     */
    public void getDeviceInfo() {
        LogUtils.logFunc(TAG);
        if (mCurrentCosVersion == BlxCosVersionAnf) {
            anfReadTermInfo();
        } else {
            blxReadTermInfo();
        }
    }

    private void blxReadTermInfo() {
        LogUtils.logFunc(TAG);
        currentOp = 4;
        byte[] cmd = new byte[32];
        cmd[0] = (byte) 0x80;
        cmd[1] = 0x0B;
        cmd[2] = 0x01;
        cmd[3] = 0x00;
        cmd[4] = 0x17;
        int dwSendLength = 5;
        SCardTransmit(cmd, (short) dwSendLength, s_time_out);
    }

    /**
     * data_len counts hex characters, so s is the byte count. Up to 255 bytes go in one command
     * whose byte 2 selects the DES variant from flag. Longer data is split into 255-byte packets
     * marked 0x10 first, 0x20 in the middle and 0x30 last, each later packet carrying its 12-bit
     * byte offset in the low nibble of byte 2 and in byte 3. Only the last packet carries the 0x40
     * bit and starts a receive thread; its reply goes to onDidGetMac.
     */
    public void Cal8583Mac(String in_data, short data_len, boolean flag) {
        currentOp = 3;
        byte[] cmd = new byte[300];
        short dwSendLength = 0;
        short s = 0;
        short offlen = 0;
        boolean first_block = true;

        byte[] data_byte = BlxCharUtil.String2Hex(in_data); //数据格式转换
        s = (short) (data_len / 2);

        if (s <= 255) //数据长度小于255就直接发送
        {
            cmd[0] = 0x7E;
            cmd[1] = 0x54;

            if (flag) {
                cmd[2] = 0x00; // 0x00单DES算法(计算MAC时用单DES)，　0x40３DES算法
            } else {
                cmd[2] = 0x40; // 0x00单DES算法(计算MAC时用单DES)，　0x40３DES算法
            }

            cmd[3] = 0x00;
            cmd[4] = (byte) (s & 0xff);//data_len也就是这条指令的数据长度
            dwSendLength = (short) (s + 5);
            System.arraycopy(data_byte, 0, cmd, 5, s);
            SCardTransmit(cmd, dwSendLength, s_time_out);
        } else //数据长度大于255就分包发送
        {
            // With 600 bytes, packet one sends bytes 0 to 254, packet two sends 255 to 509 with
            // bytes 0x20 0xFF, and the last sends 90 bytes from offset 510 with byte 2 at 0x31
            // (0x71 when flag is false) and byte 3 at 0xFE.
            while (s > 255) // 底层获取8583包数据
            {
                cmd[0] = 0x7E;
                cmd[1] = 0x54;

                if (first_block) {
                    cmd[2] = 0x00;
                    cmd[2] |= 0x10; // 第一包 1 0 0 01
                    cmd[3] = 0x00;
                    cmd[4] = (byte) 0xff;//data_len也就是这条指令的数据长度
                    first_block = false;
                    dwSendLength = (short) (BlxCharUtil.FromHexByteToInt(cmd[4]) + 5);
                    System.arraycopy(data_byte, 0, cmd, 5, 255);
                    offlen += 255;
                } else {
                    cmd[2] = 0x00;
                    cmd[2] |= 0x20; // 中间包 2X XXX 表示偏移地址
                    cmd[2] |= (offlen >> 8) & 0x0f;
                    cmd[3] = (byte) ((offlen) & 0x00ff);
                    cmd[4] = (byte) 0xff;//data_len也就是这条指令的数据长度
                    dwSendLength = (short) (BlxCharUtil.FromHexByteToInt(cmd[4]) + 5);
                    System.arraycopy(data_byte, offlen, cmd, 5, 255);
                    offlen += 255;
                }
                s -= 255;
                blxTransmitData(cmd, dwSendLength); // 中间包无应答，只由末包起接收线程
            }

            // Always true after the loop; the remaining 1 to 255 bytes form the final packet.
            if (s <= 255) // 底层获取8583包数据
            {
                cmd[0] = 0x7E;
                cmd[1] = 0x54;
                cmd[2] = 0x00;
                cmd[2] |= 0x30; // 最后包 3X XXX 表示偏移地址
                cmd[2] |= (offlen >> 8) & 0x0f;
                if (!flag) {
                    cmd[2] |= 0x40;  // 0x00单DES算法(计算MAC时用单DES)，　0x40３DES算法
                } else {
                    // Masking with 0xbf keeps every bit except 0x40, leaving the single-DES
                    // setting.
                    cmd[2] &= 0xbf;
                }
                cmd[3] = (byte) ((offlen) & 0x00ff);
                cmd[4] = (byte) (s & 0xff);//data_len也就是这条指令的数据长度
                dwSendLength = (short) (s + 5);
                System.arraycopy(data_byte, offlen, cmd, 5, dwSendLength - 5);
                SCardTransmit(cmd, dwSendLength, s_time_out);
            }
        }

    }

    public byte getData_type() {
        return data_type;
    }

    /**
     * Returns the live map that later IC trades clear and refill.
     */
    public Map getG_ic_map() {
        return g_ic_map;
    }

    /**
     * Resets isCancelTrade and routes by COS version. The Blx path checks that amount and
     * date-time are 12 characters; the Anf path uses them unchecked and slices date_time at 6 and
     * 12, so it also needs at least 12 characters.
     */
    public void startTrade(String trans_money,
                           String date_time, boolean cardIsChiper, boolean isMpos) {
        LogUtils.logFunc(TAG);
        LogUtils.d(TAG, "测试版本 ---- SDK");
        isCancelTrade = false;  // 这个属性复位
        if (mCurrentCosVersion == BlxCosVersionAnf) {
            anfStartTrade(trans_money, date_time);
        } else {
            blxStartTrade(trans_money, date_time, cardIsChiper, isMpos);
        }
    }

    private void blxStartTrade(String trans_money,
                               String date_time, boolean cardIsChiper, boolean isMpos) {
        LogUtils.logFunc(TAG);
        // currentOp 5 stays set for the whole Blx trade so every reply goes to swiperFlow; the 30
        // passed on is the card-wait timeout sent to the device.
        currentOp = 5;
        boolean bParmasTrue = true; // 参数检查

        if (trans_money.length() != 12)
            bParmasTrue = false;
        if (date_time.length() != 12)
            bParmasTrue = false;
        if (!bParmasTrue) {
            returnError(ERROR_PARA_Len_ERROR, currentOp);
        } else {
            this.trans_money = trans_money;
            this.date_time = date_time;
            this.isCardChiper = cardIsChiper;
            Log.d("Swipper", "获取卡状态");
            getCard_Status(30, isMpos);
        }
    }

    /**
     * Returns whether a cancel request was sent, not whether the device cancelled; the outcome
     * arrives later through onDidCanelSwiper.
     */
    public boolean cancelSwiper() {
        if (mCurrentCosVersion == BlxCosVersionAnf) {
            return anfCancelTrade();
        } else {
            return blxCancelSwiper();
        }
    }

    // 交易取消 - 只是在进入交易到获取卡状态之间，才发送取消交易指令。
    private boolean blxCancelSwiper() {
        // Sends only while the trade waits for the card-status reply (currentOp 5, swiperTag 1).
        // No receive thread is started because the thread already waiting for that status reads
        // the answer, and a 0x6E07 status reaching swiperFlow ends the trade at any step.
        LogUtils.logFunc(TAG);
        boolean currentState = (currentOp == 5);
        currentState &= (swiperTag == 1);
        if (currentState) {
            Arrays.fill(bSendBuffer, (byte) 0);
            bSendBuffer[0] = 0x7E;
            bSendBuffer[1] = 0x56;
            bSendBuffer[2] = 0x01;
            bSendBuffer[3] = 0x7f;
            // Byte 3 ends up 0xFF.
            bSendBuffer[3] |= 0x80;
            bSendBuffer[4] = 0x00;
            int dwSendLength = 5;
            blxTransmitData(bSendBuffer, (short) dwSendLength);
        }
        return currentState;
    }

    /**
     * Anf counterpart of SCardTransmit: writes the packet without a Blx frame and starts one
     * receive thread.
     */
    private void sCardTransmitAnf(byte[] sendData, short sendLen, int time_out) {
        m_istream = null;
        s_time_out = time_out;
        anfTransmitData(sendData, sendLen);
        Thread thread = new Thread(receiveThreads);
        thread.start();
    }

    private void anfTransmitData(byte[] sendData, short sendLen) // 按照安智的数据格式向蓝牙设备发送数据包
    {
        try {
            OutputStream m_ostream = m_socket.getOutputStream();
            m_ostream.write(sendData, 0, sendLen);
            m_ostream.flush();
            LogUtils.i(TAG, "数据发送成功 : " + LogUtils.hexString(sendData));
        } catch (IOException e) {
            LogUtils.e(TAG, "数据发送失败");
            if (mListener != null) {
                mListener.onDidResponse(0x5006, currentOp);
                currentOp = 0;
            }
        }
    }

    // 接收并分发设备返回的报文
    private class ReceiveThreads implements Runnable {
        /**
         * Replaced by 60 at the start of run, so the wait for a first byte is bounded at 60
         * seconds whatever the constructor received.
         */
        private int time_out;

        public ReceiveThreads(int time_out_para) {
            time_out = time_out_para;
        }

        @Override
        public void run() {
            // Waits for data, sleeps 800 ms so more of the packet can arrive, then reads once into
            // a 512-byte buffer; one call consumes whatever has arrived by then, up to 512 bytes.
            byte[] buffer = new byte[512];
            int len = 0;
            time_out = 60;
            try {
                m_istream = m_socket.getInputStream();

                long m_time1 = System.currentTimeMillis();
                long m_time2 = m_time1;
                // Polls available() in a loop; on timeout a COS probe (op 54) is reported as
                // BlxCosVersionNone and any other pending operation as ERROR_TIME_OUT, then both
                // state fields return to idle.
                while (m_istream.available() == 0) {
                    if ((m_time2 - m_time1) > (time_out * 1000)) {
                        if (mListener != null) {
                            if (currentOp != 0) {
                                if (currentOp == 54) {
                                    mListener.onDidGetCosVersion(BlxCosVersionNone, null);
                                } else {
                                    mListener.onDidResponse(ERROR_TIME_OUT, currentOp);
                                }
                            }
                        }
                        swiperTag = 0;
                        currentOp = 0;
                        return;
                    }

                    m_time2 = System.currentTimeMillis();
                    // Each send sets m_istream to null before starting its thread, so an older
                    // thread still waiting here can see null and return; unless swiperTag is 8 it
                    // also clears the state.
                    if (m_istream == null) {
                        if (swiperTag != 8) // 只把交易取消 放在这
                        {
                            currentOp = 0;
                            swiperTag = 0;
                        }
                        return;
                    }
                }
            } catch (IOException e) {
                if (currentOp == 54) {
                    if (mListener != null) {
                        mListener.onDidGetCosVersion(BlxCosVersionNone, null);
                    }
                    currentOp = 0;
                    return;
                }
                if (mListener != null) {
                    if (currentOp != 0) {
                        // During a Blx trade a read failure is reported only while waiting for
                        // card status (swiperTag 1); at other trade steps it is dropped without a
                        // callback.
                        if (!(currentOp == 5 && swiperTag != 1)) {
                            mListener.onDidResponse(ERROR_RECIEVE_DATA_EXCEPTION, currentOp);
                        }
                    }
                }
                return;
            }
            SystemClock.sleep(800);
            try {
                LogUtils.d(TAG, "current thread : " + Thread.currentThread().getId());
                len = m_istream.read(buffer);
                // Trimmed to the bytes actually read so the length checks below describe this
                // packet.
                buffer = Arrays.copyOf(buffer, len);
                LogUtils.d(TAG, ">>>>>>>    接收长度 : " + len);
                // Each packet's head decides its format; for the op-54 probe the detected version
                // is itself the answer and is stored before the listener runs.
                int cos = checkCosVersion(buffer);
                LogUtils.d(TAG, "RECV : " + LogUtils.hexString(buffer));
                if (currentOp == 54) {
                    LogUtils.d(TAG, "COS Version : " + String.format("%02x", cos));
                    mCurrentCosVersion = cos;
                    currentOp = 0;
                    if (mListener != null) {
                        mListener.onDidGetCosVersion(cos, buffer);
                    }
                } else {
                    if (cos == BlxCosVersionAnf) {
                        int dataLenInt = anfGetPackageLength(buffer);
                        // An Anf packet needs at least 9 bytes, and its declared data length plus
                        // 6 must fit in what was read: a length field of 0x001A (data length 20)
                        // needs 26 bytes.
                        if ((len < 9) || (dataLenInt + 6 > len)) {
                            LogUtils.e(TAG, "非法数据:" + LogUtils.hexString(buffer));
                            if (mListener != null) {
                                mListener.onDidResponse(ERROR_RECIEVE_DATA_EXCEPTION, currentOp);
                            }
                        } else {
                            consumeRecvAnf(buffer);
                        }
                    } else if (cos == BlxCosVersionBlx) {
                        consumeRecvBlx(buffer);
                    } else {
                        LogUtils.e(TAG, "COS 版本异常");
                        if (mListener != null) {
                            mListener.onDidResponse(ERROR_RECIEVE_DATA_EXCEPTION, currentOp);
                        }
                    }
                }
            } catch (IOException e) {
                if (mListener != null) {
                    if (currentOp != 0) {
                        if (currentOp == 54) {
                            mListener.onDidGetCosVersion(BlxCosVersionNone, null);
                            currentOp = 0;
                        } else {
                            if (!(currentOp == 5 && swiperTag != 1)) {
                                mListener.onDidResponse(ERROR_RECIEVE_DATA_EXCEPTION, currentOp);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Checks the 9-byte Blx header, takes the payload length from bytes 7 and 8, and copies
         * exactly that many payload bytes, ignoring anything beyond; a frame whose head does not
         * match produces no callback. The payload then goes to the handler chosen by currentOp.
         */
        private void consumeRecvBlx(byte[] buffer) {
            if (buffer.length < 9) {
                LogUtils.e(TAG, "非法数据:" + LogUtils.hexString(buffer));
                if (mListener != null) {
                    mListener.onDidResponse(ERROR_RECIEVE_DATA_EXCEPTION, currentOp);
                }
                return;
            }
            if (checkSYN(buffer)) {
                // With bytes 7 and 8 equal to 00 0C, the payload is 12 bytes.
                short RecvLength = (short) getLens(buffer[8], buffer[7]);    //获取整包数据长度
                if (RecvLength < 2) {
                    if (mListener != null) {
                        if (currentOp != 0) {
                            mListener.onDidResponse(ERROR_TIME_OUT, currentOp);
                        }
                    }
                } else if (RecvLength > buffer.length - 9) {
                    LogUtils.e(TAG, "非法数据:" + LogUtils.hexString(buffer));
                    if (mListener != null) {
                        mListener.onDidResponse(ERROR_RECIEVE_DATA_EXCEPTION, currentOp);
                    }
                } else {
                    byte[] recvBuffer = new byte[RecvLength];
                    System.arraycopy(buffer, 9, recvBuffer, 0, RecvLength);
                    if (mListener != null) {
                        if (currentOp == 1) {
                            sendResCode(recvBuffer);
                        } else if (currentOp == 2) {
                            sendResCode(recvBuffer);
                        } else if (currentOp == 3) {
                            mListener.onDidGetMac(recvBuffer);
                        } else if (currentOp == 4) {
                            mListener.onDidGetDeviceInfo(recvBuffer);
                        } else if (currentOp == 5) {
                            swiperFlow(recvBuffer);
                        } else if (currentOp == 6) {
                            // Same length-prefix check as getSerialSwiperProcess, but here the
                            // serial is delivered as raw bytes.
                            int len = recvBuffer[0];
                            if (len < 0 || len > recvBuffer.length - 1) {
                                mListener.onDidResponse(ERROR_RECIEVE_DATA_EXCEPTION, currentOp);
                                return;
                            }
                            byte[] serial = new byte[len];
                            System.arraycopy(recvBuffer, 1, serial, 0, len);
                            mListener.onDidGetSerialNumber(serial);
                        } else if (currentOp == 7) {
                            swiperFlow(recvBuffer);
                        }
                    }
                }
            }
        }

        /**
         * Requires at least 7 bytes even for the 2-byte Anf head, so a shorter reply counts as
         * BlxCosVersionNone; the Blx head is tested first.
         */
        private int checkCosVersion(byte[] buffer) {
            int rs = BlxCosVersionNone;
            if (buffer.length < 7) {
                return rs;
            }

            byte[] head7 = Arrays.copyOf(buffer, 7);
            byte[] head2 = Arrays.copyOf(buffer, 2);
            if (Arrays.equals(BlxConstants.BLX_PACKAGE_HEAD, head7)) {
                rs = BlxCosVersionBlx;
            } else if (Arrays.equals(AnfConstants.ANF_PACKAGE_HEAD, head2)) {
                rs = BlxCosVersionAnf;
            }
            return rs;
        }
    }

    /**
     * XOR of all bytes, returned as 0 to 255: {0x01, 0x02, 0x03} gives 0x00, and {0x00, 0x04,
     * 0x2F} gives 0x2B.
     */
    public int lrc(byte[] data) {
        byte res = 0x00;
        for (int i = 0; i < data.length; i++) {
            res = (byte) (data[i] ^ res);
        }
        return res & 0xff;
    }

    /**
     * Bytes 2 and 3 form a high-byte-first count that includes 6 bytes besides the data: 0x00 0x1A
     * gives 26 - 6 = 20 data bytes.
     */
    private int anfGetPackageLength(byte[] buffer) {
        return (buffer[2] & 0xFF) * 256 + (buffer[3] & 0xFF) - 6;
    }

    /**
     * Fixed Anf offsets: the command sits at bytes 5 and 6, the status word at 8 and 9, and the
     * data starts at 10.
     */
    private byte[] anfGetPackageCommand(byte[] buffer) {
        return Arrays.copyOfRange(buffer, 5, 7);
    }

    private byte[] anfGetPackageSw(byte[] buffer) {
        return Arrays.copyOfRange(buffer, 8, 10);
    }

    private byte[] anfGetPackageData(byte[] buffer) {
        // Arrays.copyOfRange pads with zeros when the declared data runs past the end of the
        // buffer.
        return Arrays.copyOfRange(buffer, 10, anfGetPackageLength(buffer) + 10);
    }

    /**
     * Routes by currentOp and, in most cases, by the command bytes echoed in the reply, so a reply
     * for another command is logged and ignored. The cancel reply matches by command alone under
     * any operation, and during a trade (48) the card-type and terminal-info replies share the op
     * and are told apart by command.
     */
    private void consumeRecvAnf(byte[] buffer) {
        LogUtils.logFunc(TAG);
        anfGetPackageLength(buffer);
        byte[] sw = anfGetPackageSw(buffer);
        byte[] command = anfGetPackageCommand(buffer);
        byte[] recvBuffer = anfGetPackageData(buffer);
        LogUtils.d(TAG, "SW   : " + LogUtils.hexString(sw));
        LogUtils.d(TAG, "CM   : " + LogUtils.hexString(command));
        LogUtils.d(TAG, "DA   : " + LogUtils.hexString(recvBuffer));

        if (mListener != null) {
            if ((currentOp == 53) && Arrays.equals(AnfConstants.bAnfCommandImportWorkKey, command)) {
                anfImportWorkKeyFlow(sw);
            } else if (currentOp == 51) {
                anfReadTermInfoFlow(sw, recvBuffer);
            } else if (currentOp == 48 && Arrays.equals(command, AnfConstants.bAnfCommandGetCardType)) { // 安智版本的逻辑流程
                anfSwiperFlow(sw, command, recvBuffer);
            } else if (currentOp == 49 && Arrays.equals(command, AnfConstants.bAnfCommandGetIcData)) {
                anfTradeIcFlow(sw, recvBuffer);
            } else if (currentOp == 50 && Arrays.equals(command, AnfConstants.bAnfCommandGetMcData)) {
                anfTradeMcFlow(sw, recvBuffer);
            } else if (Arrays.equals(command, AnfConstants.bAnfCommandCancelSwiper)) {
                LogUtils.e(TAG, "Cancel Operation");
                anfCancelTradeFlow(sw);
            } else if (currentOp == 48 && Arrays.equals(command, AnfConstants.bAnfCommandGetTerminalInfo)) {
                // Cleared as soon as the terminal-info reply arrives, before it is processed.
                isTradeGetTerm = false;
                anfTradeReadTermInfoFlow(sw, recvBuffer);
            } else {
                LogUtils.e(TAG, "No Operation");
            }
        }
    }

    /**
     * Final step of the Anf MC trade; the operation is cleared first, so every outcome ends it. An
     * IC-interface status reports ICCARD_INTERFACE_EXIST and any other non-success status 0x5005;
     * otherwise the data after its first three bytes is TLV-decoded and, if tag 0A has content,
     * the map goes to onDidTradeAnf with 0x5002.
     */
    private void anfTradeMcFlow(byte[] sw, byte[] data) {
        LogUtils.logFunc(TAG);
        LogUtils.d(TAG, "DATA : " + LogUtils.hexString(data));
        LogUtils.d(TAG, "SW   : " + LogUtils.hexString(sw));
        currentOp = 0;
        swiperTag = 0;
        if (Arrays.equals(sw, AnfConstants.kAnfSwHasIc)) {
            if (mListener != null) {
                mListener.onDidTradeResponseAnf(ICCARD_INTERFACE_EXIST);
            }
            currentOp = 0;
            swiperTag = 0;
            return;
        }
        if (!Arrays.equals(sw, AnfConstants.kAnfSwSuccess)) {
            // 交易流程失败
            LogUtils.e(TAG, "Trade Get IC Failed");
            if (mListener != null) {
                mListener.onDidTradeResponseAnf(0x5005);
            }
            return;
        }

        String resStr = BlxCharUtil.HexToAscii(Arrays.copyOfRange(data, 3, data.length), data.length - 3);
        LogUtils.d(TAG, "DATA : " + resStr);
        Map<String, String> map = new HashMap<String, String>();
        List list = TLVUtil.decodingTLV(resStr);
        if (list == null) {
            if (mListener != null) {
                mListener.onDidTradeResponseAnf(0x5005);
            }
            return;
        }

        String[] tlv;
        for (int i = 0; i < list.size(); i++) {
            tlv = (String[]) list.get(i);
            map.put(tlv[0], tlv[0] + tlv[1] + tlv[2]);
        }

        LogUtils.d(TAG, "==" + map);
        // Each value joins the three parts of its entry, and 0A00 is treated as an entry with no
        // content, the same as a missing tag.
        if (map.get("0A") == null
                || (map.get("0A").equals("0A00") && map.get("0A").length() == 4)) {
            if (mListener != null) {
                mListener.onDidTradeResponseAnf(0x5005);
            }
            return;
        }

        LogUtils.d(TAG, "============");
        if (mListener != null) {
            mListener.onDidTradeAnf(map, 0x5002);
        }
    }

    /**
     * Mirror of anfTradeMcFlow for IC data: it requires tag 57 with content and reports 0x5001.
     */
    private void anfTradeIcFlow(byte[] sw, byte[] data) {
        LogUtils.logFunc(TAG);
        LogUtils.d(TAG, "DATA : " + LogUtils.hexString(data));
        LogUtils.d(TAG, "SW   : " + LogUtils.hexString(sw));
        currentOp = 0;
        swiperTag = 0;
        if (Arrays.equals(sw, AnfConstants.kAnfSwHasIc)) {
            if (mListener != null) {
                mListener.onDidTradeResponseAnf(ICCARD_INTERFACE_EXIST);
            }
            currentOp = 0;
            swiperTag = 0;
            return;
        }
        if (!Arrays.equals(sw, AnfConstants.kAnfSwSuccess)) {
            // 交易流程失败
            LogUtils.e(TAG, "Trade Get IC Failed");
            if (mListener != null) {
                mListener.onDidTradeResponseAnf(0x5005);
            }
            return;
        }

        String resStr = BlxCharUtil.HexToAscii(Arrays.copyOfRange(data, 3, data.length), data.length - 3);
        LogUtils.d(TAG, "DATA : " + resStr);
        Map<String, String> map = new HashMap<String, String>();
        List list = TLVUtil.decodingTLV(resStr);
        if (list == null) {
            if (mListener != null) {
                mListener.onDidTradeResponseAnf(0x5005);
            }
            return;
        }

        String[] tlv;
        for (int i = 0; i < list.size(); i++) {
            tlv = (String[]) list.get(i);
            map.put(tlv[0], tlv[0] + tlv[1] + tlv[2]);
        }

        LogUtils.d(TAG, "==" + map);
        if (map.get("57") == null
                || (map.get("57").equals("5700") && map.get("57").length() == 4)) {
            if (mListener != null) {
                mListener.onDidTradeResponseAnf(0x5005);
            }
            return;
        }

        LogUtils.d(TAG, "============");
        if (mListener != null) {
            mListener.onDidTradeAnf(map, 0x5001);
        }
    }

    /**
     * Handles the terminal-info reply requested inside an Anf trade: record 06, minus its last
     * byte, becomes the serial reported through onDidGetSerialNumberInner, then mAnfCardType
     * chooses the MC or IC data request. A missing record or an unknown card type reports 0x5005
     * and ends the trade.
     */
    private void anfTradeReadTermInfoFlow(byte[] sw, byte[] data) {
        LogUtils.logFunc(TAG);
        Map<String, String> info = TLVUtil.parseTlv(data);
        boolean res = true;
        byte[] termB = null;
        String termS = null;
        if (info.get("06") == null) {
            LogUtils.e(TAG, "获取序列号失败");
            res = false;
        } else {
            termB = BlxCharUtil.String2Hex(info.get("06"));
            LogUtils.d(TAG, "termBLen : " + termB.length);
            try {
                termS = new String(
                        Arrays.copyOf(termB, termB.length - 1),
                        "utf-8");
            } catch (UnsupportedEncodingException e) {
                res = false;
            }
        }
        if (!res) {
            if (mListener != null) {
                mListener.onDidTradeResponseAnf(0x5005);
            }
            currentOp = 0;
            swiperTag = 0;
            return;
        }

        if (mListener != null) {
            mListener.onDidGetSerialNumberInner(termS);
        }
        // For IC, 0x5003 is reported before the data request and 0x5004 right after sending it,
        // before any answer arrives.
        if (mListener != null && mAnfCardType == 2) {
            mListener.onDidProcessIc(0x5003);
        }
        if (mAnfCardType == 1) {
            anfTradeMcStart();
        } else if (mAnfCardType == 2) {
            anfTradeIcStart();
        } else {
            if (mListener != null) {
                mListener.onDidTradeResponseAnf(0x5005);
            }
            currentOp = 0;
            swiperTag = 0;
        }

        if (mListener != null && mAnfCardType == 2) {
            mListener.onDidProcessIc(0x5004);
        }
    }

    /**
     * Builds the IC data request as hex text: the first six and next six characters of
     * mAnfDateTime follow fixed prefixes, then the amount and a fixed tag list. The body's byte
     * count is prefixed as four decimal digits (123 bytes gives 0123), then 03 and the XOR over
     * length and body are appended, 4146 goes in front, and the last byte of the converted array
     * is dropped before sending.
     */
    private void anfTradeIcStart() {
        LogUtils.logFunc(TAG);
        mAnfCardType = 2;
        currentOp = 49;
        String commandS = "2F1C05040166";
        commandS += "9A03";
        commandS += mAnfDateTime.substring(0, 6);
        commandS += "9F2103";
        commandS += mAnfDateTime.substring(6, 12);
        commandS += "9F0206";
        commandS += mAnfMoney;
        commandS += "9F03060000000000009C0100DF7C0101DF700100DF710106DF720101DF730100DF352F9F33959F1A9A9F37829F369F269F109C9F025F2A9F039F349F27849F74DF75DF785A575F245F349F359F419F099F1E";
        int len = (int) (commandS.length() * 0.5);
        int lenH = len / 100;
        int lenL = len % 100;
        String lenS = String.format("%02d%02d", lenH, lenL);
        commandS = lenS + commandS;
        String lrcS = String.format("03%02x", lrc(BlxCharUtil.String2Hex(commandS)));
        commandS += lrcS;
        byte[] commandB = BlxCharUtil.String2Hex("4146" + commandS);
        byte[] co = Arrays.copyOf(commandB, commandB.length - 1);
        sCardTransmitAnf(co, (short) co.length, 40);
    }

    /**
     * Fixed request from AnfConstants; op 50 sends its reply to anfTradeMcFlow.
     */
    private void anfTradeMcStart() {
        LogUtils.logFunc(TAG);
        mAnfCardType = 1;
        currentOp = 50;
        sCardTransmitAnf(AnfConstants.ANF_PACKAGE_READ_MC, (short) AnfConstants.ANF_PACKAGE_READ_MC.length, 40);

    }

    /**
     * On success the trade ends; on failure currentOp becomes 0x30, which is 48, so the trade
     * stays active and anfCancelTrade will accept another attempt.
     */
    private void anfCancelTradeFlow(byte[] sw) {
        LogUtils.logFunc(TAG);
        LogUtils.d(TAG, "Cancel Trade");
        if (Arrays.equals(sw, AnfConstants.kAnfSwSuccess)) {
            if (mListener != null) {
                mListener.onDidCanelSwiper(true);
            }
            currentOp = 0;
            swiperTag = 0;
        } else {
            LogUtils.e(TAG, "Cancel Trade Failed");
            currentOp = 0x30;
            if (mListener != null) {
                mListener.onDidCanelSwiper(false);
            }
        }
    }

    /**
     * Handles the card-type reply: a wait timeout, an IC-interface status or any other failed
     * status ends the trade with a code. On success the first data bytes 01 01 02 mean IC and 01
     * 01 01 mean MC, anything else fails, and terminal info is then requested under the same op 48
     * with isTradeGetTerm set so cancelling is refused from here on.
     */
    private void anfSwiperFlow(byte[] sw, byte[] command, byte[] data) {
        LogUtils.logFunc(TAG);
        if (Arrays.equals(sw, AnfConstants.kAnfWaitTimeOut)) {
            // 等待刷卡超时
            if (mListener != null) {
                mListener.onDidTradeResponseAnf(SWIPER_TIMEOUT);
            }
            currentOp = 0;
            swiperTag = 0;
            return;
        }
        if (Arrays.equals(sw, AnfConstants.kAnfSwHasIc)) {
            if (mListener != null) {
                mListener.onDidTradeResponseAnf(ICCARD_INTERFACE_EXIST);
            }
            currentOp = 0;
            swiperTag = 0;
            return;
        }

        LogUtils.d(TAG, "SW   : " + LogUtils.hexString(sw));
        LogUtils.d(TAG, "SW   : " + LogUtils.hexString(AnfConstants.kAnfSwSuccess));
        if (!Arrays.equals(sw, AnfConstants.kAnfSwSuccess)) {
            // 交易流程失败
            if (mListener != null) {
                LogUtils.e(TAG, "Card Type Failed1");
                mListener.onDidTradeResponseAnf(ERROR_GET_CARD_STATUS);
            }
            currentOp = 0;
            swiperTag = 0;
            return;
        }

        byte[] ic = {0x01, 0x01, 0x02};
        byte[] mc = {0x01, 0x01, 0x01};
        if (Arrays.equals(ic, Arrays.copyOf(data, 3))) {
            mAnfCardType = 2;
            if (mListener != null) {
                mListener.onDidProcessIc(0x5001);
            }
        } else if (Arrays.equals(mc, Arrays.copyOf(data, 3))) {
            mAnfCardType = 1;
            if (mListener != null) {
                mListener.onDidProcessIc(0x5002);
            }
        } else {
            if (mListener != null) {
                LogUtils.e(TAG, "Card Type Failed");
                mListener.onDidTradeResponseAnf(ERROR_GET_CARD_STATUS);
            }
            currentOp = 0;
            swiperTag = 0;
            return;
        }

        LogUtils.d(TAG, "Trade -- Get Serial");
        isTradeGetTerm = true;
        // 获取终端序列号
        sCardTransmitAnf(AnfConstants.ANF_PACKAGE_READ_TERM_INFO, (short) AnfConstants.ANF_PACKAGE_READ_TERM_INFO.length, 40);
    }

    /**
     * Handles the device-info request of op 51: record 06 is taken from the TLV data, and
     * onDidGetDeviceInfoAnf receives its bytes minus the last one. A failed status or a missing
     * record reports 0x5005 through onDidResponseAnf.
     */
    private void anfReadTermInfoFlow(byte[] sw, byte[] recvBuffer) {
        LogUtils.logFunc(TAG);
        LogUtils.d(TAG, "序列号 : " + LogUtils.hexString(recvBuffer));

        Map<String, String> info = TLVUtil.parseTlv(recvBuffer);

        if (!Arrays.equals(sw, AnfConstants.kAnfSwSuccess)) {
            if (mListener != null) {
                mListener.onDidResponseAnf(0x5005, currentOp);
            }
            return;
        }

        boolean res = true;
        byte[] termB = null;
        String termS = null;
        if (info.get("06") == null) {
            LogUtils.e(TAG, "获取序列号失败");
            res = false;
        } else {
            termB = BlxCharUtil.String2Hex(info.get("06"));
            termB = Arrays.copyOf(termB, termB.length - 1);
            try {
                termS = new String(
                        Arrays.copyOf(termB, termB.length - 1),
                        "utf-8");
            } catch (UnsupportedEncodingException e) {
                res = false;
            }
        }
        if (res) {
            if (currentOp == 51) {
                // 获取设备信息
                LogUtils.d(TAG, "----OUT");
                if (mListener != null) {
                    LogUtils.d(TAG, "===== : " + LogUtils.hexString(termB));
                    mListener.onDidGetDeviceInfoAnf(termB);
                }
                currentOp = 0;
            } else {
                LogUtils.d(TAG, "----IN");
                // 刷卡获取设备
                // 透传给外层
                if (mListener != null) {
                    mListener.onDidGetSerialNumberInner(termS);
                }
            }
        } else {
            if (mListener != null) {
                mListener.onDidResponseAnf(0x5005, currentOp);
            }
        }
    }

    /**
     * Reached only for op 53 with the import command echoed back; it reports 0x3030 on success and
     * 0x6985 otherwise, then goes idle.
     */
    private void anfImportWorkKeyFlow(byte[] sw) {
        LogUtils.logFunc(TAG);
        if (mListener != null) {
            if (Arrays.equals(sw, AnfConstants.kAnfSwSuccess)) {
                mListener.onDidResponseAnf(0x3030, currentOp);
            } else {
                mListener.onDidResponseAnf(0x6985, currentOp);
            }
        }
        currentOp = 0;
    }

    /**
     * Sends a fixed Anf-format probe under op 54; the head of the reply decides
     * mCurrentCosVersion, while a timeout or read error reports BlxCosVersionNone. Call it before
     * the routing methods, which otherwise take the Blx branch.
     */
    public void checkCosVersion() {
        LogUtils.logFunc(TAG);
        byte[] command = {0x41, 0x46, 0x00, 0x04, 0x2F, (byte) 0xF1, 0x01, 0x02, 0x03, (byte) 0xD9};
        currentOp = 54;
        sCardTransmitAnf(command, (short) command.length, 40);
    }

    /**
     * Sends the same request a trade uses; op 51 makes consumeRecvAnf route the reply to
     * anfReadTermInfoFlow instead.
     */
    private void anfReadTermInfo() {
        LogUtils.logFunc(TAG);
        currentOp = 51;
        sCardTransmitAnf(AnfConstants.ANF_PACKAGE_READ_TERM_INFO, (short) AnfConstants.ANF_PACKAGE_READ_TERM_INFO.length, 40);
    }

    private void anfStartTrade(String trans_money, String date_time) {
        LogUtils.logFunc(TAG);
        // Cleared so the trade can be cancelled until the card type is known.
        isTradeGetTerm = false;
        currentOp = 48;
        this.mAnfDateTime = date_time;
        this.mAnfMoney = trans_money;
        byte[] command = packageGetCardTypeCommand();
        sCardTransmitAnf(command, (short) command.length, 40);
    }

    /**
     * Uses the same envelope as anfTradeIcStart: fixed bytes, the amount after 0306, the first six
     * date characters after 0403, then 050100. With a 12-character amount the body is 26 bytes, so
     * the prefix reads 0026.
     */
    private byte[] packageGetCardTypeCommand() {
        LogUtils.logFunc(TAG);
        String date = mAnfDateTime.substring(0, 6);
        String commandS = "2FD1210401010302011E";
        commandS += "0306";
        commandS += mAnfMoney;
        commandS += "0403";
        commandS += date;
        commandS += "050100";

        int commandLen = commandS.length() / 2;
        int lenH = commandLen / 100;
        int lenL = commandLen % 100;

        String commandLenS = String.format("%02d%02d", lenH, lenL);
        commandS = commandLenS + commandS;
        String lrcS = String.format("03%02x", lrc(BlxCharUtil.String2Hex(commandS)));
        commandS += lrcS;
        commandS = "4146" + commandS;
        LogUtils.d(TAG, "CMD : " + commandS);
        byte[] commandB = BlxCharUtil.String2Hex(commandS);
        return Arrays.copyOf(commandB, commandB.length - 1);
    }

    /**
     * Allowed only while the trade waits for the card type; the packet is written without a new
     * receive thread, since the thread already waiting for the card type reads the answer.
     */
    private boolean anfCancelTrade() {
        LogUtils.logFunc(TAG);
        boolean res = false;
        if ((currentOp == 48) && (!isTradeGetTerm)) {
            anfTransmitData(AnfConstants.ANF_PACKAGE_CANCEL_SWIPER, (short) AnfConstants.ANF_PACKAGE_CANCEL_SWIPER.length);
            res = true;
        }
        return res;
    }

    /**
     * Keys are appended as hex text in pin, mac, mcc order behind a fixed header. Here the XOR
     * covers the converted bytes minus their last and is computed before 4146 is put in front, and
     * the final byte of the converted packet is dropped before sending.
     */
    private void anfImportWorkKey(String pinkey, String macKey, String mccKey) {
        LogUtils.logFunc(TAG);
        currentOp = 53;
        String commandS = "00662F1E040E013C";
        commandS += pinkey;
        commandS += macKey;
        commandS += mccKey;
        byte[] co = BlxCharUtil.String2Hex(commandS);
        String lrcS = String.format("03%02x", lrc(Arrays.copyOf(co, co.length - 1)));
        commandS += lrcS;
        co = BlxCharUtil.String2Hex("4146" + commandS);
        sCardTransmitAnf(Arrays.copyOf(co, co.length - 1), (short) (co.length - 1), 40);
    }

}
