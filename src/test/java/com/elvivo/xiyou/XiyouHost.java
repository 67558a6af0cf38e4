/*
 * Base class for the Robolectric tests. Before each test it clears the recorded Lua calls, drops
 * the KuaiFaInter singleton and Xiyou.isActive, then builds and fully sets up a new Xiyou
 * activity. After each test it destroys that activity unless the test already did. lua(id) reads
 * the parallel lists calledIds and calledStrings.
 */
package com.elvivo.xiyou;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elvivo.channel.KuaiFaInter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Launches Xiyou in its host for each test, as the start does, and reads what Lua got. */
@RunWith(RobolectricTestRunner.class)
public abstract class XiyouHost {
	protected ActivityController<Xiyou> app;
	protected Xiyou xiyou;

	@Before
	public void launch() throws Exception {
		// These lists are static and would otherwise collect calls from every earlier test.
		Cocos2dxLuaJavaBridge.calledIds.clear();
		Cocos2dxLuaJavaBridge.calledStrings.clear();
		Cocos2dxLuaJavaBridge.releasedIds.clear();
		// The channel bridge lives as long as the process; each test starts it anew.
		Field instance = KuaiFaInter.class.getDeclaredField("s_Instance");
		instance.setAccessible(true);
		// Setting the static field to null makes the next getInstance build a bridge bound to the
		// new activity.
		instance.set(null, null);
		// isActive is static, so it is reset to make each test see only what its own launch sets.
		Xiyou.isActive = false;
		app = Robolectric.buildActivity(Xiyou.class).setup();
		xiyou = app.get();
	}

	@After
	public void close() {
		// Skips the teardown destroy for tests that destroyed the activity themselves.
		if (!xiyou.isDestroyed()) {
			app.destroy();
		}
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The strings that Lua function id got, in order. */
	protected static List<String> lua(int id) {
		// Runs queued main-looper work first, so calls posted to Lua are counted.
		idle();
		List<String> got = new ArrayList<String>();
		for (int i = 0; i < Cocos2dxLuaJavaBridge.calledIds.size(); i++) {
			// Both lists share indexes; the Integer id is unboxed to compare with the int.
			if (Cocos2dxLuaJavaBridge.calledIds.get(i) == id) {
				got.add(Cocos2dxLuaJavaBridge.calledStrings.get(i));
			}
		}
		return got;
	}
}
