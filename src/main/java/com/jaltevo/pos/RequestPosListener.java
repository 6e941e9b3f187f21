/*
 * Receives events from the BLE command controller on behalf of RequestPos. Only onError acts: it
 * logs every error and, for one code, tells RequestPos's callback that the device closed. All
 * other events are ignored.
 */
package com.jaltevo.pos;

import com.itron.protol.android.CommunicationListener;

final class RequestPosListener implements CommunicationListener {
	 /**
	  * Back-reference used only to reach RequestPos's callback when an error arrives.
	  */
	 final RequestPos requestPos;
	 
		RequestPosListener(RequestPos requestPos) {
			this.requestPos = requestPos;
		}
	@Override
	public void onError(int error, String strError) {
		   RequestPos.logger.debug("易宝on" + "Error，code： " + error + " ,msg"
				+ strError);
		// -200: device closed
		if(error==-200){
		 
			requestPos.callBack.onReceiveCloseDevice(true);
		}
	}

	@Override
	public void onNfcSwipingcard() {

	}

	@Override
	public void onWaitingcard() {

	}

	@Override
	public void onRemoveCard(int arg0, String arg1) {

	}

	@Override
	public void onShowMessage(String arg0) {

	}
	@Override
	public void onWaitingOper() {
		
	}
	@Override
	public void onWaitingPin() {
		
	}

	@Override
	public void onICWaitingOper() {
		
	}
	@Override
	public void onUploadOfflineTradeRecord(int arg0, String arg1) {
		
	}
	@Override
	public void onTimeout() {
		
	}

	@Override
	public void onQueryIcRecord(int arg0, String arg1) {
		
	}
}
