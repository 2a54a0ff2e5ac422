package com.caltatec;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
