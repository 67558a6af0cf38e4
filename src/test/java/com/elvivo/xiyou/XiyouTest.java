/*
 * Tests the Xiyou activity's own behaviour. Setup binds every bridge to the activity, installs
 * CrashHandler, and sets isActive. Resume and pause take and drop a wake lock, and stop clears
 * isActive only when the process is not in the foreground. Destroy replaces the bridge singletons.
 * Low-memory, soft-keyboard and crash-log handling are checked last.
 */
package com.elvivo.xiyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.PowerManager;

import com.elvivo.channel.KuaiFaInter;
import com.elvivo.core.ActivityBridge;
import com.elvivo.core.CrashHandler;
import com.elvivo.core.MoMoDateCenter;
import com.elvivo.core.SYNative;
import com.elvivo.core.voice.NmgAudioRecorder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

public class XiyouTest extends XiyouHost {
	@Test
	public void startInitialisesTheBridges() {
		assertSame(xiyou, Cocos2dxActivity.getContext());
		assertSame(xiyou, SYNative.getInstance().getContext());
		assertSame(xiyou, NmgAudioRecorder.getInstance().getContext());
		assertSame(xiyou, KuaiFaInter.getInstance().getContext());
		assertSame(xiyou, MoMoDateCenter.getInstance().getContext());
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
		assertTrue(Xiyou.isActive);
	}

	@Test
	public void resumeHoldsTheWakeLockAndPauseReleasesIt() {
		// The latest wake lock is the one held since setup's resume.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		app.pause();
		assertFalse(lock.isHeld());
		app.resume();
		assertTrue(lock.isHeld());
	}

	@Test
	public void stopGoesToBackgroundOnlyWhenTheProcessIsNotForeground() {
		app.pause().stop();
		// Robolectric reports the app as foreground by default, so this stop keeps isActive.
		assertTrue(Xiyou.isActive);
		app.restart().resume().pause();
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
				xiyou.getPackageName(), 1, null);
		// A cached importance makes the process count as not foreground, so the next stop clears
		// isActive and a later resume sets it again.
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		ActivityManager am = (ActivityManager) xiyou.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setProcesses(Collections.singletonList(process));
		app.stop();
		assertFalse(Xiyou.isActive);
		app.restart().resume();
		assertTrue(Xiyou.isActive);
	}

	@Test
	public void destroyCleansTheBridges() {
		ActivityBridge bridge = ActivityBridge.getInstance();
		SYNative syNative = SYNative.getInstance();
		NmgAudioRecorder recorder = NmgAudioRecorder.getInstance();
		app.pause().stop().destroy();
		// After destroy, getInstance gives new objects, so the old singletons were cleared.
		assertNotSame(bridge, ActivityBridge.getInstance());
		assertNotSame(syNative, SYNative.getInstance());
		assertNotSame(recorder, NmgAudioRecorder.getInstance());
	}

	@Test
	public void lowMemoryReachesTheListeningLuaFunction() {
		assertEquals("1", SYNative.startListenMemoryWarning(7));
		xiyou.onLowMemory();
		xiyou.onTrimMemory(80);
		// Both onLowMemory and onTrimMemory send an empty string to the listening function.
		assertEquals(Arrays.asList("", ""), lua(7));
	}

	@Test
	public void keyboardChangeReachesItsLuaFunctionWhenOneIsSet() {
		xiyou.onSoftKeyBoardChange(120);
		idle();
		// With no keyboard callback set, a change sends nothing to Lua.
		assertTrue(Cocos2dxLuaJavaBridge.calledIds.isEmpty());
		SYNative.initKeyBoardCallBack(9);
		xiyou.onSoftKeyBoardChange(120);
		assertEquals(Arrays.asList(" return { k_s = 120 }"), lua(9));
	}

	@Test
	public void uncaughtExceptionsAreAppendedToTheCrashLog() throws Exception {
		File log = new File(xiyou.getFilesDir(), "xiyouCrashLog.log");
		// The log goes to the files dir under the default storage state.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("first"));
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("second"));
		String text = new String(Files.readAllBytes(log.toPath()));
		assertTrue(text.startsWith("==============="));
		// The log starts with the separator line, and "first" precedes "second", so each crash is
		// appended.
		assertTrue(text.indexOf("IllegalStateException: first") < text.indexOf("IllegalStateException: second"));
	}

	@Test
	public void crashLogGoesToMountedExternalStorage() {
		// The activity is destroyed and relaunched after the storage state change, so setup runs
		// again with external storage mounted.
		app.destroy();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		app = Robolectric.buildActivity(Xiyou.class).setup();
		xiyou = app.get();
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("sd"));
		assertTrue(new File(Environment.getExternalStorageDirectory(), "xiyouCrashLog.log").exists());
	}
}
