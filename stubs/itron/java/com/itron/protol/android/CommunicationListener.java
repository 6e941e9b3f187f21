/* Stand-in for the itron reader SDK's CommunicationListener (the SDK is not served). */
package com.itron.protol.android;

public interface CommunicationListener {

	void onError(int error, String strError);

	void onNfcSwipingcard();

	void onWaitingcard();

	void onRemoveCard(int code, String msg);

	void onShowMessage(String msg);

	void onWaitingOper();

	void onWaitingPin();

	void onICWaitingOper();

	void onUploadOfflineTradeRecord(int code, String msg);

	void onTimeout();

	void onQueryIcRecord(int code, String msg);
}
