package org.cocos2dx.utils;

import org.cocos2dx.lib.Cocos2dxActivity;

/** Stand-in for the engine's native helper: it only keeps the activity. */
public class PSNative {
	static Cocos2dxActivity mContext = null;

	public static void init(Cocos2dxActivity context) {
		mContext = context;
	}
}
