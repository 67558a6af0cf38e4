/*
 * Tests SYNative's static calls from Lua. Movies play on the mv_display surface and end with a
 * result sent to a Lua id, which is then released. Pausing saves a resume position. The rest
 * covers memory, battery and manifest answers, the clipboard, exit, and fixed device answers.
 * Before each test, ShadowMediaPlayer reports a 60-second length for any source. Replies are read
 * with lua(id), and Cocos2dxLuaJavaBridge.releasedIds shows which callback ids were freed.
 */
package com.elvivo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.elvivo.xiyou.XiyouHost;

import java.time.Duration;
import java.util.Arrays;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

public class SYNativeTest extends XiyouHost {
	@Before
	public void movies() {
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	private SurfaceView createSurface() {
		// The surface view exists only after queued main-looper work runs. Robolectric's fake
		// holder does not fire surfaceCreated itself, so the test calls every callback and then
		// idles again to run whatever that queued.
		idle();
		SurfaceView view = xiyou.findViewById(R.id.mv_display);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		idle();
		return view;
	}

	@Test
	public void movieRunsToItsEndThenTellsLua() {
		assertEquals("1", SYNative.playMovie("intro.mp4", 5, 1));
		createSurface();
		assertTrue(SYNative.getInstance().getCGMediaPlay().isPlaying());
		// After the full 60 seconds the movie completes: the view is removed, Lua 5 gets true, and
		// id 5 is released.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60000));
		assertNull(xiyou.findViewById(R.id.mv_display));
		assertEquals(Arrays.asList(" return { true }"), lua(5));
		assertEquals(Arrays.asList(5), Cocos2dxLuaJavaBridge.releasedIds);
	}

	private static boolean tap(SurfaceView view) {
		// An ACTION_UP at (1,1), the event a tap ends with.
		return view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	@Test
	public void tapSkipsOnlyWhenTheMovieMayBeSkipped() {
		SYNative.playMovie("intro.mp4", 5, 0);
		SurfaceView view = createSurface();
		// A second playMovie while movie 5 plays still answers "1". The tap below is judged by the
		// running movie's skip flag of 0, so nothing is removed or sent.
		assertEquals("1", SYNative.playMovie("intro.mp4", 6, 1));
		idle();
		assertTrue(tap(view));
		assertTrue(lua(5).isEmpty());
		assertEquals(view, xiyou.findViewById(R.id.mv_display));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60000));
		SYNative.playMovie("intro.mp4", 7, 1);
		tap(createSurface());
		assertNull(xiyou.findViewById(R.id.mv_display));
		assertEquals(Arrays.asList(" return { true }"), lua(7));
	}

	@Test
	public void missingMovieTellsLuaItFailed() {
		SYNative.playMovie("none.mp4", 5, 1);
		createSurface();
		assertNull(xiyou.findViewById(R.id.mv_display));
		assertEquals(Arrays.asList(" return { false }"), lua(5));
	}

	@Test
	public void pauseKeepsThePositionLessOneAndAHalfSecondsForTheNextSurface() {
		SYNative.playMovie("intro.mp4", 5, 1);
		SurfaceView view = createSurface();
		app.pause();
		// Pausing at position 0 saves 0, not -1500, so the 1.5-second step back stops at zero.
		assertEquals(0, SYNative.pausePoint);
		app.resume();
		createSurface();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
		app.pause();
		// Trace: 10000 ms played minus 1500 gives 8500.
		assertEquals(8500, SYNative.pausePoint);
		createSurface();
		// The next surface resumes playback from the saved point and resets pausePoint to -1.
		assertEquals(-1, SYNative.pausePoint);
		assertEquals(8500, SYNative.getInstance().getCGMediaPlay().getCurrentPosition());
	}

	@Test
	public void memoryInfoIsTotalAvailableAndProcessInMegabytes() {
		String[] info = SYNative.getMemoryInfo().split(",");
		assertEquals(3, info.length);
		// The first field is total memory in bytes divided by 1048576, giving megabytes; the
		// tolerance covers rounding in the string.
		assertEquals(SYNative.getInstance().getTotalMemory() / 1048576.0, Double.parseDouble(info[0]), 0.01);
		assertTrue(Double.parseDouble(info[0]) > 0);
	}

	@Test
	public void exitGameFinishesXiyouAndExits() {
		SecurityManager none = System.getSecurityManager();
		// The manager turns System.exit into an exception carrying the status so the JVM keeps
		// running. Its empty checkPermission lets every other action, including restoring the old
		// manager, go through.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			SYNative.exitGame();
			fail("no exit");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(none);
		}
		// The activity is already finishing, so finish ran before the exit.
		assertTrue(xiyou.isFinishing());
	}

	@Test
	public void deviceAnswersAsWritten() {
		assertEquals(android.os.Build.MODEL, SYNative.getDeviceName());
		assertEquals("0", SYNative.getLocation());
		assertEquals("1", SYNative.canPlayCG());
		assertEquals("OK", SYNative.createSettingNotification("a,b"));
	}

	private static String battery(int level, int status) {
		Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
		intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
		intent.putExtra(BatteryManager.EXTRA_STATUS, status);
		// Sent as a sticky broadcast so a later read of the battery intent sees this level and
		// status.
		SYNative.getInstance().getContext().sendStickyBroadcast(intent);
		return SYNative.getBatteryInfo();
	}

	@Test
	public void batteryIsLevelAndState() {
		// Trace of the state field: charging below 100 gives 2, charging at 100 gives 0, not
		// charging gives 1, full gives 3, and discharging gives 0. The level is passed through
		// unchanged.
		assertEquals("50,2", battery(50, BatteryManager.BATTERY_STATUS_CHARGING));
		assertEquals("100,0", battery(100, BatteryManager.BATTERY_STATUS_CHARGING));
		assertEquals("40,1", battery(40, BatteryManager.BATTERY_STATUS_NOT_CHARGING));
		assertEquals("100,3", battery(100, BatteryManager.BATTERY_STATUS_FULL));
		assertEquals("30,0", battery(30, BatteryManager.BATTERY_STATUS_DISCHARGING));
	}

	@Test
	public void channelInfoComesFromTheManifest() throws Exception {
		assertEquals("1", SYNative.getAppChannelInfo("versionCode", "?"));
		assertEquals("1.0", SYNative.getAppChannelInfo("versionName", "?"));
		assertEquals("?", SYNative.getAppChannelInfo("channel", "?"));
		Bundle metaData = new Bundle();
		metaData.putInt("channel", 42);
		shadowOf(xiyou.getPackageManager()).getInternalMutablePackageInfo(xiyou.getPackageName()).applicationInfo.metaData = metaData;
		// An int meta-data value comes back as its decimal string; a missing key gives the
		// default.
		assertEquals("42", SYNative.getAppChannelInfo("channel", "?"));
		assertEquals("?", SYNative.getAppChannelInfo("missing", "?"));
	}

	@Test
	public void pasteboardTextIsCutToTheLength() {
		// With an empty clipboard, Lua 8 gets an empty string.
		SYNative.getPasteboardText(4, 8);
		ClipboardManager clipboard = (ClipboardManager) xiyou.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText("", "invite-code"));
		SYNative.getPasteboardText(6, 9);
		assertEquals(Arrays.asList(""), lua(8));
		// "invite-code" is cut to 6 characters; both callback ids are released in call order.
		assertEquals(Arrays.asList("invite"), lua(9));
		assertEquals(Arrays.asList(8, 9), Cocos2dxLuaJavaBridge.releasedIds);
	}
}
