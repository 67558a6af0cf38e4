/*
 * Tests the local-notification path. SYNative turns Lua's notification strings into LocalPushData
 * entries and starts LocalPushService with them. The service drops or advances past entries,
 * stores the list in a file, restarts itself from a broadcast, and posts due entries as
 * notifications. Intents carry "size" plus "data0" to "data<size-1>", and both started() and
 * list() follow that layout. Push times are in seconds.
 */
package com.elvivo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.elvivo.xiyou.XiyouHost;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

public class LocalPushServiceTest extends XiyouHost {
	/** The last intent that started LocalPushService, with its list as "name:message:repeat:time". */
	private String started() {
		Intent last = null;
		// Drains every queued service start and keeps only the latest; null means no start since
		// the previous call.
		for (Intent next; (next = shadowOf(xiyou).getNextStartedService()) != null; ) {
			last = next;
		}
		if (last == null) {
			return null;
		}
		assertEquals(LocalPushService.class.getName(), last.getComponent().getClassName());
		StringBuilder list = new StringBuilder();
		// The -1 default means an intent without "size" yields an empty list.
		for (int i = 0; i < last.getIntExtra("size", -1); i++) {
			LocalPushData data = last.getParcelableExtra("data" + i);
			list.append(data.mNameString).append(':').append(data.mMsgString).append(':')
					.append(data.mRepeatType).append(':').append((long) data.mPushTime).append(' ');
		}
		return list.toString().trim();
	}

	@Test
	public void notificationListReachesTheService() {
		long now = System.currentTimeMillis() / 1000;
		// Entries are split by "###" and fields by ":::" as name, message, repeat and time. Entry
		// b (time 0), entry c (two fields) and the empty piece between the doubled separators
		// never reach the service; only a and d do.
		SYNative.createLocalNotificationInCollection("a:::Hi:::0:::" + (now + 60) + "###b:::Yo:::2:::0###c:::Ci"
				+ "######d:::Do:::1:::" + (now + 90));
		assertEquals("a:Hi:0:" + (now + 60) + " d:Do:1:" + (now + 90), started());
		// The same name replaces a's message, repeat and time while d is kept. The float 1.0e9f
		// cast to long prints as 1000000000.
		SYNative.createLocalNotification("a", "Again", 2, 1.0e9f);
		assertEquals("a:Again:2:1000000000 d:Do:1:" + (now + 90), started());
		SYNative.deleteLocalNotification("d");
		assertEquals("a:Again:2:1000000000", started());
		// Input of " nil " or blanks starts no service at all.
		SYNative.createLocalNotificationInCollection(" nil ");
		SYNative.createLocalNotificationInCollection("  ");
		assertNull(started());
	}

	private static Intent list(LocalPushData... datas) {
		Intent intent = new Intent();
		intent.putExtra("size", datas.length);
		for (int i = 0; i < datas.length; i++) {
			intent.putExtra("data" + i, datas[i]);
		}
		return intent;
	}

	@Test
	public void serviceDropsPastOneShotsMovesPastRepeatsAndStoresTheList() throws Exception {
		long now = System.currentTimeMillis() / 1000;
		LocalPushService service = Robolectric.buildService(LocalPushService.class).create().get();
		// The one-shot in the past is dropped. The daily entry at now-86410 moves forward by whole
		// days until it is in the future: now-86410+2*86400 = now+86390. The weekly entry at
		// now-10 becomes now+604790. The future entry is kept as it is.
		service.onStartCommand(list(new LocalPushData("gone", "m", 0, now - 10),
				new LocalPushData("day", "m", 1, now - 86400 - 10),
				new LocalPushData("week", "m", 2, now - 10),
				new LocalPushData("later", "m", 0, now + 600)), 0, 1);
		File file = new File(xiyou.getFilesDir(), "xiyoupmsg.dat");
		JSONArray stored = new JSONArray(new String(Files.readAllBytes(file.toPath())));
		assertEquals(3, stored.length());
		assertEquals("day", stored.getJSONObject(0).getString("mNameString"));
		assertEquals(now + 86400 - 10, stored.getJSONObject(0).getLong("mPushTime"));
		assertEquals(now + 7 * 86400 - 10, stored.getJSONObject(1).getLong("mPushTime"));
		assertEquals(now + 600, stored.getJSONObject(2).getLong("mPushTime"));

		// This broadcast makes the service start itself again from the stored list; order is kept,
		// so "later" arrives as data2.
		xiyou.sendBroadcast(new Intent("Elvivo_Xiyou_RestartService"));
		idle();
		Intent restarted = shadowOf(service.getApplication()).getNextStartedService();
		assertEquals(3, restarted.getIntExtra("size", 0));
		assertEquals("later", ((LocalPushData) restarted.getParcelableExtra("data2")).mNameString);
	}

	private static Notification awaitNotification(NotificationManager manager) throws InterruptedException {
		// Polls for up to 3 seconds (30 × 100 ms), because the notification is posted off the test
		// thread.
		for (int i = 0; i < 30 && manager.getActiveNotifications().length == 0; i++) {
			Thread.sleep(100);
		}
		return shadowOf(manager).getAllNotifications().isEmpty() ? null : shadowOf(manager).getAllNotifications().get(0);
	}

	@Test
	public void dueEntryIsNotifiedOnlyWhileTheAppIsNotForeground() throws Exception {
		long now = System.currentTimeMillis() / 1000;
		NotificationManager manager = (NotificationManager) xiyou.getSystemService(Context.NOTIFICATION_SERVICE);
		LocalPushService service = Robolectric.buildService(LocalPushService.class).create().get();
		service.onStartCommand(list(new LocalPushData("soon", "Come back", 0, now + 1)), 0, 1);
		// The app counts as foreground by default, so a due entry posts nothing.
		assertNull(awaitNotification(manager));

		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
				xiyou.getPackageName(), 1, null);
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		// A cached importance marks the app as not foreground. The list is then stored directly,
		// and a null intent makes the service work from that stored list.
		shadowOf((ActivityManager) xiyou.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
		service.storeList(new java.util.ArrayList<>(Collections.singletonList(new LocalPushData("soon", "Come back", 1, now + 1))));
		service.onStartCommand(null, 0, 2);
		Notification notification = awaitNotification(manager);
		assertEquals("Come back", notification.tickerText.toString());
		assertEquals("Xiyou", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Come back", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Flags are exactly auto-cancel, and tapping the notification opens the Xiyou activity.
		assertEquals(Notification.FLAG_AUTO_CANCEL, notification.flags);
		assertEquals("com.elvivo.xiyou.Xiyou", shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void serviceRestartedWithNoIntentCanBeDestroyed() {
		org.robolectric.android.controller.ServiceController<LocalPushService> service = Robolectric.buildService(LocalPushService.class).create();
		// A restart with a null intent must not throw, and the service must still destroy cleanly.
		service.get().onStartCommand(null, 0, 1);
		service.destroy();
	}
}
