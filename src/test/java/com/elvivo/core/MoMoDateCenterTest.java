/*
 * Checks that each of MoMoDateCenter's three data events logs one line while OPEN_DATA is on, and
 * logs the closed message instead while it is off. logged() counts every log entry of the test
 * whose tag and message joined together contain the text.
 */
package com.elvivo.core;

import static org.junit.Assert.assertEquals;

import com.elvivo.xiyou.XiyouHost;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class MoMoDateCenterTest extends XiyouHost {
	private static long logged(String text) {
		return ShadowLog.getLogs().stream().filter(log -> (log.tag + log.msg).contains(text)).count();
	}

	@Test
	public void dataEventsAreLoggedAndPostedUnlessClosed() {
		MoMoDateCenter.DataLoginSuccess("app", "kf", "u1");
		MoMoDateCenter.DataPaySuccess("app", "kf", "t1", 6.0f, "gold");
		MoMoDateCenter.DataExit();
		assertEquals(3, logged("MoMoInter=====>>>>  Data") + logged("DataExitDataExit"));
		assertEquals(0, logged("已经被关闭"));
		MoMoDateCenter.OPEN_DATA = false;
		try {
			MoMoDateCenter.DataLoginSuccess("app", "kf", "u1");
			MoMoDateCenter.DataPaySuccess("app", "kf", "t1", 6.0f, "gold");
			MoMoDateCenter.DataExit();
		} finally {
			// OPEN_DATA is static, so it is restored in finally to keep a failing call from
			// leaving it off for later tests.
			MoMoDateCenter.OPEN_DATA = true;
		}
		assertEquals(3, logged("已经被关闭"));
	}
}
