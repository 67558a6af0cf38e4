package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

/** Stand-in for the Fabric crash reporting service: nothing is sent anywhere. */
public class Fabric {
	/**
	 * Unlike Fabric, which returns one shared instance, each call here makes a new one.
	 */
	public static Fabric with(Context context, Crashlytics... kits) {
		return new Fabric();
	}
}
