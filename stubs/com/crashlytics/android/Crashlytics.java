package com.crashlytics.android;

/** Stand-in for the Crashlytics kit of the crash reporting service: nothing is reported. */
public class Crashlytics {
}
