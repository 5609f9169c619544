package com.garlafen.ezplayer;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
