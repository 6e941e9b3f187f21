/*
 * Drives a card-reader terminal through a BLE command controller and reports results through a
 * callback interface. A single shared instance owns the controller and the listener that the
 * controller reports to. Most request methods issue one controller command, check the returned
 * CommandReturn for null and for a zero result, then turn byte fields into hex or text for the
 * matching callback method. Failures go to onReceiveError with the device's result code, or
 * ERROR_CODE when nothing came back, plus a per-request category number. setCallBack has to be
 * called before any request, because results and the listener's close event go straight to
 * callBack.
 */
package com.jaltevo.pos;

import android.content.Context;

import com.itron.android.ftf.Util;
import com.itron.android.lib.Logger;
import com.itron.protol.android.BLECommandController;
import com.itron.protol.android.CommandReturn;
import com.itron.protol.android.TransactionDateTime;
import com.itron.protol.android.TransactionInfo;
import com.itron.protol.android.TransationCurrencyCode;
import com.itron.protol.android.TransationTime;
import com.itron.protol.android.TransationType;

public class RequestPos implements IRequestPosInteface {

	/**
	 * Created lazily by getControllerInstance and never reset here, so one controller and listener
	 * serve every later caller.
	 */
	private static RequestPos instance;

	static Logger logger = Logger.getInstance(RequestPos.class);

	/**
	 * Package-visible so RequestPosListener can reach it, and read without a null check, so it
	 * must be set before requests run.
	 */
	ICallBackPosInteface callBack;
	private Context context;
 
	/**
	 * Reported as the error code when the controller returns no CommandReturn at all.
	 */
	public static final int ERROR_CODE = -1;
 
	private BLECommandController commandController;
	private RequestPosListener listener;

    private RequestPos(Context context) {
		this.context = context;
 
		// The listener is built first because the controller receives it at creation and reports
		// errors to its onError.
		listener = new RequestPosListener(this);
		commandController = BLECommandController.GetInstance(
				this.context, listener);
    }
	
	public static RequestPos getControllerInstance(Context context) {
		// Only the first call's context is used; later calls return the existing instance and
		// ignore their argument.
		if (instance == null) {
			instance = new RequestPos(context);
		}
		return instance;
	}
     
	@Override
	public void setCallBack(ICallBackPosInteface callBack) {
		this.callBack = callBack;

	}
 

