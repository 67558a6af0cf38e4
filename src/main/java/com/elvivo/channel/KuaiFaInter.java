/*
 * Bridges game code to a platform SDK (HJRSDKKitPlateformCore). Static entry points forward to the
 * singleton's underscore-suffixed instance methods, which post SDK calls to the UI thread and
 * return "1" at once. initSDK_ must run first, since it creates sdkObj inside a UI-thread runnable
 * and registers the single callback object; until then the other calls skip their work, or in pay_
 * report failure. Outcomes arrive later, not as return values but as "return {type = N}" strings
 * handed to ManagerBase's pushMessage. Lifecycle methods forward to the SDK's LifeCycle object
 * once sdkObj exists.
 */
package com.elvivo.channel;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.hjr.sdkkit.framework.mw.entity.DataTypes;
import com.hjr.sdkkit.framework.mw.entity.ParamsContainer;
import com.hjr.sdkkit.framework.mw.openapi.HJRSDKKitPlateformCore;
import com.hjr.sdkkit.framework.mw.openapi.callback.HJRSDKKitPlateformCallBack;
import com.elvivo.core.ManagerBase;

import org.cocos2dx.lib.Cocos2dxActivity;

public class KuaiFaInter extends ManagerBase {
	
	/**
	 * Created lazily by getInstance and reused by every static entry point, so the sdkObj set
	 * through initSDK stays available to later calls.
	 */
	private static KuaiFaInter s_Instance = null;
	public static KuaiFaInter getInstance(){
		if(s_Instance == null){
			s_Instance = new KuaiFaInter();
		}
		return s_Instance;
	}
	
	
	public void init(Cocos2dxActivity context) {
		super.init(context);
	}
	
	@Override
	public void Clean() {
		super.Clean();
	}
	
	
	@Override
	public void setMsgListener(int iFuncID) {
		super.setMsgListener(iFuncID);
	}
	
	@Override
	public void pushMessage(String strMsg) {
		super.pushMessage(strMsg);
	}
	

    /**
     * This and the other lifecycle forwarders do nothing until initSDK_ has set sdkObj, so events
     * that arrive before initialization never reach the SDK.
     */
    public void onNewIntent(Intent intent){
		if(sdkObj != null) {
			sdkObj.LifeCycle.onNewIntent(intent);
		}
	}

	public void Destroy(){
		if(sdkObj != null) {
			sdkObj.LifeCycle.onDestroy();
		}
	}
	
	public void Resume(){
		if(sdkObj != null) {
			sdkObj.LifeCycle.onResume();
		}
	}
	
	public void Pause(){
		if(sdkObj != null) {
			sdkObj.LifeCycle.onPause();
		}
	}
	
	/**
	 * Empty body, so restarts are not forwarded to the SDK; ActivityResult below is empty as well.
	 */
	public void ReStart(){}
	public void Stop(){
		if(sdkObj != null) {
			sdkObj.LifeCycle.onStop();
		}
	}
	
	public void onSaveInstanceState(Bundle outState){
		if(sdkObj != null) {
			sdkObj.LifeCycle.onSaveInstanceState(outState);
		}
	}
	
	public void onConfigurationChanged(Configuration newConfig){
       if(sdkObj != null){
    	   sdkObj.LifeCycle.onConfigurationChanged(newConfig);
       }
	}
	
	
	public void ActivityResult(int requestCode, int resultCode, Intent data){}
	
	/**
	 * Null until the runnable in initSDK_ assigns it on the UI thread; each method that uses it
	 * tests for null first, pay_ doing so before it posts its runnable.
	 */
	private HJRSDKKitPlateformCore sdkObj;
	
