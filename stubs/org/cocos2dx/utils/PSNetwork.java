package org.cocos2dx.utils;

import org.cocos2dx.lib.Cocos2dxActivity;

/** Stand-in for the engine's network helper: it only keeps the activity. */
public class PSNetwork {
	static Cocos2dxActivity mContext = null;

	public static void init(Cocos2dxActivity context) {
		mContext = context;
	}
}