	/**
	 * Builds the transaction descriptor from the current date and time, a fixed currency code and
	 * a type chosen by overTime. It then starts the card read, logs the returned fields, rebuilds
	 * the tracks from the PSAM track block and reports the card through onReceiveCardInfo.
	 */
	@Override
	public void checkCard(int line,final byte[] memoryAddr,final String amoutUnit, final String fontPackage,byte overTime) {
		TransactionInfo transactionInfo = new TransactionInfo();
 
		TransactionDateTime transactionDateTime = new TransactionDateTime();
		transactionDateTime.setDateTime(Util.getCurrentDate());
		
		TransationTime transationTime = new TransationTime();
		transationTime.setTime(Util.getCurrentTime());
		
		TransationCurrencyCode transationCurrencyCode = new TransationCurrencyCode();
		transationCurrencyCode.setCode("0156");
		
		TransationType transationType = new TransationType();

		// overTime 0 gives type "00" and 49 gives "31"; any other value leaves the type unset when
		// it is attached below.
		if (overTime == 0) {
			transationType.setType("00");

		} else if (overTime == 49) {
			transationType.setType("31");

		}

		transactionInfo.setDateTime(transactionDateTime);
		transactionInfo.setCurrencyCode(transationCurrencyCode);
		transactionInfo.setTime(transationTime);
		transactionInfo.setType(transationType);
   
		byte[] byteSupport = Util.binaryStr2Byte("11001010");
		byte[] byteSupport2 = Util.binaryStr2Byte("00111011");
		byte[] byteSupport3 = Util.binaryStr2Byte("01111111");

		byte[] extraTags = { -128, 123, 12, 64 };

		// fontPackage must parse as an integer, otherwise Integer.valueOf throws
		// NumberFormatException before the command is sent.
		CommandReturn cmdret = commandController.statEmvSwiper(
				33, 1, 1, 1,
				extraTags, "123".getBytes(), 
				amoutUnit, null, Integer.valueOf(fontPackage), transactionInfo);
			
		if (cmdret != null){
		 
			// Only a zero result counts as success; the logging below only reads fields and skips
			// those that are null.
			if (cmdret.Return_Result == 0) {

				logger.error("CardType:" + cmdret.CardType + "\n");
 
				
				if (cmdret.Return_CardNo != null) {
					logger.debug("Return_CardNo length:"
							+ cmdret.Return_CardNo.length + "\n");
				}

				logger.debug("cmdret.CardType:" + cmdret.CardType);
				if (cmdret.Return_ENCCardNo != null) {
					logger.debug("Return_ENCCardNo:"
							+ Util.BinToHex(cmdret.Return_ENCCardNo, 0,
									cmdret.Return_ENCCardNo.length) + "\n");
				}
				if (cmdret.orignalTrackLenghts != null
						&& cmdret.orignalTrackLenghts.length == 3) {
					logger .debug("orignalTrackLenghts[0]: " + cmdret.orignalTrackLenghts[0]);
					logger .debug("orignalTrackLenghts[1]: " + cmdret.orignalTrackLenghts[1]);
					logger .debug("orignalTrackLenghts[2]: " + cmdret.orignalTrackLenghts[2]);
				}

				if (cmdret.orignalTrackLengths != null
						&& cmdret.orignalTrackLengths.length == 3) {
					logger .debug("orignalTrackLengths[0]: " + cmdret.orignalTrackLengths[0]);
					logger .debug("orignalTrackLengths[1]: " + cmdret.orignalTrackLengths[1]);
					logger .debug("orignalTrackLengths[2]: " + cmdret.orignalTrackLengths[2]);
				}

				if (cmdret.trackLengths != null && cmdret.trackLengths.length == 3) {
					logger .debug("trackLengths[0]: " + cmdret.trackLengths[0]);
					logger .debug("trackLengths[1]: " + cmdret.trackLengths[1]);
					logger .debug("trackLengths[2]: " + cmdret.trackLengths[2]);
				}

				if (cmdret.Return_PSAMTrack != null) {
					String trackStr = Util.BinToHex(cmdret.Return_PSAMTrack, 0,
							cmdret.Return_PSAMTrack.length);

					logger.debug("trackStr length:" + trackStr.length() + "\n");

					// The last 8 hex chars (4 bytes) of the PSAM track become the middle of an
					// 8-byte random: one FF byte, those 4 bytes, then 3 fixed bytes. This replaces
					// whatever random the device returned.
					cmdret.Return_PSAMRandom = new byte[8];
					cmdret.Return_PSAMRandom = Util.HexToBin("FF"
							+ trackStr.substring(trackStr.length() - 8)
							+ "313233");

					// The rest holds track 2 then track 3. With trackLengths[1] = 19, the first 38
					// hex chars become Return_Track2 and what follows becomes Return_Track3, but
					// only when trackLengths[2] is positive. Without three lengths, neither track
					// is rebuilt.
					trackStr = trackStr.substring(0, trackStr.length() - 8);
					if (cmdret.trackLengths != null
							&& cmdret.trackLengths.length == 3) {
						cmdret.Return_Track2 = Util
								.HexToBin(trackStr.substring(0,
										cmdret.trackLengths[1] * 2));

						trackStr = trackStr.substring(
								cmdret.trackLengths[1] * 2, trackStr.length());

						if (cmdret.trackLengths[2] > 0) {
							cmdret.Return_Track3 = Util.HexToBin(trackStr);
						}
					}
				}

				if (cmdret.Return_PAN != null) {
					logger.debug("Return_PAN length:"
							+ cmdret.Return_PAN.length + "\n");
				}

				if (cmdret.Return_PinRandom != null) {
					logger.debug("Return_PinRandom:"
							+ Util.BinToHex(cmdret.Return_PinRandom, 0,
									cmdret.Return_PinRandom.length) + "\n");
				}

				if (cmdret.Return_PSAMPIN != null) {
					logger.debug("Return_PSAMPIN length:"
							+ cmdret.Return_PSAMPIN.length + "\n");
				}

				if (cmdret.Return_PSAMMAC != null) {
					logger.debug("Return_PSAMMAC:"
							+ Util.BinToHex(cmdret.Return_PSAMMAC, 0,
									cmdret.Return_PSAMMAC.length) + "\n");
				}

				if (cmdret.Return_PSAMRandom != null) {
					logger.debug("Return_PSAMRandom:"
							+ Util.BinToHex(cmdret.Return_PSAMRandom, 0,
									cmdret.Return_PSAMRandom.length) + "\n");
				}

				if (cmdret.Return_TerSerialNo != null) {
					logger.debug("Return_TerSerialNo:"
							+ Util.BinToHex(cmdret.Return_TerSerialNo, 0,
									cmdret.Return_TerSerialNo.length) + "\n");
				}

				if (cmdret.Return_TerID != null) {
					logger.debug("Return_TerID:"
							+ Util.BinToHex(cmdret.Return_TerID, 0,
									cmdret.Return_TerID.length) + "\n");
				}

				if (cmdret.Return_PSAMNo != null) {
					logger.debug("Return_PSAMNo:"
							+ Util.BinToHex(cmdret.Return_PSAMNo, 0,
									cmdret.Return_PSAMNo.length) + "\n");
				

				}

				if (cmdret.CardSerial != null) {
					logger.debug("CardSerial length:"
							+ cmdret.CardSerial.length
							+ "\n");
				}

				if (cmdret.cardexpiryDate != null) {
					logger.debug("cardexpiryDate length:" + cmdret.cardexpiryDate.length + "\n");
				}
 
				if (cmdret.emvDataInfo != null) {
					logger.debug("emvDataInfo length:" + cmdret.emvDataInfo.length + "\n");
				}

				// type starts as "01", so card types other than 0 to 3 are reported as "01" with
				// empty serial and EMV strings. Only types 1 and 3 send the card serial and EMV
				// data as hex.
				String type = "01";
				String cardSerial = "";
				String emvDataInfo = "";
				if (cmdret.CardType == 0
						|| cmdret.CardType == 2) {
					type = "01";
				} else if (cmdret.CardType == 1) {
					type = "02";

					cardSerial = Util.BinToHex(cmdret.CardSerial);
					emvDataInfo = Util.BinToHex(cmdret.emvDataInfo);
				} else if (cmdret.CardType == 3) {
					type = "03";

					cardSerial = Util.BinToHex(cmdret.CardSerial);
					emvDataInfo = Util.BinToHex(cmdret.emvDataInfo);
				}
			
				// An all-FF 12-byte PIN block (24 hex chars) is shortened to an all-FF 8-byte
				// block (16 chars); any other block is passed unchanged.
				String pinBlock=Util.BinToHex(cmdret.Return_PSAMPIN);
				 if(pinBlock.equals("FFFFFFFFFFFFFFFFFFFFFFFF")){
					 pinBlock="FFFFFFFFFFFFFFFF";
				 }
				// The terminal serial fills both the second and third arguments. Byte fields
				// passed through new String use the platform default charset, and the rest are
				// sent as hex.
				callBack.onReceiveCardInfo(
						type,
						new String(cmdret.Return_TerSerialNo),
						new String(cmdret.Return_TerSerialNo),
						null, Util.BinToHex(cmdret.Return_Track2),
						Util.BinToHex(cmdret.Return_Track3),
						pinBlock,
						Util.BinToHex(cmdret.Return_PSAMRandom),
						new String(cmdret.Return_ENCCardNo),
						new String(cmdret.cardexpiryDate), "", cardSerial, emvDataInfo);
				
				
				
			 
				// When the device sets this flag, a DeviceTwentyOneEntity with type "03" and an
				// empty model is sent after the card info.
				if(cmdret.Return_UNIONPAY21){
				    DeviceTwentyOneEntity device=new DeviceTwentyOneEntity();
				    device.setDeviceSerialNum(new String(cmdret.terminalSerialNo));
				    device.setDeviceType( "03");
				    device.setDeviceModel( "");
					device.setDeviceEncryptNum(new String(cmdret.terminalSerialNoEnc));
					callBack.onReceiveTwentyOneInfo(device);
				}

            }else{
				
				// Category 4 marks card-read failures, with the device's non-zero result as the
				// error code.
				callBack.onReceiveError(cmdret.Return_Result+"", 4, "获取卡信息失败");
			}
        } else {
			
			callBack.onReceiveError(ERROR_CODE+"", 4, "获取卡信息失败");
		}
	}
 

