package com.hjr.sdkkit.framework.mw.openapi.callback;

/** Stand-in for the channel SDK's callback: result code 1 is success. */
public interface HJRSDKKitPlateformCallBack {
	void pushReceiveCallBack(int index, String passthroughmessage);

	void payCallBack(String orderid, int resultcode, String msg);

	void loginCallBack(String userId, String userName, String token, String accessToken,
			boolean isGuest, int resultCode, String msg);

	void logoutCallBack(int resultcode, String msg);

	void initCallBack(int resultcode, String msg);

	void getOrderResultCallBack(String orderid, int resultcode, String msg);

	void exitGameCallBack(int resultcode, String msg);
}
