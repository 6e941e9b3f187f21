/*
 * Exercises the RequestPos card-reader controller against a reader described by a properties file.
 * Each test writes a changed copy of that file, points itron.reader.file at it and opens the
 * device at a fixed MAC. PosExample.callBack records each callback into log as a "name [args]"
 * line, and the tests assert on that log. Opening clears the log, so only the calls under test
 * appear; after each test the device is closed and the property cleared.
 */
package com.jaltevo.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

public class RequestPosTest {

	private static final String MAC = "88:1B:99:07:4C:21";
	private static final String KEY = "0123456789ABCDEF0123456789ABCDEF01234567";

	/**
	 * One controller, created with a null context, serves every open call within a test.
	 */
	private final RequestPos pos = RequestPos.getControllerInstance(null);
	private final List<String> log = new ArrayList<>();

	/** Opens the reader with the stand-in's card file, changed by key=value pairs. */
	private void open(String... changes) throws Exception {
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream("stubs/itron/reader.properties")) {
			p.load(in);
		}
		for (String c : changes) {
			// Each change splits at the first '='; an empty value such as "terminal.ksn=" blanks
			// that entry.
			p.setProperty(c.substring(0, c.indexOf('=')), c.substring(c.indexOf('=') + 1));
		}
		File f = File.createTempFile("reader", ".properties");
		f.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(f)) {
			p.store(out, null);
		}
		// Set before requestOpenDevice, so the device opens with this file.
		System.setProperty("itron.reader.file", f.getPath());
		pos.setCallBack(PosExample.callBack(log));
		pos.requestOpenDevice(0, MAC, 0);
		log.clear();
	}

	@After
	public void closeReader() {
		pos.requestCloseDevice();
		System.clearProperty("itron.reader.file");
	}

	@Test
	public void openAndCloseDevice() throws Exception {
		open();
		// A different MAC fails to open, while the same MAC in lower case succeeds. Printing after
		// close adds no line.
		pos.requestOpenDevice(0, "00:00:00:00:00:01", 0);
		pos.requestOpenDevice(0, MAC.toLowerCase(), 0);
		pos.requestCloseDevice();
		pos.requestPrintData(new String[] {"x"}, 0);
		assertEquals(Arrays.asList("onReceiveOpenDevice [false]", "onReceiveOpenDevice [true]",
				"onReceiveCloseDevice [true]"), log);
	}

	@Test
	public void deviceInfoGivesKsnOnlyWhenReported() throws Exception {
		open();
		pos.requestDeviceInfo(0);
		// The KSN appears in both fields.
		assertEquals(Arrays.asList("onReceiveDeviceInfo [ITRKSN0000012345, ITRKSN0000012345]"), log);
		open("terminal.ksn=");
		pos.requestDeviceInfo(0);
		pos.requestCloseDevice();
		log.clear();
		// After close, requestDeviceInfo produces no callback.
		pos.requestDeviceInfo(0);
		assertEquals(0, log.size());
	}

	@Test
	public void checkCardByCardType() throws Exception {
		// Card type 0 with no PIN and no serial encryption: fields hold the kind 01, the track
		// data, an all-F PIN block and the masked card number with expiry.
		open("card.type=0", "card.pin=", "card.track3=996222021001122334455D", "terminal.serialenc=");
		pos.checkCard(0, null, "1250", "0", (byte) 0);
		assertEquals(1, log.size());
		// Keeps only the text between the brackets and splits with limit -1, so trailing empty
		// fields keep their indices.
		String[] info = log.get(0).replaceAll(".*\\[|\\]", "").split(", ", -1);
		assertEquals("01", info[0]);
		assertEquals("6222021001122334455D29122201234567890F", info[4]);
		assertEquals("996222021001122334455D", info[5]);
		assertEquals("FFFFFFFFFFFFFFFF", info[6]);
		assertTrue(info[7].matches("FF[0-9A-F]{8}313233"));
		assertEquals("622202******4455|2912||", info[8] + "|" + info[9] + "|" + info[11] + "|" + info[12]);

		// Pairs of card.type and expected kind: 1 gives 02 and 3 gives 03, with field 11 "01" and
		// field 12 data; 2 and 5 give 01 with both empty. A non-zero last argument changes the PIN
		// block and adds the 21-info line.
		for (String[] c : new String[][] {{"1", "02"}, {"3", "03"}, {"2", "01"}, {"5", "01"}}) {
			open("card.type=" + c[0]);
			pos.checkCard(0, null, "1250", "0", (byte) 49);
			info = log.get(0).replaceAll(".*\\[|\\]", "").split(", ", -1);
			assertEquals(c[1], info[0]);
			boolean chip = c[1].equals("02") || c[1].equals("03");
			assertEquals(chip ? "01" : "", info[11]);
			assertEquals(chip, info[12].startsWith("9F2608"));
			assertEquals("06122457EDDCCBBA", info[6]);
			assertEquals("onReceiveTwentyOneInfo [I21B20260715001/03//9A0C77E41B53D2F0]", log.get(1));
		}
	}

	@Test
	public void errorsReportTheirCategory() throws Exception {
		// An empty card.type makes checkCard fail, and the amount "12.5" fails with a different
		// first number. After close, every error starts with -1.
		open("card.type=");
		pos.checkCard(0, null, "1250", "0", (byte) 0);
		pos.checkCard(0, null, "12.5", "0", (byte) 0);
		pos.emvOnlineDataProcess(0, "", 0);
		pos.emvUpdateParam(0, 1, null, 0);
		pos.requestGetCardCode(0, 1);
		// KEY has 40 characters, so 100 and 80 are refused while 120 (three KEYs) is accepted;
		// emvStop adds no line.
		pos.requestPosSignUp("", KEY + KEY + KEY.substring(20), 0);
		pos.requestPosSignUp("", KEY + KEY, 0);
		pos.requestMacDataEnc(null, null, 0);
		pos.requestCloseDevice();
		pos.checkCard(0, null, "1250", "0", (byte) 0);
		pos.emvOnlineDataProcess(0, "8A023030", 0);
		pos.emvUpdateParam(0, 0, new byte[1], 0);
		pos.requestGetCardCode(0, 1);
		pos.requestPosSignUp("", KEY + KEY + KEY, 0);
		pos.requestMacDataEnc(new byte[1], null, 0);
		pos.emvStop();
		assertEquals(Arrays.asList("onReceiveError [10, 4, 获取卡信息失败]", "onReceiveError [2, 4, 获取卡信息失败]",
				"onReceiveError [1, 255, IC卡回写失败]", "onReceiveError [1, 255, 参数下载失败]",
				"onReceiveError [10, 5, 获取卡号明文失败]", "onReceiveError [1, 3, 灌入工作密钥失败]",
				"onReceiveError [1, 3, 灌入工作密钥失败]", "onReceiveError [1, 5, 获取卡号明文失败]",
				"onReceiveCloseDevice [true]", "onReceiveError [-1, 4, 获取卡信息失败]",
				"onReceiveError [-1, 255, IC卡回写失败]", "onReceiveError [-1, 255, 参数下载失败]",
				"onReceiveError [-1, 5, 获取卡号明文失败]", "onReceiveError [-1, 3, 灌入工作密钥失败]",
				"onReceiveError [-1, 5, 获取卡号明文失败]"), log);
	}

	@Test
	public void emvOnlineUpdateAndCardCode() throws Exception {
		// The card.icscript value comes back as the second field of the online result.
		open("card.icscript=DF3105");
		pos.emvOnlineDataProcess(0, "8A023030", 0);
		pos.emvUpdateParam(0, 0, "000001".getBytes(), 0);
		pos.emvStop();
		pos.requestGetCardCode(0, 1);
		assertEquals(Arrays.asList("onReceiveEMVOnlineDataProcessResult [9F2608E1F2A3B4C5D6E7F8, DF3105]",
				"onReceiveUpdateParam [true]", "onReceiveCardCode [6222021001122334455]"), log);
	}

	@Test
	public void signUpLoadsTheMacKey() throws Exception {
		open();
		byte[] data = "0200302004C030C09811".getBytes();
		// A MAC before sign-up already gives two 8-hex fields. After the key is loaded, the same
		// data gives a different result, and empty data gives no callback.
		pos.requestMacDataEnc(data, null, 0);
		pos.requestPosSignUp("", KEY + KEY + KEY, 0);
		pos.requestMacDataEnc(data, null, 0);
		pos.requestMacDataEnc(new byte[0], null, 0);
		assertEquals(3, log.size());
		assertEquals("onReceiveSignUp [true]", log.get(1));
		assertTrue(log.get(0).matches("onReceiveMacDataEnc \\[[0-9A-F]{8}, [0-9A-F]{8}\\]"));
		assertTrue(log.get(2).matches("onReceiveMacDataEnc \\[[0-9A-F]{8}, [0-9A-F]{8}\\]"));
		assertTrue(!log.get(0).equals(log.get(2)));
	}
}
