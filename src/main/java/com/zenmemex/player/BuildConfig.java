package com.zenmemex.player;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
