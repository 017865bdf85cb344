package com.sybeNor;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
