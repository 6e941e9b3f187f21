/*
 * Drives RequestPos through one full device session and prints every callback it makes. The test
 * reads the reader settings file, gets the controller, and installs a callback built with
 * java.lang.reflect.Proxy, so every ICallBackPosInteface method is logged without being written
 * out. It then calls open, device info, card check, EMV online data, parameter update, stop,
 * sign-up, card number, MAC and close in that order. A label is printed before each step, so each
 * callback line appears under the step that led to it.
 */
package com.jaltevo.pos;

import java.io.FileInputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

/**
 * Plays RequestPos's caller against the itron reader stand-in, from opening the device to closing it,
 * printing every callback. Run: mvn -B -q test -Dtest=PosExample
 */
public class PosExample {

	/** A callback that prints each call and adds it to log as "name [args]". */
	public static ICallBackPosInteface callBack(List<String> log) {
		// The handler answers every method of the interface in the same way, returning null.
		return (ICallBackPosInteface) Proxy.newProxyInstance(PosExample.class.getClassLoader(),
				new Class<?>[] {ICallBackPosInteface.class}, (proxy, method, args) -> {
					// args is null for a method with no parameters, so an empty array takes its
					// place; the copy keeps rewritten entries out of the caller's array.
					Object[] shown = args == null ? new Object[0] : args.clone();
					for (int i = 0; i < shown.length; i++) {
						// A device entity is printed as serial/type/model/encryption number, so
						// its four fields show on the line.
						if (shown[i] instanceof DeviceTwentyOneEntity) {
							DeviceTwentyOneEntity d = (DeviceTwentyOneEntity) shown[i];
							shown[i] = d.getDeviceSerialNum() + "/" + d.getDeviceType() + "/"
									+ d.getDeviceModel() + "/" + d.getDeviceEncryptNum();
						}
					}
					String line = method.getName() + " " + Arrays.toString(shown);
					System.out.println(line);
					log.add(line);
					return null;
				});
	}

	@Test
	public void run() throws Exception {
		// The path can be set with the itron.reader.file property and defaults to
		// stubs/itron/reader.properties; it must be loaded first because the open step takes
		// terminal.mac from it.
		Properties reader = new Properties();
		try (FileInputStream in = new FileInputStream(System.getProperty("itron.reader.file",
				"stubs/itron/reader.properties"))) {
			reader.load(in);
		}
		RequestPos pos = RequestPos.getControllerInstance(null);
		pos.setCallBack(callBack(new ArrayList<>()));
		System.out.println("open device");
		pos.requestOpenDevice(0, reader.getProperty("terminal.mac"), 0);
		System.out.println("device info");
		pos.requestDeviceInfo(0);
		System.out.println("check card, 12.50");
		// The amount is passed as the string "1250", which the printed label shows as 12.50.
		pos.checkCard(0, null, "1250", "0", (byte) 0);
		System.out.println("EMV online data");
		pos.emvOnlineDataProcess(0, "8A023030910A0102030405060708090A", 0);
		System.out.println("update terminal parameters");
		pos.emvUpdateParam(0, 0, "000001".getBytes(), 0);
		System.out.println("stop");
		pos.emvStop();
		System.out.println("sign up");
		// The 40-character key text repeated three times gives a 120-character argument.
		pos.requestPosSignUp("", "0123456789ABCDEF0123456789ABCDEF01234567".repeat(3), 0);
		System.out.println("card number");
		pos.requestGetCardCode(0, 1);
		System.out.println("MAC");
		pos.requestMacDataEnc("0200302004C030C09811".getBytes(), null, 0);
		System.out.println("close device");
		pos.requestCloseDevice();
	}
}
