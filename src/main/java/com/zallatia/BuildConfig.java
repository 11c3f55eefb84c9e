package com.zallatia;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