	/***
	 * IC卡二次授权
	 */
	@Override
	public void emvOnlineDataProcess(int line, String onlinestring, int mode) {

		// Sends the online response hex to the card as bytes. On success both result fields return
		// hex-encoded; failures use category 255.
		CommandReturn retc = commandController.secondIssuanceRe("00",
				Util.hexStringToByteArray(onlinestring));

		if (retc != null) {
			if (retc.Return_Result == 0) {

				StringBuffer sbf = new StringBuffer();
				sbf.append("resultIC:" + retc.resultIC + "\n");
				if (retc.resuiltScriptIC != null) {
					sbf.append("resuiltScriptIC:"
							+ Util.BinToHex(retc.resuiltScriptIC, 0,
									retc.resuiltScriptIC.length) + "\n");
				}
				if (retc.resuiltDataIC != null) {
					sbf.append("resuiltDataIC:"
							+ Util.BinToHex(retc.resuiltDataIC, 0,
									retc.resuiltDataIC.length) + "\n");
				}
				logger.debug(sbf.toString());

				callBack.onReceiveEMVOnlineDataProcessResult(
						Util.BinToHex(retc.resuiltDataIC),
						Util.BinToHex(retc.resuiltScriptIC));

			} else {
				logger.error("IC卡回写失败");
				callBack.onReceiveError(retc.Return_Result+"", 255, "IC卡回写失败");
			}
		}else{
			logger.error("IC卡回写失败");
			callBack.onReceiveError(ERROR_CODE+"", 255, "IC卡回写失败");
		}
		
	}
	/***
	 * 停止信息下载
	 */
	@Override
	public void emvStop() {
		// The outcome is only logged; no callback is made either way.
		CommandReturn ret = commandController.Get_CommExit();
		if(ret  != null &&ret.Return_Result == 0){ 
			logger.debug("停止成功");
		}else{ 
			logger.debug("停止失败");
		}	
	} 
	/***
	 * 信息下载
	 */
	@Override
	public void emvUpdateParam(int line,int model, byte[] bTradeNo, int encrypType) {
 
 		// Inverts the flag: model 0 sends mode 1, and any other value sends mode 0.
 		int mode = model == 0 ? 1 : 0;
		
		CommandReturn ret = commandController.updateTerminalParameters(mode, 2,
				bTradeNo);
		if (ret != null) {
			if (ret.Return_Result == 0) {
				logger.debug("参数下载成功: ");
		 
				callBack.onReceiveUpdateParam(true);
			} else {
				logger.debug("参数下载失败");
			 
				callBack.onReceiveError(ret.Return_Result+"", 255, "参数下载失败");
			}
			
		}else{
			logger.debug("参数下载失败");
		 
			callBack.onReceiveError(ERROR_CODE+"", 255, "参数下载失败");
		}
	}
	 