	/**
	 * Returns "1" before the SDK even exists; the real outcome arrives through initCallBack as
	 * type 1 for resultcode 1, otherwise type 2.
	 */
	public String initSDK_() {
		getContext().runOnUiThread( new Runnable() {
			@Override
			public void run() {
				sdkObj = HJRSDKKitPlateformCore.initHJRPlateform(
					getContext(), new HJRSDKKitPlateformCallBack() {

						@Override
						public void pushReceiveCallBack(int index, String passthroughmessage) {}
						
						// Resultcode 1 pushes type 11 and any other value pushes type 12; the
						// order id and message are only logged.
						@Override
						public void payCallBack(String orderid, int resultcode, String msg) {
							if (resultcode == 1) {
								pushMessage("return {type = 11}");//成功
							} else {
								pushMessage("return {type = 12}");//失败
							}
							Log.i("PayCBInfo ====>>>>>>", "OrderId:" +orderid+"    Msg:"+msg);
						}

						@Override
						public void loginCallBack( String userId, String userName,
												String token, String accessToken, boolean isGuest,
												int resultCode, String msg) {
							// Only resultCode 1 counts as success. Guest and normal logins share
							// one template and differ only in the type number, 5 versus 3;
							// failures push 6 and 4.
							if(resultCode == 1) {
                                String loginResult;
                                if(isGuest) {
                                    //游客登录
                                    loginResult = " return {type = %d , userId = '%s' ,userName = '%s' ,token = '%s' , openId= '%s'} ";
                                    // Example: a guest login with userId "u1", userName "n", token
                                    // "t" and accessToken "a" pushes " return {type = 5 , userId =
                                    // 'u1' ,userName = 'n' ,token = 't' , openId= 'a'} ", with the
                                    // access token filling openId.
                                    loginResult = String.format(loginResult, 5, userId,userName,token,accessToken);
                                    pushMessage(loginResult);//成功
                                } else {
                                    //普通登录
                                    loginResult = " return {type = %d , userId = '%s' ,userName = '%s' ,token = '%s' , openId= '%s'} ";
                                    loginResult = String.format(loginResult, 3, userId,userName,token,accessToken);
                                    pushMessage(loginResult);
                                }
							} else {
                                if(isGuest) {
                                    pushMessage("return {type = 6}");//失败
                                } else {
                                    pushMessage("return {type = 4}");//失败
                                }
							}
						}

						@Override
						public void logoutCallBack(int resultcode, String msg) {
							// Logout maps resultcode 1 to type 7 and anything else to type 8.
							if(resultcode == 1) {
								pushMessage("return {type = 7}");//成功
							} else {
								pushMessage("return {type = 8}");//失败
							}
						}

						@Override
						public void initCallBack(int resultcode, String msg) {
							if(resultcode == 1) {
								pushMessage("return {type = 1}");//成功
							} else {
								pushMessage("return {type = 2}");//失败
							}
						}

						@Override
						public void getOrderResultCallBack(String orderid, int resultcode, String msg) {

						}

                        @Override
                        public void exitGameCallBack(int resultcode, String msg) {
                            // Exit maps resultcode 1 to type 9 and anything else to type 10.
                            if(resultcode == 1) {
                                pushMessage("return {type = 9}");//成功
                            } else {
                                pushMessage("return {type = 10}");//失败
                            }
                        }
                    });
			}
		});
		return "1";
	}
	
	public static String initSDK(){
		return getInstance().initSDK_();
	}
	
