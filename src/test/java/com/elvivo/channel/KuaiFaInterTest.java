/*
 * Exercises the KuaiFaInter channel bridge inside a launched Xiyou activity, checking which
 * strings reach Lua function 3 and what the SDK object records. sdk() uses reflection to read the
 * singleton's private sdkObj, so tests can drive its callBack and inspect its Collections and
 * LifeCycle records directly. XiyouHost rebuilds the singleton before each test, and unpaid()
 * resets the SDK's static answerPaid and currentCp after each test. Most tests call
 * setMessageListener and then initSDK first, because several calls answer differently before init.
 */
package com.elvivo.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.Configuration;

import com.elvivo.xiyou.XiyouHost;
import com.hjr.sdkkit.framework.mw.entity.DataTypes;
import com.hjr.sdkkit.framework.mw.openapi.HJRSDKKitPlateformCore;
import com.hjr.sdkkit.framework.mw.openapi.callback.HJRSDKKitPlateformCallBack;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class KuaiFaInterTest extends XiyouHost {
	/**
	 * Reads sdkObj from the singleton that XiyouHost recreated for this test, so the object
	 * reflects only this test's calls.
	 */
	private static HJRSDKKitPlateformCore sdk() throws Exception {
		Field sdkObj = KuaiFaInter.class.getDeclaredField("sdkObj");
		sdkObj.setAccessible(true);
		return (HJRSDKKitPlateformCore) sdkObj.get(KuaiFaInter.getInstance());
	}

	/**
	 * These statics outlive a single test; without this reset, answerPaid set to true in the pay
	 * test would make later pays report success.
	 */
	@After
	public void unpaid() {
		HJRSDKKitPlateformCore.answerPaid = false;
		HJRSDKKitPlateformCore.currentCp = null;
	}

	@Test
	public void initThenGuestLogin() {
		KuaiFaInter.setMessageListener(3);
		KuaiFaInter.login();
		// A login before initSDK sends nothing to Lua.
		assertTrue(lua(3).isEmpty());
		KuaiFaInter.initSDK();
		KuaiFaInter.login();
		// The first string is type 1, sent from init. The second is the guest login: the userId is
		// guest plus 8 hex digits, and the \1 backreference makes openId repeat the 36-character
		// token exactly.
		assertEquals("return {type = 1}", lua(3).get(0));
		assertTrue(lua(3).get(1).matches(" return \\{type = 5 , userId = 'guest-[0-9a-f]{8}' ,userName = 'guest' ,"
				+ "token = '([0-9a-f-]{36})' , openId= '\\1'\\} "));
	}

	@Test
	public void callbacksBecomeTypes() throws Exception {
		KuaiFaInter.setMessageListener(3);
		KuaiFaInter.initSDK();
		KuaiFaInter.logout();
		KuaiFaInter.exitGame();
		HJRSDKKitPlateformCallBack answer = sdk().callBack;
		answer.loginCallBack("u1", "n", "t", "a", false, 1, "");
		answer.loginCallBack("u1", "n", "t", "a", false, 0, "");
		answer.loginCallBack("u1", "n", "t", "a", true, 0, "");
		answer.initCallBack(0, "");
		answer.logoutCallBack(0, "");
		answer.exitGameCallBack(0, "");
		// Nine strings in call order: type 1 from init, then one string for each of the two direct
		// calls and six callbacks. Only one of the three login callbacks produces the string with
		// user fields.
		assertEquals(Arrays.asList("return {type = 1}", "return {type = 7}", "return {type = 9}",
				" return {type = 3 , userId = 'u1' ,userName = 'n' ,token = 't' , openId= 'a'} ",
				"return {type = 4}", "return {type = 6}", "return {type = 2}", "return {type = 8}", "return {type = 10}"), lua(3));
	}

	@Test
	public void userCentreReachesTheSdk() {
		KuaiFaInter.initSDK();
		KuaiFaInter.enterUseCenter();
		assertTrue(ShadowLog.getLogsForTag("HJRSDKKit").stream().anyMatch(log -> log.msg.equals("userCenter")));
	}

	@Test
	public void gameDataIsHandedToCollections() throws Exception {
		KuaiFaInter.setMessageListener(3);
		KuaiFaInter.initSDK();
		KuaiFaInter.createRole("r1", "Wukong", "s7", "Huaguo");
		KuaiFaInter.enterGame("r1", "Wukong", "x", "s7", "Huaguo");
		KuaiFaInter.enterGame("r1", "Wukong", "12", "s7", "Huaguo");
		KuaiFaInter.roleLevelUp("13");
		KuaiFaInter.sendPayData("x", "o1", "gold");
		KuaiFaInter.sendPayData("600", "o1", "gold");
		// Only two strings reach Lua: the init's type 1 and a single type 12. The enterGame and
		// sendPayData calls with a non-numeric "x" record no data.
		assertEquals(Arrays.asList("return {type = 1}", "return {type = 12}"), lua(3));
		HJRSDKKitPlateformCore.CollectionsApi data = sdk().Collections;
		assertEquals(Arrays.asList(DataTypes.DATA_CREATE_ROLE, DataTypes.DATA_ENTER_GAME, DataTypes.DATA_ROLE_UPGRADE, DataTypes.DATA_PAY), data.types);
		assertEquals("s7", data.datas.get(0).get("serverno"));
		// enterGame stores the parsed level as the int 12, while roleLevelUp keeps "13" as a
		// string.
		assertEquals(12, data.datas.get(1).get("role_level"));
		assertEquals("13", data.datas.get(2).get("role_level"));
		assertEquals(600, data.datas.get(3).get("amount"));
	}

	@Test
	public void payIsUnpaidUnlessTheSdkSaysPaid() {
		KuaiFaInter.setMessageListener(3);
		KuaiFaInter.pay(600, 1, 2, "o1", "gold", "60 gold", "");
		KuaiFaInter.initSDK();
		KuaiFaInter.pay(600, 1, 2, "o2", "gold", "60 gold", "");
		HJRSDKKitPlateformCore.answerPaid = true;
		KuaiFaInter.pay(600, 1, 2, "o3", "gold", "60 gold", "");
		// Trace: a pay before init gives 12, init gives 1, the unpaid pay after init gives 12, and
		// the pay after answerPaid is set gives 11.
		assertEquals(Arrays.asList("return {type = 12}", "return {type = 1}", "return {type = 12}", "return {type = 11}"), lua(3));
	}

	@Test
	public void channelLabelIsTheSdksWhenItHasOne() {
		// Before init, and after init while currentCp is null, the label passed in is returned
		// unchanged. Only a non-null currentCp replaces it.
		assertEquals("origin", KuaiFaInter.getChannelLabel("origin"));
		KuaiFaInter.initSDK();
		idle();
		assertEquals("origin", KuaiFaInter.getChannelLabel("origin"));
		HJRSDKKitPlateformCore.currentCp = "kf";
		assertEquals("kf", KuaiFaInter.getChannelLabel("origin"));
	}

	@Test
	public void lifecycleReachesTheSdkAfterInit() throws Exception {
		// This pause and resume happen before initSDK and must not appear in the recorded events.
		app.pause().resume();
		KuaiFaInter.initSDK();
		app.newIntent(new Intent()).pause().resume().pause().saveInstanceState(new android.os.Bundle()).stop();
		app.configurationChange(new Configuration(xiyou.getResources().getConfiguration()));
		// The list is read before destroy and checked after it, so onDestroy appearing at its end
		// shows that the same list keeps growing.
		java.util.List<String> events = sdk().LifeCycle.events;
		app.destroy();
		assertEquals(Arrays.asList("onNewIntent", "onPause", "onResume", "onPause", "onSaveInstanceState", "onStop", "onConfigurationChanged", "onDestroy"), events);
	}
}
