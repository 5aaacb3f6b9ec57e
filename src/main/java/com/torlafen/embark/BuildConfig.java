package com.torlafen.embark;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
