/*
 * Holds a Cocos2dx activity and one Lua callback handle. init sets the activity. setMsgListener
 * stores a handle and releases a different previous one. pushMessage forwards a string to that Lua
 * function on the GL thread, and Clean drops both the activity and the handle.
 */
package com.elvivo.core;

import android.util.Log;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class ManagerBase {
	
	/**
	 * -1 means no listener; only positive handles count as set.
	 */
	private int mListenerForMessage = -1;
	
	protected Cocos2dxActivity mContext = null; 
	
	public void Clean() {
		
		mContext = null;
		
		if(mListenerForMessage > 0){
			
			Cocos2dxLuaJavaBridge.releaseLuaFunction(mListenerForMessage);
			mListenerForMessage = -1;
		}
	}
	
	public Cocos2dxActivity getContext() {
		return mContext;
	}

	public void init(Cocos2dxActivity context) {
		mContext = context;
	}

	public void pushMessage(final String strResult){
		Log.i("==========>>>> pushMessage " + mListenerForMessage,strResult);
		
		if(mListenerForMessage > 0){
			
			// Needs init to have run first; the Lua call is posted to the GL thread.
			mContext.runOnGLThread(new Runnable() {
				
				@Override
				public void run() {
					Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mListenerForMessage, strResult);
				}
			});

		}
	}
	
	public void setMsgListener(int messageListener){
		if(mListenerForMessage > 0 && mListenerForMessage != messageListener){
			Cocos2dxLuaJavaBridge.releaseLuaFunction(mListenerForMessage);
		}
		mListenerForMessage = messageListener;
	}

}
