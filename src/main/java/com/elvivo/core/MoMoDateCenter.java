/*
 * Lazily created singleton with static entry points for login, payment and exit events. Each logs
 * its arguments, returns early when OPEN_DATA is false, and otherwise posts a Runnable to the
 * activity's UI thread. The context is static and set by initDataCenter, which must run before any
 * enabled event, because getContext() is dereferenced without a check.
 */
package com.elvivo.core;

import android.util.Log;

import org.cocos2dx.lib.Cocos2dxActivity;

public class MoMoDateCenter {

	
	/**
	 * Global switch; while false, every event method returns right after logging.
	 */
	public static boolean OPEN_DATA = true;
	private static MoMoDateCenter instance = null;
	
	/**
	 * The instance is created on the first call and reused after that.
	 */
	public static MoMoDateCenter  getInstance(){
		
		if(instance == null){
			
			instance  = new MoMoDateCenter();
		}
		
		return instance;
	}
	
	/**
	 * Static, so one context is shared by every caller; initDataCenter writes it through any
	 * instance.
	 */
	public static Cocos2dxActivity mContext = null;
	
	public Cocos2dxActivity getContext() {
		return mContext;
	}
	
	public void initDataCenter(Cocos2dxActivity context){
		mContext = context;
	}
	
	/*
	 * 用户登陆成功
	 */
	public static void DataLoginSuccess(final String appId,final String channelId,final String userId){
		
		getInstance().DataLoginSuccess_(appId, channelId, userId);
	}
	
	public void DataLoginSuccess_(final String appId,final String channelId,final String userId){
		
		Log.i("MoMoInter=====>>>>  DataLoginSuccess_ " , appId + "  " + channelId + "   " + userId );
		
		if(!OPEN_DATA){
			Log.i("MoMoInter=====>>>> ","陌陌数据统计插件已经被关闭");
			return ;
		}
		getContext().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
			}
		});
		
	}
	
	/*
	 * 支付成功
	 */
	public static void DataPaySuccess(final String appId,final String channelId,final String tradeNo,final float tradeFee,final String propId){
		
		getInstance().DataPaySuccess_(appId, channelId, tradeNo, tradeFee, propId);
	}
	
	public void DataPaySuccess_(final String appId,final String channelId,final String tradeNo,final float tradeFee,final String propId){
		
		Log.i("MoMoInter=====>>>>  DataPaySuccess_ " , " \n appid " + appId + " \ntradeno= " + tradeNo + "  \n channelid=" + channelId + " \n  tradeFee=" + tradeFee + "\n propid =" + propId);
		
		if(!OPEN_DATA){
			Log.i("MoMoInter=====>>>> "," 陌陌数据统计插件已经被关闭");
			return ;
		}
		
		getInstance().getContext().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
			}
		});

	}
	
	/*
	 *应用退出
	 */
	public static void DataExit(){
		
		Log.i("MoMoInter=====>>>> DataExit" , "DataExit");
		if(!OPEN_DATA){
			Log.i("MoMoInter=====>>>> ","陌陌数据统计插件已经被关闭");
			return ;
		}
		getInstance().getContext().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
			}
		});

	}
    
}