	/**
	 * Asks the SDK to show its login flow; the result comes back through loginCallBack, not
	 * through this return value.
	 */
	public  String login_() {
		getContext().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (sdkObj != null) {
					sdkObj.User.login(getContext());
				}
			}
		});
		return "1";
	}
	public static String login(){
		return getInstance().login_();
	}
	
	public  String logout_(){
		getContext().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (sdkObj != null) {
					sdkObj.User.logout();
				}
			}
		});
		return "1";
	}
	public static String logout(){
		return getInstance().logout_();
	}

    public  String enterUserCenter_(){
        getContext().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (sdkObj != null) {
                    sdkObj.User.userCenter();
                }
            }
        });
        return "1";
    }
    public static void enterUseCenter(){
        getInstance().enterUserCenter_();
    }

	/**
	 * Reports a new role to the SDK's data collection under DATA_CREATE_ROLE. serverId goes under
	 * the "serverno" key and serverName under "role_server_name".
	 */
	public String createRole_(final String roleId,final String roleName,final String serverId,final String serverName) {
		getContext().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (sdkObj != null) {
					ParamsContainer params = new ParamsContainer();
					params.putString("role_id", roleId);
					params.putString("role_name", roleName);
					params.putString("serverno", serverId);
					params.putString("role_server_name", serverName);
					sdkObj.Collections.onDatas(DataTypes.DATA_CREATE_ROLE, params);
				}
				
			}
		});
		return "1";
	}
	public static void createRole(String roleId, String roleName, String serverId,String serverName){
		getInstance().createRole_(roleId, roleName, serverId, serverName);
	}
	
	public  String enterGame_(final String roleId, final String roleName, final String roleLevel,final String serverId, final String serverName) {
		Log.i("enterGame_ ======>>>>>", "roleId:"+roleId+"\n"+"roleName:"+roleName+"\n"+"roleLevel:"+roleLevel+"\n"+"serverId:"+serverId+"\n"+"serverName:"+serverName);
		getContext().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (sdkObj != null) {
					int roleLv;
					// The level arrives as text: "12" becomes 12, while "12a" or null fails to
					// parse, pushes type 12 and skips the DATA_ENTER_GAME report.
					try {
						roleLv = Integer.parseInt(roleLevel);
					} catch (Exception e) {
						pushMessage("return {type = 12}");
						return;
					}
					ParamsContainer params = new ParamsContainer();
					params.putString("role_id", roleId);
					params.putString("role_name", roleName);
					params.putInt("role_level", roleLv);
					params.putString("serverno", serverId);
					params.putString("role_server_name", serverName);
					sdkObj.Collections.onDatas(DataTypes.DATA_ENTER_GAME, params);
				}
			}
		});
		return "1";
	}
						
	public static void enterGame(String roleId, String roleName,
			String roleLevel, String serverId, String serverName){
		getInstance().enterGame_(roleId, roleName, roleLevel, serverId, serverName);
	}
	
	public String roleLevelUp_(final String roleLevel) {
		getContext().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (sdkObj != null) {
					ParamsContainer params = new ParamsContainer();
					// Unlike enterGame_, the level is stored as a string without parsing, so any
					// text reaches the SDK as given.
					params.putString("role_level", roleLevel);
					sdkObj.Collections.onDatas(DataTypes.DATA_ROLE_UPGRADE, params);
				}
			}
		});
		return "1";
	}
	
	public static void roleLevelUp(String roleLevel){
		getInstance().roleLevelUp_(roleLevel);
	}
	
	public String pay_(final int amount,final int num, final int productId, final String orderId,final String name, final String dec,
			final String extrData) {
		Log.i(" pay ======>>>>>", "amount:"+amount+" \n"+"=num:"+num+"\n"+"productId:"+productId+"\n"+"orderId:"+orderId+"\n"+"name:"+name+"\n"+"dec:"+dec+"\n"+"extr"+extrData);
		// Checked on the calling thread before anything is posted. With no SDK the caller gets
		// type 12 at once and no payment is requested; the runnable itself does not check sdkObj
		// again.
		if (sdkObj == null) {
			pushMessage("return {type = 12}");
			return "1";
		}
		getContext().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ParamsContainer params = new ParamsContainer();
				params.putInt("amount", amount);
				params.putInt("product_num", num);
				params.putInt("productid", productId);
				params.putString("appOrderId", orderId);
				params.putString("productName", name);
				params.putString("productdesc", dec);
				params.putString("extInfo", extrData);
				sdkObj.Pay.pay(params);
			}
		});
		return "1";
	}
	
	public static String pay(final int amount, final int num, final int productId, final String orderId,final String name, final String dec,
			final String extrData){
		return getInstance().pay_(amount, num, productId, orderId, name, dec, extrData);
	}
	
	/**
	 * Only reports a payment to data collection under DATA_PAY; unlike pay_ it opens no payment
	 * screen and triggers no callback.
	 */
	public String sendPayData_(final String amount,final String ordernum,final String dec) {
		Log.i("===>>>>>>>sendPayData_ ", "amount:"+amount+"\n"+"ordernum:"+ordernum+"\n"+"dec:"+dec);
		getContext().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (sdkObj != null) {
					int amt;
					try {
						// An amount that is not an integer, such as "9.99", makes parseInt throw;
						// the stack trace is printed and nothing is reported, and no message is
						// pushed.
						amt = Integer.parseInt(amount);
					} catch (Exception e) {
						e.printStackTrace();
						return;
					}
					ParamsContainer params = new ParamsContainer();
					params.putInt("amount", amt);
					params.putString("ordernumber", ordernum);
					params.putString("productdesc", dec);
					sdkObj.Collections.onDatas(DataTypes.DATA_PAY, params);
				}
			}
		});
		return "1";
	}
	
	public static void sendPayData(String amount,String ordernum,String dec){
		getInstance().sendPayData_(amount, ordernum, dec);
	}

	public void exitGame_() {
		getContext().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (sdkObj != null) {
					sdkObj.Base.exitGame(getContext());
				}
			}
		});
	}
	
	public static void exitGame(){
		getInstance().exitGame_();
	}
	
	/**
	 * Hands the caller's function id to ManagerBase's setMsgListener and logs it; returns "1"
	 * regardless.
	 */
	public static String setMessageListener(final int funcid){
		Log.i("android ======>>>>> funcId", funcid+"");
		getInstance().setMsgListener(funcid);
		return "1";
	}
	
	
	/**
	 * Runs on the calling thread rather than being posted. It returns the SDK's current cp value
	 * when sdkObj exists and that value is non-null; otherwise it returns originLabel unchanged,
	 * so "default" comes back as "default" before init.
	 */
	public String getChannelLabel_(final String originLabel) {
		String label = originLabel;
		if (sdkObj != null) {
			String currentCp = sdkObj.Base.getCurrentCp();
			if (null != currentCp) {
				label = currentCp;
				Log.i("======>>>>>><<<<< ", label);
			}
		}
		return label;
	}
	
	public static  String getChannelLabel(String originLabel){
		return getInstance().getChannelLabel_(originLabel);
	}

}
