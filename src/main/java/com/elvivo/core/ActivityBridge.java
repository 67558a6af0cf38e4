/*
 * Relays activity lifecycle and memory events to the native helpers it initializes, and holds a
 * dim-screen wake lock while the activity is in the foreground. init must run before
 * activityOnResume, because the wake lock is created from the activity that init stores.
 */
package com.elvivo.core;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.elvivo.core.voice.NmgAudioRecorder;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.utils.PSNative;
import org.cocos2dx.utils.PSNetwork;

public class ActivityBridge {
	
	private Cocos2dxActivity m_context = null;
	
	public void activityOnResume()
	{
		if (m_wakelock == null)
		{
			PowerManager pm = (PowerManager) m_context.getSystemService(Context.POWER_SERVICE);
			// Created once and not reference-counted, so the single release in activityOnPuase
			// frees it however many resumes acquired it.
			m_wakelock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,"XIYOUWAKELOCK");
			m_wakelock.setReferenceCounted(false);
		}
		m_wakelock.acquire();
	}
	
	public void activityOnPuase()
	{
		if(m_wakelock != null && m_wakelock.isHeld())
		{
			m_wakelock.release();
		}
		SYNative.getInstance().pauseMedia();
	}
	
	
	public void onLowMemory() 
	{
		SYNative.getInstance().ReceiveMemoryWarning();
	}
	
	/**
	 * Every trim level, like onLowMemory, becomes the same memory warning.
	 */
	public void onTrimMemory(int level) 
	{
		SYNative.getInstance().ReceiveMemoryWarning();
	}
	
	public void onStop()
	{}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		
	}
	public void appBecomeActive() 
	{}
	public void appBecomeBackgroud()
	{}
	
	public void onDestroy()
	{
		SYNative.getInstance().Clean();
		NmgAudioRecorder.getInstance().Clean();
	}
	
	static ActivityBridge s_Instance = null;
	public static ActivityBridge getInstance() {
		if (s_Instance == null) {
			s_Instance = new ActivityBridge();
		}
		return s_Instance;
	}
	
	
	public void init(Cocos2dxActivity activity) 
	{
		PSNetwork.init(activity);
		PSNative.init(activity);
		SYNative.getInstance().init(activity);
		NmgAudioRecorder.getInstance().init(activity);
		m_context = activity;
		//MoMo数据中心初始化
		MoMoDateCenter.getInstance().initDataCenter(m_context);
	}

	/**
	 * 清除单例并清理 SYNative
	 */
	public void Clean() {

		// Drops the singleton, so the next getInstance builds a fresh bridge that still needs
		// init.
		s_Instance = null;
		SYNative.getInstance().Clean();
	}
	
	private PowerManager.WakeLock m_wakelock = null;
}