	@Override
	public void requestCloseDevice() {
		commandController.closeDevice();  
	}

	/***
	 * 获取设备信息
	 */
	@Override
	public void requestDeviceInfo(int line) {
 
		// Reports only when the command succeeds and a KSN is present, passing the KSN as both
		// arguments; every other outcome ends without a callback.
		CommandReturn ret =commandController.getTerminalTypeReI21();
		if(ret !=null){
			if(ret.Return_Result == 0){
				StringBuffer sbf = new StringBuffer();
		 
				sbf.append("Return_Result:" + ret.Return_Result);
				sbf.append("设备类型: " + ret.deviceType + "\n");

				if (ret.ksn != null) {
					String ksn = new String(ret.ksn);
					sbf.append("ksn: " + ksn + "\n");
					
					callBack.onReceiveDeviceInfo(ksn,ksn);

				}
			} 
		}
	 
	}

	/***
	 * 获取卡号
	 */
	@Override
	public void requestGetCardCode(int line, int cardType) {
	 
		CommandReturn cmdret =commandController.Get_CardNo(cardType);
		if(cmdret != null){
			
			// On success the card number bytes are turned into text with the default charset;
			// failures use category 5.
			if (cmdret.Return_Result == 0) {
				logger.error("Return_CardNo length=" + cmdret.Return_CardNo.length);
				callBack.onReceiveCardCode(new String(cmdret.Return_CardNo));
	 
				} else {
					   callBack.onReceiveError(cmdret.Return_Result+"", 5, "获取卡号明文失败");
		
				}

 
		}else {
			callBack.onReceiveError(ERROR_CODE+"", 5, "获取卡号明文失败");

		}
	}
	/***
	 * 密钥灌入
	 */
	@Override
	public void requestPosSignUp(String wk1,String wk2, int  wk3) {
		byte[] wks0 = null;
		byte[] wks2 = null;
		byte[] wks4 = null;
		
		// From 120 chars up, wk2 is cut into three 40-hex-char (20-byte) keys starting at 0, 40
		// and 80. Shorter input sends three nulls.
		if (wk2.length() >= 120) {
			wks0 = Util.HexToBin(wk2.substring(0, 40));
			wks2 = Util.HexToBin(wk2.substring(40, 80));
			wks4 = Util.HexToBin(wk2.substring(80, 120));
		}
		
		// A zero result reports success; failures use category 3 with the device code, or
		// ERROR_CODE when nothing came back.
		CommandReturn ret = commandController.Get_RenewKey(wks0,
				wks2, wks4);
		if(ret != null ){
			if(ret.Return_Result == 0){
				callBack.onReceiveSignUp(true);
			}else{
				callBack.onReceiveError(ret.Return_Result+"", 3, "灌入工作密钥失败");
			}
		}else{
			callBack.onReceiveError(ERROR_CODE+"", 3, "灌入工作密钥失败");
		}
		
	}

	 

