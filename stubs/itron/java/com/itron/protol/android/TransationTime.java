/* Stand-in for the itron reader SDK's TransationTime (the SDK is not served). */
package com.itron.protol.android;

public class TransationTime {

	public String time;

	public void setTime(String time) {
		this.time = time;
	}
}
