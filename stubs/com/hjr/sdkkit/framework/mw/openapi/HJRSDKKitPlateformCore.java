package com.hjr.sdkkit.framework.mw.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.hjr.sdkkit.framework.mw.entity.ParamsContainer;
import com.hjr.sdkkit.framework.mw.openapi.callback.HJRSDKKitPlateformCallBack;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the channel SDK (sign-in, billing, data). Init succeeds; login signs in a guest
 * whose id and token are made up here; logout and exit succeed; the user centre opens nothing;
 * pay answers unpaid unless a test sets answerPaid; getCurrentCp gives currentCp, null unless a
 * test sets it. LifeCycle keeps the events it is told of, Collections the data it is handed.
 */
public class HJRSDKKitPlateformCore {
	public static boolean answerPaid = false;
	public static String currentCp = null;

	public final HJRSDKKitPlateformCallBack callBack;
	public final LifeCycleApi LifeCycle = new LifeCycleApi();
	public final UserApi User = new UserApi();
	public final CollectionsApi Collections = new CollectionsApi();
	public final PayApi Pay = new PayApi();
	public final BaseApi Base = new BaseApi();

	private HJRSDKKitPlateformCore(HJRSDKKitPlateformCallBack callBack) {
		this.callBack = callBack;
	}

	public static HJRSDKKitPlateformCore initHJRPlateform(Context context, HJRSDKKitPlateformCallBack callBack) {
		HJRSDKKitPlateformCore core = new HJRSDKKitPlateformCore(callBack);
		callBack.initCallBack(1, "init");
		return core;
	}

	public class LifeCycleApi {
		public final List<String> events = new ArrayList<String>();

		public void onNewIntent(Intent intent) { events.add("onNewIntent"); }
		public void onResume() { events.add("onResume"); }
		public void onPause() { events.add("onPause"); }
		public void onStop() { events.add("onStop"); }
		public void onDestroy() { events.add("onDestroy"); }
		public void onSaveInstanceState(Bundle outState) { events.add("onSaveInstanceState"); }
		public void onConfigurationChanged(Configuration newConfig) { events.add("onConfigurationChanged"); }
	}

	public class UserApi {
		public void login(Context context) {
			String id = UUID.randomUUID().toString();
			callBack.loginCallBack("guest-" + id.substring(0, 8), "guest", id, id, true, 1, "login");
		}

		public void logout() {
			callBack.logoutCallBack(1, "logout");
		}

		public void userCenter() {
			Log.i("HJRSDKKit", "userCenter");
		}
	}

	public class CollectionsApi {
		public final List<Integer> types = new ArrayList<Integer>();
		public final List<ParamsContainer> datas = new ArrayList<ParamsContainer>();

		public void onDatas(int type, ParamsContainer params) {
			types.add(type);
			datas.add(params);
		}
	}

	public class PayApi {
		public void pay(ParamsContainer params) {
			callBack.payCallBack((String) params.get("appOrderId"), answerPaid ? 1 : 0, "pay");
		}
	}

	public class BaseApi {
		public void exitGame(Context context) {
			callBack.exitGameCallBack(1, "exit");
		}

		public String getCurrentCp() {
			return currentCp;
		}
	}
}
