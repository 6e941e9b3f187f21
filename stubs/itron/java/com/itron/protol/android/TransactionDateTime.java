/* Stand-in for the itron reader SDK's TransactionDateTime (the SDK is not served). */
package com.itron.protol.android;

public class TransactionDateTime {

	public String dateTime;

	public void setDateTime(String dateTime) {
		this.dateTime = dateTime;
	}
}
