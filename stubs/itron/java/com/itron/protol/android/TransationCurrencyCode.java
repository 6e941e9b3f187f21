/* Stand-in for the itron reader SDK's TransationCurrencyCode (the SDK is not served). */
package com.itron.protol.android;

public class TransationCurrencyCode {

	public String code;

	public void setCode(String code) {
		this.code = code;
	}
}