	@Override
	public void requestOpenDevice(int line,   String mac, int typeRec) {

		// The connection style is set on every open, before openDevice is called with the given
		// address; only a return of 0 reports true.
		commandController.setConectStyle(true);
		int ret = commandController.openDevice(mac); 
		if(ret==0){
			callBack.onReceiveOpenDevice(true);
		}else{
		 callBack.onReceiveOpenDevice(false);
		}
 
	}

	/***
	 * 不支持打印
	 */
	@Override
	public void requestPrintData(String[] printString, int typeRec) {
		    
	}

	/***
	 * 获取mac
	 */
	@Override
	public void requestMacDataEnc(byte[] origindata,byte[] mac, int line) {
		// Passes origindata and mac to the device's MAC command with the fixed arguments 0 and 1.
		CommandReturn cmdret =commandController.Get_MAC(0, 1,  origindata, mac);
		if(cmdret != null){
			
			if (cmdret.Return_Result == 0) {
				
				if(cmdret.Return_PSAMMAC != null){
				// Splits the hex MAC: the first 8 hex chars (4 bytes) go as the first argument and
				// the rest as the second, so an 8-byte MAC gives 8 and 8 chars. A success without
				// MAC data sends no callback.
				String  mac32 = Util.BinToHex(cmdret.Return_PSAMMAC);
				
				logger.debug("mac计算成功 mac: "+mac32);
				
				callBack.onReceiveMacDataEnc(mac32.substring(0, 8), mac32.substring(8));
				}
				} else {
					logger.debug("mac计算错误");

					callBack.onReceiveError(cmdret.Return_Result+"", 5, "获取卡号明文失败");
				}

		}else {
			callBack.onReceiveError(ERROR_CODE+"", 5, "获取卡号明文失败");

		}
		
	}
 
 
}
