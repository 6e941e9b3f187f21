/*
 * Stand-in for the itron reader SDK's BLECommandController (the SDK is not served): a simulated
 * terminal and card. Their data is read from a properties file, stubs/itron/reader.properties or
 * the file named by the system property "itron.reader.file", each time the device is opened.
 * Every command made while the device is closed gets no answer (null).
 */
package com.itron.protol.android;

import android.content.Context;

import com.itron.android.ftf.Util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class BLECommandController {

	public static final int RESULT_PARAM_ERROR = 1;
	public static final int RESULT_AMOUNT_ERROR = 2;
	public static final int RESULT_TIMEOUT = 10;

	private static BLECommandController instance;

	private final CommunicationListener listener;
	private final Properties data = new Properties();
	private boolean open;
	private boolean bluetooth;
	private byte[] macKey;

	private BLECommandController(CommunicationListener listener) {
		this.listener = listener;
	}

	public static BLECommandController GetInstance(Context context, CommunicationListener listener) {
		if (instance == null) {
			instance = new BLECommandController(listener);
		}
		return instance;
	}

	public void setConectStyle(boolean bluetooth) {
		this.bluetooth = bluetooth;
	}

	public int openDevice(String mac) {
		data.clear();
		String file = System.getProperty("itron.reader.file", "stubs/itron/reader.properties");
		try (InputStreamReader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
			data.load(in);
		} catch (IOException e) {
			return -2;
		}
		open = bluetooth && mac != null && mac.equalsIgnoreCase(get("terminal.mac"));
		macKey = hex("terminal.mackey");
		return open ? 0 : -1;
	}

	public void closeDevice() {
		open = false;
		listener.onError(-200, "设备已关闭");
	}

	public CommandReturn getTerminalTypeReI21() {
		if (!open) {
			return null;
		}
		CommandReturn ret = new CommandReturn();
		ret.deviceType = get("terminal.type");
		ret.ksn = text("terminal.ksn");
		return ret;
	}

	public CommandReturn statEmvSwiper(int mode, int pinInput, int showAmount, int keyIndex, byte[] extraTags,
			byte[] random, String amount, String otherAmount, int timeout, TransactionInfo info) {
		if (!open) {
			return null;
		}
		CommandReturn ret = new CommandReturn();
		if (amount == null || !amount.matches("\\d{1,12}")) {
			ret.Return_Result = RESULT_AMOUNT_ERROR;
			return ret;
		}
		listener.onWaitingcard();
		if (get("card.type").isEmpty()) {
			listener.onTimeout();
			ret.Return_Result = RESULT_TIMEOUT;
			return ret;
		}
		ret.CardType = Integer.parseInt(get("card.type"));
		String cardNo = get("card.no");
		byte[] track2 = hex("card.track2");
		byte[] track3 = hex("card.track3");
		track2 = track2 == null ? new byte[0] : track2;
		track3 = track3 == null ? new byte[0] : track3;
		byte[] rnd = new byte[4];
		new SecureRandom().nextBytes(rnd);
		ret.Return_PSAMTrack = concat(concat(track2, track3), rnd);
		ret.trackLengths = new int[] {0, track2.length, track3.length};
		ret.Return_CardNo = cardNo.getBytes(StandardCharsets.US_ASCII);
		ret.Return_ENCCardNo = (cardNo.substring(0, 6) + "******" + cardNo.substring(cardNo.length() - 4))
				.getBytes(StandardCharsets.US_ASCII);
		ret.cardexpiryDate = text("card.expiry");
		ret.Return_TerSerialNo = text("terminal.serial");
		listener.onWaitingPin();
		ret.Return_PSAMPIN = pinBlock(get("card.pin"), cardNo);
		if (ret.CardType == 1 || ret.CardType == 3) {
			ret.CardSerial = hex("card.serial");
			ret.emvDataInfo = hex("card.icdata");
		}
		if (!get("terminal.serialenc").isEmpty()) {
			ret.Return_UNIONPAY21 = true;
			ret.terminalSerialNo = text("terminal.serial");
			ret.terminalSerialNoEnc = text("terminal.serialenc");
		}
		return ret;
	}

	public CommandReturn secondIssuanceRe(String mode, byte[] onlineData) {
		if (!open) {
			return null;
		}
		CommandReturn ret = new CommandReturn();
		if (onlineData == null || onlineData.length == 0) {
			ret.Return_Result = RESULT_PARAM_ERROR;
			return ret;
		}
		// Authorisation response code 8A "00" approves the card's second issuance.
		ret.resultIC = Util.BinToHex(onlineData).contains("8A023030") ? 0 : 1;
		ret.resuiltDataIC = hex("card.icresult");
		ret.resuiltScriptIC = hex("card.icscript");
		return ret;
	}

	public CommandReturn Get_CommExit() {
		return open ? new CommandReturn() : null;
	}

	public CommandReturn updateTerminalParameters(int mode, int type, byte[] tradeNo) {
		if (!open) {
			return null;
		}
		CommandReturn ret = new CommandReturn();
		if (tradeNo == null || tradeNo.length == 0) {
			ret.Return_Result = RESULT_PARAM_ERROR;
		}
		return ret;
	}

	public CommandReturn Get_CardNo(int cardType) {
		if (!open) {
			return null;
		}
		CommandReturn ret = new CommandReturn();
		if (get("card.type").isEmpty()) {
			ret.Return_Result = RESULT_TIMEOUT;
			return ret;
		}
		ret.Return_CardNo = text("card.no");
		return ret;
	}

	/** Three work keys of 20 bytes each (16-byte key and 4-byte check value): PIN, MAC and track key. */
	public CommandReturn Get_RenewKey(byte[] pinKey, byte[] macKey, byte[] trackKey) {
		if (!open) {
			return null;
		}
		CommandReturn ret = new CommandReturn();
		for (byte[] key : new byte[][] {pinKey, macKey, trackKey}) {
			if (key == null || key.length != 20) {
				ret.Return_Result = RESULT_PARAM_ERROR;
				return ret;
			}
		}
		this.macKey = Arrays.copyOf(macKey, 16);
		return ret;
	}

	/** ANSI X9.9 MAC: single DES CBC over the zero-padded data with the MAC key's first 8 bytes. */
	public CommandReturn Get_MAC(int keyIndex, int mode, byte[] data, byte[] random) {
		if (!open) {
			return null;
		}
		CommandReturn ret = new CommandReturn();
		if (data == null || macKey == null) {
			ret.Return_Result = RESULT_PARAM_ERROR;
			return ret;
		}
		if (data.length == 0) {
			return ret;
		}
		try {
			Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
			des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(macKey, 8), "DES"));
			byte[] block = new byte[8];
			for (int i = 0; i < data.length; i += 8) {
				for (int j = 0; j < 8 && i + j < data.length; j++) {
					block[j] ^= data[i + j];
				}
				block = des.doFinal(block);
			}
			ret.Return_PSAMMAC = block;
		} catch (Exception e) {
			ret.Return_Result = RESULT_PARAM_ERROR;
		}
		return ret;
	}

	/** ISO 9564 format 0, in the clear; no PIN entered gives the terminal's 12 bytes of FF. */
	private static byte[] pinBlock(String pin, String cardNo) {
		if (pin.isEmpty()) {
			byte[] none = new byte[12];
			Arrays.fill(none, (byte) 0xFF);
			return none;
		}
		StringBuilder p = new StringBuilder(String.format("%02d", pin.length())).append(pin);
		while (p.length() < 16) {
			p.append('F');
		}
		String pan = "0000" + cardNo.substring(cardNo.length() - 13, cardNo.length() - 1);
		byte[] block = Util.HexToBin(p.toString());
		byte[] panBlock = Util.HexToBin(pan);
		for (int i = 0; i < 8; i++) {
			block[i] ^= panBlock[i];
		}
		return block;
	}

	private String get(String key) {
		return data.getProperty(key, "").trim();
	}

	private byte[] text(String key) {
		return get(key).isEmpty() ? null : get(key).getBytes(StandardCharsets.UTF_8);
	}

	private byte[] hex(String key) {
		return get(key).isEmpty() ? null : Util.HexToBin(get(key));
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] out = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, out, a.length, b.length);
		return out;
	}
}
