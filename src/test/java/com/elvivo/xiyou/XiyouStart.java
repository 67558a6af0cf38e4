/*
 * Runs the game's start sequence as a single JUnit test and prints each answer to standard output.
 * It launches Xiyou, makes the Lua start calls, prints every Lua call recorded, then pauses, stops
 * and destroys the activity. It does not extend XiyouHost, so no state is reset beforehand.
 */
package com.elvivo.xiyou;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elvivo.channel.KuaiFaInter;
import com.elvivo.core.SYNative;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The program's start: Robolectric, the Android host, launches Xiyou; then the calls that the
 * game's Lua makes at start, each answer printed; then the activity is paused, stopped, destroyed.
 * Run it with README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class XiyouStart {
	@Test
	public void start() {
		ActivityController<Xiyou> app = Robolectric.buildActivity(Xiyou.class).setup();
		print("KuaiFaInter.setMessageListener(1)", KuaiFaInter.setMessageListener(1));
		print("KuaiFaInter.initSDK()", KuaiFaInter.initSDK());
		print("KuaiFaInter.login()", KuaiFaInter.login());
		print("SYNative.getDeviceName()", SYNative.getDeviceName());
		print("SYNative.getAppChannelInfo(\"versionName\", \"?\")", SYNative.getAppChannelInfo("versionName", "?"));
		// Runs posted main-looper work so Lua callbacks are recorded before they are printed.
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < Cocos2dxLuaJavaBridge.calledIds.size(); i++) {
			print("Lua function " + Cocos2dxLuaJavaBridge.calledIds.get(i) + " got", Cocos2dxLuaJavaBridge.calledStrings.get(i));
		}
		app.pause().stop().destroy();
		System.out.println("Xiyou paused, stopped and destroyed");
	}

	private static void print(String call, String answer) {
		System.out.println(call + " -> " + answer);
	}
}
