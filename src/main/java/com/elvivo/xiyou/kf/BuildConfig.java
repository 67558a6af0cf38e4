package com.elvivo.xiyou.kf;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
