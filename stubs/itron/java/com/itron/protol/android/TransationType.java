/* Stand-in for the itron reader SDK's TransationType (the SDK is not served). */
package com.itron.protol.android;

public class TransationType {

	public String type;

	public void setType(String type) {
		this.type = type;
	}
}
