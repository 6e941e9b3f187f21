/* Stand-in for the itron reader SDK's Logger (the SDK is not served): prints to standard output. */
package com.itron.android.lib;

public class Logger {

	private final String tag;

	private Logger(String tag) {
		this.tag = tag;
	}

	public static Logger getInstance(Class<?> cls) {
		return new Logger(cls.getSimpleName());
	}

	public void debug(String msg) {
		System.out.println("D/" + tag + ": " + msg.trim());
	}

	public void error(String msg) {
		System.out.println("E/" + tag + ": " + msg.trim());
	}
}
