package com.torbezo.blxswipersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TradeCommandTest {
    private static final String KEY = SwiperExample.KEY;
    private static final String MONEY = SwiperExample.MONEY;
    private static final String TIME = SwiperExample.TIME;

    private final SwiperExample.Callbacks log = new SwiperExample.Callbacks();
    private SwiperDevice device;
    private TradeCommand trade;

    /** Joins a TradeCommand to the stand-in, its data changed by key=value pairs; "cos=ANF" checks the COS first. */
    private void open(String... changes) throws Exception {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        device = new SwiperDevice(socket, SwiperDevice.load());
        trade = new TradeCommand(socket);
        trade.setListener(log.listener);
        for (String change : changes) {
            String[] kv = change.split("=");
            device.data.setProperty(kv[0], kv[1]);
        }
        if (device.data.getProperty("term.cos").equals("ANF")) {
            trade.checkCosVersion();
            log.await("onDidGetCosVersion");
        }
    }

    private String data(String key) {
        return device.data.getProperty(key);
    }

    private String serial() {
        return BlxCharUtil.HexToAscii(data("term.serial").getBytes(), data("term.serial").length());
    }

    private static byte[] bytes(String hex) {
        return Arrays.copyOf(BlxCharUtil.String2Hex(hex), hex.length() / 2);
    }

    @Test
    public void checksCosVersion() throws Exception {
        open();
        for (String cos : new String[]{"BLX 41 424C554553594E", "ANF 42 4146", "NONE 40 6D00"}) {
            device.data.setProperty("term.cos", cos.split(" ")[0]);
            trade.checkCosVersion();
            assertTrue(cos, log.await("onDidGetCosVersion").startsWith("onDidGetCosVersion " + cos.substring(cos.indexOf(' ') + 1)));
        }
        assertEquals(TradeCommand.BlxCosVersionNone, trade.getCurrentCosVersion());
    }

    @Test
    public void importsMainKey() throws Exception {
        open();
        trade.ImportMainKey(KEY);
        assertEquals("onDidResponse 9000 1", log.await("onDidResponse"));
        trade.ImportMainKey(KEY.substring(2));
        assertEquals("onDidResponse 3000 1", log.await("onDidResponse"));
    }

    @Test
    public void importsWorkingKeysInBothDialects() throws Exception {
        open();
        trade.ImportWorkingKeyChiper(KEY, KEY, KEY);
        assertEquals("onDidResponse 9000 2", log.await("onDidResponse"));
        trade.ImportWorkingKeyChiper(KEY, KEY.substring(2), KEY);
        assertTrue(log.await("onDidResponse").startsWith("onDidResponse 5006 "));
        open("term.cos=ANF");
        trade.ImportWorkingKeyChiper(KEY, KEY, KEY);
        assertEquals("onDidResponseAnf 3030 35", log.await("onDidResponseAnf"));
    }

    @Test
    public void readsTerminalNumber() throws Exception {
        open();
        trade.getTermNo();
        assertEquals("onDidGetSerialNumber " + serial(), log.await("onDidGetSerialNumber"));
    }

    @Test
    public void readsDeviceInfoInBothDialects() throws Exception {
        open();
        trade.getDeviceInfo();
        assertEquals("onDidGetDeviceInfo 0E" + serial() + "9000", log.await("onDidGetDeviceInfo"));
        open("term.cos=ANF");
        trade.getDeviceInfo();
        assertEquals("onDidGetDeviceInfoAnf " + serial(), log.await("onDidGetDeviceInfoAnf"));
    }

    @Test
    public void blxTradesEndInOnDidSwiper() throws Exception {
        open("card.kind=mc");
        trade.startTrade(MONEY, TIME, true, false);
        assertEquals("onDidSwiper {0A=" + data("card.track") + "} 0", log.await("onDidSwiper"));
        for (String kind : new String[]{"ic", "fj"}) {
            device.data.setProperty("card.kind", kind);
            trade.startTrade(MONEY, TIME, true, false);
            assertEquals("onDidGetSerialNumberInner " + data("term.serial"), log.await("onDidGetSerialNumberInner"));
            String swiped = log.await("onDidSwiper");
            assertTrue(swiped, swiped.endsWith("} 1") && swiped.contains("9F1E=9F1E08" + data("term.fid"))
                    && swiped.contains("9F02=9F0206" + MONEY) && swiped.contains("9F26=9F2608"));
        }
        // chip data past 256 bytes
        device.data.setProperty("card.emv", data("card.emv") + "DF0181FA" + "AB".repeat(250));
        trade.startTrade(MONEY, TIME, true, false);
        assertTrue(log.await("onDidSwiper").contains("DF01=DF0181FA" + "AB".repeat(250)));
    }

    @Test
    public void blxTradeErrors() throws Exception {
        open("term.wait=1");
        trade.startTrade(MONEY.substring(1), TIME, true, false);
        assertEquals("onDidResponse 5006 5", log.await("onDidResponse"));
        // PIN cancelled at an IC card and a magstripe card, an IC card swiped, no card
        for (String c : new String[]{"ic cancel 6e0b", "mc cancel 6e0b", "icswiped enter 6e08", "none enter 6e03"}) {
            device.data.setProperty("card.kind", c.split(" ")[0]);
            device.data.setProperty("card.pin", c.split(" ")[1]);
            trade.startTrade(MONEY, TIME, true, false);
            assertEquals(c, "onDidResponse " + c.split(" ")[2] + " 5", log.await("onDidResponse"));
        }
        // the serial number refused: the trade stops there
        device.data.setProperty("card.kind", "mc");
        device.data.setProperty("card.pin", "enter");
        device.data.setProperty("term.serial", "");
        trade.startTrade(MONEY, TIME, true, false);
        assertEquals("onDidResponse 5005 5", log.await("onDidResponse"));
        assertNull(log.queue.poll(2, TimeUnit.SECONDS));
    }

    @Test
    public void anfTradesEndInOnDidTradeAnf() throws Exception {
        open("term.cos=ANF", "card.kind=mc");
        trade.startTrade(MONEY, TIME, true, false);
        assertEquals("onDidTradeAnf {0A=" + data("card.track") + "} 5002", log.await("onDidTradeAnf"));
        device.data.setProperty("card.kind", "ic");
        trade.startTrade(MONEY, TIME, true, false);
        log.await("onDidProcessIc 5003");
        String traded = log.await("onDidTradeAnf");
        assertTrue(traded, traded.endsWith("} 5001") && traded.contains("9F02=9F0206" + MONEY) && traded.contains("57=5712"));
    }

    @Test
    public void anfTradeErrors() throws Exception {
        open("term.cos=ANF", "term.wait=1");
        for (String c : new String[]{"ic cancel 5005", "icswiped enter 6e08", "none enter 6e03", "fj enter 6e05"}) {
            device.data.setProperty("card.kind", c.split(" ")[0]);
            device.data.setProperty("card.pin", c.split(" ")[1]);
            trade.startTrade(MONEY, TIME, true, false);
            assertEquals(c, "onDidTradeResponseAnf " + c.split(" ")[2], log.await("onDidTradeResponseAnf"));
        }
    }

    @Test
    public void cancelsTradeInBothDialects() throws Exception {
        for (String cos : new String[]{"BLX", "ANF"}) {
            open("term.cos=" + cos, "card.kind=none");
            assertFalse(trade.cancelSwiper());
            trade.startTrade(MONEY, TIME, true, false);
            assertTrue(trade.cancelSwiper());
            assertEquals("onDidCanelSwiper true", log.await("onDidCanelSwiper"));
        }
    }

    @Test
    public void computesMacOverOneAndSeveralPackets() throws Exception {
        open();
        byte[] key = bytes(data("term.mackey"));
        for (String data : new String[]{SwiperExample.MAC_DATA, SwiperExample.MAC_DATA.repeat(20)}) {
            boolean des = data.length() < 510;
            trade.Cal8583Mac(data, (short) data.length(), des);
            byte[] mac = SwiperDevice.mac(key, bytes(data), !des);
            assertEquals("onDidGetMac " + BlxCharUtil.HexToAscii(mac, 8) + "9000", log.await("onDidGetMac"));
        }
    }

    @Test
    public void reportsMalformedAndShortPackets() throws Exception {
        // BLX: shorter than its header, length below 2, length past the data; ANF: short, length past the data; no head
        for (String c : new String[]{"424C554553594E00 2001", "424C554553594E000190 2000", "424C554553594E00059000 2001",
                "414600042FF101 2001", "414600202FF102029000 2001", "58595A01020304 2001"}) {
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            ((ShadowBluetoothSocket) Shadow.extract(socket)).getInputStreamFeeder().write(bytes(c.split(" ")[0]));
            trade = new TradeCommand(socket);
            trade.setListener(log.listener);
            trade.getTermNo();
            assertEquals(c, "onDidResponse " + c.split(" ")[1] + " 6", log.await("onDidResponse"));
        }
    }

    @Test
    public void decodesTlvAndComputesLrc() throws Exception {
        String hex = "5A021234" + "9F1E0401020304" + "0181C8" + "AB".repeat(200) + "0282012C" + "CD".repeat(300);
        List<String[]> tlv = TLVUtil.decodingTLV(hex);
        StringBuilder joined = new StringBuilder();
        for (String[] t : tlv) {
            joined.append(t[0]).append(t[1]).append(t[2]);
        }
        assertEquals(hex, joined.toString());
        assertEquals("9F1E 81C8 600", tlv.get(1)[0] + " " + tlv.get(2)[1] + " " + tlv.get(3)[2].length());
        assertNull(TLVUtil.decodingTLV("9F1E0501020304"));
        assertNull(TLVUtil.decodingTLV("9F"));
        assertEquals("01020304", TLVUtil.parseTlv(bytes("9F1E0401020304")).get("9F1E"));
        assertTrue(TLVUtil.parseTlv(bytes("9F1E05")).isEmpty());
        open();
        assertEquals(0xD9, trade.lrc(bytes("00042FF10102")));
    }
}
